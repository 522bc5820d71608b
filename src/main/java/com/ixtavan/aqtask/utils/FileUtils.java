/*
 * Helpers for the app's private files directory: reading streams into byte arrays, writing files,
 * listing, measuring, deleting, decoding bitmaps and copying. Paths are relative to getFilesDir()
 * and split on "/". Folders are created one level at a time by createDir, which saveFile, listDir
 * and removeDir call before they work. Most methods do nothing, or return null, when the context
 * is null.
 */
package com.ixtavan.aqtask.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The stream is closed in finally, even when reading throws.
     */
    public static byte[] getBytes(Context c,Uri uri) throws IOException {
        InputStream inputStream=c.getContentResolver().openInputStream(uri);
        try {
            return getBytes(inputStream);
        } finally {
            inputStream.close();
        }
    }
    /**
     * Reads 1024-byte chunks until read returns -1; for example, a 2500-byte stream is read as
     * 1024, 1024 and 452 bytes. This method does not close the stream.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    /**
     * MODE_PRIVATE replaces any existing file of that name. The caller must close the returned
     * stream, and null is returned when there is no context.
     */
    public static FileOutputStream createInternalFile(String name,Context application) throws FileNotFoundException {
        if (application!=null) {
            return application.openFileOutput(name, Context.MODE_PRIVATE);
        }
        return null;
    }
    /**
     * The result of delete is ignored, so a missing file is not reported.
     */
    public static void removeFile(String name,Context application){
        if (application!=null) {
            File file=new File(application.getFilesDir(),name);
            file.delete();
        }
    }
    /**
     * Returns the relative path, for example folder "img" and name "a.jpg" give "img/a.jpg". An
     * existing file is overwritten, and a failed write deletes the partial file and rethrows.
     * application must not be null, because getFilesDir is called on it directly.
     */
    public static String saveFile(Context application,String folder, String name,byte[] body) throws IOException {
        createDir(folder,application);
        String file=folder+"/"+name;
        File fp=new File(application.getFilesDir(),file);
        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(fp));
        try {
            bout.write(body);
            bout.flush();
        } catch (IOException e) {
            fp.delete();
            throw e;
        } finally {
            bout.close();
        }
        return file;
    }
    /**
     * For "a/b/c", this creates a, then a/b, then a/b/c under the files directory. The result of
     * mkdir is not checked.
     */
    public static void createDir(String ruta,Context application){
        if (application!=null) {
            String[] dirs = ruta.split("/");
            File pf=null;
            for (int i=0;i<dirs.length;i++){
                String dir=dirs[i];
                if (pf==null){
                    pf=new File(application.getFilesDir(),dir);
                }else{
                    pf=new File(pf,dir);
                }
                if(!pf.exists()){
                    pf.mkdir();
                }
            }
        }
    }
    /**
     * Missing levels are created along the way, so listing a path that did not exist creates it
     * and returns an empty array. Null is returned without a context or when listFiles fails.
     */
    public static File[] listDir(String ruta,Context application){
        File[] r=null;
        if (application!=null) {
            String[] dirs = ruta.split("/");
            File pf = null;
            for (int i = 0; i < dirs.length; i++) {
                String dir = dirs[i];
                if (pf == null) {
                    pf = new File(application.getFilesDir(), dir);
                } else {
                    pf = new File(pf, dir);
                }
                if (!pf.exists()) {
                    pf.mkdir();
                }
            }
            if (pf != null) {
                r = pf.listFiles();
            }
        }
        return r;
    }
    /**
     * Adds up file lengths recursively. directory must be an existing, readable directory, because
     * listFiles returns null otherwise and the loop would throw.
     */
    public static long folderSize(File directory){
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * createDir runs first, so the directory normally exists. Children are removed depth-first
     * before the directory itself, because delete fails on a non-empty directory.
     */
    public static void removeDir(String dir, Context application) {
        if (application!=null) {
            createDir(dir,application);
            File d = new File(application.getFilesDir(), dir);
            if (d.isDirectory()) {
                for (File file : d.listFiles()) {
                    if (file.isDirectory())
                        removeDir(dir+"/"+file.getName(),application);
                    file.delete();
                }
                d.delete();
            }
        }
    }
    public static String getbasedir(Context application){
        if (application!=null) {
            return application.getFilesDir().getAbsolutePath();
        }
        return null;
    }

    /**
     * Checks only the parent folders, so the last segment is treated as a file name; for
     * "a/b/f.jpg", only a and a/b are checked. If a level is missing or is a plain file, delete
     * removes that plain file and the result is false. The result is true without a context or
     * when the path has one segment.
     */
    public static boolean existDirectory(Context context, String filepath) {
        boolean res=true;
        String[] dirs=filepath.split("/");
        if (context!=null) {
            File pf = null;
            pf=context.getFilesDir();
            for (int i=0;i<dirs.length-1;i++){
                String n=dirs[i];
                pf=new File(pf,n);
                if (!pf.exists() || !pf.isDirectory()) {
                    pf.delete();
                    res=false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns null when the file is missing, when decodeFile cannot decode it, or when decoding
     * throws or runs out of memory.
     */
    public static Bitmap getBitmapFile(Context context, String image) {
        Bitmap bitmap=null;
        if (context!=null) {
            try {
                File f = new File(context.getFilesDir(), image);
                if (!f.exists()){
                    return null;
                }
                bitmap= BitmapFactory.decodeFile(f.toString());

            } catch (Exception ignored) {
            }catch (OutOfMemoryError er){
            }
        }
        return bitmap;
    }

    /**
     * dest is created or overwritten. The copy runs in 1024-byte chunks until read returns -1, and
     * both streams are closed even if a read or write throws.
     */
    public static void copy(File source, File dest) throws IOException {
        InputStream in=new FileInputStream(source);
        try {
            OutputStream out=new FileOutputStream(dest);
            try {
                byte[] buf=new byte[1024];
                int len;
                while ((len=in.read(buf))>0){
                    out.write(buf,0,len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
