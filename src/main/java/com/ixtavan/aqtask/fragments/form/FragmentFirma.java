/*
 * Shows the signature page of a form: a drawing pad, the receiving contact's name and VAT number,
 * an optional email address and a status picker, with each field written back into the form data
 * as it changes. The inflated view is built once and kept across onCreateView calls. State that
 * arrives before the view exists is held in fields and applied when the view is built: the stored
 * signature from setId, the finish and send flags from applystatus, and the disabled flag. The
 * clear, finish and send buttons and the email checkbox pass their actions to the form listener,
 * and getfirma hands back the drawn bitmap.
 */
package com.ixtavan.aqtask.fragments.form;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.FirmasDB;
import com.ixtavan.aqtask.model.repositories.Collections;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.views.SignatureViewSc;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFirma extends AFragmentForm{
    /**
     * Attaches an empty argument bundle, so getArguments is never null for instances made here.
     */
    public static FragmentFirma newInstance() {
        FragmentFirma fragment = new FragmentFirma();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The public no-argument constructor is what FragmentFormUtils looks up by reflection to build
     * this page.
     */
    public FragmentFirma(){

    }

    /**
     * Cached inflated view; null means the next onCreateView inflates and wires it again.
     */
    private View view;
    private SignatureViewSc signatureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment instance always starts with no cached view, so its first onCreateView
        // builds everything.
        view=null;
    }

    /**
     * Last flags given to applystatus, kept so they can be applied once the view is inflated.
     */
    private boolean canfinish;
    private boolean cansend;
    /**
     * Once set by disableActionEnd nothing resets it, so finish and send stay hidden for the rest
     * of this instance.
     */
    private boolean disabled=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and registers listeners; later calls return the same view
        // with its typed values intact.
        if(view==null){
            view = inflater.inflate(R.layout.fragment_firma, container, false);

            signatureView = view.findViewById(R.id.signature_view);
            // A signature loaded by setId before the view existed is drawn now as a mutable
            // ARGB_8888 copy, and the field is cleared so it is applied once.
            if(firmadb!=null){
                signatureView.setBitmap(firmadb.copy(Bitmap.Config.ARGB_8888,true));
                firmadb=null;
            }

            view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    signatureView.clearCanvas();
                }
            });

            view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if(listener!=null){
                        listener.end();
                    }
                }
            });
            view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public synchronized void onClick(View v) {
                    if(listener!=null){
                       listener.save();
                    }
                }
            });

            // Applies the finish and send flags that were recorded before the view existed.
            applystatus(canfinish,cansend);
            CheckBox ch_mail= view.findViewById(R.id.chmail);
            ch_mail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(listener!=null){
                        // The email is passed on only while the box is checked; unchecking reports
                        // null.
                        listener.setmail(isChecked && contacto != null ? contacto.getText().toString() : null);
                    }
                    if(isChecked){
                        contacto.setVisibility(View.VISIBLE);
                    }
                    else{
                        contacto.setVisibility(View.GONE);
                    }
                }
            });
            // init runs after the buttons are wired. The disabled check comes last so it overrides
            // the visibility that applystatus set just before.
            init();
            readchilds(view);
            if(disabled){
                disableActionEnd();
            }
        }
        // The kept view is still inside the pager of the form's previous view when the form comes
        // back from another page, so it is taken out before being returned.
        if(view.getParent()!=null) ((ViewGroup)view.getParent()).removeView(view);
        return view;
    }
    /**
     * Hides both action buttons and records the flag, so later applystatus calls and rebuilds keep
     * them hidden.
     */
    public void disableActionEnd(){
        disabled=true;
        if(view!=null) {
            view.findViewById(R.id.finish).setVisibility(View.GONE);
            view.findViewById(R.id.send).setVisibility(View.GONE);
        }
    }
    /**
     * Stores the flags and, if the view exists, shows each button only when its flag is true and
     * re-enables both; applystatus(true,false) shows finish and hides send. A disabled page
     * ignores the flags.
     */
    public void applystatus(boolean puede_finalizar, boolean puede_firmar){
        canfinish=puede_finalizar;
        cansend=puede_firmar;
        if(view!=null) {
            if(disabled){
                disableActionEnd();
            }else {
                view.findViewById(R.id.finish).setVisibility(puede_finalizar ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.send).setVisibility(puede_firmar ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.finish).setEnabled(true);
                view.findViewById(R.id.send).setEnabled(true);
            }
        }
    }

    private EditText receptor;
    private EditText contacto;
    private EditText nif;
    private EditText fecha;
    private EditText hora;
    private Spinner estados;
    private Calendar fechacal;

    /**
     * Index of the status whose "c" matches StatusCode, or 0 when none matches.
     */
    private int posInitial;
    /**
     * Fills the contact, VAT and email fields from the form data, then adds watchers that write
     * each edit back, and starts the status lookup.
     */
    private void init(){
        receptor=view.findViewById(R.id.receptor);
        nif=view.findViewById(R.id.nif);
        String rec=getString("ContactPerson");
        String nf=getString("ContactVATNumber");
        if(nf==null || nf.trim().length()<=0) {
            int pos = 0;
            // Without a separate VAT number, take it from a "Name (VAT)" contact
            if (rec.contains(" (") && rec.contains(")")) {
                // With "Shop (B12)", " (" is at 4, so nf becomes "B12" and rec becomes "Shop".
                pos = rec.indexOf(" (");
                nf = rec.substring(rec.indexOf("(") + 1, rec.indexOf(")"));
                rec = rec.substring(0, pos);
            } else {
                nf = "";
            }
            receptor.setText(rec);
            nif.setText(nf);
        }else{
            receptor.setText(rec);
            nif.setText(nf);
        }
        // The watchers are added after the initial setText calls, so loading the fields writes
        // nothing back; a split "Name (VAT)" value stays combined in the data until the user edits
        // a field.
        receptor.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setText("ContactPerson",receptor.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nif.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setText("ContactVATNumber",nif.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contacto=view.findViewById(R.id.contacto);
        // The email address is kept under "ml" through getStringExt/setStringExt, separate from
        // the contact and VAT keys.
        String nc=getStringExt("ml");
        contacto.setText(nc);
        if(this.listener != null){
            // The listener is asked to save status once the fields are filled, before the email
            // watcher exists.
            this.listener.savestatus();
        }
        contacto.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke stores the email. The listener gets it only while the checkbox
                // is checked, otherwise null.
                setStringExt("ml",s.toString());
                if(listener!=null){
                    CheckBox cm= (CheckBox) view.findViewById(R.id.chmail);
                    listener.setmail(cm.isChecked()?s.toString():null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        estados=view.findViewById(R.id.estado);
        // Receives the status list. Each entry's "n" is shown in the spinner, and its "c" is
        // matched against StatusCode to pick the starting row.
        Tables.onChange onch=new Tables.onChange() {
            @Override
            public void onSearch(final JSONArray array) {
                posInitial=0;
                String[] arr=new String[array.length()];
                String codstatus= getString("StatusCode");
                try {
                    for(int i=0;i<array.length();i++){
                        JSONObject ob=array.getJSONObject(i);
                        arr[i]=ob.getString("n");
                        if(codstatus!=null && ob.getString("c").equals(codstatus)){
                            posInitial=i;
                        }
                    }
                    // A lookup that finishes after the fragment is detached fills no spinner.
                    if(getActivity()!=null) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, arr);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        estados.setAdapter(adapter);
                        estados.setSelection(posInitial);
                        estados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // The spinner position indexes the same array the names came
                                    // from, so selecting row 2 stores the "c" of entry 2.
                                    JSONObject ob=array.getJSONObject(position);
                                    setText("StatusCode",ob.getString("c"));
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                } catch (JSONException e) {

                }
            }
        };
        Collections.search(getActivity(), "estados", onch);
    }

    @Override
    public JSONObject getInfo() {
        return null;
    }

    @Override
    public void setInfo(JSONObject info) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the page hides the signature pad entirely rather than locking it.
        super.setEnabled(enabled);
        if(signatureView!=null){
            signatureView.setVisibility(enabled?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Decoded signature waiting for the view to exist; cleared once it has been handed to the pad.
     */
    private Bitmap firmadb;
    @Override
    public void setId(String id) {
        // Loads the first stored signature for the id. With none stored, the pad keeps whatever it
        // already shows.
        List<FirmasDB.Item> l=FirmasDB.list(getActivity(),id);
        if(l.size()>0){
            byte[] data= l.get(0).data;
            firmadb= BitmapFactory.decodeByteArray(data, 0, data.length);
            // When the view already exists the bitmap is applied at once; otherwise onCreateView
            // applies it later.
            if(signatureView!=null) {
                signatureView.setBitmap(firmadb.copy(Bitmap.Config.ARGB_8888,true));
                firmadb=null;
            }
        }
    }

    @Override
    public Bitmap getfirma() {
        // Requires the view to have been built. Returns null when nothing is drawn, so callers can
        // tell an unsigned form from a signed one.
        return !signatureView.isBitmapEmpty()?signatureView.getSignatureBitmap():null;
    }

    @Override
    public void onresize(int w, int h) {

    }

    @Override
    public void onDestroyView() {
        // The view stays cached in its field, so a later onCreateView re-attaches it instead of
        // inflating again.
        super.onDestroyView();
    }
}
