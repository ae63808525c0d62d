/*
 * Checks that the unit settings reach the list, the share text and the place screen, and that
 * Settings formats each unit. It also checks that the feedback form tests its fields before
 * writing name and message to the feedback file.
 */
package com.example.allockye.weather;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

/** Jobs 9 and 10: the units every value follows, and the feedback. */
public class SettingsTest extends DeviceTest {
    /**
     * Fahrenheit, millimetres and metres per second chosen in Settings show up wherever a value
     * appears.
     */
    @Test
    public void theChosenUnitsChangeEveryShownValue() {
        device.launch();
        device.menu("Settings");
        device.click("Temperature");
        device.click("Fahrenheit");
        device.click("Pressure");
        device.click("Millimetres");
        device.click("Wind speed");
        device.click("Metres");
        device.back();

        assertThat(device.screen(), containsString("London, England, UK | "));
        assertThat(device.screen(), containsString(" | 50°"));
        device.hold("London");
        device.click("Share");
        String shared = ((Intent) device.sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        // Fahrenheit values show as stored, and 1012 hPa reads as 759 mm.
        assertThat(shared, containsString("between 44° and 53° F\n• Humidity: 81%\n• Pressure: 759 mm"));
        assertThat(shared, containsString("Wind speed: 5 m/s"));
        device.click("London");
        assertThat(device.screen(), containsString("50°\nHumidity: 81%\nPressure: 759 mm\n"
                + "Visibility: 9.7 km\nWind speed: 5 m/s\n"));
    }

    @Test
    public void unitsConvertAndFormat() {
        Context context = device.app;
        // With the default units, temperature rounds: 33 °F is 0.56 °C and is shown as 1°.
        // Pressure is cut down instead, so 1013.9 hPa gives 1013.
        assertEquals("1°", Settings.temperatureFormat(context, 33));
        assertEquals("1013 hPa", Settings.pressureFormat(context, 1013.9));
        assertEquals("20 km/h", Settings.windSpeedFormat(context, 20));
        assertEquals("9.7 km", Settings.visibilityFormat(9.7));

        // Each unit preference is stored as a string, and "1" here selects Fahrenheit, millimetres
        // and metres per second.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Settings.Params.TEMPERATURE_UNIT, "1")
                .putString(Settings.Params.PRESSURE_UNIT, "1")
                .putString(Settings.Params.WIND_SPEED_UNIT, "1").commit();
        assertEquals("33°", Settings.temperatureFormat(context, 33));
        assertEquals("759 mm", Settings.pressureFormat(context, 1013));
        // 20 km/h is 5.56 m/s, and the expected 5 shows the value cut down, not rounded.
        assertEquals("5 m/s", Settings.windSpeedFormat(context, 20));
    }

    /**
     * Fills both feedback fields and sends; each check in the form answers with a toast.
     */
    private void send(String sender, String message) {
        device.type("Your name", sender);
        device.type("Your message", message);
        device.click("Send");
    }

    /**
     * "A" is too short a name and "Seven c", at seven characters, too short a message. A rejected
     * message keeps the typed name, and an accepted one closes the form and writes name, tab,
     * message and newline to the file.
     */
    @Test
    public void feedbackIsCheckedThenSent() throws IOException {
        device.launch();
        device.menu("Settings");
        device.click("Feedback");
        send("A", "Seven c");
        assertEquals("The name is too short", device.toast());
        send("Ann", "Seven c");
        assertEquals("The message is too short", device.toast());
        assertThat(device.screen(), containsString("[Your name: Ann]"));

        send("Ann", "It works well");
        assertEquals("Thank you: the feedback was sent", device.toast());
        assertThat(device.screen(), not(containsString("Your name")));
        assertEquals("Ann\tIt works well\n", new String(Files.readAllBytes(feedback), StandardCharsets.UTF_8));
    }

    private static String letters(int count) {
        char[] letters = new char[count];
        Arrays.fill(letters, 'a');
        return new String(letters);
    }

    /**
     * A name of 33 letters is too long and 32 passes; a message of 513 letters is too long and 512
     * passes. Without the server setting the send fails and the file stays empty.
     */
    @Test
    public void feedbackFieldsHaveLimitsAndNeedTheServer() throws IOException {
        device.launch();
        device.menu("Settings");
        device.click("Feedback");
        send(letters(33), letters(8));
        assertEquals("The name is too long", device.toast());
        send(letters(32), letters(513));
        assertEquals("The message is too long", device.toast());

        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .remove(Settings.Params.SERVER).commit();
        send(letters(32), letters(512));
        assertEquals("The feedback could not be sent", device.toast());
        assertEquals(0, Files.size(feedback));
    }
}
