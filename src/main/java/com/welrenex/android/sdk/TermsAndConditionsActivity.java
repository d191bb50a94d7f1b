/*
 * Shows the terms web page for a given terms version and passes the user's answer back to
 * OCService. onCreate lays out a black container with a hidden TermsWebView and a centered
 * spinner. It logs an EULA_REVIEW activation step for the funnel, loads the URL built from the
 * termsVersion extra and attaches the script bridge. The page's accept or decline call starts
 * OCService with the matching action and the activity's funnel id, then closes the activity.
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;

public class TermsAndConditionsActivity extends Activity {

    String funnelId;

    // Builds an e-mail send intent with the given recipient, subject, body and cc.
    static Intent buildEmailIntent(String to, String subject, String text, String cc) {
        // Recipient and cc are wrapped in one-element arrays because EXTRA_EMAIL and EXTRA_CC take
        // string arrays; a null cc still produces an array holding null.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced only when no orientation was requested already.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FrameLayout contentView = new FrameLayout(this);
        this.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(Color.BLACK);

        TermsWebView webView = new TermsWebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Hide the WebView until resources have loaded.  We will
        // display a ProgressBar instead.
        webView.setVisibility(View.INVISIBLE);

        ProgressBar throbber = new ProgressBar(this);
        FrameLayout.LayoutParams throbberLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        throbberLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        throbber.setLayoutParams(throbberLayoutParams);
        throbber.setIndeterminate(true);



        contentView.addView(webView);
        contentView.addView(throbber);


        Intent callerIntent = getIntent();
        // Kept in a field because the script bridge reads it at the moment the user answers, not
        // here.
        funnelId = callerIntent.getStringExtra("funnelId");

        final String termsVersion = callerIntent.getStringExtra("termsVersion");
        AnalyticsTracker insightsTracker = AnalyticsManager.getInstance(this).getTracker();

        HashMap<String, String> params = new HashMap<String, String>();

        // funnelId is null when the extra is absent, and HashMap accepts that null value.
        params.put("funnelId", funnelId);
        params.put("funnelStep", "EULA_REVIEW");
        insightsTracker.logEvent(this, "UserActivationStep", params);

        webView.setWebViewClient(new TermsWebViewClient(this, webView, throbber));
        TermsUrlBuilder termsBuilder = new TermsUrlBuilder(getApplicationContext());
        StringBuilder termsURL = new StringBuilder("Started Terms & Conditions Activity. URL: ");
        termsURL.append(TermsUrlBuilder.buildUrl(termsVersion));
        // The URL depends only on termsVersion; a missing extra reaches buildUrl as null.
        webView.loadUrl(TermsUrlBuilder.buildUrl(termsVersion));

        // Make sure JavaScript is enabled.
        webView.getSettings().setJavaScriptEnabled(true);

        TermsAndConditionsActivity.JavascriptInterface jsInterface = new TermsAndConditionsActivity
                .JavascriptInterface(this, this);

        // Page script calls accept and decline through the name "Android".
        webView.addJavascriptInterface(jsInterface, "Android");
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new TermsChromeClient(this));
    }

    // The terms page's buttons: the answer goes to OCService, which tells its bound clients.
    static class JavascriptInterface {
        private final Context context;
        private final TermsAndConditionsActivity activity;

        /**
         * onCreate passes the activity as both arguments. The context starts the service, and the
         * activity supplies funnelId and is finished.
         */
        JavascriptInterface(Context context, TermsAndConditionsActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        @android.webkit.JavascriptInterface
        public void accept(String acceptedTypes) {
            // acceptedTypes is forwarded exactly as the page gives it. OCService hands it to
            // TermsHelper.recordAcceptance and replies to bound clients with what 4.
            Intent accept = new Intent(context, OCService.class).setAction("ACCEPT_TERMS");
            accept.putExtra("acceptedTypes", acceptedTypes).putExtra("funnelId", activity.funnelId);
            context.startService(accept);
            // Finishing right after startService does not cancel the request, since the started
            // service runs independently of this activity.
            activity.finish();
        }

        @android.webkit.JavascriptInterface
        public void decline() {
            // A decline carries only the funnel id; OCService answers clients with what 5.
            Intent decline = new Intent(context, OCService.class).setAction("DECLINE_TERMS");
            decline.putExtra("funnelId", activity.funnelId);
            context.startService(decline);
            activity.finish();
        }
    }
}
