/*
 * Wraps a query cursor and turns the row it currently points at into a Place or a Condition,
 * finding each column by name. The caller must move the cursor onto a row first. getPlace expects
 * the columns of the places table, and getCondition those of the conditions table.
 */
package com.example.allockye.weather.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;

public class PlacesCursorWrapper extends CursorWrapper {

    public PlacesCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Place getPlace() {
        // getColumnIndex gives -1 for a column the query did not return, so this only works on
        // cursors over the places table.
        String id = getString(getColumnIndex("_id"));
        String city = getString(getColumnIndex("city"));
        String country = getString(getColumnIndex("country"));
        String region = getString(getColumnIndex("region"));
        double lat = getDouble(getColumnIndex("lat"));
        double lon = getDouble(getColumnIndex("lon"));

        Place place = new Place();
        place.setId(id);
        place.setCity(city);
        place.setCountry(country);
        place.setRegion(region);
        place.setLat(lat);
        place.setLon(lon);

        return place;
    }

    public Condition getCondition() {
        // The row id becomes the Condition id, which PlacesBase.update later uses to find the same
        // row again.
        int id = getInt(getColumnIndex("_id"));
        int code = getInt(getColumnIndex("code"));
        // Temperatures, code, wind and humidity are read as whole numbers.
        int temp = getInt(getColumnIndex("temperature"));
        int tempMax = getInt(getColumnIndex("temperature_max"));
        int tempMin = getInt(getColumnIndex("temperature_min"));
        int windDirection = getInt(getColumnIndex("wind_direction"));
        int windSpeed = getInt(getColumnIndex("wind_speed"));
        int humidity  = getInt(getColumnIndex("humidity"));
        // Pressure and visibility are read as doubles.
        double pressure = getDouble(getColumnIndex("pressure"));
        double visibility = getDouble(getColumnIndex("visibility"));
        String description = getString(getColumnIndex("description"));
        String day = getString(getColumnIndex("day"));
        String date = getString(getColumnIndex("date"));

        Condition condition = new Condition();
        condition.setId(id);
        condition.setCode(code);
        condition.setTemperature(temp);
        condition.setMaxTemperature(tempMax);
        condition.setMinTemperature(tempMin);
        condition.setWindDirection(windDirection);
        condition.setWindSpeed(windSpeed);
        condition.setHumidity(humidity);
        condition.setPressure(pressure);
        condition.setVisibility(visibility);
        condition.setDescription(description);
        condition.setDay(day);
        condition.setDate(date);

        return condition;
    }

}
