package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Stands in for the SearchableSpinner library, a spinner whose list opens as a dialog with a
 * search box, a title and a close button. That library is not available, so this is a plain
 * Spinner: the title becomes the spinner prompt and the button text is only kept.
 */
public class SearchableSpinner extends Spinner {

    private String positiveButton;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setPrompt(title);
    }

    public void setPositiveButton(String text) {
        positiveButton = text;
    }
}
