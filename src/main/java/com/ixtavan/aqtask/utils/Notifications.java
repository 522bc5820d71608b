/*
 * Uploads pending images and signature bitmaps to the server in 8192-byte chunks while a
 * notification shows progress. intentsend picks the next galseria row with sendstatus=0 whose file
 * exists, marks it sent and hands it to uploadfile, which re-encodes it as a PNG temp file for
 * intentuploadfile; uploadbitmap scales a bitmap and follows the parallel path through
 * intentuploadbytes. Each chunk goes to uploadBytes.php only after the previous reply, carrying
 * the returned key "i" forward as "k". Then registerTable registers the file and
 * registerFileToValor attaches it to the parte. notifychange with next=true restarts intentsend
 * for the static parte, so images go one at a time. The static fields are shared by every upload,
 * and create must run before notifychange because it sets notificationManager.
 */
package com.ixtavan.aqtask.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.FirmasDB;
import com.ixtavan.aqtask.model.ImagesDB;
import com.ixtavan.aqtask.model.ItemFileUpload;
import com.ixtavan.aqtask.model.repositories.Partes;
import com.ixtavan.aqtask.utils.image.BitmapUtils;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * clase para enviar información al servidor en segundo plano mostrando el progreso en una notificación
 * se envía la información por partes al servidor, 8K cada vez, usando el parametro b (bytes) de la api
 * con la descripción de todos los bytes del bloque 255,254,...,0
 * 2 tipos de información:
 * 1 - imagen de fichero,   se guarda como png y se utiliza input stream para enviar 8K cada vez
 * 2 - bitmap (ej. una firma o una imagen de la camara del movil).  se convierte en png - se graba un fichero temporal - se utiliza el procedimiento input stream
 * la tabla galseria indica los ficheros pendientes de enviar
 */
public class Notifications {
    /**
     * Set by create on its first call and reused afterwards; notifychange and the delayed cancel
     * in registerFileToValor rely on it already being set.
     */
    private static NotificationManager notificationManager;

    /**
     * Every builder is created on this channel, and on Android 8 and later create registers it
     * with high importance.
     */
    private static final String channelId = "com.ixtavan.aqtask.not";
    /**
     * Incremented in create, so the first notification gets id 1 and each upload gets its own id.
     */
    private static int actualid=0;
    /**
     * Upper bound on consecutive retries of a failed request; with the 1000 ms delay used at each
     * retry, a step waits roughly ten seconds before giving up.
     */
    private static final int MAXRETRY=10;
    /**
     * One counter shared by intentuploadfile, registerTable and registerFileToValor, reset to 0 on
     * any server reply in those steps and when intentsend starts a new file, so the limit applies
     * to consecutive failures rather than to a whole file.
     */
    public static int intentsretry=0;
    /**
     * Both the read size and the step added to the offset; a 20000-byte file goes out as chunks of
     * 8192, 8192 and 3616 bytes.
     */
    private static final int SIZEBUFFER=8192;
    /**
     * Progress values are computed as 0 to 100 percentages, so this is the scale's maximum.
     */
    private static int PROGRESS_MAX=100;
    /**
     * Number of pending rows the last intentsend query found, including the one being sent;
     * notifychange shows it while an upload is running.
     */
    public static int pendientes;
    /**
     * The parte given to the last intentsend; notifychange uses it to chain the next upload, and
     * null means rows of any parte.
     */
    public static String parte;
    /**
     * Written by intentsend and notifychange with the time of the latest send or notification
     * update.
     */
    public static long currentime;


    /**
     * Keeps the notification id together with its builder, so each later notify reuses the id and
     * replaces the same notification instead of adding a new one.
     */
    public static class Info{
        public int id;
        public NotificationCompat.Builder builder;
        public Info(int id, NotificationCompat.Builder builder) {
            this.id = id;
            this.builder = builder;
        }

    }

    // duplica las comillas simples para poder usar el valor dentro de un literal sql
    private static String escape(String value) {
        return value==null?null:value.replace("'","''");
    }

    /**
     * Order matters. First every pending row of the parte _id is marked sent, then only the chosen
     * image is reopened, so the next run picks that image.
     */
    public static void intentsend(final Context context,final String _id,final String _idimagen) {

        /*
         * marca como enviados (sendstatus=1) el resto de envios pendientes del parte actual,
         * deja pendiente solo la imagen indicada y vuelve a lanzar el envio
         */

        DataBase dataBase =DataBase.getInstance(context);
        dataBase.mod("update galseria set sendstatus=1 where p='"+escape(_id)+"' and sendstatus=0");
        dataBase.mod("update galseria set sendstatus=0 where p='"+escape(_id)+"' and im='"+escape(_idimagen)+"'");
        dataBase.close();
        // If the file for _idimagen is not in the app files directory, the query finds nothing to
        // send and its row stays at sendstatus=0.
        intentsend(context,_id);
    }
    /**
     * synchronized only covers starting the task; the query and the row update run later on the
     * AsyncTask background thread.
     */
    public static synchronized void intentsend(final Context context,final String _id) {
        /*
         * función para enviar la siguiente foto o imagen pendiente de un parte (o de cualquier parte si no se indica) a nuestro servidor
         */

        currentime=System.currentTimeMillis();
        // Stored in a static field so that notifychange can restart the queue for the same parte
        // after each finished image.
        parte=_id;
        new AsyncTask <Object, Void, ArrayList<ItemFileUpload>>(){

            @Override
            protected ArrayList<ItemFileUpload> doInBackground(Object... params) {
                ArrayList<ItemFileUpload> ret=new ArrayList<ItemFileUpload>();
                DataBase dataBase =DataBase.getInstance(context);
                // The filter uses the static parte at the time the background work runs; when it
                // is null, rows of every parte are selected.
                Cursor cursor =dataBase.get("select im,tp,p from galseria WHERE sendstatus=0"+(parte==null?"":" AND p='"+escape(parte)+"'"));

                if (cursor!=null) {

                    while (cursor.moveToNext()) {
                        String im =cursor.getString(0);
                        int tp = cursor.getInt(1);
                        String p =cursor.getString(2);
                        File file= new File(context.getFilesDir(),im);
                        // Rows whose file is missing are skipped and keep sendstatus=0.
                        if (file.exists()) {
                            ret.add(new ItemFileUpload(tp,file.getAbsolutePath(),im,p));
                        }
                    }
                    cursor.close();
                }

                dataBase.close();
                // Only the first row found is marked sent before its upload starts, so the next
                // intentsend moves on to another row; a failed upload later records the error
                // through ImagesDB.markerror.
                if (ret.size()>0) {
                    ItemFileUpload item=ret.get(0);
                    dataBase.mod("update galseria set sendstatus=1 where im='"+escape(item.filenameorig)+"' AND p='"+escape(item.id)+"'");
                }
                // Counts every pending row found, so with three rows the notification shows 3
                // while the first of them uploads.
                pendientes=ret.size();



                return ret;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemFileUpload> items) {
                // Only the first item is uploaded here; the others wait until notifychange chains
                // the next intentsend.
                if (items.size()>0) {
                    ItemFileUpload item = items.get(0);
                    // A new file starts with the full retry allowance.
                    intentsretry=0;
                    uploadfile(context, 0, item.id, item.filename, "partestrabajo", item.tipo, item.filenameorig);
                }
            }
        }.execute();
    }

    /**
     * Returns a fresh Info per upload; the caller sets progress and priority on its builder and
     * posts it through notifychange.
     */
    public static synchronized Info create(Context context,String title,String desc){
        /*
         * función para crear una notificación para mostrar en la parte superior y asi el usuario tenga constancia del progreso del envio
         */
        actualid ++;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Bitmap imagen = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(imagen); /*Notification icon*/

        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setBadgeIconType(R.mipmap.ic_launcher);


        if (notificationManager==null) {
            notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Notification channels exist from Android 8; below that the channel id is not registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "canal autocontrol", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return new Info(actualid,builder);
    }

    /**
     * When finish is false the text is replaced by the pending count; when it is true the text set
     * by the caller (finished or error) is kept. Reposting with the same info.id updates the
     * existing notification.
     */
    private static void notifychange(Context context,Info info,boolean finish,boolean next) {
        /*
         * función que actualiza la notificación y, al terminar, lanza el siguiente registro pendiente de enviar
         */
        currentime=System.currentTimeMillis();
        if (!finish)
            info.builder.setContentText(context.getResources().getString(R.string.pendientes)+": "+pendientes);
        notificationManager.notify(info.id, info.builder.build());
        // The image paths pass next=true to keep the queue moving, and the bitmap failure paths
        // pass false so they do not start it.
        if (finish && next)
            intentsend(context,parte);
    }

    /**
     * The bitmap variant reads sequentially from the stream, so each read continues where the
     * previous one stopped, and positionfile is used only to compute progress.
     */
    private static void intentuploadbytes(final Context context,final String parte, String keycache, final int positionfile, final String extensionfile, final byte[] bufferIn,
                                          final String table, final String iddata, final int tipo, final String name, final Info info, final String filenameorig,String emails, int idtemporal, final long sizefile,
                                          final FileInputStream fileInputStream, final File tempFile) {
        /*
         * procedimiento para enviar por bloques el fichero temporal creado a partir de un bitmap, utilizando input stream
         */
        final byte[] buffer = new byte[SIZEBUFFER];

        // Progress is the offset as a percentage capped at 100; for a 20000-byte file the calls at
        // offsets 0, 8192, 16384 and 24576 show 0, 40, 81 and 100 (122 capped).
        int actual = (int)Math.min(100,(positionfile*100)/sizefile);
        info.builder.setProgress(PROGRESS_MAX,actual,false);
        notifychange(context,info,false,false);

        try {
            // Returns up to 8192 bytes, or -1 once the whole temp file has been read.
            int read = fileInputStream.read(buffer);
            if (read!=-1) {
                RequestParams params = new RequestParams();

                StringBuilder data= new StringBuilder();
                data.append("[");
                for (int x=0;x<read;x++) {
                    if (x>0)
                        data.append(",");
                    // Masking with 0xff turns each signed byte into 0 to 255, so bytes -1, 0 and
                    // 65 are sent as [255,0,65].
                    data.append(buffer[x]&0xff);
                }
                data.append("]");
                params.put("b", data.toString());
                // The first chunk goes without a key; the key the server returns then ties later
                // chunks and the final registration to the same upload.
                if (keycache!=null)
                    params.put("k",keycache);
                Ajax.post(context, "aliquo/uploadBytes.php", params, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject obj) {

                        String newkey=keycache;
                        boolean ok=false;
                        try{
                            // Success requires r equal to 1; if "i" is missing, the previous key
                            // is kept.
                            if (obj.has("r") && obj.getInt("r")==1) {
                                ok=true;
                                try {
                                    newkey = obj.getString("i");
                                } catch (JSONException e) {
                                }
                            }
                        }catch(JSONException e){}
                        // The next chunk is requested only from this callback, so chunks reach the
                        // server strictly in order.
                        if (ok)
                            intentuploadbytes(context,parte,newkey,positionfile+SIZEBUFFER,extensionfile,bufferIn,table,iddata,tipo,name,info,filenameorig,emails,idtemporal,sizefile,fileInputStream,tempFile);
                        else {
                            try { fileInputStream.close(); } catch (IOException ignored) {}
                            tempFile.delete();
                            if (emails != null)
                                Partes.sendmail(context, parte, emails);
                            info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                            // uploadbitmap always passes -1, which marks the upload as a signature
                            // for FirmasDB.
                            if (idtemporal==-1)
                                FirmasDB.markerror(context,parte);
                            notifychange(context,info,true,false);
                        }
                    }

                    @Override
                    public void onerror(int status) {
                        try { fileInputStream.close(); } catch (IOException ignored) {}
                        if (emails != null)
                            Partes.sendmail(context, parte, emails);
                        info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                        if (idtemporal==-1)
                            FirmasDB.markerror(context,parte);
                        notifychange(context,info,true,false);

                    }
                });
            } else {
                try { fileInputStream.close(); } catch (IOException ignored) {}
                tempFile.delete();
                // Once the stream ends, the upload is registered as a signature: positionfile is
                // -1 and file is null, so registerTable builds a "signature_<time>.png" name.
                registerTable(context,parte,-1,info,table,tipo,name,"signature","png",sizefile,keycache,null,filenameorig,emails);
            }
        } catch (IOException e) {
            try { fileInputStream.close(); } catch (IOException ignored) {}
            e.printStackTrace();
        }

    }

    /**
     * Unlike the bitmap variant, each call seeks to offset actual, so a retry at the same offset
     * resends the same bytes; positionfile is passed through unchanged and used only in the
     * registered name.
     */
    private static void intentuploadfile(final Context context, final String parte, final int positionfile, final String extensionfile, final FileInputStream fileInputStream,
                                         final String table, final int tipo, final Info info, final long actual, final long sizefile,String keycache, final String file, final File tempFile, final String filenameorig) {
        /*
         * procedimiento para imagen grande utilizando el procedimiento input stream
         */
        final byte[] buffer = new byte[SIZEBUFFER];
        // Same capped percentage as the bitmap path, computed from actual.
        int progres = (int)Math.min(100,(actual*100)/sizefile);
        info.builder.setProgress(PROGRESS_MAX,progres,false);
        notifychange(context,info,false,false);
        try {
            // Reads from offset actual, so a repeated call sends the same chunk again.
            fileInputStream.getChannel().position(actual);
            int read = fileInputStream.read(buffer);
            if (read!=-1) {
                RequestParams params = new RequestParams();

                StringBuilder data= new StringBuilder();
                data.append("[");
                for (int x=0;x<read;x++) {
                    if (x>0)
                        data.append(",");
                    data.append(buffer[x]&0xff);
                }
                data.append("]");
                params.put("b", data.toString());
                if (keycache!=null)
                    params.put("k",keycache);
                Ajax.post(context, "aliquo/uploadBytes.php", params, new Ajax.Response() {
                    @Override
                    public void onresponse(JSONObject obj) {
                        // Any reply, even a rejection, clears the shared retry counter.
                        intentsretry=0;
                        String newkey=keycache;
                        boolean ok=false;
                        try{
                            if (obj.has("r") && obj.getInt("r")==1) {
                                ok=true;
                                try {
                                    newkey = obj.getString("i");
                                } catch (JSONException e) {
                                }
                            }
                        }catch(JSONException e){}
                        if (ok)
                            intentuploadfile(context,parte,positionfile,extensionfile,fileInputStream,table,tipo,info,actual+SIZEBUFFER,sizefile,newkey,file,tempFile,filenameorig);
                        else {
                            try { fileInputStream.close(); } catch (IOException ignored) {}
                            tempFile.delete();
                            info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                            ImagesDB.markerror(context, parte, filenameorig);
                            notifychange(context,info,true,true);
                        }
                    }

                    @Override
                    public void onerror(int status) {
                        // A transport error retries the same offset after one second, up to
                        // MAXRETRY times in a row.
                        if (intentsretry<MAXRETRY) {
                            intentsretry++;
                            Handler handlerintent = new Handler();
                            handlerintent.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    intentuploadfile(context,parte,positionfile,extensionfile,fileInputStream,table,tipo,info,actual,sizefile,keycache,file,tempFile,filenameorig);
                                }
                            }, 1000);
                        } else {
                            // After the retries run out, the image is marked as an error and
                            // next=true lets the queue continue with the next pending image.
                            try { fileInputStream.close(); } catch (IOException ignored) {}
                            tempFile.delete();
                            info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                            ImagesDB.markerror(context,parte,filenameorig);
                            notifychange(context,info,true,true);
                        }
                    }
                });
            } else {
                try { fileInputStream.close(); } catch (IOException ignored) {}
                tempFile.delete();
                // The registered name is the parte joined to the source path given to uploadfile;
                // the file name carries tipo and the current time, and the extension comes from
                // the temp file.
                registerTable(context,parte,positionfile,info,table,tipo,parte+"_"+file,
                        "file_"+tipo+"_"+System.currentTimeMillis(),
                        extensionfile,sizefile,keycache,file,filenameorig,null);
            }
        } catch (IOException e) {
            // Reaches here when the seek or the read fails, which is reported with errreadfile and
            // still moves the queue on.
            try { fileInputStream.close(); } catch (IOException ignored) {}
            tempFile.delete();
            info.builder.setContentText(context.getResources().getString(R.string.errreadfile)).setProgress(0, 0, false);
            ImagesDB.markerror(context,parte,filenameorig);
            notifychange(context,info,true,true);
        }
    }

    /**
     * The file argument decides the mode: null registers a signature, and non-null registers an
     * image file whose failures go to ImagesDB.
     */
    private static void registerTable(final Context context, final String parte, final int positionfile, final  Info info,final String table, final int tipo, final String name, final String filename, final String extension, final long length, String keycache, final String file, final String filenameorig, final String emails){
        /*
         * procedimiento comun para enviar el mensaje a nuestro webservice registerTable para registrar el fichero enviado
         */
            RequestParams params = new RequestParams();
            params.put("Table",table);
            params.put("IdData",parte);
            params.put("Name", name);
            params.put("InternalType", (file==null?"image.signature":"_ACS_Archivo"));
            HashMap<String,String> hash=new HashMap<String,String>();
            long time=System.currentTimeMillis();
            // For an image at position 0 with filename file_3_T1 and time T2 the name is
            // 0_file_3_T1_T2.png; signatures always use signature_T2.png.
            hash.put("Name",(file==null?"signature_"+time+".png":positionfile+"_"+filename+"_"+time+"."+extension));
            // The date is sent in the /Date(milliseconds)/ JSON form.
            hash.put("Date", "/Date("+time+")/");
            hash.put("Length", ""+length);
            params.put("FileInfo",hash);

            // k links this registration to the bytes already uploaded under that key.
            params.put("k",keycache);
            Ajax.post(context, "aliquo/registerTable.php", params, new Ajax.Response() {
                @Override
                public void onresponse(JSONObject obj) {
                    Log.e("register table",obj.toString());
                    intentsretry=0;
                    int id=-1;
                    try{
                        // The server's Id is read from result.Id; a reply without r=1 or without
                        // that field leaves id at -1.
                        if (obj.has("r") && obj.getInt("r")==1)
                            id=obj.getJSONObject("result").getInt("Id");
                    }catch(JSONException e){}
                    if (id!=-1) {
                        registerFileToValor(context, parte, info, tipo, id, file,filenameorig,emails);
                    } else {
                        if (emails != null)
                            Partes.sendmail(context, parte, emails);

                        info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                    }
                    // This runs right after registerFileToValor has been started, with next=false;
                    // the next queue step comes from registerFileToValor's own final notifychange.
                    notifychange(context,info,true,false);
                }

                @Override
                public void onerror(int status) {
                    /*
                     * si falla procedimiento intentamos nuevamente repetidas veces (10) para que vuelva a responder
                     */
                    if (intentsretry<MAXRETRY) {
                        intentsretry++;
                        Handler handlerintent = new Handler();
                        handlerintent.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                registerTable(context,parte,positionfile,info,table,tipo,name,filename,extension,length,keycache,file,filenameorig,emails);
                            }
                        }, 1000);
                    } else {
                        // When retries run out, the error goes to ImagesDB for files and to
                        // FirmasDB for signatures, and only images continue the queue.
                        if (emails != null)
                            Partes.sendmail(context, parte, emails);
                        info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                        if (file!=null)
                            ImagesDB.markerror(context,parte,filenameorig);
                        else
                            FirmasDB.markerror(context,parte);
                        notifychange(context,info,true,(file!=null));
                    }
                }
            });
    }

    /**
     * Runs only after registerTable returned an Id; on success it removes the local record, shows
     * the finished text and cancels the notification after two seconds.
     */
    private static void registerFileToValor(final Context context, final String parte, final  Info info, final int tipo, final int idarchivo, final String file, final String filenameorig, final String emails) {
        /*
         * si se registra correctamente en registerTable pasamos a asociar el archivo al parte (private/addfile)
         * al igual que en el caso anterior se hacen varios intentos en caso que no se registre correctamente
         */
        RequestParams params = new RequestParams();
        params.put("Tipo",tipo);
        params.put("IdParte",parte);
        params.put("IdArchivo",idarchivo);
        Ajax.post(context, "private/addfile", params, new Ajax.Response() {
            @Override
            public void onresponse(JSONObject obj) {
                intentsretry=0;
                boolean ok=false;
                try{
                    if (obj.has("r") && obj.getInt("r")==1)
                        ok=true;
                }catch(JSONException e){}
                if (ok) {
                    if (file!=null)
                        ImagesDB.delete(context,parte,filenameorig);
                    else
                        FirmasDB.delete(context,parte);
                    info.builder.setContentText(context.getResources().getString(R.string.finish)).setProgress(0, 0, false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The notifychange below reposts the notification immediately, so this
                            // delayed cancel removes it two seconds after success.
                            notificationManager.cancel(info.id);
                        }
                    }, 2000);
                } else
                    info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);

                // The mail is sent whether or not the server accepted the file.
                if (emails != null)
                    Partes.sendmail(context, parte, emails);

                // next is true here for both images and signatures, so any reply restarts
                // intentsend for the parte last given to intentsend.
                notifychange(context,info,true,true);
            }

            @Override
            public void onerror(int status) {
                // Transport errors retry the same request every second, up to MAXRETRY times in a
                // row.
                if (intentsretry<MAXRETRY) {
                    intentsretry++;
                    Handler handlerintent = new Handler();
                    handlerintent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerFileToValor(context, parte, info, tipo, idarchivo,file,filenameorig,emails);
                        }
                    }, 1000);
                } else {

                    if (emails != null)
                        Partes.sendmail(context, parte, emails);
                    info.builder.setContentText(context.getResources().getString(R.string.errreadfileserver)).setProgress(0, 0, false);
                    if (file!=null)
                        ImagesDB.markerror(context,parte,filenameorig);
                    else
                        FirmasDB.markerror(context,parte);
                    notifychange(context,info,true,(file!=null));
                }
            }
        });
    }

    /**
     * The source image is decoded and re-encoded as a PNG temp file, and that temp file is what
     * intentuploadfile sends. If decoding returns null, no notification is posted and no next
     * upload is started.
     */
    public static void uploadfile(final Context context, final int positionfile, final String parte, final String file, final String table, final int tipo, final String filenameorig) {
        /*
         * procedimiento auxiliar para imagen grande
         */

        Info info = create(context,context.getResources().getString(R.string.uploadfile),context.getResources().getString(R.string.uploadfile2));
        info.builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        info.builder.setProgress(PROGRESS_MAX,0,false);

        Bitmap bitmap = BitmapUtils.frompath(context,file, 4194304);
        if (bitmap!=null) {

            String nombre = table+"_"+parte+"_"+System.currentTimeMillis()+".png";
            try {
                File tempFile=BitmapUtils.tofile(context,bitmap,nombre);
                String fichero = tempFile.getAbsolutePath();
                int pos=fichero.lastIndexOf(".");
                String extension="";
                // The extension is the text after the last dot of the temp path, which is "png"
                // for the name built here.
                if (pos>0)
                    extension = fichero.substring(pos+1);
                FileInputStream fileInputStream = new FileInputStream(fichero);
                long length = new File(fichero).length();
                // Starts at offset 0 without a key.
                intentuploadfile(context,parte,positionfile,extension,fileInputStream,table,tipo,info,0,length,null,file,tempFile,filenameorig);
            } catch (IOException e) {
                // A temp-file failure only shows errnofile; no error is recorded and the queue is
                // not continued.
                info.builder.setContentText(context.getResources().getString(R.string.errnofile)).setProgress(0, 0, false);
            }
            // Posts the notification after the first chunk request has been started.
            notifychange(context,info,false,false);
        }
    }

    public static void uploadbitmap(final Context context, final String parte, Bitmap bitmap, final String table, final String iddata, final String name, String emails) {
        /*
         * procedimiento para guardar fichero imagen grande en carpeta temporal y enviar al servidor
         */
        final Info info = create(context,context.getResources().getString(R.string.uploadfile),context.getResources().getString(R.string.uploadfile2));
        info.builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        info.builder.setProgress(PROGRESS_MAX,0,false);

        // Each side is multiplied by the square root of 300000/area, so a 1000x1000 bitmap becomes
        // 548x548 (about 300,000 pixels). Bitmaps at or below 300,000 pixels keep their size. ceil
        // keeps each side at least 1.
        long area = (long)bitmap.getWidth()*bitmap.getHeight();
        double redu= Math.min(1,Math.sqrt(300000.0/area));
        if (redu<1) {
            int widthred = (int) Math.ceil(bitmap.getWidth() * redu);
            int heightred = (int) Math.ceil(bitmap.getHeight() * redu);
            bitmap = Bitmap.createScaledBitmap(bitmap,widthred,heightred,false);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        final String extensionfile = "png";
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(format, 100, outputStream);
        byte[] buffer = outputStream.toByteArray();
        long length = buffer.length;

        File tempFile;
        try {
            // With a null directory, createTempFile uses the system temporary directory.
            tempFile = File.createTempFile(System.currentTimeMillis()+"",".png",null);
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(buffer);
            fos.close();
            // The length is re-read from the written file so progress is measured against what the
            // stream will actually read.
            length= tempFile.length();

            FileInputStream fileInputStream = new FileInputStream(tempFile);
            // The in-memory PNG bytes are passed along, but the chunks are read from the temp
            // file; tipo -1, an empty filenameorig and idtemporal -1 select the signature path.
            intentuploadbytes(context,parte,null,0,extensionfile,buffer,table,iddata,-1,name,info, "",emails,-1,length,fileInputStream, tempFile);
        } catch (IOException e) {
            info.builder.setContentText(context.getResources().getString(R.string.errnofile)).setProgress(0, 0, false);
        }
        // Posts the initial notification after the first chunk request has started, or the error
        // text if the temp file failed.
        notifychange(context,info,false,false);
    }

}
