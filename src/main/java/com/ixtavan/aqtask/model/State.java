/*
 * Pairs a background int bg with a text, the element type of Item's estados array.
 */
package com.ixtavan.aqtask.model;

public class State {
    public int bg;
    public String text;
    public State(int bg, String text) {
        this.bg = bg;
        this.text = text;
    }
}
