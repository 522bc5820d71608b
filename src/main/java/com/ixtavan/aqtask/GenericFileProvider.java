/*
 * FileProvider subclass that adds no behaviour of its own.
 */
package com.ixtavan.aqtask;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
