/*
 * Runs a sign-in page in a full-screen dialog built around a WebView with a centred spinner. The
 * WebViewClient watches every navigation. A URL starting with MIGSession.REDIRECT_URI dismisses
 * the dialog and passes the URL's query parameters to the complete listener. A load error
 * dismisses it and passes the error code to the fail listener. The spinner shows from each page
 * start to its finish. Neither listener is null-checked, so both must be given.
 */
package com.calvofen.minime.migme;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows the migme authorize page. The redirect to MIGSession.REDIRECT_URI ends it with the
 * redirect's query parameters; a page that fails to load ends it with the error code.
 */
public class MIGWebDialog extends Dialog {

    /**
     * Page loaded when the dialog is created.
     */
    private final String mUrl;
    /**
     * Called once with the redirect's parameters.
     */
    private final OnCompleteListener mListener;
    /**
     * Called with the WebView error code.
     */
    private final OnFailListener mFailListener;

    public interface OnCompleteListener {
        /**
         * In this class error is always null; failures go to OnFailListener instead.
         */
        void onComplete(Bundle values, Exception error);
    }

    public interface OnFailListener {
        void onFail(int errorCode);
    }

    public MIGWebDialog(Context context, String url, OnCompleteListener listener, OnFailListener failListener) {
        super(context);
        mUrl = url;
        mListener = listener;
        mFailListener = failListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ProgressBar spinner = new ProgressBar(getContext());
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Prefix match, so a query string may follow. REDIRECT_URI followed by ?a=1 gives
                // a Bundle with key a holding "1".
                if (url.startsWith(MIGSession.REDIRECT_URI)) {
                    // Dismissed before the listener runs, so the listener can open other UI.
                    dismiss();
                    mListener.onComplete(MIGUtility.parseUrl(url), null);
                    // true stops the WebView from loading the redirect URL itself.
                    return true;
                }
                // Any other URL is left to the WebView to load.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error ends the dialog, with no retry.
                dismiss();
                mFailListener.onFail(errorCode);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                spinner.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(mUrl);

        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so the spinner draws on top, centred.
        layout.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(layout);
        // Set after setContentView so the dialog window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
