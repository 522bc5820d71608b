/*
 * Shows a set of tabbed pages supplied by HistParteAdapter, with the tab strip bound to the same
 * ViewPager. The Session.parte that is current when the screen opens is kept and put back when the
 * user leaves with back. Most OnEvents callbacks are empty here. goToParte opens FormActivity for
 * a chosen record, and configuration changes are passed on to the adapter so it can resize its
 * pages.
 */
package com.ixtavan.aqtask;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.ixtavan.aqtask.adapters.HistParteAdapter;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistParteActivity extends BaseActivity implements FragmentResizable.OnEvents {

    private JSONObject sessionparte;
    private HistParteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_histparte);
        // The snapshot is taken before any page runs, so onBackPressed can undo whatever
        // Session.parte is set to while browsing.
        sessionparte = Session.parte;
        adapter = new HistParteAdapter(getSupportFragmentManager(),this);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
    }

    @Override
    public void onmateriales(String query, Ajax.Response response) {}

    @Override
    public void onparte(int position, JSONObject obj, boolean allowed) {}

    @Override
    public void onservices(Ajax.Response response) {}

    @Override
    public void onservices(String query, Ajax.Response response) {}

    @Override
    public void onclip(boolean value) {}

    @Override
    public void showGallery(String code,JSONArray files) {}

    public void goToParte(JSONObject parte) {
        Intent intent = new Intent(this,FormActivity.class);
        // The record travels as JSON text because an Intent extra cannot hold a JSONObject
        // directly.
        intent.putExtra("parte",parte.toString());
        startActivity(intent);
    }

    @Override
    public void restartFragment() {}

    @Override
    public void onBackPressed() {
        // The restore must come before super, because super finishes the activity.
        Session.parte = sessionparte;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter is always built in onCreate, so it exists by the time a configuration change
        // arrives.
        adapter.resize();
    }
}
