/*
 * Lists entries for the ProjectCode found in the "p" object of Session.parte, in a child
 * FragmentList, and lets the user narrow them by text and by a date range. onCreateView resets the
 * three filter fields and reads the project code. Only when a code is found does it build the
 * list, wire the search box and the filter button, and route a row tap to the host
 * HistParteActivity. Typing and the date dialog both store their values in the fragment's fields
 * and then call filter(). filter() installs one predicate on the list that checks all three values
 * at once.
 */
package com.ixtavan.aqtask.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.HistParteActivity;
import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.utils.Session;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistProjectFragment extends FragmentResizable {

    /**
     * Project code read from Session.parte in onCreateView; when it stays null, no list, search or
     * filter listener is created.
     */
    private String project;
    /**
     * Child list fragment; it is null when no project code was found, which is why showfilter
     * checks it.
     */
    private FragmentList list;
    private View parentView;
    /**
     * Lowercased, trimmed search text; an empty value lets every row pass the text test.
     */
    private String textfilter;
    /**
     * Lower date bound as built by getDateString; null or empty means no lower bound.
     */
    private String desdefilter;
    /**
     * Upper date bound in the same format; null or empty means no upper bound.
     */
    private String hastafilter;

    public HistProjectFragment() {

    }

    public static HistProjectFragment newInstance() {
        return new HistProjectFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_hist_project, container, false);
        // Cleared on every view creation, so a new view starts unfiltered even if the fragment
        // instance is reused.
        textfilter = "";
        desdefilter = "";
        hastafilter = "";

        project = null;
        // Both "p" and ProjectCode must be present and not JSON null; a JSONException also leaves
        // project null, and the screen stays empty.
        if (Session.parte != null && Session.parte.has("p") && !Session.parte.isNull("p")) {
            try {
                JSONObject p = Session.parte.getJSONObject("p");
                if (p.has("ProjectCode") && !p.isNull("ProjectCode")) {
                    project = p.getString("ProjectCode");
                }
            } catch (JSONException ignore) {
            }
        }
        if (project != null) {
            list = new FragmentList();
            final Bundle params = new Bundle();
            params.putInt("i", 11);
            params.putInt("f", -1);
            // The project code is passed to the list as its "search" argument.
            params.putString("search", project);
            list.setArguments(params);
            list.setListener(new FragmentList.OnListEvent() {
                @Override
                public void onadd() {

                }

                @Override
                public void onchange(JSONArray data) {

                }

                @Override
                public void onSection(int position, JSONObject child, boolean allowed) {
                    // A row tap opens that row's object through the host activity; the allowed
                    // flag is not consulted.
                    goToParte(child);
                }

                @Override
                public void onLoadTable() {

                }
            });
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.tableprj, list);
            // commitNowAllowingStateLoss lets the replace go through after the activity state was
            // saved. The replacement may then be lost on restore.
            // At once, so a list kept from this fragment's previous view goes before it loads again.
            transaction.commitNowAllowingStateLoss();

            // Each text change trims and lowercases the input and reapplies the whole filter, date
            // bounds included.
            EditText buscador = (EditText) parentView.findViewById(R.id.textsearchprj);
            buscador.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String search = s.toString().trim().toLowerCase();
                    filterText(search);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Opens the date range dialog; this listener exists only when the list was created.
            parentView.findViewById(R.id.filterprj).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    showfilter();
                }
            });
        }

        return parentView;
    }

    @Override
    public void onimage(byte[][] d) {

    }

    @Override
    public void onservice(JSONObject data) {

    }

    @Override
    public void onmaterial(JSONObject data) {

    }

    @Override
    public void onresize(int width, int height) {

    }

    /**
     * Opens a date picker preset to the given date, or to today when date is null, empty or has
     * fewer than three "-" parts. Calendar months count from zero, so a month part of 3 is set as
     * 2. The listener receives the picked values unchanged.
     */
    public void showDatePicker(String date, final DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        if (date != null && date.length() > 0) {
            String[] parts = date.split("-");
            if (parts.length > 2) {
                calendar.set(Calendar.YEAR, Integer.parseInt(parts[0]));
                calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
                // The day is followed by the "T00:00:00" that getDateString appends.
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2].split("T")[0]));
            }
        }
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * DatePicker passes a zero-based month, so ++month makes it one-based before padding. For
     * example, month 2 and day 7 give "-03-07T00:00:00" after the year. Zero-padding gives
     * fixed-width fields, so two such strings compare in date order by plain string comparison, as
     * filter() relies on.
     */
    private String getDateString(int year, int month, int day) {
        StringBuilder tmp = new StringBuilder();
        tmp.append(year).append("-");
        if (++month < 10)
            tmp.append("0");
        tmp.append(month).append("-");
        if (day < 10)
            tmp.append("0");
        tmp.append(day).append("T00:00:00");
        return tmp.toString();
    }


    /**
     * Adds the field's string to lista only when it is present, not JSON null and not already
     * listed. It returns true only for a newly added value equal to selected. A duplicate or
     * missing value returns false, even if it matches selected.
     */
    private boolean addTolist(ArrayList<String> lista, JSONObject data, String field, String selected) throws JSONException {
        if (data.has(field) && !data.isNull(field)) {
            String str = data.getString(field);
            if (str != null && !lista.contains(str)) {
                boolean checked = str.equals(selected);
                lista.add(str);
                return checked;
            }
        }
        return false;
    }

    /**
     * Does nothing when no list exists.
     */
    private void showfilter() {
        if (list != null) {
            final JSONArray datosFull = list.getOriginalList();
            if (datosFull != null) {
                for (int i = 0; i < datosFull.length(); i++) {
                    try {
                        datosFull.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Builds the dialog body from the rowfilterdate layout, with both fields prefilled
            // from the current bounds.
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater li = LayoutInflater.from(getActivity());
            View item = li.inflate(R.layout.rowfilterdate, null, false);
            layout.addView(item);
            final EditText desde = (EditText) item.findViewById(R.id.desde);
            if (desdefilter != null)
                desde.setText(desdefilter);
            desde.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // The picker opens at the saved bound, not at the field's current text. A
                    // picked date only changes the field until the dialog's first button stores
                    // it.
                    showDatePicker(desdefilter, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            desde.setText(getDateString(year, month, day));
                        }
                    });
                }
            });

            final EditText hasta = (EditText) item.findViewById(R.id.hasta);
            if (hastafilter != null)
                hasta.setText(hastafilter);
            hasta.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    showDatePicker(hastafilter, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            hasta.setText(getDateString(year, month, day));
                        }
                    });
                }
            });
            // The first listener stores both fields as the new bounds and refilters. The second
            // clears both bounds and refilters. The text filter is kept either way.
            list.createDialog(getString(R.string.filter), layout, new DialogInterface.OnClickListener() {
                @Override
                public synchronized void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    desdefilter = desde.getText().toString();
                    hastafilter = hasta.getText().toString();
                    filter();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public synchronized void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                    desdefilter = "";
                    hastafilter = "";
                    filter();
                }
            });
        }
    }

    /**
     * The host activity must be a HistParteActivity, or the cast fails.
     */
    private void goToParte(JSONObject parte) {
        ((HistParteActivity) getActivity()).goToParte(parte);
    }

    /**
     * Stores the search text and reapplies all filters together.
     */
    private void filterText(String searchtext) {
        textfilter = searchtext;
        filter();
    }

    /**
     * A row passes when the text is empty or is contained in its lowercased "num" or "prj", and
     * its "ff" string is not below desdefilter and not above hastafilter. A bound that is empty or
     * null is skipped. Dates are compared as strings, so "ff" must share the bound format to order
     * correctly. A row with a null "ff" fails any set bound.
     */
    private void filter() {
        list.filter(new Filter() {
            @Override
            public boolean check(JSONObject data) {
                try {
                    if (textfilter.length() == 0
                            || !data.isNull("num") && data.getString("num").toLowerCase().contains(textfilter)
                            || !data.isNull("prj") && data.getString("prj").toLowerCase().contains(textfilter))
                        if (desdefilter == null || desdefilter.length() == 0 || (!data.isNull("ff") && data.getString("ff").compareTo(desdefilter) >= 0))
                            if (hastafilter == null || hastafilter.length() == 0 || (!data.isNull("ff") && data.getString("ff").compareTo(hastafilter) <= 0))
                                return true;
                } catch (JSONException e) {
                    // A JSON or null error on a row is logged and the row is rejected.
                    Log.e("e", e.toString());
                } catch (NullPointerException e) {
                    Log.e("npe", e.toString());
                }
                return false;
            }
        });
    }
}
