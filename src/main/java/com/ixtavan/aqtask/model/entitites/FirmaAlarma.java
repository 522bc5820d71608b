package com.ixtavan.aqtask.model.entitites;

import android.graphics.Bitmap;

/**
 * Plain holder; the bitmap is kept by reference.
 */
public class FirmaAlarma {
	public String id; //codigo unico de la alarma
	public String contacto; //Nombre de la persona que firma la alarma
	public Bitmap bitmap;
	
	public FirmaAlarma(String id, String contacto, Bitmap bitmap) {
		this.id = id;
		this.contacto = contacto;
		this.bitmap = bitmap;
	}
}
