/*
 * Activity with no behaviour beyond what BaseActivity provides.
 */
package com.ixtavan.aqtask;

public class FichaActivity extends BaseActivity {

}
