/*
 * Drives MainActivity under Robolectric against a local WeChatServer and WeChatApp, and checks the
 * Unity messages, toasts, saved preferences and started activities each game call produces. setUp
 * resets AppConst and the static MainActivity.api before building a fresh activity, so one test's
 * registration does not carry into the next; tearDown stops the server. Unity messages are read
 * back from the log tag Unity by awaitMessages, which keeps idling the main looper because network
 * replies are posted there.
 */
package com.dallenex.armage1;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;

import com.dallenex.armage1.wxapi.AppConst;
import com.dallenex.armage1.wxapi.WXEntryActivity;
import com.dallenex.armage1.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import wechat.WeChatApp;
import wechat.WeChatServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A payment order in the JSON shape WXPayOrder maps; paysWithWeChat checks that each of its
     * seven values reaches the PayReq unchanged.
     */
    static final String ORDER = "{\"appid\":\"wx0001\",\"partnerid\":\"p1\",\"prepayid\":\"wx1\",\"package\":\"Sign=WXPay\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1765500000\",\"sign\":\"s1\"}";
    /**
     * Expected after a login as o1/Tom: the openid, then the nickname.
     */
    private static final String SUCCESS = "loginScreen.WeChatLoginSuccessCallBack(o1,Tom)";
    private static final String FAILED = "loginScreen.ExpireFailed()";
    /**
     * Preferences key expected to hold the access token; tests write stale into it to force the
     * refresh path.
     */
    private static final String ACCESS_TOKEN = "armage_wx_access_token_key";
    private final Application app = RuntimeEnvironment.getApplication();
    private WeChatServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new WeChatServer("wx0001", "secret");
        AppConst.WEIXIN_APP_ID = "wx0001";
        AppConst.WEIXIN_APP_SECRET = "secret";
        AppConst.WEIXIN_API_URL = server.url();
        // api is static and would survive an earlier test, so it is cleared to make each test
        // register anew.
        MainActivity.api = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /* The messages the game has received, once count came or time is up. */
    static List<String> awaitMessages(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Polls up to 1000 times at 10 ms, about 10 seconds, because server replies are posted to
        // the main looper, which only runs when idled here.
        for (int i = 0; i < 1000 && messages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt from the whole log each round, so it holds every Unity message
            // since the last ShadowLog.reset; callers therefore pass running totals such as 2,
            // then 3.
            messages.clear();
            ShadowLog.getLogsForTag("Unity").forEach(log -> messages.add(log.msg));
        }
        return messages;
    }

    /* The game asks for the platform, and the system launches what the app starts. */
    private void platform() {
        activity.getPlatForm("0");
        // Creates the started activity as WXEntryActivity, then resets the log so the caller's
        // message counts start at zero.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).create();
        ShadowLog.reset();
    }

    /* The user accepts the app's login request in WeChat. */
    private void login() throws Exception {
        WeChatApp weChat = new WeChatApp(server);
        platform();
        activity.wechatLogin();
        weChat.login("o1", "Tom");
    }

    @Test
    public void startsFromLauncherAndHandsConfigurationToUnity() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(controller.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Turning to landscape should reach the player as configurationChanged 2, 2 being
        // Configuration.ORIENTATION_LANDSCAPE.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(List.of("configurationChanged 2"), awaitMessages(1));
    }

    @Test
    public void platformRegistersWithWeChat() throws Exception {
        activity.getPlatForm("0");
        assertEquals(List.of("loginScreen.SetPlatform(3,3)"), awaitMessages(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The entry activity is expected to finish straight after create.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, started).create().get().isFinishing());
        assertNotNull(MainActivity.api);
        // With an empty app id, registering again must toast app_id 不能为空.
        AppConst.WEIXIN_APP_ID = "";
        platform();
        assertEquals("app_id 不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithWeChat() throws Exception {
        login();
        assertEquals(List.of(SUCCESS), awaitMessages(1));
        // A successful login is expected to save the openid under armage_wx_openid_key.
        assertEquals("o1", ShareUtils.getValue(activity, "armage_wx_openid_key", ""));
    }

    @Test
    public void loginWithoutWeChatFails() throws Exception {
        platform();
        // No WeChatApp was created, so WeChat is not installed; the app must toast 请安装微信 and
        // report ExpireFailed.
        activity.wechatLogin();
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(FAILED), awaitMessages(1));
    }

    @Test
    public void deniedForeignOrRefusedLoginFails() throws Exception {
        WeChatApp weChat = new WeChatApp(server);
        platform();
        activity.wechatLogin();
        SendAuth.Req req = weChat.authRequest();
        assertEquals("snsapi_userinfo", req.scope);
        // Three refusals follow: errCode -4, WeChat's denied code; a valid code sent with the
        // first request's old state after a new login began; and a code the server never issued.
        weChat.answerAuth(-4, null, req.state);
        activity.wechatLogin();
        assertNotEquals(req.state, weChat.authRequest().state);
        weChat.answerAuth(0, server.authorize("o1", "Tom"), req.state);
        activity.wechatLogin();
        weChat.answerAuth(0, "refused", weChat.authRequest().state);
        assertEquals(List.of(FAILED, FAILED, FAILED), awaitMessages(3));
        // None of the three refusals may store an access token.
        assertEquals("none", ShareUtils.getValue(activity, ACCESS_TOKEN, "none"));
    }

    @Test
    public void resumesSavedLogin() throws Exception {
        // With nothing saved yet, resuming must fail.
        activity.startExpire();
        assertEquals(List.of(FAILED), awaitMessages(1));
        login();
        awaitMessages(1);
        ShadowLog.reset();
        activity.startExpire();
        assertEquals(List.of(SUCCESS), awaitMessages(1));
        // A stale access token beside a good refresh token must still succeed and be replaced by a
        // refreshed token.
        ShareUtils.saveValue(activity, ACCESS_TOKEN, "stale");
        activity.startExpire();
        assertEquals(List.of(SUCCESS, SUCCESS), awaitMessages(2));
        assertNotEquals("stale", ShareUtils.getValue(activity, ACCESS_TOKEN, ""));
        // With both tokens stale the server refuses the refresh, so resuming fails.
        ShareUtils.saveValue(activity, ACCESS_TOKEN, "stale");
        ShareUtils.saveValue(activity, "armage_wx_refresh_token_key", "stale");
        activity.startExpire();
        assertEquals(List.of(SUCCESS, SUCCESS, FAILED), awaitMessages(3));
        // With the server down the request itself fails, which must also give ExpireFailed.
        server.stop();
        activity.startExpire();
        assertEquals(List.of(SUCCESS, SUCCESS, FAILED, FAILED), awaitMessages(4));
    }

    @Test
    public void paysWithWeChat() throws Exception {
        WeChatApp weChat = new WeChatApp(server);
        platform();
        activity.wechatPay(ORDER);
        // pay(true) answers errCode 0 and returns the request the SDK sent, so its fields can be
        // compared with ORDER.
        PayReq req = weChat.pay(true);
        assertEquals(List.of("wx0001", "p1", "wx1", "Sign=WXPay", "n1", "1765500000", "s1"),
                List.of(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        assertEquals("onPayFinish,errCode = 0", ShadowLog.getLogsForTag(WXPayEntryActivity.class.getName()).get(0).msg);
        assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
