/*
 * String message types that tag what native code sends to the C# side, and the integer status
 * codes sent with them. Sign-in and upload codes both use 200 and 201, so a code only has meaning
 * together with its type.
 */
package com.solvovan.playpinoy.interactive;

public class InteractiveConst {

    //本地传递给service的消息类型
    public static final String oss_msg_type = "oss_msg";
    public static final String google_signin_type = "google_login";
    public static final String oss_voice_type = "oss_voice";

    ///接收本地提供的消息数据
    //google login状态
    public static final int google_signin_success = 200;
    public static final int google_signin_fail = 201;


    //oss声音状态回调
    public static final int oss_state_successful = 200;
    public static final int oss_state_start = 201;
    public static final int oss_state_fail = 202;
    public static final int oss_state_cancel = 203;
    public static final int oss_state_progress = 204;
    
    //回调修改头像
    public static final int oss_state_change_image = 300;
}
