/*
 * Shows a list of installable apps read from a bundled JSON asset, refreshes some entries' version
 * and download link from a remote source, and downloads and installs the one the user taps.
 * onCreate loads the asset; parseAndApplyJson fills the shared items list, then
 * refreshDynamicItems resolves GitHub latest releases or scraped download pages on a shared thread
 * pool and posts results back with runOnUiThread. A tap goes through startDownload, which checks
 * the link, network and install permission, streams the file to app storage, and passes it to
 * installDownloadedPackage. AppItem state flags and progress are written from worker threads and
 * read by the adapter whenever rows rebind.
 */
package com.teltario.appmarket;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.appmarket.databinding.ActivitySoftwareListBinding;
import com.teltario.appmarket.databinding.ItemAppBinding;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the item list, the adapter and the deferred-install id; every UI change goes through
 * notifyDataSetChanged because AppItem objects are mutated in place rather than replaced.
 */
public class SoftwareListActivity extends AppCompatActivity {

    private static final String BUNDLED_JSON_ASSET = "software_list.json";
    /**
     * Static, so every instance of this screen shares the same four threads for release lookups,
     * package downloads and icon fetches; a fifth task waits in the queue until one of them is
     * free.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Captures the href value of an anchor whose id is download_link; the id attribute must appear
     * before href inside the tag for this to match.
     */
    private static final Pattern APKPURE_DOWNLOAD_PATTERN = Pattern.compile(
            "<a[^>]*id=[\"']download_link[\"'][^>]*href=[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Captures the first token without whitespace or '<' after "Latest Version"; DOTALL lets the
     * lazy .+? span line breaks, so the first such phrase after "Download" wins.
     */
    private static final Pattern APKPURE_VERSION_PATTERN = Pattern.compile(
            "Download\\s+.+?\\s+Latest\\s+Version\\s+([^\\s<]+)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );

    private ActivitySoftwareListBinding binding;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place
     * (clear/addAll) and never reassigned.
     */
    private final List<AppItem> items = new ArrayList<>();
    private AppAdapter adapter;

    /**
     * Holds the id of an item whose download was put off to ask for the install-unknown-apps
     * permission; onResume reads and clears it.
     */
    private String pendingInstallAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySoftwareListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // startDownload serves as the AppActionListener, so both the row and its button start a
        // download.
        adapter = new AppAdapter(this, items, this::startDownload);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);

        View.OnClickListener backListener = v -> finish();
        binding.backHomeButton.setOnClickListener(backListener);
        binding.backIconView.setOnClickListener(backListener);
        // Retry reruns only the dynamic lookup over the current items; it does not reread the
        // bundled asset.
        binding.retryButton.setOnClickListener(v -> refreshDynamicItems());

        loadBundledConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the installer, whether the user installed or cancelled.
        for (AppItem item : items) {
            item.isInstalling = false;
        }
        adapter.notifyDataSetChanged();
        // The id is cleared before the permission check, so if the user came back without granting
        // it nothing restarts and another tap is needed.
        if (pendingInstallAppId != null) {
            AppItem item = findItemById(pendingInstallAppId);
            pendingInstallAppId = null;
            if (item != null && canRequestInstallPackagesCompat()) {
                startDownload(item);
            }
        }
    }

    private void loadBundledConfig() {
        binding.statusView.setText(getString(R.string.loading));
        binding.retryButton.setVisibility(View.GONE);
        // Any failure, from opening the asset to a malformed JSON entry, ends in showLoadFailed
        // and leaves the current items as they were.
        try (InputStream inputStream = getAssets().open(BUNDLED_JSON_ASSET)) {
            String json = readFully(inputStream);
            parseAndApplyJson(json);
        } catch (Exception e) {
            showLoadFailed(getString(R.string.load_failed));
        }
    }

    /**
     * Missing fields take defaults: an empty object at index 2 becomes id "app_2", name "App",
     * baseName "App" and file "app_2.apk". A missing "apps" array yields an empty list, while a
     * non-object entry makes getJSONObject throw and abandons the whole parse.
     */
    private void parseAndApplyJson(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray apps = root.optJSONArray("apps");
        List<AppItem> parsedItems = new ArrayList<>();

        if (apps != null) {
            for (int i = 0; i < apps.length(); i++) {
                JSONObject obj = apps.getJSONObject(i);
                AppItem item = new AppItem();
                item.id = obj.optString("id", "app_" + i);
                item.name = obj.optString("name", obj.optString("packageFileName", "App"));
                item.baseName = obj.optString("baseName", item.name);
                item.description = obj.optString("description", "");
                item.sizeLabel = obj.optString("sizeLabel", getString(R.string.unknown_size));
                item.iconUrl = obj.optString("iconUrl", "");
                item.downloadUrl = obj.optString("downloadUrl", "");
                item.packageFileName = obj.optString("packageFileName", item.id + ".apk");
                JSONObject dynamicObj = obj.optJSONObject("dynamicSource");
                if (dynamicObj != null) {
                    item.dynamicSource = DynamicSource.fromJson(dynamicObj);
                }
                parsedItems.add(item);
            }
        }

        // Entries are parsed into a temporary list first, so a throw partway through never leaves
        // items half replaced.
        items.clear();
        items.addAll(parsedItems);
        adapter.notifyDataSetChanged();

        binding.statusView.setText(getString(R.string.bundled_source_label, items.size()));
        binding.retryButton.setVisibility(View.GONE);

        // The bundled values are already on screen before the lookup starts, so they stay visible
        // if it fails or runs slowly.
        refreshDynamicItems();
    }

    /**
     * Only items that carry a dynamicSource are refreshed; the snapshot list means the worker
     * iterates its own copy rather than the shared items.
     */
    private void refreshDynamicItems() {
        List<AppItem> dynamicItems = new ArrayList<>();
        for (AppItem item : items) {
            if (item.dynamicSource != null) {
                dynamicItems.add(item);
            }
        }

        if (dynamicItems.isEmpty()) {
            binding.statusView.setText(getString(R.string.bundled_source_label, items.size()));
            binding.retryButton.setVisibility(View.GONE);
            return;
        }

        // Offline, the bundled links are kept and retry is offered without any request being made.
        if (!isNetworkAvailable()) {
            binding.statusView.setText(getString(R.string.dynamic_fallback_status, items.size()));
            binding.retryButton.setVisibility(View.VISIBLE);
            return;
        }

        binding.statusView.setText(getString(R.string.updating_latest_versions, dynamicItems.size()));
        binding.retryButton.setVisibility(View.GONE);

        // One pool thread resolves the sources one after another; an item whose lookup throws or
        // finds no link is skipped and keeps its bundled values.
        NETWORK_EXECUTOR.execute(() -> {
            int successCount = 0;
            for (AppItem item : dynamicItems) {
                try {
                    ReleaseInfo release = resolveDynamicRelease(item.dynamicSource);
                    if (release == null || TextUtils.isEmpty(release.downloadUrl)) {
                        continue;
                    }
                    // AppItem fields are shown by the adapter, so they are changed on the UI
                    // thread; item and release are fresh variables on each pass, so each posted
                    // lambda applies its own pair.
                    runOnUiThread(() -> applyReleaseInfo(item, release));
                    successCount++;
                } catch (Exception ignored) {
                    // Keep bundled fallback values when dynamic lookup fails.
                }
            }

            // The lambda below needs an effectively final copy of the counter.
            final int finalSuccessCount = successCount;
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
                binding.statusView.setText(getString(R.string.dynamic_update_done, items.size(), finalSuccessCount));
                // Retry stays hidden if at least one lookup worked: with three dynamic items and
                // one success it is gone, with zero successes it shows.
                binding.retryButton.setVisibility(finalSuccessCount > 0 ? View.GONE : View.VISIBLE);
            });
        });
    }

    /**
     * An empty or unknown type returns null, which the caller treats as "no update" for that item.
     */
    private ReleaseInfo resolveDynamicRelease(DynamicSource source) throws Exception {
        if (source == null || TextUtils.isEmpty(source.type)) {
            return null;
        }
        if ("github_latest_release".equals(source.type)) {
            return resolveGithubLatestRelease(source);
        }
        if ("apkpure_download_page".equals(source.type)) {
            return resolveApkPureLatestRelease(source);
        }
        return null;
    }

    /**
     * Reads a GitHub latest-release JSON. The first asset whose name ends in .apk is the default;
     * if a keyword is set, the first .apk asset containing it case-insensitively replaces that and
     * ends the loop. With assets app-arm64.apk and app-universal.apk and keyword "universal", the
     * second is chosen; without a keyword, the first.
     */
    private ReleaseInfo resolveGithubLatestRelease(DynamicSource source) throws Exception {
        String body = fetchTextFromUrl(source.apiUrl, true);
        JSONObject root = new JSONObject(body);
        // A tag such as "v1.2.3" becomes "1.2.3"; an empty tag falls back to the configured
        // version.
        String versionName = normalizeVersionTag(root.optString("tag_name"));
        if (TextUtils.isEmpty(versionName)) {
            versionName = source.fallbackVersion;
        }

        JSONArray assets = root.optJSONArray("assets");
        String downloadUrl = null;
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset == null) {
                    continue;
                }
                String assetName = asset.optString("name");
                String browserDownloadUrl = asset.optString("browser_download_url");
                if (TextUtils.isEmpty(assetName) || TextUtils.isEmpty(browserDownloadUrl)) {
                    continue;
                }
                if (!assetName.toLowerCase(Locale.US).endsWith(".apk")) {
                    continue;
                }
                if (downloadUrl == null) {
                    downloadUrl = browserDownloadUrl;
                }
                if (!TextUtils.isEmpty(source.preferredAssetKeyword)) {
                    String lowerName = assetName.toLowerCase(Locale.US);
                    String keyword = source.preferredAssetKeyword.toLowerCase(Locale.US);
                    if (lowerName.contains(keyword)) {
                        downloadUrl = browserDownloadUrl;
                        break;
                    }
                }
            }
        }

        // A release with no .apk asset returns null, so the item keeps its bundled link.
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        // The extension is fixed to apk because only assets ending in .apk are accepted above.
        return new ReleaseInfo(versionName, downloadUrl, "apk");
    }

    /**
     * Scrapes an HTML download page for the version and link. The extension comes from the link
     * path: "/xapk/" gives xapk, otherwise "/apk/" gives apk, otherwise the configured
     * fileExtension is kept.
     */
    private ReleaseInfo resolveApkPureLatestRelease(DynamicSource source) throws Exception {
        String body = fetchTextFromUrl(source.pageUrl, false);
        String versionName = parseApkPureVersion(body);
        if (TextUtils.isEmpty(versionName)) {
            versionName = source.fallbackVersion;
        }

        String downloadUrl = parseApkPureDownloadUrl(body);
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        String fileExtension = source.fileExtension;
        String lowerUrl = downloadUrl.toLowerCase(Locale.US);
        if (lowerUrl.contains("/xapk/")) {
            fileExtension = "xapk";
        } else if (lowerUrl.contains("/apk/")) {
            fileExtension = "apk";
        }

        return new ReleaseInfo(versionName, downloadUrl, fileExtension);
    }

    /**
     * Runs on the UI thread. With baseName "Foo", no prefixes and version "v2.0", the name becomes
     * "Foo 2.0" and the file "Foo_2.0.apk"; the release's extension wins over the source's, and
     * "apk" is the last fallback.
     */
    private void applyReleaseInfo(AppItem item, ReleaseInfo release) {
        item.downloadUrl = release.downloadUrl;

        String versionPart = normalizeVersionTag(release.versionName);
        String namePrefix = item.dynamicSource != null && !TextUtils.isEmpty(item.dynamicSource.displayNamePrefix)
                ? item.dynamicSource.displayNamePrefix
                : item.baseName;
        item.name = TextUtils.isEmpty(versionPart) ? namePrefix : namePrefix + " " + versionPart;

        String filePrefix = item.dynamicSource != null && !TextUtils.isEmpty(item.dynamicSource.fileNamePrefix)
                ? item.dynamicSource.fileNamePrefix
                : item.baseName;
        String extension = !TextUtils.isEmpty(release.fileExtension)
                ? release.fileExtension
                : item.dynamicSource != null ? item.dynamicSource.fileExtension : "apk";
        item.packageFileName = buildPackageFileName(filePrefix, versionPart, extension);
    }

    /**
     * Used when the bundled asset cannot be read; the retry button it shows only reruns the
     * dynamic lookup.
     */
    private void showLoadFailed(String message) {
        binding.statusView.setText(message);
        binding.retryButton.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Guards run in order: a repeated tap while downloading is ignored, then a missing link, no
     * network and missing install permission each stop with a message. The permission case stores
     * the id so onResume can resume the download after the settings screen.
     */
    private void startDownload(AppItem item) {
        if (item.isDownloading) {
            return;
        }
        if (TextUtils.isEmpty(item.downloadUrl)) {
            Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canRequestInstallPackagesCompat()) {
            pendingInstallAppId = item.id;
            requestInstallPermission();
            return;
        }

        item.isDownloading = true;
        item.isInstalling = false;
        item.progress = 0;
        adapter.notifyDataSetChanged();
        // The link and file name are copied on the UI thread, so a later dynamic refresh that
        // reassigns these item fields does not change a download that has already started.
        String downloadUrl = item.downloadUrl;
        String packageFileName = item.packageFileName;

        NETWORK_EXECUTOR.execute(() -> {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection connection = null;
            File outputFile = null;

            try {
                // App-specific external storage needs no storage permission; it returns null when
                // that storage is unavailable.
                File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) {
                    throw new IllegalStateException("External files dir unavailable");
                }
                if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                    throw new IllegalStateException("Cannot create download dir");
                }

                // An empty file name falls back to the item id plus ".apk".
                String fileName = TextUtils.isEmpty(packageFileName) ? item.id + ".apk" : packageFileName;
                outputFile = new File(downloadDir, fileName);

                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                // Timeouts are 15 s to connect and 30 s for each read, not for the whole transfer.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) TeltarioAppMarket/1.0");
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,application/zip,*/*");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status outside 200–299 is thrown and handled by the catch below, which
                // resets the row.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IllegalStateException("HTTP " + responseCode);
                }

                // This is -1 when the server sends no length or the length does not fit an int;
                // progress then stays at 0 until the download finishes.
                int contentLength = connection.getContentLength();
                inputStream = new BufferedInputStream(connection.getInputStream());
                outputStream = new FileOutputStream(outputFile, false);

                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    total += read;
                    if (contentLength > 0) {
                        // Long arithmetic keeps total * 100 from overflowing on large files: 5 MiB
                        // of a 20 MiB file gives 25. A UI refresh is posted only when the whole
                        // percent changes, so at most about a hundred are posted.
                        final int progress = (int) (total * 100L / contentLength);
                        if (progress != item.progress) {
                            item.progress = progress;
                            runOnUiThread(adapter::notifyDataSetChanged);
                        }
                    }
                }
                outputStream.flush();

                // These flags are written on the worker thread; the posted notify makes the
                // adapter rebind and read them.
                item.isDownloading = false;
                item.isInstalling = true;
                item.progress = 100;
                runOnUiThread(adapter::notifyDataSetChanged);

                // Unzipping and session writes happen here on the worker; only the single-APK
                // installer hop moves to the UI thread. The toast follows the hand-off, not the
                // end of the install.
                installDownloadedPackage(outputFile);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.download_complete), Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                item.isDownloading = false;
                item.isInstalling = false;
                item.progress = 0;
                runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                    Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Each close has its own try so a failure on one still lets the next resource be
                // released.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Names ending in .xapk, .apks or .zip are unzipped; anything else is treated as one APK. One
     * APK inside the archive goes to the system installer, several are committed as a single split
     * session, and none throws so startDownload reports failure.
     */
    private void installDownloadedPackage(File archiveFile) throws Exception {
        String lowerName = archiveFile.getName().toLowerCase(Locale.US);
        if (!(lowerName.endsWith(".xapk") || lowerName.endsWith(".apks") || lowerName.endsWith(".zip"))) {
            runOnUiThread(() -> installApk(archiveFile));
            return;
        }

        List<File> extractedApks = extractApkFilesFromArchive(archiveFile);
        if (extractedApks.isEmpty()) {
            throw new IllegalStateException("No APK files found inside archive");
        }

        if (extractedApks.size() == 1) {
            File apkFile = extractedApks.get(0);
            runOnUiThread(() -> installApk(apkFile));
            return;
        }

        commitSplitApkInstall(extractedApks);
    }

    private List<File> extractApkFilesFromArchive(File archiveFile) throws Exception {
        // A timestamped directory under the cache keeps each extraction apart from earlier ones.
        File extractDir = new File(getCacheDir(), "package_extract_" + System.currentTimeMillis());
        if (!extractDir.exists() && !extractDir.mkdirs()) {
            throw new IllegalStateException("Cannot create extract dir");
        }

        List<File> apkFiles = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(archiveFile)))) {
            ZipEntry entry;
            byte[] buffer = new byte[16 * 1024];
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Directories and any entry not ending in .apk are skipped; closeEntry moves the
                // stream to the next entry.
                if (entry.isDirectory()) {
                    zipInputStream.closeEntry();
                    continue;
                }

                String entryName = entry.getName();
                if (TextUtils.isEmpty(entryName) || !entryName.toLowerCase(Locale.US).endsWith(".apk")) {
                    zipInputStream.closeEntry();
                    continue;
                }

                // Only the last path segment of the entry name is used, so APKs from subfolders
                // land side by side in extractDir.
                File outFile = new File(extractDir, new File(entryName).getName());
                try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
                    int read;
                    // read returns -1 at the end of the current entry, not the whole archive.
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }
                apkFiles.add(outFile);
                zipInputStream.closeEntry();
            }
        }
        return apkFiles;
    }

    /**
     * Writes every APK into one PackageInstaller session as a named stream sized to its file
     * length, syncing each before closing it, then commits. The result is delivered as a broadcast
     * to PackageInstallReceiver with ACTION_INSTALL_COMMIT; using the session id as request code
     * gives each session its own PendingIntent.
     */
    private void commitSplitApkInstall(List<File> apkFiles) throws Exception {
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        int sessionId = packageInstaller.createSession(params);

        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            byte[] buffer = new byte[16 * 1024];
            for (File apkFile : apkFiles) {
                try (InputStream inputStream = new FileInputStream(apkFile);
                     OutputStream outputStream = session.openWrite(apkFile.getName(), 0, apkFile.length())) {
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    session.fsync(outputStream);
                }
            }

            Intent callbackIntent = new Intent(this, PackageInstallReceiver.class);
            callbackIntent.setAction(PackageInstallReceiver.ACTION_INSTALL_COMMIT);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 and later require an explicit mutability flag, and a mutable intent lets
            // the installer add its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    callbackIntent,
                    flags
            );
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            // A failed write or commit abandons the session so it is not left open, then rethrows
            // to startDownload's error handling.
            packageInstaller.abandonSession(sessionId);
            throw e;
        } finally {
            // The session handle is closed whether or not the commit succeeded.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * The authority must match the FileProvider declared for this app, and the file's directory
     * must be covered by that provider's paths, or getUriForFile throws.
     */
    private void installApk(File apkFile) {
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The installer is launched from a background-posted task, hence NEW_TASK; the read grant
        // lets it open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before Android 8 there is no per-app runtime check for installing unknown apps, so this
     * reports true.
     */
    private boolean canRequestInstallPackagesCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * On Android 8 and later this opens the per-app "install unknown apps" settings screen; on
     * older versions only the toast is shown.
     */
    private void requestInstallPermission() {
        Toast.makeText(this, getString(R.string.permission_install_unknown), Toast.LENGTH_LONG).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Android 6 and later check the active network for the INTERNET capability; older versions use
     * the deprecated connected flag. No validation that the network actually reaches the internet
     * is made.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * preferJson sends GitHub API headers; otherwise browser-style HTML Accept headers are used. A
     * non-2xx status throws, and the body is decoded as UTF-8 by readFully.
     */
    private String fetchTextFromUrl(String urlString, boolean preferJson) throws Exception {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", preferJson ? "TeltarioAppMarket/1.0" : "Mozilla/5.0 (Android) TeltarioAppMarket/1.0");
            if (preferJson) {
                connection.setRequestProperty("Accept", "application/vnd.github+json");
                connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            } else {
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("HTTP " + responseCode);
            }

            inputStream = new BufferedInputStream(connection.getInputStream());
            return readFully(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the version from the page with any leading v/V removed, or null when the page is
     * empty or the phrase is absent.
     */
    private String parseApkPureVersion(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        Matcher matcher = APKPURE_VERSION_PATTERN.matcher(html);
        if (matcher.find()) {
            return normalizeVersionTag(matcher.group(1));
        }
        return null;
    }

    /**
     * A protocol-relative link "//host/x" gets "https:" prepended and a root-relative "/x" gets
     * the site's https origin below; absolute links are returned unchanged.
     */
    private String parseApkPureDownloadUrl(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        Matcher matcher = APKPURE_DOWNLOAD_PATTERN.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String downloadUrl = matcher.group(1);
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        if (downloadUrl.startsWith("//")) {
            return "https:" + downloadUrl;
        }
        if (downloadUrl.startsWith("/")) {
            return "https://apkpure.com" + downloadUrl;
        }
        return downloadUrl;
    }

    /**
     * Both parts are sanitized and the extension lowercased: ("My App", "1.0", "XAPK") gives
     * "My_App_1.0.xapk".
     */
    private String buildPackageFileName(String baseName, String version, String extension) {
        String safeBase = sanitizeFilePart(baseName);
        String safeVersion = sanitizeFilePart(version);
        String safeExtension = TextUtils.isEmpty(extension) ? "apk" : extension.toLowerCase(Locale.US);
        if (TextUtils.isEmpty(safeVersion)) {
            return safeBase + "." + safeExtension;
        }
        return safeBase + "_" + safeVersion + "." + safeExtension;
    }

    /**
     * Null or empty returns "app"; otherwise the value is trimmed and each run of path-hostile
     * characters or whitespace becomes one underscore, so "a b/c" gives "a_b_c".
     */
    private String sanitizeFilePart(String value) {
        if (TextUtils.isEmpty(value)) {
            return "app";
        }
        return value.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }

    /**
     * Null or empty gives ""; only one leading v or V is removed after trimming, so " v1.0 " gives
     * "1.0".
     */
    private String normalizeVersionTag(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String result = value.trim();
        if (result.startsWith("v") || result.startsWith("V")) {
            return result.substring(1);
        }
        return result;
    }

    /**
     * Reads the whole stream as UTF-8 into memory; closing the stream is left to the caller.
     */
    private String readFully(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Linear search returning the first match, or null if the list was reloaded without that id.
     */
    private AppItem findItemById(String id) {
        for (AppItem item : items) {
            if (TextUtils.equals(item.id, id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The single callback shared by each row and its action button.
     */
    private interface AppActionListener {
        void onInstallClick(AppItem item);
    }

    /**
     * Immutable result of one release lookup, applied to an item by applyReleaseInfo.
     */
    private static final class ReleaseInfo {
        final String versionName;
        final String downloadUrl;
        final String fileExtension;

        ReleaseInfo(String versionName, String downloadUrl, String fileExtension) {
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.fileExtension = fileExtension;
        }
    }

    /**
     * Parsed per app from "dynamicSource"; apiUrl is used by the GitHub type and pageUrl by the
     * page-scraping type.
     */
    private static class DynamicSource {
        String type;
        String apiUrl;
        String pageUrl;
        String displayNamePrefix;
        String fileNamePrefix;
        String fallbackVersion;
        String preferredAssetKeyword;
        String fileExtension;

        /**
         * Every missing field becomes an empty string except fileExtension, which defaults to
         * "apk".
         */
        static DynamicSource fromJson(JSONObject object) {
            DynamicSource source = new DynamicSource();
            source.type = object.optString("type", "");
            source.apiUrl = object.optString("apiUrl", "");
            source.pageUrl = object.optString("pageUrl", "");
            source.displayNamePrefix = object.optString("displayNamePrefix", "");
            source.fileNamePrefix = object.optString("fileNamePrefix", "");
            source.fallbackVersion = object.optString("fallbackVersion", "");
            source.preferredAssetKeyword = object.optString("preferredAssetKeyword", "");
            source.fileExtension = object.optString("fileExtension", "apk");
            return source;
        }
    }

    /**
     * Mutable row model; isDownloading, isInstalling and progress drive which state bind shows.
     */
    private static class AppItem {
        String id;
        String name;
        String baseName;
        String description;
        String sizeLabel;
        String iconUrl;
        String downloadUrl;
        String packageFileName;
        DynamicSource dynamicSource;
        boolean isDownloading;
        boolean isInstalling;
        int progress;
    }

    /**
     * Holds the activity's own list rather than a copy, so in-place changes appear after
     * notifyDataSetChanged.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

        private final Context context;
        private final List<AppItem> items;
        private final AppActionListener listener;
        private final ImageLoader imageLoader;

        AppAdapter(Context context, List<AppItem> items, AppActionListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
            this.imageLoader = new ImageLoader();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ItemAppBinding binding = ItemAppBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(items.get(position), listener, imageLoader, context);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            private final ItemAppBinding binding;

            ViewHolder(ItemAppBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            /**
             * Click listeners are set on every bind so a recycled view always acts on its current
             * item. isDownloading is checked before isInstalling, so a row in both states shows
             * download progress.
             */
            void bind(AppItem item, AppActionListener listener, ImageLoader imageLoader, Context context) {
                binding.nameView.setText(item.name);
                binding.descriptionView.setText(item.description);
                binding.sizeView.setText(item.sizeLabel);

                binding.actionButton.setOnClickListener(v -> listener.onInstallClick(item));
                binding.getRoot().setOnClickListener(v -> listener.onInstallClick(item));

                if (item.isDownloading) {
                    binding.progressContainer.setVisibility(View.VISIBLE);
                    binding.progressBar.setProgress(item.progress);
                    binding.progressTextView.setText(context.getString(R.string.progress_percent, item.progress));
                    binding.actionButton.setEnabled(false);
                    binding.actionButton.setText(R.string.downloading);
                } else if (item.isInstalling) {
                    binding.progressContainer.setVisibility(View.VISIBLE);
                    binding.progressBar.setProgress(100);
                    binding.progressTextView.setText(context.getString(R.string.progress_percent, 100));
                    binding.actionButton.setEnabled(false);
                    binding.actionButton.setText(R.string.installing);
                } else {
                    binding.progressContainer.setVisibility(View.GONE);
                    binding.actionButton.setEnabled(true);
                    binding.actionButton.setText(R.string.download);
                }

                // The placeholder is set first and the tag records which URL this view now wants,
                // so a late icon meant for a previous item is dropped by the loader.
                binding.iconView.setImageResource(R.drawable.ic_app_placeholder);
                binding.iconView.setTag(item.iconUrl);
                imageLoader.loadInto(item.iconUrl, binding.iconView);
            }
        }
    }

    private static class ImageLoader {
        /**
         * The budget is one sixteenth of the maximum heap in bytes, and sizeOf counts bitmap bytes
         * to match; a 256 MiB heap gives a 16 MiB cache.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        /**
         * An empty URL keeps the placeholder; a cache hit is set at once, and a miss is fetched on
         * the shared pool and decoded with BitmapFactory.
         */
        void loadInto(String imageUrl, ImageView imageView) {
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }

            Bitmap cached = cache.get(imageUrl);
            if (cached != null) {
                imageView.setImageBitmap(cached);
                return;
            }

            NETWORK_EXECUTOR.execute(() -> {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.connect();

                    try (InputStream inputStream = connection.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap != null) {
                            cache.put(imageUrl, bitmap);
                            // Posted to the view's UI thread; the tag check skips the bitmap if
                            // the view has since been rebound to another URL, though the bitmap
                            // stays cached.
                            imageView.post(() -> {
                                Object currentTag = imageView.getTag();
                                if (currentTag instanceof String && imageUrl.equals(currentTag)) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        }
    }
}
