/*
 * Exercises the in-app update download against a local HttpServer on Host.UPDATE_PORT, which
 * serves the files of a temporary folder and answers 404 for anything absent. Each download test
 * reaches the upgrade prompt through the inherited loginToUpgrade and presses its OK button. It
 * then checks either the installer intent (type, saved path, bytes, final progress) or the error
 * dialogs with their retry and cancel buttons. The last test checks that the login menu's update
 * item opens the Play Store page instead.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpgradeTest extends AppTest {
    Path served;
    HttpServer http;
    /**
     * The payload written as app.apk; the downloaded file must match it byte for byte.
     */
    final byte[] update = new byte[5000];

    /** The update download's server: plain HTTP serving the files of a folder (404 for others). */
    @Before
    public void startHttp() throws Exception {
        served = Files.createTempDirectory("update");
        http = HttpServer.create(new InetSocketAddress(SERVER, Host.UPDATE_PORT), 0);
        http.createContext("/", x -> {
            // The request path without its leading slash names a file inside the temporary folder,
            // so /app.apk maps to served/app.apk.
            Path f = served.resolve(x.getRequestURI().getPath().substring(1));
            byte[] body = Files.exists(f) ? Files.readAllBytes(f) : null;
            // A length of -1 sends the 404 with no body; for a found file the exact length is
            // declared before the bytes are written.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        http.start();
    }

    @After
    public void stopHttp() throws Exception {
        http.stop(0);
        // Only app.apk is ever written here, so deleting it leaves the folder empty, which
        // Files.delete needs or it throws.
        Files.deleteIfExists(served.resolve("app.apk"));
        Files.delete(served);
    }

    /**
     * True only when a dialog is up, it has a message view, and that view reads "Download failed";
     * the null checks keep it false otherwise.
     */
    boolean failed() {
        return host.dialog() != null && host.dialog().findViewById(android.R.id.message) != null
                && "Download failed".equals(text(android.R.id.message));
    }

    /** Waits for the installer intent and checks the saved file and the progress shown. */
    void installerOpens() throws Exception {
        // Waits until the host has recorded an intent leaving the app and takes the first one as
        // the installer request.
        assertTrue(host.until(() -> !host.outside.isEmpty()));
        Intent install = host.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(install.getData().getPath());
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "download/RMTS_v2.0.apk"), saved);
        assertArrayEquals(update, Files.readAllBytes(saved.toPath()));
        assertEquals(4, DownloadFile.mProgressDialog.getMax());
        assertEquals(4, DownloadFile.mProgressDialog.getProgress());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void yesDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
        Files.write(served.resolve("app.apk"), update);
        loginToUpgrade();
        host.click(R.id.upgradeokbut);
        installerOpens();
    }

    @Test
    public void missingFileShowsItsMessageAndRetryTriesAgain() throws Exception {
        loginToUpgrade();
        host.click(R.id.upgradeokbut);
        // Waits for a dialog other than the progress dialog, which is the error report for the
        // missing file.
        assertTrue(host.until(() -> host.dialog() != null && host.dialog() != DownloadFile.mProgressDialog));
        assertEquals("File not found", text(android.R.id.message));
        // Positive on "File not found" leads to the "Download failed" dialog, whose positive
        // button retries; the file is written only between the two presses, so the retry finds it.
        host.click(android.R.id.button1);
        assertTrue(failed());
        Files.write(served.resolve("app.apk"), update);
        host.click(android.R.id.button1);
        installerOpens();
    }

    @Test
    public void unknownHostShowsItsMessageAndCancelCloses() throws Exception {
        // a host that can't be resolved: the interface doesn't exist, so no name lookup leaves the machine
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("update_url", "http://[fe80::1%nosuchif]/app.apk").commit();
        loginToUpgrade();
        host.click(R.id.upgradeokbut);
        assertTrue(host.until(() -> host.dialog() != null && host.dialog() != DownloadFile.mProgressDialog));
        assertEquals("Unknown host: cannot reach the server.", text(android.R.id.message));
        // Positive on the error message, then negative on the "Download failed" dialog, which
        // cancels and leaves LoginActivity on top.
        host.click(android.R.id.button1).click(android.R.id.button2);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void loginMenuUpdateOpensTheStorePage() {
        login("demo", "");
        host.menu(R.id.loginupdate);
        Intent store = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.sollatec.vts.roadmaster_new", store.getDataString());
    }
}
