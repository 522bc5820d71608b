/*
 * Shows the materials of a parte in a child FragmentList: first the fixed rows taken from
 * Session.parte under "_mats", then the rows added in this form. setlistshow joins the two lists
 * into the shown table, and setlistmod splits an edited table back into them. Only the added rows
 * are reported to the listener through onchangemateriales. Rows come in through addrow and
 * onmaterial, and subclasses can turn on an observations field through hasObservaciones.
 */
package com.ixtavan.aqtask.fragments.form;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.FragmentList;
import com.ixtavan.aqtask.model.CheckerGreaterThanZero;
import com.ixtavan.aqtask.model.RowStepDialog;
import com.ixtavan.aqtask.model.StepDialog;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMateriales extends AFragmentForm{
    public static FragmentMateriales newInstance() {
        FragmentMateriales fragment = new FragmentMateriales();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rows added in this form; this is the list the listener receives.
     */
    private JSONArray materiales;
    /**
     * Fixed rows shown first; replaced by the parte's "_mats" when the view is built.
     */
    private JSONArray nomutablemateriales;
    private FragmentList list;

    public FragmentMateriales(){
        // Both lists start empty, so showing or adding works before any parte data is read.
        materiales=new JSONArray();
        nomutablemateriales=new JSONArray();
    }
    /**
     * Table rows after the fixed prefix become the added materials. With 2 fixed rows and a table
     * of 5, rows 2 to 4 are kept. A fixed row the table let the user remove is the first one no
     * longer in its place; it leaves the fixed list and the parte's "_mats" first.
     */
    private void setlistmod(JSONArray array){
        materiales=new JSONArray();
        dropremovedfixed(array, nomutablemateriales, "_mats");
        // Starts after the fixed rows, which assumes they still lead the table, in the order
        // setlistshow built it.
        for(int i=nomutablemateriales.length();i<array.length();i++){
            try {
                JSONObject m=array.getJSONObject(i);
                materiales.put(m);
            } catch (JSONException e) {

            }
        }
    }
    /**
     * Builds a fresh table each time with the fixed rows first, the layout setlistmod depends on.
     */
    private void setlistshow(){
        JSONArray array=new JSONArray();
        for(int i=0;i<nomutablemateriales.length();i++){
            try {
                JSONObject m=nomutablemateriales.getJSONObject(i);
                array.put(m);
            } catch (JSONException e) {

            }
        }
        for(int i=0;i<materiales.length();i++){
            try {
                JSONObject m=materiales.getJSONObject(i);
                array.put(m);
            } catch (JSONException e) {

            }
        }
        this.list.setList(array);
    }
    /**
     * Replaces the added rows with the given objects and skips entries that are not objects. The
     * fixed rows stay untouched and the listener is not told.
     */
    public void setMateriales(JSONArray arr){
        this.materiales=new JSONArray();
        for(int i=0;i<arr.length();i++){
            try {
                JSONObject m=arr.getJSONObject(i);
                this.materiales.put(m);
            } catch (JSONException e) {

            }
        }
        setlistshow();
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_materiales,container,false);
        // With no parte or no "_mats", the fixed rows from before are kept, which are empty on the
        // first view.
        if(Session.parte !=null){
            if(Session.parte.has("_mats")){
                try {
                    this.nomutablemateriales= Session.parte.getJSONArray("_mats");
                } catch (JSONException e) {

                }
            }
        }
        list=new FragmentList();
        list.setListener(new FragmentList.OnListEvent(){
            @Override
            public void onadd() {

            }

            @Override
            public void onSection(int pos, JSONObject object, boolean allowed) {
                try{
                    if(object.has("Modificable")){
                        // Either the number 1 or the boolean true marks a row as editable.
                        if(object.optInt("Modificable")==1 || object.optBoolean("Modificable")){
                            // Only rows flagged Modificable open the quantity dialog. The quantity
                            // goes into "ca" and is checked to be greater than zero.
                            // The form may have reloaded Session.parte since these rows were read.
                            Session.parte.put("_mats", nomutablemateriales);
                            list.showFormDialog(object,new StepDialog(0,R.string.introducecantidad,new RowStepDialog[]{new RowStepDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,"ca",R.string.cantidad)},new CheckerGreaterThanZero()),new FragmentList.OnStep(){
                                @Override
                                public void onselect() {
                                    // After the quantity step the table is rebuilt and the added
                                    // rows reported.
                                    setlistshow();
                                    if(listener!=null) {
                                        listener.onchangemateriales(materiales);
                                    }
                                }
                            });
                        }
                    }
                }catch(JSONException e){

                }
            }

            @Override
            public void onchange(JSONArray table) {
                // Called when the table itself changes, such as a row being removed. The table is
                // split back so materiales matches what is shown.
                setlistmod(table);
                if(listener!=null) {
                    listener.onchangemateriales(materiales);
                }
            }

            @Override
            public void onLoadTable() {
                // Runs once the child list is ready to be filled, and then tells the listener this
                // page has loaded.
                setlistshow();
                if(listener!=null) {
                    listener.onload(FragmentMateriales.this);
                }
            }
        });
        Bundle args=new Bundle();
        args.putInt("i",1);
        args.putBoolean("nobottom",true);
        // "canremove" lets rows be deleted from the table, which is why setlistmod must handle
        // missing fixed rows.
        args.putBoolean("canremove",true);
        list.setArguments(args);
        FragmentTransaction trf=getChildFragmentManager().beginTransaction();
        trf.replace(R.id.table,list);
        // Allowing state loss avoids an exception when this runs after the activity saved its
        // state.
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        trf.commitNowAllowingStateLoss();
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                showMateriales();
            }
        });
        // Off here; a subclass that returns true shows the observations field, bound to
        // "ObservationsTechnical".
        if(hasObservaciones()){
            view.findViewById(R.id.pobservaciones).setVisibility(View.VISIBLE);
            configTextField(view,R.id.observaciones,"ObservationsTechnical");
        }else{
            view.findViewById(R.id.pobservaciones).setVisibility(View.GONE);
        }
        readchilds(view);
        return view;
    }
    protected boolean hasObservaciones(){
        return false;
    }

    @Override
    public void onresize(int w, int h) {

    }

    @Override
    public void addrow(String barcode, JSONObject found,boolean fromCustom) {
        // No duplicate check, so the same material added twice shows as two rows. The listener is
        // told only when fromCustom is true.
        materiales.put(found);
        setlistshow();
        if(listener!=null && fromCustom) {
            listener.onchangemateriales(materiales);
        }
    }

    @Override
    public void clearlists() {
        materiales=new JSONArray();
        this.list.setList(nomutablemateriales);
        if(listener!=null) {
            listener.onchangemateriales(materiales);
        }
    }

    private void add(View view) {
    }

    @Override
    public JSONObject getInfo() {
        return null;
    }

    @Override
    public void setInfo(JSONObject info) {

    }

    @Override
    public void onmaterial(JSONObject info) {
        // Goes through addrow with fromCustom true, so the listener is always told.
        addrow("",info,true);
    }
}
