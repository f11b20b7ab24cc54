/*
 * Robolectric tests of SoftwareListActivity, opened from the home screen's software button. They
 * cover the bundled list, the live version lookup, downloads, archive handling and install
 * results. Files written through the StubServices rule are the remote releases, archives and
 * icons. online() marks the active network as having internet; without it the activity shows its
 * bundled list as offline. idleUntil waits for background work to reach the screen. Installs are
 * checked through the intents the activity starts, the content those intents point at,
 * PackageInstaller sessions, and the toasts raised through PackageInstallReceiver.
 */
package com.teltario.appmarket;

import static com.teltario.appmarket.StubServices.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.appmarket.databinding.ItemAppBinding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoftwareListTest {

    @Rule
    public final StubServices stubs = new StubServices();

    /**
     * Prefix of release download paths; releases() writes files for two versions under it.
     */
    private static final String RELEASES = "github.com/yuliskov/SmartTube/releases/download/";
    private static final String NETFLIX_XAPK = "apkpure.com/xapk/com.netflix.mediaclient/8.100.1.xapk";

    @Before
    public void installsAreAllowed() throws Exception {
        // FileProvider keeps its roots for the process, and each test here has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection reaches it and clears it with the static
        // owner null.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // Every test starts with the install permission granted; the permission test turns it off
        // itself.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the internet capability is added, on the currently active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /**
     * Two versions force the lookup to choose the higher, 30.1. That version has two ABI builds,
     * and the download test shows the armeabi-v7a file is the one taken.
     */
    private void releases() throws Exception {
        stubs.write(RELEASES + "29.9/SmartTube_stable_29.9_armeabi-v7a.apk", "old");
        stubs.write(RELEASES + "30.1/SmartTube_stable_30.1_arm64-v8a.apk", "arm64");
        stubs.write(RELEASES + "30.1/SmartTube_stable_30.1_armeabi-v7a.apk", "armeabi-v7a");
    }

    /** Opens the software list from the home screen's software button, as a user does. */
    private static ActivityController<SoftwareListActivity> openFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.topSoftwareButton).performClick();
        return Robolectric.buildActivity(SoftwareListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.statusView)).getText().toString();
    }

    private static void awaitStatus(Activity activity, String expected) throws InterruptedException {
        idleUntil(() -> status(activity).equals(expected));
    }

    private static ItemAppBinding row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list is measured and laid out at a fixed 1080x1920 so its rows get view holders;
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ItemAppBinding.bind(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as content, so reading the installer's URI shows
                // which entry was picked.
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String readUri(Intent intent) throws Exception {
        // Reading goes through the content resolver and so through the FileProvider, which also
        // checks that the shared file can be opened.
        return new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(intent.getData())
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void bundledListShowsOfflineWithRetry() {
        // No online() call, so the activity keeps its bundled list and status.
        SoftwareListActivity activity = openFromHome().get();

        assertEquals("SmartTube", row(activity, 0).nameView.getText().toString());
        assertEquals("影集與電影串流", row(activity, 1).descriptionView.getText().toString());
        assertEquals("約 35 MB", row(activity, 2).sizeView.getText().toString());
        // The offline status counts the three bundled entries.
        assertEquals("目前無法連線，顯示內建版本（共 3 個軟體）", status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());
    }

    @Test
    public void backButtonAndBackIconReturnHome() {
        // A fresh activity for each control, because the first click finishes the activity.
        for (int id : new int[] {R.id.backHomeButton, R.id.backIconView}) {
            SoftwareListActivity activity = openFromHome().get();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void liveVersionsRenameEntriesAndAreCounted() throws Exception {
        online();
        releases();
        // The archive written under its versioned path lets the second entry's lookup succeed.
        // Together with the releases, that makes 2 of 3 versions found, and the third entry keeps
        // its bundled name.
        stubs.write(NETFLIX_XAPK, zip("base.apk"));
        SoftwareListActivity activity = openFromHome().get();

        awaitStatus(activity, "共 3 個軟體，已取得 2 個最新版本");
        assertEquals("SmartTube 30.1", row(activity, 0).nameView.getText().toString());
        assertEquals("Netflix 8.100.1", row(activity, 1).nameView.getText().toString());
        assertEquals("VLC", row(activity, 2).nameView.getText().toString());
        // The retry button is hidden here, with 2 of 3 versions found; with none found it stays
        // visible.
        assertEquals(View.GONE, activity.findViewById(R.id.retryButton).getVisibility());
    }

    @Test
    public void failingSourcesKeepBundledValuesUntilRetry() throws Exception {
        online();
        SoftwareListActivity activity = openFromHome().get();

        // Online but with nothing written, so every lookup fails, the count is 0 and the bundled
        // names stay.
        awaitStatus(activity, "共 3 個軟體，已取得 0 個最新版本");
        assertEquals("SmartTube", row(activity, 0).nameView.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());

        // Releases appear only now, so the retry has to run the lookup again to find the first
        // entry.
        releases();
        activity.findViewById(R.id.retryButton).performClick();
        awaitStatus(activity, "共 3 個軟體，已取得 1 個最新版本");
        assertEquals("SmartTube 30.1", row(activity, 0).nameView.getText().toString());
    }

    @Test
    public void downloadedApkOfThePreferredAssetGoesToTheInstaller() throws Exception {
        online();
        releases();
        ActivityController<SoftwareListActivity> controller = openFromHome();
        SoftwareListActivity activity = controller.get();
        // Waits for the lookup to finish so the row's download uses the 30.1 asset.
        awaitStatus(activity, "共 3 個軟體，已取得 1 個最新版本");

        // The first row's action downloads the file, stores it, and starts a view intent of APK
        // type whose content URI comes from the app's FileProvider authority.
        row(activity, 0).actionButton.performClick();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.teltario.appmarket.fileprovider", intent.getData().getAuthority());
        assertEquals("armeabi-v7a", readUri(intent));
        // The downloaded file is kept in the app's external Downloads folder under the
        // name_version.apk pattern.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SmartTube_30.1.apk").exists());
        idleUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100%", row(activity, 0).progressTextView.getText().toString());
        // The row stays at 100% in the installing state until the activity resumes.
        assertEquals("安裝中", row(activity, 0).actionButton.getText().toString());

        // The user installs or cancels in the installer and comes back: the entry can be downloaded again.
        controller.pause().resume();
        assertEquals("下載", row(activity, 0).actionButton.getText().toString());
        assertTrue(row(activity, 0).actionButton.isEnabled());
    }

    @Test
    public void archiveWithOneApkGoesToTheInstaller() throws Exception {
        online();
        // manifest.json is not an APK, so the archive holds exactly one APK, which goes to the
        // installer view as a plain file.
        stubs.write(NETFLIX_XAPK, zip("manifest.json", "com.netflix.mediaclient.apk"));
        SoftwareListActivity activity = openFromHome().get();
        awaitStatus(activity, "共 3 個軟體，已取得 1 個最新版本");

        row(activity, 1).actionButton.performClick();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.netflix.mediaclient.apk", readUri(intent));
    }

    @Test
    public void archiveWithSeveralApksIsCommittedAsOneSession() throws Exception {
        online();
        // Two APK entries go into a single PackageInstaller session and are not sent as a view
        // intent.
        stubs.write(NETFLIX_XAPK, zip("base.apk", "config.armeabi_v7a.apk", "icon.png"));
        SoftwareListActivity activity = openFromHome().get();
        awaitStatus(activity, "共 3 個軟體，已取得 1 個最新版本");
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();

        row(activity, 1).actionButton.performClick();
        idleUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, installer.getAllSessions().size());
        // The system answers the committed session through the app's PendingIntent, with the status filled in.
        PendingIntent committed = PendingIntent.getBroadcast(activity, installer.getAllSessions().get(0).getSessionId(),
                new Intent(activity, PackageInstallReceiver.class).setAction(PackageInstallReceiver.ACTION_INSTALL_COMMIT),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Resetting ensures the toast read afterwards can only come from the receiver's handling
        // of the status.
        ShadowToast.reset();
        committed.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveWithoutApkFailsWithToast() throws Exception {
        online();
        // An archive with no APK entry must end the download with the failure toast.
        stubs.write(NETFLIX_XAPK, zip("manifest.json"));
        SoftwareListActivity activity = openFromHome().get();
        awaitStatus(activity, "共 3 個軟體，已取得 1 個最新版本");

        row(activity, 1).actionButton.performClick();
        idleUntil(() -> "下載失敗，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the row's button goes back to its download label, so the user can try
        // again.
        assertEquals("下載", row(activity, 1).actionButton.getText().toString());
    }

    @Test
    public void installPermissionIsAskedAndTheDownloadResumes() throws Exception {
        online();
        // The third entry downloads from the store's own apk path.
        stubs.write("lumora.example/appmarket/apk/VLC.apk", "vlc");
        // With the permission refused, the click sends the user to this package's unknown-sources
        // settings page and does not start the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<SoftwareListActivity> controller = openFromHome();
        SoftwareListActivity activity = controller.get();

        row(activity, 2).actionButton.performClick();
        assertEquals("請允許本 APP 安裝未知來源的應用程式", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.teltario.appmarket", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted continues the pending download without a second
        // click.
        controller.pause().resume();
        assertEquals("vlc", readUri(nextStarted(activity)));
    }

    @Test
    public void iconsLoadIntoTheirRows() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7x5 PNG is served as the third entry's icon; waiting for a bitmap 7 wide shows that
        // this image reached the row.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        stubs.write("lumora.example/appmarket/icons/vlc.png", png.toByteArray());
        SoftwareListActivity activity = openFromHome().get();

        idleUntil(() -> ((BitmapDrawable) row(activity, 2).iconView.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void installResultsReachTheReceiver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Each broadcast carries one PackageInstaller status. The toasts are parallel: none for
        // pending user action, the success text, the status message for a conflict, and the
        // generic failure text for any other failure.
        Intent[] results = {
                result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
                result(PackageInstaller.STATUS_SUCCESS),
                result(PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "版本衝突"),
                result(PackageInstaller.STATUS_FAILURE)};
        String[] toasts = {null, "下載完成", "版本衝突", "下載失敗，請稍後再試"};

        for (int i = 0; i < results.length; i++) {
            ShadowToast.reset();
            context.sendBroadcast(results[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Pending user action starts the confirm intent from the application context, and starting
        // an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static Intent result(int status) {
        // setPackage limits the broadcast to this app, on the commit action that the receiver
        // handles.
        return new Intent(PackageInstallReceiver.ACTION_INSTALL_COMMIT)
                .setPackage("com.teltario.appmarket")
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
