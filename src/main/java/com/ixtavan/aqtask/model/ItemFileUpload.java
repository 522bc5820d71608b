/*
 * Plain holder of a file entry's tipo, filename, filenameorig and id, all set by the constructor.
 */
package com.ixtavan.aqtask.model;

public class ItemFileUpload {
    public int tipo;
    public String filename;
    public String filenameorig;
    public String id;
    public ItemFileUpload(int tipo, String filename, String filenameorig, String id) {
        this.tipo = tipo;
        this.filename = filename;
        this.filenameorig = filenameorig;
        this.id = id;
    }
}
