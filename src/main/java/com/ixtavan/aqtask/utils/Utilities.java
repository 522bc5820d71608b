/*
 * Static helpers that work in the app's private files directory: they create, remove and
 * list-check files and directory trees, unpack zip archives and decode bitmaps from files or URLs.
 * Small checks for null or empty values and for screen orientation sit beside them. Most methods
 * that take a Context do nothing when it is null and return null, or true for unpackZip and
 * existDirectory.
 */
package com.ixtavan.aqtask.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {

    public static boolean ListNotNullOrEmpty(List list)
    {
        if((list != null) && (list.size()>0))
            return true;

        return false;
    }

    /**
     * Blank text and the word null in any case count as empty: " NULL " and "  " both give false.
     */
    public static boolean stringNotNullOrEmpty(String string)
    {
        if ((string != null)
                && (!string.trim().equalsIgnoreCase(""))
                && (!string.trim().equalsIgnoreCase("null")))
            return true;

        return false;
    }

    public static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context c) {
        return c.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns null when c is null; MODE_PRIVATE overwrites any existing file of that name.
     */
    public static FileOutputStream createInternalFile(String filename, Context c) throws FileNotFoundException{
        FileOutputStream fos = null;
        if (c != null){
            fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
        }
        return fos;
    }

    public static void removeFile(String filename, Context c){
        if (c != null){
            File file = new File(c.getFilesDir(), filename);
            file.delete();
        }
    }

    /**
     * Walks the path one segment at a time and creates each missing level, so "a/b/c" creates a,
     * then a/b, then a/b/c.
     */
    public static void createDir(String path, Context c) {
        if (c != null) {
            final String[] names = path.split("/");
            File file = null;
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if (file == null)
                    file = new File(c.getFilesDir(), name);
                else
                    file = new File(file, name);
                if (!file.exists()) {
                    file.mkdir();
                }
            }
        }
    }

    /**
     * Works depth-first: each subdirectory is emptied by a recursive call before the entry itself
     * is deleted, and the directory goes last.
     */
    public static void removeDir(String dirname, Context c) {
        if (c != null) {
            createDir(dirname, c);
            File dir = new File(c.getFilesDir(), dirname);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File f : files) {
                    if (f.isDirectory())
                        removeDir(dirname + "/" + f.getName(), c);
                    f.delete();
                }
                dir.delete();
            }
        }
    }

    public static String getbasedir(Context c){
        if (c != null)
            return c.getFilesDir().getAbsolutePath();
        else
            return null;
    }

    /**
     * Both the archive name and the target are relative to the files directory. It returns false
     * on any IOException and true when every entry has been read.
     */
    public static boolean unpackZip(String zip, Context c){
        if (c != null) {
            zip = getbasedir(c) + "/" + zip;
            String ruta = getbasedir(c) + "/";

            FileInputStream fis;
            ZipInputStream zis = null;
            //buffer for read and write data to file
            byte[] buffer = new byte[1024];
            try {
                fis = new FileInputStream(zip);
                zis = new ZipInputStream(new BufferedInputStream(fis));
                // The trailing separator stops a sibling such as files2 from passing the prefix
                // test against files.
                String basePath = new File(ruta).getCanonicalPath() + File.separator;
                ZipEntry ze = zis.getNextEntry();
                while (ze != null) {
                    String fileName = ze.getName();
                    // skip entries that would be written outside the base directory
                    if (!new File(ruta + fileName).getCanonicalPath().startsWith(basePath)) {
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                        continue;
                    }
                    // Parent directories are created first, so "img/a.png" calls createDir("img").
                    if (fileName.indexOf("/") != -1)
                        createDir(fileName.substring(0, fileName.lastIndexOf("/")), c);
                    FileOutputStream fos = new FileOutputStream(ruta + fileName);
                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                }
                zis.close();
                return true;
            } catch (IOException ex) {
                return false;
            } finally {
                try {
                    if (zis != null) zis.close();
                } catch (IOException e) {}
            }
        }
        else
            return true;
    }

    /**
     * Checks every segment except the last, which is taken as a file name: "a/b/c.png" checks a
     * and a/b. The first segment that is missing or not a directory is deleted, and the result is
     * false.
     */
    public static boolean existDirectory(Context c, String name){
        final String[] names = name.split("/");
        boolean exists = true;
        if (c != null) {
            File dir = c.getFilesDir();
            for (int i = 0; i < names.length - 1; i++) {
                name = names[i];
                dir = new File(dir, name);
                if (!dir.exists() || !dir.isDirectory()) {
                    exists = false;
                    dir.delete();
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * Returns null when the file is missing or can't be decoded, including when decoding runs out
     * of memory.
     */
    public static Bitmap getBitmapFile(Context c, String filename){
        Bitmap bmp = null;
        if (c != null){
            try{
                File imageFile = new File(c.getFilesDir(), filename);
                if (!imageFile.exists())
                    return null;
                bmp = BitmapFactory.decodeFile(imageFile.toString());
            }catch (Exception | OutOfMemoryError e){
                bmp = null;
            }
        }
        return bmp;
    }

    /**
     * An existing local path is decoded from disk; any other string is opened as a URL and decoded
     * from its stream. It returns null when either step fails.
     */
    public static Bitmap getBitmapFile(String direction){
        Bitmap bitmap = null;
        if (new File(direction).exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(direction);
            } catch (Exception | OutOfMemoryError e) {}
        }
        else {
            InputStream in = null;
            try {
                in = new URL(direction).openStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (in != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception | OutOfMemoryError e) {
                }
            }
        }
        return bitmap;
    }

}
