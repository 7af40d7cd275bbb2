/*
 * Reads the device's advertising identifier through the identifier SDK and forwards it to a Unity
 * object. It also returns the IMEI on request. Init must run before GetOAID, because it stores the
 * Unity target names in static fields that the asynchronous callback later reads through
 * SendToUnity.
 */
package com.sdk.oaidgetter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class OAIDGetter {

    /**
     * Static, so the target set by the latest Init call on any instance is shared by all
     * instances.
     */
    private static String mUnityObjName;
    private static String mMethodName;

    public void Init(Context ctx, String unityObjName, String methodName){
        try{
            mUnityObjName = unityObjName;
            mMethodName = methodName;
            JLibrary.InitEntry(ctx);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void GetOAID(Context ctx){
        // The identifier arrives later in OnSupport, so this method returns nothing.
        MdidSdkHelper.InitSdk(ctx,true,new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                // With a null supplier Unity receives no message at all.
                if(idSupplier == null)
                    return;

                SendToUnity(idSupplier.getOAID());
            }
        });
    }

    @SuppressLint("MissingPermission")
    public String GetIMEICode(Context context) {
        // Stays empty when permission is missing or the lookup throws.
        String imeiCode = "";
        try {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {

                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE); // 取出IMEI

                // Below API 26 getDeviceId is called directly.
                if (Build.VERSION.SDK_INT < 26) {
                    imeiCode = tm.getDeviceId();
                } else {
                    // getImei is looked up by reflection on newer API levels
                    Method method = tm.getClass().getMethod("getImei");
                    imeiCode = (String) method.invoke(tm);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.v("Unity","=========================GetIMEICODE================"+imeiCode);
        return imeiCode;
    }

    private void SendToUnity(String message){
        // Both names are null if Init was never called.
        UnityPlayer.UnitySendMessage(mUnityObjName, mMethodName, message);
    }
}
