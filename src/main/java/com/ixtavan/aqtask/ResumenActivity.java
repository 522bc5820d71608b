/*
 * Shows a read-only summary of a work report passed in the launching intent's extras as JSON text,
 * with an optional accept or cancel step. onCreate parses extra "p" into the shared parte field
 * and optional "mats" into materialesnuevos. It then calls initResumen to fill the header text
 * views and material rows, and initEvaluaciones to ask Maquinas for machines and draw one block
 * per machine with a checkbox per action. Field lookups go through getParte, getString and
 * getDate, which turn missing, null or unparseable values into "" or null, so those views are left
 * blank. The enviar button returns RESULT_OK and volver returns RESULT_CANCELED.
 */
package com.ixtavan.aqtask;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.ixtavan.aqtask.model.entitites.AccionMaquina;
import com.ixtavan.aqtask.model.entitites.Evaluacion;
import com.ixtavan.aqtask.model.entitites.Maquina;
import com.ixtavan.aqtask.model.repositories.Maquinas;
import com.ixtavan.aqtask.utils.Colors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumenActivity extends BaseActivity {

    /**
     * Extra materials from the "mats" extra, listed after the report's own "_mats"; stays null
     * when the extra is absent or not a JSON array.
     */
    private JSONArray materialesnuevos;
    /**
     * Outer JSON from extra "p"; "cl", "prj" and "_mats" are read from it directly, the other
     * fields from its nested "p" object.
     */
    private JSONObject parte;
    /**
     * Assigned in initEvaluaciones before Maquinas.list runs, because the load callback appends
     * machine views to it.
     */
    private LinearLayout evaluacionesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumen);
        Bundle b = getIntent().getExtras();
        // Without a "p" extra nothing is filled and no button listeners are set.
        if(b != null && b.containsKey("p")){
            if(b.containsKey("mats")){
                try {
                    // A malformed "mats" value is ignored, so only the report's own materials are
                    // listed.
                    materialesnuevos = new JSONArray(b.getString("mats"));
                } catch (JSONException ignored) {}
            }
            // If "p" fails to parse, parte stays null and neither initResumen nor initEvaluaciones
            // runs, but the buttons are still wired below.
            try {
                parte = new JSONObject(b.getString("p"));
                initResumen();
                initEvaluaciones();
            } catch (JSONException ignored) {}
            // When "nobuttons" is true the button bar is hidden, so the screen only displays the
            // report.
            if(b.containsKey("nobuttons") && b.getBoolean("nobuttons"))
                findViewById(R.id.pbuttons).setVisibility(View.GONE);
            else{
                findViewById(R.id.volver).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                findViewById(R.id.enviar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Returns the nested "p" object, or null when parte is null, the key is missing or JSON null,
     * or the value is not an object.
     */
    protected JSONObject getParte() {
        if(parte!= null && parte.has("p") && !parte.isNull("p"))
            try {
                return parte.getJSONObject("p");
            } catch (JSONException ignored) {}
        return null;
    }

    /**
     * Reads from the nested object and falls back to "", so setText never receives null.
     */
    private String getString(String param){
        JSONObject p = getParte();
        if(p!= null && p.has(param) && !p.isNull(param))
            try {
                return p.getString(param);
            } catch (JSONException ignored) {}
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    private Calendar getDate(String param){
        String fecha = getString(param);
        // Parses "Date(ms+hhmm)" or "Date(ms-hhmm)" text. The signed offset is added, so "+0100"
        // adds one hour, "-0530" takes off five and a half. Text without "Date(" gives null,
        // which callers show as "".
        int signo = Math.max(fecha.lastIndexOf("+"), fecha.lastIndexOf("-"));
        // The sign must sit at least two characters past "(", so text with no offset falls through
        // to the next branch; e.g. "Date(1500000000000+0100)" yields 1500000000000 ms, and then
        // 100 gives (1*60+0)*60000 = 3600000 ms added.
        if(fecha.contains("Date(") && signo > fecha.indexOf("(")+1){
            Calendar fechacreacion = Calendar.getInstance();
            // Calendar.getInstance uses the device's default time zone, and the formatters below
            // print in that zone too.
            fechacreacion.setTimeInMillis(Long.parseLong(fecha.substring(fecha.indexOf("(")+1, signo)));
            int offset = Integer.parseInt(fecha.substring(signo, fecha.indexOf(")")));
            fechacreacion.setTimeInMillis(fechacreacion.getTimeInMillis() + (offset/100*60 + offset%100)*60000L);
            return fechacreacion;
        } else if(fecha.contains("Date(") && fecha.contains(")")){
            Calendar fechacreacion = Calendar.getInstance();
            fechacreacion.setTimeInMillis(Long.parseLong(fecha.substring(fecha.indexOf("(")+1, fecha.indexOf(")"))));
            return fechacreacion;
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    protected String getFecha(String param){
        Calendar fecha = getDate(param);
        if(fecha != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(fecha.getTime());
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    protected String getHora(String param){
        Calendar fecha = getDate(param);
        if(fecha != null){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(fecha.getTime());
        }
        return "";
    }

    /**
     * Like getString but reads top-level keys of parte instead of the nested object.
     */
    private String getStringExt(String param){
        if(parte!= null && parte.has(param) && !parte.isNull(param))
            try {
                return parte.getString(param);
            } catch (JSONException ignored) {}
        return "";
    }

    private void initResumen() {
        ((TextView)findViewById(R.id.cliente)).setText(getStringExt("cl"));
        ((TextView)findViewById(R.id.fechaaviso)).setText(getFecha("NoticeDate"));
        ((TextView)findViewById(R.id.horaaviso)).setText(getHora("NoticeTime"));
        ((TextView)findViewById(R.id.proyecto)).setText(getStringExt("prj"));
        ((TextView)findViewById(R.id.detalleaviso)).setText(getString("NoticeDetails"));
        ((TextView)findViewById(R.id.desctrabajo)).setText(getString("Description"));
        ((TextView)findViewById(R.id.detalletrabajo)).setText(getString("WorkDetails"));
        ((TextView)findViewById(R.id.observaciones)).setText(getString("ObservationsTechnical"));
        ((TextView)findViewById(R.id.observacionesint)).setText(getString("Observations"));

        LinearLayout materiales = findViewById(R.id.materiales);
        // One try wraps the whole loop, so a missing "_mats" skips this list and a bad entry stops
        // the remaining ones; new materials below have a try per entry, so a bad one is just
        // skipped.
        try {
            JSONArray mats = parte.getJSONArray("_mats");
            for(int i =0; i < mats.length(); i ++){
                addmaterial(materiales, mats.getJSONObject(i));
            }
        } catch (JSONException ignored) {}
        if(materialesnuevos != null){
            for(int i =0; i < materialesnuevos.length(); i ++){
                try {
                    addmaterial(materiales, materialesnuevos.getJSONObject(i));
                } catch (JSONException ignored) {}
            }
        }
    }

    private void addmaterial(LinearLayout linearLayout, JSONObject material) {
        // Entries lacking "ca" or "n" are left out; a shown row reads "ca n", e.g. "3 Cable".
        if(material.has("ca") && material.has("n")){
            try {
                printRow(linearLayout, material.getString("ca")+" "+material.getString("n"));
            } catch (JSONException ignored) {}
        }
    }

    private void initEvaluaciones() {
        evaluacionesLayout = findViewById(R.id.evaluaciones);
        // The callback may get null, in which case nothing is drawn; colors are applied after
        // every machine view is added so they cover all of them.
        Maquinas.list(this, parte, new Maquinas.OnLoad() {
            @Override
            public void onmaquinas(ArrayList<Maquina> maquinas) {
               if(maquinas!=null){
                   for(int i =0 ; i< maquinas.size(); i++){
                       printMaquina(maquinas.get(i));
                   }
                   Colors.applyColorComponent(evaluacionesLayout, ResumenActivity.this);
               }
            }
        });
    }

    private void printMaquina(Maquina maquina) {
        // Inflated without a parent and attached to evaluacionesLayout only after all its action
        // rows are built.
        View maquinaview = LayoutInflater.from(this).inflate(R.layout.evaluacionresumen, null, false);
        ((TextView)maquinaview.findViewById(R.id.maquina)).setText(maquina.toString());
        LinearLayout layout = maquinaview.findViewById(R.id.evaluaciones);
        for(int i =0 ; i < maquina.acciones.size(); i++){
            printAccion(layout, maquina.acciones.get(i));
        }
        evaluacionesLayout.addView(maquinaview);
    }

    private void printAccion(LinearLayout linearLayout, AccionMaquina accion) {
        View accionview = LayoutInflater.from(this).inflate(R.layout.accionresumen, null, false);
        LinearLayout layout = accionview.findViewById(R.id.evaluaciones);
        // Counts evaluations reported as worked; the label becomes "description (worked-total)",
        // e.g. 2 of 5 gives "(2-5)".
        int worked = 0;
        for (int e = 0; e<accion.evaluaciones.size(); e++){
            Evaluacion evaluacion = accion.evaluaciones.get(e);
            if(evaluacion.isworked())
                worked++;
            printRow(layout, evaluacion.resumen());
        }
        AppCompatCheckBox checkBox = accionview.findViewById(R.id.accion);
        checkBox.setText(accion.descripcion+" ("+worked+"-"+accion.evaluaciones.size()+")");
        checkBox.setChecked(accion.isCompleted);
        // Completed actions get colorPrimaryDark text, and on API 21+ the same tint for both
        // checked states so the box color does not change with state.
        if(accion.isCompleted) {
            int color = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            checkBox.setTextColor(color);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                checkBox.setSupportButtonTintList(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{color, color}
                ));
            }
        }
        linearLayout.addView(accionview);
    }

    /**
     * Appends a plain TextView with default styling; used both for material rows and evaluation
     * summaries.
     */
    private void printRow(LinearLayout layout, String texto){
        TextView textView = new TextView(this);
        textView.setText(texto);
        layout.addView(textView);
    }

}
