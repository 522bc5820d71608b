/*
 * Holds a machine's code, name, reference, model and serial number, together with its list of
 * AccionMaquina entries. The model and serial number start empty and are filled in by completeInfo
 * from a definition object. Each addAction call appends a new action built from the parte JSON and
 * the action JSON. The machine is Parcelable, and its actions are written as a typed list.
 */
package com.ixtavan.aqtask.model.entitites;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que alamcena informacion de una maquina
 */

public class Maquina implements Parcelable {
    public int code;
    public String name, referencia, modelo, serie;
    public ArrayList<AccionMaquina> acciones;

    public Maquina(int code, String name, String referencia) {
        this.code = code;
        this.name = name;
        this.referencia = referencia;
        this.modelo = "";
        this.serie = "";

        acciones = new ArrayList<AccionMaquina>();
    }

    /**
     * Must read in the order writeToParcel writes; the actions are rebuilt through
     * AccionMaquina.CREATOR.
     */
    protected Maquina(Parcel in) {
        code = in.readInt();
        name = in.readString();
        referencia = in.readString();
        modelo = in.readString();
        serie = in.readString();
        acciones = in.createTypedArrayList(AccionMaquina.CREATOR);
    }

    public static final Creator<Maquina> CREATOR = new Creator<Maquina>() {
        @Override
        public Maquina createFromParcel(Parcel in) {
            return new Maquina(in);
        }

        @Override
        public Maquina[] newArray(int size) {
            return new Maquina[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Shows the code and name, so a code of 12 with the name Pump gives "12 - Pump".
     */
    @Override
    public String toString( ){
        return code + " - " + name;
    }

    /**
     * Overwrites the model and serial number only when def holds non-null values for them, so an
     * absent key keeps the current value.
     */
    public void completeInfo(JSONObject def) {
        if(def.has("modelo") && !def.isNull("modelo")) {
            try {
                modelo = def.getString("modelo");
            }catch (JSONException ex){}
        }

        if(def.has("serie") && !def.isNull("serie")) {
            try {
                serie = def.getString("serie");
            }catch (JSONException ex){}
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(name);
        dest.writeString(referencia);
        dest.writeString(modelo);
        dest.writeString(serie);
        dest.writeTypedList(acciones);
    }

    /**
     * The positions are passed through unchanged to the new action, which stores them.
     */
    public void addAction(JSONObject parte, JSONObject action, int posTeam, int posEmployee, int posActionParent) {
        acciones.add(new AccionMaquina(parte, action, posTeam, posEmployee, posActionParent));
    }
}
