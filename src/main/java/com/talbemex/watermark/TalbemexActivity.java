package com.talbemex.watermark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talbemex.discover.utils.TalbemexUser;
import com.talbemex.reader.Payload;
import com.talbemex.reader.WatermarkReadResult;
import com.talbemex.resolver.ResolveResult;
import com.talbemex.resolver.ResolverService;
import com.talbemex.resolver.RichPayoffActionListener;
import com.talbemex.resolver.RichPayoffView;
import com.talbemex.resolver.extras.ResolverDialog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen camera screen: reads watermarks through TalbemexSurfaceView, resolves them with the
 * bound ResolverService and hands results to the delegate, finishing itself when one is set.
 */
public class TalbemexActivity extends Activity {

  //Use these statics to force a screen orientation of your choice.
  public static boolean screenOrientationHasBeenSetExternally = false;
  public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  /** Supply the desired screen orientation via this static method */
  public static void supplyScreenOrientation(int orientation) {
     // These statics outlive the activity, so once set, the orientation applies to every later
     // launch; onCreate applies it only when this flag is set.
     screenOrientationHasBeenSetExternally = true;
     screenOrientation = orientation;
  }

  /** A reference to the calling Activity that launches TalbemexActivity */
  public TalbemexWatermarkInterface delegate;

  /** This static is set by the launchTalbemexActivity to
   * set the delegate in this class upon instantiation
   */
  private static TalbemexWatermarkInterface passedDelegate;

  /**
   * Call this method to launch the TalbemexActivy
   * @param  pContext   The context from the calling Activity
   * @param  pDelegate  The calling Activity that implements TalbemexWatermarkInterface.java
   * @param  pBundle    A bundle with integer resources from the XML layout file
   */
  public static void launchTalbemexAcitivity(Context pContext, TalbemexWatermarkInterface pDelegate, Bundle pBundle)
  {
    Log.d("TalbemexActivity", ".launchTalbemexActivity() : attempt to launch...");
    // An object cannot travel in an Intent, so the delegate goes through this static. onCreate
    // moves it into the instance field and clears it, so each launch uses it once and a recreated
    // activity has no delegate.
    passedDelegate = pDelegate;
    Intent intent = new Intent( pContext, TalbemexActivity.class);

    // pass extras
    if( pBundle != null)
    {
      // Without a bundle these extras are absent and onCreate falls back to 0 for all three ids.
      intent.putExtra("talbemexLayoutID", pBundle.getInt("talbemexLayoutID"));
      intent.putExtra("cameraViewID", pBundle.getInt("cameraViewID"));
      intent.putExtra("payoffViewID", pBundle.getInt("payoffViewID"));
    }

    pContext.startActivity(intent);
  }

  private boolean mRichPayoffRendered = false;

  private String TAG = "TalbemexSDKSample";

  private TalbemexSurfaceView mSurfaceView;
  private RichPayoffView mRichPayoffView;

  // Custom UI.
  private Dialog mResolveDialog = null;
  private ProgressDialog mProgressDialog = null;

  private ResolverService mResolver;

  private Context mContext;

  private int mainLayoutID;
  private int cameraViewID;
  private int payoffViewID;

  /**
   * This listener handles calling the Resolver service to resolve payloads. It
   * also manages UI events, so do not remove it.
   */
  private TalbemexSurfaceView.OnWatermarkReadListener mWatermarkReadListener = new TalbemexSurfaceView.OnWatermarkReadListener() {

    @Override
    public void onWatermarkRead(WatermarkReadResult wm) {
      // The spinner is shown first. Every outcome dismisses it through dismissProgressDialog, and
      // onUpdateResolveProgress swaps it for the progress dialog.
      mResolveDialog.show();
      mResolver.resolve(wm.getPayload());
    }
  };

  /**
   * This listener handles the Resolver's outcomes. Data you receive via these
   * callback methods might be important, so please handle them appropriately.
   */
  private ResolverService.OnResolvedListener mResolveListener = new ResolverService.OnResolvedListener() {

    @Override
    public void onUpdateResolveProgress(float progress) {
      Log.i(TAG, "Template download: " + progress);
      mResolveDialog.dismiss();
      mProgressDialog.show();
      // Fractional progress truncates, e.g. 42.9 shows as 42.
      mProgressDialog.setProgress((int) progress);
    }

    @Override
    public void onError(Payload payload) {
      dismissProgressDialog();
      // With a delegate, the error finishes this activity and reports displayPayoff(false, null);
      // without one it is only logged.
      if(TalbemexActivity.this.delegate != null)
      {
        dismissCapture();
        TalbemexActivity.this.delegate.displayPayoff(false, null);
      }
      else
      {
        Log.i(TAG, "Talbemex error: " + payload.getPayloadData());
      }

    }

    @Override
    public void onResolvedUnknown(final ResolveResult result) {
      // Acts only once onCreate has created the progress dialog; otherwise the result is dropped.
      if(mProgressDialog != null)
      {
        dismissProgressDialog();
        if(TalbemexActivity.this.delegate != null)
        {
          dismissCapture();
          TalbemexActivity.this.delegate.displayPayoff(false, null);
        }
        else
        {
          Log.i(TAG, "Resolved unknown: " + result.getPayload().getPayloadData());
        }
      }

    }

    @Override
    public void onResolvedWithPayoff(final ResolveResult result) {
      dismissProgressDialog();

      // Report the payoff's action.
      mResolver.reportAction(result.getStandardPayoff().getActionToken());

      // The action is reported before the activity finishes and the content is handed over.
      if(TalbemexActivity.this.delegate != null)
      {
        dismissCapture();
        TalbemexActivity.this.delegate.displayPayoff(true, result.getStandardPayoff().getContent());
      }
      else
      {
        Log.i(TAG, "Received payoff: " + result.getStandardPayoff().getContent());
      }

    }

    @Override
    public void onResolvedWithRichPayoff(final ResolveResult result) {
      dismissProgressDialog();

      // mContext is this activity, which an AlertDialog needs as its context.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
      alertDialog.setTitle("Resolved Rich Payoff")
          .setMessage("Payload: " + result.getPayload().getPayloadData() + "\nDescription: " + result.getRichPayoff().getDescription())
          .setPositiveButton("Render", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              // Either choice restarts watermark reading.
              mSurfaceView.setReadingState();
              mRichPayoffView.renderRichPayoff(result);
              // Makes the next back press unload the payoff instead of leaving.
              mRichPayoffRendered = true;
            }
          })
          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              mSurfaceView.setReadingState();
            }
          });

      AlertDialog alert = alertDialog.create();
      alert.show();
    }

    @Override
    public void onTemplateError(ResolveResult result) {
      dismissProgressDialog();
      // Not rendering anything, start watermark reading again.
      mSurfaceView.setReadingState();
      Log.i(TAG, "Got template error");
    }

  };

  /**
   * This listener provides visible feedback to a user's interaction with rich
   * payoff links. This demonstrates how to use the interface methods provided
   * by {@link RichPayoffActionListener}.
   */
  private RichPayoffActionListener mActionListener = new RichPayoffActionListener() {

    @Override
    public void onFAQAction() {
      // This provides a hook to do any specific logic if needed, otherwise the
      // RPV handles displaying of the FAQ view.
    }

    @Override
    public void onInvalidAction(ResolveResult result) {
      // This gives you access to any data that the payoff or the template sends
      // through the payload. Use this to catch any data you are expecting.
    }

    @Override
    public void onRedirectAction(ResolveResult result, String url, String actionToken) {
      // The list provides some examples of how to properly handle and report
      // actions.
      // Use the resolver to report any actions that the user performs.
      mResolver.reportAction(actionToken);

      // Handle a redirect action to open a web browser.
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      mContext.startActivity(i);
    }

    @Override
    public void onCallAction(ResolveResult result, String number, String actionToken) {
      mResolver.reportAction(actionToken);
      // Handle a call action to open the dialer and prepare the call.
      mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)));
    }

    @Override
    public void onMapAction(ResolveResult result, String url, String actionToken) {
      mResolver.reportAction(actionToken);
      // Open the geo-location search link.
      mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onCalendarAction(ResolveResult result, long startTime, long endTime, String title,
        String location, String description, String actionToken) {
      mResolver.reportAction(actionToken);
      // Handle a add to calendar action to open the calendar and load up a new
      // entry.
      Intent intent = new Intent(Intent.ACTION_EDIT);
      // These extra names match the calendar provider's insert extras; times are milliseconds
      // since the epoch.
      intent.setType("vnd.android.cursor.item/event");
      intent.putExtra("beginTime", startTime);
      intent.putExtra("allDay", false);
      intent.putExtra("endTime", endTime);
      intent.putExtra("title", title);
      intent.putExtra("eventLocation", location);
      intent.putExtra("description", description);
      mContext.startActivity(intent);
    }

    @Override
    public void onVideoAction(ResolveResult result, String url, String actionToken) {
      mResolver.reportAction(actionToken);
      // Open the video URL.
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      mContext.startActivity(i);
    }

    @Override
    public void onEmailAction(ResolveResult result, String to, String subject, String message,
        String actionToken) {
      mResolver.reportAction(actionToken);
      // Create the intent
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      // Set the email address, subject, and body text in the appropriate Intent
      // variables
      emailIntent.setType("plain/text");
      // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

      // If no app handles the send intent, the error is only logged here.
      try {
        mContext.startActivity(emailIntent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }


    @Override
    public void onShareAction(ResolveResult result, String message, String actionToken) {
      mResolver.reportAction(actionToken);
      // Start the Android share UI.
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
      // The chooser is always shown, even when a default share target exists.
      mContext.startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

    @Override
    public void onNearestAction(ResolveResult result, String url, String actionToken) {
      // Reported before the location check, so the action counts even when there is no last known
      // location and nothing is opened.
      mResolver.reportAction(actionToken);
      // Access the location services so that the current location can be
      // reported.
      LocationManager locManager = (LocationManager) mContext
          .getSystemService(Context.LOCATION_SERVICE);

      // Now load up the last known location.
      Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      // Make sure we got the location.
      if (location != null) {
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        StringBuilder uri = new StringBuilder(url);
        // The url must already carry a query string: "...?q=cafe" becomes
        // "...?q=cafe&near=1.5,-2.25".
        uri.append("&near=");
        uri.append(lat);
        uri.append(",");
        uri.append(lon);

        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
      }
    }

    @Override
    public void onRichPayoffInjected(ResolveResult result) {
    }
  };

  /**
   * Dismisses the progress dialog for template downloading and the resolving
   * dialog.
   */
  private void dismissProgressDialog() {
    // Dismissing a dialog that is not showing has no effect, so every outcome can call this
    // whichever dialog is up.
    mProgressDialog.dismiss();
    mResolveDialog.dismiss();
  }

  private void dismissCapture() {
    TalbemexActivity.this.finish();
  }

  /**
   * Fits the image to the screen's short side while keeping its aspect ratio: in portrait, a width
   * of 1080 with ratio 1.5 gives a height of 720. The image must already be measured with a
   * non-zero height and carry RelativeLayout.LayoutParams.
   */
  private void resizeCameraOverlayImage(final ImageView image) {

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    // getSize is an api 13 method
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
      display.getSize(size);
    } else {
      size.x = display.getWidth();
      size.y = display.getHeight();
    }

    final float imageRatio = (float) image.getMeasuredWidth() / image.getMeasuredHeight();

    // Maintain the image's aspect ratio and center background.
    RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) image
        .getLayoutParams();
    if (size.y > size.x) {
      // Portrait mode.
      bgParams.width = size.x;
      bgParams.height = (int) (bgParams.width / imageRatio);
    } else {
      // Landscape mode.
      bgParams.height = size.y;
      bgParams.width = (int) (bgParams.height * imageRatio);
    }
    image.setLayoutParams(bgParams);

  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Log.d("TalbemexActivity", ".onCreate()");

    // get rid of title bar
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      if(getActionBar() != null)
        getActionBar().hide();

    // rely on the client app calling TalbemexActivity.supplyScreenOrientation() to set the orientation
    if(screenOrientationHasBeenSetExternally)
        setRequestedOrientation(screenOrientation);

    // Extras that were not passed default to 0.
    mainLayoutID = getIntent().getIntExtra("talbemexLayoutID", 0);
    cameraViewID = getIntent().getIntExtra("cameraViewID", 0);
    payoffViewID = getIntent().getIntExtra("payoffViewID", 0);

    RelativeLayout layout = new RelativeLayout(this);
    layout.setId(mainLayoutID);
    layout.setKeepScreenOn(true);

    TalbemexSurfaceView surfaceView = new TalbemexSurfaceView(this);
    surfaceView.setId(cameraViewID);
    layout.addView(surfaceView);

    mRichPayoffView = new RichPayoffView(this);
    mRichPayoffView.setId(payoffViewID);
    mRichPayoffView.setRichPayoffActionListener(mActionListener);
    layout.addView(mRichPayoffView);

    // instantiate an image view and set it to bg layer...
    ImageView imageView = new ImageView(this);
    // Fixed ids for the frame and close button. The ids passed in the bundle must differ from
    // these and from each other, because findViewById(cameraViewID) has to find the surface view.
    imageView.setId(10000);
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    imageView.setLayoutParams(lp);
    layout.addView(imageView);

    try {
      Log.d("DigmiarcActivity", " try to decode the frame");
      InputStream ims = getAssets().open("appcoin_frame.png");
      Drawable d = Drawable.createFromStream(ims, null);
      ims.close();
      // A background is stretched to the view's bounds, so the frame fills the screen whatever its
      // pixel size. A missing asset is only logged and leaves no frame.
      imageView.setBackgroundDrawable(d);
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    ImageButton imageButton = new ImageButton(this);
    imageButton.setId(10001);
    // Fallback placement, replaced by lp2 below only if the button asset loads.
    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    imageButton.setLayoutParams(lp1);
    layout.addView(imageButton);
    try {
      Log.d("DigmiarcActivity", " try to decode the button");
      InputStream ims = getAssets().open("btn_close.png");
      BitmapDrawable d = (BitmapDrawable) Drawable.createFromStream(ims, null);
      ims.close();
      imageButton.setBackgroundDrawable(d);


      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      int width = 0, height = 0;
      // getSize is an api 13 method
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        display.getSize(size);
        width = size.x;
        height = size.y;
      } else {
        width = display.getWidth();
        height = display.getHeight();
      }
      int w = d.getBitmap().getWidth();
      int h = d.getBitmap().getHeight();

      // scale the button relative to a 640 pixel wide screen.
      float pct = width / 640f;
      w = (int) ( w * pct);
      h = (int) ( h * pct);
      // MATCH_PARENT is overridden by the explicit width and height set next.
      RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      lp2.height = h;
      lp2.width = w;

      int offset = (int)( 20.0f * pct );
      lp2.topMargin = offset;
      lp2.rightMargin = offset;

      lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
      imageButton.setLayoutParams(lp2);
    } catch (IOException e1) {
      e1.printStackTrace();
    }


    imageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Goes through onBackPressed, so the close button also stops the camera and unloads a
        // rendered payoff first.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onBackPressed();
          }
        });
      }
    });

    // Content must be set before findViewById below can locate the surface view.
    setContentView(layout);
    delegate = passedDelegate;
    // Clearing the static keeps a later launch from picking up this delegate.
    passedDelegate = null;

    mContext = this;

    mSurfaceView = findViewById(cameraViewID);

    // The resolver and watermark listeners are wired only in onServiceConnected, so no watermark
    // reaches mWatermarkReadListener before mResolver is set.
    bindService(new Intent(this, ResolverService.class), mConnection, Context.BIND_AUTO_CREATE);

    // Show the 'resolving...' spinner dialog when watermark resolving begins.
    mResolveDialog = new ResolverDialog(mContext);

    // Show the template downloading protogress dialog when downloading begins.
    mProgressDialog = new ProgressDialog(mContext);

    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setMessage("Please wait. . .");
    // The user cannot cancel it; only the resolve outcomes dismiss it.
    mProgressDialog.setCancelable(false);
  }

  private ServiceConnection mConnection = new ServiceConnection() {

    // Results start flowing only from here, because the resolve, report and watermark listeners
    // are all registered once the service is bound.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service. Because we have bound to an explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      mResolver = ((ResolverService.ResolverBinder) service).getService();

      // Initialize the resolve service with the API key and User-Agent.
      mResolver.init(TalbemexUser.getUser(), TalbemexUser.getKey(), false, false, null);
      // Register for resolve result callbacks.
      mResolver.setOnResolvedListener(mResolveListener);
      // Register for reportAction() result callbacks.
      mResolver.setOnReportActionListener(mReportActionListener);
      // Set the resolver on the surface view so that it can pause/resume properly.
      mSurfaceView.setResolver(mResolver);
      // Receive callbacks when a surface read a watermark on.
      mSurfaceView.setWatermarkReadListener(mWatermarkReadListener);
    }

    // Cleared so onDestroy skips removing the listener from a lost service.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      mResolver = null;
    }
  };

  /**
   * Listener to monitor reportAction() attempts. Check to make sure that they
   * pass/fail.
   */
  private ResolverService.OnReportActionListener mReportActionListener = new ResolverService.OnReportActionListener() {

    @Override
    public void onSuccess(String actionToken) {
      Log.i(TAG, "reportAction successful for: " + actionToken);
    }

    @Override
    public void onFailed(String actionToken, int httpStatus) {
      Log.i(TAG, "reportAction failed for: " + actionToken + " status code: " + httpStatus);
    }
  };

  @Override
  protected void onDestroy() {
    // The service may not be connected yet, or may have been disconnected.
    if (mResolver != null) {
      mResolver.removeOnResolvedListener(mResolveListener);
    }
    // The service is bound in every onCreate, so this unbind always matches a bind.
    unbindService(mConnection);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The camera is stopped and its view removed on every back press while the view exists, even
    // when the press only unloads a payoff. After that, findViewById returns null and this block
    // is skipped.
    if(findViewById(cameraViewID) != null) {
      try {
        TalbemexSurfaceView dsv = findViewById(cameraViewID);
        dsv.killCamera();
        ViewGroup vg = (ViewGroup) dsv.getParent();
        vg.removeView(dsv);
      }
      catch (Exception e) {
        Log.e(TAG,e.getMessage(),e);
      }
    }
    // With a rendered payoff, the first back press stays in the activity and only the next one
    // leaves.
    if(mRichPayoffRendered) {
      mRichPayoffView.loadUrl("");
      mRichPayoffRendered = false;
    }
    else {
      super.onBackPressed();
    }
  }
}
