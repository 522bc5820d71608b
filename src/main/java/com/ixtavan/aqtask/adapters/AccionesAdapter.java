/*
 * Shows a list of machine actions as checkbox rows titled with how many of their evaluations are
 * worked, and reports every edit through the Interaction callbacks. Checkable actions toggle
 * completion directly. Other actions open a modal dialog with one row per evaluation. Each
 * evaluation row is either a decimal field checked against optional min/max limits, or three state
 * buttons (0, 1, 2). Changes are written into the Evaluacion and sent to the listener as key/value
 * pairs. After each change, checkCompletedChange recomputes completion and redraws the row only
 * when it flips.
 */
package com.ixtavan.aqtask.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.entitites.AccionMaquina;
import com.ixtavan.aqtask.model.entitites.Evaluacion;
import com.ixtavan.aqtask.utils.Colors;

import java.util.ArrayList;

public class AccionesAdapter extends RecyclerView.Adapter<AccionesAdapter.ViewHolder> {

    /**
     * Backing list, used as given; positions passed to notifyItemChanged index into it.
     */
    private ArrayList<AccionMaquina> acciones;
    private LayoutInflater inflater;
    private Context context;
    private boolean editable;
    /**
     * Read when a row is bound and when a dialog field is built, so a change reaches an open
     * dialog only after it is reopened.
     */
    private boolean isEnabled;
    /**
     * Adapter-wide, so only one evaluations dialog can be open at a time across all rows; it is
     * cleared only by that dialog's Close button.
     */
    private boolean isshowevaluaciones;
    private Interaction listener;
    /**
     * The three arrays are indexed by evaluation state 0, 1 and 2, in the same order as the
     * buttons built in addEval.
     */
    private final int[] statesBackground=new int[]{R.drawable.nose,R.drawable.si,R.drawable.no};
    private final int[] statesBackgroundOn=new int[]{R.drawable.nose_on,R.drawable.si_on,R.drawable.no_on};
    private final int[] statesTextColor=new int[]{R.color.yellow,R.color.green,R.color.red};

    public AccionesAdapter(Context context, ArrayList<AccionMaquina> acciones, boolean editable, boolean isEnabled, Interaction listener) {
        this.acciones = acciones;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.editable = editable;
        this.isEnabled = isEnabled;
        this.listener = listener;
        isshowevaluaciones = false;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        // Rebinds every row so each checkbox picks up the new enabled flag.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_accion, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position, acciones.get(position));
    }

    @Override
    public int getItemCount() {
        return acciones.size();
    }

    /**
     * Snapshots isCompleted, lets the action recompute it, and acts only if it changed. For
     * example, if the last missing evaluation is filled and checkcompleteds turns false into true,
     * the listener gets onaction and the row is rebound so its checkbox shows ticked. Calls that
     * leave the flag unchanged cause no callback or redraw.
     */
    private void checkCompletedChange(int posaction, AccionMaquina accion) {
        boolean iscomplete = accion.isCompleted;
        accion.checkcompleteds();
        if (iscomplete != accion.isCompleted) {
            if (listener != null) listener.onaction(accion);
            notifyItemChanged(posaction);
        }
    }

    private void addListenerState(final int posaction, final AccionMaquina accion, final int posEval, final int state, final Button[] buttons, final Evaluacion evaluacion) {
        buttons[state].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clicking the already selected state clears it
                int newstate = (evaluacion.getState() == state) ? -1 : state;
                // Clearing reports null for both Value and Status; otherwise the chosen state
                // index is sent as both.
                if (newstate == -1) evaluacion.removeState();
                else evaluacion.setState(newstate);
                if (listener != null) {
                    if (newstate == -1) {
                        listener.onevaluation(accion, posEval, "Value", null);
                        listener.onevaluation(accion, posEval, "Status", null);
                    } else {
                        listener.onevaluation(accion, posEval, "Value", newstate);
                        listener.onevaluation(accion, posEval, "Status", newstate);
                    }
                }
                // Repaints all three buttons, so the previously selected one is switched back off.
                applystate(newstate, buttons);
                checkCompletedChange(posaction, accion);
            }
        });
    }

    /**
     * Highlights only the button whose index equals state, with the "on" drawable and white text,
     * and gives the others their plain drawable and colour. A state of -1 matches no index, so all
     * buttons appear unselected.
     */
    private void applystate(int state, Button[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            if (i == state) {
                b.setBackgroundResource(statesBackgroundOn[i]);
                b.setTextColor(ContextCompat.getColor(context,R.color.white));
            } else {
                b.setBackgroundResource(statesBackground[i]);
                b.setTextColor(ContextCompat.getColor(context,statesTextColor[i]));
            }
        }
    }

    /**
     * Binds a decimal field to one key of the evaluation. It fills the field from the stored value
     * first and only then attaches the watcher, so the initial setText does not fire it.
     */
    private void addListenerEvaluation(final EditText ed, final String key, final AccionMaquina accion, final Evaluacion eval, final int posaction, final int posEval, EditText edvalue) {
        String val = eval.getValue(key);
        ed.setText(val);
        try {
            // When the stored value parses, the listener receives it plus a Status of 1 if it is
            // within limits or 2 if not, the same indices the state buttons use for green and red.
            double dval = Double.parseDouble(val);
            boolean applico = applycolor(ed, eval, key, dval);
            listener.onevaluation(accion, posEval, "Value", dval);
            listener.onevaluation(accion, posEval, "Status", (applico) ? 1 : 2);
        } catch (NumberFormatException ex) {
        }
        // Any text the parse rejects, including an empty field, is handled in the catch below.
        ed.setEnabled(isEnabled);
        ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boolean isok = false;
                double val = 0;
                try {
                    // Every keystroke is parsed. For example, typing "1" then "12" reports 1.0 and
                    // then 12.0, each validated in turn.
                    val = Double.parseDouble(charSequence.toString());
                    applycolor(ed, eval, key, val);
                    isok = true;
                    if (listener != null)
                        listener.onevaluation(accion, posEval, key, val);
                } catch (NumberFormatException ex) {
                    // Unparsable text reports null for the key, clears the stored value and may
                    // flip completion back.
                    if (listener != null)
                        listener.onevaluation(accion, posEval, key, null);
                    eval.setValue(key, null);
                    checkCompletedChange(posaction, accion);
                }
                if (isok) {
                    // The value is stored only after validation; an out-of-range number is still
                    // saved, with just an error shown on the field.
                    eval.setValue(key, val);
                    // When a separate Value field is supplied, it is revalidated against the
                    // limits and its Status is sent again.
                    if (edvalue != null) {
                        try {
                            double dval = Double.parseDouble(edvalue.getText().toString());
                            boolean applico = applycolor(edvalue, eval, "Value", dval);
                            listener.onevaluation(accion, posEval, "Value", val);
                            listener.onevaluation(accion, posEval, "Status", (applico) ? 1 : 2);
                        } catch (NumberFormatException ex) {
                        }

                    }
                    checkCompletedChange(posaction, accion);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Sets or clears the field's error and returns true when the value passes. The min-only and
     * max-only branches require the other limit to be absent, so both limits go to the range
     * check. For example, min 5 and max 10 with 12 give the range message, while min 5 alone with
     * 3 gives the min message. With no limits, any value passes.
     */
    private boolean applycolor(EditText ed, Evaluacion eval, String key, double val) {
        String error = null;
        if (eval.hasmin && !eval.hasmax && val < eval.min) {
            error = context.getResources().getString(R.string.errmin) + eval.min;
        } else {
            if (eval.hasmax && !eval.hasmin && val > eval.max) {
                error = context.getResources().getString(R.string.errmax) + eval.max;
            } else {
                if (eval.hasmax && eval.hasmin && ((val > eval.max || val < eval.min))) {
                    error = String.format(context.getResources().getString(R.string.errrange), eval.min, eval.max);
                }
            }
        }

        ed.setError(error);
        return (error == null);

    }

    /**
     * Callbacks the host uses to persist changes. onevaluation keys used here are Value, Status,
     * ValueMin, ValueMax, Observations, or whatever key a decimal field was bound to.
     */
    public interface Interaction {
        void onaction(AccionMaquina accion);

        void onhelp(String ayuda);

        void onevaluation(AccionMaquina accion, int posevaluacion, String key, Object value);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private CheckBox checkBox;
        private View help;
        private View observaciones;
        private ViewGroup containerevals;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            checkBox = (CheckBox) mView.findViewById(R.id.check);
            help = mView.findViewById(R.id.help);
            observaciones = mView.findViewById(R.id.observaciones);
            Colors.applyColorComponent(view,context);
        }

        /**
         * Rebinds a recycled row to the action at posaction.
         */
        public void bind(final int posaction, final AccionMaquina accion) {
            checkBox.setText(getTitleAccion(accion));
            // The holder may last have shown another action, so its listeners go first.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setOnClickListener(null);
            // Set before new listeners are attached, so restoring the stored state triggers no
            // callback.
            checkBox.setChecked(accion.isCompleted);
            checkBox.setEnabled(isEnabled);
            if (accion.ischeckable()) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        accion.isCompleted = b;
                        listener.onaction(accion);
                    }
                });
            } else {
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click has already toggled the box, so it is reset to the stored
                        // state; completion for these actions comes only from their evaluations.
                        checkBox.setChecked(accion.isCompleted);
                        showDialogEvaluaciones(accion, posaction);
                    }
                });
            }
            configureHelp(accion);
            configureObservaciones(accion);
        }


        /**
         * For example, 2 of 3 evaluations worked gives "descripcion (2-3)".
         */
        private String getTitleAccion(AccionMaquina accion) {
            int worked = 0;
            for (int i = 0; i < accion.evaluaciones.size(); i++) {
                if (accion.evaluaciones.get(i).isworked()) worked++;
            }
            return accion.descripcion + " (" + worked + "-" + accion.evaluaciones.size() + ")";
        }

        /**
         * The flag blocks a second dialog, for example from a double tap. The dialog is not
         * cancelable, so Close is its only exit, and that is where the flag is cleared.
         */
        private synchronized void showDialogEvaluaciones(AccionMaquina accion, int posaction) {
            if (!isshowevaluaciones) {
                isshowevaluaciones = true;
                View view = inflater.inflate(R.layout.dialog_evaluaciones, null);
                // Stored in a field because addEval adds each evaluation row to this container, so
                // it must be set before the loop.
                containerevals = (ViewGroup) view.findViewById(R.id.container);
                for (int i = 0; i < accion.evaluaciones.size(); i++) {
                    addEval(accion, accion.evaluaciones.get(i), posaction, i);
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.evaluaciones);
                alertDialogBuilder.setView(view)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public synchronized void onClick(DialogInterface dialog, int id) {
                                isshowevaluaciones = false;
                                // Recomputes completion and always redraws the row, so the worked
                                // count in the title is refreshed even when completion did not
                                // change.
                                accion.checkcompleteds();
                                notifyItemChanged(posaction);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        private void configureObservaciones(final AccionMaquina accion) {
            observaciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view) {
                    showDialogObservaciones(accion);
                }
            });
        }

        /**
         * Edits a local copy of the action's observations. Save writes it back and calls onaction
         * only when a listener exists, and Close discards it.
         */
        private void showDialogObservaciones(final AccionMaquina accion) {
            View view = inflater.inflate(R.layout.dialog_observaciones, null);
            final EditText ed = (EditText) view.findViewById(R.id.observaciones);
            ed.setText(accion.observaciones);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(R.string.observaciones);
            alertDialogBuilder.setView(view)
                    .setPositiveButton(R.string.guardar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                accion.observaciones = ed.getText().toString();
                                listener.onaction(accion);
                            }

                        }
                    })
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        private void configureHelp(final AccionMaquina accion) {
            // Help shows only for a non-null text, and each click passes that text to the
            // listener.
            if (accion.ayuda != null) {
                help.setVisibility(View.VISIBLE);
                if (listener != null)
                    help.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public synchronized void onClick(View view) {
                            listener.onhelp(accion.ayuda);
                        }
                    });
            } else {
                help.setVisibility(View.GONE);
            }
        }

        private void addEval(final AccionMaquina accion, final Evaluacion eval, final int posaction, final int posEvaluacion) {

            View view = inflater.inflate(R.layout.row_eval, containerevals, false);
            ((TextView)view.findViewById(R.id.titeval)).setText(eval.name);
            configurehelpeval(view, eval);
            configureobseval(view, accion, eval, posEvaluacion);
            // Decimal evaluations show the numeric field and report their limits to the listener
            // as the dialog is built. All others show the three state buttons.
            if (eval.isDecimal()) {
                view.findViewById(R.id.options).setVisibility(View.GONE);
                view.findViewById(R.id.pdecimal).setVisibility(View.VISIBLE);
                EditText ed = (EditText) view.findViewById(R.id.valeval);
                addListenerEvaluation(ed, "Value", accion, eval, posaction, posEvaluacion, null);
                if (listener != null) {
                    if (eval.hasmin)
                        listener.onevaluation(accion, posEvaluacion, "ValueMin", eval.min);
                    if (eval.hasmax)
                        listener.onevaluation(accion, posEvaluacion, "ValueMax", eval.max);
                }
            } else {
                view.findViewById(R.id.pdecimal).setVisibility(View.GONE);
                view.findViewById(R.id.options).setVisibility(View.VISIBLE);
                // Order must match the state arrays: index 0 is nose, 1 is si, 2 is no.
                Button[] buttons = new Button[]{(Button) view.findViewById(R.id.nose), (Button) view.findViewById(R.id.si), (Button) view.findViewById(R.id.no)};
                for (int i = 0; i < 3; i++) {
                    addListenerState(posaction, accion, posEvaluacion, i, buttons, eval);
                }
                // Shows the stored state when the dialog opens.
                applystate(eval.getState(), buttons);
            }
            containerevals.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The help and observation panels share the row; opening either one hides the other.
         */
        private void configurehelpeval(View view, Evaluacion eval) {
            view.findViewById(R.id.panelhelp).setVisibility(View.GONE);
            View help = view.findViewById(R.id.help);
            // A blank or whitespace-only description hides the help icon entirely.
            if (eval.desc == null || eval.desc.trim().length() <= 0) {
                help.setVisibility(View.GONE);
            } else {
                help.setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.texthelp)).setText(eval.desc);
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view1) {
                        view.findViewById(R.id.panelobservaciones).setVisibility(View.GONE);
                        view.findViewById(R.id.panelhelp).setVisibility(View.VISIBLE);
                    }
                });
                view.findViewById(R.id.cerrarhelp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view1) {
                        view.findViewById(R.id.panelhelp).setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Opening the panel reloads the saved observation, so unsaved typing from a previous
         * opening is lost.
         */
        private void configureobseval(View view, final AccionMaquina accion, final Evaluacion eval, final int posEval) {
            view.findViewById(R.id.panelobservaciones).setVisibility(View.GONE);
            final EditText ed = (EditText) view.findViewById(R.id.textobs);
            ((TextView)view.findViewById(R.id.texthelp)).setText(eval.desc);
            view.findViewById(R.id.observaciones).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view1) {
                    view.findViewById(R.id.panelhelp).setVisibility(View.GONE);
                    view.findViewById(R.id.panelobservaciones).setVisibility(View.VISIBLE);
                    ed.setText(eval.observaciones);
                }
            });
            view.findViewById(R.id.cerrarobs).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view1) {
                    view.findViewById(R.id.panelobservaciones).setVisibility(View.GONE);
                }
            });
            view.findViewById(R.id.saveobs).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View view1) {
                    view.findViewById(R.id.panelobservaciones).setVisibility(View.GONE);
                    // Saved both on the evaluation field and under the Observations key, then
                    // reported to the listener.
                    String obs=ed.getText().toString();
                    eval.observaciones =obs;
                    eval.setValue("Observations", obs);
                    if(listener!=null)listener.onevaluation(accion, posEval, "Observations", obs);
                }
            });
        }
    }

}
