/*
 * Mutable holder of a type code, id, name and value for one item, which starts out unchecked.
 */
package com.ixtavan.aqtask.model.entitites;

public class ItemMaquinaAdapter {
	public int tipo;
	public String id;
	public String name;
	public String value;
	public boolean checked;
	
	public ItemMaquinaAdapter(int tipo, String id, String name, String value) {
		this.tipo = tipo;
		this.id = id;
		this.name = name;
		this.value = value;
		this.checked = false;
	}
}
