/*
 * A single shared bridge from Java to Unity C#: every message goes through UnitySendMessage to one
 * named game object. It is sent either as a JSON envelope of type, code and data to a fixed
 * callback, or as a raw string to a named function. The target object can be changed at runtime,
 * and location permission results are passed on from here.
 */
package com.solvovan.playpinoy.interactive;

import com.solvovan.playpinoy.common.CommonConst;
import com.solvovan.playpinoy.utils.LocationUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class InteractiveManager {


    //公共发送消息数据:
    private String MsgType = "msg_type";
    private String MsgCode = "msg_code";
    private String MsgData = "msg_data";

    private  String UnityGameObjectName = "Main Camera"; //C#中需要接收消息的物体名
    private String UnityFunctionName = "OnNativeMsgCallback"; //C#中接收消息的物体的脚本中的回调函数

    private static InteractiveManager Instance;

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static InteractiveManager GetInstance()
    {
        if(Instance == null)
            Instance = new InteractiveManager();
        return Instance;
    }

    /**
     * Affects every later send, including those from OssService and BaseGooglePay, since both go
     * through GetInstance.
     */
    public void SetCallbackGameObject(String goname){
        UnityGameObjectName = goname;
    }

     //发送数据给C# 这里构造成json以传递数据
    public  void JavaCallCsharp(String type, String msg_code, String msg_data)
    {
        try {
            JSONObject jsonobj = new JSONObject();
            jsonobj.put(MsgType, type);
            jsonobj.put(MsgCode, msg_code);
            jsonobj.put(MsgData, msg_data);
            //最终发送
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, jsonobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the JSON envelope and the fixed callback name, so msg_data reaches the named C#
     * function as is.
     */
    public  void JavaCallCsharp(String functionname, String msg_data)
    {
        UnityPlayer.UnitySendMessage(UnityGameObjectName, functionname, msg_data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Permission results go to LocationUtil only for the location request. All other codes are
        // ignored.
        if (requestCode == CommonConst.REQUEST_PERMISSION_LOCATION)LocationUtil.GetInstance().onRequestPermissionsResult(permissions,grantResults);
    }


}
