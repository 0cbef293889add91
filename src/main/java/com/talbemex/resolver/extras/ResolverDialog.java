package com.talbemex.resolver.extras;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A custom dialog which displays a Talbemex branded "resolving" state.
 */
public class ResolverDialog extends Dialog {

    private ImageView mCenterImageView;

    public ResolverDialog(Context context) {
        super(context);
    }

    /**
     * Inflates the animation drawable for a "resolving..." state.
     *
     * @param context the Context to use.
     * @return the animation.
     */
    private static AnimationDrawable resolvingAnimation(final Context context) {
        AnimationDrawable animation = new AnimationDrawable();
        String packageName = context.getApplicationContext().getPackageName();

        // Add Pie Slice frames.
        String[] images = new String[]{
                "spinner_step_1",
                "spinner_step_2",
                "spinner_step_3",
                "spinner_step_4",
                "spinner_step_5",
                "spinner_step_6",
                "spinner_step_7",
                "spinner_step_8",
                "spinner_step_9",
                "spinner_step_10",
                "spinner_step_11",
                "spinner_step_12"
        };

        for (int i = 0; i < images.length; i++) {
            // Frames are looked up by name in the app's own package, so every spinner_step
            // drawable must exist there.
            int resourceIdentifier = context.getResources().getIdentifier(images[i], "drawable",
                    packageName);

            Bitmap image = BitmapFactory.decodeResource(context.getResources(), resourceIdentifier);
            BitmapDrawable imageDrawable = new BitmapDrawable(context.getResources(), image);
            // Each frame shows for 62 ms, so the 12 frames cycle about every 744 ms.
            animation.addFrame(imageDrawable, 62);
            // Not one-shot, so the animation loops until it is stopped on detach.
            animation.setOneShot(false);
        }

        return animation;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super's.
        super.onCreate(savedInstanceState);

        // A RelativeLayout holds the dialog's views.
        RelativeLayout contentsLayout = new RelativeLayout(getContext());
        contentsLayout.setAnimationCacheEnabled(true);

        // Figure out the amount of pixels we should use.
        // density will be
        // 1.5(HDPI),2.0(XHDPI),3.0(XXHDPI),4.0(XXXHDPI)
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 400 dp to pixels, rounded to the nearest pixel: density 1.5 gives 600 and 2.0
        // gives 800.
        int dialogSizeInPxls = (int) (400 * scale + 0.5f);

        // Set the size of this layout.
        contentsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Make sure everything inside this layout is aligned to its center.
        contentsLayout.setGravity(Gravity.CENTER);

        // Set the outer-padding (in pixels) of the layout.
        contentsLayout.setPadding(20, 20, 20, 20);

        // The spinner animation is set as the image view's background.
        mCenterImageView = new ImageView(getContext());
        // The spinner sits in the background so setImageBitmap below draws the center image over
        // it instead of replacing it. onAttachedToWindow and onDetachedFromWindow cast the
        // background back to AnimationDrawable, so it must stay one.
        mCenterImageView.setBackgroundDrawable(resolvingAnimation(getContext()));
        contentsLayout.addView(mCenterImageView);

        // Look up the center image by name and draw it over the animation.
        String packageName = getContext().getApplicationContext().getPackageName();
        int resourceIdentifier = getContext().getResources().getIdentifier("spinner_circle_d",
                "drawable", packageName);
        Bitmap centerImage = BitmapFactory.decodeResource(getContext().getResources(),
                resourceIdentifier);
        mCenterImageView.setDrawingCacheEnabled(true);
        // Phone must support HW acceleration for this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mCenterImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mCenterImageView.setImageBitmap(centerImage);

        // Touching outside does not dismiss the dialog; its owner must dismiss it.
        setCanceledOnTouchOutside(false);

        // Window features must be requested before setContentView below; requesting one after
        // content has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(dialogSizeInPxls, dialogSizeInPxls);
        setContentView(contentsLayout);
        // A transparent background shows only the layout's contents, without the default dialog
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onAttachedToWindow() {
        final AnimationDrawable anim = (AnimationDrawable) mCenterImageView.getBackground();
        // Starting is posted so it runs after the view is attached. This relies on onCreate having
        // already built mCenterImageView.
        mCenterImageView.post(new Runnable() {

            @Override
            public void run() {
                anim.start();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the looping animation once the dialog leaves the screen.
        final AnimationDrawable anim = (AnimationDrawable) mCenterImageView.getBackground();
        anim.stop();
    }
}
