/*
 * Keeps the app's login state in static fields shared by every screen. init restores a session
 * from the local infologin table, and login fetches one from the server and stores it there.
 * privateAction sends the session token with each "private/" request, and getCollection wraps it
 * with a local cache in the collections table. The canintentlogin flag is shared by init, login
 * and logout so that only one login attempt runs at a time. setConfig and readConfig keep the
 * server address in the config table and then call Ajax.rereshBase; the dialog helpers post their
 * work to the UI thread so background callbacks can use them.
 */
package com.ixtavan.aqtask.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.InfoSession;
import com.ixtavan.aqtask.model.preferences.Preferences;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * Server base used when the config table holds no row; readConfig resets url to this value
     * before it reads the table.
     */
    public static final String DEFAULT_URL = "https://server.app.example";

    /**
     * finish receives true when a session is available, from memory, the local table or a
     * successful server login.
     */
    public interface OnInit {
        void finish(boolean logged);
    }

    public interface OnPreferences{
        void onload(boolean cr);
    }

    /**
     * pre runs synchronously before the request is sent, and only when an attempt actually starts.
     */
    public interface OnLogin extends OnInit{
        void pre();
    }

    /**
     * From privateAction the array is null on any failure; getCollection replaces null with an
     * empty array before passing it on.
     */
    public interface OnResponse{
        void onresult(JSONArray array);
    }

    public interface OnConfirm{
        void response(boolean response);
    }

    /**
     * Null means no session: privateAction refuses to send, and logout sets it back to null.
     */
    public static InfoSession info;
    /**
     * False while init's background read or login's request is in flight; both methods then return
     * without calling their listener. It is set back to true in their callbacks and in logout.
     */
    private static boolean canintentlogin = true;
    /**
     * Cleared by init, login and logout; nothing else in this class sets it.
     */
    public static JSONObject parte = null;
    public static ArrayList<String> filessend = new ArrayList<>();
    /**
     * Replaced by setConfig and readConfig, which both then call Ajax.rereshBase.
     */
    public static String url = DEFAULT_URL;
    public static Preferences preferences;

    /**
     * With a session already in memory this calls lst.finish(true) at once on the caller's thread.
     * Otherwise it reads the first infologin row on a background thread and reports on the main
     * thread; no row, or a null cursor, gives false.
     */
    public static synchronized void init(final Context ctx, final OnInit lst){
        parte = null;
        if (canintentlogin){
            if (info != null){
                lst.finish(true);
            }
            else{
                canintentlogin = false;
                new AsyncTask<Object, Void, Boolean>(){
                    boolean found = false;

                    @Override
                    protected Boolean doInBackground(Object... params) {
                        DataBase db = DataBase.getInstance(ctx);
                        Cursor c = db.get("select n,cod,email,tlf,nif,foto,tk,im from infologin");
                        if (c != null){
                            if (c.moveToNext()){
                                // The column order in the select matches the InfoSession
                                // constructor's arguments; im is read as a blob.
                                info = new InfoSession(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6),c.getBlob(7));
                                found = true;
                            }
                            c.close();
                        }
                        db.close();
                        return found;
                    }

                    @Override
                    protected void onPostExecute(Boolean logged) {
                        // The flag is reset before the listener runs, so a listener that reacts to
                        // false by calling login is not blocked.
                        canintentlogin = true;
                        if(logged)
                            lst.finish(true);
                        else
                            lst.finish(false);
                    }
                }.execute();
            }
        }
    }

    /**
     * A new Preferences object replaces the old one before loading starts; lst.onload(true) runs
     * once Preferences reports that it has finished.
     */
    public static void loadpreferences(final Activity activity, final OnPreferences lst){
        preferences = new Preferences();
        preferences.load(activity, new Preferences.Listener() {
            @Override
            public void onfinish() {
                lst.onload(true);
            }
        });

    }

    /**
     * Both user and password are trimmed and posted as t and p; a network error shows the
     * connection alert and reports false.
     */
    public static synchronized void login(final Activity ctx, String user, String pw, final OnLogin lst){
        parte = null;
        if (canintentlogin){
            canintentlogin = false;
            lst.pre();
            RequestParams rq = new RequestParams();
            rq.add("t", user.trim());
            rq.add("p", pw.trim());
            Ajax.post(ctx, "login/movil", rq, new Ajax.Response() {
                @Override
                public void onresponse(JSONObject json) {
                    canintentlogin = true;
                    lst.finish(onloginresult(ctx, json));
                }

                @Override
                public void onerror(int code) {
                    canintentlogin = true;
                    showAlert(ctx, R.string.errc);
                    lst.finish(false);
                }
            });
        }
    }

    /**
     * Only r == 1 counts as success. It replaces the stored session row with the response fields
     * so that init finds it on the next start, and sets info. A null json shows the connection
     * alert, r == -1 shows the no-login alert, and any other value or a JSON error returns false
     * with no alert.
     */
    private static boolean onloginresult(Activity ctx, JSONObject json){
        boolean logged = false;
        if (json != null){
            try{
                if (json.has("r")){
                    if (json.getInt("r") == 1){
                        DataBase db = DataBase.getInstance(ctx);
                        // Clearing the table first keeps a single row, which is the one init
                        // reads.
                        db.mod("delete from infologin");
                        ContentValues values = new ContentValues();
                        // Each field has its own try, so a missing key leaves that column out of
                        // the row instead of aborting the whole insert.
                        try {values.put("cod", json.getString("c"));} catch (JSONException e) {}
                        values.put("cod", "0");
                        try {values.put("n", json.getString("n"));} catch (JSONException e) {}
                        try {values.put("email", json.getString("email"));} catch (JSONException e) {}
                        try {values.put("tlf", json.getString("tlf"));} catch (JSONException e) {}
                        try {values.put("nif", json.getString("nif"));} catch (JSONException e) {}
                        try {values.put("foto", json.getString("foto"));} catch (JSONException e) {}
                        try {values.put("tk", json.getString("tk"));} catch (JSONException e) {}
                        values.put("im", (byte[])null);
                        db.insert("infologin", values);
                        db.close();
                        // A missing field is null, as Session.init reads it back from the row above.
                        info = new InfoSession(json.optString("n", null), "0", json.optString("email", null), json.optString("tlf", null), json.optString("nif", null), json.optString("foto", null), json.optString("tk", null),null);
                        logged = true;
                    }
                }
                // Runs after every parse that gets this far: for example r = -1 shows nologin and
                // returns false, while r = 0 returns false with no alert.
                if (!logged && json.has("r") && json.getInt("r") == -1)
                    showAlert(ctx, R.string.nologin);
            }catch (JSONException e){}
        }
        else
            showAlert(ctx, R.string.errc);
        return logged;
    }

    /**
     * Without a session this shows notallow and never calls lst. Otherwise it adds tk to the
     * params, creating them if rq is null, and posts to "private/" + service. r = 1 passes the "l"
     * array to lst; r = -2 shows notallow, other codes or a missing "l" show errs, and both pass
     * null.
     */
    private static void privateAction(final Activity ctx, String service, RequestParams rq, final OnResponse lst){
        if (info == null)
            showAlert(ctx, R.string.notallow);
        else {
            if (rq == null) rq = new RequestParams();
            rq.put("tk", info.tk);
            Ajax.post(ctx, "private/" + service, rq, new Ajax.Response() {
                @Override
                public void onresponse(JSONObject json) {
                    Log.e("json", json.toString());
                    if (json.has("r")){
                        try{
                            switch (json.getInt("r")){
                                case 1:
                                    lst.onresult(json.getJSONArray("l"));
                                    break;
                                case -2:
                                    showAlert(ctx, R.string.notallow);
                                    lst.onresult(null);
                                    break;
                                default:
                                    showAlert(ctx, R.string.errs);
                                    lst.onresult(null);
                                    break;
                            }
                        }catch (JSONException e){
                            showAlert(ctx, R.string.errs);
                            lst.onresult(null);
                        }
                    }
                }

                @Override
                public void onerror(int code) {
                    showAlert(ctx, R.string.errc);
                    lst.onresult(null);
                }
            });
        }
    }

    /**
     * Runs privateAction on the UI thread. A server list replaces the cached row for col; a
     * failure falls back to the last cached value. lst receives an empty array when neither source
     * gives one.
     */
    public static void getCollection(final Activity ctx, final String col, RequestParams rq, final OnResponse lst){
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                privateAction(ctx, col, rq, new OnResponse() {
                    @Override
                    public void onresult(JSONArray array) {
                        DataBase base = DataBase.getInstance(ctx);
                        if (array == null){
                            // Single quotes are doubled so that a name such as o'b becomes the SQL
                            // literal 'o''b'.
                            Cursor c = base.get("select v from collections where c='"+col.replace("'", "''")+"'");
                            if (c != null){
                                String value = "";
                                // If several rows match, the last one read wins.
                                while (c.moveToNext())
                                    value = c.getString(0);
                                c.close();
                                // Values of one character or fewer, such as an empty string, are
                                // skipped; "[]" passes and parses to an empty array.
                                if (value.trim().length() > 1){
                                    try {
                                        array = new JSONArray(value);
                                    }catch (JSONException e){}
                                }
                            }
                        }
                        else {
                            base.mod("delete from collections where c='"+col.replace("'", "''")+"'");
                            ContentValues values = new ContentValues();
                            values.put("c", col);
                            values.put("v", array.toString());
                            base.insert("collections", values);
                        }
                        base.close();
                        lst.onresult(array == null? new JSONArray(): array);
                    }
                });
            }
        });
    }

    /**
     * Does nothing when ctx is null; the close button only dismisses the dialog.
     */
    public static void showAlert(final Activity ctx, final int msg){
        if (ctx != null){
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(msg).
                            setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            });
                    AlertDialog aler = builder.create();
                    aler.show();
                }
            });
        }
    }

    /**
     * Same dialog as the resource-id version, but it shows literal text.
     */
    public static void showAlert(final Activity ctx, final String msg){
        if (ctx != null){
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(msg).
                            setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            });
                    AlertDialog aler = builder.create();
                    aler.show();
                }
            });
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside tap can't close it; it is closed only by
     * yes or no, which call lst with true or false.
     */
    public static void showConfirm(final Activity ctx, final int msg, final OnConfirm lst){
        if (ctx != null){
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setCancelable(false);
                    builder.setMessage(msg)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    lst.response(true);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    lst.response(false);
                                }
                            });
                    AlertDialog aler = builder.create();
                    aler.show();
                }
            });
        }
    }

    /**
     * Clears the in-memory session and resets the attempt flag even if an attempt is still
     * running, then removes the stored session through DataBase.logout.
     */
    public static void logout(Context ctx){
        info = null;
        parte = null;
        canintentlogin = true;

        //Borrar la session
        DataBase base = DataBase.getInstance(ctx);
        base.logout();
        base.close();
    }

    public static void setConfig(Context ctx, String u){
        logout(ctx);
        if (u.contains("http"))
            url = u;
        else
            url = "https://" + u;
        DataBase base = DataBase.getInstance(ctx);
        base.mod("delete from config where 1");
        // Removing an existing copy before the insert keeps url from appearing twice in urls;
        // config is emptied so it holds one row.
        base.mod("delete from urls where url='"+url.replace("'", "''")+"'");
        ContentValues values = new ContentValues();
        values.put("url", url);
        base.insert("config", values);
        base.insert("urls", values);
        base.close();
        Ajax.rereshBase();
    }

    /**
     * The last config row read wins; with no rows, url stays DEFAULT_URL.
     */
    public static void readConfig(Context ctx){
        url = DEFAULT_URL;
        DataBase base = DataBase.getInstance(ctx);
        Cursor cursor = base.get("select url from config");
        if (cursor != null){
            while (cursor.moveToNext())
                url = cursor.getString(0);
            cursor.close();
        }
        base.close();
        Ajax.rereshBase();
    }

}
