/*
 * Works the settings screen reached from MainStart's menu. The refresh rate, disconnect interval
 * and page size must reach BackgroundService's static fields and the preference summaries at once.
 * The about, help and upgrade entries must react to the installed and newest versions. host.menu
 * opens the screen and host.pref chains clicks on its entries; summary reads an entry's shown
 * summary from the activity on top.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    String summary(String key) {
        return ((PreferenceActivity) host.top()).findPreference(key).getSummary().toString();
    }

    @Test
    public void refreshDisconnectAndPageSizeApplyAtOnce() {
        loginToMain();
        // Choosing the first refresh entry applies 10 at once and warns that a longer interval is
        // recommended.
        host.menu(R.id.setting).pref("refresh_rate").choose(0);
        assertEquals(10, BackgroundService.updateinterval);
        assertTrue(text(R.id.connrertytext).startsWith("The recommended update interval is 30"));
        // Cancelling sets 15, and 15 is also what is stored and summarised.
        host.click(R.id.conncancelbut);
        assertEquals(15, BackgroundService.updateinterval);
        assertEquals("15 seconds", summary("refresh_rate"));
        assertEquals("15", PreferenceManager.getDefaultSharedPreferences(host.app).getString("refresh_rate", null));
        // Confirming the warning with connretrybut keeps 10.
        host.pref("refresh_rate").choose(0).click(R.id.connretrybut);
        assertEquals(10, BackgroundService.updateinterval);
        assertEquals("10 seconds", summary("refresh_rate"));
        // Entry 2 of each list gives a 5-minute disconnect interval and 20 items per page.
        host.pref("disconnect_interval").choose(2).pref("items_perpage").choose(2);
        assertEquals(5, BackgroundService.disconnectinterval);
        assertEquals("5 minutes", summary("disconnect_interval"));
        assertEquals(20, BackgroundService.displayitems);
        assertEquals("20", summary("items_perpage"));
    }

    @Test
    public void aboutHelpAndUpgradeEntryWithTheLatestInstalled() {
        loginToMain();
        host.menu(R.id.setting).pref("about");
        // With nothing newer than 1.0 known, the about box and the upgrade entry both say 1.0 is
        // current.
        assertEquals("Current version: 1.0\nNo new updates available", text(R.id.showversioninfo));
        host.click(R.id.showaboutokbut).pref("helpvts");
        // Help leaves the app: the first intent sent outside is a browser view of the user
        // manual's address.
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vts-vendor.example/VTS/Track_UserManual.pdf", browser.getDataString());
        host.pref("upgradevts");
        assertEquals("You already have the latest version: 1.0 installed", ShadowToast.getTextOfLatestToast());
        assertEquals("Current version: 1.0", summary("upgradevts"));
    }

    @Test
    public void upgradeEntryOpensTheUpgradeDialogWhenANewerVersionIsOut() throws Exception {
        // Later on the upgrade dialog defers the upgrade and continues to MainStart, yet settings
        // still advertise 2.0.
        loginToUpgrade();
        host.click(R.id.upgradelaterbut);
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        host.menu(R.id.setting);
        assertEquals("New upgrade available, version: 2.0", summary("upgradevts"));
        host.pref("about");
        assertEquals("Current version: 1.0\nNew upgrade available, version: 2.0", text(R.id.showversioninfo));
        // Confirming the upgrade dialog opened from settings starts DownloadFile.
        host.click(R.id.showaboutokbut).pref("upgradevts").click(R.id.upgradeokbut);
        assertTrue(host.top() instanceof DownloadFile);
    }
}
