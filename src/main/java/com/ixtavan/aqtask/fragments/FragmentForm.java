/*
 * Shows one work record as a tabbed form and records when and where work on it starts and ends.
 * The record is loaded through Partes.get and stored in Session.parte, and the ViewPager pages
 * come from the subclass's getSections and getClasses. The inner PagerAdapter creates pages lazily
 * and caches them in registeredFragments. The pages call back here to report services, materials,
 * images and the send action, which update the shared servicios, materiales, personal, timing and
 * position fields, and savestatus persists them. Start and end can be gated on a photo,
 * checkStatus enables pages from the timestamps, and a sliding panel menu offers the extra
 * actions.
 */
package com.ixtavan.aqtask.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtavan.aqtask.MainActivity;
import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.ResumenActivity;
import com.ixtavan.aqtask.fragments.form.AFragmentForm;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.fragments.form.FragmentFormUtils;
import com.ixtavan.aqtask.fragments.form.FragmentMateriales;
import com.ixtavan.aqtask.fragments.form.FragmentObservaciones;
import com.ixtavan.aqtask.fragments.form.FragmentResumen;
import com.ixtavan.aqtask.model.FirmasDB;
import com.ixtavan.aqtask.model.repositories.Partes;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.FileUtils;
import com.ixtavan.aqtask.utils.Notifications;
import com.ixtavan.aqtask.utils.OnLocationListener;
import com.ixtavan.aqtask.utils.Session;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FragmentForm extends FragmentResizable implements IFragmentForm,
        com.ixtavan.aqtask.fragments.form.IFragmentForm.ParteInteraction {

    /**
     * Tab title string resource ids, one per page, filled by getSections in init. Its length is
     * the page count that PagerAdapter reports.
     */
    protected int[] sections;

    /**
     * Page classes parallel to sections. configurePage instantiates classes[position], so this
     * array must be at least as long as sections and in the same order.
     */
    protected Class[] classes;

    /**
     * Stays null until init runs. onresize and savefirma test it for null because they can run
     * before the record has loaded.
     */
    private PagerAdapter adapter;

    /**
     * Pages keyed by position, filled by PagerAdapter.getItem. checkStatus casts key 0 to
     * FragmentResumen and key 3 to FragmentFirma, and onservice and onmaterial write to keys 1 and
     * 2. getClasses must therefore return classes in that order, or the casts throw
     * ClassCastException.
     */
    private SparseArray<AFragmentForm> registeredFragments = new SparseArray<>();

    /**
     * Record id from the "id" argument. It keys the local gallery and signature rows, the file
     * folder, the budget URL and each page through setId.
     */
    private String id;

    private SlidingUpPanelLayout mLayout;

    /**
     * Service rows from the loaded detail, later replaced wholesale by onchangeservs. It stays
     * null when the detail has no "servicios", and it is passed as is to savedb and update.
     */
    private JSONArray servicios;

    /**
     * Material rows, handled the same way as servicios: read from "materiales", replaced by
     * onchangemateriales and sent with save, savestatus and send.
     */
    private JSONArray materiales;

    private LinearLayout options;

    private LayoutInflater inflater;

    private FloatingActionButton bmenu;

    private View loading;


    /**
     * Epoch milliseconds at which work started. -1 means not started, and checkStatus and onimage
     * branch on that value.
     */
    private long timestart;

    /**
     * Epoch milliseconds at which work ended, or -1 while it has not ended. When set by checkpost
     * it lies one minute after the moment of the call.
     */
    private long timeend;

    /**
     * Latest GPS fix taken after start, or the saved "ltstart"/"lgstart" pair. It is null when
     * neither is available.
     */
    private LatLng positionStart;

    /**
     * Latest GPS fix taken after end, or the saved "ltend"/"lgend" pair. It is null otherwise.
     */
    private LatLng positionEnd;

    /**
     * Mail string from the detail "mails" key or from setmail. It is sent with the record and used
     * for the signature upload or the mail request.
     */
    private String mail;

    /**
     * True when a photo must come before start. It is read from session preferences only for
     * enabled forms and cleared once a start photo is accepted.
     */
    private boolean needFotoInicio;

    /**
     * Same as needFotoInicio, for the end of work.
     */
    private boolean needFotoFin;

    /**
     * From the "enabled" argument, default true. When false, the menu shows only its first two
     * entries and no page can be enabled.
     */
    private boolean formEnabled;

    /**
     * Set only by checkpost while waiting for an end photo. It tells onimage that the next
     * delivery closes the work rather than being an extra attachment.
     */
    private boolean pendfotofinish;

    /**
     * Last enabled state given to the pages, already combined with formEnabled. PagerAdapter
     * applies it to pages created later.
     */
    private boolean isEnabled;

    private boolean intentsend;

    private boolean free;

    /**
     * Becomes true once the server accepts the send. From then on savestatus writes nothing, so a
     * late GPS fix or dialog change cannot rewrite the stored record.
     */
    private boolean isSended;

    /**
     * Staff codes assigned to the record, kept as keys with value 1. It starts empty, may be
     * replaced by the detail "personal" object and is edited by showdialogempleados.
     */
    private JSONObject personal;

    /**
     * Root view inflated in onCreateView. configuremenu and init look up their children in it.
     */
    private View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recover input args
        formEnabled = getArguments().getBoolean("enabled", true);
        // When the form is disabled or no settings exist, both photo flags stay false, so start
        // and end proceed without a photo.
        if (formEnabled && Session.preferences!=null && Session.preferences.parteSettings!=null) {
            needFotoInicio = Session.preferences.parteSettings.forceFotoInicio;
            needFotoFin = Session.preferences.parteSettings.forceFotoFin;
        }
        isSended = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        isSended = false;
        view = inflater.inflate(R.layout.fragment_form_tabs, container, false);
        // Timing and positions are reset each time the view is built. Values found in the loaded
        // detail overwrite these defaults; absent keys keep -1 or null.
        timestart = -1;
        timeend = -1;
        positionStart = null;
        positionEnd = null;
        // Initialize loading
        loading = view.findViewById(R.id.loading);
        // The loading view stays up until init hides it.
        showLoading();

        formEnabled = getArguments().getBoolean("enabled", true);

        String datetime = getArguments().getString("datetime");

        // Starts empty so the staff dialogs work even when the detail carries no "personal"
        // object.
        personal = new JSONObject();

        id = getArguments().getString("id");

        // Load the ViewPager asynchronously
        Partes.OnLoad onLoad = new Partes.OnLoad() {
            @Override
            public void load(JSONObject parte, JSONObject detail) {
                // With a null task nothing is built and the loading view stays visible. A task that
                // arrives after the form was left is not shown.
                if (parte != null && getActivity() != null){
                    // Each key is read in its own try block, so a missing or mistyped value leaves
                    // only that field at its default and the other fields still load.
                    if (detail != null) {
                        if (detail.has("servicios")) {
                            try {
                                servicios = detail.getJSONArray("servicios");
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("materiales")) {
                            try {
                                materiales = detail.getJSONArray("materiales");
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("timestart")) {
                            try {
                                timestart = detail.getLong("timestart");
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("timeend")) {
                            try {
                                timeend = detail.getLong("timeend");
                            } catch (JSONException e) {
                            }
                        }
                        // A position is built only when both latitude and longitude keys exist.
                        // One coordinate on its own is ignored.
                        if (detail.has("ltstart") && detail.has("lgstart")) {
                            try {
                                positionStart = new LatLng(detail.getDouble("ltstart"), detail.getDouble("lgstart"));
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("ltend") && detail.has("lgend")) {
                            try {
                                positionEnd = new LatLng(detail.getDouble("ltend"), detail.getDouble("lgend"));
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("mails")) {
                            try {
                                mail = detail.getString("mails");
                            } catch (JSONException e) {
                            }
                        }
                        if (detail.has("personal")) {
                            try {
                                personal = detail.getJSONObject("personal");
                            } catch (JSONException e) {
                            }
                        }
                        Log.e("parte", parte.toString());
                    }

                    // init runs even when detail is null. In that case servicios and materiales
                    // stay null and the pages get no lists from onload.
                    init(parte);
                }
            }

        };
        // The id and datetime arguments select the record to load, and onLoad receives the result.
        Partes.get(getActivity(), id, datetime, onLoad);
        // Menu
        configuremenu();
        return view;
    }


    @Override
    public void save() {
        // Nothing happens without a loaded record. Materials are attached under "mats" only when
        // the array is non-empty. The result goes to the activity's onActivityResult with request
        // code MainActivity.RESUMEN, not to this fragment.
        if (Session.parte != null) {
            Intent intent = new Intent(getActivity(), ResumenActivity.class);
            intent.putExtra("p", Session.parte.toString());
            if (materiales != null && materiales.length() > 0) {
                intent.putExtra("mats", materiales.toString());
            }
            getActivity().startActivityForResult(intent, MainActivity.RESUMEN);
        }
    }

    @Override
    public void start() {
        // Start of work: checkpre either waits for a photo or stamps the time directly.
        checkpre();
    }

    @Override
    public void end() {
        // End of work: checkpost either waits for a photo or stamps the time directly.
        checkpost();
    }

    @Override
    public void setmail(String mail){
        this.mail = mail;
    }

    /**
     * When a start photo is required, it calls getClip(true) and leaves timestart at -1; onimage
     * sets it once images arrive. Otherwise it stamps the start now, listens for GPS, persists the
     * record and refreshes the page states.
     */
    private synchronized void checkpre() {
        // Cleared so that images arriving after this call count as the start photo, not the end
        // photo.
        pendfotofinish = false;
        if (needFotoInicio) {
            getClip(true);
        } else {
            timestart = System.currentTimeMillis();
            listengpsstart();
            savestatus();
            checkStatus();
        }
    }

    private void listengps(OnLocationListener listener){
        // Positions are requested only when the host is MainActivity. Under any other activity the
        // start and end positions are never filled by GPS.
        if(getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).listengps(listener);
        }
    }

    private void listengpsstart(){
        // Every location delivered overwrites positionStart and saves it, so the most recent fix
        // received is the one stored. The id methods return 0 and ignore input.
        listengps(new OnLocationListener() {
            @Override
            public int getId() {
                return 0;
            }

            @Override
            public void setId(int id) {

            }

            @Override
            public void ongoodlocation() {
            }

            @Override
            public void onForceFinish() {
            }

            @Override
            public void onLocation(Location location) {
                FragmentForm.this.positionStart = new LatLng(location.getLatitude(), location.getLongitude());
                savestatus();
            }

        });
    }

    private void listengpsend(){
        // Same as listengpsstart but writes positionEnd, again keeping the most recent fix and
        // saving on each one.
        listengps(new OnLocationListener() {
            @Override
            public int getId() {
                return 0;
            }

            @Override
            public void setId(int id) {

            }

            @Override
            public void ongoodlocation() {
            }

            @Override
            public void onForceFinish() {
            }

            @Override
            public void onLocation(Location location) {
                FragmentForm.this.positionEnd = new LatLng(location.getLatitude(), location.getLongitude());
                savestatus();
            }

        });
    }

    /**
     * This is the end-side counterpart of checkpre. With a required end photo, it flags
     * pendfotofinish and calls getClip(true), and onimage sets timeend later.
     */
    private void checkpost() {
        if (needFotoFin) {
            pendfotofinish = true;
            getClip(true);
        } else {
            pendfotofinish = false;
            // The end time is set one minute ahead. For example, a call at 1,000,000 ms stores
            // 1,060,000.
            timeend = System.currentTimeMillis() + 60000L;
            listengpsend();
            savestatus();
            checkStatus();
        }
    }


    private void duplicar() {

        // Success requires a response whose "r" equals 1. A missing "r", any other value or a
        // parse failure shows the errs toast, and a transport error shows errc.
        Partes.duplicate(getActivity(), Session.parte, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response) {
                boolean ok = false;
                try {
                    if (response.has("r") && response.getInt("r") == 1) {
                        ok = true;
                    }
                } catch (JSONException e) {
                }

                int text = R.string.errs;
                if (ok) {
                    text = R.string.duplicado;
                }
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onerror(int error) {
                Toast.makeText(getActivity(), R.string.errc, Toast.LENGTH_LONG).show();
            }

        });
    }

    private void verpresupuesto() {
        // Builds the URL from Ajax.src plus "presupuestopdf?parte=" and the record id, and opens
        // it in whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Ajax.src + "presupuestopdf?parte=" + id)));
    }

    private void configuremenu() {
        bmenu = (FloatingActionButton) view.findViewById(R.id.menu);
        free = true;
        intentsend = false;
        // Maps a menu index to its action. The index is the position in texts and icons, so the
        // switch cases and both arrays must be kept in the same order.
        MenuListener om = new MenuListener() {
            @Override
            public void onselect(int option) {
                // The panel collapses before every action, including indices with no case.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                switch (option) {
                    case 0:
                        gotoruta();
                        break;
                    case 1:
                        verpresupuesto();
                        break;
                    case 2:
                        selectservicespanel();
                        break;
                    case 3:
                        getClip(false);
                        break;
                    case 4: {
                        JSONArray fs = new JSONArray();
                        if (Session.parte != null) {
                            try {
                                fs = Session.parte.getJSONArray("fs");
                            } catch (JSONException e) {
                            }
                        }
                        showGallery(id, fs);
                        break;
                    }
                    case 5:
                        observaciones();
                        break;
                    case 6:
                        showdialogempleados();
                        break;
                    case 7:
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).listdocuments(id);
                        break;
                    case 8:
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).histparte();
                        break;
                    case 9:
                        generateNoteOnSD();
                        break;
                    case 10:
                        duplicar();
                        break;
                }
            }
        };

        mLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        options = (LinearLayout) view.findViewById(R.id.dragView);

        final NestedScrollView parentsc = (NestedScrollView) view.findViewById(R.id.scoptions);
        // Posted so it runs after layout, when heights are measured. It caps the option list at
        // half the panel height: a 1200 px panel gives 600 px, and an 800 px list is then shrunk
        // to 600 px.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int slideHeight = (int) Math.floor(mLayout.getHeight() * 0.5);
                if (parentsc.getHeight() > slideHeight) {
                    ViewGroup.LayoutParams lp = parentsc.getLayoutParams();
                    lp.height = slideHeight;
                    parentsc.setLayoutParams(lp);
                }
            }
        });

        int[] texts = new int[]{
                R.string.ruta,
                R.string.documento,
                R.string.addservico,
                R.string.adjuntar,
                R.string.verclip,
                R.string.observacionesint,
                R.string.personal,
                R.string.documents,
                R.string.hist,
                R.string.descargar,
                R.string.duplicar
        };

        int[] icons = new int[]{
                R.drawable.ruta,
                R.drawable.info,
                R.drawable.plus,
                R.drawable.clip,
                R.drawable.gallery,
                R.drawable.info,
                R.drawable.plus,
                R.drawable.files,
                R.drawable.listwhite,
                R.drawable.files,
                R.drawable.plus
        };


        // Disabled forms show only route (0) and document (1). printOption still gets the original
        // index, so the switch in om stays correct even when entries are skipped.
        for (int i = 0; i < texts.length; i++) {
            if (i == 0 || i == 1 || formEnabled)
                printOption(i, texts[i], icons[i], om);
        }


        bmenu.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public synchronized void onClick(View view) {
                                         // Acts as a toggle. From any state other than expanded or
                                         // anchored, it hides the soft keyboard and expands the
                                         // panel 200 ms later; otherwise it collapses the panel.
                                         if (!(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                                             InputMethodManager inputManager = (InputMethodManager)
                                                     getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                             inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                                             new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                                 }
                                             }, 200);
                                         } else {
                                             mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                         }
                                     }
                                 }
        );
    }

    public void selectservicespanel(){
        // Fetches "private/me" and passes the "c" field of its "i" object as the user's code. A
        // network error or missing keys leave nothing shown.
        Ajax.get(getActivity(), "private/me", new Ajax.Response(){
            @Override
            public void onresponse(JSONObject response){
                try {
                    response = response.getJSONObject("i");
                    selectservicepanel(response.getString("c"));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onerror(int error) {
            }

        });
    }

    private void selectservicepanel(final String codeuser) {
        // Lists entries from Tables.search with arguments 7 and -1, each carrying a name "n" and
        // code "c". A null result shows nothing.
        Tables.search(getActivity(), 7, -1, new Tables.onChange() {
            @Override
            public void onSearch(JSONArray arr) {
                if (arr != null) {
                    final ArrayAdapter< String > names = new ArrayAdapter< String >(getActivity(), android.R.layout.select_dialog_item);

                    boolean diff = false;
                    final ArrayList< String > codes = new ArrayList();
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject jo = arr.getJSONObject(i);
                            String name = jo.getString("n");
                            String code = jo.getString("c");
                            // An entry is offered when its code is in personal or equals the
                            // current user's code. Entries in neither are skipped.
                            boolean exists = false;
                            if (personal != null) {
                                try {
                                    exists = personal.has(code);
                                } catch (Exception e) {
                                }
                            }
                            if (!exists) {
                                if (code.equals(codeuser)) {
                                    names.add(name);
                                    codes.add(code);
                                }
                            } else {
                                names.add(name);
                                codes.add(code);
                                diff = true;
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // When no offered entry is in personal, it skips the picker and uses the
                    // user's code. For example, user "A" with personal {"B":1} lists A and B and
                    // opens the dialog, while an empty personal goes straight to
                    // showListServices("A").
                    if(!diff){
                        showListServices(codeuser);
                    }else {
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                        builderSingle.setTitle(R.string.personal);

                        builderSingle.setAdapter(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String code = codes.get(which);
                                showListServices(code);
                                dialog.dismiss();
                                Log.e("code", code);
                            }
                        });
                        builderSingle.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builderSingle.setCancelable(true);
                        AlertDialog alertDialog = builderSingle.create();
                        alertDialog.show();
                    }
                }
            }
        });
    }

    private void generateNoteOnSD() {
        try {
            // The file is written under the app-specific external files directory in a "partes"
            // folder, created on first use.
            File root = new File(getActivity().getExternalFilesDir(null), "partes");
            if (!root.exists()) {
                root.mkdirs();
            }
            // The name is "Parte_", the id, and the current time formatted as yyyy-MM-dd_HH_mm_ss,
            // with a .txt extension. Names are unique per second for a given record.
            String name = "Parte_" + id + "_" + new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()) + ".txt";
            File notefile = new File(root, name);
            Log.e("abs", notefile.getAbsolutePath());
            FileWriter writer = new FileWriter(notefile);
            // The finally block closes the writer even when the write fails. An IOException is
            // only logged, and no toast is shown in that case.
            try {
                writer.append(Session.parte.toString());
                writer.flush();
            } finally {
                writer.close();
            }
            Toast.makeText(getActivity(), R.string.guardado, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e("err", e.getMessage());
            e.printStackTrace();
        }
    }

    private void gotoruta() {
        String address = null;
        try {
            // isNull is true for both an absent key and a JSON null, so both leave address null
            // and lead to the rutanotavail toast.
            if (!Session.parte.isNull("dir")) {
                address = Session.parte.getString("dir");
            }
        } catch (JSONException e) {
        }

        if (address != null) {
            Log.i("direccion", address);
            // The address goes, encoded, into a google.navigation URI handled by the navigation
            // app, so a "#" or "?" in it does not cut it short.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address))));
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.rutanotavail, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void setObservations(String obs) {
        if (Session.parte != null) {
            try {
                // The text is written into the record's "p" object and persisted. If "p" is
                // missing, the JSONException is swallowed and nothing is saved.
                Session.parte.getJSONObject("p").put("Observations", obs);
                savestatus();
            } catch (JSONException e) {
            }
        }


    }

    /**
     * Returns "" when no record is loaded or "p"/"Observations" is absent, so the dialog then
     * opens empty.
     */
    private String getObservaciones() {
        String o = "";
        if (Session.parte != null) {
            try {
                o = Session.parte.getJSONObject("p").getString("Observations");
            } catch (JSONException e) {
            }
            Log.e("parte obs", Session.parte.toString());
        }
        return o;
    }

    private void observaciones() {

        AlertDialog.Builder ac = new AlertDialog.Builder(getActivity());
        FrameLayout fl = new FrameLayout(getActivity());
        final EditText edittext = new EditText(getActivity());
        // The box shows 5 lines, grows to at most 10 and scrolls inside itself for longer text.
        edittext.setSingleLine(false);
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edittext.setLines(5);
        edittext.setMaxLines(10);
        edittext.setVerticalScrollBarEnabled(true);
        edittext.setMovementMethod(ScrollingMovementMethod.getInstance());
        edittext.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);
        edittext.setGravity(Gravity.TOP | Gravity.LEFT);

        ac.setMessage(R.string.observacionesintexp).setTitle(R.string.observacionesint);
        fl.setPadding(10, 10, 10, 10);
        fl.addView(edittext);
        ac.setView(fl);
        // Only Add stores the text, and it replaces the whole previous value. Close discards any
        // edits.
        ac.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                setObservations(edittext.getText().toString());
            }
        });
        ac.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // The box is prefilled with the stored text, so Add effectively edits the existing note
        // rather than appending to it.
        edittext.setText(getObservaciones());
        ac.show();
    }

    private void printOption(int i, int texto, int drawable, final MenuListener li) {
        // A 1 px white divider goes before every row except index 0. If index 0 is skipped, the
        // first row shown still gets a divider above it.
        if (i > 0) {
            View v = new View(getActivity());
            v.setBackgroundColor(Color.WHITE);
            options.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        final View opt = inflater.inflate(R.layout.row_option, options, false);
        TextView tv = opt.findViewById(R.id.text);
        tv.setText(getActivity().getString(texto).toUpperCase());
        // A drawable of -1 hides the icon view instead of setting an image.
        if (drawable != -1) {
            ImageView iv = (ImageView) opt.findViewById(R.id.icon);
            iv.setImageResource(drawable);
        } else {
            opt.findViewById(R.id.icon).setVisibility(View.GONE);
        }

        opt.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public synchronized void onClick(View view) {
                                       // Reports the menu index the row was created with, not its
                                       // visual position in the panel.
                                       li.onselect(i);
                                   }
                               }
        );

        options.addView(opt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void init(JSONObject parte) {
        Log.e("parte", parte.toString());
        // From here on Session.parte holds this record, and every page and menu action reads and
        // edits it there.
        Session.parte = parte;
        hideLoading();

        // The subclass supplies titles and page classes only now, after the record has loaded, and
        // before the adapter reads sections.length.
        sections = getSections();
        classes = getClasses();

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new PagerAdapter(getChildFragmentManager());
        // The offscreen limit equals the page count, so the ViewPager creates every page and keeps
        // them alive. getItem therefore registers each page and runs checkStatus for each one.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Tabs are built by hand rather than linked to the pager. The page listener and the tab
        // listener below keep the two in step in both directions.
        tabLayout.removeAllTabs();
        for (int i = 0; i < sections.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(sections[i]));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.getTabAt(position).select();
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // Highlights the tab of the page currently shown.
        tabLayout.getTabAt(viewPager.getCurrentItem()).select();

        resize();

    }

    @Override
    public void onresize(int width, int height){
        // Before the record loads there is no adapter and nothing to resize. Each registered page
        // is cast to FragmentResizable, so every page class must extend it.
        if(adapter !=null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                FragmentResizable page = (FragmentResizable) adapter.getRegisteredFragment(i);
                if (page != null)
                    page.resize();

            }
        }
    }

    @Override
    public AFragmentForm configurePage(int position){
        // Pages start with empty arguments. The record id, listener and enabled state are set
        // afterwards in PagerAdapter.getItem.
        Bundle args = new Bundle();
        AFragmentForm page = FragmentFormUtils.createFragmentForm(classes[position],  args);

        page.setParentForm(this);

        return page;
    }

    private void clearlists() {
        adapter.clearlists();
    }

    private void send() {
        free = false;
        // Without a loaded record nothing happens and the loading view stays hidden.
        if (Session.parte != null) {
            intentsend = true;
            showLoading();
            // Save
            savefirma();
            Session.showConfirm((AppCompatActivity) getActivity(), R.string.likesend, new Session.OnConfirm() {
                @Override
                public void response(boolean result) {
            // Declining only hides the loading view and leaves the record unsent.
            if (result) {

                Bitmap bm = null;
                if (adapter != null) {
                    bm = adapter.getfirma();
                }
                String person = "";
                try {
                    // The contact name comes from "p.ContactPerson" and is "" when missing. It
                    // labels the uploaded signature and is written into the local signature row.
                    person = Session.parte.getJSONObject("p").getString("ContactPerson");
                } catch (JSONException e) {
                }
                final Bitmap bmfirma = bm;
                final String contactp = person;
                Partes.update(getActivity(), Session.parte, servicios, materiales, personal, mail, timestart, timeend, positionStart, positionEnd, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject response) {
                        hideLoading();
                        try {
                            // On "r" equal to 1, the record is marked sent, the page lists are
                            // cleared and either the signature is uploaded or the mail is
                            // requested. sendfiles then marks the local rows and leaves the form.
                            if (response.has("r") && response.getInt("r") == 1) {
                                isSended = true;
                                clearlists();
                                if (bmfirma != null)
                                    Notifications.uploadbitmap(getActivity(), id, bmfirma, "partestrabajo", id, "Firma de " + contactp, mail);
                                else
                                    Partes.sendmail(getActivity(), id, mail);
                                sendfiles(R.string.oksave, true, contactp);
                            } else {
                                // On failure, it shows the server text under "i" when present and
                                // non-blank, otherwise the generic errnoidaliquo message.
                                if (response.has("i") && !response.isNull("i")) {
                                    String err = response.getString("i");
                                    if (err != null && err.trim().length() > 0) {
                                        Session.showAlert(getActivity(), "Error " + err);
                                    } else {
                                        Session.showAlert(getActivity(), R.string.errnoidaliquo);
                                    }
                                } else {
                                    Session.showAlert(getActivity(), R.string.errnoidaliquo);
                                }

                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onerror(int code) {
                        hideLoading();
                        Session.showAlert(getActivity(), R.string.errc);
                    }

                });
            } else {
                hideLoading();
            }
                }
            });
        }
    }

    private void sendfirma(){

    }

    private void savefirma(){
        // The first page that returns a signature bitmap is used. With no signature on any page,
        // nothing is stored.
        Bitmap bm = null;
		if (adapter != null) {
			bm = adapter.getfirma();
		}

		if (bm != null) {

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, stream);
			byte[] fs = stream.toByteArray();
			// The PNG bytes are stored through FirmasDB under the record id, with "partestrabajo"
			// and the id again as the other arguments.
			FirmasDB.save(getActivity(), id, fs, "partestrabajo", id);
		}
    }

    /**
     * No-op. Field changes reach this form through the other ParteInteraction callbacks instead.
     */
    @Override
    public void set(String name, int id, int type, int irow) {
    }

    @Override
    public void set(String name, int id, int type) {
    }

    @Override
    public void set(String name, String val) {

    }

    private void showdialogempleados() {
        // Shows the same entry list as selectservicepanel, with one checkbox per entry ticked when
        // its code is in personal. A null result shows nothing.
        Tables.search(getActivity(), 7, -1, new Tables.onChange() {
            @Override
            public void onSearch(final JSONArray arr) {
                if (arr != null) {
                    CharSequence[] names = new CharSequence[arr.length()];
                    boolean[] isCheck = new boolean[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        names[i] = "";
                        isCheck[i] = false;
                        try {
                            JSONObject jo = arr.getJSONObject(i);
                            names[i] = jo.getString("n");
                            String code = jo.getString("c");
                            if (personal != null) {
                                try {
                                    if (personal.has(code)) {
                                        isCheck[i] = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                    AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());
                    alertdialog.setTitle(R.string.personal);
                    alertdialog.setMultiChoiceItems(names, isCheck,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                                    // Each tick edits personal at once, adding the code with value
                                    // 1 or removing it. Ticking an already present code changes
                                    // nothing.
                                    try {
                                        final JSONObject jo = arr.getJSONObject(whichButton);
                                        String code = jo.getString("c");
                                        if (isChecked) {
                                            if (!personal.has(code))
                                                personal.put(code, 1);
                                        } else {
                                            if (personal.has(code))
                                                personal.remove(code);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            });

                    alertdialog.setPositiveButton(R.string.done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Done is the only way out because the dialog cannot be
                                    // cancelled. Closing it always runs savestatus, so every staff
                                    // change is persisted.
                                    dialog.dismiss();
                                    savestatus();
                                }
                            });

                    alertdialog.setCancelable(false);
                    alertdialog.create().show();
                }
            }
        });
    }


    /**
     * Runs the local updates off the UI thread. It marks the record's signature rows with
     * sendstatus 1 and the contact name, and resets its gallery rows to sendstatus 0.
     */
    private void sendfiles(final int msg, final boolean goback, final String contactp) {
        AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... args) {
                DataBase db = DataBase.getInstance(getActivity());
                // Marca el estado de envío de la firma y de las fotos del parte
                db.mod("update firmas set sendstatus=1,contacto='" + contactp.replace("'", "''") + "' where parte='" + id + "'");
                db.mod("update galseria set sendstatus=0 where p='" + id + "'");
                db.close();
                return null;
            }

            @Override
            protected void onPostExecute(Object e) {
                // Runs on the UI thread once the database updates have finished. When goback is true,
                // it leaves the form.
                Notifications.intentsend(getActivity(), id);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                if (goback) {
                    getActivity().onBackPressed();
                }
            }
        };
        task.execute();
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding the spinner, it sets free back to true, which send had set to false.
     */
    private void hideLoading() {
        loading.setVisibility(View.GONE);
        free = true;
    }

    /**
     * Saves each image as a file under "partes/<id>" and inserts one galseria row per image with
     * the record id, the tipo, the saved path value and sended 0.
     */
    private void onimage(final byte[][] bts, final int tipo) {
        AsyncTask<Object, Void, Object> task = new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object... args) {
                DataBase db = DataBase.getInstance(getActivity());
                for (int i = 0; i < bts.length; i++) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("p", id);
                        cv.put("tp", tipo);
                        cv.put("im", FileUtils.saveFile(getActivity(), "partes/" + id,
                                System.currentTimeMillis() + "_" + i + ".jpg", bts[i]));
                        cv.put("sended", 0);
                        // An IOException skips only that image; the others are still stored.
                        db.insert("galseria", cv);
                    } catch (IOException e) {
                    }
                }
                db.close();
                return null;
            }

        };
        task.execute();
    }

    @Override
    public void savestatus() {
        // After a successful send this is a no-op, so the server-accepted data is not overwritten
        // locally.
        if (!isSended) {
            Partes.savedb(getActivity(), Session.parte, servicios, materiales, personal, mail, timestart, timeend, positionStart, positionEnd);
        }
    }

    private void checkStatus() {
        // Does nothing until at least one page is registered. It sets three states: not started
        // disables pages, started without an end enables them with the signature page in state
        // (true, false), and ended gives (false, true).
        if (registeredFragments.size() > 0) {
            if (timestart == -1) {
                setEnabled(false);
                ((FragmentResumen) registeredFragments.get(0)).setInit(false);
                // The signature page is touched only once more than three pages exist. With
                // timestart 5000 and timeend -1, it receives applystatus(true, false).
                if (registeredFragments.size() > 3)
                    ((FragmentFirma) registeredFragments.get(3)).applystatus(false, false);
            } else if (timeend == -1) {
                setEnabled(true);
                ((FragmentResumen) registeredFragments.get(0)).setInit(true);
                if (registeredFragments.size() > 3)
                    ((FragmentFirma) registeredFragments.get(3)).applystatus(true, false);
            } else {
                setEnabled(true);
                ((FragmentResumen) registeredFragments.get(0)).setInit(true);
                if (registeredFragments.size() > 3)
                    ((FragmentFirma) registeredFragments.get(3)).applystatus(false, true);
            }
        }
    }

    @Override
    public void onsend() {
        send();
    }

    @Override
    public void onimage(final byte[][] imagenes) {
        // A start photo is expected while timestart is -1. Null images leave work not started.
        // Otherwise start is stamped, GPS is requested and the images are stored as tipo 1.
        if (timestart == -1) {
            if (imagenes == null) {
                timestart = -1;
            } else {
               timestart = System.currentTimeMillis();
                listengpsstart();
                savestatus();
                needFotoInicio = false;
                onimage(imagenes, 1);
            }
            checkStatus();
        } else if (timeend == -1 && pendfotofinish) {
            pendfotofinish = false;
            if (imagenes == null) {
                timeend = -1;
            } else {
                timeend = System.currentTimeMillis();
                listengpsend();
                savestatus();
                needFotoFin = false;
                onimage(imagenes, 2);
            }
            checkStatus();
        } else if (imagenes != null) {
            CharSequence list[] = new CharSequence[3];
            list[0] = getResources().getString(R.string.fotoprevia);
            list[1] = getResources().getString(R.string.fotofinal);
            list[2] = getResources().getString(R.string.otros).toUpperCase();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.adjuntar));
            builder.setItems(list, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface d, int n) {
                    onimage(imagenes, n + 1);
                }

            });
            builder.show();
        }
        // Cleared on every call, so an end photo is awaited for a single delivery only. A later
        // image goes through the attachment dialog.
        pendfotofinish = false;
    }


    private void setEnabled(boolean b) {
        // A disabled form keeps every page disabled whatever b is. For example, setEnabled(true)
        // with formEnabled false gives false.
        isEnabled = b & formEnabled;
        for (int i = 0; i < registeredFragments.size(); i++) {
            AFragmentForm page = registeredFragments.get(i);
            page.setEnabled(b & formEnabled);
            // For disabled forms it also removes the start action from FragmentResumen and the end
            // action from FragmentFirma.
            if (!formEnabled) {
                if (page instanceof FragmentResumen) {
                    ((FragmentResumen) page).disableActionStart();
                } else if (page instanceof FragmentFirma) {
                    ((FragmentFirma) page).disableActionEnd();
                }
            }
        }
    }

    @Override
    public void onmaterial(JSONObject material) {
        // Material rows go to the page at key 2 once at least three pages are registered; before
        // that they are dropped.
        if (registeredFragments.size() > 2) {
            registeredFragments.get(2).addrow("", material, false);
        }
    }

    @Override
    public void onservice(JSONObject service) {
        // Service rows go to the page at key 1 once at least two pages are registered; before that
        // they are dropped.
        if (registeredFragments.size() > 1) {
            registeredFragments.get(1).addrow("", service, false);
        }
    }

    @Override
    public void onchangeservs(JSONArray s) {
        // Replaces the whole service array and persists it immediately.
        this.servicios = s;
        savestatus();
    }

    @Override
    public void onchangemateriales(JSONArray m) {
        // Replaces the whole material array and persists it immediately.
        this.materiales = m;
        savestatus();
    }

    @Override
    public synchronized void onload(AFragmentForm ff) {

        // Pages that report loading receive the current lists. When the record carried no list,
        // the page keeps its own state.
        if (ff instanceof FragmentObservaciones) {
            if (servicios != null) {
                ((FragmentObservaciones) ff).setServicios(servicios);
            }
        } else if (ff instanceof FragmentMateriales) {
            if (materiales != null)
                ((FragmentMateriales) ff).setMateriales(materiales);
        }
    }

    /**
     * Receives the index of the menu row that was tapped.
     */
    public interface MenuListener {
        void onselect(int opt);
    }

    // Handles the ViewPager
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Depends on sections, which init sets before creating the adapter.
            return sections.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A cached page is returned as is, so its listener, id and enabled state are set only
            // once, when it is first created.
            AFragmentForm f = registeredFragments.get(position);
            if(f==null) {
                f = configurePage(position);
                f.setListener(FragmentForm.this);
                // New pages take the current enabled state, already restricted by formEnabled.
                f.setEnabled(isEnabled & formEnabled);
                f.setId(id);
                // Controla que campos se habilitan
                if (!formEnabled) {
                    if (f instanceof FragmentResumen) {
                        ((FragmentResumen) f).disableActionStart();
                    } else if (f instanceof FragmentFirma) {
                        ((FragmentFirma) f).disableActionEnd();
                    }
                }
                registeredFragments.put(position, f);

                // Refreshes the status on each new registration, so pages that register later,
                // such as the signature page at key 3, also get the current start and end state.
                checkStatus();
            }
            return f;
        }

        public Bitmap getfirma() {
            Bitmap bm = null;
            // Returns the first non-null signature, checking pages in key order. It returns null
            // when no page provides one.
            for (int i = 0; i < registeredFragments.size(); i++) {
                bm = registeredFragments.get(i).getfirma();
                if (bm != null) {
                    break;
                }
            }
            return bm;
        }

        // Returns the fragment stored for the FragmentForm at the position
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        public void clearlists() {
            // Asks each registered page to clear its lists; send calls this after the server
            // accepts the record.
            for (int i = 0; i < registeredFragments.size(); i++) {
                registeredFragments.get(i).clearlists();
            }
        }

    }
}
