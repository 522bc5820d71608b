/*
 * Declares the four sections of the evaluation form and the fragment for each. The two arrays run
 * in the same order: summary, evaluations, evaluation materials, signature.
 */
package com.ixtavan.aqtask.fragments;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.form.FragmentEvaluaciones;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.fragments.form.FragmentMaterialesEvaluaciones;
import com.ixtavan.aqtask.fragments.form.FragmentResumen;

public class FragmentEvaluacion extends FragmentForm {

    @Override
    public int[] getSections() {
        return new int[]{R.string.resumen,R.string.evaluaciones, R.string.materiales, R.string.firmat};
    }

    @Override
    public Class[] getClasses() {
        return new Class[]{FragmentResumen.class, FragmentEvaluaciones.class, FragmentMaterialesEvaluaciones.class, FragmentFirma.class};
    }
}
