/*
 * Bridges the Unity scene "loginScreen" to WeChat login and payment. Unity calls the public
 * methods. A login starts either from startExpire, which checks a stored token with /sns/auth and
 * then refreshes it if needed, or from wechatLogin, which gets a code through WXEntryActivity and
 * trades it for a token. Both paths meet in processGetAccessTokenResult and getUserInfo. Tokens
 * are kept through ShareUtils under three keys. Each failure sends "ExpireFailed", and success
 * sends "openid,nickname". The static api is assigned only in initWeiXin, so that must run before
 * wechatLogin or wechatPay.
 */
package com.dallenex.armage1;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dallenex.armage1.Bean.WXAccessTokenInfo;
import com.dallenex.armage1.Bean.WXErrorInfo;
import com.dallenex.armage1.Bean.WXPayOrder;
import com.dallenex.armage1.Bean.WXUserInfo;
import com.dallenex.armage1.wxapi.AppConst;
import com.dallenex.armage1.wxapi.WXEntryActivity;
import com.dallenex.armage1.wxapi.WXPayEntryActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import okhttp3.Call;
import okhttp3.Response;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Sent together with loadPlatform as "3,3" to SetPlatform.
     */
    public static final String platform = "3";
    public static final String loadPlatform = "3";
    /**
     * Set in onCreate and used to build the intents in getPlatForm and wechatPay, so it is null
     * until the activity has been created.
     */
    public static  Context mContext = null;
    private static final String TAG = MainActivity.class.getName();
    /**
     * Preference keys for the token response fields. saveAccessInfotoLocation writes them, and
     * startExpire and refreshAccessToken read them back.
     */
    private static final String ARMAGE_WEIXIN_OPENID_KEY="armage_wx_openid_key";
    private static final String ARMAGE_WEIXIN_ACCESS_TOKEN_KEY="armage_wx_access_token_key";
    private static final String ARMAGE_WEIXIN_REFRESH_TOKEN_KEY="armage_wx_refresh_token_key";

    /**
     * Shared with WXEntryActivity, and replaced on every initWeiXin call.
     */
    public static IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate. That call installs the Unity player's content, and a
        // window feature cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The application context, not the activity, is kept in the static field.
        mContext = getApplicationContext();
    }

    /**
     * Creates the SDK object with signature checking on, registers the app id, and stores the
     * object in api. The same object is returned so that callers can chain handleIntent. An empty
     * app_id only shows a toast.
     */
    public static IWXAPI initWeiXin(Context context, String app_id) {
        if (TextUtils.isEmpty(app_id)) {
            Toast.makeText(context.getApplicationContext(), "app_id 不能为空", Toast.LENGTH_SHORT).show();
        }
        api = WXAPIFactory.createWXAPI(context, app_id, true);
        api.registerApp(app_id);
        return api;
    }

    //获取登录平台类型（目前只有：微信平台）
    public void getPlatForm(String isAr) {
        Log.d(TAG,"请求获取平台信息");
        UnityPlayer.UnitySendMessage("loginScreen", "SetPlatform", platform + "," + loadPlatform);
        startActivity(new Intent(mContext, WXEntryActivity.class));
    }
    //判断当前登录状态是否过期
    public void startExpire() {
        // The "none" default marks a token that was never saved. A saved token goes on to be
        // checked.
        String access_token = (String) ShareUtils.getValue(this,ARMAGE_WEIXIN_ACCESS_TOKEN_KEY,"none");
        String openid = (String) ShareUtils.getValue(this,ARMAGE_WEIXIN_OPENID_KEY,"");
        if (!"none".equals(access_token)){
            Log.d(TAG,"有access_token，判断是否过期有效");
            isExpireAccessToken(access_token, openid);
        }else {
            Log.d(TAG,"没有access_token 登录授权");
            UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
        }
    }
    //开始登录拉起微信登录面板
    public void wechatLogin() {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请安装微信", Toast.LENGTH_LONG).show();
            UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
        }else {
            Log.d(TAG,"开始请求微信登录，拉起微信登录面板");
            // The callback fires only from WXEntryActivity.onResp, after an OK response whose
            // state matched the request.
            WXEntryActivity.loginWeixin(this, api, new WXEntryActivity.WeChatCode() {
                @Override
                public void getResponse(String code) {
                    Log.d(TAG,code);
                    //获取登录凭证code
                    getAccessToken(code);
                }
            });
        }
    }

    /**
     * 用登录凭证code获取微信Access Token
     */
    private void getAccessToken(String code) {
        // Exchanges the one-time login code for access_token, openid and refresh_token.
        String url = AppConst.WEIXIN_API_URL + "/sns/oauth2/access_token?appid="
                + AppConst.WEIXIN_APP_ID
                + "&secret="
                + AppConst.WEIXIN_APP_SECRET
                + "&code="
                + code
                + "&grant_type=authorization_code";
        Log.d(TAG,"网络请求获取access_token");

        OkGo.get(url).execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e) {
                UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
                Log.d(TAG,e+"\n");
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                    //请求成功，判断返回解析结果
                    Log.d(TAG,"网络请求获取access_token完成");
                    // The refresh path hands its response to the same parser, because both
                    // endpoints return the same fields.
                    processGetAccessTokenResult(s);
            }
        });
    }

    /**
     * 解析获取Access Token返回的结果
     */
    public void processGetAccessTokenResult(String result) {
        Log.d(TAG,"验证获取授权口令返回的信息是否成功");
        boolean isSuccess = validateSuccess(result);
        if (isSuccess) {
            Gson gson = new Gson();
            WXAccessTokenInfo accessTokenInfo = gson.fromJson(result,WXAccessTokenInfo.class);

            //保存access_token openid refresh_token
            saveAccessInfotoLocation(accessTokenInfo);
            // 获取个人信息
            getUserInfo(accessTokenInfo.getAccess_token(),
                    accessTokenInfo.getOpenid());

            Log.d(TAG,"使用Gson解析返回的授权口令信息");
        }else {
            Gson gson = new Gson();
            WXErrorInfo errorInfo = gson.fromJson(result, WXErrorInfo.class);
            Log.d(TAG,"授权口令获取失败，解析返回错误信息  需要重新登录授权");
            UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
        }
    }

    /**
     * Overwrites all three keys. After a refresh, the stored refresh token is the one from the
     * refresh response.
     */
    private void saveAccessInfotoLocation(WXAccessTokenInfo accessTokenInfo) {
        ShareUtils.saveValue(this,ARMAGE_WEIXIN_OPENID_KEY, accessTokenInfo.getOpenid());
        ShareUtils.saveValue(this,ARMAGE_WEIXIN_ACCESS_TOKEN_KEY,accessTokenInfo.getAccess_token());
        ShareUtils.saveValue(this,ARMAGE_WEIXIN_REFRESH_TOKEN_KEY,accessTokenInfo.getRefresh_token());
    }

    //判断返回信息是否正确
    private boolean validateSuccess(String result) {
        return result.contains("\"errmsg\":\"ok\"")
                || !result.contains("errcode") && !result.contains("errmsg");
    }

    /*检验授权凭证（access_token）是否有效*/
    private void isExpireAccessToken(final String access_token, final String openid) {
        // Asks the server whether the stored token is still valid for this openid.
        String url = AppConst.WEIXIN_API_URL + "/sns/auth?access_token="+access_token+"&openid="+openid;
        OkGo.get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                    // A valid token goes straight to the profile. Any other answer falls back to
                    // the stored refresh token.
                    if (validateSuccess(s)) {
                        //没有过期使用数据去获取个人信息
                        Log.d(TAG, "accessToken没有过期，获取用户信息");
                        getUserInfo(access_token, openid);
                    } else {
                        //过期了 使用refresh_token来刷新accesstoken
                        Log.d(TAG, "过期了，使用refresh_token来刷新accesstoken");
                        refreshAccessToken();
                    }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
            }
        });
    }

    /**
     * If no refresh token is stored, it reports ExpireFailed without sending a request. Otherwise
     * the response is handled like a new token.
     */
    private void refreshAccessToken() {
        String refresh_token = (String) ShareUtils.getValue(this,ARMAGE_WEIXIN_REFRESH_TOKEN_KEY,"");
        if (!TextUtils.isEmpty(refresh_token)){
            String url = AppConst.WEIXIN_API_URL + "/sns/oauth2/refresh_token?appid="+AppConst.WEIXIN_APP_ID+"&grant_type=refresh_token&refresh_token="+refresh_token;
            OkGo.get(url).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Log.d(TAG,"刷新完成，成功则去获取用户信息，否则提示失败");
                    processGetAccessTokenResult(s);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
                }
            });
        }else {
            UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
        }
    }

    /**
     * 获取用户个人信息
     */
    private void getUserInfo(String access_token, String openid) {
        // Fetches the profile and reports the final login result to Unity.
        String url = AppConst.WEIXIN_API_URL + "/sns/userinfo?" + "access_token="
                + access_token + "&openid=" + openid;
            OkGo.get(url).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    Gson gson = new Gson();
                    WXUserInfo wxUserInfo = gson.fromJson(s, WXUserInfo.class);
                    // The error response of this endpoint carries a positive errcode.
                    if (wxUserInfo.getErrcode() > 0) {
                        Toast.makeText(MainActivity.this, "授权失败，请重新授权", Toast.LENGTH_LONG).show();
                        UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");

                    }else {
                        Log.d(TAG, "获取用户信息String是："+s);
                        //返回(uid,username)
                        UnityPlayer.UnitySendMessage("loginScreen", "WeChatLoginSuccessCallBack", wxUserInfo.getOpenid() + "," + wxUserInfo.getNickname());
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    UnityPlayer.UnitySendMessage("loginScreen", "ExpireFailed", "");
                }
            });

    }

    //拉起支付界面
    public void wechatPay(String parms) {
        // Opens WXPayEntryActivity, then parses the order JSON. The field names must match
        // WXPayOrder; the "packages" value becomes packageValue. It copies the signed fields into
        // a PayReq and sends it through api.
        startActivity(new Intent(mContext, WXPayEntryActivity.class));
        Log.d(TAG,"拉起支付界面:");
        Gson gson = new Gson();
        WXPayOrder wxPayOrder = gson.fromJson(parms, WXPayOrder.class);

        PayReq request = new PayReq();
        request.appId = wxPayOrder.getAppid();
        request.partnerId = wxPayOrder.getPartnerid();
        request.prepayId = wxPayOrder.getPrepayid();
        request.packageValue = wxPayOrder.getPackages();
        request.nonceStr = wxPayOrder.getNoncestr();
        request.timeStamp = wxPayOrder.getTimestamp();
        request.sign = wxPayOrder.getSign();
        api.sendReq(request);
        Log.d(TAG,"拉起支付界面:"+wxPayOrder.getAppid() + " "
                +                wxPayOrder.getPartnerid() + " "
                +                wxPayOrder.getPrepayid() + " "
                +                wxPayOrder.getPackages() + " "
                +                wxPayOrder.getNoncestr() + " "
                +                wxPayOrder.getTimestamp() + " "
                +            wxPayOrder.getSign()+" ");
    }

    /**
     * Forwards the change to the Unity player so it can adapt to rotation and similar changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
}
