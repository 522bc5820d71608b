/*
 * Plain holder of cliente and code strings, with no constructor, so both start null.
 */
package com.ixtavan.aqtask.model;

public class Project {
    public String cliente;
    public String code;
}
