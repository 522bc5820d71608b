/*
 * Robolectric tests of a parte's photo and file features: attaching from the camera and the
 * gallery, the attachments view, and the gallery screen with upload, share, remove and send. They
 * also cover the documents list and the history screen. Photos live under files/partes/<num>/,
 * each with a galseria row giving its path, type tp and send status. galseria reads that table on
 * its own connection, and links counts the test server's links for a parte. Tests open a parte
 * with openParte, pick panel entries with option and dialog items with chooseItem, and idle the
 * main looper after each tap so dialogs and results arrive.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.utils.DataBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Phone-sized screen; tests that decode or scale real image data also switch graphics to native
 * mode.
 */
@Config(qualifiers = "w411dp-h891dp")
public class PhotoJobsTest extends AppTestBase {

    /**
     * Takes a camera photo as type 1 and three gallery picks as type 2, one of them 4000x2000. It
     * then checks the four queued rows, that only the big picture is scaled and that the content
     * stream was closed. Finally, a pick that is not an image must show the errnofile message.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void attachPhotosFromCameraAndGallery() throws Exception {
        MainActivity main = loginToMain();
        // The photo goes to the app's own folder, so the camera needs no storage permission.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Registering an activity with an IMAGE_CAPTURE filter lets the capture intent resolve to
        // an activity.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(new ComponentName("cam", "cam.Cam"));
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(new ComponentName("cam", "cam.Cam"), camera);
        View form = openParte(main, "1001");
        start(form);

        // camera: the camera app writes into the EXTRA_OUTPUT uri of the app's FileProvider
        option(form, R.string.adjuntar);
        chooseItem(0);
        // started skips earlier for-result starts until it finds the capture one.
        Intent cam = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri comes from the app's FileProvider, and exactly one file is created for it
        // in the app's pictures folder; its name ends the uri path.
        assertEquals("com.ixtavan.aqtask.provider", out.getAuthority());
        File[] shot = main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shot.length);
        assertTrue(out.getPath().endsWith(shot[0].getName()));
        // The test writes a red 40x30 PNG into that file, as a camera app would.
        try (FileOutputStream os = new FileOutputStream(shot[0])) {
            os.write(image(Color.RED));
        }
        // The result carries no data, so the photo can only come from the file named in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(cam, Activity.RESULT_OK, null);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        chooseItem(0); // previa

        // gallery: three images picked at once, one of 8 megapixels
        option(form, R.string.adjuntar);
        chooseItem(1);
        // The gallery is launched through a chooser.
        Intent gal = started(main, Intent.ACTION_CHOOSER);
        Intent picked = new Intent();
        // One ClipData carries three uris: a file uri, a content uri and a file uri of the big
        // image.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(imageFile("a.png", Color.GREEN)));
        // a gallery app hands its pick as a content uri; the app closes the stream it reads
        boolean[] closed = {false};
        Uri media = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(media, new java.io.ByteArrayInputStream(image(Color.BLUE)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        clip.addItem(new ClipData.Item(media));
        File big = new File(context().getCacheDir(), "big.png");
        try (FileOutputStream os = new FileOutputStream(big)) {
            // The blank 4000x2000 bitmap is 8,000,000 pixels, well above the area the scaling
            // check accepts.
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        clip.addItem(new ClipData.Item(Uri.fromFile(big)));
        picked.setClipData(clip);
        // Multiple picks arrive as ClipData on the result intent.
        shadowOf(main).receiveResult(gal, Activity.RESULT_OK, picked);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        chooseItem(1); // final

        // The rows appear asynchronously, so the test polls until all four exist: one camera photo
        // and three gallery picks.
        idleUntil(() -> galseria("1001").size() == 4);
        List<String[]> rows = galseria("1001");
        // tp 1 is the camera photo filed as previa and tp 2 the three gallery picks filed as
        // final, following the dialog choices made above.
        assertEquals(1, rows.stream().filter(r -> r[1].equals("1")).count());
        assertEquals(3, rows.stream().filter(r -> r[1].equals("2")).count());
        int scaled = 0;
        for (String[] r : rows) {
            // Stored paths are relative to the files dir and sit under partes/1001/.
            assertTrue(r[0], r[0].startsWith("partes/1001/"));
            assertTrue(new File(context().getFilesDir(), r[0]).length() > 0);
            byte[] saved = java.nio.file.Files.readAllBytes(new File(context().getFilesDir(), r[0]).toPath());
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // inJustDecodeBounds reads only the size, without decoding the pixels.
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length, o);
            // the big one is scaled down to about 4 megapixels, keeping its sides' ratio
            if (o.outWidth > 40) {
                scaled++;
                // The area must fall in (4,000,000, 4,200,000]. For example, 2829x1414 keeps the
                // 2:1 ratio and gives 4,000,206 pixels, inside that range.
                assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth * o.outHeight > 4000000 && o.outWidth * o.outHeight <= 4200000);
            }
        }
        assertTrue(closed[0]);
        // Exactly one saved file is wider than 40.
        assertEquals(1, scaled);

        // a picked file that is no image is reported, not a crash
        option(form, R.string.adjuntar);
        chooseItem(1);
        gal = started(main, Intent.ACTION_CHOOSER);
        File junk = new File(context().getCacheDir(), "junk.png");
        java.nio.file.Files.write(junk.toPath(), "no image".getBytes());
        // A single pick arrives as the intent's data rather than as ClipData.
        shadowOf(main).receiveResult(gal, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
        // The error dialog need not be the latest one, so all shown dialogs are searched for the
        // errnofile text.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(x -> x.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) x.findViewById(android.R.id.message)).getText().toString().contains(main.getString(R.string.errnofile))));
    }


    /**
     * The attachments view must have three type tabs, with previa first. Its grid must hold the
     * local photo (view type 1) before the two server photos (view type 2), load the images and
     * hide the options button.
     */
    @Test
    public void viewAttachmentsShowsServerFilesAndLocalPhotosByType() throws Exception {
        MainActivity main = loginToMain();
        localPhoto("1002", 1, "p1.png", Color.RED);
        View form = openParte(main, "1002");
        option(form, R.string.verclip);
        View gallery = main.findViewById(R.id.result_tabs);
        assertNotNull(gallery);
        com.google.android.material.tabs.TabLayout tabs = (com.google.android.material.tabs.TabLayout) gallery;
        assertEquals(3, tabs.getTabCount());
        // Tab titles are shown upper-cased, so the string resource is upper-cased to compare.
        assertEquals(main.getString(R.string.fotoprevia).toUpperCase(), tabs.getTabAt(0).getText().toString());
        // previa: the local photo first, then the parte's two server photos of that type (getfile.php)
        RecyclerView rv = galleryList(main.findViewById(R.id.viewpager), 0);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(1, rv.getAdapter().getItemViewType(0));
        assertEquals(2, rv.getAdapter().getItemViewType(2));
        // Images load asynchronously, so the test waits for drawables on the first item, which is
        // local, and the last, which comes from the server.
        idleUntil(() -> rv.getChildCount() == 3 && ((android.widget.ImageView) rv.getChildAt(2).findViewById(R.id.image)).getDrawable() != null
                && ((android.widget.ImageView) rv.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        // without options in this view
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.options).getVisibility());
    }

    /**
     * Works the gallery screen on parte 1001: upload one photo, share one, remove it, then send
     * the rest, including a file with no galseria row. It then checks that an upload of a file
     * that is not an image is dropped, and that a folder scan still records a new file after the
     * main activity is destroyed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the files' real content
    public void galleryOfPartesUploadsSharesRemovesAndSendsPhotos() throws Exception {
        setStatic(com.ixtavan.aqtask.utils.Notifications.class, "parte", null);
        MainActivity main = loginToMain(); // logging in empties the local queue, so photos come after
        localPhoto("1001", 1, "a.png", Color.RED);
        localPhoto("1001", 1, "b.png", Color.GREEN);
        localPhoto("1001", 2, "c.png", Color.BLUE);
        File orphan = localFile("1001", "d.png", Color.YELLOW); // a file the queue does not know yet
        // before is the server's link count for 1001 ahead of any upload; later counts are taken
        // relative to it.
        int before = links("1001");
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nvView);
        nav.getMenu().performIdentifierAction(R.id.galeria, 0);
        // Tapping 1001 in the drawer's gallery list must give the orphan file a row with tp 3 and
        // show a count of 4: three queued photos plus the orphan.
        clickRow(main.findViewById(R.id.flContent), R.id.list, "1001");
        assertNotNull(findText(main.findViewById(R.id.flContent), "4"));
        assertEquals("tp 3 for the unknown file", "3", galseria("1001").stream()
                .filter(r -> r[0].endsWith("d.png")).findFirst().get()[1]);
        // The tap only records the start of GalleryParteActivity, so the test builds that activity
        // itself from the recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1001", open.getStringExtra("id"));
        GalleryParteActivity gal = org.robolectric.Robolectric.buildActivity(GalleryParteActivity.class, open).setup().get();
        RecyclerView previa = galleryList(gal.findViewById(R.id.viewpager), 0);
        idleUntil(() -> previa.getChildCount() == 2);

        // upload only the first photo of "previa"
        photoOption(previa.getChildAt(0), 0);
        idleUntil(() -> !new File(context().getFilesDir(), "partes/1001/a.png").exists()
                && galseria("1001").stream().noneMatch(r -> r[2].equals("0")));
        // The upload must add one link on the server and leave one fewer photo locally.
        assertEquals(before + 1, links("1001"));
        assertEquals(1, previa.getAdapter().getItemCount());
        assertEquals(3, galseria("1001").size());
        // share the other one (the device's shared storage exists on a phone)
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        photoOption(previa.getChildAt(0), 1);
        Intent share = shadowOf(gal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a send intent whose stream uri comes from the app's FileProvider.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixtavan.aqtask.provider", stream.getAuthority());
        // remove it
        photoOption(previa.getChildAt(0), 2);
        assertEquals(0, previa.getAdapter().getItemCount());
        assertEquals(2, galseria("1001").size());
        assertEquals(false, new File(context().getFilesDir(), "partes/1001/b.png").exists());

        // send uploads the rest (final + the unknown file as otros)
        gal.findViewById(R.id.send).performClick();
        idleUntil(() -> links("1001") == before + 3 && galseria("1001").isEmpty());
        assertTrue(gal.isFinishing());
        org.json.JSONObject db = serverDb();
        org.json.JSONArray l = db.getJSONArray("links");
        // types counts the last three links by their type t, which runs from 1 to 3.
        int[] types = new int[4];
        for (int i = l.length() - 3; i < l.length(); i++) {
            types[l.getJSONObject(i).getInt("t")]++;
            String id = "" + l.getJSONObject(i).getInt("f");
            // Each uploaded file is fetched back and must begin with the PNG signature bytes 0x89
            // and 'P'.
            byte[] png = http("aliquo/getfile.php?id=" + id);
            assertEquals((byte) 0x89, png[0]);
            assertEquals('P', png[1]);
        }
        assertEquals(1, types[1]);
        assertEquals(1, types[2]);
        assertEquals(1, types[3]);

        // uploading a photo whose file is no image gives it up, and the app goes on
        localPhoto("1001", 1, "e.png", Color.RED);
        // Overwriting the file after its row exists gives a queued photo whose bytes are not an
        // image.
        java.nio.file.Files.write(new File(context().getFilesDir(), "partes/1001/e.png").toPath(), "no image".getBytes());
        // A fresh activity is built from the same intent, so its grid shows only e.png.
        RecyclerView again = galleryList(org.robolectric.Robolectric.buildActivity(GalleryParteActivity.class, open).setup().get().findViewById(R.id.viewpager), 0);
        idleUntil(() -> again.getChildCount() == 1);
        photoOption(again.getChildAt(0), 0);
        // The failure shows up as a log on tag path that ends with the file's path, and the link
        // count stays at before+3.
        idleUntil(() -> ShadowLog.getLogsForTag("path").stream().anyMatch(g -> g.msg.endsWith("partes/1001/e.png")));
        assertEquals(before + 3, links("1001"));

        // the app is closed while the list's folder scan still runs: the scan still records a new file
        localFile("1001", "f.png", Color.CYAN);
        // A paused executor holds the asynchronous folder scan back, so the activity can be
        // destroyed before the scan runs.
        org.robolectric.android.util.concurrent.PausedExecutorService scans = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(scans);
        nav.getMenu().performIdentifierAction(R.id.galeria, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowActivity's private controller field is read by reflection to drive the main
        // activity through pause, stop and destroy.
        java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ((org.robolectric.android.controller.ActivityController<?>) controller.get(shadowOf(main))).pause().stop().destroy();
        // Only now is the held scan run, to show that it records f.png even though its activity is
        // gone.
        scans.runAll();
        assertTrue(galseria("1001").stream().anyMatch(r -> r[0].endsWith("f.png")));
    }

    /**
     * Opens the documents of parte 1002 and finds informe_1002.pdf in the list. The viewer intent
     * must get a FileProvider content uri with read permission and no session token in it, and the
     * body must start with %PDF.
     */
    @Test
    public void documentsListsTheParteFilesAndOpensOne() throws Exception {
        MainActivity main = loginToMain();
        View form = openParte(main, "1002");
        option(form, R.string.documents);
        Intent docs = shadowOf(main).getNextStartedActivity();
        assertEquals("1002", docs.getStringExtra("p"));
        DocumentsActivity d = org.robolectric.Robolectric.buildActivity(DocumentsActivity.class, docs).setup().get();
        ListView list = d.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int pdf = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter's getView, so their text can be read without a
            // layout pass.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals("informe_1002.pdf")) pdf = i;
        }
        assertTrue(pdf >= 0);
        list.performItemClick(null, pdf, pdf);
        // The file is fetched in the background; peek waits without taking the intent, which the
        // next get then reads.
        idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets the downloaded file through the app's FileProvider, not a link carrying the session token.
        String link = view.getData().toString();
        assertTrue(link, link.startsWith("content://com.ixtavan.aqtask.provider/") && !link.contains(com.ixtavan.aqtask.utils.Session.info.tk));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] body = com.ixtavan.aqtask.utils.FileUtils.getBytes(d, view.getData());
        assertEquals("%PDF", new String(body, 0, 4));
    }

    /**
     * Opens the history of parte 1001: three tabs, the customer tab's search and date filter, then
     * the project and personal tabs. A row then opens parte 1007 in a read-only form, and after a
     * recreate Session.parte must be the one saved at the start.
     */
    @Test
    public void parteHistoryTabsFilterAndOpenReadOnlyForm() throws Exception {
        MainActivity main = loginToMain();
        View form = openParte(main, "1001");
        // Session.parte is saved here, to compare once the history screens are closed.
        org.json.JSONObject open = com.ixtavan.aqtask.utils.Session.parte;
        option(form, R.string.hist);
        Intent hist = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<HistParteActivity> hc = org.robolectric.Robolectric.buildActivity(HistParteActivity.class, hist).setup();
        HistParteActivity h = hc.get();
        androidx.viewpager.widget.ViewPager pager = h.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(h.getString(R.string.histcliente), pager.getAdapter().getPageTitle(0));
        View cliente = h.findViewById(R.id.table);
        // customer CL01: 1001, 1002, 1003, 1007
        idleUntil(() -> findText(cliente, "1003") != null && findText(cliente, "1007") != null);
        // the personal tab has a textsearch of its own
        android.widget.EditText search = ((View) cliente.getParent()).findViewById(R.id.textsearch);
        // the list filters on a background task (Tables.filter), so wait for its result to come back
        RecyclerView.Adapter<?> rows = ((RecyclerView) cliente.findViewById(R.id.list)).getAdapter();
        search.setText("1003");
        // Waits for the count to leave 4, then requires exactly 1.
        idleUntil(() -> rows.getItemCount() != 4);
        assertEquals(1, rows.getItemCount());
        search.setText("");
        idleUntil(() -> rows.getItemCount() == 4);
        // project and date filter: only finished partes have an end date after 2000
        h.findViewById(R.id.filter).performClick();
        AlertDialog f = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) f.findViewById(R.id.desde)).setText("2000-01-01T00:00:00");
        f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows.getItemCount() != 4);
        assertEquals(1, rows.getItemCount());
        // project tab
        View prj = h.findViewById(R.id.tableprj);
        // The project tab fills its own table, so it is waited for separately.
        idleUntil(() -> findText(prj, "1002") != null);
        // personal tab
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View pers = h.findViewById(R.id.tablepers);
        idleUntil(() -> pers != null && findText(pers, "Luis Operario") != null);
        // a row opens that parte read-only
        clickRow(h.findViewById(R.id.table), R.id.list, "1007");
        Intent formIntent = shadowOf(h).getNextStartedActivity();
        FormActivity fa = org.robolectric.Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
        // The form loads the parte into Session.parte asynchronously.
        idleUntil(() -> com.ixtavan.aqtask.utils.Session.parte != null && com.ixtavan.aqtask.utils.Session.parte.toString().contains("1007"));
        ViewGroup panel = fa.findViewById(R.id.dragView);
        // The read-only form must still offer the route entry but no attach entry.
        assertNotNull(findRowOption(panel, fa.getString(R.string.ruta).toUpperCase()));
        assertEquals(null, findText(panel, fa.getString(R.string.adjuntar).toUpperCase()));
        fa.onBackPressed();
        // recreated on the personal tab (a change it does not handle itself), the screen still resizes its tabs
        h = hc.recreate().get();
        h.onConfigurationChanged(h.getResources().getConfiguration());
        h.onBackPressed();
        // Backing out must leave Session.parte as it was when the first form was opened.
        assertEquals(open.toString(), com.ixtavan.aqtask.utils.Session.parte.toString());
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] image(int color) {
        // A 40x30 PNG in one colour; the attach test uses the width of 40 to tell unscaled
        // pictures from the scaled one.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /**
     * Written to the cache dir, outside partes/, so the app reaches it only through its file uri.
     */
    private File imageFile(String name, int color) throws Exception {
        File f = new File(context().getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(image(color));
        }
        return f;
    }

    /**
     * Reads every galseria row of a parte as [im, tp, sendstatus]; an empty list means nothing is
     * queued. The cursor and the read-only connection are closed before returning.
     */
    private List<String[]> galseria(String parte) {
        List<String[]> out = new ArrayList<>();
        // own connection: the app closes its shared one from background threads
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                context().getDatabasePath("aqtask").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select im,tp,sendstatus from galseria where p=?", new String[]{parte});
        while (c.moveToNext()) {
            out.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        c.close();
        db.close();
        return out;
    }


    /** A photo saved earlier for the parte, as FragmentForm.onimage leaves it: file plus queued galseria row. */
    private void localPhoto(String parte, int tp, String name, int color) throws Exception {
        // The file is written first, then a row that points at it by a path relative to the files
        // dir, inserted through the app's DataBase singleton.
        localFile(parte, name, color);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("p", parte);
        cv.put("tp", tp);
        cv.put("im", "partes/" + parte + "/" + name);
        cv.put("sended", 0);
        DataBase.getInstance(context()).insert("galseria", cv);
    }

    /**
     * Creates partes/<parte> under the files dir if needed and writes a PNG there, with no
     * galseria row.
     */
    private File localFile(String parte, String name, int color) throws Exception {
        File dir = new File(context().getFilesDir(), "partes/" + parte);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(image(color));
        }
        return f;
    }


    /**
     * Counts the server's links whose p equals the parte; any error reading the server data gives
     * -1, which matches no expected count.
     */
    private int links(String parte) {
        try {
            org.json.JSONArray l = serverDb().getJSONArray("links");
            int n = 0;
            for (int i = 0; i < l.length(); i++) {
                if (l.getJSONObject(i).getString("p").equals(parte)) n++;
            }
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Fetches a path under the base url's /api/, requires HTTP 200 and reads the whole body.
     */
    private byte[] http(String action) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url + "/api/" + action).openConnection();
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The photo grid of one type tab of a FragmentGallery pager, once loaded. */
    private RecyclerView galleryList(View pager, int tab) {
        ((androidx.viewpager.widget.ViewPager) pager).setCurrentItem(tab);
        // The pager builds its pages lazily, so the test polls until the current page's view
        // exists and its list has an adapter.
        idleUntil(() -> {
            // A null first child means the pager has no page view yet.
            View page = ((androidx.viewpager.widget.ViewPager) pager).getChildAt(0) == null ? null : currentPage((androidx.viewpager.widget.ViewPager) pager);
            return page != null && ((RecyclerView) page.findViewById(R.id.list)).getAdapter() != null;
        });
        return currentPage((androidx.viewpager.widget.ViewPager) pager).findViewById(R.id.list);
    }

    /**
     * The page view is taken from the fragment that the adapter's getItem gives for the current
     * position; it is null until that fragment has a view.
     */
    private static View currentPage(androidx.viewpager.widget.ViewPager pager) {
        androidx.fragment.app.FragmentPagerAdapter a = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
        return ((androidx.fragment.app.Fragment) a.getItem(pager.getCurrentItem())).getView();
    }

    /** Photo options: 0 upload, 1 share, 2 remove; then confirms. */
    private void photoOption(View row, int which) {
        // Opens the row's options dialog, picks the item, then confirms with the following
        // dialog's positive button.
        row.findViewById(R.id.options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseItem(which);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the screen started for a result with this action (earlier ones are dropped). */
    private static Intent started(Activity a, String action) {
        // Drains the for-result queue: starts with another action are dropped, and an empty queue
        // fails the assertion.
        while (true) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertNotNull("nothing started for " + action, r);
            if (action.equals(r.intent.getAction())) return r.intent;
        }
    }

    /** Taps the item of the latest list dialog. */
    private void chooseItem(int which) {
        // performItemClick is given the bound row view, so item listeners that read the view get
        // one.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the exact match in the list tests, this returns the first TextView whose text
     * contains text, so "4" also matches a longer text that includes it.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the row of a RecyclerView under root that shows text. */
    private void clickRow(View root, int listId, String text) {
        // Polls until the list exists and shows the text.
        idleUntil(() -> {
            RecyclerView rv = root.findViewById(listId);
            return rv != null && findText(rv, text) != null;
        });
        View v = findText(root.findViewById(listId), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a parte from the main list and returns the form view once its tabs are built. */
    private View openParte(MainActivity main, String num) {
        // Waits for the pager, for the loading view to be gone and for the start button, then
        // returns the sliding layout.
        clickRow(main.findViewById(R.id.flContent), R.id.list, num);
        idleUntil(() -> main.findViewById(R.id.pager) != null
                && main.findViewById(R.id.loading).getVisibility() == View.GONE
                && main.findViewById(R.id.iniciar) != null);
        return main.findViewById(R.id.sliding_layout);
    }

    /**
     * Taps iniciar and idles, so the parte is started before anything is attached.
     */
    private void start(View form) {
        View start = form.findViewById(R.id.iniciar);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the form's menu panel by its text. */
    private void option(View form, int text) {
        // Panel entries are matched by their upper-cased label.
        ViewGroup panel = form.findViewById(R.id.dragView);
        findRowOption(panel, form.getContext().getString(text).toUpperCase()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the panel's direct children are checked; a label that is not found throws an
     * AssertionError naming it.
     */
    private static View findRowOption(ViewGroup panel, String text) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View row = panel.getChildAt(i);
            TextView t = row.findViewById(R.id.text);
            if (t != null && t.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no option " + text);
    }
}
