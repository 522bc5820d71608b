package com.ixtavan.aqtask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ixtavan.aqtask.model.entitites.FirmaAlarma;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Notifications;
import com.ixtavan.aqtask.utils.Session;

/**
 * Receives the repeating alarm. Each accepted run uploads at most one pending signature. Once none
 * remain, it requeues the gallery files.
 */
public class AlarmReceiver extends BroadcastReceiver{
    private static long currenttime;
    @Override
    public synchronized void onReceive(final Context context, Intent intent){
        // Runs closer than 50 seconds to the last accepted one are ignored. currenttime is static,
        // so the gap holds across receiver instances in the same process.
        if(System.currentTimeMillis() - currenttime > 50000) {
            // toptime gives the whole chain of sendfirmas calls a 30-second window from this run.
            long toptime=(currenttime = System.currentTimeMillis()) + 30000;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                // A process that LoginActivity did not start has not yet read the configured
                // server nor the stored login, so both are loaded first.
                if (Session.info == null) {
                    Session.readConfig(context);
                    Session.init(context, new Session.OnInit() {
                        @Override
                        public void finish(boolean logged) {
                            sendfirmas(context,activeNetwork,toptime);
                        }
                    });
                } else
                    sendfirmas(context,activeNetwork,toptime);
            }
        }
    }

    private void sendfirmas(final Context context,final NetworkInfo activeNetwork,final long toptime){
        // This is checked again on every recursive call. Past toptime the chain stops without
        // reaching sendfiles.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && System.currentTimeMillis()<toptime) {

            new AsyncTask<Object, Void, FirmaAlarma>() {
                @Override
                protected FirmaAlarma doInBackground(Object... params) {
                    DataBase db= DataBase.getInstance(context);

                    FirmaAlarma firma=null;
                    // sendstatus=2 marks signatures waiting to be sent. Only one row is taken per
                    // pass.
                    Cursor cursor=db.get("select parte,data,contacto from firmas where sendstatus=2 LIMIT 1");
                    if(cursor!=null){
                        while(cursor.moveToNext()){
                            byte[] data=cursor.getBlob(1);
                            firma=new FirmaAlarma(cursor.getString(0),cursor.getString(2),BitmapFactory.decodeByteArray(data,0,data.length));
                        }
                        cursor.close();
                    }
                    // A row whose blob decoded is marked sendstatus=1. A row that fails to decode
                    // can never be sent, so it is kept at sendstatus=3, out of the pending ones,
                    // and the retry below takes the next pending row.
                    if(firma!=null)db.mod("update firmas set sendstatus="+(firma.bitmap!=null?1:3)+" where sendstatus=2 and parte="+DatabaseUtils.sqlEscapeString(String.valueOf(firma.id)));
                    db.close();
                    return firma;
                }
                @Override
                protected void onPostExecute(FirmaAlarma firma){
                    if(firma!=null && firma.bitmap!=null){
                        Notifications.uploadbitmap(context,firma.id,firma.bitmap,"partestrabajo",firma.id,"Firma de "+firma.contacto,null);
                    }else if (firma!=null){
                        // A row was found but gave no bitmap, so go on with the next one within
                        // the same window.
                        sendfirmas(context,activeNetwork,toptime);
                    }else{
                      // No pending signature is left, so move on to gallery files.
                      sendfiles(context);

                    }
                }
            }.execute();
        }
    }

    private void sendfiles(Context context){
        // Skipped when Notifications.currentime lies within 50 seconds before this run's start.
        if(currenttime-Notifications.currentime> 50000){
            DataBase db= DataBase.getInstance(context);
            // Puts galseria rows at status 2 back to 0 so intentsend picks them up. It is called
            // with null rather than a parte id.
            db.mod("update galseria set sendstatus=0 where sendstatus=2");
            db.close();
            Notifications.intentsend(context,null);
        }
    }

}
