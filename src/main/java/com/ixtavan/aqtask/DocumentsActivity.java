/*
 * Lists the documents of the record whose id arrives as extra "p", fetched from the server, and
 * opens a tapped one in an external viewer. search fills datas from the response, and only then
 * does configurelistview bind the adapter and the click handler, so a click reads the same array
 * the adapter shows. A click downloads the file on a background thread into the app cache. It
 * shares the file through the FileProvider authority and starts an ACTION_VIEW intent that grants
 * read access to it.
 */
package com.ixtavan.aqtask;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixtavan.aqtask.adapters.DocumentsAdapter;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.FileUtils;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DocumentsActivity extends BaseActivity {
    /**
     * Rows from the last successful response. It stays null until then, and configurelistview does
     * nothing while it is null.
     */
    private JSONArray datas;
    private String id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        // Used as it stands for the p query parameter.
        id=getIntent().getStringExtra("p");
        search();
    }

    private void search(){
        // The rows come in field "l". A JSON error or a failed request leaves the list empty and
        // says so.
        Ajax.get(this, "aliquo/files_otros?p=" + id, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response) {
                try {
                    datas=response.getJSONArray("l");
                    configurelistview();
                } catch (JSONException e) {
                    Toast.makeText(DocumentsActivity.this, R.string.errc, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onerror(int code) {
                Toast.makeText(DocumentsActivity.this, R.string.errc, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void configurelistview(){
        if(datas!=null){
            ListView list=findViewById(R.id.list);
            DocumentsAdapter adapter=new DocumentsAdapter(this,datas);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Without a session there is no token for the download URL, so the tap is
                    // ignored.
                    if(Session.info!=null){
                        try {

                            JSONObject obj=datas.getJSONObject(position);
                            // "a" is the file id. The session token tk travels as a query
                            // parameter of the app's own download; the viewer only gets the
                            // downloaded copy through the FileProvider, never the token.
                            final String url = Ajax.src+"downloadfile?id=" + obj.getString("a")+"&n=file" + "&tk=" + Session.info.tk;
                            // The name is "<a>_<last path part of t>". For example, a "12" with t
                            // "dir/report.pdf" gives documents/12_report.pdf. getName drops any
                            // directories in "t", so the file stays inside the documents folder.
                            final File file = new File(getCacheDir(), "documents/" + obj.getString("a") + "_" + new File(obj.optString("t")).getName());
                            new AsyncTask<Object, Void, Uri>() {
                                @Override
                                protected Uri doInBackground(Object... params) {
                                    // Runs off the main thread. A null stream returns null, and
                                    // onPostExecute reports that as an error.
                                    InputStream in = Ajax.getinputstream(Ajax.getConnection(getApplicationContext(), url));
                                    if (in == null) return null;
                                    // Creates the documents folder on first use. A file already
                                    // cached under the same name is overwritten.
                                    file.getParentFile().mkdirs();
                                    // try-with-resources closes both the response stream and the
                                    // file, also when the read or the write fails.
                                    try (InputStream body = in; FileOutputStream out = new FileOutputStream(file)) {
                                        out.write(FileUtils.getBytes(body));
                                        // The viewer gets this content URI instead of the file
                                        // path.
                                        return FileProvider.getUriForFile(getApplicationContext(), "com.ixtavan.aqtask.provider", file);
                                    } catch (IOException e) {
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Uri uri) {
                                    if (uri == null) {
                                        Toast.makeText(DocumentsActivity.this, R.string.errc, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    ContentResolver cR = getContentResolver();
                                    // The provider derives the type from the file extension, so
                                    // the extension kept from "t" decides which apps can open it.
                                    String mimeType = cR.getType(uri);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, mimeType);
                                    // Without this flag the receiving app could not read the
                                    // content URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            }.execute();
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

}
