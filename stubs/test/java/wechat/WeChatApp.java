// Plain stand-in for the WeChat app (not here): installed with the certificate the SDK checks, it reads
// what the SDK sent to WeChat and answers through the SDK; a payment unpaid unless the caller says paid.
package wechat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class WeChatApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WeChatServer server;

    public WeChatApp(WeChatServer server) throws Exception {
        this.server = server;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /* What the SDK sent to WeChat last. */
    private Bundle request() {
        return shadowOf(app).getNextStartedActivity().getExtras();
    }

    public SendAuth.Req authRequest() {
        return new SendAuth.Req(request());
    }

    /* The user accepts the app's login request. */
    public void login(String openid, String nickname) throws Exception {
        // Answers at once with errCode 0, with no user step; the real app lets the user decline,
        // which here needs answerAuth.
        answerAuth(0, server.authorize(openid, nickname), authRequest().state);
    }

    public void answerAuth(int errCode, String code, String state) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        answer(resp, "WXEntryActivity");
    }

    /* The user pays or not; returns the order the SDK sent. */
    public PayReq pay(boolean paid) throws Exception {
        PayReq req = new PayReq();
        req.fromBundle(request());
        PayResp resp = new PayResp();
        // Unpaid is always -2, WeChat's user-cancel code; the real app can also report other
        // failures, such as -1.
        resp.errCode = paid ? 0 : -2;
        answer(resp, "WXPayEntryActivity");
        return req;
    }

    private void answer(BaseResp resp, String entry) throws Exception {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi." + entry;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(Class.forName(args.targetClassName).asSubclass(Activity.class), intent).create();
    }
}
