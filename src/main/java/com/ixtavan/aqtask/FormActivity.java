/*
 * Shows one parte record in a single fragment, chosen by its type, from the JSON passed as extra
 * "parte". The activity keeps Session.parte on create and clears it when the fragment is opened.
 * It puts the kept value back on back press, so the screen that started it finds its own parte
 * again. The OnEvents callbacks other than the configuration change are left empty.
 */
package com.ixtavan.aqtask;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.fragments.FragmentEvaluacion;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.FragmentParte;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.fragments.OnParentResult;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends BaseActivity implements FragmentResizable.OnEvents {
    private FragmentForm fragment;
    private OnParentResult listener;
    /**
     * Session.parte as it stood on entry, restored by onBackPressed.
     */
    private JSONObject sessionparte;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionparte= Session.parte;
        setContentView(R.layout.activity_form);
        if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("parte")){
            try {
                // Malformed JSON is swallowed, leaving the screen without a fragment.
                JSONObject obj=new JSONObject(getIntent().getExtras().getString("parte"));
                gotoparte(0,obj,false);
            } catch (JSONException e) {

            }
        }
    }

    private void gotoparte(int position,JSONObject obj,boolean allowed){
        Log.e("info",obj.toString());
        fragment=null;
        try {
            // Type "A" or "E" gives the evaluation fragment and "P" the parte fragment. Any other
            // type, or a missing "t", falls through to the FragmentParte default below.
            switch (obj.getString("t")){

                case "A":
                case "E":
                    fragment=new FragmentEvaluacion();
                    break;
                case "P":
                    fragment=new FragmentParte();
                    break;

            }
        } catch (JSONException e) {

        }
        if(fragment==null)fragment=new FragmentParte();
        Bundle args=new Bundle();
        try {
            args.putString("id", obj.getString("num") );
            args.putBoolean("enabled", allowed);
            // A missing or JSON-null "_fm" passes an empty string. A missing "num" throws on the
            // first put, so "enabled" and "datetime" are then also left out of the bundle.
            args.putString("datetime",obj.has("_fm") && !obj.isNull("_fm")?obj.getString("_fm"):"");
        } catch (JSONException e) {

        }

        fragment.setArguments(args);
        if(fragment!=null){
            // Cleared once the fragment is chosen. onBackPressed restores the value kept at create
            // time.
            Session.parte=null;
            setFragment(Tables.getTitleItem(position,obj),fragment);
        }

    }

    private synchronized void setFragment(CharSequence title, FragmentResizable fragment){
        // The fragment is stored as the OnParentResult listener, so FragmentResizable has to be
        // one.
        listener=fragment;
        setTitle(title);
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction tx=fm.beginTransaction();
        tx.add(R.id.flContent,fragment);
        // add puts the fragment on top of anything already in flContent. commitAllowingStateLoss
        // lets the commit go through even after the activity state has been saved.
        tx.commitAllowingStateLoss();
    }

    @Override
    public void onservices(Ajax.Response response) {

    }

    @Override
    public void onservices(String query, Ajax.Response response) {

    }

    @Override
    public void showGallery(String title, JSONArray datas) {

    }

    @Override
    public void onmateriales(String query, Ajax.Response response) {

    }

    @Override
    public void onclip(boolean success) {

    }

    @Override
    public void restartFragment() {

    }

    @Override
    public void onparte(int position, JSONObject obj, boolean allowed) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the shown fragment recompute its layout for the new configuration.
        if(fragment!=null) fragment.resize();
    }

    @Override
    public void onBackPressed(){
        Session.parte=sessionparte;
        super.onBackPressed();
    }
}
