/*
 * Shows in a grid the images stored for one section of a parte. newInstance puts the parte id,
 * section number, the fs list and hasoptions into the arguments, and onCreateView reads them back.
 * initGallery reads the "im" value of every galseria row whose p and tp match, off the main
 * thread. Back on the main thread it hides the loading view, calls resize and sets a
 * GalleryAdapter on the names. The column count comes from the width passed to onresize.
 */
package com.ixtavan.aqtask.fragments.form;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.adapters.GalleryAdapter;
import com.ixtavan.aqtask.fragments.FragmentNotClippable;
import com.ixtavan.aqtask.utils.DataBase;

import java.util.ArrayList;

public class FragmentSectionGallery extends FragmentNotClippable {
    private String parte;
    private int section;
    private ArrayList<Integer> fs;
    private RecyclerView list;
    private View loading;
    private boolean hasoptions;

    public static FragmentSectionGallery newInstance(String parte,int section,ArrayList<Integer> fs,boolean hasoptions) {
        FragmentSectionGallery fragment = new FragmentSectionGallery();

        Bundle args = new Bundle();
        args.putString("p",parte);
        args.putInt("s",section);
        args.putIntegerArrayList("fs",fs);
        args.putBoolean("hasoptions",hasoptions);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // Read from the arguments so the values outlive the fragment being recreated. This needs
        // arguments set as newInstance does.
        parte = getArguments().getString("p");
        section = getArguments().getInt("s");
        fs = getArguments().getIntegerArrayList("fs");
        // Defaults to false when the argument is missing.
        hasoptions = getArguments().getBoolean("hasoptions",false);
        v.findViewById(R.id.titletop).setVisibility(View.GONE);
        v.findViewById(R.id.titlebottom).setVisibility(View.GONE);
        list = (RecyclerView) v.findViewById(R.id.list);
        loading = v.findViewById(R.id.loading);
        initGallery();
        return v;
    }

    private void initGallery()
    {
        new AsyncTask<Object, Void, ArrayList<String>>() {
            protected ArrayList<String> doInBackground(Object... args) {
                ArrayList<String> files = new ArrayList<>();
                DataBase gdb = DataBase.getInstance(getActivity());
                // quotes in the id are doubled so it stays a single SQL literal
                Cursor cursor = gdb.get("select im from galseria where p='"+ String.valueOf(parte).replace("'", "''") +"' and tp="+ section);
                if (cursor != null) {
                    // One image name per row, in the order the database returns them, since the
                    // query has no ORDER BY.
                    while (cursor.moveToNext()) {
                        files.add(cursor.getString(0));
                    }

                    cursor.close();
                }

                // The database is closed after every load.
                gdb.close();


                return files;
            }

            protected void onPostExecute(final ArrayList<String> files) {
                loading.setVisibility(View.GONE);
                resize();
                list.setAdapter(new GalleryAdapter(getActivity(),files,fs,parte,hasoptions));
            }
        }.execute();
    }

    @Override
    public void onresize(int w, int h) {
        // Integer division already floors, so a width of 7 gives 3 columns. The width must be at
        // least 2, because GridLayoutManager rejects a span count below 1.
        list.setLayoutManager(new GridLayoutManager(getActivity(), (int) Math.floor(w / 2)));
    }

}
