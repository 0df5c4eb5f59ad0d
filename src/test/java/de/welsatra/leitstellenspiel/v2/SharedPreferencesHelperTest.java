/*
 * Checks under Robolectric that the app context is the MainApplication instance, and that the
 * opt-out flag set through SharedPreferencesHelper lands in the main shared-preferences file under
 * its key, going to true and back to false.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {
    @Test
    public void optOutIsStoredAndReadBackThroughTheApp() {
        Context context = MainApplication.getAppContext();
        assertTrue(context instanceof MainApplication);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.main_sharedpref), Context.MODE_PRIVATE);

        assertFalse(SharedPreferencesHelper.Companion.getAppsFlyerOptOut());
        SharedPreferencesHelper.Companion.setAppsFlyerOptOut(true);
        assertTrue(SharedPreferencesHelper.Companion.getAppsFlyerOptOut());
        // Reading prefs directly shows the helper wrote the file itself; the opposite defaults
        // here and below make a missing key fail either check.
        assertTrue(prefs.getBoolean("APPS_FLYER_OPT_OUT_NEW", false));
        SharedPreferencesHelper.Companion.setAppsFlyerOptOut(false);
        assertFalse(SharedPreferencesHelper.Companion.getAppsFlyerOptOut());
        assertFalse(prefs.getBoolean("APPS_FLYER_OPT_OUT_NEW", true));
    }
}
