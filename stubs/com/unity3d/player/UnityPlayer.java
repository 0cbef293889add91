/*
 * Stand-in for the Unity engine's UnityPlayer. The engine would deliver the message to the game
 * object's script; here it is logged under the tag "Unity" so that a run can see it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
