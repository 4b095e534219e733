package com.sollatec.vts.roadmaster_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void goodLoginShowsTheUsersVehicles() {
        loginToMain();
        ListView list = (ListView) host.find(R.id.mainvehiclelistview);
        assertEquals(3, list.getAdapter().getCount());
        String screen = host.screen();
        assertTrue(screen, screen.contains("0: [mainvehchildmotion] image lightreds [mainvehchildtext] KA01AB1234"));
        assertTrue(screen, screen.contains("1: [mainvehchildmotion] image lightgreens [mainvehchildtext] KA02CD5678"));
    }
}
