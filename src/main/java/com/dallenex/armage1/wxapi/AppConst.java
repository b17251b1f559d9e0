/*
 * Holds the WeChat app id, app secret and API base URL for login requests.
 */
package com.dallenex.armage1.wxapi;

public class AppConst {
    public static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    public static String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
    public static String WEIXIN_API_URL = "https://api.weixin.qq.com";
}
