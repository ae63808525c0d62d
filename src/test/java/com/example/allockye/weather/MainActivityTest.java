/*
 * Drives the main screen through Device and checks three things: the screen's text, the places
 * stored through PlaceProvider, and the intents collected in device.sent. Each row is read as
 * icon, place, date and temperature joined by " | ".
 */
package com.example.allockye.weather;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.example.allockye.weather.launcher.Device;
import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 4 to 7: the list of saved places, the device's place, and the row menu. */
public class MainActivityTest extends DeviceTest {
    /**
     * Counts the times name occurs in the screen text. Three occurrences split it into four
     * pieces, hence the minus one, and the limit of −1 keeps an empty last piece so a name at the
     * very end still counts.
     */
    private int rows(String name) {
        return device.screen().split(name, -1).length - 1;
    }

    @Test
    public void showsTheEmptyViewThenTheSavedPlacesWithTheirWeather() {
        // Offline, the first launch cannot look up the device's place, so the empty list is shown.
        device.setOnline(false);
        device.launch();
        assertEquals("Weather\nSearch\nNo saved places yet: search for one\n", device.screen());

        // Stores a place straight through PlaceProvider, with no lookup, then launches again so
        // the list reads it; 48 °F is shown as 9°.
        Condition today = new Condition();
        today.setTemperature(48);
        today.setCode(3200);
        today.setDate("Fri, 18 Dec 2026 10:00 AM");
        Place paris = new Place();
        paris.setId("paris-france");
        paris.setCity("Paris");
        paris.setRegion(" Ile-de-France");
        paris.setCountry(" France");
        paris.setForecast(new ArrayList<>(Collections.singletonList(today)));
        new PlaceProvider(device.app).addOrUpdatePlace(paris);

        device.launch();
        assertEquals("Weather\nSearch\n"
                + "(weather_cloud) | Paris, Ile-de-France, France | Fri, 18 Dec 2026 10:00 AM | 9°\n",
                device.screen());
    }

    /**
     * Online, the first launch finds the device's place and saves it, so the list holds it before
     * any search.
     */
    @Test
    public void theFirstOnlineLaunchSavesTheDevicesPlaceOnce() {
        device.launch();
        assertThat(device.screen(), containsString("(weather_fog) | London, England, UK | "));
        assertEquals(1, new PlaceProvider(device.app).getPlaces().size());

        // Opening the place and coming back, or launching again, must neither add a row nor store
        // the place twice.
        device.click("London");
        device.back();
        assertEquals(1, rows("London, England, UK"));
        device.launch();
        assertEquals(1, rows("London, England, UK"));
        assertEquals(1, new PlaceProvider(device.app).getPlaces().size());
    }

    @Test
    public void theFirstLaunchShowsTheListWhenTheDevicesPlaceIsNotFound() {
        // With a server that cannot be reached, the device's place is not found; the list still
        // shows and can still be pulled to refresh.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putString(Settings.Params.SERVER, "http://localhost:1").commit();
        device.launch();
        assertEquals("Weather\nSearch\nNo saved places yet: search for one\n", device.screen());
        assertTrue(device.top().findViewById(R.id.swipe_refresh_layout).isEnabled());
    }

    @Test
    public void theFirstLaunchAsksForLocationAndGoesOnWhenGranted() {
        // With location denied, the launch asks for both fine and coarse location and shows the
        // empty list; granting it later goes on to save the device's place.
        device.denyLocation();
        device.launch();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(device.top()).getLastRequestedPermission().requestedPermissions);
        assertThat(device.screen(), containsString("No saved places yet"));

        device.grantLocation();
        assertEquals(1, rows("London, England, UK"));
    }

    /**
     * The share text goes inside a chooser, so it is read from the chooser's EXTRA_INTENT; the
     * day's low and high, 44 °F and 53 °F, read as 7° and 12° C.
     */
    @Test
    public void theRowMenuSharesTodaysWeather() {
        device.launch();
        device.hold("London");
        device.click("Share");

        Intent chooser = device.sent.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\nToday in London, England, UK:\n• Condition: Cloudy"
                        + "\n• Temperature: between 7° and 12° C\n• Humidity: 81%\n• Pressure: 1012 hPa"
                        + "\n• Visibility: 9.7 km\n• Wind speed: 19 km/h",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The map intent is sent only while the maps app can handle it; once its intent filter is
     * cleared, the same menu item sends nothing.
     */
    @Test
    public void theRowMenuShowsThePlaceOnTheMapWhenAnAppCanShowIt() {
        device.launch();
        device.hold("London");
        device.click("Show on the map");
        assertEquals("geo:51.5074,-0.1278?z=12", device.sent.get(0).getDataString());
        assertEquals(Device.MAPS_PACKAGE, device.sent.get(0).getPackage());

        device.sent.clear();
        shadowOf(device.app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(Device.MAPS_PACKAGE, Device.MAPS_PACKAGE + ".MapsActivity"));
        device.hold("London");
        device.click("Show on the map");
        assertTrue(device.sent.isEmpty());
    }

    /**
     * A found place that isn't saved offers no Remove item. Removing a saved one hides its row at
     * once, but the record is still stored right after Remove and is gone only after a wait with
     * no Undo.
     */
    @Test
    public void theRowMenuRemovesASavedPlaceWithUndo() {
        device.launch();
        PlaceProvider provider = new PlaceProvider(device.app);
        device.search("Lo");
        device.hold("Los Angeles");
        assertThat(device.screen(), not(containsString("Remove")));
        device.back();
        device.closeSearch();

        device.hold("London");
        device.click("Remove");
        assertEquals(0, rows("London, England, UK"));
        assertEquals(1, provider.getPlaces().size());
        device.click("Undo");
        device.await(Duration.ofSeconds(5));
        assertEquals(1, rows("London, England, UK"));
        assertEquals(1, provider.getPlaces().size());

        device.hold("London");
        device.click("Remove");
        device.await(Duration.ofSeconds(5));
        assertEquals(0, provider.getPlaces().size());
        assertThat(device.screen(), containsString("No saved places yet"));
    }
}
