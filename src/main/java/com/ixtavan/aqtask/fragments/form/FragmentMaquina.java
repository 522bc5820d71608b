/*
 * Shows one page per machine of the current parte: a spinner of machine names above a pager of
 * FragmentAccionesMaquina pages, with each following the other's position. Machines load
 * asynchronously through Maquinas.list, and only when they arrive are the spinner and pager built.
 * Pages are created on demand and cached by position in registeredFragments, so resize and enable
 * calls can reach them. A change on any page makes the form listener save its status.
 */
package com.ixtavan.aqtask.fragments.form;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.model.entitites.Maquina;
import com.ixtavan.aqtask.model.repositories.Maquinas;
import com.ixtavan.aqtask.utils.Session;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentMaquina extends AFragmentForm {


    private ViewPager pager;
    private View view;
    /**
     * Read from the "editable" argument, defaulting to true, and handed to every machine page.
     */
    protected boolean editable;

    @Override
    public JSONObject getInfo() {
        return null;
    }

    @Override
    public void setInfo(JSONObject info) {

    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Only valid after setMaquinas; the adapter is never built before the machine list
            // exists.
            return maquinas.size();
        }

        @Override
        public Fragment getItem(int i) {
            // A cached page is reused, so the pager gets the same instance for a position even
            // after dropping it.
            FragmentAccionesMaquina maq=registeredFragments.get(i);
            if(maq==null){
                // New pages receive the current editable and enabled state, so pages made after a
                // setEnabled call still match it.
                maq=FragmentAccionesMaquina.newInstance(maquinas.get(i),editable,isEnabled);
                maq.setListener(new FragmentAccionesMaquina.Listener() {
                    @Override
                    public void onchange() {
                        if(listener!=null){
                            listener.savestatus();
                        }
                    }
                });
                registeredFragments.put(i,maq);
            }
            return maq;
        }

        public Fragment getRegisteredFragment(int pos) {
            return registeredFragments.get(pos);
        }
    }
    private PagerAdapter adapter;
    private SparseArray<FragmentAccionesMaquina> registeredFragments=new SparseArray<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each call inflates a new view and reloads the machines from the current parte.
        view=inflater.inflate(R.layout.fragment_maquinas,container,false);
        readEditable();
        loadMaquinas();
        readchilds(view);
        return view;
    }

    protected void readEditable(){
        Bundle args=getArguments();
        // Requires an arguments bundle to be set, as FragmentFormUtils does.
        editable=args.getBoolean("editable",true);
    }

    private void loadMaquinas() {
        Maquinas.list(getActivity(), Session.parte,new Maquinas.OnLoad() {
            @Override
            public void onmaquinas(ArrayList<Maquina> maquinas) {
                // Machines that arrive after the fragment is detached are not shown.
                if(getActivity()!=null)
                    setMaquinas(maquinas);
            }
        });
    }
    private Spinner selmaq;
    private ArrayList<Maquina> maquinas;
    /**
     * Spinner row i and pager page i are the same machine, since both come from this list in
     * order.
     */
    private void setMaquinas(ArrayList<Maquina> maqs){
        maquinas=maqs;
        String[] sarr=new String[maqs.size()];
        for(int i=0;i<maqs.size();i++){
            sarr[i]=maqs.get(i).toString();
        }
        ArrayAdapter<String> adapter=new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,sarr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selmaq=view.findViewById(R.id.maquina);
        selmaq.setAdapter(adapter);
        selmaq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards a selection event that could arrive before loadPager has set the pager.
                if(pager!=null){
                    pager.setCurrentItem(position,true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        loadPager();
    }
    private void loadPager(){
        pager=view.findViewById(R.id.pager);
        adapter=new PagerAdapter(getChildFragmentManager());
        // The offscreen limit equals the machine count, so with 4 machines every page stays
        // created and reachable through registeredFragments.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if(selmaq!=null) {
                    selmaq.setSelection(position);
                }
            }
        });
    }

    @Override
    public void onresize(int w, int h) {
        // Before the machines load there is no adapter, so the resize is skipped. Each cached page
        // must implement FragmentResizable for the cast.
        if(adapter!=null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                FragmentResizable maq = (FragmentResizable) adapter.getRegisteredFragment(i);
                if (maq != null) {
                    maq.resize();
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Pushes the new state to every page already created; later pages get it through
        // newInstance.
        for(int i=0;i<registeredFragments.size();i++){
            FragmentAccionesMaquina maq=registeredFragments.get(i);
            if(maq!=null){
                maq.setEnabled(enabled);
            }
        }
    }
}
