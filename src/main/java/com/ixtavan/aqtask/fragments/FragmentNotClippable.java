/*
 * Base for resizable fragments that ignore image, material and service callbacks through empty
 * bodies.
 */
package com.ixtavan.aqtask.fragments;

import org.json.JSONObject;

public abstract class FragmentNotClippable extends FragmentResizable {
    @Override
    public void onimage(byte[][] image) {
    }
    @Override
    public void onmaterial(JSONObject mymaterial) {
    }
    @Override
    public void onservice(JSONObject myservice) {
    }
}
