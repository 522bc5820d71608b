/*
 * Fills a read-only summary of the parte from fields read through helpers it inherits, then sets
 * up the technician spinner and the start button. onCreateView runs initResume, initDescripcion
 * and configuredatetime before readchilds. It fills the technician spinner from the "tecnicos"
 * search. It selects the entry whose "c" code matches ManagerCode and writes the chosen code back
 * with setText. The start button's visibility comes from two flags, isInit and disabled, which
 * other code can set before or after the view exists. Clicking the button is passed on to the
 * listener's start().
 */
package com.ixtavan.aqtask.fragments.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.repositories.Collections;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentResumen extends AFragmentForm {
    /**
     * Set only in initResume, so it is null until the view is created; both setInit and
     * disableActionStart check for that.
     */
    private View biniciar;
    /**
     * The button is shown only while isInit and disabled are both false.
     */
    private boolean isInit;
    /**
     * Nothing in this class sets this back to false, so once set it keeps the button hidden
     * through later setInit calls and new views.
     */
    private boolean disabled = false;

    public static FragmentResumen newInstance() {
        FragmentResumen resumen = new FragmentResumen();

        Bundle args = new Bundle();
        resumen.setArguments(args);

        return resumen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_resumen, container, false);
        initResume(v);
        initDescripcion(v);
        configuredatetime(v);
        readchilds(v);
        return v;
    }

    private void searchtecnicos(final Spinner spinner)
    {
        Collections.search(getActivity(), "tecnicos", new Tables.onChange() {
            @Override
            public void onSearch(final JSONArray ltecs) {
                // A null result leaves the spinner without an adapter, as does a result that
                // arrives after the fragment is detached.
                if (ltecs != null && getActivity() != null) {
                    // The code saved on the parte, used only to choose which technician is
                    // selected first.
                    String cod = getString("ManagerCode");
                    try {
                        String[] lnames = new String[ltecs.length()];
                        // Stays 0 when no code matches, so the first technician is selected. If
                        // several codes match, the last one wins.
                        int initial = 0;
                        for (int i = 0; i < ltecs.length(); i++) {
                            JSONObject t = ltecs.getJSONObject(i);
                            // "n" is the name shown in the list. A missing "n" or "c" on any entry
                            // throws and leaves the spinner without an adapter.
                            lnames[i] = t.getString("n");
                            // Both codes are trimmed, so spaces around either still match.
                            if (t.getString("c").trim().equals(cod.trim())) {
                                initial = i;
                            }

                        }

                        ArrayAdapter adapttec = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,lnames);
                        adapttec.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapttec);
                        spinner.setSelection(initial);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                try {
                                    // Position i maps straight to ltecs because lnames was filled
                                    // in the same order.
                                    JSONObject t = ltecs.getJSONObject(i);
                                    setText("ManagerCode",t.getString("c"));
                                } catch (JSONException e) {
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    } catch (JSONException e) {
                        // One bad entry drops the whole list, not just that entry.
                        return;
                    }
                }
            }
        });
    }

    private void applyinit()
    {
        if (biniciar != null) {
            // With isInit false and disabled false the button is VISIBLE. If either is true it is
            // GONE, so setInit(false) after disableActionStart still hides it.
            biniciar.setVisibility(!isInit && !disabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setInit(boolean init)
    {
        isInit = init;
        // When called before the view exists, only the flag changes; initResume applies it when it
        // looks the button up.
        applyinit();
    }

    public void disableActionStart()
    {
        // Kept as state, not only applied to the view, so applyinit will not show the button again
        // later.
        disabled = true;
        if (biniciar != null) {
            biniciar.setVisibility(View.GONE);
        }
    }

    private void initResume(View v)
    {
        ((TextView) v.findViewById(R.id.cl)).setText(getStringExt("cl"));
        ((TextView) v.findViewById(R.id.fechaaviso)).setText(getFecha("NoticeDate"));
        ((TextView) v.findViewById(R.id.horaaviso)).setText(getHora("NoticeTime"));
        ((TextView) v.findViewById(R.id.proj)).setText(getStringExt("prj"));
        SearchableSpinner spinnera = (SearchableSpinner) v.findViewById(R.id.tecnico);
        // Runs inside onCreateView, so getActivity() is the hosting activity.
        spinnera.setTitle(getActivity().getResources().getString(R.string.seltec));
        spinnera.setPositiveButton(getActivity().getResources().getString(R.string.cerrar));
        searchtecnicos(spinnera);
        biniciar = v.findViewById(R.id.iniciar);
        // Applied at once, so a setInit call made before the view existed takes effect.
        applyinit();
        setListenerIniciar(biniciar);
        ((TextView) v.findViewById(R.id.detalleaviso)).setText(getString("NoticeDetails"));
        ((TextView) v.findViewById(R.id.desctrabajo)).setText(getString("Description"));
    }

    private void setListenerIniciar(View v)
    {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                if (listener != null) {
                    // Without a listener a click does nothing.
                    listener.start();
                }
            }
        });
    }

    private void configuredatetime(View view)
    {
        // The current date and time in the device's default time zone, split into separate fields.
        Calendar mcurrentDate = Calendar.getInstance();
        final int mYear = mcurrentDate.get(Calendar.YEAR);
        final int mMonth = mcurrentDate.get(Calendar.MONTH);
        final int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        final int mHour = mcurrentDate.get(Calendar.HOUR_OF_DAY);
        final int mMinute = mcurrentDate.get(Calendar.MINUTE);
    }

    private void configuretime(final EditText hora,int h, int m)
    {
        final TimePickerDialog timedialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m) {
                // Pads each part to two digits. For example 9 and 5 give "09:05", and 14 and 30
                // give "14:30". The picker reports hours 0–23 even in 12-hour mode, so the text is
                // always 24-hour.
                String time = (h < 10 ? "0" : "") + h  + ":" + (m >= 10 ? "" : "0") +  m;
                hora.setText(time);
            }
        },h,m, DateFormat.is24HourFormat(getActivity()));
        hora.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                timedialog.show();
            }
        });

    }

    private void configuredate(final EditText fecha,int y, int m, int d)
    {
        final DatePickerDialog datedialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                // DatePicker months run from 0 to 11, so 1 is added. Day 3 with month index 0
                // becomes "03/01/" followed by the year.
                m++;
                String date = (d < 10 ? "0" : "") + d + "/" + (m >= 10 ? "" : "0") +  m + "/" + y;
                fecha.setText(date);
            }
        },y,m,d);
        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                datedialog.show();
            }
        });
    }

    private void initDescripcion(View v)
    {

    }

    @Override
    public void setInfo(JSONObject info) {

    }

    @Override
    public JSONObject getInfo() {
        return null;
    }

    @Override
    public void onresize(int w, int h) {

    }

}
