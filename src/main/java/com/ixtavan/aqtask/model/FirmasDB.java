/*
 * Stores signature blobs in the "firmas" table keyed by parte, with each method getting a DataBase
 * instance and closing it before returning. save deletes earlier rows for the parte before
 * inserting, markerror sets sendstatus to 2 for that parte, and list reads the rows back as Item
 * objects.
 */
package com.ixtavan.aqtask.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ixtavan.aqtask.utils.DataBase;

import java.util.ArrayList;

public class FirmasDB {
    private static final String TABLE = "firmas";

    public static void delete(final Context context, final String parte)
    {
        DataBase db = DataBase.getInstance(context);
        // parte is quoted with sqlEscapeString before being concatenated into the SQL.
        db.mod("delete from "+TABLE+" where parte="+DatabaseUtils.sqlEscapeString(parte));
        db.close();
    }

    public static void save(final Context context, final String parte, final byte[] firma, final String table, final String iddata)
    {
        // Clearing the parte's rows first means that repeated saves for the same parte replace the
        // signature instead of adding rows.
        delete(context, parte);
        DataBase db = DataBase.getInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("parte", parte);
        cv.put("data", firma);
        cv.put("tabla", table);
        cv.put("iddata", iddata);
        db.insert(TABLE, cv);
        db.close();
    }

    public static void markerror(final Context context, final String parte)
    {
        DataBase db = DataBase.getInstance(context);
        db.mod("update "+TABLE+" SET sendstatus=2 where parte=" + DatabaseUtils.sqlEscapeString(parte));
        db.close();
    }

    public static ArrayList<FirmasDB.Item> list(final Context context, final String parte)
    {
        ArrayList<FirmasDB.Item> l = new ArrayList<>();
        DataBase db = DataBase.getInstance(context);
        // Columns are read by position in the order of this select: 0 is the data blob, 1 is tabla
        // and 2 is iddata.
        Cursor cursor = db.get("select data,tabla,iddata from " + TABLE + " where parte="+DatabaseUtils.sqlEscapeString(parte));
        // A null cursor or an empty result gives an empty list.
        if(cursor!= null ){
            if (cursor.moveToFirst()) {
                do{
                    l.add(new FirmasDB.Item(cursor.getBlob(0), cursor.getString(1),  cursor.getString(2)));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return l;
    }


    /**
     * Holds one row's signature bytes together with the tabla and iddata strings passed to save.
     */
    public static class Item {
        public byte data[];
        public String tabla;
        public String iddata;
        public Item(byte data[], String tabla, String iddata)
        {
            this.data = data;
            this.tabla = tabla;
            this.iddata = iddata;
        }
    }
}
