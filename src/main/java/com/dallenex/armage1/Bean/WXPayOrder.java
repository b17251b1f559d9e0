/*
 * Carries a payment order's seven values, all as Strings, behind read-only getters; with no
 * setters or constructor, a reflection mapper such as Gson fills the private fields.
 */
package com.dallenex.armage1.Bean;

import com.google.gson.annotations.SerializedName;

public class WXPayOrder {
    private String appid;
    private String partnerid;
    private String prepayid;
    /**
     * package is a Java keyword, so the field is named packages and Gson maps the JSON key
     * "package" onto it; in ORDER that value is Sign=WXPay.
     */
    @SerializedName("package")
    private String packages;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackages() {
        return packages;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
