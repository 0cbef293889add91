package com.talbemex.resolver.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rendano.appcoin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolverDialogTest {

    @Test
    public void spinnerLoopsOverTwelveFramesAroundTheCircle() {
        ResolverDialog dialog = new ResolverDialog(Robolectric.setupActivity(Activity.class));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup contents = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ImageView center = (ImageView) contents.getChildAt(0);
        assertEquals(R.drawable.spinner_circle_d,
                shadowOf(((BitmapDrawable) center.getDrawable()).getBitmap()).getCreatedFromResId());

        AnimationDrawable spinner = (AnimationDrawable) center.getBackground();
        int[] frames = { R.drawable.spinner_step_1, R.drawable.spinner_step_2, R.drawable.spinner_step_3,
                R.drawable.spinner_step_4, R.drawable.spinner_step_5, R.drawable.spinner_step_6,
                R.drawable.spinner_step_7, R.drawable.spinner_step_8, R.drawable.spinner_step_9,
                R.drawable.spinner_step_10, R.drawable.spinner_step_11, R.drawable.spinner_step_12 };
        assertEquals(frames.length, spinner.getNumberOfFrames());
        for (int i = 0; i < frames.length; i++) {
            assertEquals(frames[i], shadowOf(((BitmapDrawable) spinner.getFrame(i)).getBitmap()).getCreatedFromResId());
        }
        assertFalse(spinner.isOneShot());
        assertTrue(spinner.isRunning());

        dialog.dismiss();
        assertFalse(spinner.isRunning());
    }
}
