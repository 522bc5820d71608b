package com.ixtavan.aqtask.model.entitites;

import org.json.JSONObject;

/**
 * Clase para representar una Accion de un parte
 */

public class Accion extends JSONEntitiy {
    /**
     * Rows are taken from "l" only when "r" is 1, as in JSONEntitiy.
     */
    public Accion(JSONObject object) {
        super(object);
    }
}
