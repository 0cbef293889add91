package com.rendano.appcoin;

import com.rendano.appcoin.server.AppCoinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part as its script would, and prints what Unity receives.
 * Client id and payload come from -Dappcoin.client and -Dappcoin.payload.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        String clientId = System.getProperty("appcoin.client", "demo-client");
        String payload = System.getProperty("appcoin.payload", "1001");
        AppCoinServer server = new AppCoinServer(80);
        try {
            AppCoinUnityActivity unity = UnityRun.startUnity();
            AppCoinUnityActivity.sInitializeWithClientID(clientId);
            UnityRun.idleUntil(() -> !ShadowLog.getLogsForTag("App coin is available?").isEmpty());
            System.out.println("Client " + clientId + ": "
                    + ShadowLog.getLogsForTag("App coin is available?").get(0).msg);

            AppCoinUnityActivity.sPresentWatermarkCaptureActivity();
            UnityRun.showCode(UnityRun.createSurface(UnityRun.openCapture(unity)), payload);
            UnityRun.idleUntil(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                System.out.println("Payload " + payload + ": UnitySendMessage " + item.msg);
            }
        } finally {
            server.stop();
        }
    }
}
