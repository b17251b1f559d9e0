/*
 * Runs one scripted session against a local WeChatServer and WeChatApp. It asks MainActivity for
 * the platform, tries a saved login, logs in through WeChat, tries the saved login again and pays,
 * printing after each call the Unity messages that arrived. The messages field counts how many
 * messages have been printed, so each show call prints only the new ones. show also launches any
 * activity the app started, which is how the WeChat entry activity gets created between steps.
 */
package com.dallenex.armage1;

import android.app.Activity;
import android.content.Intent;

import com.dallenex.armage1.wxapi.AppConst;
import com.dallenex.armage1.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import wechat.WeChatApp;
import wechat.WeChatServer;

import static org.robolectric.Shadows.shadowOf;

/* Plays the game's part (see README.md): calls MainActivity as the game would, prints what the game receives. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private int messages;

    @Test
    public void play() throws Exception {
        WeChatServer server = new WeChatServer(AppConst.WEIXIN_APP_ID, AppConst.WEIXIN_APP_SECRET);
        // Points the app's web calls at the local server before any step can reach the network.
        AppConst.WEIXIN_API_URL = server.url();
        WeChatApp weChat = new WeChatApp(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getPlatForm("0");
        show("getPlatForm", 1);
        activity.startExpire();
        show("startExpire", 1);
        activity.wechatLogin();
        weChat.login("o1", System.getProperty("nickname", "Player"));
        show("wechatLogin", 1);
        activity.startExpire();
        show("startExpire", 1);
        activity.wechatPay(MainActivityTest.ORDER);
        // pay(false) answers unpaid, so the pay log reads errCode = -2 and no Unity message is
        // awaited.
        weChat.pay(false);
        show("wechatPay", 0);
        System.out.println("  WeChat Pay answers " + ShadowLog.getLogsForTag(WXPayEntryActivity.class.getName()).get(0).msg);
    }

    /* Prints what a call gave the game, once count more messages came, and launches what the app started. */
    private void show(String call, int count) throws Exception {
        List<String> received = MainActivityTest.awaitMessages(messages + count);
        System.out.println("game calls " + call);
        for (; messages < received.size(); messages++) {
            System.out.println("  game receives " + received.get(messages));
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).create();
        }
    }
}
