/*
 * Stand-in for the Unity engine's player activity, which the Unity game's Android build supplies.
 * It is a plain Activity here, so that AppCoinUnityActivity can run without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's own UnityPlayerActivity, which creates the player view and passes
 * lifecycle events to the engine.
 */
public class UnityPlayerActivity extends Activity {
}
