package com.ixtavan.aqtask.fragments.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.FragmentList;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Services section of the form. Services loaded from the parte's "_srvs" are fixed and always
 * listed first; only the ones added here (servicios) can change, and a fixed one can only be
 * removed where the table allows it.
 */
public class FragmentObservaciones extends AFragmentForm {
    private FragmentList list;
    public JSONArray servicios = new JSONArray();
    private  JSONArray nomutableservicios = new JSONArray();
    public static FragmentObservaciones newInstance() {
        FragmentObservaciones observaciones = new FragmentObservaciones();

        Bundle args = new Bundle();
        observaciones.setArguments(args);

        return observaciones;
    }


    public void setlistmod(JSONArray lst)
    {
        servicios = new JSONArray();
        // A fixed service the table let the user remove leaves the fixed list and "_srvs" first.
        dropremovedfixed(lst, nomutableservicios, "_srvs");
        // lst holds the whole shown list, fixed services first, so the first
        // nomutableservicios.length() entries are skipped. With 2 fixed and 5 shown, indexes 2..4
        // are kept. Entries that are not JSON objects are dropped.
        for (int i = nomutableservicios.length(); i < lst.length(); i++) {
            try {
                servicios.put(lst.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Builds the shown list as fixed services followed by editable ones. setlistmod depends on
     * this order. list must already exist (initTable).
     */
    private void setlistshow()
    {
        JSONArray shows = new JSONArray();

        for (int i = 0; i < nomutableservicios.length(); i++) {
            try {
                shows.put(nomutableservicios.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        for (int i = 0; i < servicios.length(); i++) {
            try {
                shows.put(servicios.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        list.setList(shows);

    }

    public void setServicios(JSONArray lst)
    {
        // A new array is built, so later addrow calls do not grow the caller's array. The row
        // objects themselves are shared.
        servicios = new JSONArray();
        for (int i = 0; i < lst.length(); i++) {
            try {
                servicios.put(lst.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        setlistshow();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_observaciones, container, false);
        // Fixed services are taken before the table is created, so the first onLoadTable already
        // shows them.
        if (Session.parte != null && Session.parte.has("_srvs")) {
            try {
                nomutableservicios = Session.parte.getJSONArray("_srvs");
            } catch (JSONException e) {
            }
        }
        configTextField(v,R.id.desc,"WorkDetails");
        configTextField(v,R.id.observaciones,"ObservationsTechnical");
        initTable(v);
        readchilds(v);
        return v;
    }

    private void initTable(final View v)
    {
        list = new FragmentList();
        list.setListener(new FragmentList.OnListEvent() {
            @Override
            public void onadd() {

            }

            @Override
            public void onLoadTable() {
                setlistshow();
                if (listener != null)
                    listener.onload(FragmentObservaciones.this);
            }

            @Override
            public void onSection(int n, JSONObject section, boolean allowed) {

            }

            @Override
            public void onchange(JSONArray lst) {
                // The host only ever receives the editable services, never the fixed ones.
                setlistmod(lst);
                if (listener != null)
                    listener.onchangeservs(servicios);
            }
        });

        Bundle args = new Bundle();
        args.putString("search", getString("Id"));
        args.putInt("i", 3);
        args.putBoolean("nobottom",true);
        args.putBoolean("canremove",true);
        list.setArguments(args);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.tableresume, list);
        // The commit is allowed even after state was saved. It does not throw, but the change may
        // not survive a restore.
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        ft.commitNowAllowingStateLoss();

        v.findViewById(R.id.addservicio).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                if (parentForm != null) {
                    parentForm.selectservicespanel();
                }
            }
        });
    }

    @Override
    public void addrow(String progid, JSONObject row, boolean fromscanner) {
        // progid and fromscanner do not affect where the row goes: it is always appended to the
        // editable services.
        servicios.put(row);
        setlistshow();
        if (listener != null)
            listener.onchangeservs(servicios);
    }

  @Override
    public void clearlists() {
        servicios = new JSONArray();
        // Only added services are cleared. The fixed ones stay on screen.
        list.setList(nomutableservicios);
        if (listener != null)
            listener.onchangeservs(servicios);
    }

    @Override
    public void setInfo(JSONObject info) {

    }

    @Override
    public JSONObject getInfo() {
        return null;
    }

    @Override
    public void onresize(int w, int h) {

    }

    @Override
    public void onservice(JSONObject service) {
        // A service chosen in the services panel is added like a scanned row.
        addrow("",service,true);
    }
}
