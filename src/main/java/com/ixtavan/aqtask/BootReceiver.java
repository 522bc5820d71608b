/*
 * Schedules the repeating AlarmReceiver broadcast once per process, whether a received broadcast
 * triggers it or app code calls startalarma directly.
 */
package com.ixtavan.aqtask;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Set on the first call, so later calls in the same process return without scheduling again.
     */
    public static boolean alarmstarted=false;
    @Override
    public void onReceive(Context context, Intent intent) {
        startalarma(context);
    }

    public static void startalarma(Context context){
        if(!alarmstarted) {
            alarmstarted=true;
            AlarmManager alarmManager;
            PendingIntent alarmIntent;
            Intent receiverIntent = new Intent(context, AlarmReceiver.class);
            receiverIntent.putExtra("id", 1);
            alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Start time 0 is already past, so the first broadcast fires at once and then every
            // minute, waking the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 60 * 1000, alarmIntent);
        }
    }
}
