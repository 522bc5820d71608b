/*
 * Abstract base for filters, leaving IFilter's check on a JSON object to subclasses.
 */
package com.ixtavan.aqtask.model;

public abstract class Filter implements IFilter {
}
