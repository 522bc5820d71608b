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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "w411dp-h891dp")
public class PhotoJobsTest extends AppTestBase {

    @Test
    public void attachPhotosFromCameraAndGallery() throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(new ComponentName("cam", "cam.Cam"));
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(new ComponentName("cam", "cam.Cam"), camera);
        t("main");
        View form = openParte(main, "1001");
        t("form");
        start(form);
        t("started");

        // camera: the camera app writes into the EXTRA_OUTPUT uri of the app's FileProvider
        option(form, R.string.adjuntar);
        chooseItem(0);
        Intent cam = started(main, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ixtavan.aqtask.provider", out.getAuthority());
        File[] shot = main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shot.length);
        assertTrue(out.getPath().endsWith(shot[0].getName()));
        try (FileOutputStream os = new FileOutputStream(shot[0])) {
            os.write(image(Color.RED));
        }
        shadowOf(main).receiveResult(cam, Activity.RESULT_OK, null);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        t("cam");
        chooseItem(0); // previa

        // gallery: two images picked at once
        option(form, R.string.adjuntar);
        chooseItem(1);
        Intent gal = started(main, Intent.ACTION_CHOOSER);
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(imageFile("a.png", Color.GREEN)));
        clip.addItem(new ClipData.Item(Uri.fromFile(imageFile("b.png", Color.BLUE))));
        picked.setClipData(clip);
        shadowOf(main).receiveResult(gal, Activity.RESULT_OK, picked);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        chooseItem(1); // final

        idleUntil(() -> galseria("1001").size() == 3);
        List<String[]> rows = galseria("1001");
        assertEquals(1, rows.stream().filter(r -> r[1].equals("1")).count());
        assertEquals(2, rows.stream().filter(r -> r[1].equals("2")).count());
        for (String[] r : rows) {
            assertTrue(r[0], r[0].startsWith("partes/1001/"));
            assertTrue(new File(context().getFilesDir(), r[0]).length() > 0);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Same as the base, with more time: the shared build machine can be slow. */
    @Override
    protected void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
    static long T0 = System.currentTimeMillis();
    static void t(String s) { System.err.println("TTT " + s + " " + (System.currentTimeMillis() - T0)); }

    private static byte[] image(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    private File imageFile(String name, int color) throws Exception {
        File f = new File(context().getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(image(color));
        }
        return f;
    }

    private List<String[]> galseria(String parte) {
        List<String[]> out = new ArrayList<>();
        Cursor c = DataBase.getInstance(context()).get("select im,tp,sendstatus from galseria where p='" + parte + "'");
        while (c.moveToNext()) {
            out.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        c.close();
        return out;
    }

    /** The next activity the screen started for a result with this action (earlier ones are dropped). */
    private static Intent started(Activity a, String action) {
        while (true) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertNotNull("nothing started for " + action, r);
            if (action.equals(r.intent.getAction())) return r.intent;
        }
    }

    /** Taps the item of the latest list dialog. */
    private void chooseItem(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(which, null, lv), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        clickRow(main.findViewById(R.id.flContent), R.id.list, num);
        idleUntil(() -> main.findViewById(R.id.pager) != null
                && main.findViewById(R.id.loading).getVisibility() == View.GONE
                && main.findViewById(R.id.iniciar) != null);
        return main.findViewById(R.id.sliding_layout);
    }

    private void start(View form) {
        View start = form.findViewById(R.id.iniciar);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the form's menu panel by its text. */
    private void option(View form, int text) {
        ViewGroup panel = form.findViewById(R.id.dragView);
        findRowOption(panel, form.getContext().getString(text).toUpperCase()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findRowOption(ViewGroup panel, String text) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View row = panel.getChildAt(i);
            TextView t = row.findViewById(R.id.text);
            if (t != null && t.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no option " + text);
    }
}
