/*
 * A single SQLite database that caches login data, collections, records and pending uploads,
 * opened through a lazily created shared helper. onCreate builds every table with CREATE TABLE IF
 * NOT EXISTS. onUpgrade falls through one step per old version and then calls onCreate, so tables
 * that are still missing are added. Writes go through the synchronized mod and insert, which log
 * SQL errors instead of throwing them. Reads return a raw Cursor from get, and logout empties the
 * session-related tables.
 */
package com.ixtavan.aqtask.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBase extends SQLiteOpenHelper {
    /**
     * The shared instance is built from the context of the first getInstance call; later contexts
     * are ignored. The check-then-create is not synchronized.
     */
    private static DataBase INSTANCE=null;
    private Context context;
    public static DataBase getInstance(Context context){
        if (INSTANCE==null){
            INSTANCE=new DataBase(context);
        }
        return INSTANCE;
    }
    /**
     * The constructor is public, so separate instances can be created besides the shared one.
     */
    public DataBase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }
    private static final String DATABASE_NAME = "aqtask";
    /**
     * When this is raised, the stored version is passed to onUpgrade as oldVersion, so each new
     * schema step needs its own case there.
     */
    private static final int DATABASE_VERSION = 14;

    public static final String TABLE_LOGIN = "infologin";
    public static final String TABLE_COLLECTIONS = "collections";
    public static final String TABLE_COLLECTIONS2 = "collections2";
    public static final String TABLE_PARTES = "partes";
    public static final String TABLE_ACCIONES = "acciones";
    public static final String TABLE_EVALUACIONES = "evaluaciones";
    public static final String TABLE_IMAGES_GAL = "galseria";
    public static final String TABLE_PARTES_STARTED = "partesiniciados";

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLite applies the encoding only while the database file is empty. It takes effect on a
        // first create; when onCreate runs again at the end of an upgrade, SQLite ignores it.
        database.execSQL("PRAGMA encoding = 'UTF-8';");
        final String CREATE_TABLE_LOGIN = "CREATE TABLE IF NOT EXISTS " + TABLE_LOGIN+" (" +
                "n TEXT, " +
                "tlf TEXT, " +
                "cod TEXT, " +
                "email TEXT," +
                "nif TEXT," +
                "foto TEXT, "+
                "tk TEXT, " +
                "im BLOB" +
                ");";
        // collections is keyed by an integer c and collections2 by a text c, and both store the
        // value as text in v.
        final String CREATE_TABLE_COL = "CREATE TABLE IF NOT EXISTS " + TABLE_COLLECTIONS+" (" +
                "c INTEGER primary key, " +
                "v TEXT" +
                ");";
        final String CREATE_TABLE_COL2 = "CREATE TABLE IF NOT EXISTS " + TABLE_COLLECTIONS2+" (" +
                "c TEXT primary key, " +
                "v TEXT" +
                ");";
        final String CREATE_TABLE_PARTES = "CREATE TABLE IF NOT EXISTS " + TABLE_PARTES+" (" +
                "id TEXT primary key, " +
                "v TEXT" +
                ");";
        final String CREATE_TABLE_ACCIONES = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCIONES+" (" +
                "id TEXT primary key, " +
                "v TEXT" +
                ");";
        // The composite key (p, a) makes insert with REPLACE overwrite the row for the same p and
        // a pair.
        final String CREATE_TABLE_EVALUACIONES = "CREATE TABLE IF NOT EXISTS " + TABLE_EVALUACIONES+" (" +
                "p TEXT, "+
                "a TEXT, "+
                "v TEXT,"+
                "PRIMARY KEY (p, a)"+
                ");";
        // galseria has no primary key, so insert with REPLACE always adds a new row here.
        final String CREATE_TABLE_IMG = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES_GAL+" (" +
                "p TEXT, "+
                "im TEXT, "+
                "sended INTEGER, "+
                "tp INTEGER, "+
                "sendstatus INTEGER DEFAULT 0, "+
                "contacto TEXT"+
                ");";
        // config, preferencias and firmas also have no key, so repeated inserts add rows.
        final String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS config (" +
                "url TEXT" +
                ");";
        final String CREATE_TABLE_PREFERENCIAS = "CREATE TABLE IF NOT EXISTS preferencias (" +
                "info TEXT" +
                ");";
        final String CREATE_TABLE_FIRMAS = "CREATE TABLE IF NOT EXISTS firmas (" +
                "parte integer,"+
                "data blob,"+
                "tabla text,"+
                "iddata text, "+
                "sendstatus INTEGER DEFAULT 0, "+
                "contacto TEXT"+
                ");";
        final String CREATE_TABLE_URLS = "CREATE TABLE IF NOT EXISTS urls (" +
                "url TEXT primary key" +
                ");";
        final String CREATE_TABLE_PARTES_STARTED = "CREATE TABLE IF NOT EXISTS " + TABLE_PARTES_STARTED+" (" +
                "id TEXT primary key, " +
                "v TEXT" +
                ");";
        final String CREATE_TABLE_BUSQUEDAS = "CREATE TABLE IF NOT EXISTS busquedas (" +
                "tabla TEXT primary key, " +
                "texto TEXT" +
                ");";
        database.execSQL(CREATE_TABLE_LOGIN);
        database.execSQL(CREATE_TABLE_COL);
        database.execSQL(CREATE_TABLE_PARTES);
        database.execSQL(CREATE_TABLE_ACCIONES);
        database.execSQL(CREATE_TABLE_EVALUACIONES);
        database.execSQL(CREATE_TABLE_IMG);
        database.execSQL(CREATE_TABLE_COL2);
        database.execSQL(CREATE_TABLE_CONFIG);
        database.execSQL(CREATE_TABLE_PREFERENCIAS);
        database.execSQL(CREATE_TABLE_FIRMAS);
        database.execSQL(CREATE_TABLE_URLS);
        database.execSQL(CREATE_TABLE_PARTES_STARTED);
        database.execSQL(CREATE_TABLE_BUSQUEDAS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No case ends with break, so an upgrade from version N runs case N and every later case
        // in order. For example, from 8 it adds nif and foto, then the urls, partesiniciados and
        // busquedas tables, then the version-13 columns. An old version with no case skips
        // straight to onCreate.
        switch(oldVersion){
            case 1:{
                final String CREATE_TABLE_PARTES = "CREATE TABLE IF NOT EXISTS " + TABLE_PARTES+" (" +
                        "id TEXT primary key, " +
                        "v TEXT" +
                        ");";
                final String CREATE_TABLE_ACCIONES = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCIONES+" (" +
                        "id TEXT primary key, " +
                        "v TEXT" +
                        ");";
                final String CREATE_TABLE_EVALUACIONES = "CREATE TABLE IF NOT EXISTS " + TABLE_EVALUACIONES+" (" +
                        "p TEXT, "+
                        "a TEXT, "+
                        "v TEXT,"+
                        "PRIMARY KEY (p, a)"+
                        ");";
                database.execSQL(CREATE_TABLE_PARTES);
                database.execSQL(CREATE_TABLE_ACCIONES);
                database.execSQL(CREATE_TABLE_EVALUACIONES);
            }
            case 2:{
                final String CREATE_TABLE_IMG = "CREATE TABLE IF NOT EXISTS " + TABLE_IMAGES_GAL+" (" +
                        "p TEXT, "+
                        "im TEXT, "+
                        "sended INTEGER"+
                        ");";
                database.execSQL(CREATE_TABLE_IMG);
            }
            case 3:{
                final String CREATE_TABLE_COL2 = "CREATE TABLE IF NOT EXISTS " + TABLE_COLLECTIONS2+" (" +
                        "c TEXT primary key, " +
                        "v TEXT" +
                        ");";
                database.execSQL(CREATE_TABLE_COL2);
            }
            case 4:{
                final String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS config (" +
                        "url TEXT" +
                        ");";
                database.execSQL(CREATE_TABLE_CONFIG);
            }
            case 5:{
                final String CREATE_TABLE_FIRMAS = "CREATE TABLE IF NOT EXISTS firmas (" +
                        "parte integer,"+
                        "data blob,"+
                        "tabla text,"+
                        "iddata text"+
                        ");";
                database.execSQL(CREATE_TABLE_FIRMAS);
            }
            case 6:{
                // Unlike the CREATE steps, ALTER TABLE ADD COLUMN fails if the column already
                // exists, so each of these steps must run only once along an upgrade path.
                String s="ALTER TABLE "+TABLE_IMAGES_GAL+" ADD COLUMN tp INTEGER";
                database.execSQL(s);
            }
            case 7:{
                final String CREATE_TABLE_PREFERENCIAS = "CREATE TABLE IF NOT EXISTS preferencias (" +
                        "info TEXT" +
                        ");";
                database.execSQL(CREATE_TABLE_PREFERENCIAS);
            }
            case 8:{
                String s="ALTER TABLE "+TABLE_LOGIN+" ADD COLUMN nif TEXT";
                database.execSQL(s);
            }
            case 9:{
                String s="ALTER TABLE "+TABLE_LOGIN+" ADD COLUMN foto TEXT";
                database.execSQL(s);
            }
            case 10:{
                final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS urls (" +
                        "url TEXT primary key" +
                        ");";
                database.execSQL(CREATE_TABLE);
            }case 11:{
                final String CREATE_TABLE_PARTES_STARTED = "CREATE TABLE IF NOT EXISTS " + TABLE_PARTES_STARTED+" (" +
                        "id TEXT primary key, " +
                        "v TEXT" +
                        ");";
                database.execSQL(CREATE_TABLE_PARTES_STARTED);
            }case 12:{
                final String CREATE_TABLE_BUSQUEDAS = "CREATE TABLE IF NOT EXISTS busquedas (" +
                        "tabla TEXT primary key, " +
                        "texto TEXT" +
                        ");";
                database.execSQL(CREATE_TABLE_BUSQUEDAS);
            }case 13:{
                String s="ALTER TABLE galseria ADD COLUMN sendstatus INTEGER DEFAULT 0";
                database.execSQL(s);
                s="ALTER TABLE firmas ADD COLUMN sendstatus INTEGER DEFAULT 0";
                database.execSQL(s);
                s="ALTER TABLE firmas ADD COLUMN contacto TEXT";
                database.execSQL(s);
            }
        }
        // Runs after the upgrade steps and creates any table that is still absent; existing tables
        // keep their current columns.
        onCreate(database);
    }
    /**
     * Synchronized, so calls to mod and insert on this instance run one at a time. An SQL error is
     * only logged, and the caller gets no signal.
     */
    public synchronized void mod(String sql){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql);
        }catch (SQLException e){
            Log.e("sql",e.toString());
        }
    }
    /**
     * CONFLICT_REPLACE deletes any row that clashes on a key or unique column, then inserts. The
     * row id comes back on success, insertWithOnConflict gives -1 on error, and 0 is returned only
     * if the call throws.
     */
    public synchronized long insert(String tabla,ContentValues values){
        long insertId=0;
        SQLiteDatabase db = this.getWritableDatabase();
        try{
            insertId=db.insertWithOnConflict(tabla, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (SQLException e){
            Log.e("sql",e.toString());
        }
        return insertId;
    }
    /**
     * Not synchronized. It returns null when the query throws, and otherwise a cursor that the
     * caller must close.
     */
    public Cursor get(String query){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor=null;
        try{
            cursor=db.rawQuery(query, null);
        }catch ( SQLException e){
            Log.e("sql",e.toString());
        }
    return cursor;
    }
    /**
     * Clears eight tables. preferencias, firmas, urls, partesiniciados and busquedas keep their
     * rows.
     */
    public void logout(){
        mod("delete from "+TABLE_LOGIN);
        mod("delete from "+TABLE_COLLECTIONS);
        mod("delete from "+TABLE_COLLECTIONS2);
        mod("delete from "+TABLE_IMAGES_GAL);
        mod("delete from "+TABLE_EVALUACIONES);
        mod("delete from "+TABLE_ACCIONES);
        mod("delete from "+TABLE_PARTES);
        mod("delete from config");
    }
}
