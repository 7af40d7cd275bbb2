/*
 * Bridges a Unity game on Android to the AppLog analytics SDK: Init starts AppLog and reports back
 * to Unity, and logEvent forwards events.
 */
package com.sdk.rangersproxy;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKRangersPrxoy {
    /**
     * Static, so all instances share the Unity target set by the most recently constructed proxy.
     */
    private static String mUnityObjName;
    private static String mMethodName;

    public SDKRangersPrxoy(String unityObjName, String methodName){
        mUnityObjName = unityObjName;
        mMethodName = methodName;
    }


    public void Init(Context context, String appId, String channel) {

        InitConfig config = new InitConfig(appId,channel);
        config.setUriConfig(0);
        config.setEnablePlay(true);
        AppLog.setEnableLog(true);  //启动控台日志
        AppLog.init(context, config);

        sendToUnity("SDKRangersPrxoy.Init appID="+appId+"  channel="+channel);

    }

    public void logEvent(String eventName, Object value){

        JSONObject paramObj = new JSONObject();
        try {
            // If put throws, for example on a NaN double, the event is still sent with empty
            // parameters.
            paramObj.put(eventName, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.onEventV3(eventName,paramObj);
    }


    public void sendToUnity(String message) {
        // Calls the Unity method named at construction, with message as its only string argument.
        UnityPlayer.UnitySendMessage(mUnityObjName,mMethodName,message);
    }
}
