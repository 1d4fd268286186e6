package com.bravimex.apps.library;

class AvatarFallbackRunnable implements Runnable {
    final AvatarTokenFetcher this$0;

    AvatarFallbackRunnable(AvatarTokenFetcher _this) { this$0 = _this; }

    public void run() {
        this$0.this$0.showLoginDialog(this$0.val$addLinkButton,
                this$0.val$opaque, "", this$0.val$theme,
                this$0.val$title, this$0.val$subtitle);
    }
}
