/*
 * Static status for this screen, read without an instance; it starts at STATUS_ON_PROGRESS and
 * outlives the activity, so tests reset it by hand.
 */
package com.symeza.symeza.cn_lh_10041.main.ordertaxi;

import com.symeza.symeza.cn_lh_10041.base.StatusActivity;
import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

public class OrderTaxiForDriverOrderListActivity extends StatusActivity {
    public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

    @Override
    protected void setStatus(final int status) {
        CONTENT_STATUS = status;
    }
}
