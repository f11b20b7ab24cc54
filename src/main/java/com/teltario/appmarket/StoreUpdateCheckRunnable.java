/*
 * Adapts MainActivity's self-update check into a Runnable for posting to a thread or handler.
 */
package com.teltario.appmarket;

public final class StoreUpdateCheckRunnable implements Runnable {

    private final MainActivity activity;

    public StoreUpdateCheckRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.performStoreSelfUpdateCheck();
    }
}
