/*
 * Holds app-wide settings in static fields: keyboard character strings and fonts loaded from
 * resources and assets, plus a private SharedPreferences file named after the app. init must run
 * before any other method, because every getter, setter and country check uses the context,
 * resources and preferences it stores. Calls to init after the first do nothing. Setters apply
 * each change asynchronously through one shared editor. isEnabled and getThemeIndex combine stored
 * flags with the SIM country: outside US, GB and CA, every flag reads as enabled.
 */
package com.tordanex.kal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;

import java.util.Arrays;

public class Pref {
    /**
     * Set by the first init call and used only as its one-time guard.
     */
    private static Pref pref = null;

    public static final int mDefaultThemeIndex = 1;
    public static final int mThemeCount = 10;
    public static String mPunctuations;
    public static String mWordSeparators;
    public static String mAllFidels;
    public static String[] mAllFidelSet;
    public static Typeface mKeyTextFont;
    public static Typeface mSymbolaFont;
    public static String mStarterFidels;
    public static String mThemeIndexName;
    private static Context mContext;
    private static Resources mResources;
    private static SharedPreferences mAppSharedPref;
    private static SharedPreferences.Editor mAppSharedPrefEditor;

    private Pref() {
    }

    public static void init(Context context) {
        // Only the first call loads anything; a later call with another context keeps the first
        // context and its resources.
        if (pref == null) {
            pref = new Pref();

            // Kept for the whole process and used later to reach the telephony service.
            mContext = context;
            mResources = mContext.getResources();

            mStarterFidels = mResources.getString(R.string.starter_fidels);
            mWordSeparators = mResources.getString(R.string.word_separators);
            mAllFidels = mResources.getString(R.string.all_fidels);
            mAllFidelSet = mResources.getStringArray(R.array.all_fidel_family);
            mPunctuations = mResources.getString(R.string.punctuations);

            mThemeIndexName = mResources.getString(R.string.theme_index);

            String app_name = mResources.getString(R.string.app_name);

            // The preferences file is named by the app_name string resource and opened in private
            // mode.
            mAppSharedPref = context.getSharedPreferences(app_name, Context.MODE_PRIVATE);
            // Every put method reuses this one editor, and each apply commits whatever is pending
            // in it.
            mAppSharedPrefEditor = mAppSharedPref.edit();

            mKeyTextFont = Typeface.createFromAsset(context.getAssets(), "Fonts/AbyssinicaSIL-R.ttf");

            mSymbolaFont = Typeface.createFromAsset(context.getAssets(), "Fonts/Symbola.ttf");

        }
    }


    /**
     * True when the boolean stored under the key is true, or when the SIM country is outside the
     * charge countries. For example, with SIM country "DE" a key that was never stored still
     * counts as enabled.
     */
    public static boolean isEnabled(String mKeyName) {
        return (mAppSharedPref.getBoolean(mKeyName, false) || !chargeCountry());
    }


    /**
     * The stored theme is read only when "kal_theme_id" is enabled, and any result outside 0 to 9
     * falls back to 1. For example, a stored 12 yields 1.
     */
    public static int getThemeIndex() {
        int j = mDefaultThemeIndex;
        if (isEnabled("kal_theme_id"))
            j = getInt(mThemeIndexName, mDefaultThemeIndex);
        if (j < 0 || j >= mThemeCount) j = mDefaultThemeIndex;
        return j;
    }

    public static String getString(String keyName, String defaultValue) {
        return mAppSharedPref.getString(keyName, defaultValue);
    }

    public static boolean getBoolean(String keyName, boolean defaultValue) {
        return mAppSharedPref.getBoolean(keyName, defaultValue);
    }

    public static int getInt(String keyName, int defaultValue) {
        return mAppSharedPref.getInt(keyName, defaultValue);
    }

    public static long getLong(String keyName, long defaultValue) {
        return mAppSharedPref.getLong(keyName, defaultValue);
    }

    public static void putString(String keyName, String value) {
        mAppSharedPrefEditor.putString(keyName, value);
        mAppSharedPrefEditor.apply();
    }

    public static void putBoolean(String keyName, boolean value) {
        mAppSharedPrefEditor.putBoolean(keyName, value);
        mAppSharedPrefEditor.apply();
    }

    public static void putInt(String keyName, int value) {
        mAppSharedPrefEditor.putInt(keyName, value);
        mAppSharedPrefEditor.apply();
    }

    public static void putLong(String keyName, long value) {
        mAppSharedPrefEditor.putLong(keyName, value);
        mAppSharedPrefEditor.apply();
    }

    /**
     * Splits each entry of the DialingCountryCode array at commas. It returns the first part of
     * the first entry whose trimmed second part equals the SIM country code, or null when the code
     * is null, empty or matches nothing.
     */
    private static String getCountryDialCode() {
        String arrContryCode[], contryDialCode, country_id = getCountryCode();
        contryDialCode = null;
        if (country_id != null && country_id.length() > 0) {
            arrContryCode = mResources.getStringArray(R.array.DialingCountryCode);
            for (int j = 0; j < arrContryCode.length; j++) {
                String arrDial[] = arrContryCode[j].split(",");
                if (arrDial[1].trim().equals(country_id)) {
                    contryDialCode = arrDial[0];
                    break;
                }
            }
        }
        return contryDialCode;
    }

    private static String getCountryCode() {
        String contryId = null;
        TelephonyManager telephonyMngr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-casing makes a value such as "gb" compare equal to the "GB" entries in
        // chargeCountry and in the dial-code table.
        contryId = telephonyMngr.getSimCountryIso().toUpperCase().trim();
        return contryId;
    }

    /**
     * True when the SIM country code is null or is US, GB or CA. For "GB" it returns true, so
     * isEnabled then depends only on the stored flag.
     */
    public static boolean chargeCountry() {
        String country[] = new String[]{"US", "GB", "CA"};
        String code = getCountryCode();
        // contains does an exact string match, so it relies on the upper-casing and trimming done
        // in getCountryCode.
        return (code == null || Arrays.asList(country).contains(code));
    }


}
