package com.rendano.appcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.rendano.appcoin.server.AppCoinServer;
import com.sun.net.httpserver.HttpServer;
import com.talbemex.watermark.TalbemexActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppCoinTest implements AppCoinInterface {
    private AppCoinServer server;
    private AppCoin appCoin;
    private final List<Object> answers = new ArrayList<Object>();

    @Override
    public void appCoinIsAvailable(Boolean yes) {
        answers.add(yes);
    }

    @Override
    public void appCoinDidReturn(Boolean validated, JSONObject data) {
        answers.add(validated);
        answers.add(data);
    }

    @Before
    public void setUp() throws Exception {
        server = new AppCoinServer(80);
        AppCoin.cameraViewID = 9001;
        AppCoin.payoffViewID = 9002;
        AppCoin.talbemexLayoutID = 9003;
        appCoin = new AppCoin();
        appCoin.setApplicationContext(Robolectric.setupActivity(Activity.class).getApplicationContext());
        appCoin.delegate = this;
        appCoin.clientId = "demo-client";
    }

    @After
    public void tearDown() {
        server.stop();
        TalbemexActivity.screenOrientationHasBeenSetExternally = false;
    }

    private void awaitAnswers(int count) throws InterruptedException {
        UnityRun.idleUntil(() -> answers.size() >= count);
    }

    private TalbemexActivity scan(String payload) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        appCoin.presentWatermarkCaptureActivity(host);
        TalbemexActivity capture = UnityRun.openCapture(host);
        UnityRun.showCode(UnityRun.createSurface(capture), payload);
        return capture;
    }

    @Test
    public void availabilityFollowsTheClientsFlag() throws Exception {
        for (String client : new String[] { "demo-client", "paused-client", "nobody" }) {
            appCoin.clientId = client;
            appCoin.isAvailable();
            awaitAnswers(answers.size() + 1);
        }
        server.stop();
        appCoin.isAvailable();
        awaitAnswers(4);
        assertEquals(List.of(true, false, false, false), answers);
    }

    @Test
    public void scannedCodeIsValidatedOnce() throws Exception {
        TalbemexActivity capture = scan("1001");
        assertTrue(capture.isFinishing());
        awaitAnswers(2);
        assertEquals(true, answers.get(0));
        JSONObject data = (JSONObject) answers.get(1);
        assertEquals("AC-1001", data.getString("code"));
        assertEquals("Android", data.getString("platform"));
        assertEquals("Phone", data.getString("device_type"));

        scan("1001");
        awaitAnswers(4);
        assertEquals(false, answers.get(2));
    }

    @Test
    public void payoffWithoutCodeOrCutResultFails() throws Exception {
        appCoin.displayPayoff(true, "no code");
        awaitAnswers(2);
        server.stop();
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        cut.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", "http://api.service.example/result");
            boolean post = exchange.getRequestMethod().equals("POST");
            // The result's body ends before the length that it declares.
            exchange.sendResponseHeaders(post ? 201 : 200, post ? -1 : 100);
            exchange.close();
        });
        cut.start();
        try {
            appCoin.displayPayoff(true, "code=AC-1001");
            awaitAnswers(4);
        } finally {
            cut.stop(0);
        }
        assertEquals(Arrays.asList(false, null, false, null), answers);
    }

    @Test
    public void unknownCodeFailsWithoutPosting() throws Exception {
        List<Runnable> posts = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(posts::add);
        TalbemexActivity capture = scan("9999");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
        assertEquals(Arrays.asList(false, null), answers);
        assertTrue(posts.isEmpty());
    }

    @Test
    public void unityGetsTheAnswersAndSuppliesItsOrientation() throws Exception {
        AppCoinUnityActivity unity = UnityRun.startUnity();
        unity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppCoinUnityActivity.sInitializeWithClientID(new String[] { "demo-client" });
        UnityRun.idleUntil(() -> !ShadowLog.getLogsForTag("App coin is available?").isEmpty());
        assertEquals("Yes/No: true", ShadowLog.getLogsForTag("App coin is available?").get(0).msg);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, TalbemexActivity.screenOrientation);

        unity.appCoinDidReturn(true, null);
        unity.appCoinDidReturn(false, null);
        assertEquals("AppCoinManager.OnValidationSucceeded()", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("AppCoinManager.OnValidationFailed()", ShadowLog.getLogsForTag("Unity").get(1).msg);
    }
}
