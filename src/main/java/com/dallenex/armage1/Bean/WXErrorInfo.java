/*
 * Holds a numeric error code and its message text, set by reflection.
 */
package com.dallenex.armage1.Bean;

public class WXErrorInfo {
    private int errcode;
    private String errmsg;
}
