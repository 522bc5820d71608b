/*
 * Looks up a named JSON object inside a parte's "_acs" or "_evs" map and returns null when an
 * argument is null, the map or key is absent, or the value is not an object.
 */
package com.ixtavan.aqtask.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ParteUtils {


    public static JSONObject getAction(JSONObject _parte, String name) {
        if (_parte!=null && name!=null) {
            try {
                // JSON errors, such as "_acs" not being an object, are swallowed and give null.
                if (_parte.has("_acs")) {
                    JSONObject acs = _parte.getJSONObject("_acs");
                    if (acs.has(name)) {
                        return acs.getJSONObject(name);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public static JSONObject getEvaluation(JSONObject _parte, String name) {
        // An "_evs" set to JSON null counts as absent; other JSON errors are logged before null is
        // returned.
        if (_parte!=null && name!=null && _parte.has("_evs") && !_parte.isNull("_evs")) {
            try {
                JSONObject evs = _parte.getJSONObject("_evs");
                if (evs.has(name)) {
                    return evs.getJSONObject(name);
                }
            } catch (JSONException e) {
                Log.e("exceptionevs",e.toString());
            }
        }
        return null;
    }
}
