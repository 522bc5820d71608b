/*
 * Holds one evaluation of a machine action. Name, description, observation text and optional
 * numeric bounds come from the evaluation definition that is looked up in the parte by Code, while
 * the evaluation's own JSON object is kept as info. Readings and state are stored by writing keys
 * into info, and isworked and resumen read the Value key back. Because info is the same object the
 * caller passed in, setState, removeState and setValue change the caller's JSON; after a Parcel
 * round trip, info is a separate object parsed from its string form.
 */
package com.ixtavan.aqtask.model.entitites;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavan.aqtask.utils.ParteUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para representar la informacion de una evaluacion de una accion de maquina
 */

public class Evaluacion implements Parcelable {
    /**
     * observaciones comes from the evaluation JSON itself and stays null when eval has no Code;
     * desc and obs stay null when the definition lacks them.
     */
    public String name, desc, obs, observaciones;
    public double min, max;
    public boolean hasmin, hasmax;
    private JSONObject info;

    /**
     * setState writes both keys with the same value, but only Value is read back by getState,
     * isworked and resumen.
     */
    private final String kStatus = "Value", kStatus2 = "Status";

    public Evaluacion(JSONObject parte, JSONObject eval) {
        name = "";
        min = max = 0;
        hasmin = hasmax = false;
        info = eval;

        if(eval != null && eval.has("Code")) {
            observaciones = "";
            if(eval.has("Observations") && !eval.isNull("Observations")) {
                try {
                    observaciones = eval.getString("Observations");
                }catch (JSONException ex){}
            }

            try {
                // A JSONException here stops the reads that follow. hasmin and hasmax become true
                // only after their number has been parsed.
                JSONObject evaluation = ParteUtils.getEvaluation(parte, eval.getString("Code"));
                if(evaluation != null) {
                    if(evaluation.has("n") && !evaluation.isNull("n")) {
                        name = evaluation.getString("n");
                    }
                    if(evaluation.has("d") && !evaluation.isNull("d")) {
                        desc = evaluation.getString("d");
                    }
                    if(evaluation.has("obs") && !evaluation.isNull("obs")) {
                        obs = evaluation.getString("obs");
                    }

                    // isDecimal depends on these flags: a definition with a min of 0 and no max
                    // still counts as decimal, because hasmin is true.
                    if(evaluation.has("min") && !evaluation.isNull("min")) {
                        min = evaluation.getDouble("min");
                        hasmin = true;
                    }
                    if(evaluation.has("max") && !evaluation.isNull("max")) {
                        max = evaluation.getDouble("max");
                        hasmax = true;
                    }
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads in the order writeToParcel writes, with the booleans stored as the ints 1 or 0; if the
     * info string is not valid JSON, info stays null.
     */
    protected Evaluacion(Parcel in) {
        name = in.readString();
        desc = in.readString();
        obs = in.readString();
        observaciones = in.readString();
        min = in.readDouble();
        max = in.readDouble();
        hasmin = in.readInt() == 1;
        hasmax = in.readInt() == 1;

        try {
            info = new JSONObject(in.readString());
        }catch (JSONException ex){}
    }

    public static final Creator<Evaluacion> CREATOR = new Creator<Evaluacion>() {
        @Override
        public Evaluacion createFromParcel(Parcel in) {
            return new Evaluacion(in);
        }

        @Override
        public Evaluacion[] newArray(int size) {
            return new Evaluacion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isDecimal() {
        return (hasmin || hasmax);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(obs);
        dest.writeString(observaciones);
        dest.writeDouble(min);
        dest.writeDouble(max);
        dest.writeInt((hasmin ? 1 : 0));
        dest.writeInt((hasmax ? 1 : 0));
        dest.writeString(info.toString());
    }

    /**
     * Returns the key's value as text, or an empty string when info is null, the key is absent or
     * its value is JSON null.
     */
    public String getValue(String key) {
        if(info != null && info.has(key) && !info.isNull(key)) {
            try {
                return info.getString(key);
            }catch (JSONException ex){}
        }

        return "";
    }

    /**
     * Returns the Value entry as an int, or -1 when it is absent, null or cannot be read as an
     * int.
     */
    public int getState() {
        if(info != null && info.has(kStatus) && !info.isNull(kStatus)) {
            try {
                return info.getInt(kStatus);
            } catch (JSONException ex) {}
        }

        return -1;
    }

    public void setState(int value) {
        try {
            info.put(kStatus, value);
            info.put(kStatus2, value);
        }catch (JSONException ex) {}
    }

    /**
     * Putting null removes each key, so afterwards getState returns -1 and isworked returns false.
     */
    public void removeState() {
        try {
            info.put(kStatus, null);
            info.put(kStatus2, null);
        }catch (JSONException ex) {}
    }

    public void setValue(String key, double value) {
        try {
            info.put(key, value);
        }catch (JSONException ex) {}
    }

    public void setValue(String key, String value) {
        try {
            info.put(key, value);
        }catch (JSONException ex) {}
    }

    /**
     * An evaluation counts as worked when info holds a non-null Value, for decimal and non-decimal
     * evaluations alike; AccionMaquina.checkcompleteds relies on this.
     */
    public boolean isworked() {
        return (isDecimal() ? (info.has(kStatus) && !info.isNull(kStatus)) : (info.has(kStatus) && !info.isNull(kStatus)));
    }

    /**
     * Builds "name: value" from the Value entry: a name of Temp with a Value of 12.5 gives "Temp:
     * 12.5", and with no Value the text ends after the colon and space.
     */
    public String resumen() {
        String retorno = "";
        try {
            retorno = isDecimal() ? name + ": " + (info.has(kStatus) && !info.isNull(kStatus) ? info.getString(kStatus) : "") : name + ": " + (info.has(kStatus) && !info.isNull(kStatus) ? info.getString(kStatus) : "");
        }catch (JSONException ex){

        }

        return retorno;
    }
}
