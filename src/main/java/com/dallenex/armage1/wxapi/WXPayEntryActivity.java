package com.dallenex.armage1.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/* Registers with WeChat and hands it its intent as WXEntryActivity does; WeChat Pay answers here. */
public class WXPayEntryActivity extends WXEntryActivity {
    private static final String TAG = WXPayEntryActivity.class.getName();

    /**
     * Replaces WXEntryActivity's onResp, so pay replies are only logged and never reach login
     * handling.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish,errCode = " + resp.errCode);
    }
}
