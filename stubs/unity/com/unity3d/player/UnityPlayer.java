/*
 * Unlike Unity, no game object or method is looked up here, so any names are accepted.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project).
 * Only the member the wrapper calls; it logs the message under the tag "Unity" instead of
 * sending it to a game object. Compiled with the main code, kept out of the packaged jar.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
