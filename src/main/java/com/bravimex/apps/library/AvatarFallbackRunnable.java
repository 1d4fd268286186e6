/*
 * Runs on the UI thread after AvatarTokenFetcher fails, opening the about dialog with an empty
 * avatar URL and the fetcher's saved options.
 */
package com.bravimex.apps.library;

class AvatarFallbackRunnable implements Runnable {
    final AvatarTokenFetcher fetcher;

    AvatarFallbackRunnable(AvatarTokenFetcher fetcher) { this.fetcher = fetcher; }

    public void run() {
        fetcher.accountManager.showAboutDialog(fetcher.addLinkButton,
                fetcher.opaque, "", fetcher.theme,
                fetcher.title, fetcher.subtitle);
    }
}
