package com.symeza.symeza.cn_lh_10041.main.realtime.rider;

import android.app.Activity;

/**
 * Map of a rider waiting for the driver; opened from the task notifications.
 */
public class RealTimeRiderWaittingDriverMapActivity extends Activity {
}
