/*
 * Passes queued autofocus messages back to the view, which calls doAutoFocus again and so keeps a
 * repeating focus cycle going.
 */
package com.talbemex.watermark;

import android.os.Handler;
import android.os.Message;

public class FocusHandler extends Handler {

	private TalbemexSurfaceView mView;
	public static int autoFocusMessageID;
	
	public FocusHandler(TalbemexSurfaceView mV) {
		mView = mV;
	}
	
	public void handleMessage (Message msg) {
		if(msg.what == autoFocusMessageID) {
			mView.doAutoFocus();
		}
		super.handleMessage(msg);
	}
}
