/*
 * Public entry point of the SDK, kept as one process-wide instance. Almost every public call
 * starts OCService with an action string, so the work runs on the service's worker thread.
 * authorize also binds to the service, and status bundles are pushed to the registered
 * OCResultReceiver objects. Creating the instance logs an install while the preferences flag is
 * unset, and a launch every time.
 */
package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class WelrenexSDK {
    private final ArrayList<OCResultReceiver> receivers = new ArrayList<OCResultReceiver>();
    /**
     * Replies from the service are handled by SdkReplyHandler, which is given this instance.
     */
    final Messenger replyMessenger = new Messenger(new SdkReplyHandler(this));
    private final ServiceConnection serviceConnection = new SdkServiceConnection(this);
    /**
     * Starts null and is not assigned anywhere in this class.
     */
    Messenger serviceMessenger = null;
    private final Context context;
    private static WelrenexSDK instance;

    private WelrenexSDK(Context _context) {
        context = _context;

        // On first launch, log the install.
        SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS",
                Context.MODE_PRIVATE);
        boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
        // The flag defaults to true, so a fresh install logs LOG_APP_INSTALL and stores false.
        // commit writes synchronously, so a read made right after already sees false.
        if (firstLaunch) {
            Intent logInstall = new Intent(context, OCService.class);
            logInstall.setAction("LOG_APP_INSTALL");
            context.startService(logInstall);
            prefs.edit().putBoolean("firstLaunch", false).commit();
        }

        // Report every app launch.
        Intent logLaunch = new Intent(context, OCService.class);
        logLaunch.setAction("LOG_APP_LAUNCH");
        context.startService(logLaunch);
    }

    /**
     * Logs the throwable's simple class name and message as an Error event; a throwable with no
     * message sends null under errorMessage.
     */
    static void reportError(Context context, Throwable err) {
        HashMap<String, String> params = new HashMap<String, String>();

        String errCode = err.getClass().getSimpleName();
        String errMessage = err.getMessage();

        params.put("errorCode", errCode);
        params.put("errorMessage", errMessage);

        AnalyticsManager manager = AnalyticsManager.getInstance(context);
        AnalyticsTracker tracker = manager.getTracker();

        tracker.logEvent(context, "Error", params);
    }

    public static Long getCheckFrequency() {
        // Long.parseLong throws NumberFormatException if the value is null or not a plain integer.
        return Long.parseLong(AppConfig.getConfigValue("checkfrequency"));
    }

    public static WelrenexSDK getInstance(Context context) {
        // The first context passed is kept for the life of the instance; contexts passed in later
        // calls are ignored.
        if (instance == null) {
            instance = new WelrenexSDK(context);
        }

        return instance;
    }

    /**
     * Hands the status to OCService's REGISTRATION action, which registers it with the SDK key and
     * device id. Failures to start the service are reported, not thrown.
     */
    final void sendRegistrationStatus(int status) {
        try {
            Intent sendRegistration = new Intent(context, OCService.class);
            sendRegistration.setAction("REGISTRATION");
            sendRegistration.putExtra("status", status);
            context.startService(sendRegistration);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(context, e);
        }
    }

    final void notifyResultReceivers(Bundle bundle) {
        // Receivers get each bundle in registration order, on the calling thread.
        for (OCResultReceiver receiver : receivers) {
            receiver.onResultReceived(bundle);
        }
    }

    /**
     * Starts the eligibility check and binds to the SDK service, reporting the
     * progress to the registered result receivers.
     */
    public final void authorize() {
        // Receivers see "Authorizing...", then "Binding." once both the check and the bind have
        // been requested, or "Eligibility Check Failed." if either call throws.
        Bundle bundle = new Bundle();
        bundle.putString("status", "Authorizing...");
        notifyResultReceivers(bundle);
        try {
            Intent checkEligibility = new Intent(context, OCService.class);
            checkEligibility.setAction("ELIGIBILITY_CHECK");
            context.startService(checkEligibility);
            Intent bind = new Intent(context, OCService.class);
            // BIND_AUTO_CREATE creates the service if it is not running, and serviceConnection is
            // notified once the binding is made.
            context.bindService(bind, serviceConnection, Context.BIND_AUTO_CREATE);
            Bundle binding = new Bundle();
            binding.putString("status", "Binding.");
            notifyResultReceivers(binding);
        } catch (Exception e) {
            reportError(context, e);
            e.printStackTrace();
            Bundle statusBundle = new Bundle();
            statusBundle.putString("status", "Eligibility Check Failed.");
            notifyResultReceivers(statusBundle);
        }
    }

    public Fragment getAppWallFragment() {
        AppWallFragment fragment = new AppWallFragment();
        Bundle params = new Bundle();
        // Each fragment gets its own random funnel id, so separate calls get separate ids.
        params.putString("funnelId", UUID.randomUUID().toString());
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Registers a receiver to handle result messages from the SDK.  The results will
     * be sent to the receiver's onResultReceived method.
     *
     * @param receiver The object that will receive results from the SDK.
     */
    public void registerForResults(OCResultReceiver receiver) {
        receivers.add(receiver);
    }

    public void showAppWallAd() {
        Intent adWall = new Intent(context, OCService.class);
        adWall.setAction("AD_WALL");
        context.startService(adWall);
    }

    public void showFullScreenAd() {
        Intent exitAd = new Intent(context, OCService.class);
        exitAd.setAction("EXIT_AD");
        context.startService(exitAd);
    }

    /**
     * OCService passes this intent to AdManager.showExitAd and sends it itself if that call
     * throws; the overload above omits it, so no intent is sent then.
     */
    public void showFullScreenAd(PendingIntent nextIntent) {
        Intent exitAd = new Intent(context, OCService.class);
        exitAd.setAction("EXIT_AD");
        exitAd.putExtra("nextIntent", nextIntent);
        context.startService(exitAd);
    }

    /**
     * Unregisters a receiver that previously registered itself to handle result messages.
     *
     * @param receiver The object to be unregistered.
     */
    public void unregisterForResults(OCResultReceiver receiver) {
        receivers.remove(receiver);
    }
}
