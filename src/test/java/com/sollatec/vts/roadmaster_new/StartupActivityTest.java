package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    Host host = new Host("127.0.0.1");

    @After
    public void close() {
        host.close();
    }

    @Test
    public void firstRunAsksLanguageThenOpensLogin() {
        host.launch().step(1500);
        assertNotNull(host.dialog().findViewById(R.id.langradiogrp));
        host.click(R.id.radioarabic).click(R.id.languagedone);
        // Choosing Arabic is stored as "1" under "language" in the default preferences, not in
        // USER_PREFS.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(host.app).getString("language", null));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void backOnTheSplashLeavesWithNothingMoreShown() {
        host.launch().back().step(1500);
        assertNull(host.top());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void storedLoginGoesStraightToMainStart() {
        // The flag is committed before launch so that start-up already sees a stored login when it
        // decides which screen to open.
        host.app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putBoolean("PREF_LOGGIN", true).commit();
        host.launch();
        assertTrue(host.top() instanceof MainStart);
    }
}
