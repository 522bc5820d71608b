/*
 * Defines the contract between the form's section fragments and the parte screen. The screen
 * drives each section through the outer methods (values, info, lists, rows, enabling). Each
 * section reports back through the ParteInteraction given to setListener.
 */
package com.ixtavan.aqtask.fragments.form;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IFragmentForm {
    /**
     * FragmentResumen calls start() when its start button is clicked.
     */
    public interface ParteInteraction {
        public void set(String name,int id,int type);
        public void set(String name,int id,int type,int irow);
        public void set(String name,String val);
        public void end();
        public void save();
        public void start();
        public void savestatus();
        public void onload(AFragmentForm fp);
        public void onchangemateriales(JSONArray ms);
        public void onchangeservs(JSONArray srvs);
        public void setmail(String contact);
    }

    public Bitmap getfirma();
    public void setInfo(JSONObject val);
    public void clearlists();
    public JSONObject getInfo();
    public void setValue(String name,String value);
    public void setValue(String name, int id, int type);
    public void setValue(String name, int id, int type,int irow);
    public void setListener(ParteInteraction listener);
    public void setEnabled(boolean val);
    /**
     * FragmentObservaciones appends the row to its editable services, whatever progid and
     * fromscanner are.
     */
    public void addrow(String progid,JSONObject row,boolean fromscanner);
    public void setId(String id);
}
