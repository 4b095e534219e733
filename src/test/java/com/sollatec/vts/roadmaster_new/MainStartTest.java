/*
 * Drives the main screen through the shared host. Each test logs in, picks vehicles from the list
 * and checks the details panel, the status lights, the exit dialog and the list refresh. The
 * screen dump that assertShows searches gives each view as its bracketed id followed by its text
 * or image name. backToList returns to the list after each pick, so the next pick can start from
 * there.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import org.junit.Test;

public class MainStartTest extends AppTest {

    /**
     * All fragments are checked against one dump taken before the loop, so they must all hold at
     * the same moment; a failing check prints the whole dump.
     */
    void assertShows(String... parts) {
        String screen = host.screen();
        for (String part : parts) assertTrue(part + " in\n" + screen, screen.contains(part));
    }

    void backToList() {
        // The click is followed by one second of stepping so the switch back to the list has taken
        // effect before the visibility checks.
        host.click(R.id.mainbackimg).step(1000);
        // The list and the details scroll view swap visibility, so both are checked.
        assertEquals(View.VISIBLE, host.find(R.id.mainvehiclelistview).getVisibility());
        assertEquals(View.GONE, host.find(R.id.scrollViewReg).getVisibility());
    }

    @Test
    public void pickedVehicleShowsItsLatestRecordAndBackReturnsToTheList() {
        loginToMain();
        pickVehicle(1);
        // Only the shape is checked: two-digit date fields, a four-digit year, and a 12-hour time
        // with AM or PM.
        assertTrue(text(R.id.tvdatetime), text(R.id.tvdatetime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        assertShows("[tvvehicleno] KA02CD5678", "[tvvtype] Truck", "[tvspeed] 42.0 km/h", "[tvdname] Suresh Rao",
                "[tvdmobno] 9845067890", "[tvlocation] Jayamahal Road", "[ivpower] image lightgreen\n[tvpower] Connected",
                "[ivpanic] image lightgreen\n[tvpanic] Inactive", "[ivstatus] image lightgreen\n[tvstatus] Moving", "[viewmapbutton]");
        backToList();
        // Returning to the list leaves no PREF_TAXINO entry in USER_PREFS.
        assertFalse(host.app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).contains("PREF_TAXINO"));
    }

    @Test
    public void lightsShowIdleParkedAndDisconnectedWhenOlderThanTheInterval() throws Exception {
        // Both vehicles' latest records drop to speed 0 at the same place; for the first vehicle
        // the status becomes the yellow Idle.
        editData("rec|now-0|12.99830|77.61600|42|", "rec|now-0|12.99830|77.61600|0|");
        loginToMain();
        pickVehicle(1);
        assertShows("[ivstatus] image lightyellow\n[tvstatus] Idle");
        backToList();
        pickVehicle(2);
        assertShows("[ivpower] image lightred\n[tvpower] Disconnected", "[ivstatus] image lightred\n[tvstatus] Parked");
        backToList();
        // Ageing the record time from now-1 to now-4 takes it past the disconnect interval, which
        // turns the status into the animated red Parked (disconnected).
        editData("rec|now-1|", "rec|now-4|");
        pickVehicle(2);
        assertShows("[ivstatus] image redanim\n[tvstatus] Parked (disconnected)");
    }

    @Test
    public void exitLogsOutAndStopsTheServiceRunInBackgroundOnlyClosesTheScreen() {
        loginToMain();
        // Back on the main screen opens the exit dialog instead of leaving at once.
        host.back();
        assertShows("[exityesbut] Exit", "[exitnobut] Run in background");
        // Run in background closes the screen but leaves the service bound and running.
        host.click(R.id.exitnobut);
        assertNull(host.top());
        assertNotNull(host.service);
        assertTrue(BackgroundService.isRunning());

        // After a relaunch, the exit menu item opens the same dialog, and No there keeps MainStart
        // on top.
        host.launch().step(1600);
        assertTrue(host.top() instanceof MainStart);
        host.menu(R.id.exitmenu).click(R.id.exitnobut);
        assertTrue(host.top() instanceof MainStart);
        // Exit closes the screen, unbinds and stops the service, and removes PREF_USERNAME from
        // USER_PREFS.
        host.menu(R.id.exitmenu).click(R.id.exityesbut);
        assertNull(host.top());
        assertNull(host.service);
        assertFalse(BackgroundService.isRunning());
        assertFalse(host.app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).contains("PREF_USERNAME"));
    }

    @Test
    public void refreshedListFollowsTheVehiclesRemovedFromAndAddedToTheAccount() throws Exception {
        loginToMain();
        // The account drops one vehicle and reorders the rest. After the 15-second refresh
        // interval, the list shows two rows in the new order.
        editData("demo123|KA01AB1234,KA02CD5678,KA03EF9012|", "demo123|KA03EF9012,KA01AB1234|");
        host.step(15000);
        assertTrue(host.until(() -> host.screen().contains("list of 2\n  0: [mainvehchildmotion] image lightreds [mainvehchildtext] KA03EF9012")));
        // An added vehicle appears as the third row, index 2.
        editData("demo123|KA03EF9012,KA01AB1234|", "demo123|KA03EF9012,KA01AB1234,KA04GH3456|");
        host.step(15000);
        assertTrue(host.until(() -> host.screen().contains("list of 3\n")));
        assertShows("2: [mainvehchildmotion] image lightreds [mainvehchildtext] KA04GH3456");
    }
}
