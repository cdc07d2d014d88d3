/*
 * Holds one shared interstitial ad: setAds replaces mInterstitialAd with a new ad for the given
 * context, sets its unit id and starts loading a default request.
 */
package translator.music.olgo.musictranslator;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AddsFragment {

    public static InterstitialAd mInterstitialAd;


    public static void setAds(Context ctx) {
        mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);

    }
}
