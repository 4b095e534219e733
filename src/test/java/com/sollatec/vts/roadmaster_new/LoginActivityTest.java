/*
 * Tests the login screen against the server's users. The tests cover a good login and what it
 * stores, a password changed on the server, remember-me across logout, refused and deactivated
 * accounts, sub-users, the confirmation-code dialog, forgotten password, the upgrade offer, and
 * exit. prefs reads the app's named preference files and received polls the raw requests the
 * server recorded. Every test starts from the launcher through AppTest's helpers.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends AppTest {

    SharedPreferences prefs(String name) {
        return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    boolean received(String request) {
        // Waits up to 30 s of app time for any recorded request containing the text.
        return host.until(() -> server.requests.stream().anyMatch(r -> r.contains(request)));
    }

    @Test
    public void goodLoginShowsTheUsersVehiclesAndStoresTheUser() {
        // performClick without a step, so the in-progress text is read before the reply arrives.
        toLogin().type(R.id.automobno, "demo").type(R.id.loginpwd, "demo123").find(R.id.loginbutton).performClick();
        assertEquals(host.app.getString(R.string.loggingin), text(R.id.rlbottext));
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        host.step(1600);
        ListView list = (ListView) host.find(R.id.mainvehiclelistview);
        assertEquals(3, list.getAdapter().getCount());
        String screen = host.screen();
        // Rows as Host.dump prints them: row 0 carries the lightreds image and row 1 the
        // lightgreens image.
        assertTrue(screen, screen.contains("0: [mainvehchildmotion] image lightreds [mainvehchildtext] KA01AB1234"));
        assertTrue(screen, screen.contains("1: [mainvehchildmotion] image lightgreens [mainvehchildtext] KA02CD5678"));
        // The user and password are also kept in the local database.
        assertEquals("demo123", new UserDatabaseHandler(host.app).getUser("demo").getpassword());
        assertTrue(prefs("USER_PREFS").getBoolean("PREF_LOGGIN", false));
        // No log line written during the run may contain the password.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("demo123")));
    }

    @Test
    public void passwordChangedElsewhereIsStoredWhenTheServerTakesIt() throws Exception {
        loginToMain();
        host.menu(R.id.logout);
        // Changed on the server after logout, so the next login must store the new password
        // locally.
        editData("user|demo|demo123|", "user|demo|changed1|");
        host.type(R.id.automobno, "demo").type(R.id.loginpwd, "changed1").click(R.id.loginbutton);
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        assertEquals("changed1", new UserDatabaseHandler(host.app).getUser("demo").getpassword());
    }

    @Test
    public void rememberMeRefillsTheFieldsAfterLogout() {
        // Remember me is ticked before the login that stores the fields.
        toLogin().type(R.id.automobno, "demo").type(R.id.loginpwd, "demo123").click(R.id.rememberme).click(R.id.loginbutton);
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        host.step(1600).menu(R.id.logout);
        assertTrue(received("$VTSlogout"));
        // The logout request must end with the user name.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("$VTSlogout") && r.endsWith(",demo,")));
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(prefs("USER_PREFS").getBoolean("PREF_LOGGIN", false));
        assertEquals("demo", text(R.id.automobno));
        assertEquals("demo123", text(R.id.loginpwd));
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        login("", "demo123");
        assertTrue(shows(R.string.plzentervalidusername));
        host.click(R.id.showmsgokbut).type(R.id.automobno, "demo").type(R.id.loginpwd, "").click(R.id.loginbutton);
        assertTrue(shows(R.string.plzenterurpassword));
        host.click(R.id.showmsgokbut).type(R.id.loginpwd, "wrong").click(R.id.loginbutton);
        assertTrue(host.until(() -> host.dialog() != null));
        // A wrong password and an unknown user get the same message.
        assertTrue(shows(R.string.loginfailedinvalidusername));
        host.click(R.id.showmsgokbut).type(R.id.automobno, "nobody").click(R.id.loginbutton);
        assertTrue(host.until(() -> host.dialog() != null));
        assertTrue(shows(R.string.loginfailedinvalidusername));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void deactivatedAccountIsToldAndLeft() {
        login("blocked", "blocked123");
        assertTrue(host.until(() -> host.dialog() != null));
        assertTrue(shows(R.string.yourachasbeendeactivatedplzcontactadmin));
        host.click(R.id.showaboutokbut);
        // The app closes completely: no screen left and the service destroyed.
        assertNull(host.top());
        assertNull(host.service);
    }

    @Test
    public void subUserKeepsItsAddDateAndAccess() {
        login("sub1", "sub123");
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        // The sub-user's add date is stored with its time.
        assertTrue(prefs("USER_PREFS").getString("PREF_SUBUSERADDDATE", "").endsWith("06:30:00 AM"));
        assertEquals("no", prefs("USER_PREFS").getString("PREF_SUBUSERACCESSALL", ""));
    }

    @Test
    public void expiredSubUserIsRefused() {
        login("subold", "subold123");
        assertTrue(host.until(() -> host.dialog() != null));
        assertTrue(shows(R.string.subuserexpired));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void firstLoginAsksTheConfirmationCodeToStoreChangeAndDelete() {
        login("newbie", "newbie123");
        // This user's first login brings up the confirmation-code dialog.
        assertTrue(host.until(() -> host.dialog() != null));
        host.type(R.id.codeentercode, "4321").click(R.id.codesubmit);
        assertTrue(shows(R.string.confirmationcodestored));
        assertEquals("4321", prefs("APP_PREFS").getString("PREF_CONFIRMCODE", ""));
        host.click(R.id.showmsgokbut).click(R.id.loginbutton);
        // A later login brings the dialog up again, where the code can be changed or deleted.
        assertTrue(host.until(() -> host.dialog() != null));
        host.type(R.id.codeentercode, "9876").click(R.id.codesubmit).click(R.id.showmsgokbut);
        assertEquals("9876", prefs("APP_PREFS").getString("PREF_CONFIRMCODE", ""));
        host.click(R.id.loginbutton);
        assertTrue(host.until(() -> host.dialog() != null));
        host.click(R.id.codedelete).click(R.id.exityesbut);
        assertTrue(shows(R.string.confirmationcodedeleted));
        // The default is null here, so the check passes only when the key is stored as an empty
        // string rather than removed.
        assertEquals("", prefs("APP_PREFS").getString("PREF_CONFIRMCODE", null));
    }

    @Test
    public void forgotPasswordBringsTheServersAnswer() {
        login("", "");
        host.click(R.id.showmsgokbut).type(R.id.automobno, "demo").click(R.id.forgotpwd);
        // The message shown is the server's own answer text.
        assertTrue(host.until(() -> host.screen().contains("Your password has been sent to demo@example.com")));
        host.click(R.id.showmsgokbut);
        host.click(R.id.showmsgokbut).type(R.id.automobno, "nobody").click(R.id.forgotpwd);
        assertTrue(host.until(() -> host.screen().contains(host.app.getString(R.string.errorusernamedoesnotexist))));
        host.click(R.id.showmsgokbut).click(R.id.showmsgokbut).type(R.id.automobno, "").click(R.id.forgotpwd);
        assertTrue(shows(R.string.plzentervalidusername));
        // The password dialog has its own user field, which is sent with sendbutton.
        host.type(R.id.pwdmobnoenter, "subfull").click(R.id.sendbutton);
        assertTrue(host.until(() -> host.screen().contains("sent to subfull@example.com")));
    }

    @Test
    public void newerVersionOffersTheUpgradeAndLaterGoesOn() throws Exception {
        loginToUpgrade();
        // The dialog names the newer version from the data.
        assertTrue(text(R.id.updradetext).contains("2.0"));
        host.click(R.id.upgradelaterbut);
        assertTrue(host.top() instanceof MainStart);
        // After Later, the offer comes back on the next login, and then with a "don't" button.
        host.step(1600).menu(R.id.logout).type(R.id.loginpwd, "demo123").click(R.id.loginbutton);
        assertTrue(host.until(() -> host.dialog() != null && host.screen().contains("[upgradedontbut]")));
        host.click(R.id.upgradedontbut);
        assertTrue(host.top() instanceof MainStart);
        // "don't" stores UPGRADE as false, so that is read instead of the default true.
        assertFalse(prefs("APP_PREFS").getBoolean("UPGRADE", true));
    }

    @Test
    public void exitStopsTheServiceAndClosesItsConnection() {
        toLogin();
        assertNotNull(host.service);
        // The socket is read before exit so the same connection can be checked afterwards.
        java.net.Socket connection = BackgroundService.nsocket;
        host.click(R.id.exitbut).click(R.id.exityesbut);
        assertNull(host.top());
        assertNull(host.service);
        // The close can happen on another thread, so until polls for it.
        assertTrue(host.until(connection::isClosed));
    }
}
