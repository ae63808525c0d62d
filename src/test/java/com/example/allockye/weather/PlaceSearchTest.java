/*
 * Checks search and pull to refresh on screen, and PlaceService directly. The helpers get and
 * update run a Get or Update task, let the device settle so the task and its callbacks finish, and
 * return what onPostExecute handed over; the direct tests then read the stored places back through
 * PlaceProvider.
 */
package com.example.allockye.weather;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SwipeRefreshLayout;

import com.example.allockye.weather.database.PlacesBaseHelper;
import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 and 3: the search and pull to refresh, and the rules of PlaceService they rest on. */
public class PlaceSearchTest extends DeviceTest {
    /**
     * Two letters search online and list the found places without saving them; one letter only
     * filters the saved places.
     */
    @Test
    public void twoLettersListTheFoundPlacesAndOneLetterTheSavedOnes() {
        device.launch();
        device.search("Lo");
        assertThat(device.screen(), containsString("(weather_fog) | London, England, UK | "));
        assertThat(device.screen(), containsString("(weather_sun) | Los Angeles, CA, USA | "));
        assertEquals(1, new PlaceProvider(device.app).getPlaces().size());

        device.search("L");
        assertThat(device.screen(), containsString("London, England, UK"));
        assertThat(device.screen(), not(containsString("Los Angeles")));
    }

    /**
     * No match gives a toast. Offline, the search shows a network message, and its Try now button
     * runs the search again once the device is back online.
     */
    @Test
    public void aSearchTellsWhenNothingIsFoundOrTheDeviceIsOffline() {
        device.launch();
        device.search("Xyz");
        assertEquals("Nothing was found", device.toast());

        device.setOnline(false);
        device.search("Tok");
        assertThat(device.screen(), containsString("Check the network connection"));
        device.setOnline(true);
        device.click("Try now");
        assertThat(device.screen(), containsString("Tokyo, Japan"));
    }

    @Test
    public void pullToRefreshStoresNewForecastsOverTheOldRows() {
        device.launch();
        SQLiteDatabase database = new PlacesBaseHelper(device.app).getWritableDatabase();
        // Marks each stored day with 212 so the test can see whether a refresh writes over those
        // rows.
        database.execSQL("UPDATE conditions SET temperature = 212");
        SwipeRefreshLayout layout = (SwipeRefreshLayout) device.top().findViewById(R.id.swipe_refresh_layout);

        // A refresh that fails offline must still stop the spinner and say why.
        device.setOnline(false);
        device.pullToRefresh();
        assertFalse(layout.isRefreshing());
        assertThat(device.screen(), containsString("Check the network connection"));

        device.setOnline(true);
        device.pullToRefresh();
        assertFalse(layout.isRefreshing());
        assertThat(device.screen(), containsString("London, England, UK | "));
        assertThat(device.screen(), containsString(" | 10°"));
        Cursor cursor = database.rawQuery("SELECT temperature FROM conditions", null);
        // Still five rows, not ten: the new forecast replaced the old days, and the first day
        // holds 50 °F, shown as 10°.
        assertEquals(5, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(50, cursor.getInt(0));
        cursor.close();

        // A saved forecast shorter than the one fetched takes the new days too
        database.execSQL("DELETE FROM conditions WHERE _id > (SELECT MIN(_id) + 1 FROM conditions)");
        device.pullToRefresh();
        assertFalse(layout.isRefreshing());
        assertEquals(5, new PlaceProvider(device.app).getPlaces().get(0).getForecast().size());
    }

    /**
     * Storing London with a first temperature of 212 and then a fresh copy leaves five days
     * starting at 50, so the second save replaced the days rather than adding to them.
     */
    @Test
    public void savingAStoredPlaceAgainReplacesItsForecast() {
        PlaceProvider provider = new PlaceProvider(device.app);
        Place london = get("London").get(0);
        london.getForecast().get(0).setTemperature(212);
        provider.addOrUpdatePlace(london);

        provider.addOrUpdatePlace(get("London").get(0));
        List<Condition> forecast = provider.getPlaces().get(0).getForecast();
        assertEquals(5, forecast.size());
        assertEquals(50, forecast.get(0).getTemperature());
    }

    /**
     * Searches with FLAG_DEFAULT and returns the places found once the device has settled.
     */
    private List<Place> get(String query) {
        final List<Place> found = new ArrayList<>();
        new PlaceService.Get(device.app, query, PlaceService.FLAG_DEFAULT, collect(found)).execute();
        device.settle();
        return found;
    }

    /**
     * Update gets one new list holding the places; the suppression covers the unchecked warning
     * that this call raises.
     */
    @SuppressWarnings("unchecked")
    private List<Place> update(Place... places) {
        final List<Place> updated = new ArrayList<>();
        new PlaceService.Update(device.app, collect(updated)).execute(new ArrayList<>(Arrays.asList(places)));
        device.settle();
        return updated;
    }

    /**
     * Callbacks that let the task run and add its result to the given list.
     */
    private static PlaceService.Callbacks collect(final List<Place> into) {
        return new PlaceService.Callbacks() {
            @Override
            public boolean onPreExecute() {
                return true;
            }

            @Override
            public void onPostExecute(List<Place> list) {
                into.addAll(list);
            }
        };
    }

    /**
     * A FLAG_SINGLE search whose onPreExecute returns false is turned down; a later search with
     * the same flag must still run and find both places for "Lo".
     */
    @Test
    public void aSingleSearchTurnedDownAtTheStartHoldsNoLaterOneBack() {
        new PlaceService.Get(device.app, "Lo", PlaceService.FLAG_SINGLE, new PlaceService.Callbacks() {
            @Override
            public boolean onPreExecute() {
                return false;
            }

            @Override
            public void onPostExecute(List<Place> list) {
            }
        }).execute();
        device.settle();

        List<Place> found = new ArrayList<>();
        new PlaceService.Get(device.app, "Lo", PlaceService.FLAG_SINGLE, collect(found)).execute();
        device.settle();
        assertEquals(2, found.size());
    }

    /**
     * A found place gets an id from its city and country, lowercase with hyphens, such as
     * new-york-usa. It keeps the split parts of its description with their leading spaces. The
     * first day holds the current values, and later days have 0 humidity.
     */
    @Test
    public void aFoundPlaceSplitsItsDescriptionAndHoldsTodaysValuesOnTheFirstDay() {
        Place newYork = get("New York").get(0);
        assertEquals("new-york-usa", newYork.getId());
        assertEquals("New York", newYork.getCity());
        assertEquals(" NY", newYork.getRegion());
        assertEquals(" USA", newYork.getCountry());
        Place lyon = get("Ly").get(0);
        assertEquals("Lyon", lyon.getCity());
        assertNull(lyon.getRegion());
        assertEquals(" France", lyon.getCountry());

        List<Condition> forecast = get("London").get(0).getForecast();
        assertEquals(5, forecast.size());
        Condition today = forecast.get(0);
        assertEquals(26, today.getCode());
        assertEquals("Cloudy", today.getDescription());
        assertEquals(50, today.getTemperature());
        assertEquals(44, today.getMinTemperature());
        assertEquals(53, today.getMaxTemperature());
        assertEquals(81, today.getHumidity());
        assertEquals(1012, today.getPressure(), 0);
        assertEquals(9.7, today.getVisibility(), 0);
        assertEquals(19, today.getWindSpeed());
        Condition tomorrow = forecast.get(1);
        assertEquals(11, tomorrow.getCode());
        assertEquals("Showers", tomorrow.getDescription());
        assertEquals(0, tomorrow.getHumidity());
    }

    /**
     * Update keeps only places with coordinates and a forecast, so the hand-made place is dropped;
     * offline it returns an empty list.
     */
    @Test
    public void anUpdateDropsPlacesWithoutCoordinatesOrForecast() {
        Place london = get("London").get(0);
        Place atlantis = new Place();
        atlantis.setId("atlantis");
        atlantis.setCity("Atlantis");
        atlantis.setCountry(" Ocean");
        List<Place> updated = update(london, atlantis);
        assertEquals(1, updated.size());
        assertEquals("london-uk", updated.get(0).getId());

        device.setOnline(false);
        assertTrue(update(london).isEmpty());
    }
}
