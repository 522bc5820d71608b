/*
 * Hosts the app's main screen: a navigation drawer whose menu opens list pages, and a stack of
 * fragment pages kept in step with the fragment back stack. Choosing a list row opens a machine
 * page or a form on top of the stack. Forms ask this activity for camera or gallery images, which
 * are decoded, scaled and re-encoded as PNG on a background task, then handed to the fragment held
 * in `listener`. Location is started on demand after the permission check. Service and material
 * pickers push a list, then pop it and answer through a posted callback.
 */
package com.ixtavan.aqtask;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavan.aqtask.fragments.FragmentCalendar;
import com.ixtavan.aqtask.fragments.FragmentEvaluacion;
import com.ixtavan.aqtask.fragments.FragmentForm;
import com.ixtavan.aqtask.fragments.FragmentGaleriaPartes;
import com.ixtavan.aqtask.fragments.FragmentGallery;
import com.ixtavan.aqtask.fragments.FragmentList;
import com.ixtavan.aqtask.fragments.FragmentMainList;
import com.ixtavan.aqtask.fragments.FragmentMaquina;
import com.ixtavan.aqtask.fragments.FragmentParte;
import com.ixtavan.aqtask.fragments.FragmentResizable;
import com.ixtavan.aqtask.fragments.FragmentSoporte;
import com.ixtavan.aqtask.fragments.OnParentResult;
import com.ixtavan.aqtask.model.Page;
import com.ixtavan.aqtask.model.repositories.Tables;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.FileUtils;
import com.ixtavan.aqtask.utils.GPSTracker;
import com.ixtavan.aqtask.utils.OnLocationListener;
import com.ixtavan.aqtask.utils.Session;
import com.ixtavan.aqtask.utils.image.ManagerDITask;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments call back into this activity through FragmentResizable.OnEvents to attach images, open
 * pickers, open forms and rebuild the current page.
 */
public class MainActivity extends BaseActivity implements FragmentResizable.OnEvents {

    /**
     * Permission request codes, matched in onRequestPermissionsResult. They are kept apart from
     * the activity result codes CAM, GAL and RESUMEN.
     */
    private static final int CAMERA_REQUEST = 718;
    private static final int WRITE_REQUEST = 719;
    private static final int LOCATION_REQUEST = 717;
    private static final String[] CAMERA_PERMS = new String[]{
            Manifest.permission.CAMERA
    };
    private static final String[] WRITE_PERMS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] LOCATION_PERMS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Page stack, where index 0 is the page opened from the drawer. setFragment cuts the stack
     * down to the target index and appends the new page, and onBackPressed drops the top one. Each
     * entry matches one fragment back stack entry.
     */
    private ArrayList<Page> pages;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView nvDrawer;
    private GPSTracker gps;
    private OnLocationListener listenerLocation;
    /**
     * Fragment that receives decoded images through onimage. setFragment sets it to the new page,
     * and uriToBytes and a cancelled camera reset it to actualFragment.
     */
    private OnParentResult listener;
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    /**
     * Absolute path of the temporary camera file, deleted after decoding. It is never reset to
     * null, so every later decode checks that path again and deletes the file if it still exists.
     */
    private String rootfile;
    private int actualPosition;
    private CharSequence actualTitle;
    private FragmentResizable actualFragment;
    /**
     * FileProvider URI passed to the camera as EXTRA_OUTPUT. It is read back when the camera
     * result carries no data URI.
     */
    private Uri photoURI;
    /**
     * Activity result codes handled in onActivityResult: CAM for camera capture, GAL for gallery
     * picks, RESUMEN for a report that should trigger the top page's send.
     */
    public static final int CAM = 2;
    public static final int GAL = 3;
    public static final int RESUMEN = 31;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // `pages` and `mDrawer` must exist before setupDrawerContent, because that call selects
        // the first menu item and opens its page at once.
        pages = new ArrayList<>();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawer = findViewById(R.id.drawer_layout);
        nvDrawer = findViewById(R.id.nvView);
        setupDrawerContent(nvDrawer);
        drawerToggle = setupDrawerToggle();
        mDrawer.addDrawerListener(drawerToggle);
        setinfouser();
        findViewById(R.id.soporte).setOnClickListener(new View.OnClickListener() {
            @Override
            synchronized public void onClick(View view) {
                // Opening at index 1 keeps the drawer's root page and drops every page above it.
                setFragment(1,"SOPORTE",new FragmentSoporte());
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the toolbar's drawer icon matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // Both the top page and actualFragment are asked to lay out again for the new
        // configuration.
        if (pages.size() > 0) {
            pages.get(pages.size() - 1).fragment.resize();
        }
        if (actualFragment != null) {
            actualFragment.resize();
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // A ColorStateList uses the first state row that matches. Checked items get colorAccent,
        // and any other enabled item matches the second row and gets colorPrimaryDark.
        int states[][] = {{android.R.attr.state_checked}, {android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_pressed}};
        int colors[] = {ContextCompat.getColor(this, R.color.colorAccent), ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.colorPrimaryDark)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        navigationView.setItemTextColor(colorStateList);
        navigationView.setItemIconTintList(colorStateList);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
        // Selecting item 0 during setup is what opens the first page when the activity starts.
        selectDrawerItem(navigationView.getMenu().getItem(0));
    }

    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * Stores the listener first, because the permission path returns later through
     * onRequestPermissionsResult, and initgps then needs it.
     */
    public void listengps(OnLocationListener listener) {
        this.listenerLocation = listener;
        checklistenlocation();
    }

    private void checklistenlocation() {
        if (listenerLocation != null) {
            // On API 23+ a missing permission is requested, and GPS starts only from the
            // LOCATION_REQUEST result. Older versions start it right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessLocation()) {
                requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
            } else initgps();
        }
    }

    private void preparestopgps() {
        // After the tracker reports a good position, GPS is stopped, the listener is told, and
        // `gps` is cleared. onPause and onResume then leave it alone, and a later listengps builds
        // a new tracker.
        gps.setListengood(new GPSTracker.ListenOnGoodPosition() {
            @Override
            public void ongood() {
                if (gps != null) {
                    gps.stopUsingGPS();
                    listenerLocation.ongoodlocation();
                    gps = null;
                }
            }
        });
    }

    private void initgps() {
        // Only one tracker exists at a time; calling this again while `gps` is set does nothing.
        if (gps == null) {
            gps = new GPSTracker(this, 2, false);
            // The settings prompt is shown when location cannot be obtained, but the listener is
            // still attached.
            if (!gps.canGetLocation()) gps.showSettingsAlert();
            gps.setLocationListenerB(listenerLocation);
            preparestopgps();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while paused and restart in onResume, but only while a tracker is alive.
        if (gps != null) gps.stopUsingGPS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gps != null) {
            gps.restartUsingGPS();
        }
        if (actualFragment != null) {
            // Also forwards the resume to the current page.
            actualFragment.onResume();
        }
    }

    /**
     * Fills the drawer header from Session. Logo and photo load through ManagerDITask, and the
     * photo URL is Ajax.src plus the getfile path with the user's foto id.
     */
    private void setinfouser() {
        View v = nvDrawer.getHeaderView(0);
        if (Session.preferences != null && Session.preferences.logo != null)
            ManagerDITask.additem(getApplicationContext(), v.findViewById(R.id.logocliente), Session.preferences.logo);
        if (Session.info != null) {
            ManagerDITask.additem(getApplicationContext(), v.findViewById(R.id.foto), Ajax.src + "aliquo/getfile.php?id=" + Session.info.foto);
            ((TextView) v.findViewById(R.id.name)).setText(Session.info.name);
            ((TextView) v.findViewById(R.id.email)).setText(Session.info.email);
            ((TextView) v.findViewById(R.id.nif)).setText(Session.info.nif);
            ((TextView) v.findViewById(R.id.telf)).setText(Session.info.tlf);
        }
    }

    /**
     * Maps a drawer item to list arguments: `i` picks the table and `f` the filter. For example,
     * "partes" gives i=0, f=3, and "maquinaria" gives i=13, f=0, whose rows later open machine
     * pages. Calendar and gallery build their own fragments.
     */
    private void onselectmenu(int id, CharSequence title) {
        int i = 0;
        int f = 0;
        FragmentResizable fragment = null;
        if (id == R.id.nuevos) {
            f = 1;
        } else if (id == R.id.partes) {
            f = 3;
        } else if (id == R.id.evaluaciones) {
            f = 4;
        } else if (id == R.id.caledario) {
            fragment = new FragmentCalendar();
            ((FragmentCalendar)fragment).setListener(configureListListener());
        } else if (id == R.id.maquinaria) {
            i = 13;
        } else if(id == R.id.galeria) {
            fragment =  new FragmentGaleriaPartes();
        } else if(id == R.id.evertime) {
            // The evertime item only launches a browser view; the current page stays as it is.
            Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.evertime.es"));
            startActivity(ie);
        }
        // Every other item falls back to a FragmentMainList with the chosen i and f.
        if (fragment == null && id != R.id.evertime) {
            fragment = new FragmentMainList();
            Bundle b = new Bundle();
            b.putInt("i", i);
            b.putInt("f", f);
            fragment.setArguments(b);
            ((FragmentMainList)fragment).setListListener(configureListListener());
        }
        // Index 0 replaces the whole page stack with the chosen page.
        if(fragment != null) setFragment(0, title, fragment);
        mDrawer.closeDrawers();
    }

    public void selectDrawerItem(MenuItem menuItem) {
        onselectmenu(menuItem.getItemId(), menuItem.getTitle());
        menuItem.setChecked(true);
    }

    /**
     * Opens a machine page above the current one. If the row has no "Id", the JSONException leaves
     * `fragment` null and no page opens, though the drawer still closes.
     */
    private void gotomaquina(int i, JSONObject obj, boolean allowed) {
        Log.e("info", obj.toString());
        FragmentResizable fragment = null;
        mDrawer.closeDrawer(Gravity.LEFT);
        try {
            fragment = FragmentMaquina.newInstance(obj.getString("Id"), obj);
        } catch (JSONException e) {
        }
        if (fragment != null) {
            setFragment(pages.size(), Tables.getTitleItem(i, obj), fragment);
        }
    }

    /**
     * Opens a form above the current page. "A" and "E" open an evaluation; "P", any other value or
     * a missing "t" open a parte.
     */
    private void gotoparte(int i, JSONObject obj, boolean allowed) {
        Log.e("info", obj.toString());
        FragmentForm fp = null;
        mDrawer.closeDrawer(Gravity.LEFT);
        try {
            String t = obj.getString("t");
            switch (t) {
                case "P":
                    fp = new FragmentParte();
                    break;
                case "A":
                case "E":
                    fp = new FragmentEvaluacion();
                    break;
                default:
                    fp = new FragmentParte();
                    break;
            }
        } catch (JSONException e) {
        }
        // Covers the JSONException path when "t" is missing.
        if (fp == null) fp = new FragmentParte();
        Bundle b = new Bundle();
        try {
            // Arguments: "id" from "num", "enabled" from `allowed`, "datetime" from "_fm" or empty
            // when "_fm" is absent or null. If "num" is missing, the exception skips all three.
            b.putString("id", obj.getString("num"));
            b.putBoolean("enabled", allowed);
            b.putString("datetime", obj.has("_fm") && !obj.isNull("_fm") ? obj.getString("_fm") : "");
        } catch (JSONException e) {
        }
        fp.setArguments(b);
        if (fp != null) {
            Session.parte = null;
            setFragment(pages.size(), Tables.getTitleItem(i, obj), fp);
        }
    }

    /**
     * Shared list callback: rows from table 13 open a machine page and all others open a form. The
     * remaining callbacks do nothing here.
     */
    private FragmentList.OnListEvent configureListListener() {
        return new FragmentList.OnListEvent() {
            @Override
            public void onSection(int i, JSONObject obj, boolean allowed) {
                if (i == 13) {
                    gotomaquina(i, obj, allowed);
                } else
                    gotoparte(i, obj, allowed);
            }

            @Override
            public void onadd() {

            }

            @Override
            public void onLoadTable() {
            }

            @Override
            public void onchange(JSONArray modificados) {

            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the toolbar's home button first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Exit dialog: option 0 ends the session and falls through to finish, option 1 only finishes,
     * and the negative button keeps the user in the app.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.likeopts));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getResources().getString(R.string.closesession));
        arrayAdapter.add(getResources().getString(R.string.out));
        builder.setNegativeButton(
                getResources().getString(R.string.permanecer),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Session.logout(getApplicationContext());
                            case 1:
                                finish();
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Truncates the stack to `i` entries; it does nothing when the stack is already that short.
     */
    private void removeRestPages(int i) {
        while (pages.size() > i) {
            pages.remove(pages.size() - 1);
        }
    }

    /**
     * `i` is the stack index the new page takes. With 3 pages and i=1, the loop pops two back
     * stack entries (k=3, 2), the stack is cut to 1, and the new page becomes entry 1. Passing
     * pages.size() simply pushes on top.
     */
    protected synchronized void setFragment(int i, CharSequence title, FragmentResizable fragment) {
        listener = fragment;
        setTitle(title);
        // The fragment back stack drops the same pages, so Back shows the page left below this one.
        for (int k = pages.size(); k > i; k--) getSupportFragmentManager().popBackStackImmediate();
        removeRestPages(i);
        pages.add(new Page(title, fragment));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flContent, fragment);
        // Each page adds exactly one back stack entry, which onBackPressed relies on when it lets
        // the superclass pop one.
        ft.addToBackStack(null);
        ft.commit();
        this.actualPosition = i;
        this.actualTitle = title;
        this.actualFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. With more than one page it makes the page below
        // current, drops the top, and lets the superclass pop the matching fragment. On the root
        // page it shows the exit dialog instead of leaving.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawers();
        } else if (pages.size() > 1) {
            // For example, with [list, form, services] the form becomes current at position 1 and
            // the stack shrinks to 2.
            Page p = pages.get(pages.size() - 2);
            this.actualFragment = p.fragment;
            this.actualTitle = p.title;
            this.actualPosition = pages.size() - 2;
            removeRestPages(actualPosition + 1);
            setTitle(this.actualTitle);
            super.onBackPressed();
        } else {
            logout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAM:
                    // When the camera wrote to EXTRA_OUTPUT it may return no data URI, so the file
                    // behind photoURI is read instead.
                    if (data != null && data.getData() != null)
                        uriToBytes(data.getData());
                    else uriToBytes(photoURI);
                    break;
                case GAL:
                    if (data != null) {
                        ClipData clipdata = null;
                        // Multiple gallery selections arrive as ClipData items and are decoded in
                        // one task, so the fragment gets one array. A single pick arrives as
                        // getData.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            clipdata = data.getClipData();
                        if (clipdata != null) {
                            Uri[] uris = new Uri[clipdata.getItemCount()];
                            for (int k = 0; k < clipdata.getItemCount(); k++) {
                                ClipData.Item item = clipdata.getItemAt(k);
                                uris[k] = item.getUri();
                            }
                            uriToBytes(uris);
                        } else {
                            Uri uri = data.getData();
                            if (uri != null) uriToBytes(uri);
                        }
                    }
                    break;
                case RESUMEN:
                    // Sends through the top page, the form that opened the report.
                    if (pages.size() > 1) {
                        Page page = pages.get(pages.size() - 1);
                        if (page.fragment != null) {
                            page.fragment.onsend();
                        }
                    }
                    break;
            }
        } else {
            // Only a cancelled camera is reported, with a null array; a cancelled gallery pick
            // sends nothing.
            if (requestCode == CAM) {
                listener = actualFragment;
                responseBytes(null);
            }
        }
    }

    synchronized private void uriToBytes(Uri uri) {
        // Wraps a single URI so both sources share the array path.
        uriToBytes(new Uri[]{uri});
    }

    synchronized private void uriToBytes(Uri[] uris) {
        // The result goes to whatever `listener` holds when the task finishes, because
        // responseBytes reads it then, not here.
        listener = actualFragment;
        new AsyncTask<Uri, Void, byte[][]>() {
            @Override
            protected byte[][] doInBackground(Uri... uris) {
                // Each slot starts as an empty array, so a URI that fails to read or decode leaves
                // a zero-length entry while the others are still processed.
                byte[][] imgs = new byte[uris.length][0];
                for (int i = 0; i < uris.length; i++) {
                    try {
                        byte[] inputData = FileUtils.getBytes(MainActivity.this, uris[i]);
                        Bitmap bm = BitmapFactory.decodeByteArray(inputData, 0, inputData.length);
                        // A file the decoder cannot read is reported like one that cannot be read.
                        if (bm == null) throw new IOException(getString(R.string.errnofile));
                        int w = bm.getWidth();
                        int h = bm.getHeight();
                        // Scale down images larger than 4194304 pixels. Each side takes the square
                        // root of the pixel ratio, so the area comes down to that limit.
                        double rat = 4194304.0 / (double) (w * h);
                        // For a 4000x3000 image: rat = 4194304 / 12000000 ≈ 0.3495 and factor ≈
                        // 0.5912. Rounding up gives 2365x1774 (4,195,510 px). Images at or under
                        // the limit get factor 1.0 and are not scaled.
                        double factor = Math.min(1.0, Math.sqrt(rat));
                        Log.e("factor", factor + " ");
                        if (factor < 1.0) {
                            w = (int) Math.ceil((double) bm.getWidth() * factor);
                            h = (int) Math.ceil((double) bm.getHeight() * factor);
                            bm = Bitmap.createScaledBitmap(bm, w, h, false);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so Bitmap.compress ignores the quality value. A camera
                        // JPEG is therefore re-encoded as PNG.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        imgs[i] = baos.toByteArray();
                    } catch (final IOException e) {
                        // The dialog must be built on the main thread, since doInBackground runs
                        // off it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage(e.toString());
                                builder.show();
                            }
                        });
                    }
                }

                // The camera file can be deleted once its bytes are read, because every image is
                // already held in memory.
                if (rootfile != null) {
                    File file = new File(rootfile);
                    if (file.exists()) file.delete();
                }
                return imgs;
            }

            @Override
            protected void onPostExecute(byte[][] imgs) {
                // onPostExecute runs on the main thread, so the fragment gets the images there.
                responseBytes(imgs);
            }
        }.execute(uris);
    }

    /**
     * A null listener drops the images; `img` may itself be null after a cancelled capture.
     */
    synchronized private void responseBytes(byte[][] img) {
        if (listener != null) {
            listener.onimage(img);
        }
    }

    /**
     * Opens the documents screen with the given id under the "p" extra.
     */
    public void listdocuments(String id) {
        Intent i = new Intent(this, DocumentsActivity.class);
        i.putExtra("p", id);
        startActivity(i);
    }

    public void histcliente() {
        Intent hist = new Intent(this, HistClienteActivity.class);
        startActivity(hist);
    }

    public void histparte() {
        Intent hist = new Intent(this, HistParteActivity.class);
        startActivity(hist);
    }

    /**
     * The actual permission state is checked again rather than grantResults. A camera or storage
     * grant re-enters oncamerarequest, which asks for the next missing permission or starts the
     * capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST:
                if (canAccessCamera()) {
                    oncamerarequest();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nocamera), Toast.LENGTH_LONG).show();
                }
                break;
            case WRITE_REQUEST:
                if (canAccessExtMemory()) {
                    oncamerarequest();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nowriteext), Toast.LENGTH_LONG).show();
                }
                break;
            case LOCATION_REQUEST:
                if (canAccessLocation()) {
                    initgps();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.nogpsperm), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private boolean canAccessCamera() {
        return (hasPermission(Manifest.permission.CAMERA));
    }

    private boolean canAccessExtMemory() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Activity.checkSelfPermission exists from API 23. Every caller reaches it only on API 23+
     * paths or after a requestPermissions result.
     */
    private boolean hasPermission(String perm) {
        return (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a unique suffix after this timestamped prefix, so two captures
        // within the same second still get separate files.
        String fileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(fileName, ".jpg", storageDir);
    }

    private void configureimageintent() {
        configureimageintent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    private void configureimageintent(Intent intent) {
        // Does nothing when no activity can handle the intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                photoURI = FileProvider.getUriForFile(this, "com.ixtavan.aqtask.provider", photoFile);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Grants read and write on the URI to every package that can handle the
                    // intent. It is also set as ClipData, because intent permission flags cover
                    // data and ClipData URIs but not extras.
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                rootfile = photoFile.getAbsolutePath();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.setClipData(ClipData.newRawUri(null, photoURI));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // The picture comes back as CAM in onActivityResult.
                startActivityForResult(intent, CAM);
            }
        }
    }

    /**
     * Permissions are checked one at a time: camera first, then storage below Android 10. Each
     * grant comes back through onRequestPermissionsResult and calls this method again, so the
     * capture starts only after those are granted. The picture goes to the app's own external
     * files folder, which needs no storage permission; recent Android versions may never grant it.
     */
    public void oncamerarequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessCamera()) {
                requestPermissions(CAMERA_PERMS, CAMERA_REQUEST);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !canAccessExtMemory()) {
                requestPermissions(WRITE_PERMS, WRITE_REQUEST);
            } else {
                configureimageintent();
            }
        } else {
            configureimageintent();
        }
    }

    /**
     * Uses ACTION_GET_CONTENT for images, allowing multiple picks on API 18+, and returns as GAL.
     */
    public void ongallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent();
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.clipfromgal)), GAL);
        } else {
            // Before API 16 the picker goes through configureimageintent, so its result returns as
            // CAM and is handled as a single URI.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            configureimageintent(photoPickerIntent);
        }
    }

    @Override
    public void onclip(boolean photo) {
        // `photo` skips the chooser and opens the camera directly. In the dialog, option 2
        // (cancel) matches no case and only closes it.
        if (photo) oncamerarequest();
        else {
            CharSequence[] opts = new CharSequence[]{getResources().getString(R.string.clipfromcam),
                    getResources().getString(R.string.clipfromgal),
                    getResources().getString(android.R.string.cancel).toUpperCase()
            };
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(getResources().getString(R.string.adjuntar));
            build.setItems(opts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            oncamerarequest();
                            break;
                        case 1:
                            ongallery();
                            break;
                    }
                }
            });
            build.show();
        }
    }

    @Override
    public void restartFragment() {
        // Re-attaching the detached fragment rebuilds the current page's view.
        if (actualFragment != null)
            getSupportFragmentManager().beginTransaction().detach(actualFragment).attach(actualFragment).addToBackStack(null).commit();
    }

    @Override
    public void showGallery(String parte, JSONArray attached) {
        // Index 2 keeps the first two pages and drops anything above them.
        setFragment(2, getResources().getString(R.string.adjuntos), FragmentGallery.newInstance(parte, attached, false));
    }

    @Override
    public void onservices(Ajax.Response response) {
        onservices(null, response);
    }

    @Override
    public void onservices(String code, Ajax.Response response) {
        // Service picker: table 4 with filter -1, optionally pre-searched with `code`.
        FragmentList servicios = new FragmentList();
        Bundle b = new Bundle();
        b.putInt("i", 4);
        b.putInt("f", -1);
        if (code != null) b.putString("search", code);
        servicios.setArguments(b);
        servicios.setListener(new FragmentList.OnListEvent() {
            @Override
            public void onSection(int i, JSONObject obj, boolean allowed) {
                try {
                    // Tags the chosen row with the search code under "_e". With a null code,
                    // org.json's put removes that key instead.
                    obj.put("_e", code);
                } catch (JSONException e) {
                }
                // `code` and `response` are captured by the callback and must stay effectively
                // final.
                confirmResponse(response, obj);
            }

            @Override
            public void onadd() {

            }

            @Override
            public void onLoadTable() {

            }

            @Override
            public void onchange(JSONArray modificados) {

            }
        });
        setFragment(pages.size(), getResources().getString(R.string.servicios), servicios);
    }

    @Override
    public void onmateriales(String search, Ajax.Response response) {
        // Material picker: table 5 with filter -1, always passing `search`, which may be null.
        FragmentList materiales = new FragmentList();
        Bundle b = new Bundle();
        b.putInt("i", 5);
        b.putInt("f", -1);
        b.putString("search", search);
        materiales.setArguments(b);
        materiales.setListener(new FragmentList.OnListEvent() {
            @Override
            public void onSection(int i, JSONObject obj, boolean allowed) {
                confirmResponse(response, obj);
            }

            @Override
            public void onadd() {

            }

            @Override
            public void onLoadTable() {

            }

            @Override
            public void onchange(JSONArray modificados) {

            }
        });
        setFragment(pages.size(), getResources().getString(R.string.materiales), materiales);
    }

    @Override
    public void onparte(int i, JSONObject obj, boolean allowed) {
        // Fragments open a form by the same route as a list row.
        gotoparte(i, obj, allowed);
    }

    private void confirmResponse(Ajax.Response response, JSONObject obj) {
        // Posts to the main looper so the picker's own callback finishes first. It then goes back
        // one page and posts again, so `response` runs after the back navigation, against the page
        // below. A null row only goes back.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
                if (obj != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            response.onresponse(obj);
                        }
                    });
                }
            }
        });
    }
}
