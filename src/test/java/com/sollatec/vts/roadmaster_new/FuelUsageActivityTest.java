/*
 * Tests the fuel usage screen for vehicle row 2. showFrom sets the dialog's from date and time
 * relative to now and presses show. The tests then check that a future start is refused, that the
 * flows and the average come out of the server's records, that a short window gives zero usage,
 * and that the map button opens OnlyMapActivity on the vehicle's position. The second test blanks
 * one field of a record to check that the other fields stay in their places.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.DatePicker;
import android.widget.TimePicker;
import com.google.android.maps.GeoPoint;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FuelUsageActivityTest extends AppTest {

    /** Sets the dialog's from date and time to now plus the given minutes and presses show. */
    void showFrom(int minutes) {
        // Local time now: +24 * 60 minutes is a day ahead and -24 * 60 a day back.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        ((DatePicker) host.find(R.id.showtabledatefrom)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) host.find(R.id.showtabletimefrom)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) host.find(R.id.showtabletimefrom)).setMinute(c.get(Calendar.MINUTE));
        // Clicking runs step(0), so anything the click started is handled before the checks.
        host.click(R.id.showtabledialshowbut);
    }

    @Test
    public void fuelUsageSinceTheFromDateWithAverageAndMap() {
        loginToMain();
        pickVehicle(2);
        host.click(R.id.fuelusage);
        assertTrue(host.top() instanceof FuelUsageActivity);
        assertEquals("Fuel Usage", text(R.id.showtableheading));

        showFrom(24 * 60);
        // A from time in the future is refused with a toast, and the dialog stays, as its show
        // button can still be found.
        assertEquals("The From date/time cannot be greater than the To date/time.", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.find(R.id.showtabledialshowbut));

        showFrom(-24 * 60);
        assertTrue(host.until(() -> text(R.id.fuelinflow).length() > 0));
        assertEquals("0.86 litres", text(R.id.fuelinflow));
        assertEquals("0.34 litres", text(R.id.fueloutflow));
        // Used is inflow minus outflow: 0.86 - 0.34 = 0.52.
        assertEquals("0.52 litres", text(R.id.fuelusedflow));
        assertEquals("Parked", text(R.id.fuelstatustxt));
        assertEquals("Koramangala Bus Stand", text(R.id.fuellocation));
        double km = Double.parseDouble(text(R.id.fueldisttravelled).replace(" km", ""));
        assertTrue(km > 0);
        // The average is distance over litres used, to 4 decimals: 5.2 km gives "10.0000 km/l".
        assertEquals(String.format("%.4f km/l", km / 0.52), text(R.id.fuelaverage));

        host.menu(R.id.menushowtable);
        // Thirty minutes back holds no usage, and with 0 litres used the average is shown as N/A.
        showFrom(-30);
        assertTrue(host.until(() -> text(R.id.fuelusedflow).equals("0.00 litres")));
        assertEquals("N/A km/l", text(R.id.fuelaverage));

        host.click(R.id.fuelmapbutton);
        assertTrue(host.top() instanceof OnlyMapActivity);
        assertEquals("Fuel Usage", text(R.id.onlymaptexthead));
        // GeoPoint takes microdegrees: 12.93040 * 1E6 gives 12930400.
        assertEquals(new GeoPoint((int) (12.93040 * 1E6), (int) (77.62920 * 1E6)), OnlyMapActivity.p);
        assertEquals(R.drawable.sredb, shadowOf(((OnlyMapActivity) host.top()).marker).getCreatedFromResId());
    }

    @Test
    public void anEmptyFieldInTheReplyLeavesTheOthersInTheirPlaces() throws Exception {
        // Blanks the location field of the record while keeping the field separators.
        editData("rec|now-1|12.93040|77.62920|0|false|true|false|Koramangala Bus Stand|", "rec|now-1|12.93040|77.62920|0|false|true|false||");
        loginToMain();
        pickVehicle(2);
        host.click(R.id.fuelusage);
        showFrom(-24 * 60);
        assertTrue(host.until(() -> text(R.id.fuelinflow).length() > 0));
        assertEquals("", text(R.id.fuellocation));
        assertEquals("Parked", text(R.id.fuelstatustxt));
    }
}
