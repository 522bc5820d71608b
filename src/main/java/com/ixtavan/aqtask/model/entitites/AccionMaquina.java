/*
 * Builds one machine action from a parte JSON and its action JSON. The action's definition, looked
 * up in the parte by Code, gives the description and help text, while completion, observations and
 * evaluations come from the action itself. Each evaluation becomes an Evaluacion, and
 * checkcompleteds derives isCompleted from them once the evaluations have been read. The object
 * passes between Android components as a Parcelable, so the Parcel constructor reads the fields in
 * the same order that writeToParcel writes them.
 */
package com.ixtavan.aqtask.model.entitites;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavan.aqtask.utils.ParteUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para trabajar con acciones de maquina
 */

public class AccionMaquina implements Parcelable {
    public String descripcion;
    public boolean isCompleted;
    public String ayuda;
    public String observaciones;
    public ArrayList<Evaluacion> evaluaciones;
    public int posTeam;
    public int posEmployee;
    /**
     * The three pos values are the indexes handed in by the caller; this class only stores and
     * parcels them.
     */
    public int posActionParent;

    public AccionMaquina(JSONObject parte, JSONObject action, int posTeam, int posEmployee, int posActionParent) {
        //Inicializamos a valores vacios
        evaluaciones = new ArrayList<Evaluacion>();
        // A missing Code is looked up as an empty string; if the lookup throws, def stays null and
        // the description and help keep their defaults.
        JSONObject def = null;
        try {
            def = ParteUtils.getAction(parte, (action.has("Code") ? action.getString("Code") : ""));
        }catch (JSONException ex){}

        descripcion = "";
        if(def != null && def.has("n") && !def.isNull("n")) {
            try {
                descripcion = def.getString("n");
            }catch (JSONException e){}
        }

        isCompleted = false;
        if(action.has("Completed") && !action.isNull("Completed")) {
            try {
                isCompleted = action.getBoolean("Completed");
            }catch (JSONException ex){}
        }

        observaciones = "";
        if(action.has("Observations") && !action.isNull("Observations")) {
            try {
                observaciones = action.getString("Observations");
            }catch (JSONException e){}
        }

        // Unlike descripcion and observaciones, ayuda stays null rather than empty when the
        // definition has no d value.
        ayuda = null;
        if(def != null && def.has("d") && !def.isNull("d")) {
            try {
                ayuda = def.getString("d");
            }catch (JSONException ex){}
        }


        // If one evaluation fails to parse, the loop stops, but the evaluations already added are
        // kept.
        if(action.has("Evaluations") && !action.isNull("Evaluations")) {
            try {
                JSONArray evaluacionesJSON = action.getJSONArray("Evaluations");
                for(int i = 0; i < evaluacionesJSON.length(); i++) {
                    evaluaciones.add(new Evaluacion(parte, evaluacionesJSON.getJSONObject(i)));
                }
            } catch (JSONException e) {}

            // Replaces the Completed flag read above whenever at least one evaluation was parsed;
            // with an empty array the flag stands.
            checkcompleteds();
        }

        this.posTeam = posTeam;
        this.posEmployee = posEmployee;
        this.posActionParent = posActionParent;
    }

    /**
     * Must read in exactly the order writeToParcel writes; the evaluation list is rebuilt through
     * Evaluacion.CREATOR.
     */
    protected AccionMaquina(Parcel in) {
        descripcion = in.readString();
        isCompleted = in.readByte() != 0;
        ayuda = in.readString();
        observaciones = in.readString();
        posTeam = in.readInt();
        posEmployee = in.readInt();
        posActionParent = in.readInt();
        evaluaciones = in.createTypedArrayList(Evaluacion.CREATOR);
    }

    public static final Creator<AccionMaquina> CREATOR = new Creator<AccionMaquina>() {
        @Override
        public AccionMaquina createFromParcel(Parcel in) {
            return new AccionMaquina(in);
        }

        @Override
        public AccionMaquina[] newArray(int size) {
            return new AccionMaquina[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(descripcion);
        dest.writeByte((byte) (isCompleted ? 1 : 0));
        dest.writeString(ayuda);
        dest.writeString(observaciones);
        dest.writeInt(posTeam);
        dest.writeInt(posEmployee);
        dest.writeInt(posActionParent);
        dest.writeTypedList(evaluaciones);
    }

    /**
     * True when there are no evaluations; in that case completion is not derived from them and
     * isCompleted keeps its current value.
     */
    public boolean ischeckable() {
        return (evaluaciones == null || evaluaciones.size() == 0);
    }

    /**
     * With evaluations, the action counts as completed only if each one is worked. For three
     * evaluations where the second has no Value, the loop stops there and the method returns
     * false; otherwise it returns the flag unchanged.
     */
    public boolean checkcompleteds() {
        if(!ischeckable()) {
            isCompleted = true;
            for(int i = 0; i < evaluaciones.size(); i++) {
                if(!evaluaciones.get(i).isworked()) {
                    isCompleted = false;
                    break;
                }
            }
        }

        return isCompleted;
    }
}
