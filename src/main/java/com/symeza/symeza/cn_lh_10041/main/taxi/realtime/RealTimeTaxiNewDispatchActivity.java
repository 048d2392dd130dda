package com.symeza.symeza.cn_lh_10041.main.taxi.realtime;

import android.app.Activity;

/**
 * New dispatch screen; CoreService opens it with the task's extras.
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {
}
