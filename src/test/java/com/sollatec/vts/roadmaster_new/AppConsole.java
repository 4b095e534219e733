/*
 * Drives the app by hand from standard input. It is a JUnit test so that Robolectric sets up the
 * Android runtime, and main runs it through JUnitCore. The test launches the app through Host,
 * then reads one command per line. Each command becomes a Host action on a view id looked up by
 * its resource name, followed by 700 ms of app time and a print of the screen. It stops on quit,
 * at end of input, or once no screen is left.
 */
package com.sollatec.vts.roadmaster_new;

import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app from its launcher activity under Robolectric and lets a user drive it with
 * typed commands, printing what the screen shows after each one. The server host comes from -Dserver.host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    /**
     * Printed once at start and again for any unknown command.
     */
    static final String HELP = "commands: show | click ID | touch ID | type ID TEXT | item LIST N | hold LIST N | menu ID | pref KEY | choose N | spin ID N | "
            + "date ID YYYY MM DD | time ID HH MM | wait SECONDS | back | quit";

    public static void main(String[] args) {
        // The exit status is 0 only when the test run succeeded, so a failing launch or an
        // exception thrown out of run exits with 1.
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.getProperty("server.host", "127.0.0.1")).launch();
        // 1.5 s of app time lets the first screen settle before it is printed.
        host.step(1500);
        System.out.println(HELP);
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps spaces in the last word, so "type loginpwd a b" types "a b",
            // and date and time read their numbers from that third word.
            String[] w = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped without an echo, so a script piped
            // in can carry its own notes.
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "show": break;
                    case "click": host.click(host.id(w[1])); break;
                    case "touch": host.touch(host.id(w[1])); break;
                    // With no text given, the field is cleared.
                    case "type": host.type(host.id(w[1]), w.length > 2 ? w[2] : ""); break;
                    case "item": host.pickItem(host.id(w[1]), Integer.parseInt(w[2])); break;
                    case "hold": host.longPickItem(host.id(w[1]), Integer.parseInt(w[2])); break;
                    case "menu": host.menu(host.id(w[1])); break;
                    case "pref": host.pref(w[1]); break;
                    case "choose": host.choose(Integer.parseInt(w[1])); break;
                    case "back": host.back(); break;
                    // Fractions are allowed: "wait 2.5" lets 2500 ms pass.
                    case "wait": host.step((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "spin": ((Spinner) host.find(host.id(w[1]))).setSelection(Integer.parseInt(w[2])); break;
                    case "date": {
                        String[] d = w[2].split("\\s+");
                        ((DatePicker) host.find(host.id(w[1]))).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
                        break;
                    }
                    case "time": {
                        String[] t = w[2].split("\\s+");
                        TimePicker p = (TimePicker) host.find(host.id(w[1]));
                        p.setHour(Integer.parseInt(t[0]));
                        p.setMinute(Integer.parseInt(t[1]));
                        break;
                    }
                    // The continue skips both the step and the screen print.
                    default: System.out.println(HELP); continue;
                }
                // Runs only after a command that did not throw, giving the app time to react.
                host.step(700);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            System.out.print(host.screen());
            // A null top means every screen has finished, so the run ends.
            if (host.top() == null) return;
        }
    }
}
