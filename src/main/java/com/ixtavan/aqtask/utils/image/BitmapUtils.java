/*
 * Decodes local image files into bitmaps held to a pixel budget, and writes bitmaps to app-private
 * PNG files. The area-bounded frompath reads only the image bounds first and picks a subsample
 * factor from them. It then decodes once at that factor and scales exactly to the target area. The
 * width/height overload builds on it and pads the result onto a white canvas. Each call opens its
 * own streams and keeps no state between calls.
 */
package com.ixtavan.aqtask.utils.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Replaces any file of that name in the app's internal files directory with the bitmap as
     * lossless PNG and returns it. createNewFile only makes sure the file exists, and
     * FileOutputStream truncates old content. An IOException from either step reaches the caller.
     */
    public static File tofile(Context context,Bitmap bmp,String fileName) throws IOException {
        File f = new File(context.getFilesDir(), fileName);
        f.createNewFile();
        //Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();
        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return f;
    }

    /**
     * Decodes the file at abs_path to roughly totalPixels pixels, keeping the aspect ratio.
     * Returns null on IOException or when the file is no decodable image. Example: 4000x3000
     * with 1,000,000 gives a final size of about 1154x866.
     */
    public static Bitmap frompath(Context context,String abs_path,int totalPixels){
        Log.e("path",abs_path);
        File file=new File(abs_path);
        Uri uri=Uri.fromFile(file);
        Bitmap bitmap=null;
        final int IMAGE_MAX_SIZE = totalPixels;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream in = contentResolver.openInputStream(uri);
            BitmapFactory.Options opts=new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Only opts.outWidth and outHeight are filled and no pixels are allocated, so the
            // stream is reopened below for the real decode.
            Bitmap bmp=BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int scale = 1;
            // Finds the smallest whole factor whose square, dividing the area, brings it to the
            // target or below.
            while ((opts.outWidth * opts.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
                scale++;
            }
            Log.d("bitmap utils", "scale = " + scale + ", orig-width: " + opts.outWidth + ",orig-height: " + opts.outHeight);
            in = contentResolver.openInputStream(uri);
            if (scale > 1) {
                // Backing off one step keeps the subsampled decode above the target area, so the
                // exact resize below shrinks rather than enlarges. With the 4000x3000 example the
                // loop stops at 4 (750,000 pixels) and inSampleSize is set to 3.
                scale--;
                opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                bmp = BitmapFactory.decodeStream(in, null, opts);
                if (bmp == null) {
                    in.close();
                    return null;
                }
                int height =  bmp.getHeight(), width =  bmp.getWidth();
                Log.d("bitmap utils" ,"1th scale operation dimenions - width: " + width + ",height: " + height);
                // Solves x*y = target with x/y equal to the decoded aspect ratio: y = sqrt(target
                // / (width/height)), then x follows from the ratio, and both are truncated to int.
                double y = Math.sqrt(IMAGE_MAX_SIZE
                        / (((double) width) / height));
                double x = (y / height) * width;
                bitmap = Bitmap.createScaledBitmap(bmp, (int) x, (int) y, true);
                // The intermediate bitmap is freed at once because only the scaled copy is
                // returned.
                bmp.recycle();
                System.gc();
            } else {
                // Images already within the target area are decoded at full size and never
                // enlarged.
                bitmap=BitmapFactory.decodeStream(in);
            }
            in.close();
            if (bitmap == null) {
                return null;
            }
            Log.d("bitmap utils" , "bitmap size - width: " +bitmap.getWidth() +", height: " + bitmap.getHeight());
            return bitmap;
        } catch(IOException e) {
            Log.e("bitmap utils", e.getMessage(),e);
            return null;
        }

    }

    /**
     * Fits the image into width*height pixels and centres it on a white width x height canvas.
     * Returns null when the first overload does.
     */
    public static Bitmap frompath(Context context,String abs_path,int width,int height){
        float xPadding,yPadding;
        // The budget is width*height, so the fitted image matches the box's area, not its shape.
        // For 300x200 and a 4:3 source it comes out about 282x212, which is taller than the box.
        Bitmap tmpimp=BitmapUtils.frompath(context,abs_path,width*height);
        if (tmpimp == null) {
            return null;
        }
        // Integer halving centres the image, and negative gaps clamp to 0. The example is drawn at
        // (9, 0), and its lower 12 rows fall off the canvas.
        xPadding = (float)Math.max(0,(width - tmpimp.getWidth())/2);
        yPadding = (float)Math.max(0,(height - tmpimp.getHeight())/2);
        Bitmap outimp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outimp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(tmpimp, xPadding, yPadding, null);
        tmpimp.recycle();
        System.gc();
        return outimp;
    }

}
