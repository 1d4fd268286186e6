package com.bravimex.apps.library;

class AvatarUrlRunnable implements Runnable {
    final AvatarTokenFetcher this$0;
    final String val$finalUrl;

    AvatarUrlRunnable(AvatarTokenFetcher _this, String string) {
        this$0 = _this;
        val$finalUrl = string;
    }

    public void run() {
        this$0.this$0.showLoginDialog(this$0.val$addLinkButton,
                this$0.val$opaque, val$finalUrl, this$0.val$theme,
                this$0.val$title, this$0.val$subtitle);
    }
}
