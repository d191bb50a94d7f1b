/*
 * Tests the main activity's start-up dialogs and its tabs under Robolectric, against the real
 * Engine singleton. setUp clears Engine.INSTANCE and writes the network ports into a
 * CoreConfiguration over the application. Each test then builds the activity, which creates the
 * engine, and either waits for the engine's STATE to reach 4 or sets STATE by hand. tearDown stops
 * the engine's services, so every test has to leave Engine.INSTANCE non-null. waitFor polls a
 * condition while running the main looper, to catch work finished on other threads.
 */
package com.obmerix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obmerix.android.R;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.views.TabImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ObmeRixActivityTest {

    /**
     * Kept so a test can seed prefs before the activity starts and read back what the activity
     * saved.
     */
    private CoreConfiguration _configuration;

    @Before
    public void setUp() {
        // Clears the engine left over from an earlier test, so the activity creates a fresh one
        // from this test's settings.
        Engine.INSTANCE = null;
        _configuration = new CoreConfiguration(RuntimeEnvironment.getApplication());
        // The local port, the external port and the discovery port list all get the same value.
        _configuration.setInt("obmerix.prefs.network.port", 27415);
        _configuration.setInt("obmerix.prefs.network.externalPort", 27415);
        _configuration.setString("obmerix.prefs.network.discoveryPorts", "27415");
    }

    @After
    public void tearDown() {
        // Assumes the test left an engine in place.
        Engine.INSTANCE.stopServices(true);
    }

    @Test
    public void firstStartAsksEulaThenSettingsThenConnects_laterStartsOnlyConnect() {
        // With no prefs set, the first start shows the EULA dialog, which is checked by its
        // message text.
        ActivityController<ObmeRixActivity> controller = Robolectric.buildActivity(ObmeRixActivity.class).setup();
        final AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eula), shadowOf(eula).getMessage().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting the EULA brings up the settings dialog as the latest dialog; the wait compares
        // dialogs by identity.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != eula);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(settings).getView()).setText("alice");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Engine.INSTANCE.STATE == 4);
        // Accepting both dialogs stores the installed version and the typed nickname in the
        // configuration.
        assertEquals("1.0", _configuration.getString("obmerix.prefs.firstInstallObmeRixVersion"));
        assertEquals("alice", _configuration.getString("obmerix.prefs.core.nickname"));

        // Simulates a restart: the first activity is torn down, its engine is stopped and cleared,
        // and a new activity starts from the saved prefs.
        controller.pause().stop().destroy();
        Engine.INSTANCE.stopServices(true);
        Engine.INSTANCE = null;
        Robolectric.buildActivity(ObmeRixActivity.class).setup();
        waitFor(() -> Engine.INSTANCE.STATE == 4);
        // The second start shows no new dialog, so the latest dialog is still the settings one.
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tabsNeedConnectionSearchExtraOpensSearchChatShowsUnread() throws Exception {
        // Setting terms accepted, settings offered and a first-install version skips both start-up
        // dialogs.
        _configuration.setBoolean("obmerix.prefs.gui.tosAccepted", true);
        _configuration.setBoolean("obmerix.prefs.gui.initialSettingsOffered", true);
        _configuration.setString("obmerix.prefs.firstInstallObmeRixVersion", "1.0");
        ActivityController<ObmeRixActivity> controller = Robolectric.buildActivity(ObmeRixActivity.class).setup();
        ObmeRixActivity activity = controller.get();
        assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof BrowsePeersActivity);

        // With STATE at 0, switching to chat is refused: a toast asks the user to connect and the
        // peers tab stays current.
        Engine.INSTANCE.STATE = 0;
        activity.getTabHost().setCurrentTabByTag("chat");
        assertEquals(activity.getString(R.string.please_connect), ShadowToast.getTextOfLatestToast());
        assertEquals("peers", activity.getTabHost().getCurrentTabTag());

        Engine.INSTANCE.STATE = 4;
        // Once connected, a new intent with the search extra switches to the search tab.
        controller.newIntent(new Intent().putExtra("search", true));
        assertEquals("search", activity.getTabHost().getCurrentTabTag());
        assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof SearchActivity);

        // The peer is cached so that a received message carrying its UUID can be attributed to it.
        Peer bob = new Peer(new PeerListItem(new JSONObject().put("u", ByteUtils.byteArrayToSafeString(new byte[16])).put("n", "bob")
                .put("f", 0).put("ia", "127.0.0.1").put("ip", 27416).put("la", 0).put("lo", 0)));
        Engine.INSTANCE.PEER_MANAGER.updatePeerCache(bob, false, true);
        byte[] bytes = new ChatMessage("hi", null).toBytes();
        // Copies the peer's 16-byte UUID into the serialized message starting at offset 6, then
        // parses it back, so the message carries that sender.
        System.arraycopy(bob.getUUID(), 0, bytes, 6, 16);
        Engine.INSTANCE.CHAT_MANAGER.onMessageReceived(new ChatMessage(bytes));
        shadowOf(Looper.getMainLooper()).idle();
        // The chat tab's badge, at tab index 2, shows the unread count as text: "1" for one
        // message.
        TabImageView badge = (TabImageView) activity.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_indicator_icon);
        assertEquals("1", badge.getText());
        activity.getTabHost().setCurrentTabByTag("chat");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("opening the chat tab reads the messages", 0, Engine.INSTANCE.CHAT_MANAGER.getNumUnreadMessages());
        // With nothing unread, the badge text is null rather than "0".
        assertNull(badge.getText());
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 10 ms on each pass (about 4 s in
     * all); the final assert gives the failure if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
