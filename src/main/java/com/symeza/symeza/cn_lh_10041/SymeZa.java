/*
 * Launcher activity whose only work is to start CoreService with an explicit intent; it sets no
 * layout and never finishes itself.
 */
package com.symeza.symeza.cn_lh_10041;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

/**
 * Launcher screen: starts the socket service.
 */
public class SymeZa extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CoreService.class));
    }
}
