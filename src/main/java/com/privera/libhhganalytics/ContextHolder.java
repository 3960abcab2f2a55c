/*
 * Holds one Android Context, which stays null until setApplicationContext is called; callers must
 * handle null.
 */
package com.privera.libhhganalytics;

import android.content.Context;

class ContextHolder {

    private Context oApplicationContext = null;

    Context getApplicationContext() {
        return oApplicationContext;
    }

    void setApplicationContext(Context oContext) {
        oApplicationContext = oContext;
    }
}
