/*
 * FragmentMaquina subclass whose readEditable always sets editable to false.
 */
package com.ixtavan.aqtask.fragments.form;

public class FragmentEvaluaciones extends FragmentMaquina {
    @Override
    protected void readEditable() {
        editable = false;
    }
}
