/*
 * Shows a calendar next to a child list of entries (arguments i=10, f=0). Once the list has
 * loaded, it is filtered to today and every day that has an entry gets a coloured circle. Picking
 * a day filters the list again. Each entry's day comes from parsing its "f" field. Section taps
 * are passed to the outer listener with an allowed flag worked out from "est", and onresize stacks
 * the two panes or sets them side by side.
 */
package com.ixtavan.aqtask.fragments;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.views.CircleViewSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCalendar extends FragmentNotClippable {

    /**
     * Outer listener supplied by setListener. Only its onSection is called from here.
     */
    private FragmentList.OnListEvent listener;
    private View pcalendar, layoutcalendar, scrollc;
    private MaterialCalendarView calendarView;
    private View view;
    private FragmentList list;
    private LinearLayout mainlayout;


    public FragmentCalendar() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_calendar, container, false);

        mainlayout = view.findViewById(R.id.mainlayout);

        defineCalendar();
        defineList();

        resize();

        return view;
    }

    private void defineList() {
        list = new FragmentList();
        if(listener != null){
            list.setListener(listener);
        }

        Bundle b = new Bundle();
        b.putInt("i", 10);
        b.putInt("f", 0);

        list.setArguments(b);


        // Replaces any listener set just above, so the list reports to this fragment, which
        // forwards only section events.
        list.setListener(new FragmentList.OnListEvent() {
            @Override
            public void onchange(JSONArray partes) {
            }

            @Override
            public void onLoadTable() {
                // Calendar.MONTH is zero-based, but filter compares it with the same field from
                // convertDateStr, so both sides count the same way.
                Calendar calendar = Calendar.getInstance();
                filter(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Runs only after the list has loaded, so getOriginalList has data to mark.
                markDates();
            }

            @Override
            public void onadd() {

            }

            @Override
            public void onSection(int id, JSONObject object, boolean allowed) {
                try {
                    // The allowed flag received is ignored and worked out again: true only when
                    // "est" is present, non-null and its upper-cased text does not start with "C".
                    // For example "pending" gives true, "closed" gives false, and a missing "est"
                    // gives false.
                    if(listener != null) listener.onSection(id, object, object.has("est") && !object.isNull("est") && !object.getString("est").toUpperCase().startsWith("C"));
                } catch (JSONException e) {
                }
            }
        });


        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.table, list);
        // The commit is still allowed after the activity has saved its state, so it does not throw
        // then. The replacement may be lost when that state is restored.
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    private void markDates() {
        new AsyncTask<Object, Void, List<CalendarDay>>(){
            @Override
            protected List<CalendarDay> doInBackground(Object... objects) {
                List<CalendarDay> dates = new ArrayList<>();
                // Reads the list's original array rather than a filtered view, so every entry's
                // day is marked whatever day is selected.
                JSONArray partes = list.getOriginalList();
                if(partes!= null){
                    for(int i = 0; i < partes.length(); i++){
                        try {
                            JSONObject parte = partes.getJSONObject(i);
                            // An entry whose "f" is missing or cannot be parsed gives null and is
                            // left unmarked. A JSONException skips only that entry.
                            Calendar c = convertDateStr(parte);
                            if(c != null){
                                dates.add(CalendarDay.from(c));
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                return dates;
            }

            @Override
            protected void onPostExecute(List<CalendarDay> dates) {
                // With no dates, no decorator is added. Each call that finds dates adds one more
                // decorator.
                if(dates.size() > 0) {
                    calendarView.addDecorators(
                            new EventDecorator(ContextCompat.getColor(getActivity(), R.color.colorPrimary), dates)
                    );
                }
            }

        }.execute();
    }

    public void setListener(FragmentList.OnListEvent listener) {
        this.listener=listener;
    }

    /**
     * Keeps only list entries whose parsed "f" falls on the given year, month and day. Entries
     * without a usable date never match.
     */
    private void filter(final int year, final int month, final int day){
        if(list!=null){
            list.filter(new Filter() {
                @Override
                public boolean check(JSONObject result) {
                    Calendar c = convertDateStr(result);
                    return (c!=null && c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month & c.get(Calendar.DAY_OF_MONTH) == day);
                }
            });
        }
    }


    private Calendar convertDateStr(JSONObject parte) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this runs both on the UI thread and inside markDates' background task.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        Date f = null;
        try {
            f = formatter.parse(parte.getString("f"));
        } catch (ParseException | JSONException e) {
        }
        if(f !=null) {
            Calendar c = Calendar.getInstance();
            c.setTime(f);
            return c;
        }
        return null;
    }

    private void defineCalendar() {
        calendarView = view.findViewById(R.id.calendarView);
        pcalendar = view.findViewById(R.id.pcalendar);
        layoutcalendar = view.findViewById(R.id.layoutcalendar);
        scrollc = view.findViewById(R.id.scrollc);

        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The widget's year, month and day go straight into filter, which compares them
                // with Calendar fields.
                filter(date.getYear(), date.getMonth(), date.getDay());
            }
        });
    }

    @Override
    public void onresize(int width, int height) {
        // The width is taken from the whole display, not from the width and height passed in.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // 70% of half the longer screen side. For example, on 1920x1080 it is 960 × 0.7 = 672
        // pixels.
        float w = (Math.max(size.y, size.x)/2.0f)*0.7f;

        // Portrait: the calendar panel spans the full width, its inner layout is centred at width
        // w, and the list goes below it.
        if(height>width) {
            pcalendar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollc.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams((int) Math.ceil(w), ViewGroup.LayoutParams.WRAP_CONTENT);
            par.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutcalendar.setLayoutParams(par);
            mainlayout.setOrientation(LinearLayout.VERTICAL);
        }else{
            pcalendar.setLayoutParams(new LinearLayout.LayoutParams((int)Math.ceil(w), ViewGroup.LayoutParams.MATCH_PARENT));
            scrollc.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            par.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutcalendar.setLayoutParams(par);
            mainlayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }


    /**
     * Circles every day found in the set with the given colour.
     */
    private class EventDecorator implements DayViewDecorator {

        private final HashSet<CalendarDay> dates;
        private final int color;

        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // Copied into a HashSet so that the shouldDecorate check for each day is a hash
            // lookup.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new CircleViewSpan(this.color));
        }



    }

}
