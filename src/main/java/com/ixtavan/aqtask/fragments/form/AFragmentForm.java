/*
 * Abstract base for form pages that read and edit the parte kept in Session.parte. Field reads and
 * writes go to its "p" object through getString, getInt, getDate and setText. The Ext variants
 * work on the top level instead. Writes normally call listener.savestatus. readchilds wraps every
 * view of a page in ViewChildForm, so setEnabled can switch them all together. A flag set before
 * readchilds is stored and applied once the children are read. Date values of the form
 * "Date(millis)" become Calendars, which getFecha and getHora format for display.
 */
package com.ixtavan.aqtask.fragments.form;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.FragmentNotClippable;
import com.ixtavan.aqtask.model.entitites.ViewChildForm;
import com.ixtavan.aqtask.utils.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFragmentForm extends FragmentNotClippable implements IFragmentForm {
    /**
     * Receives set and savestatus calls; while it is null, setValue does nothing, but setText
     * still writes to the parte.
     */
    protected IFragmentForm.ParteInteraction listener;
    protected boolean isEnabled;
    /**
     * Null until readchilds runs; setEnabled skips it until then.
     */
    protected ArrayList<ViewChildForm> childs;
    protected FragmentForm parentForm;

    public void setParentForm(FragmentForm parentForm) {
        this.parentForm = parentForm;
    }

    public void setId(String id) { }


    /**
     * Rebuilds the list from scratch and reapplies the stored enabled flag, so a flag set earlier
     * takes effect on the new views.
     */
    protected void readchilds(View parentView)
    {
        childs = new ArrayList<>();
        completechilds(parentView);
        setEnabled(isEnabled);
    }

    private void completechilds(View parentView) {
        // The view with id iniciar and its whole subtree are left out, so setEnabled never
        // switches them.
        if (parentView.getId() != R.id.iniciar) {
            childs.add(new ViewChildForm(parentView));
            if (parentView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); i++) {
                    completechilds(((ViewGroup) parentView).getChildAt(i));
                }
            }
        }
    }


    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        if (childs != null) {
            for (int i = 0; i < childs.size(); i++) {
                childs.get(i).setEnabled(isEnabled);
            }
        }
    }

    /**
     * Returns the "p" object or null; every getter built on it falls back to its default when this
     * is null.
     */
    protected JSONObject getParte() {

        if (Session.parte != null && Session.parte.has("p") && !Session.parte.isNull("p")) {
            try {
                return Session.parte.getJSONObject("p");
            } catch (JSONException ignore) {
            }
        }
        return null;
    }

    /**
     * Reads a top-level key of Session.parte, giving "" when the key is absent or JSON null.
     */
    protected String getStringExt(String index) {
        if (Session.parte != null && Session.parte.has(index) && !Session.parte.isNull(index)) {
            try {
                return Session.parte.getString(index);
            } catch (JSONException ignore) {
            }
        }
        return "";
    }

    /**
     * The shown table lists the fixed rows first. A fixed row the table let the user remove is the
     * first one no longer in its place: it leaves fixed, and fixed is stored again under key.
     */
    protected static void dropremovedfixed(JSONArray shown, JSONArray fixed, String key) {
        // Entries are compared by reference, so shown must hold the same objects as fixed. For
        // example, fixed [A,B,C] against shown [A,C,...] differs at index 1, so B is removed and
        // [A,C] is stored. At most one entry goes; with no mismatch nothing is stored.
        for (int i = 0; i < fixed.length(); i++) {
            if (shown.opt(i) != fixed.opt(i)) {
                fixed.remove(i);
                try {
                    Session.parte.put(key, fixed);
                } catch (JSONException e) {
                }
                break;
            }
        }
    }

    /**
     * Only overwrites a key that already exists with a non-null value; a new key is never added,
     * unlike setText.
     */
    protected void setStringExt(String index, String value) {
        if (Session.parte != null && Session.parte.has(index) && !Session.parte.isNull(index)) {
            try {
                Session.parte.put(index, value);
                if (listener != null)
                    listener.savestatus();
            } catch (JSONException ignore) {
            }
        }
    }

    protected String getString(String index) {
        JSONObject parte = getParte();
        if (parte != null && parte.has(index) && !parte.isNull(index)) {
            try {
                return parte.getString(index);
            } catch (JSONException ignore) {
            }
        }
        return "";
    }

    /**
     * Returns -1 when "p" or the key is missing or null.
     */
    protected int getInt(String index) {
        JSONObject parte = getParte();
        if (parte != null && parte.has(index) && !parte.isNull(index)) {
            try {
                return parte.getInt(index);
            } catch (JSONException ignore) {
            }
        }
        return -1;
    }

    /**
     * Accepts "Date(millis)" strings, optionally with a "+hhmm" or "-hhmm" offset; any other value
     * gives null.
     */
    protected Calendar getDate(String index) {
        // A value without both "Date(" and ")" (including "") yields null.
        String date = getString(index);
        // The offset's sign follows the millis, whose own sign, if any, sits right after "(".
        int sign = Math.max(date.lastIndexOf("+"), date.lastIndexOf("-"));
        if (date.contains("Date(") && sign > date.indexOf("(") + 1) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(date.substring(date.indexOf("(") + 1, sign)));
            int hhmm = Integer.parseInt(date.substring(sign + 1, date.indexOf(")")));
            c.setTimeInMillis(c.getTimeInMillis() + (date.charAt(sign) == '-' ? -1 : 1) * (hhmm / 100 * 60 + hhmm % 100) * 60000L);
            return c;
        } else if (date.contains("Date(") && date.contains(")")) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(date.substring(date.indexOf("(") + 1, date.indexOf(")"))));
            return c;
        }
        return null;
    }

    /**
     * Formats in the device's default time zone and returns "" when the value does not parse.
     */
    protected String getFecha(String index) {
        Calendar date = getDate(index);
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(date.getTime());
        }
        return "";
    }

    protected String getHora(String index) {
        Calendar date = getDate(index);
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(date.getTime());
        }
        return "";
    }

    /**
     * Adds or overwrites the key in "p"; when there is no "p" object, nothing is written and no
     * save is requested.
     */
    protected void setText(String index, String text) {
        JSONObject parte = getParte();
        if (parte != null) {
            try {
                parte.put(index, text);
                if (listener != null)
                    listener.savestatus();
            } catch (JSONException e) {
                Log.e("exc json", e.toString());
            }
        }
    }

    /**
     * The watcher is attached before the field is filled. The initial setText therefore runs
     * through onTextChanged, writes the same value back and triggers saves. Each change calls
     * savestatus twice: once in setText and once here.
     */
    protected void configTextField(View v, int id, final String field) {
        EditText campo = (EditText) v.findViewById(id);
        campo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence editable, int i, int i1, int i2) {
                setText(field, editable.toString());
                if (listener != null)
                    listener.savestatus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        campo.setText(getString(field));
    }

    /**
     * Builds the start moment from the date part of StartDate and the hour and minute of
     * StartTime, with seconds set to zero. It returns true only when fechafin is strictly later.
     * Both values must parse, since a null Calendar here throws.
     */
    protected boolean checkfechafin(Calendar fechafin) {
        Calendar inio = getDate("StartDate");
        Calendar hora = getDate("StartTime");
        Calendar comparar = Calendar.getInstance();
        comparar.set(inio.get(Calendar.YEAR), inio.get(Calendar.MONTH), inio.get(Calendar.DAY_OF_MONTH), hora.get(Calendar.HOUR_OF_DAY), hora.get(Calendar.MINUTE), 0);

        return fechafin.getTimeInMillis() > comparar.getTimeInMillis();
    }

    public void setListener(IFragmentForm.ParteInteraction listener) {
        this.listener = listener;
    }

    /**
     * Forwards to the listener and requests a save; with no listener, the value is dropped.
     */
    public void setValue(String index, String value)
    {
        if(listener!=null)
        {
            listener.set(index,value);
            listener.savestatus();
        }
    }
    public void setValue(String index, int id, int type)
    {
        if(listener!=null)
        {
            listener.set(index,id,type);
            listener.savestatus();
        }
    }
    public void setValue(String index, int id, int type, int irow)
    {
        if(listener!=null)
        {
            listener.set(index,id,type,irow);
            listener.savestatus();
        }
    }
    /**
     * Default hooks: no row handling, no signature bitmap and no lists to clear.
     */
    public void addrow(String progid, JSONObject row, boolean fromscanner){}

    public Bitmap getfirma(){return null;}

    public void clearlists() {
    }
}
