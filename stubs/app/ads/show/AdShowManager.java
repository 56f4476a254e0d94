/*
 * Stand-in for the ad service's AdShowManager, which can't be had here. It shows no ad: each call
 * logs one line under the tag "Ads".
 */
package ads.show;

import android.util.Log;

public class AdShowManager {

    private static final AdShowManager INSTANCE = new AdShowManager();

    public static AdShowManager getInstance() {
        return INSTANCE;
    }

    public void showLastAd() {
        Log.i("Ads", "showLastAd: no ad service here");
    }

    public void showSpecialAd(boolean flag) {
        Log.i("Ads", "showSpecialAd(" + flag + "): no ad service here");
    }
}
