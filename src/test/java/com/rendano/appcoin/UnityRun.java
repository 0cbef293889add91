package com.rendano.appcoin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.resolver.ResolverService;
import com.talbemex.watermark.TalbemexActivity;
import com.talbemex.watermark.TalbemexSurfaceView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does, under Robolectric, what Unity, Android and the device do around the library: starts the
 * player activity, binds the resolver service, creates the camera surface and shows it a code.
 */
public class UnityRun {

    public static AppCoinUnityActivity startUnity() {
        return Robolectric.buildActivity(AppCoinUnityActivity.class).setup().get();
    }

    /** Opens the TalbemexActivity that the source started, with ResolverService bound to it. */
    public static TalbemexActivity openCapture(Activity source) {
        Intent intent = shadowOf(source).getNextStartedActivity();
        IBinder binder = Robolectric.setupService(ResolverService.class).onBind(intent);
        shadowOf(source.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(source, ResolverService.class), binder);
        return Robolectric.buildActivity(TalbemexActivity.class, intent).setup().get();
    }

    /** Creates the camera surface and returns the camera that it opened. */
    public static Camera createSurface(TalbemexActivity capture) {
        TalbemexSurfaceView view = capture.findViewById(capture.getIntent().getIntExtra("cameraViewID", 0));
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 640, 480);
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /** Feeds the camera one NV21 preview frame that shows a QR code of the text. */
    public static void showCode(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[y * size.width + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for the answers that come from background tasks. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
