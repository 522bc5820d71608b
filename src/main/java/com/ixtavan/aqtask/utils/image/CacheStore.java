/*
 * Keeps a disk cache of PNG bitmaps in a fixed folder on external storage, indexed by a serialized
 * HashMap from a key string to a file name. The one shared instance loads the index when it is
 * built. It starts empty and recreates the folder when the folder or index is missing or
 * unreadable. saveCacheFile first trims the folder by age to a size limit, then writes the image
 * and rewrites the whole index. getCacheFile looks the key up and decodes the file if it still
 * exists, and both methods are synchronized on the instance that owns cacheMap.
 */
package com.ixtavan.aqtask.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CacheStore {
    /**
     * Set once by createInstance and handed out by getInstance.
     */
    private static CacheStore INSTANCE=null;
    /**
     * Resolved against the external storage root each time it is used.
     */
    private static final String cacheDir="/Android/data/com.ixtavan.aqtask/cache/";
    private static final long MAX_SIZE=25*1024*1024;
    private static final String CACHE_FILENAME=".cache";
    /**
     * Maps each key given to saveCacheFile to the file name of its PNG in the cache folder.
     * Entries are never removed, so an entry can name a file that trimming has deleted.
     */
    private HashMap cacheMap;

    public CacheStore() {
        cacheMap=new HashMap<String,String>();
        File cacheDirfile=new File(Environment.getExternalStorageDirectory().toString(),cacheDir);
        if(!cacheDirfile.exists()){
            cleanCacheStart();
        }else{
            ObjectInputStream input;
            try {
                // Only HashMap and String are accepted while deserializing, so an index holding
                // any other class fails with InvalidClassException and falls into the reset path
                // below.
                input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(cacheDirfile.toString(),CACHE_FILENAME)))) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in cache index");
                        }
                        return super.resolveClass(desc);
                    }
                };
                cacheMap = (HashMap) input.readObject();
                input.close();
            } catch (StreamCorruptedException e) {
                cleanCacheStart();
            } catch (FileNotFoundException e) {
                cleanCacheStart();
            } catch (IOException e) {
                cleanCacheStart();
            } catch (ClassNotFoundException e) {
                cleanCacheStart();
            }
        }
    }

    /**
     * Creates the folder if needed and puts an empty .nomedia file in it, which tells the Android
     * media scanner to keep the cached images out of galleries. A failure to create that file is
     * only printed.
     */
    private void cleanCacheStart() {
        cacheMap=new HashMap<String,String>();
        File file=new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        file.mkdirs();
        File nomediafile=new File(file.toString(),".nomedia");
        try {
            nomediafile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static synchronized void createInstance(){
        if(INSTANCE==null){
            INSTANCE=new CacheStore();
        }
    }

    /**
     * The first check runs without a lock, and createInstance checks again while synchronized, so
     * two racing callers still build one instance.
     */
    public static CacheStore getInstance(){
        if(INSTANCE==null){
            createInstance();
        }
        return INSTANCE;
    }


    /**
     * Keeps the file with the smallest lastModified, so the oldest file is chosen. Returns null
     * for an empty or unreadable directory.
     */
    private File getOldestFileFromDir(File dir){
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        File oldestFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (oldestFile.lastModified() > files[i].lastModified()) {
             oldestFile = files[i];
            }
        }
        return oldestFile;
    }

    /**
     * Sums only plain files directly in the folder, including the index and .nomedia. listFiles
     * returns null when the folder is missing, and the loop then throws NullPointerException,
     * which saveCacheFile catches and treats as a skipped save.
     */
    private static long getDirSize(File path) {
        long size = 0;
        File[] allFiles = path.listFiles();
        for (File file : allFiles) {
            if (file.isFile())
                size += file.length();
        }
        return size;
    }

    /**
     * Deletes oldest files until the directory fits. The limit is the smaller of 25 MiB and a
     * fifth of free space on the external storage that holds the cache: with 60 MiB free the
     * limit is 12 MiB.
     */
    private void cleancacheexceed(File cacheDirfile){
        long max_exceed = MAX_SIZE;
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        long available_external;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            available_external = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } else {
            // Before API 18 the block getters return int, and multiplying them as doubles avoids
            // int overflow on large volumes.
            available_external= (long)(((double)statFs.getAvailableBlocks()) *((double)statFs.getBlockSize()));
        }
        max_exceed = Math.min(max_exceed, available_external/5);
        // Each pass deletes the single oldest file and measures again, so the loop ends once the
        // folder is at or under the limit.
        while (getDirSize(cacheDirfile) > max_exceed) {
            File delfile = getOldestFileFromDir(cacheDirfile);
            if(delfile!=null){
                delfile.delete();
            }
        }
    }

    /**
     * Null or recycled bitmaps are ignored. Trimming happens before the write, so the folder can
     * sit above the limit by the new file until the next save.
     */
    public synchronized  void saveCacheFile(String uri,Bitmap data){
        if(data==null){
            return;
        }
        if(data.isRecycled()){
            return;
        }
        File cacheDirfile=new File(Environment.getExternalStorageDirectory().toString(), cacheDir);
        try {
            cleancacheexceed(cacheDirfile);
        } catch (NullPointerException e) {
            return;
        }
        // The file name is fifteen digits down to the millisecond plus .PNG. A later save of the
        // same key gets a new file, and the old one is left for trimming.
        SimpleDateFormat sdf=new SimpleDateFormat("ddMMyyHHmmssSSS");
        String filenameind= sdf.format(new Date())+".PNG";
        File f = new File(cacheDirfile.toString(), filenameind);
        FileOutputStream outdata=null;
        try {
            outdata = new FileOutputStream(f);
            data.compress(Bitmap.CompressFormat.PNG, 100, outdata);
            outdata.flush();
            outdata.close();
            // The key enters the map only after the image is fully written. The whole map is then
            // serialized over the index so it survives a restart.
            cacheMap.put(uri, filenameind);
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(cacheDirfile.toString(), CACHE_FILENAME))));
            output.writeObject(cacheMap);
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }finally {
            if(outdata!=null){
                try {
                    outdata.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the key is unknown, its file is gone, decoding fails or memory runs out,
     * because every exception and OutOfMemoryError is swallowed.
     */
    public synchronized Bitmap getCacheFile(String uri){
        Bitmap outdata=null;
        try{
        if(cacheMap.containsKey(uri)){
            String regind=(String)cacheMap.get(uri);
            File cacheDirfile=new File(Environment.getExternalStorageDirectory().toString(),cacheDir);
            File regfile=new File(cacheDirfile.toString(),regind);
            if(regfile.exists()){
                outdata=BitmapFactory.decodeFile(regfile.toString());
            }
        }
        }catch (Exception e){

        }catch (OutOfMemoryError oo) {
			
		}
        return outdata;
    }
}
