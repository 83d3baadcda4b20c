package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which hosts this plug-in and can't be had here. It keeps the one
 * member the plug-in calls and logs each message that the game would hear (tag UnityPlayer).
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
