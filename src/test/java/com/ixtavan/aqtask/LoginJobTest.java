/*
 * Robolectric tests of the login screen. A seeded user must reach the main activity with the
 * session and its infologin row filled in. A wrong password must show the nologin alert, leave no
 * session and start no activity.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavan.aqtask.utils.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginJobTest extends AppTestBase {

    @Test
    public void seededUserLogsInAndReachesMain() {
        MainActivity main = loginToMain();
        assertEquals("Ana Técnica", Session.info.name);
        // The token stored in the database must match the one held in the in-memory session.
        query("select n,tk from infologin", c -> {
            assertEquals(true, c.moveToNext());
            assertEquals("Ana Técnica", c.getString(0));
            assertEquals(Session.info.tk, c.getString(1));
            return null;
        });
        assertEquals(MainActivity.class.getName(), main.getComponentName().getClassName());
    }

    @Test
    public void wrongPasswordShowsNoLoginAlert() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.tlf)).setText("600000001");
        ((EditText) login.findViewById(R.id.pass)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // The test only waits for the alert; the checks that there is no session and no started
        // activity come after it has shown.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.nologin), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(Session.info);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNull(next);
    }
}
