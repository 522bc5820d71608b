package com.ixtavan.aqtask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;


import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: starts the stub server (stubs/server/server.py) on a free loopback port with
 * a fresh data folder, clears the app's static session state that Robolectric keeps between tests,
 * and drives the main looper until the server's answers have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Process server;
    protected String url;
    protected File data;

    @Before
    public void startServer() throws Exception {
        // Bound to this test's folder at once: a late callback of the previous test's screens
        // would otherwise bind the shared database to that test's folder.
        setStatic(DataBase.class, "INSTANCE", new DataBase(context()));
        setStatic(Session.class, "canintentlogin", true);
        Session.info = null;
        Session.parte = null;
        Session.preferences = null;
        Session.url = Session.DEFAULT_URL;
        // FileProvider keeps its roots statically; each Robolectric test has other storage folders.
        ((java.util.Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
        data = Files.createTempDirectory("aqserver").toFile();
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", data.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://" + line.substring(line.indexOf("127.0.0.1"));
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** What the stub server has stored: its data folder's db.json. */
    protected org.json.JSONObject serverDb() throws Exception {
        return new org.json.JSONObject(new String(Files.readAllBytes(new File(data, "db.json").toPath()), "UTF-8"));
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (server answers arrive on background threads). */
    protected void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs a query on the app's shared database and hands its cursor to read. The app's background work
     * closes that database when it is done with it; a read that meets it closed runs again, as it opens again.
     */
    protected <T> T query(String sql, java.util.function.Function<android.database.Cursor, T> read) {
        while (true) {
            try (android.database.Cursor c = DataBase.getInstance(context()).get(sql)) {
                return read.apply(c);
            } catch (IllegalStateException closed) {
                // read again
            }
        }
    }

    /** The app's stored draft of parte id, once its row is there. */
    protected org.json.JSONObject draft(String id) {
        org.json.JSONObject[] d = new org.json.JSONObject[1];
        // The app saves a draft by deleting its row and inserting it again; a read between the two waits.
        idleUntil(() -> (d[0] = query("select v from partesiniciados where id='" + id + "'", c -> {
            try {
                return c.moveToNext() ? new org.json.JSONObject(c.getString(0)) : null;
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        })) != null);
        return d[0];
    }

    /** Opens LoginActivity through its deep link and confirms the stub server's address it asks about. */
    protected LoginActivity openLogin() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("aqtask://config?url=" + Uri.encode(url)));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The start-up has finished once the seeded client logo is shown (Session.init's callback).
        idleUntil(() -> login.findViewById(R.id.logocliente).getVisibility() == android.view.View.VISIBLE);
        // The answered confirmation is no dialog the steps that follow look for.
        org.robolectric.shadows.ShadowDialog.reset();
        return login;
    }

    /** Logs in with a seeded user through the login screen and returns the MainActivity it starts. */
    protected MainActivity loginToMain() {
        return logIn(openLogin());
    }

    protected MainActivity logIn(LoginActivity login) {
        ((EditText) login.findViewById(R.id.tlf)).setText("600000001");
        ((EditText) login.findViewById(R.id.pass)).setText("1234");
        login.findViewById(R.id.login).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
