/*
 * One row of a StepDialog, holding its tipo, the field key and an int name set by the constructor.
 */
package com.ixtavan.aqtask.model;

public class RowStepDialog {
    public int tipo;
    public String field;
    public int name;
    public  RowStepDialog(int tipo__, String field__, int name__)
    {
        tipo = tipo__;
        field = field__;
        name = name__;
    }
}
