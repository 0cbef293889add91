package com.talbemex.watermark;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.talbemex.reader.Reader;
import com.talbemex.reader.WatermarkReadResult;
import com.talbemex.resolver.ResolverService;

import java.io.IOException;

/**
 * Shows the back camera preview, runs each frame through the Reader while reading, and passes a
 * found payload to the listener and then the resolver.
 */
public class TalbemexSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private enum ReadState {
		Initializing, Reading, Resolving
	}

	private String TAG = "TalbemexSurfaceView";
	private Reader mTalbemexReader = null;
	private ResolverService mTalbemexResolver;
	private OnWatermarkReadListener mWatermarkReadListener = null;
	private Camera mCamera = null;
	private SurfaceHolder mHolder = null;
	private Camera.Size mPreviewSize;
	private Handler mFocusHandler;
	/**
	 * Only used when the camera lacks continuous focus; each autofocus completion waits this long
	 * before the next one starts.
	 */
	private long mAutoFocusSleep = 1500; // Number of milliseconds between autoFocus calls
	/**
	 * FocusHandler compares against its own static autoFocusMessageID, so the focus loop runs only
	 * while both fields hold the same value.
	 */
	public static int autoFocusMessageID;
	private boolean mCameraHasContinousMode = false;

	// Signal handlers
	// Used only when the camera is not in a
	// continuous autofocus mode
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Call autoFocus again in x milliseconds.
			Message msg = Message.obtain(mFocusHandler, autoFocusMessageID);
			// This reschedules whether or not focus succeeded, so the loop continues until
			// killCamera removes the pending message.
			mFocusHandler.sendMessageDelayed(msg, mAutoFocusSleep);
		}
	};

	// Interfaces
	public interface OnWatermarkReadListener {
		public void onWatermarkRead(WatermarkReadResult result);
	}

	private Context realContext;
	/**
	 * Frames are ignored until the state becomes Reading, and after a find they stay ignored until
	 * setReadingState is called.
	 */
	private ReadState mState = ReadState.Initializing;

	public TalbemexSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		realContext = context;

		// SurfaceHolder stuff
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Init Talbemex Reader
		mTalbemexReader = new Reader();
	}

	public TalbemexSurfaceView(Context context) {
		super(context);

		realContext = context;

		// SurfaceHolder stuff
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Init Talbemex Reader
		mTalbemexReader = new Reader();
	}

	public void setResolver(ResolverService resolver) {
		mTalbemexResolver = resolver;
	}

	// Set the state to reading -- starting reads.
	public void setReadingState() {
		mState = ReadState.Reading;
	}

	/* Check all available cameras and return the back camera */
	private int getPreferredCamera() {

		// Falls back to camera 0 when there is only one camera or none faces back.
		int camid = 0;
		if (Camera.getNumberOfCameras() > 1) {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo camInf = new Camera.CameraInfo();
				Camera.getCameraInfo(i, camInf);
				if (camInf.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					camid = i;
					break;
				}
			}
		}

		return camid;
	}

	/***********************
	 * Surface Methods
	 ***********************/

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If open fails, mCamera stays null and surfaceChanged skips all camera setup.
			mCamera = Camera.open(getPreferredCamera());
		} catch (RuntimeException e) {
			Log.e(TAG, "failed to connect Camera", e);
		}
		mFocusHandler = new FocusHandler(this);

	}

	private void updateSurfaceSize(int previewSizeWidth, int previewSizeHeight) {
		WindowManager wm = (WindowManager) realContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = new Point();

		// Display.getSize only exists on API level 13 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(screenSize);
		} else {
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}

		int newWidth = 0;
		int newHeight = 0;
		// For a 640x480 preview the ratio is 1.333, so a 720-wide portrait screen gets a 720x960
		// surface.
		float cameraPreviewRatio = (float) previewSizeWidth
				/ previewSizeHeight;

		if (screenSize.y > screenSize.x) {
			newWidth = screenSize.x;
			newHeight = (int) (newWidth * cameraPreviewRatio);
		} else {
			newHeight = screenSize.y;
			newWidth = (int) (newHeight * cameraPreviewRatio);
		}

		getHolder().setFixedSize(newWidth, newHeight);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Get size support, camera configuration
		if (mCamera != null) {
			// Setup camera
			Camera.Parameters parameters = Reader
					.getBestCameraParameters(mCamera.getParameters());

			// Set the parameters to the camera
			mCamera.setParameters(parameters);

			// Sizes the surface from what the camera reports after setParameters, not from the
			// requested parameters.
			updateSurfaceSize(mCamera.getParameters().getPreviewSize().width,
					mCamera.getParameters().getPreviewSize().height);

			// Portrait orientation unless landscape was set externally
			try {
				// The display angle is 0 only when the orientation was set externally and is
				// landscape.
				int angle = 90;
				if (TalbemexActivity.screenOrientationHasBeenSetExternally)
					if (TalbemexActivity.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
						angle = 0;
				mCamera.setDisplayOrientation(angle);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			// Preview stuff
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Cache some camera stuff
			mPreviewSize = parameters.getPreviewSize();

			// Start our preview
			mCamera.startPreview();
			mCamera.setPreviewCallback(mPreviewFrames);

			// This must come before doAutoFocus, which skips the manual focus loop for continuous
			// modes.
			mCameraHasContinousMode = hasContinousMode(mCamera);
			doAutoFocus();
		}

		// This is set even without a camera, so a later camera gets read at once; after a find,
		// reading waits for setReadingState.
		if (mState == ReadState.Initializing)
			mState = ReadState.Reading;
	}

	private boolean hasContinousMode(Camera camera) {
		if (camera != null) {
			Camera.Parameters currentParameters = camera.getParameters();
			String oldFocusMode = currentParameters.getFocusMode();
			// Any mode except "auto" counts as continuous, and a null mode does not.
			if (oldFocusMode != null && !oldFocusMode.equals("auto"))
				return true;
		}
		return false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		killCamera();
	}

	// Release camera
	public void killCamera() {
		if (mCamera != null) {
			// Pending focus messages are removed before release, and mCamera is nulled, so a late
			// doAutoFocus does nothing.
			mCamera.setPreviewCallbackWithBuffer(null);

			if (mFocusHandler != null)
				mFocusHandler.removeMessages(autoFocusMessageID);
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

	}

	// Do the autofocus on the camera
	// and sleep till the next autofocus
	public void doAutoFocus() {
		if (mCamera != null && !mCameraHasContinousMode) {
			mCamera.autoFocus(mAutoFocusCallback);
		}
	}

	// Listener that receives the watermark read results
	public void setWatermarkReadListener(OnWatermarkReadListener mWListener) {
		mWatermarkReadListener = mWListener;
	}

	// Watermark reads
	// Camera Callback -- IMPORTANT STUFF
	final Camera.PreviewCallback mPreviewFrames = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// mPreviewSize is set before this callback is installed, so it is never null here.
			if (mState == ReadState.Reading) {
				// Do read
				WatermarkReadResult wm = mTalbemexReader
						.readImageSynchronous(data, mPreviewSize.width,
								mPreviewSize.height);

				// Return data
				if (wm.getWatermarkFound()) {
					// Stop doing reads
					// and send it to the resolver.
					Log.i(TAG, "Watermark Found!");

					if (mWatermarkReadListener != null) {
						mWatermarkReadListener.onWatermarkRead(wm);
					}

					// There is no null check, so setResolver must be called before any watermark
					// is found.
					mTalbemexResolver.resolve(wm.getPayload());

					mState = ReadState.Resolving;
				}
			}
		}
	};

}
