/*
 * Runs each of the five reports from MainStart's reports menu. open picks a report and waits for
 * its query dialog. show sets the date and time pickers and presses Show, and showToday also waits
 * for the loading dialog to close. RADIOS and SCREENS are parallel arrays, so index i pairs a
 * radio button with the activity it opens. The speed-violation report at index 2 will not query
 * until a speed is picked, so the loops choose one first. The tests cover list contents, paging,
 * maps opened from long-pressed rows, range and sub-user checks, replies split across reads, and
 * connection errors.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The five reports from MainStart's reports dialog, against the stand-in's records of today. */
public class ReportsTest extends AppTest {
    /**
     * Taken once at class load and used both for every date set in the pickers and for every
     * expected date string.
     */
    static final Calendar TODAY = Calendar.getInstance();
    /**
     * Entry order must match SCREENS.
     */
    static final int[] RADIOS = {R.id.repselallvehicle, R.id.repselstartstop, R.id.repselspeed, R.id.repselrash, R.id.repseltripsum};
    static final Class<?>[] SCREENS = {Alltripdetails.class, StartStopActivity.class, SpeedViolationActivity.class, RashDriveActivity.class, TripSummary.class};

    /** Picks a report in MainStart's reports dialog and waits for its screen with its query dialog. */
    void open(int radio, Class<? extends Activity> screen) {
        // The wait needs both the report activity on top and a dialog open.
        host.menu(R.id.report).click(radio).click(R.id.reportselectokbut);
        assertTrue(host.until(() -> screen.isInstance(host.top()) && host.dialog() != null));
    }

    /** Sets the query dialog's pickers to today fromH:fromM .. toH:toM, as a user would, and presses Show. */
    void show(int fromH, int fromM, int toH, int toM) {
        // Both date pickers get today's date; Calendar months are zero-based, as
        // DatePicker.updateDate expects.
        for (int id : new int[] {R.id.showtabledatefrom, R.id.showtabledateto})
            ((DatePicker) host.find(id)).updateDate(TODAY.get(Calendar.YEAR), TODAY.get(Calendar.MONTH), TODAY.get(Calendar.DAY_OF_MONTH));
        TimePicker from = (TimePicker) host.find(R.id.showtabletimefrom), to = (TimePicker) host.find(R.id.showtabletimeto);
        from.setHour(fromH);
        from.setMinute(fromM);
        to.setHour(toH);
        to.setMinute(toM);
        host.click(R.id.showtabledialshowbut);
    }

    /** Shows the whole of today and waits for the reply to close the loading dialog. */
    void showToday() {
        show(0, 0, 23, 59);
        assertTrue(host.until(() -> host.dialog() == null));
    }

    /**
     * The adapter holds only the current page, so this counts one page's rows.
     */
    int rows(int listId) {
        return ((ListView) host.find(listId)).getAdapter().getCount();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return host.app.getString(id);
    }

    @Test
    public void allTripsListsEveryVehicleOfTheUserPagedByItemsPerPage() {
        // Five items per page is stored before login, so the account's six vehicles split into
        // pages of 5 and 1.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("items_perpage", "5").commit();
        login("fleet", "fleet123");
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        open(R.id.repselallvehicle, Alltripdetails.class);
        showToday();
        String screen = host.screen();
        assertTrue(screen, screen.contains("0: [] No. [alltpsno] 1 [] Vehicle No. [alltpvehno] KA01AB1234 [] Vehicle Type [alltpvehtype] Car"
                + " [] Driver Name [alltpdname] Ravi Kumar [] Driver Mobile [alltpdmobno] 9845012345 [] Distance Travelled [alltpdisttravel] 165.96"
                + " [] Max Speed [alltpmaxspeed] 110 [] Speed Violations [alltpspeedviolation] 10"));
        assertEquals(5, rows(R.id.tripalllistdetails));
        // The label reads current page over page count.
        assertEquals("1/2", text(R.id.sspagenotxt));
        host.click(R.id.sspagenextimg);
        assertEquals("2/2", text(R.id.sspagenotxt));
        assertEquals(1, rows(R.id.tripalllistdetails));
        assertTrue(host.screen().contains("0: [] No. [alltpsno] 6 [] Vehicle No. [alltpvehno] KA06LM2345"));
        host.click(R.id.sspageprevimg);
        assertEquals("1/2", text(R.id.sspagenotxt));
        // Last and first jump straight to the end pages, and the row count follows the page.
        host.click(R.id.sspagelastimg);
        assertEquals("2/2 1", text(R.id.sspagenotxt) + " " + rows(R.id.tripalllistdetails));
        host.click(R.id.sspagefirstimg);
        assertEquals("1/2 5", text(R.id.sspagenotxt) + " " + rows(R.id.tripalllistdetails));
    }

    @Test
    public void startStopListsTheStopsAndARowMapsItsStretch() {
        loginToMain();
        open(R.id.repselstartstop, StartStopActivity.class);
        showToday();
        // The day's totals: cases, distance, running time and idle time.
        assertEquals("5 165.96 08:10:00 04:50:00", text(R.id.sstotalcases) + " " + text(R.id.sstotaldistance) + " "
                + text(R.id.ssrunningtime) + " " + text(R.id.sstotalidletime));
        assertEquals(5, rows(R.id.startstoplistdetails));
        // Start/stop dates print day/month/year, while the harsh-driving and trip-summary dates
        // print month/day/year.
        String day = String.format("%1$td/%1$tm/%1$tY", TODAY);
        String screen = host.screen();
        assertTrue(screen, screen.contains("1: [] No. [ssstopageno] 2 [] Started At [ssstartedat] " + day + " 08:00:00 AM [] Start Location"
                + " [ssstartloc] City Market [] Stopped At [ssstoppedat] " + day + " 09:40:00 AM [] Stop Location [ssstoploc] Hebbal Fuel Station"
                + " [] Time Travelled [sstimetravel] 01:40:00 [] Distance Travelled [ssdistance] 41.78 [] Stopped For [ssstopfor] 00:40:00"));
        // A long press on a row opens a confirming dialog whose connretrybut button opens the map
        // of that stretch.
        host.longPickItem(R.id.startstoplistdetails, 1).click(R.id.connretrybut);
        assertTrue(host.until(() -> host.top() instanceof StartStopMapActivity));
        // The toast reports how many positions were loaded for the stretch; 11 are expected.
        assertTrue(host.until(() -> toast().equals(str(R.string.loadingcompletegotlocations) + ": 11")));
        assertEquals("KA01AB1234 2 " + day + " 09:40:00 AM", text(R.id.ssmvno) + " " + text(R.id.ssmstoppageno) + " " + text(R.id.ssmstoppedat));
        StringBuilder overlays = new StringBuilder();
        // One letter per overlay, taken from its class's simple name, puts the order of overlay
        // types into a single string.
        for (Overlay o : ((MapView) host.find(R.id.map_view)).getOverlays()) overlays.append(o.getClass().getSimpleName().charAt(0));
        assertEquals("RRRRRRRRRRSS", overlays.toString()); // 10 route legs between 11 positions, start and stop markers
    }

    @Test
    public void speedViolationsListTheRecordsAboveTheLimit() {
        loginToMain();
        open(R.id.repselspeed, SpeedViolationActivity.class);
        // Pressing Show before a speed is chosen is refused with a toast.
        show(0, 0, 23, 59);
        assertEquals(str(R.string.plzselectaspeedvalue), toast());
        Spinner limit = (Spinner) host.find(R.id.showtablespeedspinner);
        // The spinner starts on item 0, which was just refused as a limit; item 1 is 40.
        limit.setSelection(1);
        assertEquals("40", limit.getSelectedItem());
        showToday();
        assertEquals("KA01AB1234 Car Ravi Kumar 36", text(R.id.svvno) + " " + text(R.id.svvtype) + " " + text(R.id.svdname) + " " + text(R.id.svtotcases));
        // The 36 cases fill four pages at the default page size.
        assertEquals("1/4", text(R.id.sspagenotxt));
        // Long-pressing the third row on page two opens OnlyMapActivity with that record's speed,
        // place and coordinates as string extras.
        host.click(R.id.sspagenextimg).longPickItem(R.id.speedviollistdetails, 2);
        assertTrue(host.until(() -> host.top() instanceof OnlyMapActivity));
        assertEquals("82 Bellary Road 13.3862 77.74439", host.top().getIntent().getStringExtra("speed") + " "
                + host.top().getIntent().getStringExtra("location") + " " + host.top().getIntent().getStringExtra("latt") + " "
                + host.top().getIntent().getStringExtra("lonn"));
        // Back returns to the report, and its menu reopens the query dialog; item 5 is a limit
        // with no records above it.
        host.back().menu(R.id.menushowtable);
        ((Spinner) host.find(R.id.showtablespeedspinner)).setSelection(5);
        show(0, 0, 23, 59);
        assertTrue(host.until(() -> shows(R.string.nospeedviolationsforspecifieddetails)));
        // With no violations, the header fields show dashes, the total shows 0, the list is empty
        // and the progress bar is hidden.
        assertEquals("- - - 0 0 false", text(R.id.svvno) + " " + text(R.id.svvtype) + " " + text(R.id.svdname) + " " + text(R.id.svtotcases)
                + " " + rows(R.id.speedviollistdetails) + " " + host.find(R.id.ssprogressbar1).isShown());
    }

    @Test
    public void harshDrivingListsSuddenSpeedChanges() {
        loginToMain();
        open(R.id.repselrash, RashDriveActivity.class);
        // The harsh-driving report preselects 25, so unlike the speed report it can query straight
        // away.
        assertEquals("25", ((Spinner) host.find(R.id.showtablespeedspinner)).getSelectedItem());
        showToday();
        // 18 cases fill two pages.
        assertEquals("Ravi Kumar 18 1/2", text(R.id.rddname) + " " + text(R.id.rdtotcases) + " " + text(R.id.sspagenotxt));
        String screen = host.screen();
        assertTrue(screen, screen.contains("1: [] No. [rdsno] 2 [] Brake [rdbrake] Yes [] Acceleration [rdacceleration] No [] Time From"
                + " [rdtimefrom] " + String.format("%1$tm/%1$td/%1$tY", TODAY) + " 07:20:00 AM"));
        assertTrue(screen, screen.contains("[] Speed from [rdspeedfrom] 35 [] Speed to [rdspeedto] 0 [] Location [rdlocation] City Market"));
        host.longPickItem(R.id.rashdrivelistdetails, 1);
        assertTrue(host.until(() -> host.top() instanceof OnlyMapActivity));
        assertEquals("35 0 City Market 13.09767", host.top().getIntent().getStringExtra("speedfrom") + " "
                + host.top().getIntent().getStringExtra("speedto") + " " + host.top().getIntent().getStringExtra("location") + " "
                + host.top().getIntent().getStringExtra("latt"));
        host.back().menu(R.id.menushowtable);
        // The range from midnight to 05:00 holds no harsh driving, giving the empty message and an
        // empty list.
        show(0, 0, 5, 0);
        assertTrue(host.until(() -> shows(R.string.noharshdrivinginselectedperiod)));
        assertEquals("0 0 false", text(R.id.rdtotcases) + " " + rows(R.id.rashdrivelistdetails) + " " + host.find(R.id.ssprogressbar1).isShown());
    }

    /** Replies reach the app in reads that may cut a record or join two: harsh-driving rows cut across two reads, then
     * a start/stop info record with a position update after it in the same read. */
    @Test
    public void repliesCutOrJoinedByTheReadsArriveWhole() {
        loginToMain();
        open(R.id.repselrash, RashDriveActivity.class);
        // Starting from an empty result means any rows shown later can only come from the replies
        // fed in below.
        show(0, 0, 5, 0);
        assertTrue(host.until(() -> shows(R.string.noharshdrivinginselectedperiod)));
        host.click(R.id.showmsgokbut);
        BackgroundService service = host.service.get();
        // The bytes go straight to receivedProgress as if read from the connection. '$' starts a
        // record and '#' ends a row, and this chunk stops in the middle of a row.
        service.receivedProgress("$HarshBraking|Yes|No|06:00|06:10|35|0|City Mar".getBytes());
        // This chunk completes the first row and then carries a whole second row.
        service.receivedProgress("ket|13.1|77.6|#|$HarshBraking|No|Yes|06:10|06:20|0|40|Ring Road|13.2|77.7|#|".getBytes());
        // The info record carries the case count of 2 that is checked below.
        service.receivedProgress("$HarshBrakingInfo|Ravi Kumar|2|".getBytes());
        // Two records share one read, and each must be split off and handled on its own.
        service.receivedProgress("$VTSGettripSSinfo|12.5|00:10:00|00:20:00|$SaveData|13.1|77.6|06:20|0|true|true|false|Depot|Ravi|98450|06:20|".getBytes());
        // Stepping zero time lets posted UI work run before the screen is read.
        host.step(0);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[rdlocation] City Market") && screen.contains("[rdlocation] Ring Road"));
        assertEquals("2", text(R.id.rdtotcases));
    }

    @Test
    public void tripSummaryShowsTheDaysTotals() {
        loginToMain();
        open(R.id.repseltripsum, TripSummary.class);
        showToday();
        String day = String.format("%1$tm/%1$td/%1$tY", TODAY);
        // The remaining fields are average speed, max speed, total distance, violations and
        // stoppages, joined with '|'.
        assertEquals(day + " 06:00:00 AM Peenya Depot|" + day + " 07:00:00 PM Peenya Depot|58.0|110|165.96|10|5",
                String.join("|", text(R.id.tripsumtripstarted), text(R.id.tripsumtripend), text(R.id.tripsumavgspeed),
                        text(R.id.tripsummaxspeed), text(R.id.tripsumtotaldist), text(R.id.tripsumtotalviol), text(R.id.tripsumtotalstoppage)));
    }

    /** For each report: an empty or backward range is refused, a restricted sub-user can't ask before its add date
     * (today 06:30, rounded up to the next minute), an allowed query is answered, and the menu reopens the dialog; an add
     * date the app can't read (no AM/PM) keeps the restriction from now on. */
    @Test
    public void everyReportChecksTheRangeAndTheSubUsersStartDate() {
        login("sub1", "sub123");
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        SharedPreferences prefs = host.app.getSharedPreferences("USER_PREFS", 0);
        // The add date as stored at login, kept so it can be restored after the unreadable value
        // is written.
        String added = prefs.getString("PREF_SUBUSERADDDATE", "");
        for (int i = 0; i < RADIOS.length; i++) {
            open(RADIOS[i], SCREENS[i].asSubclass(Activity.class));
            String heading = text(R.id.showtableheading);
            // The speed report refuses any query without a limit, so one is chosen first.
            if (i == 2) ((Spinner) host.find(R.id.showtablespeedspinner)).setSelection(3);
            // From 12:00 to 12:00 is an empty range.
            show(12, 0, 12, 0);
            assertEquals(heading, str(R.string.thedatetimefromcannotbegreater), toast());
            // Starting at 06:00 is before the add date, so the query is refused and the from
            // picker is moved to the earliest allowed time.
            show(6, 0, 23, 59);
            assertEquals(heading, str(R.string.sorrythisfeatureisnotavailabletoyou), toast());
            TimePicker from = (TimePicker) host.find(R.id.showtabletimefrom);
            assertEquals(heading, "6:31 " + TODAY.get(Calendar.DAY_OF_MONTH), from.getHour() + ":" + from.getMinute() + " "
                    + ((DatePicker) host.find(R.id.showtabledatefrom)).getDayOfMonth());
            // The Show button is still on screen, so the query dialog stays open after a refusal,
            // and pressing it again with the moved picker is answered.
            assertTrue(heading, host.screen().contains("[showtabledialshowbut]"));
            host.click(R.id.showtabledialshowbut);
            assertTrue(heading, host.until(() -> host.dialog() == null));
            host.menu(R.id.menushowtable);
            assertEquals(heading, text(R.id.showtableheading));
            // Two backs leave the report and return to MainStart.
            host.back().back();
            assertTrue(host.until(() -> host.top() instanceof MainStart));
            // Cutting the last three characters from the stored add date leaves a value the app
            // can't read, and even a whole-day query must then be refused.
            prefs.edit().putString("PREF_SUBUSERADDDATE", added.substring(0, added.length() - 3)).commit();
            open(RADIOS[i], SCREENS[i].asSubclass(Activity.class));
            if (i == 2) ((Spinner) host.find(R.id.showtablespeedspinner)).setSelection(3);
            show(0, 0, 23, 59);
            assertEquals(heading, str(R.string.sorrythisfeatureisnotavailabletoyou), toast());
            // The readable add date is restored before the next report.
            prefs.edit().putString("PREF_SUBUSERADDDATE", added).commit();
            host.back().back();
            assertTrue(host.until(() -> host.top() instanceof MainStart));
        }
    }

    /** A report's connection-retry dialog closed with the back key shows again at the next connection error. */
    @Test
    public void everyReportShowsTheRetryDialogAgainAfterBack() throws Exception {
        loginToMain();
        server.stop();
        assertTrue(host.until(() -> host.dialog() != null)); // the main screen's own: the server ended the connection
        // Cancelled so that each report opens from the main screen with no dialog showing.
        host.click(R.id.conncancelbut);
        for (int i = 0; i < RADIOS.length; i++) {
            open(RADIOS[i], SCREENS[i].asSubclass(Activity.class));
            // Each report is queried twice, so the second round shows whether the retry dialog
            // returns after being closed with back.
            for (int n = 0; n < 2; n++) {
                if (i == 2) ((Spinner) host.find(R.id.showtablespeedspinner)).setSelection(3);
                show(0, 0, 23, 59);
                // Only a dialog holding a cancel button counts, which tells the retry dialog apart
                // from the loading dialog.
                assertTrue(SCREENS[i] + " " + n, host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.conncancelbut) != null));
                host.back().back().step(5000).menu(R.id.menushowtable); // the retry dialog, then the loading dialog
            }
            host.back().back();
            assertTrue(host.until(() -> host.top() instanceof MainStart));
        }
    }
}
