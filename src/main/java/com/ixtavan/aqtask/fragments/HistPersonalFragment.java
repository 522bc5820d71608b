/*
 * Shows a list tied to the Id of the parte stored in the session, inside a child FragmentList, and
 * narrows it as the user types in the search box. Rows are matched on their Nombre value only, and
 * no row action is handled.
 */
package com.ixtavan.aqtask.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistPersonalFragment extends FragmentResizable {

    private FragmentList list;
    private View parentView;
    /**
     * Id read from Session.parte; when it is null, no list is created and the search box is left
     * unwired.
     */
    private String parte;
    private String textfilter;

    public HistPersonalFragment() {
    }

    public static HistPersonalFragment newInstance() {
        return new HistPersonalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_hist_personal, container, false);
        // Reset on every view creation, so a recreated view shows the list unfiltered.
        textfilter = "";
        parte = null;
        // A missing or null "p" object or Id, or a JSON error, leaves parte null.
        if (Session.parte != null && Session.parte.has("p") && !Session.parte.isNull("p")) {
            try {
                JSONObject p = Session.parte.getJSONObject("p");
                if (p.has("Id") && !p.isNull("Id")) {
                    parte = p.getString("Id");
                }
            } catch (JSONException e) {
            }
        }
        if (parte != null) {
            list = new FragmentList();
            Bundle args = new Bundle();
            args.putInt("i", 9);
            args.putInt("f", -1);
            // The parte Id is the list's search key.
            args.putString("search", parte);
            list.setArguments(args);
            // Every list event is ignored, so selecting a row or adding does nothing here.
            list.setListener(new FragmentList.OnListEvent() {
                @Override
                public void onLoadTable() {
                }

                @Override
                public void onchange(JSONArray filter) {
                }

                @Override
                public void onSection(int section, JSONObject parte, boolean allowed) {
                }

                @Override
                public void onadd() {
                }
            });
            // Places the list in the tablepers container of this fragment's layout.
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tablepers, list);
            // Allows the replace even after the activity has saved its state. The change is lost
            // if that state is restored.
            // At once, so a list kept from this fragment's previous view goes before it loads again.
            fragmentTransaction.commitNowAllowingStateLoss();
            ((EditText) parentView.findViewById(R.id.textsearch)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed and lowercased to match the lowercased Nombre in filter().
                    String filter = s.toString().trim().toLowerCase();
                    filterText(filter);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return parentView;
    }

    /**
     * Service, image and material results are not used by this screen.
     */
    @Override
    public void onservice(JSONObject data) {
    }

    @Override
    public void onimage(byte[][] data) {
    }

    @Override
    public void onmaterial(JSONObject data) {
    }

    /**
     * Layout does not change with screen size.
     */
    @Override
    public void onresize(int width, int height) {
    }

    /**
     * Stores the text and rebuilds the filter; it is only reachable once list exists, because the
     * listener is added after it.
     */
    private void filterText(String str) {
        textfilter = str;
        filter();
    }

    /**
     * An empty text keeps every row; otherwise Nombre must contain the text, and a null Nombre or
     * an exception excludes the row.
     */
    private void filter() {
        list.filter(new Filter() {
            @Override
            public boolean check(JSONObject parte) {
                try {
                    // Text
                    if (textfilter.length() == 0 ||
                            (!parte.isNull("Nombre") && parte.getString("Nombre").toLowerCase().contains(textfilter))) {
                        return true;
                    }
                } catch (JSONException e) {
                    Log.e("e", e.toString());
                } catch (NullPointerException e) {
                    Log.e("npe", e.toString());
                }
                return false;
            }
        });
    }
}
