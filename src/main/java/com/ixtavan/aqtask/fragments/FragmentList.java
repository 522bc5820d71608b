/*
 * Shows one section of Tables as a RecyclerView list whose visible columns depend on the available
 * width, and gathers extra input through chained dialogs before passing a clicked row on.
 * onCreateView reads the arguments, picks the section's Item columns and sums their weights.
 * initTable runs Tables.search, and only when results arrive builds the ListAdapter, calls resize
 * and tells the listener. onresize turns the width into a number of weight units and rebuilds both
 * title bars to match. Clicks in sections 4 and 5 run a step-dialog chain that fills a JSONObject
 * before listener.onSection is called; other sections call it at once.
 */
package com.ixtavan.aqtask.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.adapters.ListAdapter;
import com.ixtavan.aqtask.model.CheckerGreaterThanZero;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.model.Item;
import com.ixtavan.aqtask.model.RowStepDialog;
import com.ixtavan.aqtask.model.StepDialog;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentList extends FragmentNotClippable {

    /**
     * Sum of every column weight in the section; it caps ncols, and the table layout with titles
     * is used only when ncols reaches it.
     */
    private int maxw = 0;
    /**
     * Index into Tables.sections, also passed to Tables.search and listener.onSection; values 4
     * and 5 choose the quantity dialogs.
     */
    private int section;
    /**
     * Column definitions; stays null when section is out of range, which makes onresize do
     * nothing.
     */
    private Item[] items;
    private int filter;
    private String search;
    /**
     * May be null; each callback checks it before use.
     */
    private OnListEvent listener;
    private boolean isTable = false;
    /**
     * Null until the first search returns; the forwarding methods below check it, except
     * getOriginalList.
     */
    private ListAdapter adapter;
    private LinearLayout titletop,titlebottom;
    /**
     * Set from the "nobottom" argument; once true the bottom title bar stays hidden whatever the
     * width.
     */
    private boolean noBottomTitle=false;
    private View loading;
    private boolean canremove;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res=inflater.inflate(R.layout.fragment_list, container, false);
        // getArguments() must be non-null; only "i" and "f" are read without defaults, so a
        // missing key yields 0.
        section = getArguments().getInt("i");
        filter = getArguments().getInt("f");
        search = getArguments().getString("search","");
        canremove = getArguments().getBoolean("canremove",false);
        items = null;
        // An out-of-range section leaves items null and maxw 0. Example: column weights 2, 3 and 1
        // give maxw 6.
        if(section<Tables.sections.length){
            items = Tables.sections[section];
            maxw=0;
            for(int n=0;n<items.length;n++)
                maxw+=items[n].weight;
        }
        titletop=res.findViewById(R.id.titletop);
        titlebottom=res.findViewById(R.id.titlebottom);
        noBottomTitle = getArguments().getBoolean("nobottom",false);
        if(noBottomTitle)
            titlebottom.setVisibility(View.GONE);
        loading = res.findViewById(R.id.loading);
        this.initTable(res.findViewById(R.id.list));

        return res;
    }

    public List<String> getUniqueValues(String column){
        if(adapter!=null)
            return adapter.getUniqueValues(column);
        return new ArrayList<String>();
    }
    /**
     * The adapter exists only after the asynchronous search answers, so until then the list is
     * empty and the loading view shows.
     */
    private void initTable(RecyclerView rv){
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        Tables.search(getActivity(), section,search, filter, new Tables.onChange() {

            @Override
            public void onSearch(JSONArray list) {
                hideLoading();
                // Each search result builds a new adapter that replaces any earlier one.
                adapter = new ListAdapter(getActivity(),items,list,canremove, new ListAdapter.OnEvent(){

                    @Override
                    public void onclick(JSONObject data) {
                        // Without a listener clicks are ignored in every section, so the dialogs
                        // of sections 4 and 5 never open either.
                        if(listener!=null)
                            switch (section){

                                case 4:
                                    onservice(data);
                                    break;
                                case 5:
                                    onmaterial(data);
                                    break;
                                default:
                                    listener.onSection(section, data,true);
                                    break;
                            }

                    }

                    @Override
                    public void onchange(JSONArray data) {
                        if(listener!=null)
                            listener.onchange(data);
                    }
                });
                rv.setAdapter(adapter);
                // onresize returns early while adapter is null, so column layout can only happen
                // from this point on.
                resize();
                if(listener!=null)
                    listener.onLoadTable();
            }
        });
    }
    public void hideLoading(){
        loading.setVisibility(View.GONE);
    }
    public void showLoading(){
        loading.setVisibility(View.VISIBLE);
    }
    /**
     * Reports the row as allowed straight away, skipping any dialog chain.
     */
    public void gotoinfo(JSONObject row){
        if(listener!=null)
            listener.onSection(section, row,true);

    }

    /**
     * onchange relays adapter changes, onSection receives a finished row, and onLoadTable fires
     * once each new table is built.
     */
    public interface OnListEvent{
        public void onadd();
        public void onchange(JSONArray data);
        public void onSection(int section,JSONObject data,boolean allowed);
        public void onLoadTable();
    }
    public void setListener(OnListEvent listener){
        this.listener=listener;
    }
    /**
     * ncols is three units per unit of w, at least 7, but never more than maxw. Example: maxw 6, w
     * 1 gives min(max(3,7),6) = 6, so the table layout is used; maxw 10, w 2 gives min(7,10) = 7,
     * a narrower non-table layout.
     */
    @Override
    public void onresize(int w, int h) {
        if(adapter!=null&&items!=null){
            int ncols =Math.min(Math.max(w*3,7),maxw);
            isTable = ncols==maxw;
            if(isTable){
                titletop.setVisibility(View.VISIBLE);
                if(!noBottomTitle)
                    titlebottom.setVisibility(View.VISIBLE);
            }else {
                titletop.setVisibility(View.GONE);
                if(!noBottomTitle)
                    titlebottom.setVisibility(View.GONE);
            }
            // Titles are rebuilt on each call, so a width change never leaves stale columns.
            titletop.removeAllViews();
            titlebottom.removeAllViews();

            // Only the columns whose accumulated weight fits get a title
            for(int n=0,sw=0;n<items.length;n++){
                // Example: weights 3, 3, 2 and ncols 7 give sums 3, 6, 8, so only the first two
                // get titles. Setting n to items.length ends the loop at the first misfit, even
                // when a later column would fit alone.
                final Item d=items[n];
                sw+=d.weight;
                if(sw<=ncols){
                    additemtitle(titletop, d);
                    additemtitle(titlebottom, d);
                }else
                    n=items.length;
            }

            // The adapter gets the same ncols, so row cells and titles stop at the same column.
            adapter.setNcols(ncols,isTable);
        }
    }

    /**
     * Adds one centred title per column; it is called for both bars so they match.
     */
    private void additemtitle(LinearLayout l, Item c) {
        TextView tv = new TextView(getActivity());
        tv.setGravity(Gravity.CENTER);
        tv.setText(c.name);
        tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        // Width 0 with a weight makes titles share space in the same proportions as the row cells.
        l.addView(tv,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,c.weight));
    }

    @Override
    public void onmaterial(JSONObject row){
        JSONObject data=new JSONObject();
        try {
            data.put("c",row.getString("c"));
            data.put("n",row.getString("n"));
            data.put("Modificable",1);
            StepDialog []asteps={
                    new StepDialog(0,R.string.introducecantidad,new RowStepDialog[]{
                            new RowStepDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,"ca",R.string.cantidad)
                    },new CheckerGreaterThanZero())

            };
            createStepDialog(0,data,asteps);
        } catch (JSONException ignored) {}

    }
    @Override
    public void onservice(JSONObject row){
        JSONObject data=new JSONObject();
        try {
            data.put("c",row.getString("s"));
            data.put("n",row.getString("n"));
            StepDialog[]steps={
                    new StepDialog(0,R.string.introducecantidad,new RowStepDialog[]{
                            new RowStepDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,"hs",R.string.cantidad)
                    },new CheckerGreaterThanZero())
            };
            createStepDialog(0,data,steps);
        } catch (JSONException ignored) {}
    }
    /**
     * Shows steps one at a time, index n onward, all writing into the same row object. After OK
     * the step's fields are read back from row and passed to msgerror, which returns -1 when valid
     * or a string resource to toast. Valid input moves to n+1, invalid input repeats step n, and
     * passing the last step sends the row to onSection. Example: one step, valid entry gives n 1,
     * equal to steps.length, so onSection is called.
     */
    private void createStepDialog(final int n,final JSONObject row,final StepDialog[]steps){
        if(n<steps.length){
            showStep(row,steps[n],new OnStep() {
                @Override
                public void onselect() {
                    StepDialog step=steps[n];
                    String [] params=new String[step.fields.length];
                    for(int x=0;x<step.fields.length;x++){
                        RowStepDialog r=step.fields[x];
                        // A missing key becomes "" so the validator always gets a non-null string.
                        params[x]="";
                        try {
                            params[x]=row.getString(r.field);
                        } catch (JSONException ignored) {}
                    }
                    // Re-showing a form step runs getRowInput again, which resets its fields to
                    // "", so a retry starts empty.
                    final int msgerror=step.msgerror(params);
                    if(msgerror==-1)
                        createStepDialog(n+1,row,steps);
                    else{
                        // Invalid input: show the same step again
                        createStepDialog(n,row,steps);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),msgerror,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

        }else if(listener!=null)
            listener.onSection(section, row,true);
    }
    /**
     * Any tipo other than 0, 1 or 2 opens no dialog and onselect is never called, so the chain
     * ends there without reaching onSection.
     */
    private void showStep(JSONObject row,StepDialog step,OnStep ons){
        // tipo: 0 form, 1 time, 2 date
        switch (step.tipo){
            case 0:
                showFormDialog(row,step,ons);
                break;
            case 1:
                showTimeDialog(row,step,ons);
                break;
            case 2:
                showDateDialog(row,step,ons);
                break;
        }
    }

    /**
     * Only the first field of the step is used. The current time is written before the picker
     * appears, so pressing OK without touching it still stores a value. Three keys are kept in
     * step: "_"+field as minutes since the epoch, "__"+field as "/Date(ms)/", and field as
     * zero-padded "HH:mm", e.g. 9:05 gives "09:05".
     */
    private void showTimeDialog(final JSONObject row, final StepDialog step, final OnStep ons){
        Calendar cal = Calendar.getInstance();
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        String _field =step.fields[0].field;

        final Calendar fechacal=Calendar.getInstance();
        fechacal.set(Calendar.SECOND,0);
        fechacal.set(Calendar.MILLISECOND,0);

        try {
            // Integer division by 60000 turns milliseconds into whole minutes; seconds and
            // milliseconds were zeroed above, so the division is exact.
            row.put("_"+_field,fechacal.getTimeInMillis()/60000);
            row.put("__"+_field,"/Date("+fechacal.getTimeInMillis()+")/");
            row.put(_field,(hour<10?"0":"")+hour+":"+(minute<10?"0":"")+minute);
        } catch (JSONException ignored) {}

        TimePicker tp=new TimePicker(getActivity());
        tp.setIs24HourView(true);
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                // Only hour and minute change; fechacal keeps today's date.
                fechacal.set(Calendar.HOUR_OF_DAY,h);
                fechacal.set(Calendar.MINUTE,m);
                try {
                    row.put("_"+_field,fechacal.getTimeInMillis()/60000);
                    row.put("__"+_field,"/Date("+fechacal.getTimeInMillis()+")/");
                    row.put(_field,(h<10?"0":"")+h+":"+(m<10?"0":"")+m);
                } catch (JSONException ignored) {}
            }
        });
        AlertDialog.Builder b= new AlertDialog.Builder(getActivity());
        b.setTitle(getActivity().getResources().getString(step.title));
        b.setView(tp);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ons.onselect();
            }
        });
        b.create().show();
    }
    /**
     * Defaults to midnight today, again written before the picker shows so OK alone gives a value.
     * Unlike the time step no "_" minute key is written. Calendar months start at 0, so the
     * month<9 test pads when month+1 is below 10: MONTH 8 gives "09", MONTH 9 gives "10".
     */
    private void showDateDialog(final JSONObject row, final StepDialog step, final OnStep ons){
        String _field =step.fields[0].field;

        final Calendar fechacal=Calendar.getInstance();
        fechacal.set(Calendar.SECOND,0);
        fechacal.set(Calendar.MILLISECOND,0);

        fechacal.set(Calendar.HOUR_OF_DAY,0);
        fechacal.set(Calendar.MINUTE,0);
        int day = fechacal.get(Calendar.DAY_OF_MONTH),
            month = fechacal.get(Calendar.MONTH),
            year = fechacal.get(Calendar.YEAR);
        try {
            row.put("__"+_field,"/Date("+fechacal.getTimeInMillis()+")/");
            row.put(_field,year+"-"+(month<9?"0":"")+(month+1)+"-"+(day<10?"0":"")+day+"T00:00:00");
        } catch (JSONException ignored) {}

        DatePicker dp=new DatePicker(getActivity());
        dp.init(fechacal.get(Calendar.YEAR), fechacal.get(Calendar.MONTH), fechacal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                fechacal.set(Calendar.YEAR,y);
                fechacal.set(Calendar.MONTH,m);
                fechacal.set(Calendar.DAY_OF_MONTH, d);
                try {
                    row.put("__"+_field,"/Date("+fechacal.getTimeInMillis()+")/");
                    row.put(_field,y+"-"+(m<9?"0":"")+(m+1)+"-"+(d<10?"0":"")+d+"T00:00:00");
                } catch (JSONException ignored) {}
            }
        });
        // Hides the calendar view, so the date is picked through the spinner controls.
        dp.setCalendarViewShown(false);
            AlertDialog.Builder b= new AlertDialog.Builder(getActivity());
            b.setTitle(getActivity().getResources().getString(step.title));
            b.setView(dp);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ons.onselect();
                }
            });
        b.create().show();
    }
    public interface OnStep{
        public void onselect();
    }
    /**
     * Builds one input per field in step order; OK continues the chain, while the default close
     * button cancels the dialog and the chain stops without onSection.
     */
    public void showFormDialog(JSONObject row, StepDialog step, OnStep ons){
        LinearLayout ll=new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        for(int n=0;n<step.fields.length;n++){
            RowStepDialog r = step.fields[n];
            ll.addView(getRowInput(r.tipo,r.name,row,r.field));
        }
        createDialog(getActivity().getResources().getString(step.title), ll, new DialogInterface.OnClickListener(){
            @Override
            public synchronized void onClick(DialogInterface dialog,
                                             int which) {
                ons.onselect();
            }
        }, null);
    }
    /**
     * The field is cleared in row at creation and every text change is written back, so row always
     * holds exactly what the box shows. Padding is 20dp on the sides and 5dp above and below,
     * converted to pixels for the screen.
     */
    private TextInputLayout getRowInput(int tipo, int title, final JSONObject row, final String field){
        final EditText et= new EditText(getActivity());
        et.setInputType(tipo);
        try {
            row.put(field,"");
        } catch (JSONException ignored) {}
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    row.put(field,s.toString());
                } catch (JSONException ignored) {}
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextInputLayout til=new TextInputLayout(getActivity());
        int hpad= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,getActivity().getResources().getDisplayMetrics());
        int vpad= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getActivity().getResources().getDisplayMetrics());
        til.setPadding(hpad,vpad,hpad,vpad);
        til.addView(et,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        til.setHint(getActivity().getResources().getString(title));
        // tipo must equal the combined flags exactly; a value with extra flags matches neither
        // case and stays a normal enabled input.
        switch(tipo){
            case InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE:
                et.setEnabled(false);
                configureDatePicker(et);
                break;
            case InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME:
                et.setEnabled(false);
                break;
        }
        return til;
    }

    /**
     * The chosen date is kept only in myCalendar, so the picker reopens on the last chosen day;
     * neither the text nor row is changed here.
     */
    private void configureDatePicker(final EditText et){
        final Calendar myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }

        };
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
    /**
     * A null oncancel gets a close button that simply cancels the dialog.
     */
    public void createDialog(String title, ViewGroup v,
                             DialogInterface.OnClickListener onok,
                             DialogInterface.OnClickListener oncancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(title);
        alert.setMessage(R.string.introexpadd);
        alert.setView(v);

        alert.setPositiveButton(R.string.ok, onok);
        if(oncancel==null)
            alert.setNegativeButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        else
            alert.setNegativeButton(R.string.close, oncancel);
        alert.show();
    }
    /**
     * Like setList and filter below, does nothing before the first search has built the adapter.
     */
    public void addRow(JSONObject js){
        if(adapter!=null)
            adapter.addRow(js);
    }
    public void setList(JSONArray v){
        if(adapter!=null)
            adapter.setList(v);
    }

    public void filter(Filter f){
        if(adapter!=null)
            adapter.filter(f);
    }

    /**
     * Redraws the current data, then reruns the search with the same section, text and filter and
     * swaps in the new list before calling lstChange. With no adapter yet nothing happens and
     * lstChange is never called.
     */
    public void refresh(final Tables.onChange lstChange) {
        if(adapter!=null){
            adapter.notifyDataSetChanged();
            Tables.search(getActivity(), section,search, filter, new Tables.onChange() {
                @Override
                public void onSearch(JSONArray list) {
                    adapter.setList(list);
                    if(lstChange!=null)
                        lstChange.onSearch(list);
                }
            });

        }

    }

    /**
     * Requires the adapter, so it may only be called after the first search has returned.
     */
    public JSONArray getOriginalList() {
        return adapter.getOriginalList();
    }
}
