/*
 * Base screen that writes each lifecycle change into its subclass's static status field, so other
 * code can check whether that screen is in front without holding a reference to it. A paused
 * screen never stays marked front.
 */
package com.symeza.symeza.cn_lh_10041.base;

import android.app.Activity;

import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

/**
 * A screen whose CONTENT_STATUS CoreService reads: STATUS_FRONT while resumed, STATUS_BACKGROUND
 * once paused (STATUS_ON_PROGRESS until first shown).
 */
public abstract class StatusActivity extends Activity {
    /** Stores the status in the screen's CONTENT_STATUS. */
    protected abstract void setStatus(int status);

    @Override
    protected void onResume() {
        super.onResume();
        setStatus(CoreService.STATUS_FRONT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setStatus(CoreService.STATUS_BACKGROUND);
    }
}
