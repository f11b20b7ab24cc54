/*
 * Robolectric tests of the customer-service form, each reaching CustomerServiceActivity through
 * the home screen's contact card. The StubServices rule serves the network endpoints. The path
 * returned by stubs.write is the file the assertions read to see whether the form was posted and
 * what record it produced. Toasts are read from ShadowToast, and idleUntil waits for the
 * background submission to post its result.
 */
package com.teltario.appmarket;

import static com.teltario.appmarket.StubServices.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    @Rule
    public final StubServices stubs = new StubServices();

    private static final String MAILBOX = "formsubmit.co/ajax/service@lumora.example";

    /** Opens the customer-service screen from the home screen's contact card, as a user does. */
    private CustomerServiceActivity openFromHome() {
        // setup() drives the home activity through create, start and resume, so its click
        // listeners are in place before the click.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.contactAdvisorCard).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Building the activity from the intent the home screen actually fired also checks that
        // the contact card targets this screen.
        return Robolectric.buildActivity(CustomerServiceActivity.class, intent).setup().get();
    }

    /** The form's inputs have no R fields: they are found by name, as CustomerServiceBridge does. */
    private static EditText input(CustomerServiceActivity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private static void type(CustomerServiceActivity activity, String idName, String text) {
        input(activity, idName).setText(text);
    }

    private static String text(CustomerServiceActivity activity, String idName) {
        return input(activity, idName).getText().toString();
    }

    @Test
    public void missingRequiredFieldsToastAndSendNothing() throws Exception {
        // Starting with an empty file means that any submission would make it non-empty.
        Path mailbox = stubs.write(MAILBOX, "");
        CustomerServiceActivity activity = openFromHome();
        type(activity, "customerNameInput", "王小明");
        // Contact is left unfilled and feedback is only spaces; the test expects both to count as
        // missing.
        type(activity, "feedbackInput", "   ");

        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("請至少填寫姓名、聯繫方式與問題反饋", ShadowToast.getTextOfLatestToast());
        // The fixed wait gives any submission started by mistake time to reach the file before the
        // file is checked as empty.
        Thread.sleep(200);
        assertEquals(0, Files.size(mailbox));
    }

    @Test
    public void filledFormReachesTheServiceAndIsCleared() throws Exception {
        Path mailbox = stubs.write(MAILBOX, "");
        // The record's purchase date is expected to be today's date in yyyy.MM.dd when the field
        // is not typed, so the expected text is built from the same clock.
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.TAIWAN).format(new Date());
        CustomerServiceActivity activity = openFromHome();
        type(activity, "customerNameInput", "王小明");
        type(activity, "customerContactInput", "0912-345-678");
        type(activity, "purchaseModelInput", "KL138");
        // The ampersand must arrive in the record exactly as typed.
        type(activity, "feedbackInput", "無法開機 & 重開");

        activity.findViewById(R.id.submitButton).performClick();
        idleUntil(() -> "客服表單已送出，我們會盡快與您聯繫".equals(ShadowToast.getTextOfLatestToast()));
        String record = new String(Files.readAllBytes(mailbox), StandardCharsets.UTF_8);
        // The record lists the fields in a fixed order, one per line, and the unfilled purchase
        // place appears as a placeholder word.
        assertTrue(record, record.contains("姓名/稱呼: 王小明\n聯繫方式: 0912-345-678\n購買型號: KL138\n"
                + "購買地點: 未填寫\n何時購買: " + today + "\n問題反饋: 無法開機 & 重開\n"));
        // After a successful send the inputs are emptied, except the date, which goes back to
        // today.
        assertEquals("", text(activity, "customerNameInput"));
        assertEquals("", text(activity, "feedbackInput"));
        assertEquals(today, text(activity, "purchaseDateInput"));
    }

    @Test
    public void rejectedFormToastsTheFailure() throws Exception {
        // No mailbox file is written in this test, so the post is expected to fail and the form
        // must keep what was typed.
        CustomerServiceActivity activity = openFromHome();
        type(activity, "customerNameInput", "王小明");
        type(activity, "customerContactInput", "0912-345-678");
        type(activity, "feedbackInput", "無法開機");

        activity.findViewById(R.id.submitButton).performClick();
        idleUntil(() -> "送出失敗，請稍後再試或改用官方 LINE 聯繫".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("王小明", text(activity, "customerNameInput"));
    }

    @Test
    public void officialLineButtonOpensTheLineLink() {
        CustomerServiceActivity activity = openFromHome();

        activity.findViewById(R.id.officialLineButton).performClick();
        // The button is expected to start a view intent for the fixed official-line address.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://line.me/R/ti/p/@lumora", intent.getDataString());
    }
}
