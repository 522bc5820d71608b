/*
 * Contract for deciding whether a JSON record passes a filter.
 */
package com.ixtavan.aqtask.model;

import org.json.JSONObject;

public interface IFilter {
    boolean check(JSONObject json);
}
