/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a plain view that keeps the
 * ad unit id it is given. It shows nothing and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Drops the size, whereas the real AdView keeps it and refuses a second one.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Takes no room: there is no ad to show.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Loads no ad.
     */
    public void loadAd(AdRequest request) {
    }
}
