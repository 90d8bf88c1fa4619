/*
 * Integer codes sent to Unity; PermissionUtils.onGrantedAll uses SUCCESS as the code and
 * PERMISSION_GRANTED as the event type.
 */
package com.privolin.game.utils;

public class SDKStatusCode {
    /**
     * 成功状态码
     */
    public static final int SUCCESS = 0;

    /**
     * 失败状态码
     */
    public static final int FAIL = -1;

    /**
     * 登陆成功回调码
     */
    public static final int RESULT_LOGIN = 1000;
    /**
     * 登出
     */
    public static final int RESULT_LOGOUT = 1001;

    /**
     * permisson
     */
    public static final int PERMISSION_GRANTED = 10001;
}
