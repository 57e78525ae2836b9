// Stand-in for the AdMob SDK's AdManager (com.admob.android.ads). The ad service is not rebuilt:
// the targeting the app sets is only logged.
package com.admob.android.ads;

import android.util.Log;

public class AdManager {

    private static final String TAG = "AdManager";

    public enum Gender { MALE, FEMALE }

    public static void setGender(Gender gender) {
        Log.d(TAG, "gender " + gender);
    }

    public static void setBirthday(int year, int month, int day) {
        Log.d(TAG, "birthday " + year + "-" + month + "-" + day);
    }
}
