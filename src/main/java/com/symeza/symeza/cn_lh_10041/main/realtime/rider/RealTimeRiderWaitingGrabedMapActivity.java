package com.symeza.symeza.cn_lh_10041.main.realtime.rider;

import android.app.Activity;

import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

/**
 * CONTENT_STATUS tells CoreService whether this screen is in front, in the background, or not yet shown.
 */
public class RealTimeRiderWaitingGrabedMapActivity extends Activity {
    public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

    @Override
    protected void onResume() {
        super.onResume();
        CONTENT_STATUS = CoreService.STATUS_FRONT;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
    }
}
