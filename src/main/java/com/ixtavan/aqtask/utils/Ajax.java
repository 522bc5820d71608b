/*
 * Sends requests to a server API whose address lives in shared static fields, and turns replies
 * into JSON callbacks. get and post hand each successful body to traitresponse, which joins the
 * lines, parses them as JSON, and shows an alert when the reply carries r = -2 with a message m.
 * It then calls onresponse, or onerror(-1) when the body is empty or not JSON. Once Session.info
 * is set, get sends its request through post so the session token is attached. rereshBase must run
 * after Session.url changes, so later requests use the new host. getImage downloads raw bytes from
 * base + "res/" on its own thread.
 */
package com.ixtavan.aqtask.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Ajax {
    /**
     * base and src are read each time a request is built. src is derived from base only at class
     * load and in rereshBase, so assigning base alone leaves src on the old host.
     */
    public static String base="https://app.example/";
    public static String src =base+"api/";
    /**
     * Rebuilds both fields from Session.url: a url X gives base "X/" and src "X/api/". If
     * Session.url is null, both keep their current values.
     */
    public static void rereshBase(){
        if (Session.url!=null) {
            base = Session.url+"/";
            src = base+"api/";
        }
    }
    /**
     * onerror receives the HTTP status of a failed request, or -1 when a successful reply had an
     * empty or unparseable body.
     */
    public interface Response {
        void onresponse(JSONObject obj);
        void onerror(int status);
    }
    /**
     * readLine strips line breaks, so a multi-line body is concatenated without them. JSON
     * tolerates this because newlines between tokens are only whitespace. The reader uses the
     * platform default charset, because no charset is passed.
     */
    private static void traitresponse( Context context,int statusCode, Header[] headers, byte[] response,Response lst){
        String reciv="";
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response)));
        String s = "";
        try {
            while((s=reader.readLine())!=null){
                reciv+=s;
            }
        } catch (IOException e) {

        }
        JSONObject jobj=null;
        try {
            // An empty or whitespace-only body skips parsing, and a JSONException also leaves jobj
            // null. Either case ends in onerror(-1).
            if (reciv.trim().length()>0) {
                jobj= new JSONObject(reciv);
            }
        } catch (JSONException e) {

        }
        Log.e("json",reciv);
        if ( jobj != null){
            try {
                // With r = -2 and a message m, the message is shown as an alert and the object is
                // still passed to onresponse below. The cast means this branch needs an Activity
                // as context.
                if (jobj.has("r") && jobj.getInt("r")==-2){
                    if (jobj.has("m")){
                        Session.showAlert((Activity) context,jobj.getString("m"));
                    }
                }

            } catch (JSONException e) {

            }
            // Any parsed object reaches onresponse, whatever its r value; statusCode and headers
            // are not consulted here.
            lst.onresponse(jobj);
        } else {
            Log.e("json error",reciv);
            lst.onerror(-1);
        }
    }
    /**
     * Without session info this is a plain GET to src + action. With session info it becomes a
     * POST with empty params, so post can add the token.
     */
    public static void get(final Context context,final String action,final Response lst){
        if (Session.info==null) {
            // A new client is created per call; 80 and 443 are the HTTP and HTTPS ports.
            new AsyncHttpClient(false, 80, 443).get(context, src + action, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.e("url", src + action);
                    traitresponse(context, statusCode, headers, response, lst);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.e("url", src + action);
                    lst.onerror(statusCode);
                }
            });
        } else {
            post(context,action,new RequestParams(),lst);
        }
    }
    /**
     * The timeout is 12000 ms, that is 12 seconds. The caller's RequestParams object gains a "tk"
     * entry when a session exists.
     */
    public static void post(final Context context,final String action, RequestParams params, final Response lst){
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        client.setTimeout(12000);
        if (Session.info!=null) {
            params.add("tk", Session.info.tk);
        }
        client.post(context, src+action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.e("url", src + action);
                traitresponse(context,statusCode,headers,response,lst);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                Log.e("url err", src + action);
                // On failure the body is read only for the log; the listener receives just the
                // status code.
                String reciv="";
                Log.e("status err", statusCode + "");
                if (response != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response)));
                    String s = "";
                    try {
                        while ((s = reader.readLine()) != null) {
                            reciv += s;
                        }
                    } catch (IOException e) {
                    }
                    Log.e("err", reciv);
                }
                lst.onerror(statusCode);
            }
        });
    }
    /**
     * Receives the downloaded bytes, or a zero-length array when the download failed.
     */
    public interface ResponseImage{
        void onresponse(byte response[]);
    }
    /**
     * Returns null instead of throwing on IOException, so callers must check for null.
     */
    public static InputStream getinputstream(HttpURLConnection c){
        try {
            return c.getInputStream();
        } catch (IOException e) {
        }
        return null;
    }
    /**
     * A malformed URL or a failing openConnection returns null. A failure in connect returns the
     * connection object unconnected. The User-Agent header is sent empty.
     */
    public static HttpURLConnection getConnection(Context context,String url){
        HttpURLConnection connection =null;
        try {
            URL url2 = new URL(url );

            connection = (HttpURLConnection) url2.openConnection();
            connection.setRequestProperty ( "User-Agent", "" );
            connection.setRequestMethod ( "GET" );
            connection.connect();
        } catch (IOException e) {
        }

        return connection;
    }
    /**
     * The URL is base + "res/" + path. onresponse runs on the new background thread, not on the
     * caller's thread.
     */
    public static void getImage(final String path, final ResponseImage lst){
        new Thread(){
            public void run() {
                byte data[] = null;
                HttpURLConnection connection = null;
                try {
                    String url=base+"res/"+path;
                    URL url2 = new URL(url );
                    connection = (HttpURLConnection) url2.openConnection();
                    InputStream is = connection.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(is);
                    ByteArrayBuffer baf = new ByteArrayBuffer(512);
                    int current = 0;
                    // Reads one byte at a time through the buffered stream into a buffer that
                    // starts at 512 bytes and grows as needed.
                    while ((current = in.read()) != -1) {
                        baf.append((byte) current);
                    }

                    data= baf.toByteArray();
                } catch (Exception ex) {
                } finally {
                    // Disconnecting also closes the stream, whether the read ended or failed.
                    if (connection != null) connection.disconnect();
                }
                // Any exception leaves data null, so a failed download and an empty file both
                // arrive as a zero-length array.
                lst.onresponse(data==null?new byte[0]:data);
            }
        }.start();
    }
}
