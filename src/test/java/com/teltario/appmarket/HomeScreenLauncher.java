/*
 * Starts a StubServer over the stubs/sample folder on a free port and routes HTTPS to it through
 * HttpsRoute. It then launches MainActivity with native graphics at a fixed 360x640dp xhdpi size.
 * Once the update check has replaced the status strip's default text, it draws the window's decor
 * view into a bitmap saved as PNG and prints each visible, non-empty text. It then prints the
 * texts of the latest dialog, if the check opened one.
 */
package com.teltario.appmarket;

import static com.teltario.appmarket.StubServices.idleUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.HttpsRoute;
import stubs.StubServer;

/**
 * The README's start, not a test (the suite skips it): runs the launcher activity in its host with
 * the stand-in services of stubs/sample, writes target/home-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and that port is then passed to HttpsRoute.
        StubServer server = StubServer.start(0, Paths.get("stubs/sample"));
        HttpsRoute.to(server.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTextView);
        // If the feed cannot be read the strip never leaves its default text, so this wait does
        // not succeed.
        idleUntil(() -> !status.getText().toString().equals(activity.getString(R.string.latest_software_update)));

        View screen = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height give the bitmap its
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen (target/home-screen.png):");
        printTexts(screen);
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("Dialog:");
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown is false for a view that is hidden itself or sits inside a hidden parent, so
        // those texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Recurses through every child, depth first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
