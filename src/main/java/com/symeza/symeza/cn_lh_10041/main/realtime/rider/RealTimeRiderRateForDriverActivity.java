package com.symeza.symeza.cn_lh_10041.main.realtime.rider;

import android.app.Activity;

/**
 * Rating screen for the driver of a finished task; opened from its notification.
 */
public class RealTimeRiderRateForDriverActivity extends Activity {
}
