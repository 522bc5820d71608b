package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;
import com.ixtavan.aqtask.views.SignatureViewSc;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.io.File;
import java.util.function.Predicate;

/** Issue 7: sign and finish a parte, preview and send it, and the uploads that follow. */
@Config(qualifiers = "w411dp-h891dp")
public class SendJobsTest extends AppTestBase {

    @Test
    public void firmaSignsFinishesAndShowsSend() throws Exception {
        MainActivity main = loginToMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentForm form = openParte(main, main.findViewById(R.id.flContent), "1001");
        FragmentFirma firma = startAndShowFirma(form);
        fix(main, 40.41, -3.70);
        idleUntil(() -> draft("1001").optDouble("ltstart", 0) != 0);
        View v = firma.getView();
        SignatureViewSc pad = v.findViewById(R.id.signature_view);
        sign(pad);
        assertFalse(pad.isBitmapEmpty());
        v.findViewById(R.id.clear).performClick();
        assertTrue(pad.isBitmapEmpty());
        sign(pad);
        assertTrue(firma.getfirma() != null);

        ((EditText) v.findViewById(R.id.receptor)).setText("Pedro Ruiz");
        ((EditText) v.findViewById(R.id.nif)).setText("12345678Z");
        CheckBox chmail = v.findViewById(R.id.chmail);
        chmail.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.contacto).getVisibility());
        ((EditText) v.findViewById(R.id.contacto)).setText("pedro.ruiz@example.com");
        Spinner estado = v.findViewById(R.id.estado);
        idleUntil(() -> estado.getAdapter() != null);
        estado.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JSONObject p = Session.parte.getJSONObject("p");
        assertEquals("Pedro Ruiz", p.getString("ContactPerson"));
        assertEquals("12345678Z", p.getString("ContactVATNumber"));
        assertEquals("C", p.getString("StatusCode"));
        assertEquals("pedro.ruiz@example.com", Session.parte.getString("ml"));

        assertEquals(View.VISIBLE, v.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.send).getVisibility());
        long before = System.currentTimeMillis();
        v.findViewById(R.id.finish).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.finish).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.send).getVisibility());
        fix(main, 40.4168, -3.7038);
        idleUntil(() -> draft("1001").optDouble("ltend", 0) != 0);
        JSONObject d = draft("1001");
        assertTrue(d.getLong("timeend") >= before + 60000L);
        assertEquals(40.4168, d.getDouble("ltend"), 1e-6);
        assertEquals(-3.7038, d.getDouble("lgend"), 1e-6);
        assertEquals("pedro.ruiz@example.com", d.getString("mails"));
    }

    // ------------------------------------------------------------------ helpers

    /** A fresh, accurate GPS fix, as the tracker MainActivity starts waits for. */
    private static void fix(MainActivity main, double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private JSONObject draft(String id) {
        Cursor c = DataBase.getInstance(context()).get("select v from partesiniciados where id='" + id + "'");
        try {
            return c != null && c.moveToNext() ? new JSONObject(c.getString(0)) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        } finally {
            if (c != null) c.close();
        }
    }

    /** Taps the list row showing the given text and waits for the parte form to load. */
    private FragmentForm openParte(MainActivity main, View root, String text) {
        idleUntil(() -> findRow(root, text) != null);
        findRow(root, text).performClick();
        idleUntil(() -> Session.parte != null && current(main) instanceof FragmentForm);
        FragmentForm form = (FragmentForm) current(main);
        idleUntil(() -> firma(form) != null && firma(form).getView() != null);
        return form;
    }

    private Fragment current(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static FragmentFirma firma(FragmentForm form) {
        for (Fragment f : form.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentFirma) return (FragmentFirma) f;
        }
        return null;
    }

    /** Presses Iniciar on the Resumen page, then opens the Firma tab. */
    private FragmentFirma startAndShowFirma(FragmentForm form) {
        View iniciar = form.getView().findViewById(R.id.iniciar);
        iniciar.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = form.getView().findViewById(R.id.tabs);
        tabs.getTabAt(3).view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return firma(form);
    }

    private static void sign(SignatureViewSc pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    private static View findRow(View root, String text) {
        RecyclerView rv = find(root, RecyclerView.class::isInstance);
        if (rv == null) return null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (find(row, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text)) != null) {
                return row;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Predicate<View> p) {
        if (p.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), p);
                if (r != null) return r;
            }
        }
        return null;
    }
}
