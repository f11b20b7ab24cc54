package com.teltario.appmarket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.HttpsRoute;
import stubs.StubServer;

/** Test rule: the stand-in services on a temporary folder, with the app's https routed to them. */
final class StubServices extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = StubServer.start(0, folder.getRoot().toPath());
        HttpsRoute.to(server.port());
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /** Writes a file of the stand-in folder, such as "lumora.example/appmarket/update.json". */
    Path write(String path, byte[] content) throws IOException {
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    Path write(String path, String content) throws IOException {
        return write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for the app", done);
    }
}
