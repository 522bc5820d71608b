/*
 * Declares the four sections of this form and the fragment class for each. Both arrays list their
 * entries in the same order (summary, actions, materials, signature), so the actions title sits
 * beside the machine fragment class.
 */
package com.ixtavan.aqtask.fragments;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.fragments.form.FragmentFirma;
import com.ixtavan.aqtask.fragments.form.FragmentMateriales;
import com.ixtavan.aqtask.fragments.form.FragmentResumen;

public class FragmentAcciones extends FragmentForm {

    @Override
    public int[] getSections() {
        return new int[]{R.string.resumen,R.string.acciones, R.string.materiales, R.string.firmat};
    }

    @Override
    public Class[] getClasses() {
        return new Class[]{FragmentResumen.class, com.ixtavan.aqtask.fragments.form.FragmentMaquina.class, FragmentMateriales.class, FragmentFirma.class};
    }


}
