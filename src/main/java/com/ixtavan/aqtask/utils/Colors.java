/*
 * Walks a view tree and swaps a few hard-coded colours for the app's colour resources.
 * applyColorComponent recolours each view's plain background, then runs every type-specific
 * handler the view matches, then recurses into children. Each handler converts the current colour
 * to "#RRGGBB" with colorToHex and looks it up in getResColor. Only the four listed strings map to
 * a resource, and a result of 0 leaves the view untouched. Tabs and text-input layouts are
 * recoloured unconditionally instead of by lookup.
 */
package com.ixtavan.aqtask.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.ixtavan.aqtask.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Colors {
    private static final String PRIMARY="#FFFFFA";
    private static final String ACCENT="#444342";
    private static final String DARK="#444341";
    private static final String TOOLBAR="#444343";
    public static void applyColorComponent(View t, Context context){
        applyColorView(t,context);
        // These are separate ifs, not else-ifs, so a view gets every handler it matches. An
        // AppCompatButton or EditText is also a TextView, and a TabLayout or TextInputLayout is
        // also a ViewGroup, so their children are visited as well.
        if (t instanceof AppCompatButton){
            applyColorAppButton((AppCompatButton)t,context);
        }if (t instanceof FloatingActionButton){
            applyColorFloatingActionButton((FloatingActionButton)t,context);
        }if (t instanceof TextView){
            applyTextColor((TextView) t,context);
        }if (t instanceof TextInputLayout){
            applyTextInputLayoutColor((TextInputLayout) t,context);
        } if (t instanceof EditText){
            applyEditTextColor((EditText) t,context);
        } if (t instanceof TabLayout){
            applyTabsColor((TabLayout) t,context);
        }if (t instanceof ViewGroup){
            ViewGroup tg=(ViewGroup) t;
            for (int i=0;i<tg.getChildCount();i++){
                applyColorComponent(tg.getChildAt(i), context);
            }
        }
    }
    /**
     * Masks off the alpha byte and prints six upper-case hex digits, for example 0xFF123456 gives
     * "#123456". Upper case is needed because getResColor compares exact strings.
     */
    private static String colorToHex(int i){
        return String.format("#%06X", 0xFFFFFF & i);
    }
    /**
     * Only a button that already has a tint list is considered. Its default colour decides the
     * mapping, and Lollipop and later read the platform tint while earlier versions read the
     * support tint.
     */
    public static void applyColorAppButton(AppCompatButton b, Context context) {
        ColorStateList c;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            c = b.getBackgroundTintList();
        } else {
            c = b.getSupportBackgroundTintList();
        }
        if (c!=null) {
            String cs = colorToHex(c.getDefaultColor());
            Log.e("color state list", cs);
            int res=getResColor(cs);
            if (res!=0) {
                // A ColorStateList uses the first state set that matches, so a pressed button
                // shows lightgray before the enabled entry is checked. Enabled, disabled and
                // unchecked states all get the mapped colour.
                final int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked}
                };

                final int[] colors = new int[]{
                        ContextCompat.getColor(context, R.color.lightgray),
                        ContextCompat.getColor(context, res),
                        ContextCompat.getColor(context, res),
                        ContextCompat.getColor(context, res)
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);
                ViewCompat.setBackgroundTintList(b, colorStateList);
            }
        }
    }
    /**
     * Same lookup and state table as the button handler, applied to a floating action button's
     * background tint.
     */
    public static void applyColorFloatingActionButton(FloatingActionButton b, Context context) {
        ColorStateList c=b.getBackgroundTintList();
        if (c!=null) {
            String cs = colorToHex(c.getDefaultColor());
            Log.e("color state list", cs);
            int res=getResColor(cs);
            if (res!=0) {
                final int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked}
                };

                final int[] colors = new int[]{
                        ContextCompat.getColor(context, R.color.lightgray),
                        ContextCompat.getColor(context, res),
                        ContextCompat.getColor(context, res),
                        ContextCompat.getColor(context, res)
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);
                ViewCompat.setBackgroundTintList(b, colorStateList);
            }
        }
    }

    /**
     * Only a plain ColorDrawable background is recoloured; other drawables, and views with no
     * background, are skipped. The colour is changed on the drawable object itself rather than by
     * setting a new background.
     */
    public static void applyColorView(View v, Context context){
        Drawable colorDrawable = v.getBackground();
        if (colorDrawable instanceof ColorDrawable) {
            ColorDrawable cd=(ColorDrawable) colorDrawable;
            String cs = colorToHex(cd.getColor());
            Log.e("color", cs);
            int res=getResColor(cs);
            if (res!=0)
                cd.setColor(ContextCompat.getColor(context, res));
        }
    }
    /**
     * Uses the colour currently shown for the view's state, not the whole text colour list, for
     * the lookup.
     */
    public static void applyTextColor(TextView t,Context context){
        String cs = colorToHex(t.getCurrentTextColor());
        int res=getResColor(cs);
        if (res!=0)
            t.setTextColor(ContextCompat.getColor(context, res));
    }
    /**
     * Uses reflection to set the private focused-label colour to the accent in all four states,
     * then calls updateLabelState(true) to redraw the label. getDeclaredField and
     * getDeclaredMethod search only the exact runtime class, so a subclass or different internals
     * throw. The exception is printed and the layout is left unchanged.
     */
    private static void applyTextInputLayoutColor(TextInputLayout t, Context context){
        try{
            Field fDefaultTextColor = t.getClass().getDeclaredField("mFocusedTextColor");
            fDefaultTextColor.setAccessible(true);
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed}
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(context, R.color.colorAccent),
                    ContextCompat.getColor(context, R.color.colorAccent),
                    ContextCompat.getColor(context, R.color.colorAccent),
                    ContextCompat.getColor(context, R.color.colorAccent)
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            fDefaultTextColor.set(t, colorStateList);
            Method m = t.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            m.setAccessible(true);
            m.invoke(t, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Maps the current hint colour the same way text colours are mapped.
     */
    private static void applyEditTextColor(EditText et, Context context){
        String cs = colorToHex(et.getCurrentHintTextColor());
        int res=getResColor(cs);
        if (res!=0)
            et.setHintTextColor(ContextCompat.getColor(context, res));
    }
    /**
     * Always sets the indicator and selected tab text to primary and unselected tab text to white,
     * whatever the current colours are.
     */
    private static void applyTabsColor(TabLayout tabs, Context context){
        tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tabs.setTabTextColors(ContextCompat.getColor(context, R.color.white),ContextCompat.getColor(context, R.color.colorPrimary));
    }
    /**
     * An exact match on one of the four strings returns its resource id. Any other string returns
     * 0, which every caller treats as no mapping.
     */
    private static int getResColor(String cs){
        int res=0;
        switch (cs){
            case PRIMARY:{
                res= R.color.colorPrimary;
                break;
            }case ACCENT:{
                res= R.color.colorAccent;
                break;
            }case DARK:{
                res= R.color.colorPrimaryDark;
                break;
            }case TOOLBAR:{
                res= R.color.toolbar;
                break;
            }
        }
        return res;
    }
}
