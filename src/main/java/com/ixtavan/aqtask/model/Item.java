/*
 * Describes one displayed field of a JSON record: the key to read, a name int, a weight, and a
 * tipo that selects how getText turns the value into text. stateToColor turns that text into
 * background and tint colors, using Session.preferences when present. onaction forwards to an
 * optional Listener. Only field, name, weight and tipo go through the Parcel, so estados and
 * listener come back null after unparceling.
 */
package com.ixtavan.aqtask.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavan.aqtask.utils.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Parcelable {
    /**
     * The negative constants are the tipo values that getText switches on.
     */
    public static final int SIMPLE = -1;
    public static final int IMAGE = -2;
    public static final int CHECK = -3;
    public static final int FLOAT = -4;
    public static final int DATE = -5;
    public static final int STATE = -6;
    public static final int TIPO_STATE = -7;
    public static final int NO_TITLE_LIST = -8;
    public static final int SIMPLE_ROW = -9;
    public static final int ACTION = -10;
    public static final int DATE_HOUR = -11;

    public static final int SHORT = 1;
    public static final int MEDIUM = 3;
    public static final int LONG = 5;
    public static final int XL = 7;
    public String field;
    public int name;
    public int weight;
    public int tipo;
    public State estados[];
    public Listener listener;
    public Item(String field, int name, int weight, int tipo) {
        this.field = field;
        this.name = name;
        this.weight = weight;
        this.tipo = tipo;
        this.estados = null;
        this.listener = null;
    }

    public Item(String field, int name, int weight, int tipo, State estados[]) {
        this.field = field;
        this.name = name;
        this.weight = weight;
        this.tipo = tipo;
        this.estados = estados;
        this.listener = null;
    }
    public Item(String field, int name, int weight, int tipo, Listener listener) {
        this.field = field;
        this.name = name;
        this.weight = weight;
        this.tipo = tipo;
        this.estados = null;
        this.listener = listener;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Reads in the same order that writeToParcel writes: field, name, weight, tipo.
     */
    protected Item(Parcel in) {
        field = in.readString();
        name = in.readInt();
        weight = in.readInt();
        tipo = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(field);
        dest.writeInt(name);
        dest.writeInt(weight);
        dest.writeInt(tipo);
    }

    public String getText(JSONObject js) {
        String r = "";
        try {
            // A missing key, or a value whose string form trims to "null", skips the switch and
            // returns "". A tipo not listed below also returns "".
            if(js.has(field) && (js.get(field) != null) && !js.getString(field).trim().equals("null")) {
                switch (tipo) {
                    case SIMPLE:
                    case SIMPLE_ROW:
                    case NO_TITLE_LIST:
                    case STATE:
                    case TIPO_STATE:
                    case ACTION:
                        r = js.getString(field);
                        break;
                    case IMAGE:
                        r = js.getString(field);
                        break;
                    case CHECK:
                        // A value that cannot be read as a boolean throws JSONException, which the
                        // outer catch turns into "".
                        r = js.getBoolean(field) ? "SI" : "NO";
                        break;
                    case FLOAT:
                        // Formats with two decimals in the default locale, so 3.14159 becomes
                        // "3.14", or "3,14" where the locale uses a comma.
                        r = String.format("%.2f",js.getDouble(field));
                        break;
                    case DATE:
                        // Parses a "yyyy-MM-dd'T'HH:mm:ss" string. On a parse failure the break
                        // leaves the switch with r still "".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date fecha;
                        try {
                            fecha = sdf.parse(js.getString(field));
                        } catch (ParseException e) {
                            fecha = null;
                            break;
                        }
                        if (fecha == null) {
                            break;
                        }
                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                        r = sdf.format(fecha);
                        // A result equal to 01/01/1900 is shown as empty.
                        if (r.equals("01/01/1900")) r = "";
                        break;

                    case DATE_HOUR:
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date fechaH;
                        try {
                            fechaH = sdf.parse(js.getString(field));
                        } catch (ParseException e) {
                            fechaH = null;
                            break;
                        }
                        if (fechaH == null) {
                            break;
                        }
                        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        r = sdf.format(fechaH);
                        // contains is used because the text also carries the time, so any time on
                        // that day is blanked.
                        if (r.contains("01/01/1900")) r = "";
                        break;
                }
            }
        } catch (JSONException e) {
            r = "";
        }
        return r;
    }

    /**
     * Unlike getText, returns the raw string without handling by tipo. A missing key gives "".
     */
    public String getStr(JSONObject js) {
        String r = "";
        try {
            r = js.getString(field);
        } catch (JSONException e) {
        }
        return r;
    }

    private String getColor(final String color, final String defecto)
    {
        // Uses defecto when there are no preferences or they return null for this color name.
        String cd = (Session.preferences != null) ? Session.preferences.getColor(color) : null;
        if (null == cd) cd = defecto;
        return cd;
    }
    public int[] stateToColor(JSONObject js) {
        final String state =  getText(js);
        String c = "FFFFFF";
        if (Session.preferences == null || !Session.preferences.colorporgrado) {
            switch (state) {
                case "P":
                    c = getColor("red","c40a0a");
                    break;
                case "C":
                    c = getColor("green", "2ECC71");
                    break;
                case "I":
                    c = getColor("yellow", "F4D03F");
                    break;
                default:
            }
        } else {
            try {
                // In grade mode the color comes from coloresgrados, keyed by the record's "imp"
                // value. A missing key on either side leaves white.
                final String idgrado = js.getString("imp");
                if (Session.preferences.coloresgrados.containsKey(idgrado))
                    c = Session.preferences.coloresgrados.get(idgrado);
            } catch (JSONException e) {
            }
        }
        int colorbg = Color.parseColor("#" + c);
        // The "25" prefix forms #AARRGGBB with alpha 0x25, about 15% opaque, over the same RGB.
        // For example, F4D03F becomes "#25F4D03F". Both parses need c to be six hex digits.
        int colortint = Color.parseColor("#25" + c);
        return new int[]{colorbg, colortint};
    }

    public void onaction(final Context context, final int optid, final JSONObject js)
    {
        // Does nothing when the item was built without a Listener.
        if (listener != null) listener.onaction(context, optid, js);
    }



    /**
     * Callback for action items, given the context, the option id and the record.
     */
    public static interface Listener {
        public void onaction(final Context context, final int optid, final JSONObject js);
    }

}
