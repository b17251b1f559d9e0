/*
 * Carries an access token, refresh token and openid; with private fields and no setters, only
 * reflection such as Gson's can fill them.
 */
package com.dallenex.armage1.Bean;

public class WXAccessTokenInfo {
    private String access_token;
    private String refresh_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getOpenid() {
        return openid;
    }
}
