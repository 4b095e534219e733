/*
 * Opens the map for a picked vehicle and checks four things: the marker follows refreshed
 * positions in its status colour, the lock keeps the map centre fixed, history choices draw route
 * overlays that can be cleared, and failed refreshes bring back the retry dialog. Each refresh is
 * driven by editing the record and then stepping past the refresh interval. Positions are compared
 * as GeoPoints built by at. Centring is judged by projecting a point to pixels.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import org.junit.Test;

public class MapActivityyTest extends AppTest {

    MapView map() {
        return (MapView) host.find(R.id.map_view);
    }

    /**
     * Converts degrees to the integer microdegrees GeoPoint holds, truncating the fraction; 12.5
     * becomes 12500000.
     */
    static GeoPoint at(double lat, double lon) {
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    /**
     * A point counts as centred only when it projects exactly onto the integer half of the width
     * and height; a 320-wide map has its centre column at 160.
     */
    boolean centredOn(GeoPoint g) {
        Point pt = map().getProjection().toPixels(g, null);
        return pt.x == map().getWidth() / 2 && pt.y == map().getHeight() / 2;
    }

    /**
     * Reads, through Robolectric's shadow, the drawable resource the marker was created from; the
     * top activity must be MapActivityy.
     */
    int marker() {
        return shadowOf(((MapActivityy) host.top()).marker).getCreatedFromResId();
    }

    /**
     * Opens the map the way a user would and fails at once if the view-map button does not bring
     * up MapActivityy.
     */
    void openMap(int vehicle) {
        loginToMain();
        pickVehicle(vehicle);
        host.click(R.id.viewmapbutton);
        assertTrue(host.top() instanceof MapActivityy);
    }

    /** Lets the refresh interval pass and waits until the refreshed record's position shows. */
    void refreshTo(GeoPoint g) {
        host.step(15000);
        // MapActivityy.p is static, so the latest shown position is read straight from the class.
        assertTrue(host.until(() -> g.equals(MapActivityy.p)));
    }

    @Test
    public void markerFollowsRefreshesInItsStatusColourUnlessLocked() throws Exception {
        openMap(1);
        // On opening, the map sits on the first record with a green marker and is centred on it.
        assertEquals(at(12.99830, 77.61600), MapActivityy.p);
        assertEquals(R.drawable.sgreenb, marker());
        assertTrue(centredOn(MapActivityy.p));

        // The record moves and its speed drops to 0, so after the refresh the marker turns yellow
        // and the map centres on the new position.
        editData("12.99830|77.61600|42|", "12.99900|77.62000|0|");
        refreshTo(at(12.99900, 77.62000));
        assertEquals(R.drawable.syellowb, marker());
        assertTrue(centredOn(MapActivityy.p));

        // The lock button is clicked after a touch on the map.
        host.touch(R.id.map_view).click(R.id.imglock);
        // This edit moves the position and turns the last of the three flags false; the marker
        // then shows red.
        editData("12.99900|77.62000|0|true|true|true", "13.00100|77.62300|0|true|true|false");
        refreshTo(at(13.00100, 77.62300));
        assertEquals(R.drawable.sredb, marker());
        assertFalse(centredOn(MapActivityy.p));
        // With the lock on, the centre stays on the position from before the refresh.
        assertTrue(centredOn(at(12.99900, 77.62000)));

        // Unlocking lets the next refresh centre the map on the marker again.
        host.touch(R.id.map_view).click(R.id.imgunlock);
        editData("13.00100|77.62300|", "13.00200|77.62400|");
        refreshTo(at(13.00200, 77.62400));
        assertTrue(centredOn(MapActivityy.p));
    }

    /**
     * Only RouteOverlay entries are counted; other overlays on the map are skipped.
     */
    int routeLines() {
        int n = 0;
        for (Overlay o : map().getOverlays()) if (o instanceof MapActivityy.RouteOverlay) n++;
        return n;
    }

    /**
     * Picks a history choice and confirms it, waits for the first route overlay, draws the map
     * once onto an offscreen 320 by 480 bitmap, and counts the route overlays after that draw.
     */
    int history(int choice) {
        host.click(R.id.historybutton).click(choice).click(R.id.selectbookok);
        assertTrue(host.until(() -> routeLines() > 0));
        map().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        return routeLines();
    }

    @Test
    public void historyDrawsTheRouteOfTheLastRecordsOrTheDayAndCanBeCleared() throws Exception {
        // One record moves off today. Lines join successive positions, so 50 records give 49 lines
        // and the 100 choice gives 78, while the full day leaves out the moved record and gives
        // 77.
        editData("rec|today 06:00:00|", "rec|01/05/2020 06:00:00|");
        openMap(0);
        assertEquals(49, history(R.id.radio50));
        host.menu(R.id.clearhistory);
        // Clearing removes every route overlay, leaving a single overlay on the map.
        assertEquals(1, map().getOverlays().size());
        assertEquals(78, history(R.id.radio100));
        host.menu(R.id.clearhistory);
        assertEquals(77, history(R.id.radioFullDay));

        // Once 1.6 seconds have passed, the help dialog's green sample image is animating.
        host.touch(R.id.map_view).click(R.id.maphelp).step(1600);
        assertTrue(((AnimationDrawable) ((ImageView) host.find(R.id.helpdiasgreenimg)).getBackground()).isRunning());
        host.click(R.id.helpdiaokbut);
        assertNull(host.dialog());
    }

    @Test
    public void retryDialogClosedWithBackComesAgainAndAMapWithoutDetailsSaysSo() throws Exception {
        openMap(1);
        // With the server stopped, the next refresh fails and brings up the retry dialog.
        server.stop();
        host.step(15000);
        assertTrue(host.until(() -> host.dialog() != null));
        // Closing that dialog with back does not stop it from returning at the next failed
        // refresh.
        host.back();
        assertNull(host.dialog());
        host.step(15000);
        assertTrue(host.until(() -> host.dialog() != null));
        assertEquals("Connection error", text(R.id.connrertytext));

        // Launched with a bare intent, the map shows the data-not-loaded message.
        host.launch(new Intent(host.app, MapActivityy.class));
        assertTrue(shows(R.string.datanotloaded));
    }
}
