/*
 * Callbacks to ask for a resize and to receive new width and height.
 */
package com.ixtavan.aqtask.fragments;

public interface OnResize {
    public void resize();

    public void onresize(int w, int h);
}
