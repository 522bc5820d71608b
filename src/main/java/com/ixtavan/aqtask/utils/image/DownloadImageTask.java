/*
 * Runs an image load on an AsyncTask worker at lowest priority: one cache lookup, up to five
 * network reads, then a save of the result back to the disk cache. On the main thread the result
 * goes to the view, with a 200 ms fade from transparent on API 23 and later. It also goes to the
 * OnImageLoad listener in every case. cerrar stops the load from outside by clearing a flag the
 * worker checks and closing the shared stream to break a blocking read.
 */
package com.ixtavan.aqtask.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Loads one image URL, from the disk cache first, then the network. It shows the bitmap on the
 * ImageView if that view is still alive and its tag (set by ManagerDITask.additem) still names
 * this URL.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private Context context;
    private Bitmap bitmap;
    private OnImageLoad listenload;
    private boolean perm_ejecutar=true;
    /**
     * Shared between the worker and cerrar so either one can close the current connection.
     */
    private InputStream in;
    private String src;
    public DownloadImageTask(Context context,ImageView img,OnImageLoad onload) {
        this.context=context;
        imageViewReference = new WeakReference<>(img);
        bitmap=null;
        listenload=onload;
    }

    protected Bitmap doInBackground(String... args) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        int i=0;
        String imageURL = args[0];
        src=imageURL;
        Bitmap outbmp=null;
        if(perm_ejecutar){
            CacheStore cacheStore=CacheStore.getInstance();
            outbmp=cacheStore.getCacheFile(imageURL);
            // A failed open or decode leaves outbmp null and tries again, up to five attempts, and
            // each attempt first closes the previous stream.
            while (outbmp==null && i<5){
                i++;
                closecon();
                in=null;
                if(perm_ejecutar){
                    try {
                        URL url = new URL(imageURL);
                        in = url.openStream();
                    } catch (IOException e) {
                        in = null;
                    }
                    if(in!=null){
                        try {
                            outbmp = BitmapFactory.decodeStream(in);
                        } catch (Exception e) {

                        } catch (OutOfMemoryError oo){

                        }
                    }
                }
            }
            // saveCacheFile ignores a null result, and a cache hit is written again under a new
            // file name.
            cacheStore.saveCacheFile(imageURL,outbmp);
            closecon();
        }
        return outbmp;
    }

    /**
     * Reported as not successful with no bitmap, and ManagerDITask handles that pair differently
     * from a failed download.
     */
    protected void onCancelled() {
        if(listenload!=null){
            listenload.onload(null,false);
        }
    }

    protected void onPostExecute(Bitmap result) {
        if (isCancelled()) {
            bitmap=null;
        }else{
            bitmap=result;
        }
        if(imageViewReference!=null && bitmap!=null && context !=null){
            ImageView imageView = imageViewReference.get();
            // The tag check drops results for a view that has since been given another URL, such
            // as a reused list row.
            if(imageView!=null && src.equals(imageView.getTag())){
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    imageView.setImageBitmap(bitmap);
                }else{
                    Drawable[] layers = new Drawable[2];
                    layers[0] = new ColorDrawable(Color.TRANSPARENT);
                    layers[1] = new BitmapDrawable(context.getResources(),bitmap);
                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    imageView.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(200);
                }
            }
        }
        // The listener gets the raw result even when the view is gone or has a new tag.
        if(listenload!=null){
            listenload.onload(result,true);
        }
    }
    /**
     * The flag is cleared first so the worker stops before its next attempt. Closing the stream
     * then unblocks a read in progress, and cancel(true) interrupts the thread and sends the end
     * to onCancelled.
     */
    public void cerrar(){
        perm_ejecutar=false;
        closecon();
        cancel(true);
    }

    private void closecon(){
        if(in!=null){
            try {
                // NetworkOnMainThreadException is caught because cerrar can run on the main
                // thread, where closing a network stream may throw it.
                in.close();
            } catch (IOException e) {

            }catch (NetworkOnMainThreadException nm) {
				
			}
        }
    }

}
