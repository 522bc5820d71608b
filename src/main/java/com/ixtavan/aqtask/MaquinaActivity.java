/*
 * Edits a machine's data sheet and its characteristics. Three GET requests run in sequence, each
 * started from the previous one's success or error callback. The first fetches the fixed sheet
 * fields (tipo 0 rows). The second fetches the machine's own characteristics (tipo 1 rows with
 * ids). The third fetches the catalogue of characteristic codes and names, which is handed to
 * MaquinaAdapter. Only then is the adapter built. save and remove walk the items list one request
 * at a time, moving on only after the server replies with r equal to 1.
 */
package com.ixtavan.aqtask;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.adapters.MaquinaAdapter;
import com.ixtavan.aqtask.model.entitites.ItemMaquinaAdapter;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaquinaActivity extends BaseActivity {
    /**
     * names and values are parallel arrays: index i pairs a label resource with a JSON key. For
     * example, i = 6 labels the "NumSerie" field with R.string.serie. Both arrays must keep the
     * same length and order, because the loop runs over names.length and indexes values with the
     * same i.
     */
    private final int[] names = {
      R.string.name,
      R.string.proyecto,
      R.string.gama,
      R.string.marca,
      R.string.modelo,
      R.string.ref,
      R.string.serie,
      R.string.fechaant,
      R.string.fechafingan,
      R.string.fechaaltomto,
      R.string.fechaaltomtolim
    };
    private final String[] values = {
        "Nombre",
        "Proyecto",
        "Gama",
        "Marca",
        "Modelo",
        "Referencia",
        "NumSerie",
        "FechaAntiguedad",
        "FechaFinGarantia",
        "FechaAltaMto",
        "FechaLimiteMto"
    };
    private RecyclerView recyclerView;
    private ArrayList<ItemMaquinaAdapter> items;
    private MaquinaAdapter adapter;
    /**
     * True while no row is checked. The shared button then adds a row; otherwise it removes the
     * checked rows.
     */
    private boolean statustoadd;
private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maquina);
        statustoadd = true;
        // The launching intent must carry the machine id under "id". Every request below appends
        // it.
        id = getIntent().getExtras().getString("id");
        recyclerView = findViewById(R.id.list);
        items = new ArrayList<>();
        findViewById(R.id.addorremove).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // The adapter is null until the third request has finished, so taps before then do
                // nothing.
                if(adapter != null){
                if(statustoadd)
                adapter.addItem();
                else
                remove(0);
                }

            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                save(0);
            }
        });
        findViewById(R.id.volver).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                onBackPressed();
            }
        });
        searchFicha();
    }

    private void searchFicha(){
        Ajax.get(this, "aliquo/aq_maquina_ficha?maq=" + id, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response){
                if(response.has("l")){
                    try{
                        // Only the first element of "l" is read.
                        JSONObject obj = response.getJSONArray("l").getJSONObject(0);
                        for(int i = 0; i < names.length;i++){
                            String value = values[i];
                            // Keys that are missing or JSON null are skipped, so the sheet lists
                            // only the fields present. These rows are tipo 0 with a null id. A
                            // parse error keeps the rows already added and still moves on.
                            if(obj.has(value) && !obj.isNull(value))
                            items.add(new ItemMaquinaAdapter(0,null,getResources().getString(names[i]),obj.getString(value)));
                        }
                    }
                    catch (JSONException e){}
                }
                // Called from both callbacks, so a failed sheet request still goes on to load
                // characteristics.
                searchcaracteristicasmaq();
            }

            @Override
            public void onerror(int e){
                searchcaracteristicasmaq();
            }
        });
    }

    private void searchcaracteristicasmaq(){
        Ajax.get(this, "aliquo/aqtask_carateristicas_maquina?maq=" + id, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response){
                if(response.has("l")){
                    try{
                        JSONArray array = response.getJSONArray("l");
                     for(int i = 0; i < array.length();i++){
                         JSONObject object = array.getJSONObject(i);
                         // tipo 1 rows carry the server id, the code "c" and the value "v". They
                         // are the only rows that save and remove send to the server. If one
                         // element lacks a key, getString throws and the rest of the array is
                         // skipped.
                         items.add(new ItemMaquinaAdapter(1,object.getString("id"),object.getString("c"),object.getString("v")));
                     }
                        }
                    catch (JSONException e){}
                }
                searchcaracteristicas();
            }

            @Override
            public void onerror(int e){
                searchcaracteristicas();
            }
        });
    }

    private void searchcaracteristicas(){
        Ajax.get(this, "aliquo/aqtask_caracteristicas", new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response){
                // Both arrays stay null when "l" is absent, and the adapter is then built with
                // null arrays.
                String[] codes = null;
                String[] names = null;
                if(response.has("l")){
                    try{
                        JSONArray array = response.getJSONArray("l");
                        // Slot i of codes and names comes from element i. A JSON null "c" or "n"
                        // leaves that slot null.
                        codes = new String[array.length()];
                        names = new String[array.length()];
                        for(int i = 0; i < array.length();i++){
                            JSONObject object = array.getJSONObject(i);
                            if(!object.isNull("c"))
                            codes[i] = object.getString("c");
                            if(!object.isNull("n"))
                            names[i] = object.getString("n");
                        }
                    }
                    catch (JSONException e){}
                }
                installadapter(codes,names);
            }

            @Override
            public void onerror(int e){
                installadapter(null,null);
            }
        });
    }

    private void installadapter(String[] codes,String[] names){
        adapter = new MaquinaAdapter(MaquinaActivity.this,
            items,
            codes,
                names,
                new MaquinaAdapter.Events() {
                    @Override
                    public synchronized void oncheck() {
                        // Runs each time the adapter reports a change of a check box, keeping the
                        // button label in step with the selection.
                        checkstatusaddorremove();
                    }
                });
        recyclerView.setLayoutManager(new LinearLayoutManager(MaquinaActivity.this));
        recyclerView.setAdapter(adapter);
    }

    private void checkstatusaddorremove(){
        statustoadd = !hasSelection();
        ((AppCompatButton)findViewById(R.id.addorremove)).setText(getResources().getString(statustoadd ? R.string.add : R.string.remove));

    }

    /**
     * Sends tipo 1 rows one by one and recurses on index + 1 only after the server confirms with r
     * equal to 1. The first failure shows a toast and stops, leaving later rows unsent and the
     * screen open. Example: with items [tipo 0, new tipo 1, tipo 1 with id "7"], index 0 is
     * skipped, index 1 calls the add endpoint, index 2 calls update with &id=7, and index 3 shows
     * the success toast and finishes.
     */
    private void save(final int index){
        if(index < items.size()){
            final ItemMaquinaAdapter item = items.get(index);
            if(item.tipo == 1){
                // name and value are encoded on their own so that '&', '=' or '+' in them stay inside the parameter
                String params = "codmaquina=" + id + "&codcaracteristica=" + Uri.encode(item.name) + "&valor=" + Uri.encode(item.value);
                // A blank or null id marks a row never stored on the server, so it goes to the add
                // endpoint instead of update.
                boolean update = item.id != null && item.id.trim().length() > 0;
                if(update) params +="&id=" + item.id;
                // The allowed set keeps '&', '=' and '%', so the parameter separators and the
                // escapes already made above survive. Only other characters, such as a space in
                // the id, are escaped here.
                params = Uri.encode(params,"@#&=*+-_.,:!?()/~'%");

                Ajax.get(MaquinaActivity.this, "aliquo/" + (update ? "aqtask_update_caracteristica_maquina" : "aqtask_add_caracteristica_maquina") + "?" + params, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject response){
                        boolean ok = false;
                        try{
                            if(response.has("r") && response.getInt("r") == 1)
                            ok = true;
                        }
                        catch (JSONException e){}
                        if(ok) save(index + 1);
                        else Toast.makeText(MaquinaActivity.this,R.string.errc,Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onerror(int e){
                        Toast.makeText(MaquinaActivity.this,R.string.errc,Toast.LENGTH_LONG).show();
                    }
                });
            }
            else save(index + 1);
        }
        else{
            Toast.makeText(MaquinaActivity.this,R.string.updated,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Deletes checked tipo 1 rows. A row with an id is deleted on the server first; a row without
     * one was never saved and is only dropped locally. After a removal the same index is tried
     * again, because the next row has shifted into it. Example: with rows 0 and 1 checked,
     * remove(0) drops row 0, the old row 1 becomes row 0, and remove(0) runs again.
     */
    private void remove(final int index){
        if(index < items.size()){
            final ItemMaquinaAdapter item = items.get(index);
            // Unchecked rows and tipo 0 rows are stepped over.
            if(item.tipo == 1 && item.checked){
                if(item.id != null && item.id.trim().length() > 0){
                    RequestParams params = new RequestParams();
                    // The params are empty; the row id travels in the query string.
                    Ajax.post(MaquinaActivity.this, "aliquo/aqtask_delete_caracteristica_maq?id=" + item.id, params, new Ajax.Response() {
                        @Override
                        public void onresponse(JSONObject response){
                            boolean ok = false;
                            try{
                                if(response.has("r") && response.getInt("r") == 1)
                                ok = true;
                            }
                            catch (JSONException e){}
                            if(ok) {
                                items.remove(index);
                                remove(index);
                            }
                            else{
                                Toast.makeText(MaquinaActivity.this,R.string.errc,Toast.LENGTH_LONG).show();
                                // Rows removed before this one are already gone from items.
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onerror(int e){
                            Toast.makeText(MaquinaActivity.this,R.string.errc,Toast.LENGTH_LONG).show();
                            // Rows removed before the failure are already gone from items, so the
                            // list is refreshed to match.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else{
                    items.remove(index);
                    remove(index);
                }

            }
            else remove(index + 1);
        }
        else{
            // Reached only when the walk passes the end of the list without a failure.
            Toast.makeText(MaquinaActivity.this,R.string.updated,Toast.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
            // No checked row is left, so the button offers to add again.
            checkstatusaddorremove();
        }
    }

    /**
     * Stops at the first checked row it finds.
     */
    private boolean hasSelection(){
        boolean result = false;
        for(int i = 0;i < items.size();i++)
            if(items.get(i).checked) {
                result = true;
                break;
            }
            return result;
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation. Only a confirmed answer closes the screen, and any
        // unsaved edits are lost.
        Session.showConfirm(this,R.string.questionsecureback, new Session.OnConfirm() {

            @Override
            public void response(boolean confirm) {
                if(confirm)
                MaquinaActivity.this.finish();
            }
        });

    }
}
