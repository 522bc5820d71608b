/*
 * Support form that prefills name, phone and email from the session. On send it posts all four
 * fields as one text message to the support endpoint, then shows a confirmation and goes back.
 */
package com.ixtavan.aqtask.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class FragmentSoporte extends FragmentNotClippable {
    private EditText name;
    private EditText tlf;
    private EditText mail;
    private EditText incidencia;

    public FragmentSoporte() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_soporte, container, false);
        name = (EditText) parentView.findViewById(R.id.nombre);
        tlf = (EditText) parentView.findViewById(R.id.tlf);
        mail = (EditText) parentView.findViewById(R.id.mail);
        incidencia = (EditText) parentView.findViewById(R.id.incidencia);
        // Only filled when the session has user info; each field is left empty when its value is
        // null, and the issue field always starts blank.
        if (Session.info != null) {
            if (Session.info.name != null) name.setText(Session.info.name);
            if (Session.info.tlf != null) tlf.setText(Session.info.tlf);
            if (Session.info.email != null) mail.setText(Session.info.email);
        }
        parentView.findViewById(R.id.enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            synchronized public void onClick(View view) {
                RequestParams params = new RequestParams();
                // Each field becomes a labelled line under the single "msg" parameter, so the
                // server receives one block of text.
                params.put("msg", "Nombre: " + name.getText().toString() + "\n" +
                        "Teléfono: " + tlf.getText().toString() + "\n" +
                        "Email: " + mail.getText().toString() + "\n" +
                        "Incidencia: " + incidencia.getText().toString() + "\n");
                Ajax.post(getActivity(), "private/soporte", params, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject data) {
                        // The toast and the back navigation are run on the UI thread, whichever
                        // thread delivers the response.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.msgsend, Toast.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                            }
                        });
                    }

                    // A failed send shows nothing and keeps the form open with its text.
                    @Override
                    public void onerror(int code) { }
                });
            }
        });
        return parentView;
    }

    /**
     * The form layout does not react to screen size.
     */
    @Override
    public void onresize(int width, int height) { }
}
