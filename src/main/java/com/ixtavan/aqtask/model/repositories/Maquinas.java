/*
 * Groups the actions of a work part by machine and edits single actions inside the part's JSON
 * tree. list walks the Teams, Employees and Actions nesting in a background task. It creates one
 * Maquina per distinct machine code, passes each action with its team, employee and action indexes
 * to that machine, and then asks the server for extra machine details before calling the listener.
 * updateAction and updateEval use the team, employee and action positions held by an AccionMaquina
 * to reach one action and change it in place. All three methods unwrap a non-null "p" object when
 * the part has one, so they walk the same tree.
 */
package com.ixtavan.aqtask.model.repositories;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixtavan.aqtask.model.entitites.AccionMaquina;
import com.ixtavan.aqtask.model.entitites.Maquina;
import com.ixtavan.aqtask.utils.Ajax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maquinas {
    public interface OnLoad{
        void onmaquinas(ArrayList<Maquina> maquinas);
    }

    public interface OnChange{
        void onupdate(boolean result);
    }

    /**
     * codtoind maps each machine code to its index in the list. It is filled in doInBackground and
     * read in completeInfo after onPostExecute, so the two never overlap. A null parte yields an
     * empty list, and the listener is called right away. The catch only covers reading "p" before
     * the task starts; if that read fails, no task runs and the listener is not called.
     */
    public static void list(final Context context, JSONObject parte, final OnLoad listener){

        final HashMap<Integer, Integer> codtoind = new HashMap<>();

        try {
            new AsyncTask<JSONObject, Void, ArrayList<Maquina>>(){
                @Override
                protected ArrayList<Maquina> doInBackground(JSONObject... partes) {
                    ArrayList<Maquina> result = new ArrayList<>();

                    // i, l and j are positions in the lists built by getchilds at each level.
                    // Because updateAction and updateEval build the same filtered lists, the
                    // positions stay valid there as long as the tree is not restructured.
                    List<JSONObject> teams = getchilds(partes[0], "Teams");
                    for(int i = 0; i < teams.size(); i++){
                        List<JSONObject> employees = getchilds(teams.get(i), "Employees");
                        for(int l = 0; l < employees.size(); l++){
                            List<JSONObject> actions = getchilds(employees.get(l), "Actions");
                            for(int j = 0; j < actions.size(); j++){
                                addMaquina(parte, actions.get(j), i, l, j, result, codtoind);
                            }
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<Maquina> ms) {
                    completeInfo(context, ms, codtoind, listener);
                }
            }.execute((parte!=null && parte.has("p")&&!parte.isNull("p")? parte.getJSONObject("p") : parte));
        }
        catch (JSONException ignored){}
    }

    /**
     * Sets Completed and Observations on the addressed action. The result is false when a position
     * is past the end of its list or a put throws.
     */
    public static void updateAction(JSONObject parte, AccionMaquina accion, final OnChange listener){
         try{
            new AsyncTask<JSONObject, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(JSONObject... partes) {
                    int inds[] = new int[]{accion.posTeam, accion.posEmployee, accion.posActionParent};

                    List<JSONObject> teams = getchilds(partes[0], "Teams");
                    // Each level is entered only if the previous index was in range. For example,
                    // with two teams and posTeam 2, result is false and nothing is written.
                    boolean result = inds[0]<teams.size();
                    if(result) {
                        List<JSONObject> employees = getchilds(teams.get(inds[0]), "Employees");
                        result = inds[1]<employees.size();
                        if(result) {
                            List<JSONObject> actions = getchilds(employees.get(inds[1]), "Actions");
                            result = inds[2]<actions.size();
                            if(result) {
                                try {
                                    actions.get(inds[2]).put("Completed", accion.isCompleted);
                                    actions.get(inds[2]).put("Observations", accion.observaciones);
                                }
                                catch (JSONException e){
                                    result = false;
                                }
                            }
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    listener.onupdate(res);
                }
            }.execute((parte!=null && parte.has("p")&&!parte.isNull("p")? parte.getJSONObject("p") : parte));
        }
        catch (JSONException ignored){}
    }

    /**
     * Puts one field into the evaluation at posEval in the action's "Evaluations" array. A missing
     * array, or a posEval outside it, throws JSONException, which becomes false.
     */
    public static void updateEval(JSONObject parte, AccionMaquina accion, final int posEval, final String field, final Object value, final OnChange listener){
        try{
            new AsyncTask<JSONObject, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(JSONObject... partes) {
                    int inds[] = new int[]{accion.posTeam, accion.posEmployee, accion.posActionParent};

                    List<JSONObject> teams = getchilds(partes[0], "Teams");
                    boolean result = inds[0]<teams.size();
                    if(result) {
                        List<JSONObject> employees = getchilds(teams.get(inds[0]), "Employees");
                        result = inds[1]<employees.size();
                        if(result) {
                            List<JSONObject> actions = getchilds(employees.get(inds[1]), "Actions");
                            result = inds[2]<actions.size();
                            if(result) {
                                try {
                                    actions.get(inds[2]).getJSONArray("Evaluations").getJSONObject(posEval).put(field, value);
                                }
                                catch (JSONException e){
                                    result = false;
                                }
                            }
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    listener.onupdate(res);
                }
            }.execute((parte!=null && parte.has("p")&&!parte.isNull("p")? parte.getJSONObject("p") : parte));
        }
        catch (JSONException ignored){}
    }

    /**
     * Returns the object entries of an array field. It returns an empty list when parent is null
     * or the field is missing, null or not an array. Non-object entries are skipped, so positions
     * count objects only: [{}, 5, {}] yields two items, at 0 and 1.
     */
    private static List<JSONObject> getchilds(JSONObject parent, String field){
        ArrayList<JSONObject> result = new ArrayList<>();

        if(parent!=null && parent.has(field) && !parent.isNull(field)){
            JSONArray array = null;
            try{
                array = parent.getJSONArray(field);
            }
            catch (JSONException ignored){

            }
            if(array!=null){
                for(int i = 0; i < array.length(); i++){
                    try{
                        result.add(array.getJSONObject(i));
                    }
                    catch (JSONException ignored){}
                }
            }
        }
        return result;
    }

    /**
     * A missing or unreadable code becomes 0, and a missing name or reference becomes "". So all
     * actions without a code share one machine with code 0. The first action seen for a code
     * supplies the machine's name and reference; later actions with the same code are only added
     * to it.
     */
    private static void addMaquina(JSONObject info, JSONObject actionInfo, int indTeam, int indEmployee, int indAction, ArrayList<Maquina> maquinas, HashMap<Integer, Integer> codtoind){
        int codigomaquina = 0;
        if(actionInfo.has("MachineCode") && !actionInfo.isNull("MachineCode")){
            try {
                codigomaquina = actionInfo.getInt("MachineCode");
            }catch (JSONException ignored){}
        }

        String nombremaquina = "";
        if(actionInfo.has("MachineName") && !actionInfo.isNull("MachineName")){
            try {
                nombremaquina = actionInfo.getString("MachineName");
            }catch (JSONException ignored){}
        }

        String referencia = "";
        if(actionInfo.has("MachineReference") && !actionInfo.isNull("MachineReference")){
            try {
                referencia = actionInfo.getString("MachineReference");
            }catch (JSONException ignored){}
        }

        if(codtoind.containsKey(codigomaquina)){
            Maquina maquina = maquinas.get(codtoind.get(codigomaquina));
            maquina.addAction(info, actionInfo, indTeam, indEmployee, indAction);
        }
        else{
            // The list size, read before the add, is exactly the index the new machine receives.
            codtoind.put(codigomaquina, maquinas.size());
            Maquina maquina = new Maquina(codigomaquina, nombremaquina, referencia);
            maquina.addAction(info, actionInfo, indTeam, indEmployee, indAction);
            maquinas.add(maquina);
        }
    }

    /**
     * Sends the machine codes joined by commas, so codes 12 and 40 become "ids=12,40". When the
     * list is empty, no request is made. The listener is called on success, on a JSON failure and
     * on an HTTP error, each time with whatever details were applied.
     */
    private static void completeInfo(Context context, final ArrayList<Maquina> maquinas, final HashMap<Integer, Integer> codtoind, final OnLoad listener){
        if(maquinas.size()>0){
            String ids[] = new String[maquinas.size()];
            for(int i = 0; i < maquinas.size(); i++)ids[i] = "" + maquinas.get(i).code;
            Ajax.get(context, "aliquo/aq_filter_maquinas?ids=" + TextUtils.join(",", ids), new Ajax.Response() {
                @Override
                public void onresponse(JSONObject json) {
                    try{
                        // Details are applied only when "r" is 1 and "l" is present. A
                        // JSONException partway through stops the loop but keeps the machines
                        // already completed.
                        if(json.has("r") && json.getInt("r")==1 && json.has("l")){
                            JSONArray array = json.getJSONArray("l");
                            for(int i = 0; i < array.length(); i++){
                                JSONObject info = array.getJSONObject(i);
                                if(info.has("id") && !info.isNull("id")){
                                    // The returned "id" is used as a machine code to find the list
                                    // index through codtoind.
                                    maquinas.get(codtoind.get(info.getInt("id"))).completeInfo(info);
                                }
                            }
                        }
                    }catch (JSONException ignored){}
                    listener.onmaquinas(maquinas);
                }

                @Override
                public void onerror(int code) {
                    listener.onmaquinas(maquinas);
                }
            });
        }
        else
            listener.onmaquinas(maquinas);
    }
}
