/*
 * Material page variant that also shows the technical observations field.
 */
package com.ixtavan.aqtask.fragments.form;

public class FragmentMaterialesEvaluaciones extends FragmentMateriales {
    @Override
    protected boolean hasObservaciones() {
        return true;
    }
}
