/*
 * Wraps one DownloadImageTask for one view and URL so the manager can start it once and stop it
 * when it ends or the view leaves its window. The wrapped load callback and the attach listener
 * both end in cerrar, which stops the task and removes the listener from the view.
 */
package com.ixtavan.aqtask.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ItemDI {
    private DownloadImageTask task;
    private boolean canexec=true;
    public String src="";
    public boolean isdetach=false;
    private WeakReference<ImageView> imgref;
    private View.OnAttachStateChangeListener atachlistener;
    public ItemDI(Context context,ImageView img,String src,final OnImageLoad onload,final OnImageAtach onatach) {
        // Cleanup runs after the caller's listener on every outcome, whether the load finished or
        // was cancelled.
        OnImageLoad imgload=new OnImageLoad() {
            @Override
            public void onload(Bitmap bitmap,boolean issuccess) {
                onload.onload(bitmap,issuccess);
                cerrar();
            }
        };
        task=new DownloadImageTask(context,img,imgload);
        this.src=src;
        imgref=new WeakReference<>(img);
        atachlistener=new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onatach.onatach();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // isdetach lets ManagerDITask drop this item from its pending list without running
                // it.
                isdetach=true;
                cerrar();
                onatach.ondetach();
            }
        };
        img.addOnAttachStateChangeListener(atachlistener);
    }

    /**
     * Starts the task at most once. The first call returns true even if the executor rejects the
     * task. Later calls return false, which the manager uses to prune items that have already
     * started.
     */
    public boolean execute(){
        if(canexec){
            canexec=false;
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.src);
            }catch (RejectedExecutionException exec){

            }
            return true;
        }
        return false;
    }

    /**
     * Also takes the attach listener off the view, so a view given many requests keeps none of
     * the finished ones.
     */
    public void cerrar(){
        if(task!=null){
            task.cerrar();
        }
        ImageView img=imgref.get();
        if(img!=null){
            img.removeOnAttachStateChangeListener(atachlistener);
        }
    }

}
