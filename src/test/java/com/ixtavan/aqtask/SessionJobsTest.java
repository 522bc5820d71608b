/*
 * Robolectric tests of start-up and session behaviour, run against the stub server at url. Each
 * test drives LoginActivity, SettingsActivity or MainActivity through taps and intents, idles the
 * main looper until an asynchronous load shows up, then checks Session's static fields, views, the
 * local database through query and the server's stored data through serverDb. Static state
 * outlives a single test under Robolectric, so the image loader is reset before each test. Some
 * tests also null DataBase, CacheStore or Session fields to imitate a fresh process start.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ixtavan.aqtask.fragments.FragmentMainList;
import com.ixtavan.aqtask.fragments.FragmentSoporte;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;
import com.ixtavan.aqtask.utils.image.CacheStore;
import com.ixtavan.aqtask.utils.image.ManagerDITask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

/** Start-up and session jobs: server URL, branding, auto-login, log out, drawer header, support, Evertime. */
public class SessionJobsTest extends AppTestBase {

    /** The image loader keeps its queue in statics, which Robolectric keeps between tests. */
    @Before
    public void resetImageLoader() throws Exception {
        // Empty queue and collections, so bitmaps left by an earlier test cannot change the cache
        // counts checked below.
        setStatic(ManagerDITask.class, "queue", 0);
        setStatic(ManagerDITask.class, "pends", new ArrayList<>());
        setStatic(ManagerDITask.class, "bitmaps", new HashMap<>());
        setStatic(ManagerDITask.class, "loadOrder", new ArrayList<>());
    }


    /**
     * Starts the login screen the way the home-screen icon does, with no deep link, so each test
     * can imitate a new app start.
     */
    private LoginActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /**
     * The deep link only opens a confirmation dialog here; nothing is confirmed, so the default
     * address must remain and the dialog must name the linked one.
     */
    @Test
    public void settingsPicksStoredUrlAndLoginReloadsAgainstIt() {
        // A link's server address is taken only once the user confirms the address it names.
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("aqtask://config?url=" + android.net.Uri.encode("http://127.0.0.1:9")))).setup();
        assertEquals(Session.DEFAULT_URL, Session.url);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("http://127.0.0.1:9"));
        LoginActivity login = openLogin();
        login.findViewById(R.id.tools).performClick();
        Intent settingsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView list = settings.findViewById(R.id.list);
        // The settings list of stored addresses fills asynchronously, so the test waits until it
        // has at least one row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(url, list.getAdapter().getItem(0));
        EditText field = settings.findViewById(R.id.url);
        // Clearing the field first shows that the item click is what fills it with the stored
        // address.
        field.setText("");
        shadowOf(list).performItemClick(0);
        assertEquals(url, field.getText().toString());
        // Dropping the preferences lets the wait below tell that login fetched them again from the
        // chosen server after settings returned.
        Session.preferences = null;
        settings.findViewById(R.id.ok).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(url, Session.url);
        // Delivers settings' result to login as the system would once settings finishes, which
        // starts the reload.
        shadowOf(login).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        idleUntil(() -> Session.preferences != null && Session.preferences.logo != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
    }

    /**
     * Seeds the loader with 150 one-pixel bitmaps in load order and reports low memory. Loading
     * the logo must then trim the cache to 100 entries, remove its attach listener from the view,
     * and take its colours from the server.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void startLoadsLogoAndServerColoursReplaceAppColours() throws Exception {
        // images loaded earlier fill the loader's memory, and the device runs low on memory
        java.util.List<String> loadOrder = (java.util.List<String>) getStatic(ManagerDITask.class, "loadOrder");
        java.util.Map<String, Bitmap> bitmaps = (java.util.Map<String, Bitmap>) getStatic(ManagerDITask.class, "bitmaps");
        for (int i = 0; i < 150; i++) {
            loadOrder.add(url + "/old" + i);
            bitmaps.put(url + "/old" + i, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        // Low memory is what makes the loader trim its cache at all in this test.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        LoginActivity login = openLogin();
        ImageView logo = login.findViewById(R.id.logocliente);
        idleUntil(() -> logo.getDrawable() != null);
        assertEquals("the oldest images are let go down to 100", 100, bitmaps.size());
        assertEquals("the finished request lets go of the view", 0, shadowOf(logo).getOnAttachStateChangeListeners().size());
        // colorPrimary now resolves to the server's colour, not the app's own resource value.
        assertEquals(Color.parseColor("#FFD54F"), ContextCompat.getColor(login, R.color.colorPrimary));
        // Grade colours are kept without a leading '#', keyed by grade as a string.
        assertEquals("2ECC71", Session.preferences.coloresgrados.get("1"));
        MainActivity main = logIn(login);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // After login the toolbar is painted with another server colour.
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void leavingWithoutClosingKeepsSessionAndNextStartGoesStraightToMain() throws Exception {
        // Back at the root opens a choice dialog; item 1 leaves the app and keeps the session.
        MainActivity main = loginToMain();
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Nulling the in-memory session and the database singleton means the next start cannot
        // reuse either, so finding the user proves they were read back from storage.
        Session.info = null;
        setStatic(DataBase.class, "INSTANCE", null);
        LoginActivity login = launch();
        // Login forwards to MainActivity on its own, without any tap, because a stored session
        // exists.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana Técnica", Session.info.name);
    }

    /**
     * Item 0 of the Back dialog closes the session: Session.info is cleared, infologin is left
     * empty, and the next start stays on the login screen.
     */
    @Test
    public void backAtRootClosesSessionAndNextStartAsksToLogIn() throws Exception {
        MainActivity main = loginToMain();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertNull(Session.info);
        query("select n from infologin", c -> {
            assertFalse(c.moveToNext());
            return null;
        });
        LoginActivity login = launch();
        // Waiting for the logo gives login time to finish its start-up before checking that it
        // launched nothing.
        idleUntil(() -> login.findViewById(R.id.logocliente).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void drawerHeaderShowsLoggedUser() throws Exception {
        // the shared storage that holds the image cache has room; the system partition is full
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, 0, 0);
        // A new CacheStore is created on next use, so it reads the storage figures just
        // registered.
        setStatic(CacheStore.class, "INSTANCE", null);
        MainActivity main = loginToMain();
        View header = ((NavigationView) main.findViewById(R.id.nvView)).getHeaderView(0);
        assertEquals("Ana Técnica", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("ana@example.com", ((TextView) header.findViewById(R.id.email)).getText().toString());
        assertEquals("11111111H", ((TextView) header.findViewById(R.id.nif)).getText().toString());
        assertEquals("600000001", ((TextView) header.findViewById(R.id.telf)).getText().toString());
        ImageView foto = header.findViewById(R.id.foto);
        ImageView logo = header.findViewById(R.id.logocliente);
        idleUntil(() -> foto.getDrawable() != null && logo.getDrawable() != null);
        // both downloads stay cached
        assertNotNull(CacheStore.getInstance().getCacheFile(Session.preferences.logo));
        // The photo is fetched from the server's getfile.php with the user's foto id, and is
        // cached under that full address.
        assertNotNull(CacheStore.getInstance().getCacheFile(Ajax.src + "aliquo/getfile.php?id=" + Session.info.foto));
    }

    /**
     * Runs two passes. In the first, support is tapped while the parte is still loading. In the
     * second, support opens over a loaded parte, sends a message, and Back returns to the list.
     */
    @Test
    public void supportMessageIsSentAndStored() throws Exception {
        MainActivity main = loginToMain();
        idleUntil(() -> main.findViewById(R.id.list) instanceof RecyclerView && ((RecyclerView) main.findViewById(R.id.list)).getChildCount() > 0);
        // Support tapped while the parte still loads: the parte that arrives after its form was left is not shown.
        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        // Commits the parte fragment at once, so the support tap happens before its data has
        // arrived.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.soporte).performClick();
        // A row in partes means the late parte response was stored; only then is the form left,
        // exercising the late arrival.
        idleUntil(() -> query("select id from partes", c -> c.getCount() > 0));
        main.onBackPressed();
        idleUntil(() -> main.findViewById(R.id.list) instanceof RecyclerView && ((RecyclerView) main.findViewById(R.id.list)).getChildCount() > 0);
        // Opened over a parte, support keeps only the list under it: Back after sending shows the list.
        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        // Waits for the parte's pager and for its loading indicator to be hidden before opening
        // support.
        idleUntil(() -> main.findViewById(R.id.pager) != null && main.findViewById(R.id.loading).getVisibility() == View.GONE);
        main.findViewById(R.id.soporte).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentSoporte soporte = (FragmentSoporte) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        View v = soporte.getView();
        assertEquals("Ana Técnica", ((EditText) v.findViewById(R.id.nombre)).getText().toString());
        assertEquals("ana@example.com", ((EditText) v.findViewById(R.id.mail)).getText().toString());
        ((EditText) v.findViewById(R.id.incidencia)).setText("No arranca la app");
        v.findViewById(R.id.enviar).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.msgsend), ShadowToast.getTextOfLatestToast());
        JSONArray support = serverDb().getJSONArray("support");
        // Exactly one entry, because the first pass never sent a message.
        assertEquals(1, support.length());
        assertEquals("E01", support.getJSONObject(0).getString("user"));
        assertTrue(support.getJSONObject(0).getString("msg").contains("Teléfono: 600000001\n"));
        assertTrue(support.getJSONObject(0).getString("msg").contains("Incidencia: No arranca la app\n"));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentSoporte);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentMainList);
    }

    @Test
    public void evertimeEntryOpensItsLink() {
        MainActivity main = loginToMain();
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.evertime, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.evertime.es", view.getDataString());
    }

    @Test
    public void typedUrlGetsHttpsAndIsListedOnce() {
        LoginActivity login = openLogin();
        SettingsActivity settings = null;
        // Saves the same scheme-less address twice. The second save must not add a new row.
        for (int typed = 0; typed < 2; typed++) {
            login.findViewById(R.id.tools).performClick();
            settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
            ((EditText) settings.findViewById(R.id.url)).setText(url.substring("http://".length()));
            settings.findViewById(R.id.ok).performClick();
        }
        assertEquals("https://" + url.substring("http://".length()), Session.url);
        // the deep link's http address and the https one typed twice, each once
        query("select url from urls", c -> {
            assertEquals(2, c.getCount());
            return null;
        });
    }

    @Test
    public void failingServerFallsBackToStoredPreferences() throws Exception {
        openLogin();
        // waitFor makes sure the stub process has exited and its port is free before a new server
        // binds the same host and port.
        server.destroy();
        server.waitFor();
        java.net.URI u = java.net.URI.create(url);
        HttpServer down = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
        down.createContext("/", ex -> {
            // Answers every request with 503; a length of -1 sends no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        down.start();
        try {
            Session.preferences = null;
            LoginActivity login = launch();
            idleUntil(() -> login.findViewById(R.id.logocliente).getVisibility() == View.VISIBLE);
            // The accent colour can only come from preferences stored during openLogin, since the
            // server now fails every request.
            assertEquals(Color.parseColor("#FF6F00"), ContextCompat.getColor(login, R.color.colorAccent));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            down.stop(0);
        }
    }
}
