/*
 * Builds a form page from its class by reflection using the public no-argument constructor, then
 * attaches the given arguments. Any reflection failure is printed and yields null, so callers must
 * handle a null page.
 */
package com.ixtavan.aqtask.fragments.form;

import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FragmentFormUtils {
    public static AFragmentForm createFragmentForm(Class cls, Bundle arguments){
        AFragmentForm fr=null;
        try {
            // getConstructor finds only public constructors, so each form class needs a public
            // no-argument one.
            Constructor<AFragmentForm> constructor = cls.getConstructor();
            fr = constructor.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if(fr!=null){
            fr.setArguments(arguments);
        }
        return fr;
    }
}
