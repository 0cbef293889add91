/*
 * Unity host activity that creates one AppCoin, makes itself that object's delegate, and exposes
 * static entry points so Unity scripts can start the availability check and the watermark capture.
 * Validation outcomes are forwarded as messages to the Unity object AppCoinManager, while
 * availability is only logged.
 */
package com.rendano.appcoin;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.talbemex.watermark.TalbemexActivity;
import com.talbemex.watermark.TalbemexSurfaceView;
import com.talbemex.watermark.FocusHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class AppCoinUnityActivity extends UnityPlayerActivity implements AppCoinInterface {
    /**
     * Set in onCreate; the static entry points dereference it, so they work only after this
     * activity has been created.
     */
    private static AppCoinUnityActivity self;
    public AppCoin appCoin;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        self = this;
        appCoin = new AppCoin();
        appCoin.setApplicationContext(getApplicationContext());
        appCoin.delegate = this;
        // The static view and message IDs are assigned before super.onCreate and apply to every
        // AppCoin, since the fields are static.
        AppCoin.cameraViewID = 9001;
        AppCoin.payoffViewID = 9002;
        AppCoin.talbemexLayoutID = 9003;
        TalbemexSurfaceView.autoFocusMessageID = 9004;
        FocusHandler.autoFocusMessageID = 9004;
        super.onCreate(savedInstanceState);

        // Hide the action bar on versions that have one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    public void initializeWithClientID(final String clientId) {
        // The orientation is read on the calling thread, then applied on the UI thread together
        // with the client id, where isAvailable creates and runs its AsyncTask.
        final int orientation = getRequestedOrientation();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TalbemexActivity.supplyScreenOrientation(orientation);
                appCoin.clientId = clientId;
                appCoin.isAvailable();
            }
        });
    }

    public static void sInitializeWithClientID(String clientId) {
        self.initializeWithClientID(clientId);
    }

    /**
     * Reads only element 0, so the array needs at least one entry; any further entries are
     * ignored.
     */
    public static void sInitializeWithClientID(String[] clientId) {
        self.initializeWithClientID(clientId[0]);
    }

    public void presentWatermarkCaptureActivity() {
        appCoin.presentWatermarkCaptureActivity(this);
    }

    public static void sPresentWatermarkCaptureActivity() {
        self.presentWatermarkCaptureActivity();
    }

    @Override
    public void appCoinDidReturn(Boolean validated, JSONObject data) {
        // The JSON data is not passed on: Unity gets only the method name and an empty string.
        if (validated) {
            Log.d("AppCoin", "Validated.");
            UnityPlayer.UnitySendMessage("AppCoinManager", "OnValidationSucceeded", "");
        } else {
            Log.d("AppCoin", "Failed to validate.");
            UnityPlayer.UnitySendMessage("AppCoinManager", "OnValidationFailed", "");
        }
    }

    @Override
    public void appCoinIsAvailable(Boolean available) {
        Log.i("App coin is available?", "Yes/No: " + available);
        available.booleanValue();
    }
}
