/*
 * Shows a Maquina's modelo, serie and referencia and its acciones in a RecyclerView through
 * AccionesAdapter. newInstance packs the Maquina and two flags into the arguments, which
 * onCreateView reads back: editable defaults to true, enabled to false. Adapter callbacks apply
 * changes to Session.parte through Maquinas. Each success notifies the Listener; each failure
 * shows a toast. Help text appears in a dialog. Tapping the summary opens MaquinaActivity for the
 * Maquina's code, but only while the fragment is enabled.
 */
package com.ixtavan.aqtask.fragments.form;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.MaquinaActivity;
import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.adapters.AccionesAdapter;
import com.ixtavan.aqtask.fragments.FragmentNotClippable;
import com.ixtavan.aqtask.model.entitites.AccionMaquina;
import com.ixtavan.aqtask.model.entitites.Maquina;
import com.ixtavan.aqtask.model.repositories.Maquinas;
import com.ixtavan.aqtask.utils.Session;

public class FragmentAccionesMaquina extends FragmentNotClippable {

    private Maquina maquina;
    /**
     * Read when the summary is tapped, so a later setEnabled changes whether it opens.
     */
    private boolean isEnabled;
    private AccionesAdapter adapter;
    private Listener listener;

    public FragmentAccionesMaquina() {
    }

    public static FragmentAccionesMaquina newInstance(Maquina maquina, boolean isEditable, boolean isEnabled) {
        FragmentAccionesMaquina fragment = new FragmentAccionesMaquina();
        Bundle bundle = new Bundle();
        bundle.putParcelable("maquina", maquina);
        bundle.putBoolean("e", isEditable);
        bundle.putBoolean("ison", isEnabled);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The adapter is created in onCreateView, so this must not be called before the view exists.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        adapter.setEnabled(isEnabled);
    }

    @Override
    public void onresize(int w, int h) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_acciones, container, false);
        maquina = getArguments().getParcelable("maquina");
        // Editable defaults to true and enabled to false when the arguments lack the flags.
        boolean isEditable = getArguments().getBoolean("e", true);
        isEnabled = getArguments().getBoolean("ison", false);

        configureTitle(v);
        configureAcciones(v, isEditable);
        v.findViewById(R.id.resumen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEnabled) {
                    Intent intent = new Intent(getActivity(), MaquinaActivity.class);
                    // The code is passed as a String extra under "id".
                    intent.putExtra("id", "" + maquina.code);
                    startActivity(intent);
                }
            }
        });

        return v;
    }

    private void configureTitle(View view) {
        printItemTitle(view, R.id.modelo, maquina.modelo);
        printItemTitle(view, R.id.serie, maquina.serie);
        printItemTitle(view, R.id.desc, maquina.referencia);
    }

    private void printItemTitle(View view, int id, String value) {
        TextView viewValue = (TextView) view.findViewById(id);
        viewValue.setText(value);
    }

    private void configureAcciones(View v, boolean isEditable) {
        RecyclerView recycler = (RecyclerView) v.findViewById(R.id.acciones);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Bridges adapter events to help dialogs and to Maquinas updates of the session parte.
        AccionesAdapter.Interaction listener = new AccionesAdapter.Interaction() {
            @Override
            public void onhelp(String help) {
                showHelp(help);
            }

            @Override
            public void onaction(AccionMaquina accion) {
                // The result comes back through onupdate. Only a successful update reaches this
                // fragment's Listener.
                Maquinas.updateAction(Session.parte, accion, new Maquinas.OnChange() {
                    @Override
                    public void onupdate(boolean ok) {
                        if (ok) {
                            if (FragmentAccionesMaquina.this.listener != null)
                                FragmentAccionesMaquina.this.listener.onchange();
                        } else {
                            Toast.makeText(getActivity(), R.string.errorUpdateAction, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onevaluation(AccionMaquina accion, int indexEval, String key, Object value) {
                // Updates one evaluation of the action, chosen by indexEval and key, in the
                // session parte. The result is reported the same way as for actions.
                Maquinas.updateEval(Session.parte, accion, indexEval, key, value, new Maquinas.OnChange() {
                    @Override
                    public void onupdate(boolean ok) {
                        if (ok) {
                            if (FragmentAccionesMaquina.this.listener != null)
                                FragmentAccionesMaquina.this.listener.onchange();
                        } else {
                            Toast.makeText(getActivity(), R.string.errorUpdateEvaluacion, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        };
        adapter = new AccionesAdapter(getActivity(), maquina.acciones, isEditable, isEnabled, listener);
        recycler.setAdapter(adapter);
    }

    private void showHelp(final String message) {
        // Posted to the UI thread so the dialog can be requested from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


    /**
     * Notified after each successful action or evaluation update.
     */
    public interface Listener {
        void onchange();
    }

}
