/*
 * Loads, caches and sends report records identified by an id, combining server calls made through
 * Ajax with two local tables read and written via DataBase. Records fresh from the server are
 * cached in partes, while a record being edited is saved whole, with its extra fields, in
 * partesiniciados. get looks first for the edited copy, then for the record already held in
 * Session.parte, then asks the server, and falls back to the cached server copy when that request
 * fails. All database work runs in AsyncTask background steps, and update posts the edited record
 * and clears its saved copy once the server answers with r equal to 1.
 */
package com.ixtavan.aqtask.model.repositories;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Project;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partes {

    /**
     * Receives the loaded record and, when it came from partesiniciados, the whole saved entry
     * that holds it under "parte" with its other fields. datasaved is null for server or cached
     * copies, and both arguments are null when nothing was found.
     */
    public interface OnLoad{
        void load(JSONObject parte,JSONObject datasaved);
    }

    /**
     * Resolves a record in this order: the saved edited copy, then Session.parte if its p.Id
     * equals id, then the server, then the cached server copy. datetime is compared with a local
     * copy's _dtup to decide whether to offer a reload; a server answer goes through save and
     * skips that question.
     */
    public static void get(final Activity ctx, final String id, final String datetime, final OnLoad listener){
        Partes.load(ctx,id,new OnLoad() {
            @Override
            public void load(final JSONObject parte, final JSONObject datasaved) {
                // An entry saved without a "parte" key arrives as a null parte with a non-null
                // datasaved, and it is treated as if nothing had been saved.
                if(parte!=null&&datasaved!=null)
                    questionreload(ctx,id,parte,datasaved,datetime,listener);
                else {
                    // id must parse as an int here, because actualparte compares it numerically.
                    if(actualparte(id))
                        questionreload(ctx,id,Session.parte,null,datetime,listener);
                    else {
                        RequestParams rp = new RequestParams();
                        rp.add("id", id);

                        Ajax.post(ctx, "private/parte", rp, new Ajax.Response() {
                            @Override
                            public void onresponse(JSONObject json) {
                                // save caches the answer and itself falls back to getLast when the
                                // answer is null or not a success.
                                save(ctx, id, json, listener);
                            }

                            @Override
                            public void onerror(int code) {
                                // On a failed request the last server copy cached in partes is
                                // handed over instead, or null if there is none.
                                getLast(ctx, id, listener);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Decides whether a local copy is current enough to use. It is accepted without asking when
     * datetime is null, or when _dtup sorts at or after datetime as a plain string. Example: _dtup
     * "B" against datetime "A" gives a positive compareTo, so the copy is used. A non-blank
     * datetime with no _dtup leaves compare null and forces the question.
     */
    private static void questionreload(final Activity ctx, final String id,final JSONObject parte, final JSONObject datasaved, final String datetime, final OnLoad listener) {
        String compare=null;
        // With an empty datetime and no _dtup, compare stays "" and "".compareTo("") is 0, and a
        // null datetime is not compared, so the local copy is used without asking.
        if(datetime==null||datetime.trim().length()==0)
            compare="";

        if(parte.has("_dtup")&&!parte.isNull("_dtup")) {
            try {
                compare=parte.getString("_dtup");
            } catch (JSONException e) {}
        }

        if(compare!=null&&(datetime==null||compare.compareTo(datetime)>=0)) {
            // Session.parte is set before the listener runs, so actualparte recognises this record
            // on the next get.
            Session.parte=parte;
            listener.load(parte,datasaved);
        } else
            Session.showConfirm(ctx, R.string.deseareload, new Session.OnConfirm() {
                @Override
                public void response(boolean ok) {
                    if(ok)
                        Session.showConfirm(ctx, R.string.estasseguroreload, new Session.OnConfirm() {
                            @Override
                            public void response(boolean ok) {
                                if(ok) {
                                    RequestParams rp = new RequestParams();
                                    rp.add("id", id);

                                    // A reloaded record goes through save and reaches the listener
                                    // with null datasaved, so the saved extras are not passed on.
                                    // The entry in partesiniciados stays until finish deletes it.
                                    Ajax.post(ctx, "private/parte", rp, new Ajax.Response() {
                                        @Override
                                        public void onresponse(JSONObject json) {
                                            save(ctx, id, json, listener);
                                        }

                                        @Override
                                        public void onerror(int code) {
                                            getLast(ctx, id, listener);
                                        }
                                    });
                                } else
                                    questionreload(ctx,id,parte,datasaved,datetime, listener);
                            }
                        });
                    else {
                        Session.parte=parte;
                        listener.load(parte,datasaved);
                    }
                }
            });
    }

    /**
     * Returns true only when Session.parte holds a p object whose Id equals id; a missing p or Id
     * gives false. A non-numeric id throws NumberFormatException, which the JSONException handler
     * does not catch.
     */
    private static boolean actualparte(String id) {
        try {
            if(Session.parte!=null&&Session.parte.has("p")) {
                int idpar = Session.parte.getJSONObject("p").getInt("Id");
                return  idpar == Integer.parseInt(id);
            }
        } catch (JSONException e) {}

        return  false;
    }

    /**
     * Copies the array element by element, cleaning nested objects through getClearJSON. Plain
     * values, including JSONObject.NULL and blank strings, are copied unchanged. A Java null
     * element makes get throw and is dropped, which shifts the later items down by one.
     */
    private static JSONArray getClearJSONArray(JSONArray ja){
        JSONArray temp=new JSONArray();

        for (int i = 0; i < ja.length(); i++) {
            try {
                Object o=ja.get(i);
                if (o instanceof JSONObject)
                    temp.put(getClearJSON((JSONObject) o));
                else if (o instanceof JSONArray)
                    temp.put(getClearJSONArray((JSONArray) o));
                else
                    temp.put(o);
            } catch (JSONException e) {}
        }

        return temp;
    }

    // Copies the object recursively, leaving out null and blank values
    private static JSONObject getClearJSON(JSONObject jinfo) {
         JSONObject jsondata=new JSONObject();

        Iterator<String> iter = jinfo.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if(!jinfo.isNull(key)) {
                try {
                    Object o=jinfo.get(key);
                    if(o instanceof JSONObject) {
                        JSONObject jo = (JSONObject) o;
                        jsondata.put(key, getClearJSON(jo));
                    } else if (o instanceof JSONArray){
                        JSONArray ja=(JSONArray) o;
                        jsondata.put(key,getClearJSONArray(ja));
                    } else if(o!=null&&jinfo.getString(key).trim().length()>0)
                        jsondata.put(key,o);
                } catch (JSONException e) {}
            }
        }

        return jsondata;

    }

    /**
     * Posts an edited record to private/updateparte. Only a cleaned copy of parte is sent, and
     * servicios and materiales are sent only when non-empty. A horaini of -1 or less leaves out
     * all four time fields.
     */
    public static void update(final Context ctx,final JSONObject parte, JSONArray servicios, JSONArray materiales, JSONObject personal,String mails,long horaini,long horafin ,LatLng gpsini,LatLng gpsfin,final Ajax.Response response) {
        RequestParams rp = new RequestParams();
        JSONObject jinfo=getClearJSON(parte);

        rp.add("info", jinfo.toString());
        if(servicios!=null&&servicios.length()>0)
            rp.add("servicios",servicios.toString());

        if(materiales!=null&&materiales.length()>0)
            rp.add("materiales",materiales.toString());

        if(horaini>-1){
            rp.put("timestart",horaini);
            // Both dates use this formatter and the device's default time zone, so the same
            // millisecond value can give different dates on differently configured devices.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            cal.setTimeInMillis(horaini);
            String fechaini=sdf.format(cal.getTime());
            rp.put("datestart",fechaini);

            // timeend and dateend are sent whenever horaini is set, whatever horafin holds.
            rp.put("timeend",horafin);
            cal=Calendar.getInstance();
            cal.setTimeInMillis(horafin);
            String fechafin=sdf.format(cal.getTime());
            rp.put("dateend",fechafin);
        }

        if(gpsini!=null){
            rp.put("ltstart",gpsini.latitude);
            rp.put("lgstart",gpsini.longitude);
        }

        if(gpsfin!=null){
            rp.put("ltend",gpsfin.latitude);
            rp.put("lgend",gpsfin.longitude);
        }

        // _nfin is 1 whenever mails is non-null, even for an empty string, and 0 otherwise.
        rp.put("_nfin",mails==null?0:1);

        if(mails!=null)
            rp.put("mails",mails);

        // Only the keys of personal are sent, as a JSON array of names, and their values are
        // ignored. Example: {"u1":1,"u2":true} becomes ["u1","u2"], in the object's key iteration
        // order.
        if(personal!=null) {
            JSONArray encodeppers=new JSONArray();

            Iterator iter = personal.keys();
            while (iter.hasNext()) {
                String user=(String)iter.next();
                encodeppers.put(user);
            }

            rp.put("personal",encodeppers.toString());
        }

        Ajax.post(ctx, "private/updateparte", rp, new Ajax.Response() {

            @Override
            public void onresponse(JSONObject json) {
                try {
                    // Only an answer with r equal to 1 removes the saved edited copy. The caller's
                    // response runs in every case, and finish has only been started in the
                    // background by then.
                    if(json.has("r")&&json.getInt("r")==1){
                        finish(ctx, parte);
                    }
                } catch (JSONException e) { }

                response.onresponse(json);
            }

            @Override
            public void onerror(int code) {
                response.onerror(code);
            }
        });
    }

    /**
     * Stores the record being edited, with all its extra fields, as one JSON text in
     * partesiniciados under the record's p.Id. If p.Id is missing, the JSONException is logged and
     * nothing is saved. The lock covers only building the text; the write itself runs later in an
     * AsyncTask.
     */
    public synchronized static void savedb(final Context ctx, JSONObject parte, JSONArray servicios, JSONArray materiales, JSONObject personal, String mails, long horaini, long horafin ,LatLng gpsini,LatLng gpsfin) {
        JSONObject infosave=new JSONObject();


        try {
            final int id = parte.getJSONObject("p").getInt("Id");

            infosave.put("parte", parte);

            if (servicios != null && servicios.length() > 0)
                infosave.put("servicios", servicios);

            if (materiales != null && materiales.length() > 0) {
                infosave.put("materiales", materiales);
            }

            // The times are stored even when they are -1, whereas update drops them. A null
            // personal leaves the key out, because JSONObject.put removes the mapping for a null
            // value.
            infosave.put("timestart", horaini);
            infosave.put("timeend", horafin);

            infosave.put("personal", personal);

            if (mails != null)
                infosave.put("mails", mails);

            if(gpsini!=null){
                infosave.put("ltstart", gpsini.latitude);
                infosave.put("lgstart", gpsini.longitude);
            }

            if(gpsfin!=null){
                infosave.put("ltend", gpsfin.latitude);
                infosave.put("lgend", gpsfin.longitude);
            }

            // The text is built here on the calling thread, so later changes the caller makes to
            // parte or the arrays do not alter what is written. The infosave passed to execute is
            // not read by the task.
            final String infosavestr=infosave.toString();
            new AsyncTask<JSONObject,Void,Object>(){
                @Override
                protected Object doInBackground(JSONObject... params) {
                    saveinfodb(ctx,id,infosavestr);
                    return null;
                }
            }.execute(infosave);

        } catch (JSONException e) {
            Log.e("exc",e.toString());
        }
    }

    /**
     * Deletes any earlier row for id before inserting, so each call leaves one row for this
     * record. The value concatenated into the delete is an int.
     */
    private static void saveinfodb(Context ctx, int id, String info) {
        DataBase db=DataBase.getInstance(ctx);
        db.mod("delete from partesiniciados where id='" + id + "'");
        ContentValues cv=new ContentValues();
        cv.put("id",id);
        cv.put("v",info);
        db.insert("partesiniciados",cv);
        db.close();
    }

    /**
     * Doubling the quotes escapes id inside the SQL literal. Every matching row is read and the
     * last one that parses wins. The result is null when the cursor is null or no row parses.
     */
    private static JSONObject loaddb(Context ctx, String id) {
        DataBase db=DataBase.getInstance(ctx);
        JSONObject parte=null;

        Cursor cursor = db.get("select v from partesiniciados where id='" + String.valueOf(id).replace("'", "''") + "'");
        if(cursor!=null) {
            while (cursor.moveToNext()) {
                try {
                    parte=new JSONObject(cursor.getString(0));
                } catch (JSONException e) {}
            }
            cursor.close();
        }

        db.close();

        return parte;
    }

    /**
     * Reads the saved edited entry off the main thread and splits it in onPostExecute. The
     * listener gets its "parte" object, or null, together with the whole entry, or null when none
     * was saved.
     */
    public static void load(final Context ctx,final String id,final OnLoad listener){
        new AsyncTask<Object,Void,JSONObject>(){
            @Override
            protected JSONObject doInBackground(Object... params) {
              return loaddb(ctx,id);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                JSONObject parte=null;
                if(result!=null&& result.has("parte")) {
                    try {
                        parte = result.getJSONObject("parte");
                    } catch (JSONException e) {}
                }

                listener.load(parte,result);
            }
        }.execute();
    }

    /**
     * Deletes the saved edited entry for parte's p.Id in the background. Without p.Id nothing is
     * deleted and nothing is reported. The cached server copy in partes is left in place.
     */
    public static void finish(final Context ctx, JSONObject parte) {
        try {
            final int id=parte.getJSONObject("p").getInt("Id");
            new AsyncTask<Object,Void,Object>(){
                @Override
                protected Object doInBackground(Object... params) {
                    DataBase db=DataBase.getInstance(ctx);
                    Log.e("query", "delete from partesiniciados where id='" + id + "'");
                    db.mod("delete from partesiniciados where id='" + id + "'");
                    db.close();
                    return null;
                }
            }.execute();
        } catch (JSONException e) {}

    }

    /**
     * Sends the whole parte, not the cleaned copy that update sends, and passes the server answer
     * straight to response.
     */
    public static void duplicate(Context ctx, JSONObject parte, Ajax.Response response) {
        RequestParams rp = new RequestParams();

        rp.add("info",parte.toString());
        Ajax.post(ctx,"private/duplicarparte",rp,response);

    }

    /**
     * create and createType post to the same private/addparte endpoint. createType also sends the
     * type as t, in its decimal text.
     */
    public static void create(Context ctx, Project p, String component, Ajax.Response response) {
        RequestParams rp = new RequestParams();

        rp.add("c",p.code);
        rp.add("cl",p.cliente);
        rp.add("detail",component);
        Ajax.post(ctx,"private/addparte",rp,response);
    }

    public static void createType(Context ctx, Project p, String component,int type, Ajax.Response response) {
        RequestParams rp = new RequestParams();

        rp.add("c",p.code);
        rp.add("cl",p.cliente);
        rp.add("detail",component);
        rp.add("t",""+type);
        Ajax.post(ctx,"private/addparte",rp,response);
    }

    /**
     * Caches a successful server answer and delivers it. A null json, an r other than 1, or a
     * missing l object all end in getLast, so the listener gets the older cached copy instead.
     */
    private static void save(final Context ctx, final String id, final JSONObject json, final OnLoad listener) {
        if(json==null)
            getLast(ctx,id,listener);
        else {
            AsyncTask<Object,Void,JSONObject> at=new AsyncTask<Object, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Object... params) {
                    JSONObject jp=null;

                    try {
                        if(!json.has("r")||json.getInt("r")!=1)
                            jp=null;
                        else
                            jp=json.getJSONObject("l");
                    } catch (JSONException e) {}

                    if(jp!=null) {
                        try {
                            // This lookup only logs a missing p object; the record is still cached
                            // and returned.
                            jp.getJSONObject("p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ContentValues cv=new ContentValues();
                        // id is the table's primary key, so the insert replaces the older copy.
                        cv.put("id",""+id);
                        cv.put("v",jp.toString());
                        DataBase db=DataBase.getInstance(ctx);
                        db.insert("partes",cv);
                        db.close();
                    }


                    return jp;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    // The record reaches the listener with null datasaved. Unlike in
                    // questionreload, it is not stored in Session.parte.
                    if(result==null)
                        getLast(ctx,id,listener);
                    else
                        listener.load(result,null);
                }
            };

            at.execute();
        }
    }

    /**
     * Reads the cached server copy for id. The listener receives null when none is stored or it
     * does not parse as JSON, and datasaved is always null here.
     */
    private static void getLast(final Context ctx, final String id, final OnLoad listener) {
        AsyncTask<Object,Void,JSONObject> at=new AsyncTask<Object, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Object... params) {
                JSONObject jp=null;
                DataBase db=DataBase.getInstance(ctx);
                // id is the table's primary key, so only the last saved copy can match.
                Cursor cursor=db.get("select v from partes where id='"+String.valueOf(id).replace("'", "''")+"' limit 1");
                if(cursor!=null) {
                    while (cursor.moveToNext()) {
                        try {
                            jp=new JSONObject(cursor.getString(0));
                        } catch (JSONException e) {}
                    }
                    cursor.close();
                }
                db.close();

                return jp;
            }

            @Override
            protected void onPostExecute(JSONObject jp) {
                listener.load(jp,null);
            }
        };

        at.execute();
    }

    /**
     * Posts parte and to to private/reportmail only when both are non-empty; parte is checked
     * after trimming, and to is not trimmed. The answer and any error are ignored.
     */
    public static void sendmail(Context ctx, String parte, String to) {
        if(parte!=null&&parte.trim().length()>0&&to!=null&&to.length()>0){
            RequestParams rp=new RequestParams();
            rp.put("parte",parte);
            rp.put("to",to);

            Ajax.post(ctx, "private/reportmail", rp,new Ajax.Response() {
                @Override
                public void onresponse(JSONObject json) {

                }

                @Override
                public void onerror(int code) {

                }
            });
        }
    }
}
