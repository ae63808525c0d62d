/*
 * Opens a found place and checks today's values in the default units and a later day's low and
 * high. It then saves the place and checks that the Save button is gone there and after a
 * relaunch, and that the list holds the place.
 */
package com.example.allockye.weather;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

/** Job 8: the place screen, where a found place can be saved. */
public class PlaceActivityTest extends DeviceTest {
    @Test
    public void aTapOpensThePlaceWhereAFoundPlaceCanBeSaved() {
        device.launch();
        device.search("Tok");
        device.click("Tokyo");
        assertThat(device.screen(), containsString("Tokyo, Japan\n(weather_sun)\nFair\n12°\n"
                + "Humidity: 45%\nPressure: 1021 hPa\nVisibility: 16.1 km\nWind speed: 12 km/h\nSave\n"));
        // A later day shows its icon, then its low … high.
        assertThat(device.screen(), containsString("\n(weather_tempest)\n7° … 12°\n"));

        device.click("Save");
        assertThat(device.screen(), not(containsString("Save")));
        device.back();
        device.closeSearch();
        assertThat(device.screen(), containsString("Tokyo, Japan"));

        device.launch();
        assertThat(device.screen(), containsString("Tokyo, Japan"));
        device.click("Tokyo");
        assertThat(device.screen(), not(containsString("Save")));
    }
}
