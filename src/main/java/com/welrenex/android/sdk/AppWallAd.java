/*
 * Hosts the app wall as a fragment inside a full-window container and records an abort when the
 * user backs out. OCService launches it with a funnel id extra. That id is kept in a field so the
 * back-button event and the end-of-wall call carry the same funnel.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AppWallAd extends FragmentActivity {

    private String funnelId;

    /**
     * Builds an ad event for the funnel and sends it through AnalyticsTracker. The "remark" key is
     * set only when a remark is given. OCService also calls this when the wall cannot be opened.
     */
    static void trackEvent(String eventName, String remark, String funnelId, Context context) {
        AdEventParams params = new AdEventParams();
        params.setEventType(eventName);
        params.setFunnelId(funnelId);
        if (remark != null) {
            params.put("remark", remark);
        }
        AnalyticsTracker.sendAdEvent(params, context);
    }

    @Override
    public void onBackPressed() {
        trackEvent("ABORT", "Back button pressed by user.", funnelId, getApplicationContext());
        AdManager.endAppWall(getApplicationContext(), true, "User Exit");
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the funnel the service opened this wall in
        funnelId = getIntent().getStringExtra("funnelId");

        FrameLayout contentView = new FrameLayout(this);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Id 1 is the container that the fragment transaction below adds into, so the two values
        // must match.
        contentView.setId(1);
        setContentView(contentView);

        // Set activity window to maximum size
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A recreated activity gets its wall fragment back from the saved state.
        if (savedInstanceState == null) {
            WelrenexSDK oc = WelrenexSDK.getInstance(this);
            Fragment appWall = oc.getAppWallFragment();
            getSupportFragmentManager().beginTransaction().add(1, appWall, "app_wall_fragment").commit();
        }
    }
}
