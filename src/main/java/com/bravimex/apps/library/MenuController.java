package com.bravimex.apps.library;

import android.graphics.Color;
import android.view.View;

import common.CoinListItem;

/**
 * Holds the banner area under the web app (no ads are shown here) and names the listener for menu actions.
 */
public class MenuController {

    public interface MenuActionListener {
        void onAction(CoinListItem action);
    }

    private final View bannerView;

    // bannerView: the view that holds the banner, or null when there is none
    public MenuController(View bannerView) {
        this.bannerView = bannerView;
    }

    public void setBannerColor(String color) {
        if (bannerView != null) {
            bannerView.setBackgroundColor(Color.parseColor(color));
        }
    }
}
