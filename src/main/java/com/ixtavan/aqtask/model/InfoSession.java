/*
 * Holds the session values code, name, email, tlf, tk, nif, foto and the image bytes im as public
 * fields.
 */
package com.ixtavan.aqtask.model;

public class InfoSession {
    public String code;
    public String name;
    public String email;
    public String tlf;
    public String tk;
    public String nif;
    public String foto;
    public byte[] im;
    /**
     * Parameter order is name, code, email, tlf, nif, foto, tk, im, which differs from the field
     * order, so callers must follow this order.
     */
    public InfoSession(String name, String code, String email,String tlf, String nif, String foto,String tk, byte im[]) {
        this.code = code;
        this.name = name;
        this.tlf = tlf;
        this.email = email;
        this.nif = nif;
        this.tk = tk;
        this.foto = foto;
        this.im = im;
    }
}
