/*
 * Starts WeChat authorization and receives the SDK's responses. loginWeixin keeps the code
 * callback and a random state in static fields and sends the auth request. When WeChat opens this
 * activity, onCreate builds the API through MainActivity.initWeiXin, passes the intent to
 * handleIntent (which calls onResp), and then finishes. onResp passes the code on only for an OK
 * response whose state equals the stored one; otherwise it reports ExpireFailed to Unity.
 */
package com.dallenex.armage1.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dallenex.armage1.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.SecureRandom;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getName();

    /*本次授权请求的state，用于核对微信返回的响应*/
    private static String mAuthState;

    /*用于微信登录时给登录界面返回Code码*/
    public  static WeChatCode mWeChatCode;

    public WeChatCode getWeChatCode() {
        return mWeChatCode;
    }


    public void setWeChatCode(WeChatCode weChatCode) {
        mWeChatCode = weChatCode;
    }
    public WXEntryActivity(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent must run before finish, because it is what calls onReq or onResp.
        MainActivity.initWeiXin(this, AppConst.WEIXIN_APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "微信发送请求到第三方应用时，会回调到该方法：" + req.getType());
        switch (req.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG,"第三方应用发送到微信的请求处理后的响应结果，会回调到该方法："+resp.errCode);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            String expectedState = mAuthState;
            // Cleared before the comparison, so a mismatch also uses up the state.
            mAuthState = null;
            if (expectedState != null && expectedState.equals(authResp.state)) {
                mWeChatCode.getResponse(authResp.code);
            } else {
                UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
            }
        }else {
            UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
        }
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d(TAG, "onPayFinish,errCode = " + resp.errCode);
        }
    }

    /**
     * 请求用户授权,app根据场景调用
     *
     * @param context
     * @param api
     * @param wechatCode 接收登录凭证code的回调
     */
    public static void loginWeixin(Context context, IWXAPI api, WeChatCode wechatCode) {
        mWeChatCode = wechatCode;
        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        // This scope is needed for the later /sns/userinfo call.
        req.scope = "snsapi_userinfo";
        mAuthState = newAuthState();
        req.state = mAuthState;
        api.sendReq(req);
        Log.d(TAG,"发送请求信息完成");
    }

    private static String newAuthState() {
        // 130 random bits written in base 32 give at most 26 characters.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
    public interface WeChatCode {
        void getResponse(String response);
    }
}
