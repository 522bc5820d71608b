/*
 * Robolectric tests that drive the forms of a parte end to end against the stub server: each one
 * logs in, taps a parte in the shown list, works the form's tab pages, menu and dialogs as a user
 * would, then checks the draft row the app keeps in partesiniciados, the app's tables or the
 * stub's db.json. The fields main and form are shared state, set by login and openFromList and
 * replaced on every reopen, so the page and menu helpers always act on the latest form. Waits go
 * through waitFor, which idles the main looper until the server's answers and the app's background
 * saves are seen. Edits that the form locks need Iniciar tapped first.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixtavan.aqtask.adapters.ListAdapter;
import com.ixtavan.aqtask.fragments.FragmentEvaluacion;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.FragmentParte;
import com.ixtavan.aqtask.fragments.form.AFragmentForm;
import com.ixtavan.aqtask.model.entitites.Maquina;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every test runs on a 411 by 891 dp screen, so each run resolves the layouts the asserts read in
 * the same way.
 */
@Config(qualifiers = "w411dp-h891dp")
public class FormJobsTest extends AppTestBase {
    /**
     * Set by login(); a new MainActivity is built on every login, so nothing carries over from an
     * earlier test.
     */
    private MainActivity main;
    /**
     * Set by openFromList to the fragment that sits in flContent after the tap; a reopen replaces
     * it.
     */
    private FragmentForm form;

    @Test
    public void openParteAndEvaluacionShowTheirTabsAndAStaleDraftAsksBeforeReload() throws Exception {
        openParte("1001");
        assertTrue(form instanceof FragmentParte);
        assertEquals("[Resumen, Trabajo, Materiales, Firma]", tabs());
        assertEquals(1001, Session.parte.getJSONObject("p").getInt("Id"));
        ((EditText) page(1).getView().findViewById(R.id.desc)).setText("Borrador local");
        waitFor(() -> draft("1001").has("parte"));
        main.onBackPressed();
        idle();
        openFromList("1003");
        assertTrue(form instanceof FragmentEvaluacion);
        assertEquals(1003, Session.parte.getJSONObject("p").getInt("Id"));
        assertEquals("[Resumen, Evaluaciones, Materiales, Firma]", tabs());
        assertEquals(View.VISIBLE, page(2).getView().findViewById(R.id.pobservaciones).getVisibility());
        main.onBackPressed();
        idle();
        // the server's copy is newer than the draft's
        DataBase.getInstance(main).mod("update partesiniciados set v=replace(v,'\"_dtup\":\"2','\"_dtup\":\"1') where id='1001'");
        // Cleared so the wait below meets only a dialog raised by this open, not one left from an
        // earlier step.
        ShadowDialog.reset();
        // Opened without waiting for the form, because the reload question comes first and must be
        // answered before waitForForm can pass.
        openFromList("1001", false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.deseareload), text(dialog().getWindow().getDecorView(), android.R.id.message));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.estasseguroreload), text(dialog().getWindow().getDecorView(), android.R.id.message));
        // The second button confirms the first answer; only then does the form reload.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForForm();
        // The reloaded form shows the server's copy, so the local text typed at the start is gone.
        assertEquals("", text(page(1).getView(), R.id.desc));
    }

    @Test
    public void startAsksForThePhotoWhenTheSettingsForceIt() throws Exception {
        // Granted up front so that Iniciar goes straight to the capture intent instead of stopping
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera to start.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        login();
        // Set after login, because startServer clears Session.preferences and login loads it
        // again.
        Session.preferences.parteSettings.forceFotoInicio = true;
        openFromList("1001");
        page(0).getView().findViewById(R.id.iniciar).performClick();
        Intent cam = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(cam.getAction())) cam = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // Iniciar stays visible here: the start waits for the photo.
        assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.iniciar).getVisibility());
        File photo = new File(main.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An 8 by 8 PNG written to the cache dir is handed back as the camera's result, through
        // its file Uri.
        shadowOf(main).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> page(0).getView().findViewById(R.id.iniciar).getVisibility() == View.GONE);
        waitFor(() -> draft("1001").getLong("timestart") > 0);
        // Once the photo arrives, galseria holds a row for parte 1001 whose tp is 1.
        waitFor(() -> query("select tp from galseria where p='1001'", c -> c.moveToNext() && c.getInt(0) == 1));
    }


    @Test
    public void resumenShowsHeaderPicksTecnicoAndStartsWithGps() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis() - 60000); // a cached fix too old to stop the tracker at once
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openParte("1001");
        View r = page(0).getView();
        assertEquals("Hospital Central", text(r, R.id.cl));
        assertEquals("No enfría la sala de espera", text(r, R.id.detalleaviso));
        Spinner tec = r.findViewById(R.id.tecnico);
        waitFor(() -> tec.getAdapter() != null);
        // The first technician is preselected from the parte's data.
        assertEquals("Ana Técnica", tec.getSelectedItem());
        tec.setSelection(1);
        // The forced layout and the idle let the spinner deliver its selection to the form's
        // listener.
        layout(tec);
        idle();
        // Position 1 maps to code E02 in the parte that Session holds.
        assertEquals("E02", Session.parte.getJSONObject("p").getString("ManagerCode"));
        assertFalse(page(1).getView().findViewById(R.id.desc).isEnabled());
        r.findViewById(R.id.iniciar).performClick();
        assertEquals(View.GONE, r.findViewById(R.id.iniciar).getVisibility());
        assertTrue(page(1).getView().findViewById(R.id.desc).isEnabled());
        // GPSTracker reads the cached fix on a background task; the form hears it only if that task
        // ends before MainActivity sets the listener, else it waits for the next fix. Once the task
        // is done (it shares the "location" field with the fix task), a fresh fix arrives.
        Object gps = get(main, "gps");
        // The tracker's field is read by reflection, and its being set shows that the cached-fix
        // task has finished.
        waitFor(() -> get(gps, "currentBestLocation") != null);
        Location fix = new Location(here);
        // A copy of the cached fix, stamped with the current time, so the tracker takes it as
        // fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // ltstart appears in the draft only once the form has heard a fix after the start.
        waitFor(() -> draft("1001").has("ltstart"));
        JSONObject d = draft("1001");
        assertTrue(d.getLong("timestart") > 0);
        assertEquals(40.4168, d.getDouble("ltstart"), 1e-6);
        assertEquals("E02", d.getJSONObject("parte").getJSONObject("p").getString("ManagerCode"));
        // reopened with a notice time stored west of UTC and the code kept with spaces around it
        d = leaveForm();
        JSONObject p = d.getJSONObject("parte").getJSONObject("p");
        String at = p.getString("NoticeTime");
        // Takes the digits between the brackets; for "/Date(123)/" the substring is "123".
        long ms = Long.parseLong(at.substring(at.indexOf('(') + 1, at.indexOf(')')));
        p.put("NoticeTime", "/Date(" + ms + "-0530)/").put("ManagerCode", " E02 ");
        reopenWith(d);
        // 19800000 ms is 5 h 30 min. The expected HH:mm is ms moved back by that amount and shown
        // in the device's default zone, so the check passes only if the screen applies the stored
        // offset.
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(ms - 19800000L)), text(page(0).getView(), R.id.horaaviso));
        Spinner again = page(0).getView().findViewById(R.id.tecnico);
        waitFor(() -> again.getAdapter() != null);
        // " E02 " with its spaces still selects position 1, the same technician as before.
        assertEquals(1, again.getSelectedItemPosition());
    }

    @Test
    public void observacionesKeepTextsAndAServiceIsAddedThenSwipedAway() throws Exception {
        openParte("1001");
        page(0).getView().findViewById(R.id.iniciar).performClick();
        option(R.string.personal);
        waitFor(() -> dialog() != null);
        // Picks the second person of the personal dialog; the draft later holds E02 under
        // "personal".
        pick(dialog(), 1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        View o = page(1).getView();
        ((EditText) o.findViewById(R.id.desc)).setText("Cambiados los filtros");
        ((EditText) o.findViewById(R.id.observaciones)).setText("Revisar en un mes");
        // Cleared so that dialog() returns the service dialog and not the personal one answered
        // above.
        ShadowDialog.reset();
        o.findViewById(R.id.addservicio).performClick();
        waitFor(() -> dialog() != null);
        pick(dialog(), 1);
        RecyclerView srv = shownList();
        // The service list offers three entries; the third is picked and given 3 as its hours.
        assertEquals(3, srv.getAdapter().getItemCount());
        holder(srv, 2).itemView.performClick();
        answer("3");
        waitFor(() -> draft("1001").has("servicios"));
        JSONObject s = draft("1001").getJSONArray("servicios").getJSONObject(0);
        // Code, hours and employee are joined into one string so that a single assert checks all
        // three.
        assertEquals("S03 3 E02", s.getString("c") + " " + s.getString("hs") + " " + s.getString("_e"));
        JSONObject d = draft("1001");
        assertEquals("Cambiados los filtros", d.getJSONObject("parte").getJSONObject("p").getString("WorkDetails"));
        assertEquals("Revisar en un mes", d.getJSONObject("parte").getJSONObject("p").getString("ObservationsTechnical"));
        assertTrue(d.getJSONObject("personal").has("E02"));
        RecyclerView t = find(page(1).getView().findViewById(R.id.tableresume), RecyclerView.class);
        // Three rows: the two fixed services in _srvs plus the one just added.
        waitFor(() -> t.getAdapter().getItemCount() == 3);
        // reopened with the first fixed service removable, as a server may send it
        JSONObject r = leaveForm();
        // With _rm taken away, the first fixed service shows a delete button.
        r.getJSONObject("parte").getJSONArray("_srvs").getJSONObject(0).remove("_rm");
        reopenWith(r);
        RecyclerView t2 = find(page(1).getView().findViewById(R.id.tableresume), RecyclerView.class);
        waitFor(() -> t2.getAdapter().getItemCount() == 3);
        holder(t2, 0).itemView.findViewById(R.id.borrar).performClick();
        // Deleting row 0 leaves one fixed service, while the added S03 stays in "servicios".
        waitFor(() -> draft("1001").getJSONObject("parte").getJSONArray("_srvs").length() == 1);
        assertEquals("S03", draft("1001").getJSONArray("servicios").getJSONObject(0).getString("c"));
        // After the first delete the rows moved up, so row 1 is now S03; deleting it drops the
        // whole "servicios" key and leaves one row.
        holder(t2, 1).itemView.findViewById(R.id.borrar).performClick();
        waitFor(() -> !draft("1001").has("servicios"));
        assertEquals(1, t2.getAdapter().getItemCount());
    }

    @Test
    public void materialesAreAddedChangedAndRemoved() throws Exception {
        openParte("1001");
        assertFalse(page(2).getView().findViewById(R.id.add).isEnabled()); // not before Iniciar
        page(0).getView().findViewById(R.id.iniciar).performClick();
        page(2).getView().findViewById(R.id.add).performClick();
        // Types a search text; the list that follows shows the one material matching it.
        answer("correa");
        RecyclerView found = shownList();
        assertEquals(1, found.getAdapter().getItemCount());
        holder(found, 0).itemView.performClick();
        // The quantity given to the picked material.
        answer("4");
        waitFor(() -> draft("1001").has("materiales"));
        JSONObject m = draft("1001").getJSONArray("materiales").getJSONObject(0);
        assertEquals("M02 4", m.getString("c") + " " + m.getString("ca"));
        RecyclerView t = find(page(2).getView().findViewById(R.id.table), RecyclerView.class);
        // Three rows: the two fixed materials in _mats plus the added M02.
        waitFor(() -> t.getAdapter().getItemCount() == 3);
        holder(t, 1).itemView.performClick(); // the fixed M02 after the search rebuilt the form
        answer("2");
        waitFor(() -> draft("1001").getJSONObject("parte").getJSONArray("_mats").getJSONObject(1).getString("ca").equals("2"));
        // Row 2 is the added material, so its new quantity lands in "materiales" and not in _mats.
        holder(t, 2).itemView.performClick();
        answer("5");
        waitFor(() -> draft("1001").getJSONArray("materiales").getJSONObject(0).getString("ca").equals("5"));
        // reopened with M01 editable by a boolean flag and removable, as a server may send it
        JSONObject d = leaveForm();
        // Modificable is given as a JSON boolean, so the form must accept that type to make M01
        // editable.
        d.getJSONObject("parte").getJSONArray("_mats").getJSONObject(0).put("Modificable", true).remove("_rm");
        reopenWith(d);
        RecyclerView t2 = find(page(2).getView().findViewById(R.id.table), RecyclerView.class);
        waitFor(() -> t2.getAdapter().getItemCount() == 3);
        holder(t2, 0).itemView.performClick();
        answer("3");
        waitFor(() -> draft("1001").getJSONObject("parte").getJSONArray("_mats").getJSONObject(0).getString("ca").equals("3"));
        holder(t2, 0).itemView.findViewById(R.id.borrar).performClick();
        waitFor(() -> draft("1001").getJSONObject("parte").getJSONArray("_mats").length() == 1);
        // The added material keeps its quantity 5 after the fixed row above it is removed.
        assertEquals("5", draft("1001").getJSONArray("materiales").getJSONObject(0).getString("ca"));
        // Row 1 is now the added material, since the rows below the deleted one moved up.
        holder(t2, 1).itemView.findViewById(R.id.borrar).performClick();
        waitFor(() -> !draft("1001").has("materiales"));
    }

    @Test
    public void evaluacionesAreCheckedAnsweredClearedAndCommented() throws Exception {
        openParte("1003");
        page(0).getView().findViewById(R.id.iniciar).performClick();
        Spinner maq = page(1).getView().findViewById(R.id.maquina);
        // Waits for the machine spinner and for the first machine page to have a view; both fill
        // in after Iniciar.
        waitFor(() -> maq.getAdapter() != null && machinePage(0) != null && machinePage(0).getView() != null);
        assertEquals(2, maq.getAdapter().getCount());
        RecyclerView acts = machinePage(0).getView().findViewById(R.id.acciones);
        ((CheckBox) holder(acts, 1).itemView.findViewById(R.id.check)).performClick();
        waitFor(() -> action(draft("1003"), 1).optBoolean("Completed"));
        holder(acts, 0).itemView.findViewById(R.id.help).performClick();
        assertEquals("Inspección visual y sonora del equipo",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        holder(acts, 0).itemView.findViewById(R.id.observaciones).performClick();
        answer("Ruido leve");
        waitFor(() -> "Ruido leve".equals(action(draft("1003"), 0).optString("Observations")));
        Parcel pc = Parcel.obtain();
        pc.writeBundle(machinePage(0).getArguments());
        pc.setDataPosition(0);
        // The page's arguments are sent through a Parcel and read back, which shows that the
        // observation is stored in the Maquina the page would be rebuilt from.
        Maquina kept = pc.readBundle(Maquina.class.getClassLoader()).getParcelable("maquina");
        assertEquals("Ruido leve", kept.acciones.get(0).observaciones);
        CheckBox a1 = holder(acts, 0).itemView.findViewById(R.id.check);
        // Ticking action 0 opens its evaluation dialog instead of ticking at once.
        a1.performClick();
        View evs = dialog().getWindow().getDecorView();
        evs.findViewById(R.id.si).performClick();
        // The value field of the second evaluation row in the dialog.
        EditText dec = ((ViewGroup) evs.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.valeval);
        dec.setText("30");
        // 30 is refused with a field error while 20 passes; the dialog checks the value as it is
        // typed.
        assertNotNull(dec.getError());
        dec.setText("20");
        assertNull(dec.getError());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) holder(acts, 0).itemView.findViewById(R.id.check)).isChecked());
        waitFor(() -> action(draft("1003"), 0).getJSONArray("Evaluations").getJSONObject(1).optDouble("Value") == 20);
        ((CheckBox) holder(acts, 0).itemView.findViewById(R.id.check)).performClick();
        dialog().getWindow().getDecorView().findViewById(R.id.si).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        CheckBox again = holder(acts, 0).itemView.findViewById(R.id.check);
        assertFalse(again.isChecked());
        // The label is passed as the assert message, so a failure shows the full text.
        assertTrue(again.getText().toString(), again.getText().toString().endsWith("(1-2)"));
        waitFor(() -> !action(draft("1003"), 0).getJSONArray("Evaluations").getJSONObject(0).has("Value"));
    }


    @Test
    public void machineCharacteristicsAreAddedChangedDeletedAndStored() throws Exception {
        openParte("1003");
        page(0).getView().findViewById(R.id.iniciar).performClick();
        waitFor(() -> machinePage(0) != null && machinePage(0).getView() != null);
        machinePage(0).getView().findViewById(R.id.resumen).performClick();
        // Robolectric only records the started intent; the activity is built from it on the next
        // lines.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MaquinaActivity.class.getName(), open.getComponent().getClassName());
        String mid = open.getStringExtra("id");
        MaquinaActivity ma = Robolectric.buildActivity(MaquinaActivity.class, open).setup().get();
        RecyclerView list = ma.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // 13 rows of characteristics, with the name label on row 0.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(ma.getString(R.string.name), text(holder(list, 0).itemView, R.id.name));
        ((EditText) holder(list, 11).itemView.findViewById(R.id.value)).setText("9.9");
        ma.findViewById(R.id.addorremove).performClick();
        // addorremove appends a new row at position 13.
        View added = holder(list, 13).itemView;
        ((EditText) added.findViewById(R.id.value)).setText("230");
        ((Spinner) added.findViewById(R.id.name)).setSelection(2);
        // The layout lets the spinner deliver position 2 before saving.
        layout(list);
        ma.findViewById(R.id.save).performClick();
        waitFor(ma::isFinishing);
        // chars returns a sorted map, so the string order is fixed. REF's value is read from the
        // server itself, so the assert checks only that REF is present and unchanged beside it.
        assertEquals("{POT=9.9, REF=" + chars(mid).get("REF") + ", TEN=230}", chars(mid).toString());
        MaquinaActivity again = Robolectric.buildActivity(MaquinaActivity.class, open).setup().get();
        RecyclerView l2 = again.findViewById(R.id.list);
        // 14 rows: the 13 from before plus the characteristic saved above.
        waitFor(() -> l2.getAdapter() != null && l2.getAdapter().getItemCount() == 14);
        ((CheckBox) holder(l2, 11).itemView.findViewById(R.id.check)).performClick();
        // With a row ticked, the same button turns into a remove button.
        assertEquals(again.getString(R.string.remove), text(again.findViewById(android.R.id.content), R.id.addorremove));
        again.findViewById(R.id.addorremove).performClick();
        waitFor(() -> !chars(mid).containsKey("POT") && l2.getAdapter().getItemCount() == 13);
        // the rows below moved up: each value field writes only into the row it shows
        ((EditText) holder(l2, 11).itemView.findViewById(R.id.value)).setText("60");
        ((EditText) holder(l2, 12).itemView.findViewById(R.id.value)).setText("40");
        again.onBackPressed();
        // Back with unsaved edits asks first; the negative answer keeps the activity open.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        again.findViewById(R.id.save).performClick();
        waitFor(again::isFinishing);
        // Rows 11 and 12 held REF and TEN after the removal, which proves that each value field
        // follows its row.
        assertEquals("{REF=60, TEN=40}", chars(mid).toString());
    }

    @Test
    public void formMenuRouteBudgetNotesPersonalDownloadAndDuplicate() throws Exception {
        openParte("1001");
        page(0).getView().findViewById(R.id.iniciar).performClick();
        option(R.string.ruta);
        // The navigation intent carries the parte's address, URL-encoded.
        assertEquals("google.navigation:q=Calle%20Mayor%201%2C%2028013%20Madrid", shadowOf(main).getNextStartedActivity().getDataString());
        option(R.string.documento);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The budget document is opened as a view intent on the stub server's PDF address.
        assertEquals(url + "/api/presupuestopdf?parte=1001", pdf.getDataString());
        option(R.string.observacionesint);
        answer("Llamar antes de ir");
        // The internal note is stored in the parte's Observations field.
        waitFor(() -> draft("1001").getJSONObject("parte").getJSONObject("p").getString("Observations").equals("Llamar antes de ir"));
        option(R.string.descargar);
        // Download writes one file under the app's external files dir, in "partes".
        File[] saved = new File(main.getExternalFilesDir(null), "partes").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Parte_1001_"));
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains("Llamar antes de ir"));
        assertEquals(main.getString(R.string.guardado), ShadowToast.getTextOfLatestToast());
        option(R.string.duplicar);
        waitFor(() -> main.getString(R.string.duplicado).equals(ShadowToast.getTextOfLatestToast()));
        // The duplicate is looked up in the stub's db under key 1008 and carries the same
        // description and note.
        JSONObject copy = serverDb().getJSONObject("partes").getJSONObject("1008").getJSONObject("p");
        assertEquals("Revisar equipo de climatización de la sala de espera", copy.getString("Description"));
        assertEquals("Llamar antes de ir", copy.getString("Observations"));
    }

    // ---------------------------------------------------------------- helpers

    private void idle() {
        // Runs only the main-looper tasks already queued; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openParte(String num) throws Exception {
        login();
        openFromList(num);
    }

    private void login() {
        // A fresh login builds a new MainActivity, and the helpers then use it through main.
        main = loginToMain();
    }

    /**
     * Unlike BooleanSupplier, it may throw checked exceptions, as JSON and reflection reads do.
     */
    private interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Any exception counts as "not yet", for example a missing draft key, so the wait goes on
     * until idleUntil's 60-second limit.
     */
    private void waitFor(Cond c) {
        idleUntil(() -> {
            try {
                return c.ok();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Leaves parte 1001's form and returns the draft the app saved of it. */
    private JSONObject leaveForm() {
        // Leaving the form is what makes the app save its draft, which draft() then waits for.
        main.onBackPressed();
        idle();
        return draft("1001");
    }

    /** Stores the changed draft, as a server's data may have it, and opens parte 1001 again. */
    private void reopenWith(JSONObject d) throws Exception {
        // Single quotes are doubled for the SQL literal, so it's becomes it''s.
        DataBase.getInstance(main).mod("update partesiniciados set v='" + d.toString().replace("'", "''") + "' where id='1001'");
        openFromList("1001");
    }

    /** Taps the row of the shown parte list whose "num" is num, as a user does. */
    private void openFromList(String num) throws Exception {
        openFromList(num, true);
    }

    private void openFromList(String num, boolean wait) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        RecyclerView[] rv = new RecyclerView[1];
        // The parte list is ready once a shown RecyclerView has a ListAdapter with rows.
        waitFor(() -> (rv[0] = find(main.getWindow().getDecorView(), RecyclerView.class)) != null
                && rv[0].getAdapter() instanceof ListAdapter && rv[0].getAdapter().getItemCount() > 0);
        // The adapter's own rows are read by reflection to find the position of num; if num
        // appears more than once, the last match wins.
        JSONArray list = (JSONArray) get(rv[0].getAdapter(), "list");
        int pos = -1;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("num").equals(num)) pos = i;
        }
        rv[0].scrollToPosition(pos);
        // The scroll plus a forced layout bind the row, so a view holder exists for it.
        layout(rv[0]);
        rv[0].findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        // After the tap, MainActivity has put the form into flContent.
        form = (FragmentForm) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        if (wait) waitForForm();
    }

    private void waitForForm() {
        // The form is usable once its loading view is hidden and its first page has a view.
        waitFor(() -> form.getView() != null && form.getView().findViewById(R.id.loading).getVisibility() == View.GONE
                && page(0) != null && page(0).getView() != null);
    }




    /** The characteristics the stub server stores for a machine, code to value. */
    private Map<String, String> chars(String mid) throws Exception {
        // A TreeMap sorts the codes, so toString gives a fixed order such as {REF=..., TEN=...}.
        Map<String, String> m = new TreeMap<>();
        JSONArray all = serverDb().getJSONArray("mchars");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            // maq is compared as text because the stub may store it as a number or as a string.
            if (String.valueOf(c.get("maq")).equals(mid)) m.put(c.getString("c"), c.getString("v"));
        }
        return m;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Dialog dialog() {
        // Idling first lets a dialog raised by queued work appear; since this returns the latest
        // dialog, tests reset ShadowDialog where an older one could be picked up.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Types text into the shown dialog's field and confirms it. */
    private void answer(String text) {
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void pick(Dialog d, int pos) {
        ListView lv = ((AlertDialog) d).getListView();
        // The row view comes from the list's own adapter, so the click behaves like a tap on that
        // entry.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
    }

    /** Picks an option of the form's sliding menu by its text. */
    private void option(int text) {
        ViewGroup opts = form.getView().findViewById(R.id.dragView);
        // The menu shows its labels in upper case, so the wanted text is upper-cased before
        // matching; if none matches, the test fails.
        String label = main.getString(text).toUpperCase();
        for (int i = 0; i < opts.getChildCount(); i++) {
            View t = opts.getChildAt(i).findViewById(R.id.text);
            if (t != null && ((TextView) t).getText().toString().equals(label)) {
                opts.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** The list page MainActivity pushed on top of the form, once loaded. */
    private RecyclerView shownList() {
        RecyclerView[] rv = new RecyclerView[1];
        waitFor(() -> {
            // The list page replaces the form in flContent, so the wait asks for a fragment other
            // than form that has a loaded RecyclerView.
            androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return f != form && f != null && f.getView() != null
                    && (rv[0] = find(f.getView(), RecyclerView.class)) != null && rv[0].getAdapter() != null;
        });
        return rv[0];
    }

    private RecyclerView.ViewHolder holder(RecyclerView rv, int pos) {
        // Scrolling and laying out first make sure the holder is bound even for rows off screen.
        rv.scrollToPosition(pos);
        layout(rv);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    private androidx.fragment.app.Fragment machinePage(int i) {
        try {
            // Null until page 1 has set its machine adapter, which waitFor treats as not ready.
            Object a = get(page(1), "adapter");
            if (a == null) return null;
            Method m = a.getClass().getMethod("getRegisteredFragment", int.class);
            m.setAccessible(true);
            return (androidx.fragment.app.Fragment) m.invoke(a, i);
        } catch (Exception e) {
            // Reflection failures surface as RuntimeException; inside waitFor they count as not
            // ready too.
            throw new RuntimeException(e);
        }
    }

    /** The i-th action of the first machine in a saved draft. */
    private static JSONObject action(JSONObject draft, int i) throws Exception {
        // Path into the draft: parte, p, Teams[0], Employees[0], Actions[i].
        return draft.getJSONObject("parte").getJSONObject("p").getJSONArray("Teams").getJSONObject(0)
                .getJSONArray("Employees").getJSONObject(0).getJSONArray("Actions").getJSONObject(i);
    }

    private void layout(View v) {
        // A fixed 1080 by 1900 pixel size lets RecyclerViews bind holders and Spinners apply their
        // selections.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1900);
    }

    private String tabs() {
        TabLayout t = form.getView().findViewById(R.id.tabs);
        StringBuilder b = new StringBuilder("[");
        // Builds the same "[A, B]" shape as a List's toString, which the tests compare against.
        for (int i = 0; i < t.getTabCount(); i++) b.append(i > 0 ? ", " : "").append(t.getTabAt(i).getText());
        return b.append("]").toString();
    }

    private AFragmentForm page(int i) {
        ViewPager vp = form.getView().findViewById(R.id.pager);
        // Null while the pager has no adapter yet.
        return vp.getAdapter() == null ? null
                : (AFragmentForm) ((FragmentForm.PagerAdapter) vp.getAdapter()).getRegisteredFragment(i);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> c) {
        // Depth-first, and only views that are shown match, so lists of hidden fragments are
        // skipped.
        if (c.isInstance(v) && v.isShown()) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static Object get(Object o, String name) throws Exception {
        // Walks up the class chain so that private fields declared in superclasses are found as
        // well.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
