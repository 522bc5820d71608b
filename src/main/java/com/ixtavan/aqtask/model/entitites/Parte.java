package com.ixtavan.aqtask.model.entitites;

import org.json.JSONObject;

/**
 * Clase para representar un Parte
 */

public class Parte extends JSONEntitiy {
    /**
     * Rows are taken from "l" only when "r" is 1; see JSONEntitiy.
     */
    public Parte(JSONObject object) {
        super(object);
    }
}
