package com.ixtavan.aqtask;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtavan.aqtask.adapters.DocumentsAdapter;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the files of the parte given in extra "p" and opens the tapped one in an external viewer.
 */
public class DocumentsActivity extends BaseActivity {
    private JSONArray datas;
    private String id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        id=getIntent().getStringExtra("p");
        search();
    }

    private void search(){
        // The rows come in field "l". A JSON error or a failed request leaves the list empty with
        // no message.
        Ajax.get(this, "aliquo/files_otros?p=" + id, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject response) {
                try {
                    datas=response.getJSONArray("l");
                    configurelistview();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onerror(int code) {

            }
        });
    }

    private void configurelistview(){
        if(datas!=null){
            ListView list=(ListView)findViewById(R.id.list);
            DocumentsAdapter adapter=new DocumentsAdapter(this,datas);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Without a session there is no token, so a tap does nothing.
                    if(Session.info!=null){
                        try {

                            JSONObject obj=datas.getJSONObject(position);
                            // "a" is the file id. The session token tk travels as a query
                            // parameter.
                            Uri uri = Uri.parse(Ajax.src+"downloadfile?id=" + obj.getString("a")+"&n=file" + "&tk=" + Session.info.tk);
                            ContentResolver cR = getContentResolver();
                            // mimeType can be null, and the viewer is then chosen by the uri
                            // alone.
                            String mimeType = cR.getType(uri);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

}
