/*
 * Carries an update's version name, APK URL and changelog in a Runnable that passes them to
 * MainActivity.showStoreUpdatePrompt, so a background check can hand the prompt to whichever
 * thread runs it.
 */
package com.teltario.appmarket;

public final class StoreUpdatePromptRunnable implements Runnable {

    private final MainActivity activity;
    private final String versionName;
    private final String apkUrl;
    private final String changelog;

    public StoreUpdatePromptRunnable(MainActivity activity,
                                     String versionName,
                                     String apkUrl,
                                     String changelog) {
        this.activity = activity;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.changelog = changelog;
    }

    @Override
    public void run() {
        activity.showStoreUpdatePrompt(versionName, apkUrl, changelog);
    }
}
