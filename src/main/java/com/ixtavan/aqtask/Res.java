/*
 * Wraps the app's Resources so that colors can come from Session.preferences, looked up by the
 * resource's entry name. When preferences define a color for that name it is returned; otherwise
 * the normal resource color is used.
 */
package com.ixtavan.aqtask;

import android.content.res.Resources;
import android.os.Build;

import com.ixtavan.aqtask.utils.Session;

public class Res extends Resources {


    public Res(Resources res){
        super(
                res.getAssets(),
                res.getDisplayMetrics(),
                res.getConfiguration()
        );
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return getColor(id,null);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        String name = getResourceEntryName(id);
        int color = processcolor(name);
        // Zero means "no override", so an override whose value is 0 also falls back to the
        // resource color.
        if(color == 0)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        color = super.getColor(id,theme);
        else
            color = super.getColor(id);
        return color;
    }

    private int processcolor(String name){
        return Session.preferences != null && Session.preferences.hascolor(name) ? Session.preferences.getColorInt(name) : 0;
    }
}
