/*
 * Static helpers behind a customer-service screen: they read six text fields from the current
 * activity by resource name, require three of them, then post all six as a URL-encoded form on a
 * background thread and report the result in toasts on the UI thread. Control runs from
 * submitCustomerServiceForm through collectFormData, then on a worker thread through postForm,
 * buildRequestBody and readResponse, and finally back through runOnUiThread to clearForm and
 * showToast. A second entry point opens a fixed chat link in whatever app handles it. No state is
 * kept between calls, and each submission reads the views again.
 */
package com.teltario.appmarket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CustomerServiceBridge {

    /**
     * Target of openOfficialLine, opened through ACTION_VIEW so any installed app or browser that
     * handles the link receives it.
     */
    private static final String LINE_URL = "https://line.me/R/ti/p/@lumora";
    /**
     * Endpoint that postForm sends the URL-encoded body to, asking for a JSON reply through the
     * Accept header.
     */
    private static final String FORM_ENDPOINT = "https://formsubmit.co/ajax/service@lumora.example";

    /**
     * Private constructor keeps the class static-only.
     */
    private CustomerServiceBridge() {
    }

    /**
     * Must be called on the UI thread, because it reads views and shows toasts before handing off;
     * only the network post runs on the new thread. A null activity is ignored without feedback.
     */
    public static void submitCustomerServiceForm(final Activity activity) {
        if (activity == null) {
            return;
        }

        // Null here means at least one of the six EditText ids could not be resolved in the
        // current layout.
        final FormData formData = collectFormData(activity);
        if (formData == null) {
            showToast(activity, "客服表單載入失敗，請重新開啟 APP 後再試");
            return;
        }

        // Model, location and date are optional: collectFormData fills the date with today, and
        // buildRequestBody replaces the others with a placeholder.
        if (TextUtils.isEmpty(formData.name)
                || TextUtils.isEmpty(formData.contact)
                || TextUtils.isEmpty(formData.feedback)) {
            showToast(activity, "請至少填寫姓名、聯繫方式與問題反饋");
            return;
        }

        showToast(activity, "正在送出客服表單，請稍候…");
        // Each submit starts a fresh named thread, so repeated taps each send their own post;
        // nothing queues or deduplicates them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postForm(activity, formData);
            }
        }, "lumora-customer-service-submit").start();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the handler in its own task; any exception from parsing or
     * starting, such as no app able to view the link, becomes a toast instead of a crash.
     */
    public static void openOfficialLine(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINE_URL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            showToast(activity, "無法開啟官方 LINE，請稍後再試");
        }
    }

    /**
     * Returns null unless all six fields resolve. Values are trimmed, so input made only of
     * whitespace counts as empty in the checks in submitCustomerServiceForm.
     */
    private static FormData collectFormData(Activity activity) {
        EditText nameInput = findEditText(activity, "customerNameInput");
        EditText contactInput = findEditText(activity, "customerContactInput");
        EditText modelInput = findEditText(activity, "purchaseModelInput");
        EditText locationInput = findEditText(activity, "purchaseLocationInput");
        EditText dateInput = findEditText(activity, "purchaseDateInput");
        EditText feedbackInput = findEditText(activity, "feedbackInput");

        if (nameInput == null || contactInput == null || modelInput == null
                || locationInput == null || dateInput == null || feedbackInput == null) {
            return null;
        }

        String purchaseDate = safeText(dateInput);
        // An empty date is replaced by today's date in yyyy.MM.dd form and written back into the
        // field, so the user sees the value that was sent.
        if (TextUtils.isEmpty(purchaseDate)) {
            purchaseDate = formatToday();
            dateInput.setText(purchaseDate);
        }

        return new FormData(
                safeText(nameInput),
                safeText(contactInput),
                safeText(modelInput),
                safeText(locationInput),
                purchaseDate,
                safeText(feedbackInput)
        );
    }

    /**
     * Runs on the worker thread, and every UI change goes through runOnUiThread. Timeouts are 15 s
     * to connect and 20 s to read; any exception, a timeout included, ends in the generic
     * network-failure toast.
     */
    private static void postForm(final Activity activity, FormData formData) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(FORM_ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "LumoraAppMarket/1.1");

            String body = buildRequestBody(formData);
            // The body is encoded as UTF-8 bytes to match the charset declared in Content-Type.
            byte[] bytes = body.getBytes("UTF-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();

            // getResponseCode blocks until the status line arrives or the read timeout expires.
            int code = connection.getResponseCode();
            String response = readResponse(connection, code);

            // Only 2xx counts as success; the form is then cleared and its date reset to today.
            if (code >= 200 && code < 300) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearForm(activity);
                        showToast(activity, "客服表單已送出，我們會盡快與您聯繫");
                    }
                });
                return;
            }

            // An empty response body gives a message that shows the status, e.g. HTTP 500; any
            // non-empty body gives a generic message that points to the chat channel instead.
            final String failureMessage = TextUtils.isEmpty(response)
                    ? "送出失敗（HTTP " + code + "），請稍後再試"
                    : "送出失敗，請稍後再試或改用官方 LINE 聯繫";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(activity, failureMessage);
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(activity, "網路送出失敗，請稍後再試或改用官方 LINE 聯繫");
                }
            });
        } finally {
            // Runs on every path, including the early return after success.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * LinkedHashMap keeps insertion order: the three underscore control fields (subject, captcha
     * off, table template) come first, then the six user fields keyed by their labels. Each key
     * and value is URL-encoded as UTF-8 and the pairs are joined with '&', so a name such as "A B"
     * is sent as "A+B".
     */
    private static String buildRequestBody(FormData formData) throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // The fallbacks cover empty values, although name, contact and feedback have already been
        // checked as non-empty before postForm calls this.
        fields.put("_subject", "Lumora 客服專區問題反饋 - " + fallback(formData.name, "未署名使用者"));
        fields.put("_captcha", "false");
        fields.put("_template", "table");
        fields.put("姓名/稱呼", fallback(formData.name, "未填寫"));
        fields.put("聯繫方式", fallback(formData.contact, "未填寫"));
        fields.put("購買型號", fallback(formData.model, "未填寫"));
        fields.put("購買地點", fallback(formData.location, "未填寫"));
        fields.put("何時購買", fallback(formData.purchaseDate, formatToday()));
        fields.put("問題反饋", fallback(formData.feedback, "未填寫"));

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, so line breaks are
     * lost. A missing stream or any read failure returns an empty string, which postForm treats as
     * no body.
     */
    private static String readResponse(HttpURLConnection connection, int code) {
        InputStream stream = null;
        try {
            // Error responses (4xx/5xx) carry their body on the error stream
            if (code >= 400) {
                // getErrorStream can return null, for example when the server sent no body; that
                // case returns "" below.
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            if (stream == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Called on the UI thread after a successful post; setText skips any id missing from the
     * layout.
     */
    private static void clearForm(Activity activity) {
        setText(activity, "customerNameInput", "");
        setText(activity, "customerContactInput", "");
        setText(activity, "purchaseModelInput", "");
        setText(activity, "purchaseLocationInput", "");
        // The date is reset to today rather than left blank, matching the default that
        // collectFormData applies.
        setText(activity, "purchaseDateInput", formatToday());
        setText(activity, "feedbackInput", "");
    }

    private static void setText(Activity activity, String idName, String value) {
        EditText view = findEditText(activity, idName);
        if (view != null) {
            view.setText(value);
        }
    }

    // Views are resolved by resource name at runtime; missing ids yield null
    private static EditText findEditText(Activity activity, String idName) {
        // getIdentifier returns 0 when this package has no id resource of that name.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        View view = activity.findViewById(id);
        // A view that has the id but is not an EditText also yields null.
        return view instanceof EditText ? (EditText) view : null;
    }

    /**
     * Null-safe and trimmed, so callers always get a non-null string.
     */
    private static String safeText(EditText editText) {
        return editText == null || editText.getText() == null
                ? ""
                : editText.getText().toString().trim();
    }

    private static String fallback(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private static String formatToday() {
        // Uses the yyyy.MM.dd pattern in the device's default time zone, with a new formatter on
        // each call.
        return new SimpleDateFormat("yyyy.MM.dd", Locale.TAIWAN).format(new Date());
    }

    /**
     * postForm reaches this only through runOnUiThread, because a Toast needs a Looper thread.
     */
    private static void showToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An immutable snapshot of the field values, taken on the UI thread so that the worker thread
     * never touches views.
     */
    private static final class FormData {
        final String name;
        final String contact;
        final String model;
        final String location;
        final String purchaseDate;
        final String feedback;

        FormData(String name, String contact, String model, String location, String purchaseDate, String feedback) {
            this.name = name;
            this.contact = contact;
            this.model = model;
            this.location = location;
            this.purchaseDate = purchaseDate;
            this.feedback = feedback;
        }
    }
}
