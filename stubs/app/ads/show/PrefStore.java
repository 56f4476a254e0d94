/*
 * Stand-in for the ad module's PrefStore, which can't be had here: the app's flags, kept for real
 * in the app's SharedPreferences.
 */
package ads.show;

import android.content.Context;
import android.content.SharedPreferences;

import com.bramerel.find.same.newsamephotofind.PhotoApplication;

public class PrefStore {

    private static final PrefStore INSTANCE = new PrefStore();

    public static PrefStore getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getSharedPre() {
        return PhotoApplication.context.getSharedPreferences("pref_store", Context.MODE_PRIVATE);
    }

    public void setFlag(String key, boolean value) {
        getSharedPre().edit().putBoolean(key, value).apply();
    }
}
