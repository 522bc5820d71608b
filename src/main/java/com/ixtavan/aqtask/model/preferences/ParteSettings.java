/*
 * Reads two photo-requirement flags from a preferences JSON object. Each flag is true only when
 * its key holds the integer 1. On null input, or a value that cannot be read as an int, the flag
 * keeps its current value.
 */
package com.ixtavan.aqtask.model.preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ParteSettings {
    public boolean forceFotoInicio = false;
    public boolean forceFotoFin = false;

    public ParteSettings(){
    }

    public void parse(JSONObject jprefs){
        if(jprefs!=null){
            try {
                forceFotoInicio = jprefs.has("fotoinicioparte") && jprefs.getInt("fotoinicioparte")==1;
            }catch (JSONException ignored){}

            try {
                forceFotoFin = jprefs.has("fotofinparte") && jprefs.getInt("fotofinparte")==1;
            }catch (JSONException ignored){}
        }
    }
}
