/*
 * Sets up the home screen and checks for a newer build of the app itself. Each home entry either
 * starts SoftwareListActivity or CustomerServiceActivity, or passes a fixed web address to
 * openWebPage, which views it in a browser and shows a toast when that fails. onCreate also starts
 * a background thread running StoreUpdateCheckRunnable. performStoreSelfUpdateCheck fetches the
 * JSON feed, writes the feed's version into the status strip through runOnUiThread and, only when
 * isNewerVersion ranks it above the installed versionName, posts a StoreUpdatePromptRunnable built
 * from the feed's values. showStoreUpdatePrompt builds an install dialog whose install button
 * opens the feed's apkUrl as a web page.
 */
package com.teltario.appmarket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltario.appmarket.databinding.ActivityMainBinding;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The launcher: the home screen with its entries, and the store's self-update check.
 */
public class MainActivity extends AppCompatActivity {

    private static final String SHOPPING_URL = "https://shop.lumora.example/";
    private static final String KL138_URL = "https://lumora.example/products/kl138";
    private static final String TK818_URL = "https://lumora.example/products/tk818";
    private static final String STORE_INFO_URL = "https://lumora.example/store";
    private static final String STORE_UPDATE_URL = "https://lumora.example/appmarket/update.json";

    /**
     * Kept as a field because the update check writes the status strip through it after onCreate
     * has returned.
     */
    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // One listener object serves both software entries, so the two always lead to the same
        // screen.
        View.OnClickListener softwareListener = v -> startActivity(new Intent(this, SoftwareListActivity.class));
        binding.topSoftwareButton.setOnClickListener(softwareListener);
        binding.smartTubeInstallButton.setOnClickListener(softwareListener);
        binding.topShoppingButton.setOnClickListener(v -> openWebPage(SHOPPING_URL));
        binding.kl138Card.setOnClickListener(v -> openWebPage(KL138_URL));
        binding.tk818Card.setOnClickListener(v -> openWebPage(TK818_URL));
        View.OnClickListener storeInfoListener = v -> openWebPage(STORE_INFO_URL);
        binding.storeInfoCard.setOnClickListener(storeInfoListener);
        binding.storeInfoButton.setOnClickListener(storeInfoListener);
        View.OnClickListener contactListener = v -> startActivity(new Intent(this, CustomerServiceActivity.class));
        binding.contactAdvisorCard.setOnClickListener(contactListener);
        binding.contactAdvisorButton.setOnClickListener(contactListener);

        // Runs on its own thread because the check does blocking network reads, which Android does
        // not allow on the main thread.
        new Thread(new StoreUpdateCheckRunnable(this), "teltario-store-update-check").start();
    }

    /**
     * Runs on a background thread: reads the update feed, shows its version in the status strip
     * and posts the prompt when it is newer than the installed one. A failed check changes nothing.
     */
    public void performStoreSelfUpdateCheck() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(STORE_UPDATE_URL).openConnection();
            // A server that accepts no connection ends the check after 15 s, and one that stops
            // sending ends it after 20 s; without these limits the thread could wait forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // Caches are off so that each launch reads the current feed.
            connection.setUseCaches(false);
            // Any status other than 200 ends the check early: the strip keeps its default text and
            // no prompt appears.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            JSONObject feed;
            try (InputStream inputStream = connection.getInputStream();
                 Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A")) {
                feed = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            }
            // versionName is required, and getString throws when it is missing. apkUrl and
            // changelog fall back to empty strings.
            String versionName = feed.getString("versionName");
            String apkUrl = feed.optString("apkUrl", "");
            String changelog = feed.optString("changelog", "");
            // Views may only be touched on the main thread. The strip shows the feed's version
            // even when that version is not newer than the installed one.
            runOnUiThread(() -> binding.statusTextView.setText(
                    getString(R.string.latest_software_update_format, versionName)));

            // If the package lookup throws, the catch below ends the check, and the strip keeps
            // the feed version it was already given.
            String installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (isNewerVersion(versionName, installed)) {
                runOnUiThread(new StoreUpdatePromptRunnable(this, versionName, apkUrl, changelog));
            }
        } catch (Exception ignored) {
            // Keep the status strip as it was when the feed cannot be read.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Must run on the main thread because it builds and shows a dialog. The "later" button has no
     * listener, so it only dismisses the dialog.
     */
    public void showStoreUpdatePrompt(String versionName, String apkUrl, String changelog) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.latest_software_update_format, versionName))
                .setMessage(changelog)
                .setPositiveButton(R.string.install_now, (dialog, which) -> openWebPage(apkUrl))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    // Compares dotted numbers part by part; a missing part counts as 0.
    static boolean isNewerVersion(String latest, String installed) {
        // Every character other than a digit or a dot is stripped first, so "v1.10-beta" becomes
        // "1.10". Example: 1.10 against 1.9 compares 1 = 1, then 10 > 9, so the result is newer.
        // 1.1 against 1.1.0 runs to the end with all parts equal and returns false.
        String[] latestParts = latest.replaceAll("[^0-9.]", "").split("\\.");
        // A null installed name gives no parts, so every installed part counts as 0 and any feed
        // version with a nonzero part counts as newer.
        String[] installedParts = installed == null ? new String[0] : installed.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, installedParts.length); i++) {
            // Empty parts, from doubled dots or a string with no digits, count as 0. A part too
            // large for int makes parseInt throw, and performStoreSelfUpdateCheck catches that.
            int a = i < latestParts.length && !latestParts[i].isEmpty() ? Integer.parseInt(latestParts[i]) : 0;
            int b = i < installedParts.length && !installedParts[i].isEmpty() ? Integer.parseInt(installedParts[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private void openWebPage(String url) {
        try {
            // Any failure to start the view intent, such as no app that handles the address, ends
            // in a toast and not a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "無法開啟網頁，請稍後再試", Toast.LENGTH_SHORT).show();
        }
    }
}
