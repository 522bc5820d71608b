/*
 * Loads display preferences (logo, photo, named colors, a per-grade color table and the part photo
 * flags) from the server. It caches the last accepted reply in a local table and falls back to
 * that copy when the request fails or is not accepted. The steps run in a fixed chain: load first
 * fetches the grade colors, then requests the preferences, then either saves and applies the reply
 * or reads the cached copy, and init applies whichever JSON it gets before calling the caller's
 * listener. The color maps are public state filled in place and never cleared, so a later load
 * overwrites keys but keeps keys it no longer receives.
 */
package com.ixtavan.aqtask.model.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
    public HashMap<String, String> colores = new HashMap<>();
    public HashMap<String, String> coloresgrados = new HashMap<>();
    public ParteSettings parteSettings = new ParteSettings();

    public String logo;
    public String foto;
    public boolean colorporgrado = false;

    public interface Listener{
        void onfinish();
    }

    public Preferences(){

    }

    /**
     * Stores the raw string under the same key it was read from. A missing or non-string key only
     * logs the exception, so any value stored by an earlier load stays.
     */
    private void setColor(JSONObject json, String key){
        try{
            Log.e("key", key);
            String color = json.getString(key);
            Log.e("color", color);
            this.colores.put(key, color);
        }
        catch (JSONException e){
            Log.e("exc", e.toString());
        }
    }

    /**
     * Returns 0 when the color is absent or Color.parseColor rejects it. getColor strips
     * everything up to the first '#' and '#' is added back here, so "#FF0000" and "FF0000" both
     * become "#FF0000" and give the same int.
     */
    public int getColorInt(String key){
        String color = getColor(key);
        if(color==null)return 0;
        int result = 0;
        try {
            result = Color.parseColor("#" + color);
        }
        catch (Exception e){

        }
        return result;
    }

    public boolean hascolor(String key){
        return this.colores.containsKey(key);
    }

    /**
     * Null for unknown keys. Otherwise the first '#' and anything before it are dropped, so
     * "#00ff00" gives "00ff00" and a value without '#' is returned unchanged.
     */
    public String getColor(String key){
        if(!hascolor(key))return null;
        String color = this.colores.get(key);
        if(color.contains("#")){
            color = color.substring(color.indexOf("#") + 1);
        }
        return color;
    }

    /**
     * Each field is read in its own try, so one missing key does not stop the rest. colorporgrado
     * is true only for the integer 1. The listener is called last, after every field and
     * parteSettings have been set.
     */
    private void init(Activity context, Listener listener, JSONObject json){
        Log.e("json", json.toString());

        try {logo = json.getString("logo");}catch (JSONException ignored){}
        try {foto = json.getString("foto");}catch (JSONException ignored){}
        try {colorporgrado = json.getInt("colorporgrado")==1;}catch (JSONException e){}
        setColor(json, "yellow");
        setColor(json, "green");
        setColor(json, "red");
        setColor(json, "colorPrimary");
        setColor(json, "colorPrimaryDark");
        setColor(json, "colorAccent");
        setColor(json, "toolbar");
        parteSettings.parse(json);

        listener.onfinish();
    }

    /**
     * Posts to the grade-colors endpoint and maps each entry's "Valor" to its "CodExterno", with
     * the part up to '#' removed. A JSONException partway through the list keeps the entries
     * already added. The listener runs on both reply and error, so load always goes on to the
     * preferences request.
     */
    private void loadcolorsgrados(Activity context, Listener lst){
        RequestParams params = new RequestParams();

        Ajax.post(context, "aliquo/colores_grados", params, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject json) {
                try {
                    if(json.has("l")){
                        JSONArray colores = json.getJSONArray("l");
                        for(int l = 0; l < colores.length(); l++){
                            JSONObject color = colores.getJSONObject(l);
                            String value = color.getString("CodExterno");
                            int ind = value.indexOf("#");
                            if(ind!=-1)value = value.substring(ind + 1);
                            coloresgrados.put(color.getString("Valor"), value);
                        }
                    }
                }
                catch (JSONException ignored){}

                lst.onfinish();
            }

            @Override
            public void onerror(int code) {
                lst.onfinish();
            }
        });
    }

    /**
     * The preferences request starts only after the grade colors finish. A reply whose "r" is 1 is
     * cached and applied. Any other reply, or an HTTP error, falls back to the cached copy.
     */
    public void load(Activity context, Listener lst){

        loadcolorsgrados(context, new Listener() {
            @Override
            public void onfinish() {
                RequestParams params = new RequestParams();

                Ajax.post(context, "preferences", params, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject json) {
                        boolean r = false;
                        try {
                            r = json.has("r") && json.getInt("r") == 1;
                        }catch (JSONException ignored){}

                        if(r)save(context, json, lst);
                        else loaddb(context, lst);
                    }

                    @Override
                    public void onerror(int code) {
                        loaddb(context, lst);
                    }
                });
            }
        });

    }

    /**
     * The delete before the insert keeps the table to the latest reply, which loaddb reads back as
     * its first row. init runs in onPostExecute, on the UI thread, only after the write has
     * finished.
     */
    private void save(Activity context, JSONObject json, Listener lst){
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... args) {
                DataBase db = DataBase.getInstance(context);
                db.mod("delete from preferencias");
                ContentValues values = new ContentValues();
                values.put("info", json.toString());
                db.insert("preferencias", values);
                db.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object res) {
                init(context, lst, json);
            }
        }.execute();
    }

    /**
     * Reads and parses the first cached row off the UI thread. When there is no row or its text is
     * not valid JSON, the listener is called without init, so the fields keep whatever values they
     * already had.
     */
    private void loaddb(Activity context, Listener lst){
        new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... args) {
                DataBase db = DataBase.getInstance(context);
                Cursor c = db.get("select info from preferencias");
                String value = null;
                if(c!=null){
                    if(c.moveToNext()){
                        value = c.getString(0);
                    }
                    c.close();
                }
                db.close();

                JSONObject result = null;
                if(value!=null){
                    try {
                        result = new JSONObject(value);
                    }catch (JSONException ignored){}
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if(json==null)lst.onfinish();
                else init(context, lst, json);
            }
        }.execute();
    }

}
