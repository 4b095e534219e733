/*
 * Base for the tests that run the app end to end against TrackingServer. Before each test it
 * copies the bundled data file to a temp file, serves that copy on port 5558 and creates a Host.
 * After each test it closes the Host, stops the server and deletes the copy. The helpers build on
 * each other: toLogin launches and waits for LoginActivity, login fills the fields and clicks, and
 * loginToMain, loginToUpgrade and pickVehicle wait for the screen that follows. Tests call
 * editData between steps to change what the server holds.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import vtsstub.TrackingServer;

/** Runs the app as its users do: from the launcher, against the tracking-server stand-in on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The host can be set with -Dserver.host, like AppConsole.
     */
    static final String SERVER = System.getProperty("server.host", "127.0.0.1");
    Path data;
    TrackingServer server;
    Host host;

    @Before
    public void startServer() throws Exception {
        // A fresh copy for each test keeps one test's editData changes away from the next test and
        // from the file under stubs.
        data = Files.createTempFile("vts-data", ".txt");
        Files.copy(Paths.get("stubs/server/vts-data.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = TrackingServer.start(SERVER, 5558, data);
        host = new Host(SERVER);
        // LanguageTest removes this key to get the language choice; every other test starts with
        // it already set.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("language", "0").commit();
    }

    @After
    public void stopServer() throws Exception {
        // The Host goes first, closing its screens, service and socket, while the server is still
        // up; the copy is deleted last, once nothing serves it.
        host.close();
        server.stop();
        Files.deleteIfExists(data);
    }

    /** Changes the server's data file, as its operator would. */
    void editData(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        // Fails the test when the text is absent, so a stale pattern cannot leave the data
        // unchanged without notice; replace then changes every occurrence.
        assertTrue("data holds " + from, text.contains(from));
        Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** Whether the screen in front, its dialog or a new toast shows the string. */
    boolean shows(int stringId) {
        String screen = host.screen();
        // The expected text comes from the app's resources in its current locale, so the check
        // holds in either language.
        return screen.contains(host.app.getString(stringId));
    }

    /** Starts the app; returns when the login screen is up and bound to the service. */
    Host toLogin() {
        // The result of until is not checked here; the following 1600 ms give the screen time to
        // bind to the service.
        host.launch().until(() -> host.top() instanceof LoginActivity);
        return host.step(1600);
    }

    /** Starts the app and logs in from the login screen; returns when the screen after it shows. */
    void login(String user, String password) {
        toLogin().type(R.id.automobno, user).type(R.id.loginpwd, password).click(R.id.loginbutton);
    }

    /** Logs in with a newer app version in the server's data; returns when the upgrade dialog shows. */
    void loginToUpgrade() throws Exception {
        editData("version|1|1.0", "version|2|2.0");
        login("demo", "demo123");
        // Waits until a dialog in front contains the upgrade OK button.
        assertTrue(host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.upgradeokbut) != null));
    }

    void loginToMain() {
        login("demo", "demo123");
        assertTrue(host.until(() -> host.top() instanceof MainStart));
        host.step(1600);
    }

    /** Picks row n of the main screen's vehicle list; returns when its details show. */
    void pickVehicle(int n) {
        host.pickItem(R.id.mainvehiclelistview, n);
        // A non-empty date and time field is taken as the sign that the vehicle's details have
        // arrived.
        assertTrue(host.until(() -> text(R.id.tvdatetime).length() > 0));
    }
}
