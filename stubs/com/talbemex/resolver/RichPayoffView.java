/*
 * Stand-in for the resolver library's rich payoff renderer: a WebView that loads the rich payoff's
 * template page and gives the page, as "payoff", one JavaScript method per action. The page's
 * buttons call them, and each hands the rendered result to the action listener.
 */
package com.talbemex.resolver;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class RichPayoffView extends WebView {
    private RichPayoffActionListener mListener;
    private ResolveResult mResult;

    public RichPayoffView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageActions(), "payoff");
    }

    public void setRichPayoffActionListener(RichPayoffActionListener listener) {
        mListener = listener;
    }

    public void renderRichPayoff(ResolveResult result) {
        mResult = result;
        loadDataWithBaseURL(null, result.getRichPayoff().getTemplate(), "text/html", "utf-8", null);
        mListener.onRichPayoffInjected(result);
    }

    /** What the template page calls. */
    public class PageActions {
        @JavascriptInterface
        public void faq() {
            mListener.onFAQAction();
        }

        @JavascriptInterface
        public void invalid() {
            mListener.onInvalidAction(mResult);
        }

        @JavascriptInterface
        public void redirect(String url, String actionToken) {
            mListener.onRedirectAction(mResult, url, actionToken);
        }

        @JavascriptInterface
        public void call(String number, String actionToken) {
            mListener.onCallAction(mResult, number, actionToken);
        }

        @JavascriptInterface
        public void map(String url, String actionToken) {
            mListener.onMapAction(mResult, url, actionToken);
        }

        @JavascriptInterface
        public void calendar(long startTime, long endTime, String title, String location,
                String description, String actionToken) {
            mListener.onCalendarAction(mResult, startTime, endTime, title, location, description,
                    actionToken);
        }

        @JavascriptInterface
        public void video(String url, String actionToken) {
            mListener.onVideoAction(mResult, url, actionToken);
        }

        @JavascriptInterface
        public void email(String to, String subject, String message, String actionToken) {
            mListener.onEmailAction(mResult, to, subject, message, actionToken);
        }

        @JavascriptInterface
        public void share(String message, String actionToken) {
            mListener.onShareAction(mResult, message, actionToken);
        }

        @JavascriptInterface
        public void nearest(String url, String actionToken) {
            mListener.onNearestAction(mResult, url, actionToken);
        }
    }
}
