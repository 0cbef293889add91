package com.talbemex.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.rendano.appcoin.AppCoinUnityActivity;
import com.rendano.appcoin.UnityRun;
import com.talbemex.resolver.RichPayoffView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalbemexActivityTest {
    private final List<String> payoffs = new ArrayList<String>();
    private TalbemexActivity capture;
    private Camera camera;

    @After
    public void tearDown() {
        TalbemexActivity.screenOrientationHasBeenSetExternally = false;
    }

    private void open() {
        Activity host = Robolectric.setupActivity(Activity.class);
        Bundle ids = new Bundle();
        ids.putInt("talbemexLayoutID", 9003);
        ids.putInt("cameraViewID", 9001);
        ids.putInt("payoffViewID", 9002);
        TalbemexActivity.launchTalbemexAcitivity(host, (found, payoff) -> payoffs.add(found + " " + payoff), ids);
        capture = UnityRun.openCapture(host);
        camera = UnityRun.createSurface(capture);
    }

    private RichPayoffView render() throws Exception {
        open();
        UnityRun.showCode(camera, "2001");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resolved Rich Payoff", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return capture.findViewById(9002);
    }

    @Test
    public void captureScreenShowsTheCameraAndCloses() {
        AppCoinUnityActivity unity = UnityRun.startUnity();
        unity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppCoinUnityActivity.sInitializeWithClientID("demo-client");
        AppCoinUnityActivity.sPresentWatermarkCaptureActivity();
        Intent intent = shadowOf(unity).peekNextStartedActivity();
        assertEquals(9001, intent.getIntExtra("cameraViewID", 0));
        assertEquals(9002, intent.getIntExtra("payoffViewID", 0));
        assertEquals(9003, intent.getIntExtra("talbemexLayoutID", 0));

        capture = UnityRun.openCapture(unity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, capture.getRequestedOrientation());
        assertNotNull(capture.findViewById(10000).getBackground());
        camera = UnityRun.createSurface(capture);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        capture.findViewById(10001).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void richPayoffRendersAndBackUnloadsIt() throws Exception {
        RichPayoffView view = render();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Coffee voucher"));

        capture.onBackPressed();
        assertEquals("", shadowOf(view).getLastLoadedUrl());
        assertFalse(capture.isFinishing());
        capture.onBackPressed();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void templateErrorAndCancelResumeReading() throws Exception {
        open();
        UnityRun.showCode(camera, "2002");
        UnityRun.showCode(camera, "2001");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UnityRun.showCode(camera, "1001");
        assertEquals(List.of("true code=AC-1001"), payoffs);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void pageActionsReportTheirTokenAndOpenTheIntent() throws Exception {
        RichPayoffView.PageActions page = (RichPayoffView.PageActions) shadowOf(render()).getJavascriptInterface("payoff");
        page.email("shop@example.com", "Voucher", "My voucher", "rich-email");
        Intent email = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("shop@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("My voucher", email.getStringExtra(Intent.EXTRA_TEXT));

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1.5);
        here.setLongitude(-2.25);
        LocationManager locations = (LocationManager) capture.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        page.nearest("geo:0,0?q=coffee", "bogus");
        assertEquals("geo:0,0?q=coffee&near=1.5,-2.25", shadowOf(capture).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("TalbemexSDKSample");
        assertTrue(reports.stream().anyMatch(r -> r.msg.equals("reportAction successful for: rich-email")));
        assertTrue(reports.stream().anyMatch(r -> r.msg.equals("reportAction failed for: bogus status code: 404")));
    }
}
