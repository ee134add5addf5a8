// Stand-in for the ads SDK's banner view (no ad network here): a plain view of a banner's
// height that a layout can hold; loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize ad_size = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize size) { ad_size = size; }

    public void setAdUnitId(String id) { }

    public void loadAd(AdRequest request) { }

    @Override
    protected void onMeasure(int width_spec, int height_spec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(getDefaultSize((int) (ad_size.width * density), width_spec), (int) (ad_size.height * density));
    }
}
