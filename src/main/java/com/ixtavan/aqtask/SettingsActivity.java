/*
 * Edits the text saved through Session.setConfig, offering stored values from the local "urls"
 * table as picks. onCreate wires the ok button, then an AsyncTask reads every url row off the main
 * thread and fills the list in onPostExecute. Tapping a row copies it into the url field, and ok
 * saves whatever the field holds and finishes with RESULT_OK.
 */
package com.ixtavan.aqtask;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtavan.aqtask.utils.DataBase;
import com.ixtavan.aqtask.utils.Session;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // The field text is saved as typed, with no check, so an empty value is saved too.
                Session.setConfig(getApplicationContext(),
                        ((EditText)findViewById(R.id.url)).getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
        new AsyncTask<Object, Void, List<String>>(){
            @Override
            protected List<String> doInBackground(Object... objects) {
               List<String> data = new ArrayList<>();
                DataBase db = new DataBase(SettingsActivity.this);
                Cursor cursor = db.get("select url from urls");
                // A null cursor leaves the list empty; the database is closed either way.
                if(cursor!=null){
                    while (cursor.moveToNext()) data.add(cursor.getString(0));
                    cursor.close();
                }
                db.close();
                return data;
            }

            @Override
            protected void onPostExecute(final List<String> data) {
                ListView listView = findViewById(R.id.list);
                listView.setAdapter(new ArrayAdapter<>(SettingsActivity.this, R.layout.rowtext, data));
                // The listener uses the same final list given to the adapter, so position i maps
                // to the row shown.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public synchronized void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                       ((EditText)findViewById(R.id.url)).setText(data.get(i));
                    }
                });
            }
        }.execute();
    }
}
