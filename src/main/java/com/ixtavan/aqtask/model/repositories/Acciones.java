/*
 * Fetches an action record by id from the server, stores the reply in a local table, and hands the
 * listener an Accion built from it. When the request fails, it falls back to the stored copy.
 * Storage and lookup run in background tasks, and the listener is called from onPostExecute on the
 * UI thread. The listener can receive null when neither the server nor the table yields a readable
 * record.
 */
package com.ixtavan.aqtask.model.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixtavan.aqtask.model.entitites.Accion;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Acciones {
    public interface OnLoad{
        void load(Accion accion);
    }

    /**
     * The reply is passed to save without checking any result flag. Only an HTTP error, or a null
     * reply inside save, leads to the local lookup.
     */
    public static void get(final Context ctx, final String id, final OnLoad listener){
        RequestParams params = new RequestParams();
        params.add("id", id);

        Ajax.post(ctx, "private/acciones", params, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject info) {
                save(ctx, id, info, listener);
            }

            @Override
            public void onerror(int code) {
                getLast(ctx, id, listener);
            }
        });
    }

    /**
     * Calls insert with the id and the reply text for each non-null reply. The Accion handed to
     * the listener is built from the in-memory reply, not read back from the table.
     */
    private static void save(final Context ctx, final String id, final JSONObject info, final OnLoad listener){
        if(info==null)getLast(ctx, id, listener);
        else {
            new AsyncTask<Object, Void, Accion>(){
                @Override
                protected Accion doInBackground(Object... array) {
                    ContentValues values = new ContentValues();
                    values.put("id", id);
                    values.put("v", info.toString());
                    DataBase db = DataBase.getInstance(ctx);
                    db.insert("acciones", values);
                    db.close();
                    return new Accion(info);
                }

                @Override
                protected void onPostExecute(Accion result) {
                    listener.load(result);
                }
            }.execute();
        }
    }

    /**
     * Quotes in the id are doubled before it is placed in the query. A stored row whose text is
     * not valid JSON leaves the result null.
     */
    private static void getLast(final Context ctx, final String id, final OnLoad listener){
        new AsyncTask<Object, Void, Accion>() {
            @Override
            protected Accion doInBackground(Object... array) {
                DataBase db = DataBase.getInstance(ctx);
                // quotes are doubled so the id cannot break out of the SQL literal
                Cursor c = db.get("select v from acciones where id='" + String.valueOf(id).replace("'", "''") + "' limit 1");
                Accion result = null;
                if(c!=null){
                    // Because of limit 1 this loop runs at most once, so result comes from a
                    // single row.
                    while(c.moveToNext()){
                        try{
                            result = new Accion(new JSONObject(c.getString(0)));
                        }catch (JSONException ignored){}
                    }
                    c.close();
                }
                db.close();
                return result;
            }

            @Override
            protected void onPostExecute(Accion result) {
                listener.load(result);
            }
        }.execute();

    }
}
