/*
 * Wraps a JSONArray of rows taken from a response object's l field and accepted only when its r
 * field equals 1. It gives typed read and write access to a keyed value within a row, and the
 * methods without a position work on row 0. Dates are stored as text in the yyyy-MM-dd'T'HH:mm:ss
 * pattern and times as HH:mm:00.0000000, and the getters parse those forms back. An unreadable
 * date falls back to the current time, and text without a colon falls back to 00:00. The array is
 * parceled as its JSON string.
 */
package com.ixtavan.aqtask.model.entitites;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavan.aqtask.model.HoraM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase madre de las entidades Parte y Accion que contiene un JSONArray con la informacion de la entidad.
 */

public class JSONEntitiy implements Parcelable {
    public JSONArray info;

    public JSONEntitiy(JSONObject object) {
        info = new JSONArray();
        if(object != null) {
            try {
                // Any other r value, or a missing or unreadable l, leaves info as an empty array.
                if(object.has("r") && object.getInt("r") == 1) {
                    info = object.getJSONArray("l");
                }
            }catch (JSONException ex){}
        }
    }

    /**
     * If the string is not valid JSON or is null, info stays null; getRow copes with that by
     * returning an empty row.
     */
    protected JSONEntitiy(Parcel in) {
        try {
            info = new JSONArray(in.readString());
        }catch (JSONException ex){}catch (NullPointerException ex){

        }
    }

    public static final Creator<JSONEntitiy> CREATOR = new Creator<JSONEntitiy>() {
        @Override
        public JSONEntitiy createFromParcel(Parcel in) {
            return new JSONEntitiy(in);
        }

        @Override
        public JSONEntitiy[] newArray(int size) {
            return new JSONEntitiy[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(info.toString());
    }

    /**
     * Returns a new empty object when pos is past the end, the entry is not an object or the read
     * fails, so callers never receive null.
     */
    public JSONObject getRow(int pos) {
        JSONObject row = new JSONObject();
        if(info != null && pos < info.length()) {
            try {
                row = info.getJSONObject(pos);
            }catch (JSONException ex){}
        }

        return row;
    }

    public String get(int pos, String key) {
        String retorno = "";

        JSONObject info = getRow(pos);
        if(info != null && info.has(key)) {
            try {
                retorno = info.getString(key);
            }catch (JSONException ex){}
        }

        return retorno;
    }

    /**
     * Text that does not match the pattern gives the current date and time instead of an
     * exception; the parse ignores any text after the seconds, such as fractional digits.
     */
    public Calendar getFecha(int pos, String key) throws JSONException {
        String fecha = get(pos, key);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(fecha);
        } catch (ParseException e) {

        }
        Calendar c = Calendar.getInstance();
        if(d != null) {
            c.setTime(d);
        }

        return c;
    }

    /**
     * Reads hours and minutes from the first two colon-separated parts, so 08:30:00.0000000 gives
     * 8 and 30; text with fewer than two parts gives 0:00.
     */
    public HoraM getTime(int pos, String key) throws JSONException {
        String h = get(pos, key);
        String[] spl = h.split(":");
        HoraM hora = new HoraM(0, 0);
        if(spl.length > 1) {
            hora = new HoraM(getInt(spl[0]), getInt(spl[1]));
        }
        return hora;
    }

    public String get(String key) throws JSONException {
        return get(0, key);
    }

    public Calendar getFecha(String key) throws JSONException {
        String fecha = get(key);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(fecha);
        } catch (ParseException e) {

        }
        Calendar c = Calendar.getInstance();
        if(d != null) {
            c.setTime(d);
        }

        return c;
    }

    public HoraM getTime(String key) throws JSONException {
        String h = get(key);
        // Drops any date part before the T, so a value ending in T14:05:00 yields 14 and 5.
        String[] intentoT = h.split("T");
        h = (intentoT.length > 1 ? intentoT[1] : intentoT[0]);

        String[] spl = h.split(":");
        HoraM hora = new HoraM(0, 0);
        if(spl.length > 1) {
            hora = new HoraM(getInt(spl[0]), getInt(spl[1]));
        }
        return hora;
    }

    /**
     * Keeps only digits and dots before parsing; an empty result, or one that contains a dot,
     * makes parseInt throw NumberFormatException.
     */
    private int getInt(String hh) {
        return Integer.parseInt(hh.replaceAll("[^\\d.]", ""));
    }

    /**
     * An existing row is edited in place. Putting the row back at pos also stores a new row when
     * pos was past the end, and JSONArray fills any gap with nulls.
     */
    public void set(int pos, String key, String value) throws JSONException {
        JSONObject row = getRow(pos);
        row.put(key, value);
        info.put(pos, row);
    }

    /**
     * Zero-pads both parts to two digits, so 9 and 5 become 09:05:00.0000000, a form that getTime
     * reads back.
     */
    public void set(int pos, String key, int hh, int mm) throws JSONException {
        String h = hh + "";
        while (h.length() < 2) {
            h = "0" + h;
        }
        String m = mm + "";
        while(m.length() < 2) {
            m = "0" + m;
        }

        String mTime = h + ":" + m + ":00.0000000";

        set(pos, key, mTime);
    }

    /**
     * mmee is 1-based while Calendar months start at 0, hence the minus one. The time is midnight
     * in the default time zone, so month 3 and day 7 give text ending in -03-07T00:00:00.
     */
    public void set(int pos, String key, int aa, int mmee, int dd) throws JSONException {
        Calendar cal = Calendar.getInstance();
        cal.set(aa, mmee - 1, dd, 0, 0, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(cal.getTimeZone());
        String mDate = sdf.format(cal.getTime());

        set(pos, key, mDate);
    }

    public void set(String key, String value) throws JSONException {
        set(0, key, value);
    }

    public void set(String key, int hh, int mm) throws JSONException {
        String h = hh + "";
        while (h.length() < 2) {
            h = "0" + h;
        }
        String m = mm + "";
        while(m.length() < 2) {
            m = "0" + m;
        }

        String mTime = h + ":" + m + ":00.0000000";

        set(key, mTime);
    }

    public void set(String key, int aa, int mmee, int dd) throws JSONException {
        Calendar cal = Calendar.getInstance();
        cal.set(aa, mmee - 1, dd, 0, 0, 0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(cal.getTimeZone());
        String mDate = sdf.format(cal.getTime());

        set(key, mDate);
    }
}
