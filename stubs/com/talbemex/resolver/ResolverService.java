/*
 * Stand-in for the resolver library's ResolverService and its server. Payloads are looked up in the
 * payoff registry payoffs.properties beside this file, and every answer comes on the main thread,
 * after the call that asked for it.
 */
package com.talbemex.resolver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talbemex.reader.Payload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ResolverService extends Service {

    public interface OnResolvedListener {
        void onUpdateResolveProgress(float progress);

        void onError(Payload payload);

        void onResolvedUnknown(ResolveResult result);

        void onResolvedWithPayoff(ResolveResult result);

        void onResolvedWithRichPayoff(ResolveResult result);

        void onTemplateError(ResolveResult result);
    }

    public interface OnReportActionListener {
        void onSuccess(String actionToken);

        void onFailed(String actionToken, int httpStatus);
    }

    public class ResolverBinder extends Binder {
        public ResolverService getService() {
            return ResolverService.this;
        }
    }

    /** Each entry: payload=kind|content or description|action tokens issued, by commas|template page. */
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = ResolverService.class.getResourceAsStream("payoffs.properties")) {
            REGISTRY.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mPending = new HashSet<String>();
    private OnResolvedListener mResolvedListener;
    private OnReportActionListener mReportActionListener;
    private boolean mInitialized;

    @Override
    public IBinder onBind(Intent intent) {
        return new ResolverBinder();
    }

    /** Needs the app's user and key; the two flags and the user agent change nothing here. */
    public void init(String user, String key, boolean flagOne, boolean flagTwo, String userAgent) {
        mInitialized = user != null && key != null;
    }

    public void setOnResolvedListener(OnResolvedListener listener) {
        mResolvedListener = listener;
    }

    public void removeOnResolvedListener(OnResolvedListener listener) {
        if (mResolvedListener == listener) {
            mResolvedListener = null;
        }
    }

    public void setOnReportActionListener(OnReportActionListener listener) {
        mReportActionListener = listener;
    }

    /** A payload whose answer is still pending is not resolved again. */
    public void resolve(final Payload payload) {
        if (!mPending.add(payload.getPayloadData())) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPending.remove(payload.getPayloadData());
                if (mResolvedListener != null) {
                    answer(payload, mResolvedListener);
                }
            }
        });
    }

    private void answer(Payload payload, OnResolvedListener listener) {
        String entry = REGISTRY.getProperty(payload.getPayloadData());
        if (!mInitialized) {
            listener.onError(payload);
        } else if (entry == null) {
            listener.onResolvedUnknown(new ResolveResult(payload, null, null));
        } else {
            String[] fields = entry.split("\\|", -1);
            if (fields[0].equals("standard")) {
                listener.onResolvedWithPayoff(new ResolveResult(payload,
                        new ResolveResult.StandardPayoff(fields[1], fields[2]), null));
                return;
            }
            String template = loadTemplate(fields[3]);
            ResolveResult result = new ResolveResult(payload, null,
                    new ResolveResult.RichPayoff(fields[1], template));
            if (template == null) {
                listener.onTemplateError(result);
            } else {
                listener.onUpdateResolveProgress(100f);
                listener.onResolvedWithRichPayoff(result);
            }
        }
    }

    private static String loadTemplate(String page) {
        try (InputStream in = ResolverService.class.getResourceAsStream("templates/" + page)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Succeeds for a token that the registry issued; any other fails with 404. */
    public void reportAction(final String actionToken) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReportActionListener == null) {
                    return;
                }
                for (String entry : REGISTRY.stringPropertyNames()) {
                    String tokens = REGISTRY.getProperty(entry).split("\\|", -1)[2];
                    if (Arrays.asList(tokens.split(",")).contains(actionToken)) {
                        mReportActionListener.onSuccess(actionToken);
                        return;
                    }
                }
                mReportActionListener.onFailed(actionToken, 404);
            }
        });
    }
}
