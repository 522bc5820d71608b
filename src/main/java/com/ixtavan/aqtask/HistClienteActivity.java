/*
 * Shows the history of parte records for the customer of the current Session.parte and lets the
 * user narrow it by text, project and date range. The customer code is read from Session.parte "p"
 * → "CustomerCode". Without it, no list, search box or filter button is wired up. The list
 * fragment keeps the full rows, and filter builds one predicate from the four filter fields. Both
 * the search box and the filter dialog update their field and then call filter. Tapping a row
 * opens FormActivity, and Session.parte is saved at start and restored on back.
 */
package com.ixtavan.aqtask;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.fragments.FragmentList;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistClienteActivity extends BaseActivity implements FragmentResizable.OnEvents
{

    /**
     * Customer code used as the list's search term. It stays null when Session.parte carries none,
     * and then nothing is shown.
     */
    private String cliente;
    private FragmentList list;
    /**
     * Session.parte as it stood on entry, put back by onBackPressed.
     */
    private JSONObject sessionparte;
    /**
     * Active filter values. An empty string means no filtering on that field, and all four start
     * empty. The two dates use the getDateString form.
     */
    private String textfilter,proyectofilter,desdefilter,hastafilter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hist_cliente);
        sessionparte=Session.parte;
        proyectofilter=textfilter=desdefilter=hastafilter="";
        cliente=null;
        // The checks for has and isNull keep a missing or JSON-null "p" from throwing. Any JSON
        // error below just leaves cliente null.
        if(Session.parte!=null && Session.parte.has("p") && !Session.parte.isNull("p"))
        {
            try
            {
                JSONObject obj=Session.parte.getJSONObject("p");
                if(obj.has("CustomerCode") && !obj.isNull("CustomerCode"))
                {
                    cliente=obj.getString("CustomerCode");
                }
            }catch(JSONException ex)
            {

            }
        }
        if(cliente!=null)
        {
            list=new FragmentList();
            Bundle arguments=new Bundle();
            arguments.putInt("i",8);
            arguments.putInt("f",-1);
            // The list fragment loads rows for this customer code.
            arguments.putString("search",cliente);
            list.setArguments(arguments);
            // Only a tap on a row is acted on; the other list events are ignored.
            list.setListener(new FragmentList.OnListEvent()
            {
                @Override
                public void onLoadTable()
                {

                }

                @Override
                public void onchange(JSONArray jsonArray)
                {

                }

                @Override
                public void onSection(int id,JSONObject item, boolean allowed)
                {
                    loadParte(item,allowed);
                }

                @Override
                public void onadd()
                {

                }
            });
            FragmentTransaction tx=getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.table,list);
            tx.commitAllowingStateLoss();

            ((EditText)findViewById(R.id.textsearch)).addTextChangedListener(new TextWatcher()
            {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                        // Trimmed and lower-cased once here, while filter lower-cases the row
                        // fields. For example, " AB12 " becomes "ab12", which matches num "AB123".
                        String texto=charSequence.toString().trim().toLowerCase();
                        filterText(texto);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
            });

            findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // The dialog is built from the rows loaded at that moment, so its project
                    // choices follow the list contents.
                    showfilter();
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        Session.parte=sessionparte;
        super.onBackPressed();
    }

    public void showDatePicker(final String current,DatePickerDialog.OnDateSetListener onDateSetListener){
        final Calendar c=Calendar.getInstance();
        // A null or empty value keeps today's date as the preset.
        if(current!=null && current.length()>0){
            // current is "yyyy-MM-ddT00:00:00" (getDateString), so the day is the first two
            // characters of the third part.
            String[]array=current.split("-");
            if(array.length>2){
                c.set(Calendar.YEAR,Integer.parseInt(array[0]));
                // Calendar months are zero-based, hence the -1. getDateString adds the 1 back. A
                // part that is not a number makes parseInt throw NumberFormatException.
                c.set(Calendar.MONTH,Integer.parseInt(array[1])-1);
                c.set(Calendar.DAY_OF_MONTH,Integer.parseInt(array[2].substring(0,2)));
            }
        }
        DatePickerDialog picker=new DatePickerDialog(this, onDateSetListener,c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * Builds the fixed-width text "yyyy-MM-ddT00:00:00" from the picker's zero-based month,
     * padding month and day to two digits. For example, month 2 and day 7 give "-03-07T00:00:00"
     * after the year. The fixed width makes the plain string comparison in filter order the values
     * by date.
     */
    private  String getDateString(int year,int month,int day){
        String aux=""+year+"-";
        month++;
        if(month<10)aux+="0";
        aux+=""+month+"-";
        if(day<10)aux+="0";
        aux+=""+day+"T00:00:00";
        return aux;

    }

    /**
     * Adds the value of key to list only when it is present, not JSON-null and not listed yet. It
     * returns true only when that newly added value equals find. A repeated value returns false,
     * so the index of its first occurrence is the one that is kept.
     */
    private boolean addTolist(ArrayList<String>list,JSONObject obj,String key,String find)throws JSONException{
        boolean found=false;
        if(obj.has(key) && !obj.isNull(key)){
            String str=obj.getString(key);
            if(str!=null && !list.contains(str)){
                found=str.equals(find);
                list.add(str);
            }
        }
        return found;
    }

    private void showfilter(){
        if(list!=null){
            JSONArray original=list.getOriginalList();
            ArrayList<String>projects=new ArrayList<>();
            ArrayList<String>services=new ArrayList<>();
            // Stays -1 when the applied project is not among the rows, and then the spinner keeps
            // its default first entry.
            int projectposition=-1;
            if(original!=null){
                for(int i=0;i<original.length();i++){
                    try {
                        JSONObject obj=original.getJSONObject(i);
                        // A newly added value is last in projects, so size-1 is its index. For
                        // example, rows with prj "X", "Y", "X" and filter "Y" give projects [X, Y]
                        // and index 1.
                        if(addTolist(projects,obj,"prj",proyectofilter))projectposition=projects.size()-1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            LinearLayout layout=new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Converts 20 dp to pixels for this screen. At a density of 2 this gives 40 px.
            int padding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,getResources().getDisplayMetrics());
            TextView tproject=new TextView(this);
            tproject.setText(getResources().getString(R.string.selproj));
            tproject.setPadding(padding,0,0,0);
            layout.addView(tproject);

            FrameLayout proyectlayout=new FrameLayout(this);
            proyectlayout.setPadding(padding,padding,padding,padding);

            SearchableSpinner proyectspinner=new SearchableSpinner(this);
            proyectspinner.setTitle(getResources().getString(R.string.selproj));

            proyectspinner.setPositiveButton(getResources().getString(R.string.cerrar));

            ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, projects);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proyectspinner.setAdapter(adapter);
            if(projectposition!=-1) proyectspinner.setSelection(projectposition);
            proyectlayout.addView(proyectspinner);
            layout.addView(proyectlayout);

            View dates= LayoutInflater.from(this).inflate(R.layout.rowfilterdate,null,false);

            layout.addView(dates);

            final EditText desde=dates.findViewById(R.id.desde);
            // Shows the applied range, so reopening the dialog starts from the current filter.
            if(desdefilter!=null) desde.setText(desdefilter);
            desde.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // The picker is preset from the applied desdefilter, not from the text the
                    // field shows now.
                    showDatePicker(desdefilter,new DatePickerDialog.OnDateSetListener(){
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            desde.setText(getDateString(year,month,dayOfMonth));
                        }
                    });
                }
            });

            final EditText hasta=dates.findViewById(R.id.hasta);
            if(hastafilter!=null) hasta.setText(hastafilter);
            hasta.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    // Same as for desde, preset from the applied hastafilter.
                    showDatePicker(hastafilter,new DatePickerDialog.OnDateSetListener(){
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            hasta.setText(getDateString(year,month,dayOfMonth));
                        }
                    });
                }
            });

            // The first listener applies the dialog values and the second clears them. Both call
            // filter on the full list again.
            list.createDialog(getString(R.string.filter),layout, new DialogInterface.OnClickListener() {
                @Override
                public synchronized void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // getSelectedItem is null when no row has a project, and filter treats null as
                    // no project filter.
                    proyectofilter=(String)proyectspinner.getSelectedItem();
                    desdefilter=desde.getText().toString();
                    hastafilter=hasta.getText().toString();
                    filter();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public synchronized void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    // Clears only the dialog's three filters. textfilter is left as is, so the
                    // search box keeps narrowing the list.
                    proyectofilter=desdefilter=hastafilter="";
                    filter();
                }
            });
        }
    }

    /**
     * allowed is not forwarded; FormActivity always opens the parte with enabled false.
     */
    private void loadParte(JSONObject item,boolean allowed){
        // The row travels as JSON text under "parte", which FormActivity parses to choose its
        // fragment.
        Intent intent=new Intent(this, FormActivity.class);
        intent.putExtra("parte",item.toString());
        startActivity(intent);
    }

    private void filterText(String texto){
        textfilter=texto;
        filter();
    }

    /**
     * A row passes only if each active filter holds: the text appears in the lower-cased num or
     * prj, prj equals the project exactly, and ff lies between desde and hasta, inclusive. The
     * dates are compared as strings, which works because both sides use the fixed-width
     * getDateString form. Once a date bound is set, a row without ff fails.
     */
    private void filter(){
        list.filter(new Filter() {
            @Override
            public boolean check(JSONObject item) {
                boolean allow=false;
                try {
                    if(
                            (textfilter.length()==0 || (!item.isNull("num") && item.getString("num").toLowerCase().contains(textfilter)) || (!item.isNull("prj") && item.getString("prj").toLowerCase().contains(textfilter)))
                                    && (proyectofilter==null || proyectofilter.length()==0 || (!item.isNull("prj") && item.getString("prj").equals(proyectofilter)))
                                    && (desdefilter==null || desdefilter.length()==0 || (!item.isNull("ff") && item.getString("ff").compareTo(desdefilter)>=0))){
                        // The upper bound is checked on its own after the other three. Only ff
                        // greater than hastafilter rejects, so a row whose ff equals the bound is
                        // kept.
                        if(hastafilter!=null && hastafilter.length()!=0 && (item.isNull("ff") || item.getString("ff").compareTo(hastafilter)>0)){
                            return allow;
                        }
                        allow=true;
                    }
                } catch (JSONException e) {
                    // A JSON error or a null value leaves allow false, so that row is excluded,
                    // not shown.
                    Log.e("e",e.toString());
                }catch (NullPointerException e){
                    Log.e("npe",e.toString());
                }
                return allow;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the list fragment recompute its layout for the new configuration.
        list.resize();
    }

    @Override
    public void onservices(Ajax.Response response)
    {

    }

    @Override
    public void onservices(String query,Ajax.Response response)
    {

    }

    @Override
    public void showGallery(String title, JSONArray datas)
    {

    }

    @Override
    public void onmateriales(String query, Ajax.Response response)
    {

    }

    @Override
    public void onclip(boolean success)
    {

    }

    @Override
    public void restartFragment()
    {

    }

    @Override
    public void onparte(int position, JSONObject obj, boolean allowed)
    {

    }



}
