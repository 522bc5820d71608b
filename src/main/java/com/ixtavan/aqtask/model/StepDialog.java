/*
 * Describes one dialog step of kind FORM, TIME or DATE, with a title int, its rows and an optional
 * Checker.
 */
package com.ixtavan.aqtask.model;

public class StepDialog {
    public static final int FORM = 0;
    public static final int TIME = 1;
    public static final int DATE = 2;
    public int tipo;
    public RowStepDialog fields[];
    public int title;
    private Checker listener;
    public StepDialog(int tipo__, int title__, RowStepDialog fields[], Checker listener)
    {
        tipo = tipo__;
        title = title__;
        this.fields = fields;
        this.listener = listener;
    }

    /**
     * Returns -1 when no Checker is set or the values pass, otherwise the Checker's error id, such
     * as errcanzero from CheckerGreaterThanZero.
     */
    public int msgerror(String val[])
    {
        return (null == listener)? -1 : listener.isok(val);
    }

    public static interface Checker {
        int isok(String val[]);
    }
}
