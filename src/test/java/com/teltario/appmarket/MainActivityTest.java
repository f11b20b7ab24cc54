/*
 * Robolectric tests of MainActivity: the layout it shows, where each home entry leads, and the
 * self-update check. The StubServices rule serves the feed path named by FEED; tests that write
 * nothing there see the check fail. idleUntil waits for the background check to reach the status
 * strip or the dialog, and ShadowDialog exposes the dialog it showed.
 */
package com.teltario.appmarket;

import static com.teltario.appmarket.StubServices.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StubServices stubs = new StubServices();

    /**
     * Feed path without the scheme; it matches STORE_UPDATE_URL.
     */
    private static final String FEED = "lumora.example/appmarket/update.json";

    @Test
    public void startShowsTheHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's single child must be the scroll container that the layout binding
        // inflates.
        assertTrue(content.getChildAt(0) instanceof ScrollView);
        assertTrue(activity.findViewById(R.id.topSoftwareButton).isShown());
        // No feed is written, so the strip keeps its default text.
        assertEquals("最新軟體更新", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void homeEntriesOpenTheirScreensAndPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ids and targets are parallel arrays. A target is an activity class name for an in-app
        // screen and a web address otherwise.
        int[] ids = {R.id.topSoftwareButton, R.id.smartTubeInstallButton, R.id.contactAdvisorCard,
                R.id.contactAdvisorButton, R.id.topShoppingButton, R.id.kl138Card, R.id.tk818Card,
                R.id.storeInfoCard, R.id.storeInfoButton};
        String[] targets = {SoftwareListActivity.class.getName(), SoftwareListActivity.class.getName(),
                CustomerServiceActivity.class.getName(), CustomerServiceActivity.class.getName(),
                "https://shop.lumora.example/", "https://lumora.example/products/kl138",
                "https://lumora.example/products/tk818", "https://lumora.example/store",
                "https://lumora.example/store"};

        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Explicit intents carry a component and web intents carry only data, so each one is
            // reduced to a single comparable string.
            String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
            assertEquals(targets[i], target);
            if (intent.getComponent() == null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
            }
        }
    }

    @Test
    public void newerFeedVersionIsShownAndPromptedForInstall() throws Exception {
        // The next test shows the installed version compares equal to 1.1. So 1.10 counts as newer
        // by its second part, 10 > 1, although a string comparison would rank it lower.
        stubs.write(FEED, "{\"versionName\":\"1.10\",\"apkUrl\":\"https://lumora.example/appmarket/market-1.10.apk\","
                + "\"changelog\":\"修正問題\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("最新軟體版本：1.10", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修正問題", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click queued on the main looper, so the browser intent
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://lumora.example/appmarket/market-1.10.apk", intent.getDataString());
    }

    @Test
    public void installedFeedVersionIsShownWithoutPrompt() throws Exception {
        stubs.write(FEED, "{\"versionName\":\"1.1\",\"apkUrl\":\"https://lumora.example/a.apk\",\"changelog\":\"\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);

        idleUntil(() -> status.getText().toString().equals("最新軟體版本：1.1"));
        // A second, synchronous call after the strip has updated makes sure no dialog can still be
        // on its way from a run with an equal version.
        activity.performStoreSelfUpdateCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedCheckLeavesTheStatusStrip() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Called directly on the test thread with no feed written, so the check ends before it
        // touches the strip.
        activity.performStoreSelfUpdateCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("最新軟體更新", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
