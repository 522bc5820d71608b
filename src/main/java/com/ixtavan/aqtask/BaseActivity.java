package com.ixtavan.aqtask;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every activity. It hands out the app's Res, so the colours sent by the server replace
 * the colours of the same name wherever the activity reads them (ContextCompat.getColor).
 */
public class BaseActivity extends AppCompatActivity {

    private Res res;

    @Override
    public Resources getResources() {
        if (res == null) {
            res = new Res(super.getResources());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Res copied the configuration when it was made. The activity's own resources are already
        // updated at this point, so the copy is brought up to date before anything reads it.
        if (res != null) {
            res.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        }
        super.onConfigurationChanged(newConfig);
    }
}
