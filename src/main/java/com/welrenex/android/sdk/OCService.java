/*
 * Runs the SDK's background work. Each started intent is handled one at a time on the
 * IntentService worker thread and dispatched by its action string to configuration, eligibility,
 * registration, terms, analytics and ad calls. Bound clients reach it through the Messenger
 * returned by onBind. Replies go to every Messenger in clients as a Message whose what value marks
 * the kind of reply. A failure inside a handler is caught at the end of onHandleIntent and logged
 * as an Error event rather than stopping the service.
 */
package com.welrenex.android.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class OCService extends IntentService {
    /**
     * The binder handed out by onBind; incoming client messages go to ServiceReplyHandler.
     */
    final private Messenger messenger = new Messenger(new ServiceReplyHandler(this));
    /**
     * Reply targets; a client whose Messenger throws RemoteException on send is removed by the
     * loop that found it.
     */
    final ArrayList<Messenger> clients = new ArrayList<Messenger>();
    /**
     * Static, so it survives across the service instances that IntentService creates and stops
     * between intents. It stays null when loading throws, and the load is retried on the next
     * intent.
     */
    static Bundle cachedParams = null;

    public OCService() {
        super("OCService");
    }

    /**
     * Tells every client the outcome of a terms decline as what 5, with the result under
     * "response".
     */
    private void sendDeclineResponse(int response) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("response", response);
                Message msg = Message.obtain(null, 5);
                msg.setData(bundle);
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    /**
     * Forwards an eligibility result and its body text to every client as what 3. It runs when the
     * service is started with SEND_ELIGIBILITY_RESPONSE.
     */
    private void sendEligibilityResponse(int eligibility, String body) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("response", eligibility);
                bundle.putString("eligibility_body", body);
                Message msg = Message.obtain(null, 3);
                msg.setData(bundle);
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    /**
     * Reports the end of an ad to every client as what 6. "response" is also set to 6, with the
     * success flag, reason and ad type alongside it.
     */
    private void sendExitAdStatus(boolean result, String reason, String adtype) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("response", 6);
                bundle.putBoolean("result", result);
                bundle.putString("reason", reason);
                bundle.putString("adtype", adtype);
                Message msg = Message.obtain(null, 6);
                msg.setData(bundle);
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String sdkKey = AppConfig.getSdkKey(context);
        String deviceId = DeviceInfo.getDeviceId(context);

        // A configuration load failure is reported but does not stop the action below from
        // running.
        try {
            if (cachedParams == null) {
                cachedParams = AppConfig.loadParams(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            WelrenexSDK.reportError(context, e);
        }

        try {
            // Only this action is matched ignoring case. When the flag is true, AnalyticsTracker's
            // alarms are cancelled and setRepeating is called with false.
            if ("SET_BROADCAST_REPEATING".equalsIgnoreCase(intent.getAction())) {
                boolean isRepeating = intent.getBooleanExtra("boot", false);

                RegistrationManager.setBroadcastRepeating(isRepeating, context);

                if (isRepeating) {
                    AnalyticsTracker.cancelAlarms(context);
                    AnalyticsTracker.setRepeating(context, false);
                }

            } else if ("ELIGIBILITY_CHECK".equals(intent.getAction())) {
                EligibilityChecker.checkEligibility(context);
            } else if ("REGISTRATION".equals(intent.getAction())) {
                // A missing status extra arrives as -1 and is passed on unchanged.
                int status = intent.getIntExtra("status", -1);
                RegistrationManager registrationManager = new RegistrationManager(context);
                registrationManager.register(status, sdkKey, deviceId);
            } else if ("ACCEPT_TERMS".equals(intent.getAction())) {
                String acceptedTypes = intent.getStringExtra("acceptedTypes");
                String funnelId = intent.getStringExtra("funnelId");
                int response = TermsHelper.recordAcceptance(context, acceptedTypes, funnelId);
                // Same broadcast pattern as the helper methods, with what 4 and the value that
                // TermsHelper returned.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("response", response);
                        Message msg = Message.obtain(null, 4);
                        msg.setData(bundle);

                        final Messenger client = clients.get(i);
                        client.send(msg);
                    } catch (RemoteException e) {
                        // The client is dead. Remove it from the list;
                        // we are going through the list from back to front
                        // so this is safe to do inside the loop.
                        clients.remove(i);
                    }
                }

            } else if ("DECLINE_TERMS".equals(intent.getAction())) {
                String funnelId = intent.getStringExtra("funnelId");
                int response = TermsHelper.recordDecline(context, funnelId);
                sendDeclineResponse(response);
            } else if ("LOG_APP_INSTALL".equals(intent.getAction())) {
                AnalyticsTracker tracker = AnalyticsManager.getInstance(context).getTracker();
                tracker.logInstall(context);
            } else if ("LOG_APP_LAUNCH".equals(intent.getAction())) {
                AnalyticsTracker tracker = AnalyticsManager.getInstance(context).getTracker();
                tracker.logEvent(context, "SDKLaunch", null);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                AnalyticsTracker.setRepeating(context, true);
            } else if ("EXIT_AD".equals(intent.getAction())) {
                // Each request gets a fresh random funnel id. It is passed to AdManager and reused
                // for the DEFER event if showing the ad fails.
                String funnelId = UUID.randomUUID().toString();
                PendingIntent nextIntent = intent.getParcelableExtra("nextIntent");
                try {
                    AdManager.showExitAd(getApplicationContext(), nextIntent, funnelId);
                } catch (Exception e) {
                    // The follow-up intent is still fired on failure, just as FullScreenAd.finish
                    // fires it after a shown ad.
                    if (nextIntent != null) {
                        nextIntent.send();
                    }

                    AdEventParams params = new AdEventParams();
                    params.setFunnelId(funnelId);
                    params.setEventType("DEFER");
                    params.setCampaignTypeId("4");
                    AnalyticsTracker.trackAdEvent(params, context);

                    sendExitAdStatus(false, "Error: " + e.getMessage(), "Full Screen Ad");
                    // Rethrown to the outer catch, which prints it and logs it as an Error event.
                    throw e;
                }
            } else if ("SEND_ELIGIBILITY_RESPONSE".equals(intent.getAction())) {
                int eligibility = intent.getIntExtra("eligibility", -1);
                String body = intent.getStringExtra("body");
                sendEligibilityResponse(eligibility, body);
            } else if ("AD_WALL".equals(intent.getAction())) {

                String funnelId = UUID.randomUUID().toString();

                Context appContext = getApplicationContext();
                try {
                    Bundle response = AdManager.requestAppWall(funnelId, appContext);
                    int status = response.getInt("status");
                    // Only status 1 opens the wall; any other status, or an exception from the
                    // request, shows the same unavailable toast.
                    if (status == 1) {

                        Intent startAppWall = new Intent(appContext, AppWallAd.class);
                        // Needed because the activity is started from a service context rather
                        // than from an activity.
                        startAppWall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startAppWall.putExtra("funnelId", funnelId);
                        startAppWall.putExtra("url", response.getString("url"));
                        appContext.startActivity(startAppWall);
                    } else {
                        Toast.makeText(appContext, "This feature is not available.", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(appContext, "This feature is not available.", Toast.LENGTH_LONG).show();

                    AppWallAd.trackEvent(
                            "ABORT",
                            "Error occurred: " + e.getMessage(),
                            funnelId,
                            appContext
                    );
                    // The abort event and the end call both carry the exception message; the
                    // exception is then rethrown to the outer handler.
                    AdManager.endAppWall(appContext, false, "Error: " + e.getMessage());
                    throw e;
                }
            } else if ("SEND_EXIT_AD_STATUS".equals(intent.getAction())) {
                sendExitAdStatus(
                        intent.getBooleanExtra("success", false),
                        intent.getStringExtra("reason"),
                        intent.getStringExtra("adtype")
                );
            }
        } catch (Throwable e) {
            e.printStackTrace();
            WelrenexSDK.reportError(context, e);
        }
    }
}
