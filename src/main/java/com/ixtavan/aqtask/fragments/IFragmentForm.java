/*
 * Contract that maps a section number to a form page and lists sections and classes.
 */
package com.ixtavan.aqtask.fragments;

import com.ixtavan.aqtask.fragments.form.AFragmentForm;

public interface IFragmentForm {
    public AFragmentForm configurePage(int section);

    public int[] getSections();

    public Class[] getClasses();
}
