/*
 * Holds the per-section settings for the app's list screens and loads the rows for a section. The
 * static arrays run in parallel and are indexed by the SECTION_ constants: tables names the server
 * endpoint, sections holds the Item columns, pdescs picks the title columns and filters holds the
 * client-side filters. search posts to the endpoint, keeps the rows that pass the chosen filter,
 * stores the result as JSON text in the local "collections" table and hands it to an onChange
 * listener. If the request fails or returns no list, the last stored copy for that section is read
 * back instead. The asynchronous paths deliver their result through AsyncTask.onPostExecute, on
 * the main thread.
 */
package com.ixtavan.aqtask.model.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixtavan.aqtask.R;
import com.ixtavan.aqtask.model.Filter;
import com.ixtavan.aqtask.model.Item;
import com.ixtavan.aqtask.model.State;
import com.ixtavan.aqtask.utils.Ajax;
import com.ixtavan.aqtask.utils.DataBase;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tables {
    /**
     * Section ids, used directly as indices into tables, sections, pdescs and filters. Index 6 has
     * no constant, and its entries in tables and sections are empty.
     */
    public static final int SECTION_TODOS = 0;
    public static final int SECTION_MATERIAL = 1;
    public static final int SECTION_MAQUINARIA = 2;
    public static final int SECTION_SERVICIOS = 3;
    public static final int SECTION_SERVICIOSLIST = 4;
    public static final int SECTION_MATERIALESLIST = 5;
    public static final int SECTION_EMPLEADOS = 7;
    public static final int SECTION_HISTCLIENTE = 8;
    public static final int SECTION_HISTPERSONAL = 9;
    public static final int SECTION_PARTES_CAL = 10;
    public static final int SECTION_HISTPROJECT = 11;
    public static final int SECTION_HISTPARTEMAQUINA = 12;
    public static final int SECTION_MAQUINARIA2 = 13;
    public static final int SECTION_GALERIA_PARTES = 14;

    /**
     * Sections that search sends to the server. Any other section, including
     * SECTION_GALERIA_PARTES, gets a null result at once, with no request and no cache lookup.
     */
    private static final Set<Integer> SECTIONS_EXTERNAL = new HashSet<Integer>(Arrays.asList(
            SECTION_TODOS,
            SECTION_MATERIAL,
            SECTION_MAQUINARIA,
            SECTION_SERVICIOS,
            SECTION_SERVICIOSLIST,
            SECTION_MATERIALESLIST,
            SECTION_EMPLEADOS,
            SECTION_HISTCLIENTE,
            SECTION_HISTPERSONAL,
            SECTION_PARTES_CAL,
            SECTION_HISTPROJECT,
            SECTION_HISTPARTEMAQUINA,
            SECTION_MAQUINARIA2
    ));

    /**
     * Endpoint names indexed by section, posted to as "private/" + name. The empty entries at 6
     * and 14 are never requested, because neither index is in SECTIONS_EXTERNAL.
     */
    public static String[] tables = new String[]{
            "todos",
            "materialesparte",
            "maquinas",
            "serviciosparte",
            "servicios",
            "smateriales",
            "",
            "empleados",
            "histcliente",
            "histpersonal",
            "partescal",
            "histproyecto",
            "histpartesmaqs",
            "maquinaria",
            ""
    };

    /**
     * For each section, the positions in that section's sections row that getTitleItem joins into
     * a title. Sections 0, 2, 10 and 13 use their first column ("num", "f", "num" and "Nombre").
     * Every other section has an empty list and so gets an empty title.
     */
    public static final int[][] pdescs = new int[][]{
            {0},
            {},
            {0},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {0},
            {},
            {},
            {0}
    };

    /**
     * Column definitions per section, one row per index from 0 to 14. Rows 6 and 7 are empty. Rows
     * 0, 10, 11 and 12 define the same parte columns, each with its own copy of the action
     * listeners.
     */
    public static final Item[][] sections = new Item[][]{
            {
                    new Item("num", R.string.numero, Item.SHORT, Item.SIMPLE),
                    new Item("cte", R.string.cte, Item.MEDIUM, Item.NO_TITLE_LIST),
                    new Item("t", R.string.tipo, Item.SHORT, Item.TIPO_STATE),
                    new Item("imp", R.string.imp, Item.SHORT, Item.SIMPLE),
                    new Item("TipoParte", R.string.tipo, Item.SHORT, Item.SIMPLE),
                    new Item("Estado", R.string.estado, Item.MEDIUM, Item.STATE, new State[]{
                            new State(1, "PENDIENTE"),
                            new State(2, "INICIADO"),
                            new State(3, "TERMINADO")
                    }),
                    new Item("f", R.string.fecha, Item.XL, Item.DATE_HOUR),
                    new Item("tec", R.string.tecnico, Item.MEDIUM, Item.SIMPLE_ROW),
                    new Item("Contacto", R.string.contacto, Item.MEDIUM, Item.SIMPLE),
                    new Item("Telefono", R.string.telf, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                        @Override
                        public void onaction(Context context, int type, JSONObject data) {
                            Intent callIntent = null;
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // does not place the call. A row with no "Telefono" key throws
                                // JSONException, which is swallowed, so nothing opens.
                                String tel = data.getString("Telefono");
                                Uri uri = Uri.fromParts("tel", tel, null);
                                callIntent = new Intent(Intent.ACTION_DIAL, uri);
                                context.startActivity(callIntent);
                            } catch (JSONException ignored) {
                            }
                        }
                    }),
                    new Item("direccion", R.string.ruta, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                        @Override
                        public void onaction(Context context, int type, JSONObject data) {
                            try {
                                String d = data.getString("direccion");
                                // Builds a navigation URI from the raw "direccion" text. Only
                                // JSONException is caught here, so a missing key does nothing.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + d));
                                context.startActivity(i);
                            } catch (JSONException ignored) {
                            }
                        }
                    })

            },
            {
                    new Item("n", R.string.articulo, Item.MEDIUM, Item.SIMPLE),
                    new Item("ca", R.string.ctd, Item.SHORT, Item.SIMPLE),
            },
            {
                    new Item("f", R.string.fecha, Item.MEDIUM, Item.DATE),
                    new Item("comp", R.string.comp, Item.SHORT, Item.CHECK),
                    new Item("accion", R.string.accion, Item.MEDIUM, Item.SIMPLE_ROW),
                    new Item("trabajo", R.string.trabajo, Item.MEDIUM, Item.SIMPLE_ROW),
                    new Item("tecnico", R.string.tecnico, Item.MEDIUM, Item.SIMPLE_ROW)

            },
            {
                    new Item("n", R.string.servicio, Item.MEDIUM, Item.SIMPLE),
                    new Item("hs", R.string.horas, Item.SHORT, Item.SIMPLE),
            }, {
            new Item("n", R.string.servicio, Item.LONG, Item.SIMPLE),
    }, {
            new Item("n", R.string.material, Item.LONG, Item.SIMPLE),
    },
            {},
            {},
            {
                    new Item("num", R.string.numero, Item.SHORT, Item.SIMPLE),
                    new Item("ff", R.string.fechafin, Item.MEDIUM, Item.DATE),
                    new Item("prj", R.string.proyecto2, Item.MEDIUM, Item.SIMPLE),
                    new Item("estado", R.string.estado, Item.MEDIUM, Item.STATE, new State[]{
                            new State(1, "PENDIENTE"),
                            new State(2, "INICIADO"),
                            new State(3, "TERMINADO")
                    }),
                    new Item("aviso", R.string.detalleaviso, Item.LONG, Item.SIMPLE_ROW),
                    new Item("tec", R.string.tecnico, Item.LONG, Item.SIMPLE_ROW),
                    new Item("d", R.string.detalletrabajo, Item.LONG, Item.SIMPLE_ROW)
            }, {
            new Item("Nombre", R.string.tecnico, Item.MEDIUM, Item.SIMPLE),
            new Item("Fecha", R.string.fechayhora, Item.MEDIUM, Item.DATE_HOUR)},
            {new Item("num", R.string.numero, Item.SHORT, Item.SIMPLE),
                    new Item("cte", R.string.cte, Item.MEDIUM, Item.NO_TITLE_LIST),
                    new Item("t", R.string.tipo, Item.SHORT, Item.TIPO_STATE),
                    new Item("imp", R.string.imp, Item.SHORT, Item.SIMPLE),
                    new Item("TipoParte", R.string.tipo, Item.SHORT, Item.SIMPLE),
                    new Item("Estado", R.string.estado, Item.MEDIUM, Item.STATE, new State[]{
                            new State(1, "PENDIENTE"),
                            new State(2, "INICIADO"),
                            new State(3, "TERMINADO")
                    }),
                    new Item("f", R.string.fecha, Item.XL, Item.DATE_HOUR),
                    new Item("tec", R.string.tecnico, Item.MEDIUM, Item.SIMPLE_ROW),
                    new Item("Contacto", R.string.contacto, Item.MEDIUM, Item.SIMPLE),
                    new Item("Telefono", R.string.telf, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                        @Override
                        public void onaction(Context context, int type, JSONObject data) {
                            Intent callIntent = null;
                            try {
                                // Same dial handler as in section 0. Sections 0, 10, 11 and 12
                                // each hold a separate copy, so a change to one must be repeated
                                // in the others.
                                String tel = data.getString("Telefono");
                                Uri uri = Uri.fromParts("tel", tel, null);
                                callIntent = new Intent(Intent.ACTION_DIAL, uri);
                                context.startActivity(callIntent);
                            } catch (JSONException ignored) {
                            }
                        }
                    }),
                    new Item("direccion", R.string.ruta, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                        @Override
                        public void onaction(Context context, int type, JSONObject data) {
                            try {
                                // Same navigation handler as in section 0, copied for this
                                // section.
                                String d = data.getString("direccion");
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + d));
                                context.startActivity(i);
                            } catch (JSONException ignored) {
                            }
                        }
                    })
            }, {new Item("num", R.string.numero, Item.SHORT, Item.SIMPLE),
            new Item("cte", R.string.cte, Item.MEDIUM, Item.NO_TITLE_LIST),
            new Item("t", R.string.tipo, Item.SHORT, Item.TIPO_STATE),
            new Item("imp", R.string.imp, Item.SHORT, Item.SIMPLE),
            new Item("TipoParte", R.string.tipo, Item.SHORT, Item.SIMPLE),
            new Item("Estado", R.string.estado, Item.MEDIUM, Item.STATE, new State[]{
                    new State(1, "PENDIENTE"),
                    new State(2, "INICIADO"),
                    new State(3, "TERMINADO")
            }),
            new Item("f", R.string.fecha, Item.XL, Item.DATE_HOUR),
            new Item("tec", R.string.tecnico, Item.MEDIUM, Item.SIMPLE_ROW),
            new Item("Contacto", R.string.contacto, Item.MEDIUM, Item.SIMPLE),
            new Item("Telefono", R.string.telf, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                @Override
                public void onaction(Context context, int type, JSONObject data) {
                    Intent callIntent = null;
                    try {
                        String tel = data.getString("Telefono");
                        Uri uri = Uri.fromParts("tel", tel, null);
                        callIntent = new Intent(Intent.ACTION_DIAL, uri);
                        context.startActivity(callIntent);
                    } catch (JSONException ignored) {
                    }
                }
            }),
            new Item("direccion", R.string.ruta, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                @Override
                public void onaction(Context context, int type, JSONObject data) {
                    try {
                        String d = data.getString("direccion");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + d));
                        context.startActivity(i);
                    } catch (JSONException ignored) {
                    }
                }
            })
    }, {new Item("num", R.string.numero, Item.SHORT, Item.SIMPLE),
            new Item("cte", R.string.cte, Item.MEDIUM, Item.NO_TITLE_LIST),
            new Item("t", R.string.tipo, Item.SHORT, Item.TIPO_STATE),
            new Item("imp", R.string.imp, Item.SHORT, Item.SIMPLE),
            new Item("TipoParte", R.string.tipo, Item.SHORT, Item.SIMPLE),
            new Item("Estado", R.string.estado, Item.MEDIUM, Item.STATE, new State[]{
                    new State(1, "PENDIENTE"),
                    new State(2, "INICIADO"),
                    new State(3, "TERMINADO")
            }),
            new Item("f", R.string.fecha, Item.XL, Item.DATE_HOUR),
            new Item("tec", R.string.tecnico, Item.MEDIUM, Item.SIMPLE_ROW),
            new Item("Contacto", R.string.contacto, Item.MEDIUM, Item.SIMPLE),
            new Item("Telefono", R.string.telf, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                @Override
                public void onaction(Context context, int type, JSONObject data) {
                    Intent callIntent = null;
                    try {
                        String tel = data.getString("Telefono");
                        Uri uri = Uri.fromParts("tel", tel, null);
                        callIntent = new Intent(Intent.ACTION_DIAL, uri);
                        context.startActivity(callIntent);
                    } catch (JSONException ignored) {
                    }
                }
            }),
            new Item("direccion", R.string.ruta, Item.MEDIUM, Item.ACTION, new Item.Listener() {
                @Override
                public void onaction(Context context, int type, JSONObject data) {
                    try {
                        String d = data.getString("direccion");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + d));
                        context.startActivity(i);
                    } catch (JSONException ignored) {
                    }
                }
            })
    },
            {new Item("Nombre", R.string.nombre, Item.LONG, Item.SIMPLE_ROW),
                    new Item("Proyecto", R.string.proyecto2, Item.MEDIUM, Item.SIMPLE),
                    new Item("CodGama", R.string.gama2, Item.MEDIUM, Item.SIMPLE),
                    new Item("Marca", R.string.marca2, Item.MEDIUM, Item.SIMPLE),
                    new Item("Referencia", R.string.ref2, Item.MEDIUM, Item.SIMPLE),
                    new Item("NumSerie", R.string.serie2, Item.MEDIUM, Item.SIMPLE),
            },
            {new Item("id", R.string.numero, Item.SHORT, Item.SIMPLE),
                    new Item("len", R.string.fotos, Item.SHORT, Item.SIMPLE),
                    new Item("mb", R.string.mb, Item.SHORT, Item.SIMPLE),

            }
    };

    /**
     * Client-side filters, indexed first by section and then by the type passed to search. Only
     * section 0 has a row: type 0 keeps everything, 1 keeps recent rows, 2 keeps "t" equal to "A",
     * 3 keeps "P", and 4 keeps "A" or "E". For other sections, or a type of 5 or more, search
     * finds no filter and keeps every row.
     */
    public static final Filter[][] filters = {
            {
                    new Filter() {
                        @Override
                        public boolean check(JSONObject item) {
                            return true;
                        }
                    },
                    new Filter() {
                        @Override
                        public boolean check(JSONObject item) {
                            // A new SimpleDateFormat is made on each call because the class is not
                            // thread-safe, and filter runs checks on a background thread. It uses
                            // the device's default time zone. parse(String) reads from the start
                            // of the text and ignores anything after the seconds.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date date = null;
                            try {
                                date = dateFormat.parse(item.getString("f"));
                            } catch (ParseException | JSONException ignored) {

                            }
                            // 172800000 ms is 2 × 24 × 3600 × 1000, so a row passes only if its
                            // "f" time is later than 48 hours before now. A missing or unparseable
                            // "f" leaves date null and the row is rejected.
                            return date != null && date.getTime() > System.currentTimeMillis() - 172800000;

                        }
                    },
                    new Filter() {
                        @Override
                        public boolean check(JSONObject item) {
                            return checkTipo(item, "A");
                        }
                    },
                    new Filter() {
                        @Override
                        public boolean check(JSONObject item) {
                            return checkTipo(item, "P");
                        }
                    },
                    new Filter() {
                        @Override
                        public boolean check(JSONObject item) {
                            return checkTipos(item, Arrays.asList("A", "E"));
                        }
                    },
            }
    };

    /**
     * True only if the row's "t" value equals tipo. A missing "t" gives false.
     */
    private static boolean checkTipo(JSONObject item, String tipo) {
        String t = null;
        try {
            t = item.getString("t");
        } catch (JSONException ignored) {

        }
        return t != null && t.equals(tipo);
    }

    /**
     * Same as checkTipo, but the row's "t" may match any entry of tipos. An empty list always
     * gives false.
     */
    private static boolean checkTipos(JSONObject item, List<String> tipos) {
        String t = null;
        try {
            t = item.getString("t");
        } catch (JSONException ignored) {

        }
        return t != null && tipos.contains(t);
    }


    /**
     * Callback for every loading path in this class. The result may be null: for a section that is
     * not external, when there is no stored copy, or when the stored text is not a valid JSON
     * array.
     */
    public interface onChange {
        void onSearch(JSONArray result);
    }

    /**
     * Runs filter.check on each element of list on a background thread, then calls listener on the
     * main thread with a new array of the matches, in their original order. Elements that are not
     * JSON objects are skipped. The input array is not modified.
     */
    public static void filter(final JSONArray list,
                              final Filter filter, final onChange listener) {
        (new AsyncTask<JSONArray, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(JSONArray... jsonArrays) {
                JSONArray list = jsonArrays[0];
                JSONArray result = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    try {
                        JSONObject item = list.getJSONObject(i);
                        if (filter.check(item)) {
                            result.put(item);
                        }
                    } catch (JSONException ignored) {

                    }
                }
                return result;
            }

            @Override
            public void onPostExecute(JSONArray result) {
                listener.onSearch(result);
            }
        }).execute(list);
    }

    /**
     * Same as the five-argument search, with an empty search text.
     */
    public static void search(final Context context, final int section,
                              final int type, final onChange listener) {
        search(context, section, "", type, listener);
    }

    /**
     * The outcome goes through save in every external case. A usable response is stored and
     * returned. A network error, an "r" other than 1, or a missing "r" falls back to the stored
     * copy. The call returns before the listener runs, except for non-external sections.
     */
    public static void search(final Context context, final int section, String filter,
                              final int type, final onChange listener) {
        if (SECTIONS_EXTERNAL.contains(section)) {
            final RequestParams params = new RequestParams();
            // The text is sent as the "search" form field to the endpoint "private/" +
            // tables[section].
            params.add("search", filter);
            Ajax.post(context, "private/" + tables[section], params, new Ajax.Response() {
                @Override
                public void onresponse(JSONObject response) {
                    Filter filter = null;
                    // Both bounds are checked so that sections without filters, and out-of-range
                    // types, fall through to the unfiltered list instead of throwing.
                    if (filters.length > section && filters[section].length > type) {
                        filter = filters[section][type];
                    }
                    JSONArray list = null;
                    JSONArray l = null;
                    try {
                        // list stays null unless the response reports r == 1. A null list makes
                        // save read from the cache instead.
                        if (response.has("r") && response.getInt("r") == 1) {
                            // With no filter, the server's "l" array is used as it is. With a
                            // filter, a new array is built holding only the matching rows.
                            if (filter == null) list = response.getJSONArray("l");
                            else {
                                list = new JSONArray();
                                l = response.getJSONArray("l");
                                JSONObject item = null;
                                // This loop runs on the thread that delivers the Ajax callback,
                                // not in a background task. If getJSONObject throws partway
                                // through, list keeps the matches found so far and that partial
                                // array is what gets saved.
                                for (int i = 0; i < l.length(); i++) {
                                    item = l.getJSONObject(i);
                                    if (filter.check(item)) list.put(item);
                                }
                            }
                        }
                    } catch (JSONException ignored) {

                    }
                    // The filtered array is what gets stored, so a later cache fallback for
                    // section 0 returns the subset chosen by the earlier type, whatever type is
                    // asked for then.
                    save(context, section, list, listener);
                }

                @Override
                public void onerror(int code) {
                    // Passing null makes save skip the write and return the last stored copy.
                    save(context, section, null, listener);
                }
            });
        } else {
            // Sections that are not external answer synchronously with null.
            listener.onSearch(null);
        }
    }

    /**
     * A null data reads from the cache through getLast. A non-null data is written to
     * "collections" in the background, and the listener gets the same array afterwards on the main
     * thread.
     */
    private static void save(final Context context, final int section,
                             final JSONArray data, final onChange listener) {
        if (data == null) {
            getLast(context, section, listener);
        } else {
            (new AsyncTask<Object, Void, Object>() {
                @Override
                protected Object doInBackground(Object... objects) {
                    ContentValues values = new ContentValues();
                    // Each row is keyed by the section number in column "c", with the whole array
                    // serialized into "v". Whether older rows for the same section are replaced
                    // depends on DataBase.insert.
                    values.put("c", section);
                    values.put("v", data.toString());
                    DataBase dataBase = DataBase.getInstance(context);
                    dataBase.insert("collections", values);
                    dataBase.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The listener gets the array that was written, not a re-read of the table.
                    listener.onSearch(data);
                }
            }).execute();
        }

    }

    /**
     * Reads one stored "v" for the section from "collections" in the background and parses it. The
     * query has no ORDER BY, so which row comes back when several exist is up to the database.
     */
    private static void getLast(final Context context, final int section, final onChange listener) {
        (new AsyncTask<Object, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Object... objects) {
                DataBase dataBase = DataBase.getInstance(context);
                // section is an int, so concatenating it into the SQL text yields only a number.
                Cursor cursor = dataBase.get("select v from collections where c=" + section + " limit 1");
                JSONArray items = null;
                // With limit 1 the loop runs at most once. A null cursor, no row, or text that
                // fails to parse all leave items as null.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            items = new JSONArray(cursor.getString(0));
                        } catch (JSONException ignored) {

                        }
                    }
                    cursor.close();
                }
                dataBase.close();
                return items;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                listener.onSearch(result);
            }
        }).execute();
    }


    /**
     * Builds a display title for a row by joining the getText values of the columns listed in
     * pdescs[section] with single spaces. For section 0, pdescs is {0}, so the title is the text
     * of the "num" column. A section with an empty pdescs entry returns "".
     */
    public static String getTitleItem(int section, JSONObject item) {
        Item[] s = sections[section];
        int[] descs = pdescs[section];
        String title = "";
        for (int i = 0; i < descs.length; i++) {
            // A space is added only before the second and later parts, so there is no leading
            // space.
            if (title.length() > 0) title += " ";
            title += s[descs[i]].getText(item);
        }
        return title;
    }

}
