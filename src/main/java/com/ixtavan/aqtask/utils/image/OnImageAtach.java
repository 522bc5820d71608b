/*
 * Callbacks for a view joining or leaving its window, which ManagerDITask uses to run its pending
 * queue again.
 */
package com.ixtavan.aqtask.utils.image;

public interface OnImageAtach {
    public void onatach();
    public void ondetach();
}
