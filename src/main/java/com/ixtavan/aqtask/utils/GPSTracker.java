/*
 * Gathers device locations from the network and GPS providers, keeps one best fix chosen by an
 * accuracy-versus-age rule, and hands it to up to two location callbacks plus a good-position
 * callback. Each constructor stores its settings and then calls getLocation, which registers this
 * object for updates on the calling thread and reads the last-known fixes on a background thread.
 * Each later update reaches onLocationChanged and is judged by isBetterLocation in a separate
 * background task. The shared fields location and currentBestLocation are written inside
 * synchronized blocks on this object. stopUsingGPS removes the registrations, and restartUsingGPS
 * runs getLocation again.
 */
package com.ixtavan.aqtask.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.ixtavan.aqtask.R;

/**
 * Every system call goes through mContext, the Context given to a constructor, not through this
 * Service's own context.
 */
public class GPSTracker extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Both listener slots get the same fixes at the same points, so two clients can follow one
     * tracker.
     */
    private OnLocationListener listener;
    private OnLocationListener listenerB;
    private final Context mContext;

    /**
     * Set to true by the first-fix event; on each satellite event it stays true only while the
     * best fix is under 3 s old.
     */
    private boolean isGPSFix = false;
    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for whether any provider can deliver a location
    boolean canGetLocation = false;

    // Declaring a Location Manager
    protected LocationManager locationManager;
    private Location currentBestLocation;
    private boolean needgpsstatus = false;

    /**
     * Paired with the next array by typeintervals: index 0 means 100 ms / 1 m, 1 means 1 s / 10 m,
     * 2 means 10 s / 100 m.
     */
    private static final long[] MIN_TIME_BW_UPDATES = {100, 1000, 1000 * 10};
    private static final long[] MIN_DISTANCE_CHANGE_FOR_UPDATES = {1, 10, 100};

    /**
     * Must be 0, 1 or 2, or the array lookups in getLocation throw ArrayIndexOutOfBoundsException;
     * the value 0 also turns on the ten-minute age check in getLocation.
     */
    private int typeintervals = 2; // index into MIN_TIME_BW_UPDATES / MIN_DISTANCE_CHANGE_FOR_UPDATES

    /**
     * Latest candidate fix: isBetterLocation reads it instead of taking a parameter, so each write
     * to it is paired with that call inside one lock.
     */
    private Location location;

    /**
     * getLocation must run before listenstatusgps, which does nothing while locationManager is
     * still null.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        this.listener = null;
        this.listenerB = null;
        getLocation();
        listenstatusgps();
    }

    public GPSTracker(Context context, int typeintervals, boolean needgpsstatus) {
        this.mContext = context;
        this.typeintervals = typeintervals;
        this.needgpsstatus = needgpsstatus;
        getLocation();
        listenstatusgps();
    }

    public GPSTracker(Context context, OnLocationListener listener) {
        this.mContext = context;
        this.listener = listener;
        this.listenerB = null;
        getLocation();
        listenstatusgps();
    }

    public GPSTracker(Context context, OnLocationListener listener, int typeintervals, boolean needgpsstatus) {
        this.mContext = context;
        this.listener = listener;
        this.listenerB = null;
        this.typeintervals = typeintervals;
        this.needgpsstatus = needgpsstatus;
        getLocation();
        listenstatusgps();
    }

    /**
     * Replays the current best fix at once, so a late subscriber need not wait for the next
     * accepted update; the argument must be non-null once a best fix exists.
     */
    public void setLocationListener(OnLocationListener listener) {
        this.listener = listener;
        if (this.currentBestLocation != null) {
            this.listener.onLocation(this.currentBestLocation);
        }
    }

    public void setLocationListenerB(OnLocationListener listener) {
        this.listenerB = listener;
        if (this.currentBestLocation != null) {
            this.listenerB.onLocation(this.currentBestLocation);
        }
    }

    /**
     * Registers only when needgpsstatus is set and fine permission is granted; coarse permission
     * alone is not enough.
     */
    private void listenstatusgps() {
        if (this.locationManager != null) {
            if (needgpsstatus && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.locationManager.addGpsStatusListener(this);
            }
        }
    }

    /**
     * Returns the field as it stands on entry, before the background task has read anything, so
     * the first call from a constructor gives null; results arrive through the listeners.
     */
    public Location getLocation() {
        this.locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

        if (this.locationManager != null) {

            AsyncTask<Object, Void, Boolean> locationtask = new AsyncTask<Object, Void, Boolean>() {

                // Runs on the calling thread, which must have a Looper, because
                // requestLocationUpdates with only a listener delivers updates on that thread.
                protected void onPreExecute() {
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // Both providers can be registered at once, and both feed the same
                        // onLocationChanged.
                        if (isNetworkEnabled) {
                            locationManager
                                    .requestLocationUpdates(
                                            LocationManager.NETWORK_PROVIDER,
                                            MIN_TIME_BW_UPDATES[typeintervals],
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES[typeintervals], GPSTracker.this);
                        }

                        if (isGPSEnabled) {
                            locationManager
                                    .requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            MIN_TIME_BW_UPDATES[typeintervals],
                                            MIN_DISTANCE_CHANGE_FOR_UPDATES[typeintervals], GPSTracker.this);
                        }
                        canGetLocation = isGPSEnabled || isNetworkEnabled;
                    } else {
                        // With neither permission, all flags are cleared, so doInBackground reads
                        // nothing and no fix is delivered.
                        isGPSEnabled = false;
                        isNetworkEnabled = false;
                        canGetLocation = false;
                    }
                }

                @Override
                protected Boolean doInBackground(Object... params) {

                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // First get location from Network Provider
                        if (isNetworkEnabled) {
                            // The network fix is judged first and the GPS fix second, so the GPS
                            // fix replaces it only if isBetterLocation accepts it.
                            synchronized (GPSTracker.this) {
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                isBetterLocation();
                            }
                        }

                        // if GPS Enabled get lat/long using GPS Services
                        if (isGPSEnabled) {
                            synchronized (GPSTracker.this) {
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                isBetterLocation();
                            }
                        }

                    }
                    // The result is unused; onPostExecute reads currentBestLocation instead.
                    return null;
                }

                protected void onPostExecute(Boolean result) {

                    if (currentBestLocation != null) {
                        // Only at index 0 is a best fix older than 600000 ms (ten minutes) held
                        // back; for example an 11-minute-old fix is skipped at 0 but delivered at
                        // 1 or 2.
                        if (typeintervals > 0 || (System.currentTimeMillis() - currentBestLocation.getTime()) < (60000 * 10)) {
                            if (listener != null) {
                                listener.onLocation(currentBestLocation);
                            }
                            if (listenerB != null) {
                                listenerB.onLocation(currentBestLocation);
                            }
                        }
                    }
                }

            };

            // The thread-pool executor lets this task run beside other AsyncTasks rather than
            // queue behind them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                locationtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                locationtask.execute();
            }
        }

        return location;
    }

    public void restartUsingGPS() {
        getLocation();
    }

    /**
     * Without either permission nothing is unregistered, and updates keep arriving.
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(GPSTracker.this);
                if (needgpsstatus) {
                    locationManager.removeGpsStatusListener(this);
                }
            }
        }
    }

    /**
     * Queries the providers again without checking permission; when locationManager is null it
     * returns a value from the last stored flags.
     */
    public boolean canGetLocation() {
        if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if (!isGPSEnabled && !isNetworkEnabled) {
            this.canGetLocation = false;
        } else {
            this.canGetLocation = true;
        }

        return this.canGetLocation;
    }

    /**
     * OK opens the system location-source settings screen; Cancel only dismisses the dialog.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle(mContext.getResources().getText(R.string.alertgpst));

        alertDialog.setMessage(mContext.getResources().getText(R.string.alertgpsm));

        alertDialog.setPositiveButton(mContext.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(mContext.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Each update gets its own background task, so several judgements can run at once and are
     * serialized by the lock.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            AsyncTask<Location, Void, Boolean> locationtask = new AsyncTask<Location, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Location... locations) {
                    synchronized (GPSTracker.this) {
                        GPSTracker.this.location = locations[0];
                        return isBetterLocation();
                    }
                }

                protected void onPostExecute(Boolean result) {
                    // Listeners hear only fixes that isBetterLocation accepted, each task its own
                    // fix (the parameter, not the shared field). Rejected updates are dropped
                    // silently.
                    if (listener != null && result) {
                        listener.onLocation(location);
                    }

                    if (listenerB != null && result) {
                        listenerB.onLocation(location);
                    }

                    // Checked after every update, accepted or not; currentBestLocation is non-null
                    // here because a non-null fix always fills an empty best. Example: a 40 m best
                    // fix from 4 s ago fires ongood.
                    if (listengood != null && currentBestLocation.getAccuracy() < 100 && (System.currentTimeMillis() - currentBestLocation.getTime()) < (1000 * 10)) {
                        listengood.ongood();
                    }
                }

            };

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                locationtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);

            } else {
                locationtask.execute(location);
            }
        }
    }

    /**
     * Provider changes are ignored; the enabled flags are refreshed only by getLocation or
     * canGetLocation.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Callback for a best fix better than 100 m and under 10 s old.
     */
    public interface ListenOnGoodPosition {
        void ongood();
    }

    private ListenOnGoodPosition listengood;

    /**
     * Replays the good-position test at once, as the location setters do.
     */
    public void setListengood(ListenOnGoodPosition listengood) {
        this.listengood = listengood;
        if (this.currentBestLocation != null && this.currentBestLocation.getAccuracy() < 100 && (System.currentTimeMillis() - this.currentBestLocation.getTime()) < (1000 * 10)) {
            this.listengood.ongood();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the tracker is used as a plain object.
        return null;
    }

    // Accepts a newer fix if its accuracy beats the current best plus a penalty growing with the time gap
    private boolean isBetterLocation() {
        // A null last-known fix, which a provider can return, is rejected without touching the
        // best fix.
        if (location == null) {
            return false;
        }

        // The first non-null fix is accepted whatever its accuracy.
        if (currentBestLocation == null) {
            currentBestLocation = location;
            return true;
        }

        // A fix older than the current best is never accepted. At equal times timePenalty is 0, so
        // only a strictly more accurate fix wins.
        if (location.getTime() >= currentBestLocation.getTime()) {

            // Squared gap in ms divided by 1e6 is the gap in seconds squared, used as a metre
            // penalty. With a 5 s gap, timePenalty = 5000² / 1e6 = 25, so a 30 m fix replaces a
            // 10 m best because 30 < 10 + 25.
            double timePenalty = Math.pow(this.location.getTime() - currentBestLocation.getTime(), 2.0) / 1000000d;
            double accuracy = this.location.getAccuracy();
            double bestAccuracy = currentBestLocation.getAccuracy();


            if (accuracy - (bestAccuracy + timePenalty) < 0) {
                currentBestLocation = location;
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the latest candidate, which may be one that isBetterLocation rejected, not
     * currentBestLocation.
     */
    public Location getLastLocation() {
        return location;
    }


    @Override
    public void onGpsStatusChanged(int event) {
        // Only first-fix and satellite-status events change isGPSFix; other events leave it as it
        // is.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                isGPSFix = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // With no best fix yet, a satellite event leaves isGPSFix unchanged.
                if (currentBestLocation != null) {
                    if (System.currentTimeMillis() - currentBestLocation.getTime() < 3000) {
                        isGPSFix = true;
                    } else {
                        isGPSFix = false;
                    }
                }
                break;
        }
    }
}
