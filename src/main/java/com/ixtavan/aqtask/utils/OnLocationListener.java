/*
 * Declares location callbacks plus an id getter and setter for each listener.
 */
package com.ixtavan.aqtask.utils;

import android.location.Location;

public interface OnLocationListener {
    int getId();
    void setId(int id);
    void onForceFinish();
    void ongoodlocation();
    void onLocation(Location location);
}
