/*
 * Tests how the app refreshes a picked vehicle from the server and how it recovers from losing the
 * server or changing network. Each test logs in and picks row 1 of the vehicle list. It then edits
 * the server data, stops the server or reconfigures Robolectric's ConnectivityManager, lets 15 s
 * of app time pass and checks the details or the list rows. row reads the list rows out of
 * Host.screen's text, and network sets the shadow's network info.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import vtsstub.TrackingServer;

public class BackgroundServiceTest extends AppTest {

    String row(int i) {
        String screen = host.screen();
        // Host.dump prints each row as two spaces, the index and ": ", so i = 2 looks for "\n  2:
        // " and returns that line without its newline; when no such row exists, a is -1 and the
        // screen's first line comes back.
        int a = screen.indexOf("\n  " + i + ": ");
        return screen.substring(a + 1, screen.indexOf('\n', a + 1));
    }

    /** Lets the refresh interval pass; returns whether the shown location became the given one. */
    boolean refreshShows(String location) {
        // After the 15 s, until waits up to 30 s more of app time for the new location.
        host.step(15000);
        return host.until(() -> text(R.id.tvlocation).equals(location));
    }

    /** Makes the given network type the connected, active one (none: no network). */
    void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The subtype is 0 and isAvailable is true; the detailed state and the state both follow
        // connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        // Both the per-type entry and the active network are set, so a lookup by type and a lookup
        // of the active network see the same info.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void refreshShowsTheChangedRecordAndRefreshesTheListInPlace() throws Exception {
        loginToMain();
        pickVehicle(1);
        editData("42|true|true|true|Jayamahal Road", "0|true|true|true|Palace Road");
        // The picked vehicle's screen must show the edited location without the vehicle being
        // picked again.
        assertTrue(refreshShows("Palace Road"));
        assertEquals("Idle", text(R.id.tvstatus));

        // Back on the list, row 2 at first shows the lightreds image.
        host.click(R.id.mainbackimg).step(1000);
        assertTrue(row(2), row(2).contains("lightreds"));
        // Changes a different record, which is expected to turn row 2's image to lightgreens.
        editData("rec|now-1|12.93040|77.62920|0|false|true|false", "rec|now-1|12.93040|77.62920|20|true|true|true");
        host.step(15000);
        assertTrue(host.until(() -> row(2).contains("lightgreens")));
        // Still three rows after the refresh, so the list was updated in place rather than added
        // to.
        assertEquals(3, ((ListView) host.find(R.id.mainvehiclelistview)).getAdapter().getCount());
    }

    @Test
    public void retryDialogWhileDisconnectedAndRetryReconnects() throws Exception {
        loginToMain();
        pickVehicle(1);
        // With the server gone, the next refresh must fail and bring up the retry dialog.
        server.stop();
        host.step(15000);
        assertTrue(host.until(() -> host.dialog() != null));
        assertEquals("Connection error", text(R.id.connrertytext));

        // While mobile is disconnected, each of 30 retries must end with a dialog showing again.
        network(ConnectivityManager.TYPE_MOBILE, false);
        for (int i = 0; i < 30; i++) {
            host.click(R.id.connretrybut);
            assertTrue(host.until(() -> host.dialog() != null));
        }
        network(ConnectivityManager.TYPE_MOBILE, true);
        // Restarts on the same port and data copy, so the next retry can reach it again.
        server = TrackingServer.start(SERVER, 5558, data);
        host.click(R.id.connretrybut);
        editData("42|true|true|true|Jayamahal Road", "0|true|true|true|Palace Road");
        assertTrue(refreshShows("Palace Road"));
    }

    @Test
    public void networkChangeMakesTheNextRefreshReconnect() throws Exception {
        loginToMain();
        pickVehicle(1);
        // Cleared so the latest toast can only come from the broadcast below.
        ShadowToast.reset();
        network(ConnectivityManager.TYPE_WIFI, true);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step(15000);
        // String.valueOf turns a missing toast into "null" instead of throwing, so until keeps
        // waiting.
        assertTrue(host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connected via")));
        editData("42|true|true|true|Jayamahal Road", "0|true|true|true|Palace Road");
        assertTrue(refreshShows("Palace Road"));
    }
}
