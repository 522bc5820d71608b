/*
 * Shows the photo gallery of the parte whose id arrives as extra "id", starting the fragment from
 * an empty array. The send button queues that parte's photos for upload and closes the screen.
 * sendfotos marks the parte's galseria rows with sendstatus 0 before asking Notifications to send,
 * so the sender finds them pending.
 */
package com.ixtavan.aqtask;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.fragments.FragmentGallery;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Notifications;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryParteActivity extends BaseActivity implements FragmentResizable.OnEvents{
    private FragmentGallery fragmentGallery;
    private String parte;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_parte);
        parte=getIntent().getStringExtra("id");
        fragmentGallery= FragmentGallery.newInstance(parte,new JSONArray(),true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace, instead of add, keeps a single gallery in layoutgal even if one is already
        // there.
        ft.replace(R.id.layoutgal, fragmentGallery);
        ft.commitAllowingStateLoss();
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                sendfotos();
            }
        });
    }

    private void sendfotos(){
        DataBase db= DataBase.getInstance(this);
        // The id is quoted by sqlEscapeString. For example, id 15 gives "where p='15'", and a null
        // id becomes the text 'null', which matches no real id.
        db.mod("update galseria set sendstatus=0 where p="+DatabaseUtils.sqlEscapeString(String.valueOf(parte)));
        db.close();
        Notifications.intentsend(this,parte);
        // Leaves straight after queuing; the upload is not awaited here.
        onBackPressed();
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
}
