/*
 * Runs the SDK's public calls through a real OCService instance and the SDK's activities under
 * Robolectric. setUp binds clients to that service, rebuilds the SDK singleton and records every
 * bundle sent to registered clients. The android() helper stands in for the platform: it runs each
 * queued service start, idles the IntentService thread and the main looper, records componentless
 * activity intents as fired, and opens the last screen started. The tests use it to follow the
 * install and launch logging, authorization, the app wall, the full-screen ad, and the terms
 * screens.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's calls, run through OCService and the screens as Android would run them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WelrenexSDKTest {
    /**
     * Bundles delivered to the registered client, in arrival order; the last one is read as the
     * final status.
     */
    private final List<Bundle> results = new ArrayList<>();
    /**
     * Every service intent that android() has run, in order; actions() maps it to action names.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Actions of started activity intents with no component, such as the "NEXT" intent the ad
     * fires.
     */
    private final List<String> fired = new ArrayList<>();
    private Application app;
    private ServiceController<OCService> service;
    private WelrenexSDK sdk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The tracker's event list is static, so it must be cleared or events would carry over
        // from earlier tests.
        AnalyticsTracker.EVENTS.clear();
        service = Robolectric.buildService(OCService.class).create();
        // Any bindService to OCService gets this service's own binder, so bound clients talk to
        // the service instance used by the tests.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OCService.class), service.get().onBind(null));
        sdk = launch();
        sdk.registerForResults(results::add);
    }

    private static WelrenexSDK launch() throws Exception {
        // Clears the static instance by reflection so getInstance builds a new SDK, which logs
        // another launch.
        Field instance = WelrenexSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WelrenexSDK.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs OCService for each started intent, fires next intents, opens the last started screen. */
    private Activity android() {
        Intent intent;
        Intent screen = null;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            // The start id is the running count of started intents, so each start gets a distinct
            // id.
            service.withIntent(intent).startCommand(0, started.size());
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Intent handling runs on the service's worker looper, found by its thread name,
                // so that looper is idled before the main one.
                if (looper.getThread().getName().equals("IntentService[OCService]")) {
                    shadowOf(looper).idle();
                }
            }
            // Replies posted back to the main thread run here, and they may queue further service
            // starts that this loop then runs.
            ShadowLooper.idleMainLooper();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are recorded by action; for screens only the last one
            // started is kept.
            if (intent.getComponent() == null) {
                fired.add(intent.getAction());
            } else {
                screen = intent;
            }
        }
        if (screen == null) {
            return null;
        }
        Class<? extends Activity> opened =
                screen.getComponent().getClassName().endsWith("AppWallAd") ? AppWallAd.class : FullScreenAd.class;
        return Robolectric.buildActivity(opened, screen).setup().get();
    }

    /**
     * Returns the last client bundle once authorization has run through the service.
     */
    private Bundle authorized() {
        sdk.authorize();
        android();
        return results.get(results.size() - 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void assertExitStatus(String adtype, String reason) {
        Bundle status = results.get(results.size() - 1);
        assertEquals("exitAdStatus", status.getString("message"));
        assertEquals(adtype, status.getString("adtype"));
        assertEquals(reason, status.getString("reason"));
    }

    private FullScreenAd fullScreenAd() {
        authorized();
        // The ad is expected to fire this "NEXT" intent on exit; the PendingIntent is immutable
        // because recent platforms require that flag.
        sdk.showFullScreenAd(PendingIntent.getActivity(app, 0, new Intent("NEXT"), PendingIntent.FLAG_IMMUTABLE));
        FullScreenAd ad = (FullScreenAd) android();
        // The ad's WebView must have loaded AdManager.AD_URL before any test acts on it.
        assertEquals(AdManager.AD_URL, shadowOf(ad.webView).getLastLoadedUrl());
        return ad;
    }

    @Test
    public void installIsLoggedOnceAndEachLaunchAgain() throws Exception {
        // The first pass runs the install and launch queued by setUp; relaunching queues a second
        // launch only, so install is logged once.
        android();
        launch();
        android();
        assertEquals(Arrays.asList("LOG_APP_INSTALL", "LOG_APP_LAUNCH", "LOG_APP_LAUNCH"), actions());
        assertEquals(Arrays.asList("Install", "SDKLaunch null", "SDKLaunch null"), AnalyticsTracker.EVENTS);
    }

    @Test
    public void authorizeReportsItsStatusesAndTheBoundClientGetsTheEligibility() {
        Bundle eligibility = authorized();
        // The first two bundles are the statuses "Authorizing..." and "Binding.", in that order,
        // before the eligibility answer.
        assertEquals("Authorizing...", results.get(0).getString("status"));
        assertEquals("Binding.", results.get(1).getString("status"));
        assertEquals("eligibility", eligibility.getString("message"));
        assertEquals(1, eligibility.getInt("response"));
        assertTrue(actions().containsAll(Arrays.asList("ELIGIBILITY_CHECK", "SEND_ELIGIBILITY_RESPONSE", "REGISTRATION")));
    }

    @Test
    public void appWallOpensAndBackReachesTheClients() {
        authorized();
        sdk.showAppWallAd();
        AppWallAd wall = (AppWallAd) android();
        assertNotNull(wall.getSupportFragmentManager().findFragmentByTag("app_wall_fragment"));
        wall.onBackPressed();
        android();
        assertTrue(wall.isFinishing());
        assertExitStatus("App Wall", "User Exit");
    }

    @Test
    public void aRecreatedAppWallKeepsOneWall() {
        ActivityController<AppWallAd> wall = Robolectric.buildActivity(AppWallAd.class,
                new Intent(app, AppWallAd.class).putExtra("url", AdManager.AD_URL)).setup();
        // After recreation the container with view id 1 must still hold a single child, meaning
        // the wall was not added twice.
        wall.recreate();
        assertEquals(1, ((ViewGroup) wall.get().findViewById(1)).getChildCount());
    }

    @Test
    public void appWallWithNoAdShowsTheToast() {
        // With no ad available, no screen opens and a toast is shown instead.
        AppConfig.setAdAvailable(app, false);
        sdk.showAppWallAd();
        assertNull(android());
        assertEquals("This feature is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenAdDeclineReachesTheClientsAndFiresTheNextIntent() {
        FullScreenAd ad = fullScreenAd();
        ((FullScreenAdJavascriptInterface) shadowOf(ad.webView).getJavascriptInterface("Android")).onDecline();
        android();
        assertExitStatus("Full Screen Ad", "User Declined ad");
        assertEquals(Arrays.asList("NEXT"), fired);
    }

    @Test
    public void fullScreenAdAcceptReachesTheClientsAndFiresTheNextIntent() {
        FullScreenAd ad = fullScreenAd();
        // Completes the page load first, then accepts through the JavaScript interface.
        shadowOf(ad.webView).performSuccessfulPageLoadClientCallbacks();
        ((FullScreenAdJavascriptInterface) shadowOf(ad.webView).getJavascriptInterface("Android")).onAccept();
        android();
        assertTrue(ad.isFinishing());
        assertExitStatus("Full Screen Ad", "User Accepted ad");
        assertEquals(Arrays.asList("NEXT"), fired);
    }

    @Test
    public void fullScreenAdBackReachesTheClientsAndFiresTheNextIntent() {
        fullScreenAd().onBackPressed();
        android();
        assertExitStatus("Full Screen Ad", "User Control Exit");
        assertEquals(Arrays.asList("NEXT"), fired);
    }

    private Intent terms(String answer) throws Exception {
        authorized();
        // The terms page is the first child of the first child of the content view, and its
        // JavaScript interface is registered as "Android".
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                new Intent(app, TermsAndConditionsActivity.class).putExtra("funnelId", "f1")).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Object js = shadowOf(page).getJavascriptInterface("Android");
        if (answer.equals("accept")) {
            ((TermsAndConditionsActivity.JavascriptInterface) js).accept("EULA");
        } else {
            ((TermsAndConditionsActivity.JavascriptInterface) js).decline();
        }
        // Either answer finishes the activity; android() then runs the service intent it sent,
        // which must carry the funnelId passed in.
        assertTrue(activity.isFinishing());
        android();
        Intent sent = started.get(started.size() - 1);
        assertEquals("f1", sent.getStringExtra("funnelId"));
        return sent;
    }

    @Test
    public void termsAcceptReachesOCServiceAndTheClients() throws Exception {
        Intent sent = terms("accept");
        assertEquals("ACCEPT_TERMS", sent.getAction());
        assertEquals("EULA", sent.getStringExtra("acceptedTypes"));
        assertEquals("termsAccepted", results.get(results.size() - 1).getString("message"));
    }

    @Test
    public void termsDeclineReachesOCServiceAndTheClients() throws Exception {
        assertEquals("DECLINE_TERMS", terms("decline").getAction());
        assertEquals("termsDeclined", results.get(results.size() - 1).getString("message"));
    }
}
