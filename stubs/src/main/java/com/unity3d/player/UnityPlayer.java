// Stand-in for the Unity engine (a host program, not rebuilt here): a message sent to a game
// object's script is written to the log, tag "Unity", as the engine would deliver it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
