/*
 * Holds the openid and nickname of a user-info reply; errcode stays 0 when the reply has no such
 * key.
 */
package com.dallenex.armage1.Bean;

public class WXUserInfo {
    private int errcode;
    private String openid;
    private String nickname;

    public int getErrcode() {
        return errcode;
    }

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }
}
