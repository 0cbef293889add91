/*
 * Checks that a remote activation service is reachable and enabled for a client id, and turns a
 * captured watermark into an activation request whose outcome goes back through AppCoinInterface.
 * The caller sets the context, clientId and delegate, then calls isAvailable.
 * presentWatermarkCaptureActivity hands this object, with the three static layout IDs, to the
 * watermark capture activity, which calls displayPayoff with its result. Each network step runs in
 * an AsyncTask: doInBackground does the HTTP work off the main thread, and onPostExecute reports
 * to the delegate on the UI thread. displayPayoff passes its answer through the validated and data
 * fields rather than the task result.
 */
package com.rendano.appcoin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.talbemex.watermark.TalbemexActivity;
import com.talbemex.watermark.TalbemexWatermarkInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCoin implements TalbemexWatermarkInterface{
    /**
     * Used only by displayPayoff's background work, for the screen size and the package's version
     * name, so it must be set through setApplicationContext before a payoff arrives.
     */
    private Context applicationContext;
    /**
     * Inserted as-is into the query string of both request URLs; if it is left null, String.format
     * writes the text null in its place.
     */
    public String clientId;

    /**
     * Host name only: it is the socket target on port 80 and the authority in each http URL.
     */
    private String baseURI = "api.service.example";
    /**
     * Outcome of the latest displayPayoff run; true only when the activation POST answered 201
     * Created and the result body parsed as JSON.
     */
    private boolean validated;
    /**
     * Parsed JSON body of the latest result fetch, stored whether or not the POST returned 201;
     * null when any step before parsing failed.
     */
    private JSONObject data;
    private String TAG = "AppCoin";
    /* Resource IDs, to be supplied by Developer */
    public static int cameraViewID, talbemexLayoutID, payoffViewID;
    /**
     * Receives both callbacks; isAvailable and the success path of displayPayoff call it without a
     * null check, so it must be set before they finish.
     */
    public AppCoinInterface delegate;

    public AppCoin() {
    }

    // ---------------------
    // Setters
    // ---------------------
    public void setApplicationContext(Context pContext) {
        applicationContext = pContext;
    }

    // --------------------------
    // Check if the service is available
    // --------------------------
    public void isAvailable() {
        // Probes in two steps and stops at the first failure: a raw TCP connect to port 80 with a
        // 2000 ms timeout, then a GET of the client's status. Any exception along the way becomes
        // false.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean yes;
                /* Check that the host is reachable */
                try {
                    SocketAddress sockaddr = new InetSocketAddress(baseURI, 80);
                    Socket sock = new Socket();
                    int timeoutMs = 2000;   // 2 seconds
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();
                    yes = true;
                } catch (UnknownHostException unknownHost) {
                    Log.i("a","a");
                    yes = false;
                } catch (IOException e) {
                    Log.i("b","b");
                    yes = false;
                }
                Log.i("Internet", "Yes/No:" + yes);
                /* Check if active */
                if (yes == false) {
                    return false;
                } else {
                    /* Build URL for get request */
                    String checkActiveUrl = String.format("http://%s/simple?client_id=%s", baseURI, clientId);
                    InputStream is;
                    try {
                        /* Make the get request */
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet(checkActiveUrl);
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();
                        is = httpEntity.getContent();
                    } catch (UnsupportedEncodingException e) {
                        return false;
                    } catch (ClientProtocolException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }

                    // The body is decoded as ISO-8859-1 and rebuilt line by line with a newline
                    // after each, so a one-line JSON body gains only a trailing newline, which
                    // JSONObject parses the same.
                    String json = "";
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        json = sb.toString();
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result " + e.toString());
                        return false;
                    }
                    /* Parse JSON */
                    Log.i("AppCoin", checkActiveUrl);
                    try {
                        // Expects item.flags to hold a key literally named app.activation.enabled;
                        // a missing level throws JSONException and yields false.
                        JSONObject jObj = new JSONObject(json);
                        JSONObject item = jObj.getJSONObject("item");
                        JSONObject flags = item.getJSONObject("flags");
                        // Only the exact lowercase string true counts; values such as TRUE or 1
                        // fall to the final branch and give false.
                        String enabled = flags.getString("app.activation.enabled");

                        if (enabled == null) {
                            return false;
                        } else if (enabled.equals("true")) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser", "ENABLED: Error parsing data " + e.toString());
                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread after doInBackground, so the delegate always receives the
                // probe result there.
                delegate.appCoinIsAvailable(result);
            }
        }.execute();
    }

    private boolean isTablet(Context context) {
        // Compares the size bits of screenLayout by rank: large and xlarge layouts count as a
        // tablet, small and normal as a phone.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---------------------
    // Display Payoff
    // ---------------------
    @Override
    public void displayPayoff(boolean success, final String content) {
        // A failed capture is reported at once, without a network call, and only when a delegate
        // is set.
        if (!success) {
            if (delegate != null) {
                delegate.appCoinDidReturn(false,null);
            }
            return;
        }

        // Send Code
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                /* No answer of an earlier call carries over */
                validated = false;
                data = null;
                /* Build Code */
                String[] parts = content.split("=");
                if (parts.length < 2) {
                    return false;
                }
                String WATERMARK_RESULT = parts[1];
                Log.i("SAM", "WATERMARK: "+WATERMARK_RESULT);

                String targetUrl = String.format ( "http://%s/simple/app/activation?client_id=%s", baseURI, clientId);
                String devtype = "Phone";
                // Both the device-type check and the version lookup need applicationContext; if it
                // is null, they throw inside the background task.
                Context context = applicationContext;
                if (isTablet(context)) {
                    devtype = "Tablet";
                }

                // Stays 0 when the package manager cannot find this package.
                String version = "0";
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    /* nop */
                }


                // Sent as a form-encoded POST body: the watermark code, the device type, the fixed
                // platform Android, the OS release string and the app version.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair("code", WATERMARK_RESULT));
                nameValuePairs.add(new BasicNameValuePair("device_type", devtype));
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                nameValuePairs.add(new BasicNameValuePair("device_os", Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("version",version));

                Log.i("SAM","TARGET URL:"+ targetUrl);

                /* Create Post Request */
                HttpResponse httpResponse = null;
                InputStream is;
                String code_result = null;

                /* Make post request */
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(targetUrl);
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // The server is expected to answer with a location header that points at the
                    // result; the response body itself is closed unread.
                    httpResponse = httpClient.execute(httpPost);

                    HttpEntity httpEntity = httpResponse.getEntity();
                    is = httpEntity.getContent();
                    is.close();

                    Header header_code[] = httpResponse.getHeaders("location");
                    // Only the first location header is used. If there is none,
                    // ArrayIndexOutOfBoundsException is thrown and caught below, so code_result
                    // stays null.
                    code_result = header_code[0].getValue();
                }
                catch (UnsupportedEncodingException e) {
                    Log.i(TAG, "Unsupported Encoding");
                    validated = false;
                }
                catch (ClientProtocolException e) {
                    Log.i(TAG, "Client Protocol Exception");
                    validated = false;
                }
                catch (IOException e) {
                    Log.i(TAG, "IO Exception");
                    validated = false;
                }
                catch (ArrayIndexOutOfBoundsException e){
                    Log.i(TAG, "Missing location header");
                    validated = false;
                }
                // Every failure of the POST step lands here with code_result still null, which
                // ends the task with false.
                if (code_result==null){
                    return false;
                }

                /* Fetch the result from the returned location */
                is = null;
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // The location value is used as the full URL for this GET.
                    HttpGet httpGet = new HttpGet(code_result);
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity httpEntity = response.getEntity();
                    is = httpEntity.getContent();
                }
                catch (UnsupportedEncodingException e) {
                    validated = false;
                    return false;
                }
                catch (ClientProtocolException e) {
                    validated = false;
                    return false;
                }
                catch (IOException e) {
                    validated = false;
                    return false;
                }

                String json = null;
                try {
                    // Decodes the same way as isAvailable: ISO-8859-1, with each line followed by
                    // a newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    json = sb.toString();
                }
                catch (Exception e) {
                    Log.e("Buffer Error","Error converting result "+ e.toString());
                    validated = false;
                    return false;
                }
                JSONObject jObj = null;

                Log.i("JSON", json);
                try {
                    jObj = new JSONObject(json);
                    // Success is judged by the status of the earlier POST, not of this GET. A 201
                    // sets validated, and anything else keeps it false, yet data is stored either
                    // way so the delegate can read the server's reply.
                    if (httpResponse != null && httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_CREATED){
                        validated = true;
                        data = jObj;
                    } else {
                        validated = false;
                        data = jObj;
                    }
                }
                catch(JSONException e) {
                    // A body that is not JSON leaves validated false and data null, as they were
                    // reset at the start of the task.
                    Log.e("JSON Parser", "Error parsing data "+ e.toString());
                }
                // This return value is not what the delegate receives; onPostExecute reads the
                // fields instead.
                return validated;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Reports the fields, so an early false return from content without '=' also
                // arrives as false with null data.
                delegate.appCoinDidReturn(validated,data);
            }
        }.execute();
    }

    /**
     * The three static IDs must be set before this call. They are copied into a Bundle under their
     * field names and passed, with this object as the watermark callback, to TalbemexActivity.
     */
    public void presentWatermarkCaptureActivity(Activity sourceActivity) {
        Log.d(TAG, ".presentWatermarkCaptureActivity() : called from " + sourceActivity.getClass().getSimpleName());

        // Pass parameters to Talbemex
        Bundle extraBundleParam = new Bundle();
        extraBundleParam.putInt("talbemexLayoutID", talbemexLayoutID);
        extraBundleParam.putInt("cameraViewID", cameraViewID);
        extraBundleParam.putInt("payoffViewID", payoffViewID);

        TalbemexActivity.launchTalbemexAcitivity(sourceActivity, this, extraBundleParam);
    }
}
