/*
 * Lists the folders under "partes" as entries (arguments i=14, f=0). Each entry shows the folder's
 * name, file count and size in megabytes. On every resume a background scan walks each folder and
 * adds a "galseria" row for any file not yet recorded, then hands the result to the child list.
 * Tapping an entry opens GalleryParteActivity with that entry's id.
 */
package com.ixtavan.aqtask.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.GalleryParteActivity;
import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGaleriaPartes extends FragmentNotClippable {

    private View view;
    private FragmentList list;

    public FragmentGaleriaPartes() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_galeria_partes, container, false);

        defineList();

        resize();

        return view;
    }

    private void defineList() {
        list = new FragmentList();
        Bundle b = new Bundle();
        b.putInt("i", 14);
        b.putInt("f", 0);

        list.setArguments(b);


        list.setListener(new FragmentList.OnListEvent() {
            @Override
            public void onchange(JSONArray partes) {
            }

            @Override
            public void onLoadTable() {
            }

            @Override
            public void onadd() {

            }

            @Override
            public void onSection(int id, JSONObject object, boolean allowed) {
                Intent i = new Intent(getActivity(), GalleryParteActivity.class);
                try {
                    // If the entry has no "id", getString throws and no activity is started.
                    i.putExtra("id", object.getString("id"));
                    getActivity().startActivity(i);
                } catch (JSONException e) {
                }
            }
        });


        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.table, list);
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    @Override
    public void onresize(int width, int height) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescans on every resume, so files added while the fragment was away are counted and
        // recorded.
        searchpartes();
    }

    private void searchpartes() {
        // Taken here: the scan may still run after the user has left and the fragment is detached.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Object, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Object... objects) {
                JSONArray all = new JSONArray();
                File[] listdir = FileUtils.listDir("partes", context);
                DataBase db = DataBase.getInstance(context);
                for(int x=0; x<listdir.length; x++){
                    File dir = listdir[x];
                    // Folders that are empty, or whose listFiles returns null, are skipped and
                    // produce no entry.
                    if (dir.listFiles() != null && dir.listFiles().length > 0) {
                        long size_dir = FileUtils.folderSize(dir);
                        JSONObject parte = new JSONObject();
                        try{
                            // The folder name is the parte id used in both the table and the list.
                            String idp = dir.getName();
                            File[] files = dir.listFiles();
                            for(int i=0; i<files.length; i++){
                                File f = files[i];
                                String img = f.getName();

                                // file names are quoted into the SQL literal, so single quotes are doubled
                                Cursor c = db.get("SELECT im FROM galseria WHERE p='"+idp.replace("'", "''")+"' AND substr(im,-length('/"+img.replace("'", "''")+"'))='/"+img.replace("'", "''")+"'");
                                // Any matching row means the file is already recorded. The stored
                                // path must end in "/name", so a longer stored path still matches,
                                // but a file whose name only contains this one does not.
                                boolean recorded=false;
                                // A null cursor counts as not recorded, so a row is inserted.
                                if(c!=null) {
                                    while (c.moveToNext()) {
                                        recorded = true;
                                    }
                                    c.close();
                                }
                                if(!recorded)
                                {
                                    ContentValues cv = new ContentValues();
                                    cv.put("p", idp);
                                    cv.put("tp", 3);
                                    // The stored path ends in "/" plus the file name, which is
                                    // what the suffix query above looks for on later scans.
                                    cv.put("im", "partes/" + idp + "/" + img);
                                    cv.put("sended", 0);
                                    db.insert("galseria", cv);
                                }
                            }


                            parte.put("id", idp);
                            parte.put("len", "" + files.length);
                            // Bytes to megabytes, rounded up. For example, 1,572,864 bytes ×
                            // 1024⁻² = 1.5, which becomes 2. A folder of zero-byte files shows 0.
                            parte.put("mb", "" + ((long)Math.ceil(size_dir*Math.pow(1024, -2))));
                            all.put(parte);

                        } catch (JSONException e) {
                        }
                    }
                }
                db.close();
                return all;
            }

            @Override
            protected void onPostExecute(JSONArray partes) {
                // An empty result leaves whatever the list was already showing.
                if(list!=null && partes!=null && partes.length()>0){
                    list.setList(partes);
                }
            }
        }.execute();
    }
}
