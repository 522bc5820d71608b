package com.ixtavan.aqtask;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

/**
 * Host adaptation: Resources made with the public constructor (Res) inflate framework drawable classes
 * through the system class loader, which on a device holds the framework but under Robolectric does
 * not hold its sandboxed copy. Inflates them through the sandbox's loader instead.
 */
@Implements(Resources.class)
public class ShadowSandboxResources extends ShadowResources {
    @RealObject private Resources real;
    private DrawableInflater inflater;

    @Implementation
    public DrawableInflater getDrawableInflater() {
        if (inflater == null) {
            inflater = new DrawableInflater(real, Resources.class.getClassLoader());
        }
        return inflater;
    }
}
