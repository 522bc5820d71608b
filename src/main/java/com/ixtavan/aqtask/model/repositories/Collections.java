/*
 * Fetches a named collection from an endpoint built as "private/" plus the name, caches the
 * returned list in a local table under that name, and delivers it to the listener. When the server
 * fails or does not report success, the cached list is delivered instead. Cache writes and reads
 * run in background tasks, and onSearch is called on the UI thread. The listener gets null when no
 * usable list is found in either place.
 */
package com.ixtavan.aqtask.model.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collections {
    /**
     * A reply counts as fresh data only when "r" is 1 and "l" reads as an array. For example,
     * {"r":0} or {"r":1} without "l" leaves l null, and the cached list is used.
     */
    public static void search(final Context ctx, final String collection, final Tables.onChange listener){
        Ajax.get(ctx, "private/" + collection, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject json) {
                boolean r = false;
                JSONArray l = null;
                try {
                    r = json.has("r") && json.getInt("r")==1;
                    if(r)l = json.getJSONArray("l");
                }catch (JSONException ignored){}

                save(ctx, collection, l, listener);
            }

            @Override
            public void onerror(int code) {
                save(ctx, collection, null, listener);
            }
        });
    }

    /**
     * A null array means no fresh data was received. Otherwise the listener receives the same
     * array that was written, and only after the write task finishes.
     */
    private static void save(final Context ctx, final String collection, final JSONArray array, final Tables.onChange listener){
        if(array==null)getLast(ctx, collection, listener);
        else {
            new AsyncTask<Object, Void, Object>(){
                @Override
                protected Object doInBackground(Object... args) {
                    ContentValues values = new ContentValues();
                    values.put("c", collection);
                    values.put("v", array.toString());
                    DataBase db = DataBase.getInstance(ctx);
                    db.insert("collections2", values);
                    db.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Object res) {
                    listener.onSearch(array);
                }
            }.execute();
        }
    }

    /**
     * Looks up at most one stored row for the collection name, with its quotes doubled. A row that
     * does not parse as a JSON array leaves the result null.
     */
    private static void getLast(final Context ctx, final String collection, final Tables.onChange listener){
        new AsyncTask<Object, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Object... array) {
                DataBase db = DataBase.getInstance(ctx);
                // quotes are doubled so the collection name cannot break out of the SQL literal
                Cursor c = db.get("select v from collections2 where c='" + String.valueOf(collection).replace("'", "''") + "' limit 1");
                JSONArray result = null;
                if(c!=null){
                    while(c.moveToNext()){
                        try{
                            result = new JSONArray(c.getString(0));
                        }catch (JSONException ignored){}
                    }
                    c.close();
                }
                db.close();
                return result;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                listener.onSearch(result);
            }
        }.execute();
    }
}
