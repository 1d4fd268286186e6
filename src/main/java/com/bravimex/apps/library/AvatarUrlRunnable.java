/*
 * Runs on the UI thread after a successful token fetch and opens the about dialog with the built
 * avatar URL and the fetcher's saved options.
 */
package com.bravimex.apps.library;

class AvatarUrlRunnable implements Runnable {
    final AvatarTokenFetcher fetcher;
    final String finalUrl;

    AvatarUrlRunnable(AvatarTokenFetcher fetcher, String finalUrl) {
        this.fetcher = fetcher;
        this.finalUrl = finalUrl;
    }

    public void run() {
        fetcher.accountManager.showAboutDialog(fetcher.addLinkButton,
                fetcher.opaque, finalUrl, fetcher.theme,
                fetcher.title, fetcher.subtitle);
    }
}
