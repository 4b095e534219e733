/*
 * Checks that the language chosen on the first-run screen, from the login menu and in settings
 * changes the app's texts. Expected Arabic texts come from arabic, which reads the values-ar
 * resources through a configuration context. Each switch is checked to bring up a new instance of
 * the screen, which shows that the screen was restarted in the new language.
 */
package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import java.util.Locale;
import org.junit.Test;

public class LanguageTest extends AppTest {

    /** The app's Arabic string (values-ar). */
    String arabic(int res) {
        Configuration c = new Configuration();
        c.setLocale(new Locale("ar"));
        // Only the configuration context uses the ar locale; the app's own locale is left
        // unchanged.
        return host.app.createConfigurationContext(c).getString(res);
    }

    @Test
    public void splashAndLoginMenuSwitchTheLanguage() {
        // Without a stored language, the first screen offers the language choice.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove("language").commit();
        host.launch().step(1500);
        host.click(R.id.radioarabic).click(R.id.languagedone);
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(arabic(R.string.login_login), text(R.id.loginbutton));
        Activity arabicLogin = host.top();
        host.menu(R.id.changelanguage).click(R.id.radioenglish).click(R.id.languagedone);
        assertTrue(host.top() instanceof LoginActivity && host.top() != arabicLogin);
        assertEquals("Login", text(R.id.loginbutton));
    }

    @Test
    public void settingsLanguageRestartsTheMainScreenInIt() {
        loginToMain();
        Activity main = host.top();
        // Opening settings and leaving them with no change must keep the same main screen
        // instance.
        host.menu(R.id.setting).back();
        assertSame(main, host.top());
        // Picks entry 1 of the language list dialog, which must restart the main screen in Arabic.
        host.menu(R.id.setting).pref("language").choose(1).back();
        assertTrue(host.top() instanceof MainStart && host.top() != main);
        assertEquals(arabic(R.string.plzselectavehicle), text(R.id.choosevehtxt));
    }
}
