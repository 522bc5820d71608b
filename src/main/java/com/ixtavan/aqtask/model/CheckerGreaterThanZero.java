/*
 * Checks that every entered value parses as a float above zero, returning -1 when all pass and the
 * errcanzero string resource id otherwise.
 */
package com.ixtavan.aqtask.model;

import com.ixtavan.aqtask.R;

public class CheckerGreaterThanZero implements StepDialog.Checker {
    @Override
    public int isok(String[] values) {
        boolean r = true;
        for(int i=0;i<values.length;i++) {
            try {
                if (Float.parseFloat(values[i]) > 0) {
                    r = true;
                } else {
                    r = false;
                }
            } catch (NumberFormatException nfe) {
                r = false;
            }
            // Stops at the first value that is not positive or does not parse. An empty array
            // never enters the loop, so r stays true and -1 is returned.
            if (!r) break;
        }
        if(r){ // no hay error
            return -1;
        } else {
            return R.string.errcanzero;
        }
    }
}
