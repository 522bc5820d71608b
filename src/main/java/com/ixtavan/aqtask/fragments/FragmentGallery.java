/*
 * Shows a parte's photos in three tabbed pages, one per photo type: previous, final and others.
 * The arguments carry the parte, a JSON array of server files and an options flag. onCreateView
 * sorts the server files' "a" values by their type "t" into three lists. It then gives each page a
 * FragmentSectionGallery for type i+1 with its list.
 */
package com.ixtavan.aqtask.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.form.FragmentSectionGallery;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGallery extends FragmentNotClippable {

    private RecyclerView list;
    private View loading;
    /**
     * The order here sets the tab order and the type number of each page (index + 1).
     */
    private final int[] titles = {R.string.fotoprevia, R.string.fotofinal, R.string.otros};
    private String parte;
    /**
     * Three lists of "a" values from the server files, indexed by type minus one.
     */
    private ArrayList<ArrayList<Integer>> filesserver;
    private boolean hasoptions;


    /**
     * imgS is stored as JSON text, and hasoptions under the key of the same name.
     */
    public static FragmentGallery newInstance(String parte, JSONArray imgS, boolean hasoptions) {
        FragmentGallery fragment = new FragmentGallery();

        Bundle bundle = new Bundle();
        bundle.putString("p", parte);
        bundle.putString("fs", imgS.toString());
        bundle.putBoolean("hasoptions", hasoptions);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        filesserver = new ArrayList<>();
        for(int i = 0; i<3; i++){
            filesserver.add(new ArrayList<Integer>());
        }

        parte = getArguments().getString("p");
        hasoptions = getArguments().getBoolean("hasoptions", false);
        try{
            JSONArray fss = new JSONArray(getArguments().getString("fs"));
            for(int i =0; i<fss.length(); i++){
                JSONObject f = fss.getJSONObject(i);
                // Entries with t of 0 or below are ignored. t must be 1 to 3 here, since only
                // three lists exist. For example, {"t":2,"a":15} adds 15 to the second list.
                if(f.getInt("t") > 0) {
                    filesserver.get(f.getInt("t")-1).add(f.getInt("a"));
                }
            }
        }catch (JSONException e){
        }

        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        ViewPager viewPager = v.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        final TabLayout tabLayout = v.findViewById(R.id.result_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the tab strip's indicator in step while the pager scrolls.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                // Also selects the tab when the page changes.
                tab.select();
            }
        });

        return v;
    }

    @Override
    public void onresize(int width, int height) {
        if(list!=null){
            // Two units of width per column. For example, width 7 gives 7 / 2 = 3 columns, because
            // the integer division already truncates before floor.
            list.setLayoutManager(new GridLayoutManager(getActivity(), (int) Math.floor(width / 2)));
        }
    }

    private void setupViewPager(ViewPager viewPager) {

        Adapter adapter = new Adapter(getChildFragmentManager());

        for (int i = 0; i < titles.length; i++) {
            // The type i+1 matches the t-1 index used when the lists were filled, so page i
            // receives the files of type i+1.
            adapter.addFragment(FragmentSectionGallery.newInstance(parte, i+1, filesserver.get(i), hasoptions), getActivity().getResources().getString(titles[i]).toUpperCase());
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * A pager adapter over pages added up front. The fragment and title lists grow together in
     * addFragment, so a position means the same page in both.
     */
    static class Adapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for an item only when that page's fragment is not already
            // held by the manager.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}
