// Stand-in for the ads SDK's start-up call; there is no ad network to reach here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context, String app_id) { }
}
