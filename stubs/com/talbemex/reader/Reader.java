/*
 * Stand-in for the watermark reader library. It reads a QR code, through ZXing, where the real
 * library reads a watermark: the code's text becomes the payload.
 */
package com.talbemex.reader;

import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

public class Reader {

    /** Reads an NV21 preview frame; only its luminance plane, the first width * height bytes, is used. */
    public WatermarkReadResult readImageSynchronous(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            return new WatermarkReadResult(new Payload(text));
        } catch (ReaderException e) {
            return new WatermarkReadResult(null);
        }
    }

    /** Sets the largest supported preview size and the best supported focus mode, continuous first. */
    public static Camera.Parameters getBestCameraParameters(Camera.Parameters parameters) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || size.width * size.height > best.width * best.height) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> modes = parameters.getSupportedFocusModes();
        for (String mode : new String[] { Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO }) {
            if (modes != null && modes.contains(mode)) {
                parameters.setFocusMode(mode);
                break;
            }
        }
        return parameters;
    }
}
