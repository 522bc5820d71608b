/*
 * Backs a list view with a JSON array, showing the "t" string of each element in its own inflated
 * text row.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtavan.aqtask.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsAdapter extends BaseAdapter {

    private JSONArray list;
    private LayoutInflater inflater;

    public DocumentsAdapter(Context context, JSONArray list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at position is not a JSON object.
        JSONObject obj=null;
        try {
            obj = list.getJSONObject(position);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the supplied view is not reused.
        TextView txt=(TextView)inflater.inflate(R.layout.rowtext,parent,false);
        try {
            JSONObject obj = list.getJSONObject(position);
            txt.setText(obj.getString("t"));
        } catch (JSONException e) {
        }
        return txt;
    }
}
