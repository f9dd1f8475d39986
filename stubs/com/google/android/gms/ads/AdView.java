/*
 * Stand-in for the ad service's banner view: no ad service is reachable here, so this is a plain
 * View that the layout inflates, and every loadAd ends as a phone without an ad network sees it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    // the ad service's code for a request that found no ad
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports on the main thread, to the listener set by then, that no ad came.
     */
    public void loadAd(AdRequest adRequest) {
        // Always fails with no fill; the real AdView requests an ad over the network and may call
        // onAdLoaded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
