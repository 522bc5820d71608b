/*
 * Base for fragments that talk to their hosting activity through the OnEvents callbacks. The host
 * is captured in onAttach and dropped in onDetach, and every helper forwards to it only while it
 * is set. Results of server lookups come back through onservice and onmaterial, which subclasses
 * implement. resize turns the screen size into whole inches for onresize. Views get the app colors
 * applied as soon as they are created.
 */
package com.ixtavan.aqtask.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Colors;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class FragmentResizable extends Fragment implements OnResize, OnParentResult {

    /**
     * Host activity while attached, and null before onAttach and after onDetach; every use checks
     * for null first.
     */
    protected OnEvents mListener;

    /**
     * Divides pixels by dots per inch on each axis and rounds up, so a 1080-pixel width at 400 dpi
     * gives 2.7 and is passed as 3; nothing happens while detached.
     */
    @Override
    public void resize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            onresize((int)Math.ceil(displayMetrics.widthPixels / displayMetrics.xdpi),
                     (int)Math.ceil(displayMetrics.heightPixels / displayMetrics.ydpi));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here stops a host that lacks the callbacks at attach time rather than at the
        // first event.
        if (context instanceof OnEvents) {
            mListener = (OnEvents) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentResizable.OnEvents");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach find no listener and do nothing.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view != null) {
            Colors.applyColorComponent(view, getActivity());
        }
    }

    @Override
    public void onsend() { }

    public void getClip(boolean get) {
        if (mListener != null) mListener.onclip(get);
    }

    /**
     * Defers the request to a later turn of the current thread's message loop. The service list
     * answer goes to the subclass's onservice, and errors are dropped.
     */
    public void showListServices(final String codeemp) {
        if (mListener != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached since the post.
                    if (mListener != null) mListener.onservices(codeemp, new Ajax.Response() {
                        @Override
                        public void onresponse(JSONObject data) {
                            onservice(data);
                        }

                        @Override
                        public void onerror(int code) { }
                    });
                }
            });
        }
    }

    public void showMateriales() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.materiales);
        alert.setMessage(R.string.intromateriales);
        final EditText input = new EditText(getActivity());
        final TextInputLayout inputLayout = new TextInputLayout(this.getActivity());
        // 20 dp converted to pixels for the current density, used as padding on all sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.f, getActivity().getResources().getDisplayMetrics());
        inputLayout.setPadding(pad, pad, pad, pad);
        inputLayout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.setHint(getActivity().getResources().getString(R.string.buscararticulo));
        alert.setView(inputLayout);
        alert.setPositiveButton(R.string.buscar, new DialogInterface.OnClickListener() {
            @Override
            synchronized public void onClick(DialogInterface dialog, int whichButton) {
                // The listener is read when the search button is pressed, so a dialog left open
                // past detach sends nothing.
                if (mListener != null) {
                    // Sends the typed search text; a result reaches the subclass's onmaterial, and
                    // an error is ignored.
                    mListener.onmateriales(input.getText().toString(), new Ajax.Response() {
                        @Override
                        public void onresponse(JSONObject data) {
                            onmaterial(data);
                        }

                        @Override
                        public void onerror(int code) { }
                    });
                }
            }
        });
        alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public void restartFr() {
        if (mListener != null) mListener.restartFragment();
    }
    public void showGallery(String msg, JSONArray arr) {
        if (mListener != null) mListener.showGallery(msg, arr);
    }

    /**
     * Callbacks the host activity must implement; onservices is overloaded with and without a code
     * for the lookup.
     */
    public interface OnEvents {
        void onparte(int type, JSONObject data, boolean allowed);
        void onservices(String codeEmp, Ajax.Response callback);
        void onservices(Ajax.Response callback);
        void onclip(boolean get);
        void onmateriales(String msg, Ajax.Response callback);
        void restartFragment();
        void showGallery(String msg, JSONArray arr);
    }
}
