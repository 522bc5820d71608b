/*
 * Callbacks that hand back a service, material, image bytes, or a send signal.
 */
package com.ixtavan.aqtask.fragments;

import org.json.JSONObject;

public interface OnParentResult {
    public void onservice(JSONObject service);

    public void onmaterial(JSONObject material);

    public void onimage(byte[][] imagenes);
    public void onsend();
}
