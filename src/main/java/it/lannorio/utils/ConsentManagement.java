package it.lannorio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import it.lannorio.globals.Globals;

/**
 * Reads the IAB TCF v2 values that the consent tool stores in the default preferences and decides
 * whether ads, and personalised ads, may be requested from Google (vendor 755).
 */
public class ConsentManagement {
    private static final int GOOGLE_VENDOR_ID = 755;
    private static final String BASE64_URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /** Non-personalised ads need consent to purpose 1 and, for 2, 7, 9 and 10, consent or legitimate interest. */
    public static boolean canShowAds(Context context) {
        return !gdprApplies(context) || hasRights(context, new int[]{1});
    }

    /** Personalised ads also need consent to purposes 3 and 4. */
    public static boolean canShowPersonalizedAds(Context context) {
        return !gdprApplies(context) || hasRights(context, new int[]{1, 3, 4});
    }

    public static boolean isConsentObtained(Context context) {
        return !getPrefs(context).getString("IABTCF_TCString", "").isEmpty();
    }

    public static boolean isOutsideEEA(Context context) {
        return !gdprApplies(context);
    }

    /** When the TC string was created, in epoch milliseconds (0 when there is none). */
    public static long getTCStringDate(Context context) {
        String tc = getPrefs(context).getString("IABTCF_TCString", "");
        // 7 characters of 6 bits each give 42 bits, enough for Version (6) and Created (36).
        if (tc.length() < 7) {
            return 0;
        }
        // The core segment starts with Version (6 bits) and Created (36 bits, deciseconds).
        long bits = 0;
        for (int i = 0; i < 7; i++) {
            int v = BASE64_URL.indexOf(tc.charAt(i));
            // A character outside the URL-safe base64 alphabet gives 0, the same result as having
            // no string.
            if (v < 0) {
                return 0;
            }
            bits = (bits << 6) | v;
        }
        // The mask keeps the low 36 bits, which are Created. For example, 16,000,000,000
        // deciseconds * 100 = 1,600,000,000,000 ms.
        return (bits & 0xFFFFFFFFFL) * 100;
    }

    private static boolean gdprApplies(Context context) {
        // When the key is absent, GDPR is treated as not applying and ads are allowed.
        return getPrefs(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    private static boolean hasRights(Context context, int[] consentPurposes) {
        SharedPreferences sp = getPrefs(context);
        String purposeConsents = sp.getString("IABTCF_PurposeConsents", "");
        String purposeLI = sp.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean vendorConsent = isSet(sp.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID);
        boolean vendorLI = isSet(sp.getString("IABTCF_VendorLegitimateInterests", ""), GOOGLE_VENDOR_ID);
        for (int p : consentPurposes) {
            // Purposes in consentPurposes need both the vendor consent bit and the purpose consent
            // bit. Legitimate interest does not count for them.
            if (!(vendorConsent && isSet(purposeConsents, p))) {
                return false;
            }
        }
        for (int p : new int[]{2, 7, 9, 10}) {
            // Each of purposes 2, 7, 9 and 10 needs a matching pair, either consent with consent
            // or LI with LI. Vendor consent combined with purpose LI does not qualify.
            if (!((vendorConsent && isSet(purposeConsents, p)) || (vendorLI && isSet(purposeLI, p)))) {
                return false;
            }
        }
        return true;
    }

    /** The TCF bit strings hold '1' at position n - 1 for item n. */
    private static boolean isSet(String bits, int n) {
        // An empty or too short string gives false, so missing preferences deny the right.
        return bits.length() >= n && bits.charAt(n - 1) == '1';
    }

    private static SharedPreferences getPrefs(Context context) {
        return Globals.getInstance().getSharedPrefs(context);
    }
}
