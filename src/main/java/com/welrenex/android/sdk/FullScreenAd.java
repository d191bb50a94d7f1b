/*
 * Shows a full-screen web ad whose URL, funnel id, accept URL and optional follow-up PendingIntent
 * come from the launching intent's extras. onCreate builds a black container holding a hidden
 * WebView and a centered spinner, and it wires up the web clients and a JavaScript bridge.
 * onResume then loads the ad URL and reports a single DISPLAY event. The bridge's accept callback
 * loads the accept URL and sets finishRequested, so the next onResume closes the activity instead
 * of reloading. Every exit goes through finish, which fires the cached follow-up intent first.
 */
package com.welrenex.android.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class FullScreenAd extends Activity {

    boolean finishRequested = false;
    String adUrl = "";
    String acceptUrl;
    WebView webView;
    private String funnelId;
    private boolean stateRestored = false;

    private PendingIntent nextIntent;

    /**
     * Gathers the ad's details from the intent extras into one analytics event. Missing string
     * extras are sent as the literal text "null", a missing ad id as -1 and a missing campaign
     * type as "4", so each field always carries a value.
     */
    final void reportEvent(String eventType) {
        Bundle extras = this.getIntent().getExtras();

        AdEventParams params = new AdEventParams();

        params.setEventType(eventType);
        params.setAdId(String.valueOf(extras.getInt("adId", -1)));
        params.setFunnelId(funnelId);
        params.setAdType("AdWall");

        if (extras.containsKey("campaignTypeId")) {
            params.setCampaignTypeId(String.valueOf(extras.getInt("campaignTypeId")));
        } else {
            params.setCampaignTypeId("4");
        }

        String advertiserName = extras.getString("advertiserName");
        params.setAdvertiserName((advertiserName == null) ? "null" : advertiserName);

        String campaignName = extras.getString("campaignName");
        params.setCampaignName((campaignName == null) ? "null" : campaignName);

        String advId = extras.getString("advertiserId");
        params.setAdvertiserId((advId == null) ? "null" : advId);

        String campaignId = extras.getString("campaignId");
        params.setCampaignId((campaignId == null) ? "null" : campaignId);

        AnalyticsTracker.trackAdEvent(params, getApplicationContext());
    }

    /**
     * Finish this activity. If a PendingIntent was registered with this
     * activity, the PendingIntent is fired.
     */
    @Override
    public void finish() {
        if (nextIntent != null) {
            try {
                // A canceled PendingIntent throws here; the exception is only printed, so the
                // activity still finishes.
                nextIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        AdManager.endFullScreen(getApplicationContext(), true, "User Control Exit");
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced only when no orientation was set already, so an orientation declared
        // for the activity takes precedence.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FrameLayout contentView = new FrameLayout(this);
        this.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(Color.BLACK);

        // Set activity window to maximum size
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Hide the WebView until resources have loaded.  We will
        // display a ProgressBar instead.
        webView.setVisibility(View.INVISIBLE);

        ProgressBar throbber = new ProgressBar(getApplicationContext());
        FrameLayout.LayoutParams throbberLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        throbberLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        throbber.setLayoutParams(throbberLayoutParams);
        throbber.setIndeterminate(true);

        // Page script reaches this object under the name "Android"; its onAccept and onDecline are
        // how the page accepts or closes the ad.
        FullScreenAdJavascriptInterface jsInterface = new FullScreenAdJavascriptInterface(this);

        webView.addJavascriptInterface(jsInterface, "Android");

        acceptUrl = getIntent().getStringExtra("onAcceptUrl");

        funnelId = getIntent().getStringExtra("funnelId");
        contentView.addView(webView);
        contentView.addView(throbber);

        // Cache the intent to fire when this activity finishes.
        if ((this.getIntent() != null) && getIntent().getExtras().containsKey("nextIntent")) {
            nextIntent = getIntent().getParcelableExtra("nextIntent");
        } else {
            nextIntent = null;
        }

        webView.setWebViewClient(new FullScreenWebViewClient(this, throbber));

        // Grab the url from the activation intent.
        adUrl = getIntent().getStringExtra("url");

        // Make sure JavaScript is enabled in the web view
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new FullScreenChromeClient(this));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this between onStart and onResume, so setting the flag here keeps a
        // recreated activity from reporting a second DISPLAY.
        stateRestored = true;
        if (savedInstanceState.containsKey("currentUrl")) {
            adUrl = savedInstanceState.getString("currentUrl");
        }

    }

    /**
     * Handle onResume event.  If finishing was requested (after the ad was accepted),
     * we will short circuit here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // finishRequested is set by the script bridge's onAccept, so once the ad has been accepted
        // the activity closes at its next resume instead of loading the ad again.
        if (finishRequested) {
            finish();
        } else {
            // The page is loaded from adUrl again on every resume, so navigation inside the page
            // is not kept across a pause.
            webView.loadUrl(adUrl);

            // If we're not restoring state, this is the first time we're launching the activity.
            // We'll report a DISPLAY event.
            if (!stateRestored) {
                reportEvent("DISPLAY");
                stateRestored = true;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only adUrl is saved, under the key that onRestoreInstanceState reads back.
        outState.putString("currentUrl", adUrl);

        super.onSaveInstanceState(outState);
    }
}
