/*
 * Runs one scripted walk through the SDK's public calls inside Robolectric and prints each step
 * along with what Android would have done in response. The test method builds OCService and makes
 * bindService return its binder. It then drives the SDK through getInstance, authorize, the app
 * wall ad with and without an ad, the full-screen ad declined and then accepted, and the terms
 * screen accepted and then declined. After each SDK call, android() runs the main looper, hands
 * each started service intent to the service controller and its worker looper, opens started
 * screens and prints new analytics events, repeating until nothing more is started. The
 * application, service controller, start id counter and events cursor are shared by these helpers,
 * so the steps only work as one ordered sequence.
 */
package com.welrenex.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welrenex.android.sdk.AnalyticsTracker;
import com.welrenex.android.sdk.AppConfig;
import com.welrenex.android.sdk.OCService;
import com.welrenex.android.sdk.TermsAndConditionsActivity;
import com.welrenex.android.sdk.WelrenexSDK;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.TreeSet;

/**
 * An app calling the Welrenex SDK, run under Robolectric, which plays Android: it runs OCService
 * for the intents started to it, connects the bound SDK to it and opens the started screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {
    /**
     * The application's shadow records every service and activity the SDK starts, and android()
     * drains these records.
     */
    private Application app;
    /**
     * Controller for the single OCService built in run(); every started intent goes to this
     * instance, so service state carries over between steps.
     */
    private ServiceController<OCService> service;
    /**
     * Start id passed to startCommand; it is pre-incremented, so the first call gets 1 and each
     * later call gets a new value.
     */
    private int startId;
    /**
     * Count of AnalyticsTracker.EVENTS entries already printed; android() prints only the entries
     * past this index.
     */
    private int events;

    /**
     * Sets the property that lets run() proceed, runs this class through JUnit, prints the trace
     * of every failure and exits with 0 only if the run was successful.
     */
    public static void main(String[] args) {
        System.setProperty("sdk.example", "true");
        Result result = new JUnitCore().run(SdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // When the property is unset, assumeTrue skips the test instead of failing it.
        Assume.assumeTrue("started by main()", Boolean.getBoolean("sdk.example")); // not by surefire
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OCService.class).create();
        // Makes a bindService call for OCService connect to the created service's binder, so the
        // SDK's bind reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OCService.class), service.get().onBind(null));

        step("WelrenexSDK.getInstance");
        WelrenexSDK sdk = WelrenexSDK.getInstance(app);
        // Every result bundle the SDK posts is printed with its keys in sorted order; see text().
        sdk.registerForResults(bundle -> System.out.println("  result: " + text(bundle)));
        android();
        System.out.println("  check frequency: " + WelrenexSDK.getCheckFrequency() + " ms");

        step("authorize");
        sdk.authorize();
        android();

        step("showAppWallAd, then back");
        sdk.showAppWallAd();
        // android() returns the last screen it opened, here the app wall, which is then backed out
        // of.
        Activity wall = android();
        wall.onBackPressed();
        android();

        step("showAppWallAd with no ad to be had");
        // Ad availability is switched off so the call takes the no-ad path, and the latest toast
        // shows what the user was told; it is switched back on afterwards so later ads can show.
        AppConfig.setAdAvailable(app, false);
        sdk.showAppWallAd();
        android();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        AppConfig.setAdAvailable(app, true);

        // The intent has no component, so when the SDK fires it, android() prints its action as
        // "next intent fired" instead of opening a screen.
        PendingIntent next = PendingIntent.getActivity(app, 0,
                new Intent("com.example.app.NEXT_SCREEN"), PendingIntent.FLAG_IMMUTABLE);
        // The same full-screen ad is shown twice, first declined and then accepted, each time
        // through the page's JavaScript interface.
        for (String answer : new String[] {"onDecline", "onAccept"}) {
            step("showFullScreenAd(next intent), then " + answer);
            sdk.showFullScreenAd(next);
            WebView ad = webView(android());
            tap(ad, answer);
            android();
        }

        for (String answer : new String[] {"accept", "decline"}) {
            step("terms and conditions, then " + answer);
            // The terms screen is opened directly, not through the SDK, with a funnel id and a
            // terms version as extras.
            Intent terms = new Intent(app, TermsAndConditionsActivity.class)
                    .putExtra("funnelId", "example-funnel").putExtra("termsVersion", "1.0");
            WebView page = webView(opened(terms));
            if (answer.equals("accept")) {
                // Accept is called with one argument and decline with none; tap() passes these on
                // as the method's parameters.
                tap(page, answer, "EULA");
            } else {
                tap(page, answer);
            }
            android();
        }
    }

    private static void step(String name) {
        System.out.println("== " + name);
    }

    /** Does what Android would: runs OCService for each started intent, delivers the messages
     * and opens the started screens; prints what happened and returns the last opened screen. */
    private Activity android() {
        Activity opened = null;
        // busy is set whenever a service intent or a screen start is handled, because either one
        // can start more; the loop ends only after a pass that finds nothing.
        boolean busy = true;
        while (busy) {
            // Runs pending main-looper work first, such as bindService's connection and posted
            // callbacks, so that anything they start is picked up in this pass.
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() == null) {
                    continue; // bindService's intent: the connection is made on the main looper
                }
                System.out.println("  OCService <- " + intent.getAction());
                // startCommand delivers the intent, but the IntentService does its work on its own
                // worker looper, which then has to be idled.
                service.withIntent(intent).startCommand(0, ++startId);
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // Only the looper whose thread carries OCService's IntentService name is run;
                    // other loopers are left alone.
                    if (looper.getThread().getName().equals("IntentService[OCService]")) {
                        shadowOf(looper).idle();
                    }
                }
                // The main looper is idled again so that replies posted back from the worker reach
                // the SDK before the next intent is handled.
                ShadowLooper.idleMainLooper();
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    System.out.println("  next intent fired: " + intent.getAction());
                } else {
                    opened = opened(intent);
                }
                busy = true;
            }
        }
        // Prints the analytics events recorded since the previous call and advances events, so
        // each event is printed once.
        while (events < AnalyticsTracker.EVENTS.size()) {
            System.out.println("  analytics: " + AnalyticsTracker.EVENTS.get(events++));
        }
        // Null when this call opened no screen; webView() then returns null as well.
        return opened;
    }

    /**
     * Builds the activity class named by the intent's component and takes it through setup with
     * that intent; a class that cannot be found becomes an IllegalStateException.
     */
    private Activity opened(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            WebView page = webView(activity);
            // Only a page with a WebViewClient gets load callbacks; a page without one just has
            // its URL printed.
            if (page != null && shadowOf(page).getWebViewClient() != null) {
                // The page loads: now and on each later loadUrl.
                shadowOf(page).performSuccessfulPageLoadClientCallbacks();
                // onPageFinished is called directly with the last loaded URL, after the
                // successful-load callbacks have been set up.
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            }
            // Work posted by the page callbacks runs before the screen is reported.
            ShadowLooper.idleMainLooper();
            System.out.println("  screen opened: " + screen.getSimpleName()
                    + (page == null ? "" : ", showing " + shadowOf(page).getLastLoadedUrl()));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the page's "Android" JavaScript interface, as the page's button would. */
    private static void tap(WebView page, String method, String... args) throws Exception {
        System.out.println("  tap: Android." + method + "(" + String.join(", ", args) + ")");
        // The object registered on the page under the name "Android".
        Object js = shadowOf(page).getJavascriptInterface("Android");
        // Every declared method with the given name is invoked with the same arguments; a name
        // with no match invokes nothing.
        for (Method m : js.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                // The varargs array becomes the argument list, so tap(page, "accept", "EULA")
                // calls accept("EULA").
                m.invoke(js, (Object[]) args);
            }
        }
    }

    private static WebView webView(Activity activity) {
        // Null for a null activity; otherwise the first WebView in the window's view tree, or null
        // if there is none.
        return activity == null ? null : find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that checks children in index order and returns the first WebView it
     * meets, without looking inside that WebView.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins key=value pairs in sorted key order, separated by ", "; for example, keys b and a
     * print as "a=…, b=…", and an empty bundle gives an empty string.
     */
    private static String text(Bundle bundle) {
        StringBuilder out = new StringBuilder();
        for (String key : new TreeSet<>(bundle.keySet())) {
            out.append(out.length() == 0 ? "" : ", ").append(key).append('=').append(bundle.get(key));
        }
        return out.toString();
    }
}
