/*
 * Backs a three-tab pager whose titles come from tabTitles and whose fragments come from getItem.
 * Each fragment is cached in a SparseArray, both when getItem creates it and when instantiateItem
 * hands it back, so resize reaches whichever fragments the manager actually holds.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.fragments.HistClienteFragment;
import com.ixtavan.aqtask.fragments.HistPersonalFragment;
import com.ixtavan.aqtask.fragments.HistProjectFragment;

/**
 * Three history tabs. Created or restored fragments are cached by tab index so resize can reach
 * them.
 */
public class HistParteAdapter extends FragmentPagerAdapter {
    /**
     * Keyed by tab index; instantiateItem overwrites an entry with the instance the fragment
     * manager is really using.
     */
    private SparseArray<FragmentResizable> registeredFragments= new SparseArray<>();
    private Context context;
    /**
     * getCount uses this length, and the string order must match the cases in getItem.
     */
    private int[] tabTitles = new int[] { R.string.histcliente, R.string.histprj, R.string.personal};
    public HistParteAdapter(FragmentManager fm,Context context) {
        super(fm);
        this.context=context;
    }
    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int i) {
        // A cached fragment is returned as is, so each tab is built at most once per adapter.
        FragmentResizable fragment = registeredFragments.get(i);
        if(fragment==null){
            // getCount keeps i within 0–2, so one of the three cases always runs.
            switch (i) {
                case 0:
                    fragment = HistClienteFragment.newInstance();
                    break;
                case 1:
                    fragment = HistProjectFragment.newInstance();
                    break;
                case 2:
                    fragment = HistPersonalFragment.newInstance();
                    break;
            }
            registeredFragments.put(i, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragments the manager restores after a recreation never pass through getItem.
        FragmentResizable fragment = (FragmentResizable) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position indexes tabTitles directly, for example 1 gives R.string.histprj.
        return context.getResources().getString(tabTitles[position]);
    }

    /**
     * Forwards resize to the cached fragments, whichever tabs they are.
     */
    public void resize(){
        // Only cached tabs are visited, so nothing happens before any fragment has been created or
        // restored.
        for(int i=0;i<registeredFragments.size();i++){
            registeredFragments.valueAt(i).resize();
        }
    }

}
