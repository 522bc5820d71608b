/*
 * Wraps a view and remembers its enabled state; setEnabled(true) re-enables it only when
 * origEnabled holds.
 */
package com.ixtavan.aqtask.model.entitites;

import android.view.View;

public class ViewChildForm {
	public View view;
	public boolean origEnabled;
	
	public ViewChildForm(View view) {
		this.origEnabled = view.isEnabled();
		this.view = view;
	}
	
	public void setEnabled(boolean value) {
		view.setEnabled(value && origEnabled);
	}
}
