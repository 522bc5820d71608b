/*
 * Pairs a title with the FragmentResizable shown under it, held in public fields.
 */
package com.ixtavan.aqtask.model;

import com.ixtavan.aqtask.fragments.FragmentResizable;

public class Page {
    public CharSequence title;
    public FragmentResizable fragment;
    public Page(CharSequence title, FragmentResizable fragment) {
        this.title = title;
        this.fragment = fragment;
    }
}
