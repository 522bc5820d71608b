/*
 * Defines a form of four sections through two overrides of FragmentForm: one returns the section
 * title string resources and the other the fragment classes, each four entries long and listed in
 * the same order.
 */
package com.ixtavan.aqtask.fragments;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.fragments.form.FragmentMateriales;
import com.ixtavan.aqtask.fragments.form.FragmentObservaciones;
import com.ixtavan.aqtask.fragments.form.FragmentResumen;

public class FragmentParte extends FragmentForm {
    @Override
    public int[] getSections() {
        return new int[] {R.string.resumen, R.string.observt, R.string.materiales, R.string.firmat};
    }

    @Override
    public Class[] getClasses() {
        return new Class[] {FragmentResumen.class, FragmentObservaciones.class,
                            FragmentMateriales.class, FragmentFirma.class};
    }
}
