/*
 * Removes or flags image rows in galseria, matched by the parte value in column p and the image
 * name in im. delete also removes the file of that name from the app's files directory.
 */
package com.ixtavan.aqtask.model;

import android.content.Context;
import android.database.DatabaseUtils;

import com.ixtavan.aqtask.utils.DataBase;

import java.io.File;
import java.io.IOException;

public class ImagesDB {

    public static void delete(final Context context, final String parte, final String image)
    {
        DataBase db = DataBase.getInstance(context);
        db.mod("delete from galseria where p="+ DatabaseUtils.sqlEscapeString(parte) +" AND im=" + DatabaseUtils.sqlEscapeString(image));
        db.close();
        File dir = context.getFilesDir();
        File f = new File(dir, image);
        // The file is deleted only when its canonical path lies under the files directory, so a
        // name such as "../x" that resolves outside is left alone.
        if (isInside(dir, f) && f.exists()) f.delete();
    }

    private static boolean isInside(final File dir, final File f)
    {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            // Adding the separator stops a sibling such as "files2" from matching the prefix
            // "files". Any IOException counts as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    public static void markerror(final Context context, final String parte, final String image)
    {
        DataBase db = DataBase.getInstance(context);
        db.mod("update galseria SET sendstatus=2 where p=" + DatabaseUtils.sqlEscapeString(parte) +" AND im=" + DatabaseUtils.sqlEscapeString(image));
        db.close();
    }

}
