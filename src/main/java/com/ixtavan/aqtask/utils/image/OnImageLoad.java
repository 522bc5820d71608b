/*
 * Callback for the end of an image load, giving the bitmap or null and whether the load ran to the
 * end rather than being cancelled.
 */
package com.ixtavan.aqtask.utils.image;

import android.graphics.Bitmap;

public interface OnImageLoad {
    public void onload(Bitmap bitmap,boolean issuccess);
}
