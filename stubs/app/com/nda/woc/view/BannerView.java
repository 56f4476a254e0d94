/*
 * Stand-in for the ad service's BannerView, which can't be had here. It loads no ad: loadBanner
 * shows a plain grey bar with the word "Ad", clearBanner empties it; each logs one line under "Ads".
 */
package com.nda.woc.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void loadBanner() {
        Log.i("Ads", "loadBanner: no ad service here");
        setBackgroundColor(Color.GRAY);
        setText("Ad");
    }

    public void clearBanner() {
        Log.i("Ads", "clearBanner");
        setBackground(null);
        setText("");
    }
}
