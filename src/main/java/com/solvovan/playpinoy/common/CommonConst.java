/*
 * Shared integer constants: a buffer size and request codes, each distinct so a result callback
 * can tell which request it answers, plus share types that use separate bits.
 */
package com.solvovan.playpinoy.common;

public class CommonConst {
    /**
     * 1048576 is 1024 × 1024.
     */
    public static final int BUFF_SIZE = 1048576;

    /** 读权限请求 **/
    public static final int REQUEST_PERMISSION_READ_ACCESS = 10001;

    /** 写权限请求 **/
    public static final int REQUEST_PERMISSION_WRITE_ACCESS = 10002;

    /** 选择图片 **/
    public static final int REQUEST_PICK_IMAGE = 10003;

    /** 定位权限请求 **/
    public static final int REQUEST_PERMISSION_LOCATION = 10004;

     /** google登录 **/
     public static final int RC_SIGN_IN = 10005;

    /** 分享类型为文字 **/
    public static final int SHARE_TYPE_TEXT = 0x01;

    /** 分享类型为图片 **/
    public static final int SHARE_TYPE_IMAGE = 0x02;
}
