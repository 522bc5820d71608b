/*
 * Entry screen. It loads the stored server configuration, then preferences, then the session. If
 * Session.init reports an authenticated session it goes straight to MainActivity; otherwise it
 * shows the login form. A link whose query carries a "url" parameter first offers to switch the
 * server address. The settings screen, opened for a result, starts the same load again when it
 * returns OK.
 */
package com.ixtavan.aqtask;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavan.aqtask.utils.Session;
import com.ixtavan.aqtask.utils.image.ManagerDITask;

public class LoginActivity extends BaseActivity {
    /**
     * Passed to startActivityForResult. onActivityResult checks only the result code, not this
     * value.
     */
    private final int SETTINGS = 1;
    private ImageView logocliente;
    private boolean hasNewUrl;
    private final String[] collections = {"todos","nuevos","tareas","maquinas"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        BootReceiver.startalarma(this);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // The button stays hidden until testLoadUrl finds a configured server URL.
        findViewById(R.id.login).setVisibility(View.GONE);

        findViewById(R.id.tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent,SETTINGS);
            }
        });
        Uri uri = getIntent().getData();
        logocliente = findViewById(R.id.logocliente);
        hasNewUrl = true;
        // Without a "url" parameter, or with no data at all, the load starts immediately with the
        // stored configuration.
        if(uri != null && uri.getQueryParameterNames().contains("url")){
            // A link from another app or page may name any server, so its address replaces the
            // configured one only once the user confirms it; either answer then loads the screen.
            final String url = uri.getQueryParameter("url");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.confirmurl, url))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Session.setConfig(getApplicationContext(),url);
                            testLoadUrl();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            testLoadUrl();
                        }
                    })
                    .show();
        }
        else testLoadUrl();

    }

    private void login() {
        // Sends the text of the tlf and pass fields. pre swaps the button for the loading view
        // while the request runs, and finish swaps them back whatever the result.
        Session.login(this, ((EditText)findViewById(R.id.tlf)).getText().toString(), ((EditText)findViewById(R.id.pass)).getText().toString(), new Session.OnLogin() {
            @Override
            public void pre() {
                findViewById(R.id.login).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }

            @Override
            public void finish(boolean logged) {
                findViewById(R.id.login).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                // On a failed login the form simply stays usable for another attempt.
                if(logged)
                goToMain();
            }
        });
    }

    private void goToMain(){
        // Resets the form so that it is ready if the user later comes back to this screen.
        findViewById(R.id.login).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.GONE);
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    private void testLoadUrl(){
        // readConfig runs on a background thread. Everything that touches views waits for
        // onPostExecute, which runs on the main thread.
        new AsyncTask<Object,Void,Object>(){
            @Override
            protected Object doInBackground(Object... params){
                Session.readConfig(getApplicationContext());
                return null;
            }

            @Override
            public void onPostExecute(Object result){
                // A null Session.url means no server is configured, so logging in cannot be
                // attempted.
                if(Session.url == null)
                    findViewById(R.id.login).setVisibility(View.GONE);
                else
                    findViewById(R.id.login).setVisibility(View.VISIBLE);
                // The order matters: preferences load first, then the session is initialised, and
                // only then is the logo read from Session.preferences.
                Session.loadpreferences(LoginActivity.this, new Session.OnPreferences() {
                    @Override
                    public void onload(boolean update) {
                        Session.init(LoginActivity.this, new Session.OnInit() {
                            @Override
                            public void finish(boolean auth) {
                                // Clears any earlier logo, so a reload after a settings change
                                // never shows the previous server's image.
                                logocliente.setImageDrawable(null);
                                if(Session.preferences == null || Session.preferences.logo == null)
                                logocliente.setVisibility(View.GONE);
                                else{
                                    logocliente.setVisibility(View.VISIBLE);
                                    ManagerDITask.additem(getApplicationContext(),logocliente,Session.preferences.logo);
                                }
                                // A session that is already authenticated skips the form entirely.
                                if(auth) startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }
                        });
                    }
                });
            }

        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled settings screen leaves the configuration untouched, so nothing is reloaded.
        if(resultCode == RESULT_OK) {
            hasNewUrl = true;
            testLoadUrl();
        }
    }
}
