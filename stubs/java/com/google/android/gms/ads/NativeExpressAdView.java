// Stand-in for the ad service's NativeExpressAdView: the ad service is not rebuilt here. It shows
// the same plain "Ad" block as the AdView stand-in.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
