/*
 * Hosts a child FragmentList for the table given by argument "i" and adds a search box above it;
 * table 0 also gets an add button and a multi-choice filter on "TipoParte". Each search text is
 * stored per table in the local "busquedas" table off the UI thread, then restored and reapplied
 * when the list reports it has loaded. Search text and filter choices combine into one row
 * predicate passed to list.filter. List events go through a forwarding listener to the one given
 * by setListListener. The add dialog fills project and client spinners once their data arrives,
 * then sends the chosen project to Partes.createType and opens the returned row.
 */
package com.ixtavan.aqtask.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.model.Project;
import com.ixtavan.aqtask.model.repositories.Collections;
import com.ixtavan.aqtask.model.repositories.Partes;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainList extends FragmentNotClippable{
    private LayoutInflater inflater;
    private View view;
    private FragmentList list;
    private FloatingActionButton bmenu;
    /**
     * Table id from argument "i": 0 shows the add button and filter, 13 switches the search to
     * machine fields, and it keys the saved search.
     */
    private int tableasoc;
    private FragmentList.OnListEvent listListener;
    private EditText editTextSearch;
    /**
     * Parallel to selectionsfilter: optionsfilter[i] is checked when selectionsfilter[i] is true.
     * These arrays and fieldfilter stay null until the filter dialog first opens, and the second
     * stage of filterText only runs once all three are set.
     */
    private CharSequence[] optionsfilter;
    private String fieldfilter;
    private boolean[] selectionsfilter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        selectionsfilter = null;
        // Arguments must be set before the fragment is added; getArguments() returning null would
        // throw here.
        tableasoc = getArguments().getInt("i");
        view = inflater.inflate(R.layout.fragment_main_list, container, false);
        if(tableasoc == 0){
            view.findViewById(R.id.add).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.add).setVisibility(View.GONE);
        }
        if(tableasoc == 0){
            configureFilter();
        }else{
            view.findViewById(R.id.filter).setVisibility(View.GONE);
        }
        configuremenu();
        // The child list gets the same arguments bundle, so it sees the same "i" and any other
        // keys the caller put in.
        list = new FragmentList();
        list.setArguments(getArguments());
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.table, list);
        // commitNowAllowingStateLoss does not throw if the activity state is already saved, but
        // the replace can then be lost on restore.
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        fragmentTransaction.commitNowAllowingStateLoss();
        // pone el listener para la busqueda
        editTextSearch = (EditText)view.findViewById(R.id.textsearch);
        // Each keystroke trims and lowercases the whole text, saves it, and refilters; for example
        // "  ABC " is saved and matched as "abc".
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //  comprueba el contenido del search para todos los campos
                String textsearch = s.toString().trim().toLowerCase();
                // guarda lo que se busca para restaurarlo despues
                saveTextSearch(textsearch);
                //filtra el texto
                filterText(textsearch);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The list's listener is replaced by this forwarder, so setListListener before
        // onCreateView only stores the outer listener, which is read when each event arrives.
        list.setListener(new FragmentList.OnListEvent () {
            @Override
            public void onSection(int tipo, JSONObject row, boolean allowed) {
                if(listListener != null) {
                    listListener.onSection(tipo,row, allowed);
                }
            }
            @Override
            public void onLoadTable() {
                // Restores the saved search before the outer listener hears of the load, so it
                // sees the list already filtered.
                loadPreviousSearch(editTextSearch);
                if(listListener != null) {
                    listListener.onLoadTable();
                }
            }
            @Override
            public void onchange(JSONArray list) {
                if(listListener != null) {
                    listListener.onchange(list);
                }
            }
            @Override
            public void onadd() {
                if(listListener != null) {
                    listListener.onadd();
                }
            }
        });
        return view;
    }

    private void configureFilter() {
        view.findViewById(R.id.filter).setVisibility(View.VISIBLE);
        view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUniqueOptionsFilter("TipoParte");
            }
        });
    }

    /**
     * The options are built only on the first call; later calls reuse them and ignore field, so
     * checks persist between openings. Values that first appear in the list after that are not
     * offered. For example, unique values {"Obra","Aviso"} sort to ["Aviso","Obra"], both checked
     * at first.
     */
    private void showUniqueOptionsFilter(String field) {
        if (selectionsfilter==null || optionsfilter == null || fieldfilter == null) {
            fieldfilter = field;
            List<String> c = list.getUniqueValues(field);
            optionsfilter = c.toArray(new CharSequence[c.size()]);
            Arrays.sort(optionsfilter);
            selectionsfilter = new boolean[optionsfilter.length];
            for(int i = 0; i< selectionsfilter.length;i++){
                selectionsfilter[i] = true;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog shows selectionsfilter as its initial state; each tap writes into that same
        // array and refilters at once with the current search text.
        builder.setMultiChoiceItems(optionsfilter, selectionsfilter, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                selectionsfilter[which] = isChecked;
                filterText(editTextSearch.getText().toString().trim().toLowerCase());
            }
        });
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        final AlertDialog dialog= builder.create();
        // Showing is posted to the UI thread, so this works even if called from another thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                    dialog.show();
            }
        });


    }

    /**
     * With an empty search no field is read, so rows missing a key still pass the text stage.
     * Otherwise a missing key throws and the row is hidden. Table 13 matches Nombre, Proyecto,
     * NumSerie, CodGama and Modelo; every other table matches num, tp, cte and direccion.
     */
    private void filterText(final String textsearch) {
        list.filter(new Filter() {
            @Override
            public boolean check(JSONObject row) {
                boolean isOk = true;
                try {
                    if(tableasoc == 13) {
                        isOk = textsearch.length() == 0 || row.getString("Nombre").toLowerCase().contains(textsearch)
                                || row.getString("Proyecto").toLowerCase().contains(textsearch)
                                || row.getString("NumSerie").toLowerCase().contains(textsearch)
                                || row.getString("CodGama").toLowerCase().contains(textsearch)
                                || row.getString("Modelo").toLowerCase().contains(textsearch);
                    }else{
                        isOk = textsearch.length() == 0 || row.getString("num").toLowerCase().contains(textsearch)
                                || row.getString("tp").toLowerCase().contains(textsearch)
                                || row.getString("cte").toLowerCase().contains(textsearch)
                                || row.getString("direccion").toLowerCase().contains(textsearch);
                    }
                } catch (JSONException | NullPointerException e) {
                    isOk = false;
                }
                // Second stage: the row's field value must contain at least one checked option.
                if(isOk && fieldfilter != null && optionsfilter != null &&  selectionsfilter != null){
                    try {
                        String v = row.getString(fieldfilter).toLowerCase();
                        // solo pasa si coincide con alguna opcion seleccionada
                        isOk = false;
                        // Matching is by substring, and the first checked option that matches
                        // wins. For example, value "aviso urgente" with "aviso" unchecked and
                        // "urgente" checked fails at i=0 and passes at i=1. A value that contains
                        // no option is hidden.
                        for (int i = 0; i < optionsfilter.length; i++) {
                            if (v.contains(optionsfilter[i].toString().toLowerCase())) {
                                if(selectionsfilter[i]) {
                                    isOk = true;
                                    break;
                                }else{
                                    isOk = false;
                                }
                            }
                        }
                    } catch (JSONException ignored) {
                        isOk = false;
                    }
                }
                return isOk;
            }
        });
    }

    /**
     * Runs on every text change, one background task per keystroke, so saves may finish out of
     * order.
     */
    private void saveTextSearch(final String textsearch){
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(
                    String... objs) {
                DataBase db = DataBase.getInstance(getActivity());
                // Single quotes are doubled so the text stays inside the SQL literal; "o'neil"
                // becomes 'o''neil'.
                String query = "REPLACE INTO busquedas(tabla, texto) VALUES ('"+tableasoc+"','"+objs[0].replace("'", "''")+"')";
                db.mod(query);
                return null;
            }
        }.execute(textsearch);
    }
    /**
     * onPostExecute runs on the UI thread. setText fires the TextWatcher, which saves and filters
     * again before the explicit filterText call. A null result, meaning no stored row, leaves the
     * box unchanged.
     */
    private void loadPreviousSearch(final EditText et) {
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(
                    Object... objs) {
                String t = null;
                DataBase db = DataBase.getInstance(getActivity());
                String query = "SELECT texto FROM busquedas WHERE tabla='"+tableasoc+"'";
                Cursor res  = db.get(query);
                if(res != null){
                    // If several rows match, the last one read wins.
                    while(res.moveToNext()  ) {
                        t = res.getString(0);
                    }
                    res.close();
                }
                return t;
            }
            public void onPostExecute(String textsearch) {
                if(textsearch != null) {
                    et.setText(textsearch);
                    //filtra el texto
                    filterText(textsearch);
                }
            }
        }.execute();
    }

    //-------------------MENU----------------

    private void configuremenu() {
        bmenu = (FloatingActionButton) view.findViewById(R.id.menu);
        // synchronized locks on this listener object, so it only serialises calls made on the same
        // instance.
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public synchronized void onClick(View view) {
                showAddDialog();
            }
        });

    }

    /**
     * Null-guarded because the list exists only after onCreateView.
     */
    private void showLoading() {
        if(list != null){
            list.showLoading();
        }
    }
    private void hideLoading() {
        if(list != null){
            list.hideLoading();
        }
    }

    /**
     * Does nothing before onCreateView has created the list.
     */
    private void showAddDialog() {
        if(list != null){
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            // 20dp is converted to pixels for the display density; at density 2.0 this gives 40px.
            int paddingint = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20,
                    getActivity().getResources().getDisplayMetrics()
            );
            final TextView labelpr = new TextView(getActivity());
            labelpr.setText(getActivity().getResources().getString(R.string.selproj));
            labelpr.setPadding(paddingint,0,0,0);
            layout.addView(labelpr);
            FrameLayout prframe = new FrameLayout(getActivity());
            prframe.setPadding(paddingint,paddingint,paddingint,paddingint);
            final SearchableSpinner spinnerpr = new SearchableSpinner(getActivity());
            spinnerpr.setTitle(getActivity().getResources().getString(R.string.selproj));
            spinnerpr.setPositiveButton(getActivity().getResources().getString(R.string.cerrar));
            prframe.addView(spinnerpr);
            layout.addView(prframe);
            final TextView labelcl = new TextView(getActivity());
            labelcl.setText(getActivity().getResources().getString(R.string.selcliente));
            labelcl.setPadding(paddingint,0,0,0);
            layout.addView(labelcl);
            FrameLayout clframe = new FrameLayout(getActivity());
            clframe.setPadding(paddingint,paddingint,paddingint,paddingint);
            final SearchableSpinner spinnercl = new SearchableSpinner(getActivity());
            spinnercl.setTitle(getActivity().getResources().getString(R.string.selcliente));
            spinnercl.setPositiveButton(getActivity().getResources().getString(R.string.cerrar));
            clframe.addView(spinnercl);
            layout.addView(clframe);
            FrameLayout detallesframe = new FrameLayout(getActivity());
            detallesframe.setPadding(paddingint,paddingint,paddingint,paddingint);
            final EditText detalles = new EditText(getActivity());
            detalles.setHint(getActivity().getResources().getString(R.string.detalleaviso));
            detallesframe.addView(detalles);
            layout.addView(detallesframe);
            // Shared by the spinner listeners and the OK handler. Selections change it in place,
            // and its state at the moment OK is pressed is what gets sent.
            final Project project = new Project();
            // The OK handler closes the dialog, shows the list's loading state and sends the
            // project, the details text and tableasoc. On success it opens the "p" object of the
            // response and ignores a response without it. On error it hides loading and shows an
            // alert.
            list.createDialog(getActivity().getString(R.string.add), layout, new DialogInterface.OnClickListener() {
                public synchronized void onClick(DialogInterface dialog, int which) {
                    //close diálogo
                    dialog.cancel();
                    showLoading();
                    Partes.createType(getActivity(), project, detalles.getText().toString(), tableasoc, new Ajax.Response() {
                        @Override
                        public void onresponse(JSONObject response) {
                            hideLoading();
                            try {
                                list.gotoinfo(response.getJSONObject("p"));
                            } catch (JSONException ignored) {
                            }
                        }

                        @Override
                        public void onerror(int err) {
                            hideLoading();
                            Session.showAlert(getActivity(), R.string.errs);
                        }
                    });
                }
            },null);
            // The spinners are filled asynchronously after the dialog exists. Until the data
            // arrives, project keeps its defaults.
            searchProjectsAndClientes(spinnerpr,spinnercl,project);

        }
    }

    private void searchProjects(final Spinner spinner, final Project project) {
        Collections.search(getActivity(), "proyectos", new Tables.onChange() {
            @Override
            public void onSearch(final JSONArray list) {
                String[] itemlist = new String[list.length()+1];
                itemlist[0] = "Ninguno";
                try {
                    for(int i = 0;i < list.length();i++){
                        itemlist[i+1]= list.getJSONObject(i).getString("n");
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,itemlist);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(0);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if(i > 0){
                                try {
                                    JSONObject selitem = list.getJSONObject(i-1);
                                    project.code = selitem.getString("c");
                                    project.cliente = selitem.getString("cl");
                                } catch (JSONException ignored) {
                                }
                            }else{
                                project.code = "";
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Selects the first client whose "c" equals code. The index in list is the spinner position
     * because the client spinner has no leading placeholder. With no match, the current selection
     * stays.
     */
    private void selectCliente(final Spinner spinner, final JSONArray list,final String code) {
        for(int i = 0;i < list.length();i++){
            try {
                JSONObject selitem = list.getJSONObject(i);
                if(selitem.getString("c").equals(code)) {
                    spinner.setSelection(i);
                    return;
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Expects listdata[0] to hold projects and listdata[1] to hold clients, each with "n" as the
     * label and "c" as the code; projects also carry "cl". Any JSONException aborts the whole fill
     * and leaves both spinners without adapters.
     */
    private void searchProjectsAndClientes(final Spinner spinner,final Spinner spinnerCl, final Project project) {
        Collections.search(getActivity(), "proyectosyclientes", new Tables.onChange() {
            @Override
            public void onSearch(final JSONArray listdata) {
                try {
                    final JSONArray listpr = listdata.getJSONArray(0);
                    final JSONArray listc = listdata.getJSONArray(1);
                    // pone en spiner proyectos
                    String[] itemlist = new String[listpr.length() + 1];
                    // The placeholder at position 0 shifts projects by one: spinner position 3
                    // reads listpr[2].
                    itemlist[0] = "Ninguno";
                    int myposition = 0;
                    for (int i = 0; i < listpr.length(); i++) {
                        itemlist[i + 1] = listpr.getJSONObject(i).getString("n");
                    }
                    // pone en spinner cliente
                    String[] itemlistcli = new String[listc.length()];
                    for (int i = 0; i < listc.length(); i++) {
                        JSONObject selitem = listc.getJSONObject(i);
                        itemlistcli[i] = selitem.getString("n");
                        if(i == 0) {
                            // Until the user picks something, the first client's code is the
                            // default cliente.
                            project.cliente = selitem.getString("c");
                        }
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemlist);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(myposition);
                    // Picking a project sets code and cliente and moves the client spinner to that
                    // client, whose own listener then sets cliente again from listc. Picking the
                    // placeholder clears code but keeps the last cliente.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i > 0) {
                                try {
                                    JSONObject selitem = listpr.getJSONObject(i - 1);
                                    project.code = selitem.getString("c");
                                    project.cliente = selitem.getString("cl");
                                    // selecciona cliente seleccionado
                                    selectCliente(spinnerCl, listc, project.cliente);
                                } catch (JSONException ignored) {
                                }
                            } else {
                                project.code = "";
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    ArrayAdapter<String> adaptercl = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemlistcli);
                    adaptercl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCl.setAdapter(adaptercl);
                    spinnerCl.setSelection(0);
                    // With no placeholder, position i reads listc[i] directly.
                    spinnerCl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                JSONObject selitem = listc.getJSONObject(i);
                                project.cliente = selitem.getString("c");
                            } catch (JSONException ignored) {
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }catch(JSONException ignored){
                }
            }
        });
    }

    /**
     * Called after onCreateView, this puts listListener directly on the list, replacing the
     * forwarder, so onLoadTable no longer restores the saved search.
     */
    public void setListListener(FragmentList.OnListEvent listListener) {
        this.listListener = listListener;
        if(list != null) list.setListener(listListener);
    }

    @Override
    public void onresize(int width, int height) {
    }
}
