/*
 * Serves image URLs to ImageViews from an in-memory map first, and otherwise queues an ItemDI
 * load. All state is static and unlocked, shared by additem and by the load and attach callbacks,
 * which View and AsyncTask deliver on the main thread. checkpends keeps at most MAXQUEUE loads
 * counted as running and starts pending items newest first. Each finished load lowers that count
 * and records its bitmap, and freespace trims the map by age.
 */
package com.ixtavan.aqtask.utils.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagerDITask {
    /**
     * Only one load is counted as running at a time.
     */
    private static int MAXQUEUE=1;
    private static int queue=0;
    /**
     * Used as a stack, so the newest request starts first. Started items stay in it until a later
     * pass finds them on top.
     */
    private static ArrayList<ItemDI> pends=new ArrayList<>();
    private static HashMap<String,Bitmap> bitmaps=new HashMap<>();
    private static ArrayList<String> loadOrder=new ArrayList<>();
    /**
     * When the order list passes MAX entries or the system reports low memory, freespace cuts it
     * back to the newest MIN.
     */
    private static int MAX=10000;
    private static int MIN=100;

    public ManagerDITask() {

    }

    /**
     * var is -1 when a load ends and 0 otherwise, and the clamp stops the count going negative.
     * Example: with queue 1 and pends [A started, B], a finish gives 0, then B starts and queue is
     * 1 again. If B were absent, A.execute would return false and A would be removed.
     */
    private static void checkpends(int var){
        queue=Math.max(queue+var,0);
        while (queue<MAXQUEUE && pends.size()>0){
            ItemDI item=pends.get(pends.size()-1);
            if(item.isdetach){
                pends.remove(pends.size()-1);
            }else{
                boolean exec=item.execute();
                if(exec){
                    queue+=1;
                }else{
                    pends.remove(pends.size()-1);
                }
            }
        }
    }

    private static Bitmap putitem(final Context context,ImageView img_item,final String url){
        Bitmap cached=bitmaps.get(url);
        if(cached!=null){
            // A recycled bitmap can no longer be drawn, so its entry is dropped and the URL is
            // loaded again.
            if(cached.isRecycled()){
                cached=null;
                int imgpos=loadOrder.indexOf(url);
                if(imgpos!=-1){
                    loadOrder.remove(imgpos);
                }
                bitmaps.remove(url);
            }
        }
        if(cached==null) {
            OnImageLoad imgload = new OnImageLoad() {
                @Override
                public void onload(Bitmap bitmap,boolean issuccess) {
                    // A null bitmap with success is a failed download, and nothing is recorded. A
                    // cancelled load adds the URL to loadOrder only.
                    if(bitmap==null && issuccess){

                    }else{
                        if(bitmaps.get(url)!=null){
                            int imgpos=loadOrder.indexOf(url);
                            if(imgpos!=-1){
                                loadOrder.remove(imgpos);
                            }
                        }
                        loadOrder.add(url);
                        if(issuccess){
                            bitmaps.put(url, bitmap);
                            freespace(context);
                        }
                    }
                    checkpends(-1);
                }
            };
            OnImageAtach atach = new OnImageAtach() {
                @Override
                public void onatach() {
                    checkpends(0);
                }

                @Override
                public void ondetach() {
                    checkpends(0);
                }
            };
            ItemDI item = new ItemDI(context, img_item, url, imgload, atach);
            pends.add(item);
            // Starts the item at once only if no load is counted as running; otherwise it waits in
            // pends.
            checkpends(0);
        }
        return cached;
    }

    private static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * loadOrder holds URLs oldest first, so removing index 0 evicts the least recently recorded
     * entry until MIN remain.
     */
    private static void freespace(Context context){
        boolean islow=getAvailableMemory(context).lowMemory;
        if(islow || loadOrder.size()>MAX){
            while (loadOrder.size()>MIN){
                String imgid=loadOrder.get(0);
                Bitmap bitmap=bitmaps.get(imgid);
                if(bitmap!=null){
                    if(bitmap.isRecycled()){
                        bitmap.recycle();
                    }
                }
                bitmaps.remove(imgid);
                loadOrder.remove(0);
            }
        }
    }

    public static void additem(Context context,ImageView img,String url) {
        // The view shows only the URL it was last given; an older request for it finds another tag.
        img.setTag(url);
        // A memory hit is shown now. On a miss the view keeps its current image until the task
        // sets one under a matching tag.
        Bitmap res = putitem(context, img, url);
        if(res!=null){
            img.setImageBitmap(res);
        }
    }

    /**
     * Uses the system display density and truncates, so 10 dp at density 2.625 gives 26 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
