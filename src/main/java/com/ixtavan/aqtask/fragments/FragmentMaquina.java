/*
 * Shows one machine from the JSON passed in its arguments: labelled text fields, an HTML
 * "caracteristicas" block in a WebView, and below them a FragmentMainList for table 12 searched by
 * the machine code. After the page loads, injected JavaScript reports the body height through the
 * "MyApp" bridge. The WebView is sized from that height, and the list's height is recomputed to
 * fill the space. Section events from the list are passed on to mListener.onparte.
 */
package com.ixtavan.aqtask.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMaquina extends FragmentResizable {

    private static final String ARG_CODE = "code";
    private static final String ARG_INFO = "info";

    private String code;
    private JSONObject rowinfo;
    private FragmentMainList fragmentMainList;
    private FrameLayout parentList;
    private FrameLayout parentForm;
    private View view;
    private WebView webView;

    public FragmentMaquina() {
        // Required empty public constructor
    }

    /**
     * The JSON travels as a string because a Bundle cannot hold a JSONObject; info must not be
     * null.
     */
    public static FragmentMaquina newInstance(String code, JSONObject info) {
        FragmentMaquina fragment = new FragmentMaquina();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putString(ARG_INFO, info.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the info string fails to parse, rowinfo stays null and onCreateView fills no details.
        if (getArguments() != null) {
            code  = getArguments().getString(ARG_CODE);
            try {
                rowinfo = new JSONObject(getArguments().getString(ARG_INFO));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * A missing key leaves the TextView's current text unchanged.
     */
    private void loadtext(String key, TextView et) {
        try {
            et.setText(rowinfo.getString(key));
        } catch (JSONException ignored) {
        }
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_maquina, container, false);
        fragmentMainList = new FragmentMainList();
        Bundle bundle = new Bundle();
        // FragmentMainList passes this bundle on to its FragmentList. With 12, which is neither 0
        // nor 13, the add button and filter are hidden and search uses num, tp, cte and direccion.
        bundle.putInt("i", 12);
        bundle.putInt("f", -1);
        bundle.putString("search", code);
        parentForm = view.findViewById(R.id.parentficha);
        parentList = view.findViewById(R.id.list);
        webView = view.findViewById(R.id.caracteristicas);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The height is in CSS pixels; resizewebpagefr scales it by density.
                webView.loadUrl("javascript:MyApp.resizewebpage(" + "document.body.getBoundingClientRect().height" + ")");
                super.onPageFinished(view, url);

            }
        });
        // The name must match the "MyApp" object used in the injected script.
        webView.addJavascriptInterface(new JsObject(),"MyApp");
        if(rowinfo != null) {
            try {
                webView.loadData(rowinfo.getString("caracteristicas"), "text/html", "UTF-8");
            } catch (JSONException ignored) {
            }
            loadtext("Id", view.findViewById(R.id.code));
            loadtext("Nombre", view.findViewById(R.id.name));
            loadtext("Proyecto", view.findViewById(R.id.proj));
            loadtext("Gama", view.findViewById(R.id.gama));
            loadtext("Marca", view.findViewById(R.id.marca));
            loadtext("Modelo", view.findViewById(R.id.modelo));
            loadtext("Referencia", view.findViewById(R.id.ref));
            loadtext("NumSerie", view.findViewById(R.id.serie));
            loadtext("FechaAntiguedad", view.findViewById(R.id.fechaant));
            loadtext("FechaFinGarantia", view.findViewById(R.id.fechafingan));
            loadtext("FechaAltaMto", view.findViewById(R.id.fechaaltomto));
            loadtext("FechaLimiteMto", view.findViewById(R.id.fechaaltomtolim));
            loadtext("Direccion", view.findViewById(R.id.dir));
        }
        fragmentMainList.setArguments(bundle);
        // Set before the child is attached, so FragmentMainList only stores it; its own forwarder
        // calls this listener once the list exists.
        fragmentMainList.setListListener(configureListListener());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.list, fragmentMainList);
        // At once, so a list kept from this fragment's previous view goes before it loads again.
        transaction.commitNowAllowingStateLoss();
        // Also rerun after each resize and each page height report.
        resizeviews();

        return view;
    }

    private FragmentList.OnListEvent configureListListener() {
        return new FragmentList.OnListEvent() {
            @Override
            public void onSection(int tipo, JSONObject row, boolean allowed) {
                if(mListener != null) mListener.onparte(tipo, row, allowed);
            }

            @Override
            public void onLoadTable() {
            }

            @Override
            public void onadd() {
            }

            @Override
            public void onchange(JSONArray list) {

            }
        };
    }

    @Override
    public void onresize(int width, int height) {
        resizeviews();
    }

    // ajusta parte lista a ocupar  

    private void resizeviews() {
        // Posted so it runs after layout, when the heights are measured. The list gets the larger
        // of half the view height or the space left under the form: view 1000 and form 300 gives
        // 700, while form 700 gives 500.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                int he = (int) Math.floor(Math.max(view.getHeight() * 0.5, view.getHeight() - parentForm.getHeight()));
                ViewGroup.LayoutParams layoutParams = parentList.getLayoutParams();
                layoutParams.height = he;
                parentList.setLayoutParams(layoutParams);
            }
        });
    }

    private void resizewebpagefr(final float height) {
        // Posted through the view, which needs no attached activity: the page may call in after
        // the fragment has been detached.
        webView.post(new Runnable() {
            public void run() {
                // For example, a reported height of 250 at density 3.0 gives 750px; the width is
                // the full screen width.
                webView.setLayoutParams(new LinearLayout.LayoutParams(webView.getResources().getDisplayMetrics().widthPixels, (int)(height * webView.getResources().getDisplayMetrics().density)));
                resizeviews();

            }
        });
    }

    /**
     * This fragment does nothing with image, service or material callbacks.
     */
    @Override
    public void onimage(byte[][] image) {
    }

    @Override
    public void onservice(JSONObject myservice) {

    }

    @Override
    public void onmaterial(JSONObject mymaterial) {

    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, so the resize work is
     * posted to the view.
     */
    class JsObject {
        @JavascriptInterface
        public void resizewebpage(float height) {
            resizewebpagefr(height);
        }
    }
}
