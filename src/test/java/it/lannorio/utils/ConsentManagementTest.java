/*
 * Feeds ConsentManagement the IAB TCF keys through the app's shared preferences and checks its
 * answers. Without gdprApplies, the app counts as outside the EEA with ads allowed and
 * personalised. Full consent gives personalised ads, missing purposes 3 and 4 keep ads but not
 * personalisation, and a missing vendor bit or purpose 1 blocks ads. Each test starts from cleared
 * preferences and writes the whole set through tcf.
 */
package it.lannorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import it.lannorio.globals.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagementTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences that Globals hands out, so what tcf writes is what the code under test
     * reads.
     */
    private final SharedPreferences sp = Globals.getInstance().getSharedPrefs(app);

    @Before
    public void clearConsent() {
        sp.edit().clear().commit();
    }

    // Vendor 755 (Google) is the 755th character of the vendor bit strings.
    private static String google(boolean on) {
        StringBuilder sb = new StringBuilder();
        // google(true) is 754 '0' characters followed by one '1'; google(false) is 755 zeros.
        for (int i = 1; i <= 755; i++) sb.append(i == 755 && on ? '1' : '0');
        return sb.toString();
    }

    /**
     * Purpose strings are positional, each character standing for the purpose one higher than its
     * index; the TC string is the same for every call.
     */
    private void tcf(String purposeConsents, String purposeLI, boolean vendorConsent, boolean vendorLI) {
        sp.edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", "CP3tAUAP3tAUAAGABCENAoCgAAAAAAAAAAAA")
                .putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_PurposeLegitimateInterests", purposeLI)
                .putString("IABTCF_VendorConsents", google(vendorConsent))
                .putString("IABTCF_VendorLegitimateInterests", google(vendorLI)).commit();
    }

    @Test
    public void withoutGdprAdsArePersonalised() {
        assertTrue(ConsentManagement.canShowAds(app));
        assertTrue(Globals.getInstance().hasAdsPersonalization(app));
        assertTrue(ConsentManagement.isOutsideEEA(app));
        // With no TCF keys stored, consent counts as not obtained even though ads are allowed.
        assertFalse(ConsentManagement.isConsentObtained(app));
    }

    @Test
    public void fullConsentGivesPersonalisedAds() {
        tcf("1111111111", "0000000000", true, false);
        assertTrue(Globals.getInstance().hasAdsPersonalization(app));
        assertFalse(ConsentManagement.isOutsideEEA(app));
        assertTrue(ConsentManagement.isConsentObtained(app));
    }

    @Test
    public void withoutPurposes3And4AdsAreNotPersonalised() {
        // purpose 1 by consent, 2, 7, 9 and 10 by legitimate interest
        tcf("1000000000", "0100001011", true, true);
        assertTrue(ConsentManagement.canShowAds(app));
        assertFalse(ConsentManagement.canShowPersonalizedAds(app));
    }

    @Test
    public void withoutGoogleOrPurpose1NoAds() {
        // The vendor has only legitimate interest here, not consent, and that alone is not enough
        // for ads.
        tcf("1111111111", "1111111111", false, true);
        assertFalse(ConsentManagement.canShowAds(app));
        // Everything else is granted, so the only missing part is purpose 1 consent.
        tcf("0111111111", "1111111111", true, true);
        assertFalse(ConsentManagement.canShowAds(app));
    }

    @Test
    public void tcStringDateIsItsCreatedField() {
        // The purpose strings play no part here; the result is the TC string's Created field as
        // epoch milliseconds.
        tcf("1111111111", "", true, false);
        // Created 2024-01-01T00:00:00Z, in deciseconds after version 2
        assertEquals(1704067200000L, ConsentManagement.getTCStringDate(app));
    }
}
