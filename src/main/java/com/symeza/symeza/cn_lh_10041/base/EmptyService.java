/*
 * Activity that finishes inside onCreate, so starting it returns at once without showing any
 * screen.
 */
package com.symeza.symeza.cn_lh_10041.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tap target of notifications that open nothing: it closes itself.
 */
public class EmptyService extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
