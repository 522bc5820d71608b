/*
 * Robolectric tests of the main screen's parte lists, driven through the navigation drawer, the
 * search box, the filter dialog, the add dialog and the calendar. Each test logs in through the
 * base class and picks a drawer entry with menu. It then waits with waitList until the innermost
 * shown RecyclerView under the content frame holds an exact row count, and only then asserts on
 * adapters, dialogs, started intents or the fragment that top finds in the content frame. Row
 * counts come from the seeded data, and a typed search is expected to be stored and applied again
 * when another list opens.
 */
package com.ixtavan.aqtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtavan.aqtask.adapters.ListAdapter;
import com.google.android.material.navigation.NavigationView;
import com.ixtavan.aqtask.fragments.FragmentEvaluacion;
import com.ixtavan.aqtask.fragments.FragmentMaquina;
import com.ixtavan.aqtask.fragments.FragmentParte;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.views.CircleViewSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The fixed phone size keeps the list in its narrow layout; the first test switches qualifiers
 * later to get the wide one.
 */
@Config(qualifiers = "w411dp-h891dp")
public class ListJobTest extends AppTestBase {

    @Test
    public void drawerListsSearchFilterCellsAndOpen() throws Exception {
        MainActivity main = loginToMain();
        RecyclerView rv = waitList(main, 7);
        assertEquals(0, rv.getAdapter().getItemViewType(0)); // cards on a phone
        menu(main, R.id.nuevos);
        waitList(main, 4);
        // a parte stamped 42 hours ago at 12:30 local time is still new
        long at = System.currentTimeMillis() - 42 * 3600000L;
        // The default zone is swapped so that the string formatted here carries a chosen wall
        // time; the original zone is kept to restore.
        TimeZone zone = TimeZone.getDefault();
        // at/60000 is minutes since the epoch, and the offset makes the local minute of the day
        // 750. Example: if at falls at 10:00 UTC, at/60000 mod 1440 is 600, and
        // floorMod(750-600,1440) gives 150 minutes, so the zone is UTC+2:30. floorMod keeps the
        // offset within 0..1439 for any at.
        TimeZone.setDefault(new SimpleTimeZone(Math.floorMod(750 - at / 60000, 1440) * 60000, "T")); // at reads 12:30
        try {
            // The pattern has no zone field, so the string holds only the local date and time of
            // the day 42 hours back.
            String f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(at));
            // The formatted string doubles as the assertion message, so a failure shows the
            // timestamp tried.
            assertTrue(f, Tables.filters[0][1].check(new JSONObject().put("f", f)));
        } finally {
            // The zone is restored in finally, so a failed assertion does not leave the crafted
            // zone for later tests.
            TimeZone.setDefault(zone);
        }
        menu(main, R.id.partes);
        waitList(main, 3);
        menu(main, R.id.evaluaciones);
        waitList(main, 4);
        menu(main, R.id.todos);
        waitList(main, 7);
        ((EditText) main.findViewById(R.id.textsearch)).setText("Playa ");
        waitList(main, 3);
        menu(main, R.id.partes);
        waitList(main, 1); // the stored search is applied again
        // The box shows the stored search trimmed and lower-cased, which is the form the list
        // applies.
        assertEquals("playa", ((EditText) main.findViewById(R.id.textsearch)).getText().toString());
        // The busquedas row for tabla '0' holds the same normalised text, so the search outlives
        // the fragment it was typed in.
        query("select texto from busquedas where tabla='0'", c -> {
            assertTrue(c.moveToNext());
            assertEquals("playa", c.getString(0));
            return null;
        });
        menu(main, R.id.todos);
        waitList(main, 3);
        ((EditText) main.findViewById(R.id.textsearch)).setText("Playa "); // typed as the user types it
        // Typing the same text again leaves the count at 3.
        waitList(main, 3);
        // The filter button opens a multi-choice dialog whose first entry is the audit type.
        main.findViewById(R.id.filter).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Auditoría", filter.getListView().getAdapter().getItem(0).toString());
        // Clicking item 0 toggles its check off, and dismissing applies the choice, so 3 rows drop
        // to 2.
        filter.getListView().performItemClick(null, 0, 0); // uncheck Auditoría
        filter.dismiss();
        waitList(main, 2);
        // opened on a wide screen the list is a table with column titles
        RuntimeEnvironment.setQualifiers("w1700dp-h1000dp-land");
        menu(main, R.id.todos);
        rv = waitList(main, 3);
        // View type 1 is the table row, and the column titles above the list become visible with
        // it.
        assertEquals(1, rv.getAdapter().getItemViewType(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.titletop).getVisibility());
        // The holder exists because waitList measured and laid out the list.
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the phone cell starts a dial intent with a tel: uri, not a direct call.
        findText(row, "965000002").performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:965000002", dial.getData().toString());
        // The address cell starts a navigation intent with the address as its query.
        findText(row, "Paseo Marítimo 10, 03001 Alicante").performClick();
        assertEquals("google.navigation:q=Paseo Marítimo 10, 03001 Alicante",
                shadowOf(main).getNextStartedActivity().getData().toString());
        row.performClick(); // 1004, an audit
        // Opening an audit replaces the content frame with the evaluation fragment, whose id
        // argument is the row's number.
        idleUntil(() -> top(main) instanceof FragmentEvaluacion);
        assertEquals("1004", top(main).getArguments().getString("id"));
    }

    /**
     * Creates a parte from the add dialog and checks that the client spinner follows the chosen
     * project. The positive button must create parte 1008 on the test server and open it, and
     * going back must list 8 rows instead of 7.
     */
    @Test
    public void addButtonCreatesParteOpensItAndListsIt() throws Exception {
        MainActivity main = loginToMain();
        waitList(main, 7);
        main.findViewById(R.id.add).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's fields are found by walking its decor view in order: the first Spinner is
        // the project, the second the client, the first EditText the detail.
        List<View> fields = new ArrayList<>();
        collectAll(dialog.getWindow().getDecorView(), fields);
        Spinner project = (Spinner) fields.stream().filter(v -> v instanceof Spinner).findFirst().get();
        Spinner client = (Spinner) fields.stream().filter(v -> v instanceof Spinner).skip(1).findFirst().get();
        EditText detail = (EditText) fields.stream().filter(v -> v instanceof EditText).findFirst().get();
        // The spinner adapters are set asynchronously, so both are waited for before selections
        // are read.
        idleUntil(() -> project.getAdapter() != null && client.getAdapter() != null);
        assertEquals("Hospital Central", client.getSelectedItem());
        project.setSelection(2); // Instalación eléctrica Hotel, a project of Hotel Playa Azul
        // Idling the main looper delivers the selection callback, which moves the client spinner
        // to the chosen project's customer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Hotel Playa Azul", client.getSelectedItem());
        detail.setText("Fuga en cocina");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> top(main) instanceof FragmentParte);
        assertEquals("1008", top(main).getArguments().getString("id"));
        // The server copy of the parte must carry the codes of the chosen customer and project,
        // and the detail text.
        JSONObject p = serverDb().getJSONObject("partes").getJSONObject("1008").getJSONObject("p");
        assertEquals("CL02", p.getString("CustomerCode"));
        assertEquals("PR02", p.getString("ProjectCode"));
        assertEquals("Fuga en cocina", p.getString("NoticeDetails"));
        idleUntil(() -> top(main).getView() != null // the form has loaded its tabs
                && ((ViewPager) top(main).getView().findViewById(R.id.pager)).getAdapter() != null);
        // Back returns to the list, which must now hold 8 rows.
        main.onBackPressed();
        RecyclerView rv = waitList(main, 8);
        // listed by notice time, newest first: before today's seeded partes or after, by the hour it is made
        org.json.JSONArray listed = ((ListAdapter) rv.getAdapter()).getOriginalList();
        boolean found = false;
        // found is ORed over all rows, so any position counts.
        for (int i = 0; i < listed.length(); i++) found |= listed.getJSONObject(i).getString("num").equals("1008");
        assertTrue(found);
    }

    /**
     * Opens the calendar, which first lists today's three partes. It checks that exactly the days
     * 0, -1, -3, -5 and -10 from today are circled, then taps the one ten days back to open parte
     * 1005 with enabled false.
     */
    @Test
    public void calendarMarksDaysListsTodayAndOpensChosenDay() throws Exception {
        MainActivity main = loginToMain();
        waitList(main, 7);
        menu(main, R.id.caledario);
        RecyclerView rv = waitList(main, 3); // today's partes
        assertEquals("1004", ((ListAdapter) rv.getAdapter()).getOriginalList().getJSONObject(0).getString("num"));
        List<CalendarDay> withPartes = new ArrayList<>();
        // The offsets are the days relative to today that hold seeded partes; Calendar.add rolls
        // across month and year ends.
        for (int d : new int[]{0, -1, -3, -5, -10}) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, d);
            withPartes.add(CalendarDay.from(c));
        }
        List<View> views = new ArrayList<>();
        // The calendar decorates its days asynchronously, so the view tree is collected afresh on
        // each poll until some view carries a circle span.
        idleUntil(() -> {
            views.clear();
            collectAll(main.findViewById(R.id.calendarView), views);
            return views.stream().anyMatch(v -> circled(v));
        });
        View chosen = null;
        for (View v : views) {
            // Only DayView instances carry a date, so they are matched by simple class name and
            // getDate is called by reflection.
            if (!v.getClass().getSimpleName().equals("DayView")) continue;
            java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            CalendarDay day = (CalendarDay) getDate.invoke(v);
            // Each day view must be circled exactly when its date is in withPartes; the day's text
            // is the failure message.
            assertEquals(day.toString(), withPartes.contains(day), circled(v));
            // A visible view is required, so that the tap lands on a day that is shown.
            if (day.equals(withPartes.get(4)) && v.getVisibility() == View.VISIBLE) chosen = v;
        }
        chosen.performClick(); // ten days ago: parte 1005, closed
        rv = waitList(main, 1);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> top(main) instanceof FragmentParte);
        assertEquals("1005", top(main).getArguments().getString("id"));
        // The closed parte opens with its enabled argument false.
        assertEquals(false, top(main).getArguments().getBoolean("enabled"));
    }

    /**
     * Lists the machinery and narrows it to one machine by searching a model. It checks the
     * sheet's fields and the characteristics rendered into a WebView, then opens a parte from the
     * sheet's own list of partes on that machine.
     */
    @Test
    public void machineryListSearchSheetAndItsPartes() throws Exception {
        MainActivity main = loginToMain();
        waitList(main, 7);
        menu(main, R.id.maquinaria);
        waitList(main, 4);
        ((EditText) main.findViewById(R.id.textsearch)).setText("fxmq"); // a model
        RecyclerView rv = waitList(main, 1);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> top(main) instanceof FragmentMaquina && top(main).getView() != null);
        View sheet = top(main).getView();
        assertEquals("12", ((TextView) sheet.findViewById(R.id.code)).getText().toString());
        assertEquals("Climatizador quirófano 2", ((TextView) sheet.findViewById(R.id.name)).getText().toString());
        assertEquals("Mantenimiento HVAC Hospital", ((TextView) sheet.findViewById(R.id.proj)).getText().toString());
        assertEquals("SN-0012", ((TextView) sheet.findViewById(R.id.serie)).getText().toString());
        // getLastLoadData returns the HTML last passed to loadData on that WebView.
        String html = shadowOf((WebView) sheet.findViewById(R.id.caracteristicas)).getLastLoadData().data;
        assertTrue(html, html.contains("<td>Refrigerante</td><td>R410A</td>"));
        // waitList takes the last shown list in traversal order, which is now the sheet's inner
        // list, not the machinery list.
        rv = waitList(main, 2); // partes with actions on machine 12
        assertEquals("1003", ((ListAdapter) rv.getAdapter()).getOriginalList().getJSONObject(0).getString("num"));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> top(main) instanceof FragmentEvaluacion);
        assertEquals("1003", top(main).getArguments().getString("id"));
        // the sheet's list went with the sheet: no fragment of the activity is left off screen
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(f.toString(), f.getView() == null || f.getView().isAttachedToWindow());
        }
    }

    // ---------------------------------------------------------------- helpers

    private static boolean circled(View v) {
        // A view counts as circled when its text is a Spanned holding at least one CircleViewSpan;
        // views that are not TextViews and plain strings give false.
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), CircleViewSpan.class).length > 0;
    }

    /**
     * Depth-first, with each parent before its children, so the order follows the layout order
     * that the add test's field lookup relies on.
     */
    private static void collectAll(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectAll(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * The fragment currently in the content frame, or null when none is attached.
     */
    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; it returns null
     * when none matches.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Runs the drawer item's action as a tap would, then idles the main looper so the fragment
     * transaction and the first load run.
     */
    private void menu(MainActivity main, int id) {
        NavigationView nv = main.findViewById(R.id.nvView);
        nv.getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The visible parte list (the innermost RecyclerView on screen) once it shows n rows. */
    private RecyclerView waitList(MainActivity main, int n) {
        // A one-element array lets the lambda hand back the list it found.
        RecyclerView[] rv = new RecyclerView[1];
        idleUntil(() -> {
            List<RecyclerView> all = new ArrayList<>();
            collect(main.findViewById(R.id.flContent), all);
            // Of all shown lists, the last in depth-first order is taken; when lists nest, that is
            // the inner one.
            rv[0] = all.isEmpty() ? null : all.get(all.size() - 1);
            // The count must match exactly, since an adapter may already be set while still empty
            // or showing the previous list.
            return rv[0] != null && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() == n;
        });
        // An explicit measure and layout at 1000x4000 px binds view holders for the first rows,
        // which findViewHolderForAdapterPosition needs.
        rv[0].measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv[0].layout(0, 0, 1000, 4000);
        return rv[0];
    }

    private static void collect(View v, List<RecyclerView> out) {
        // isShown leaves out lists that are hidden or sit under a hidden parent.
        if (v instanceof RecyclerView && v.isShown()) out.add((RecyclerView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
