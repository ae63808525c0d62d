/*
 * Stores places and their forecast conditions in two SQLite tables through one shared writable
 * database, and reads them back into model objects. getAll reads every place row, then runs one
 * conditions query per place, matched by placeId, and attaches the result as that place's
 * forecast. addOrUpdate and delete first call contains, which itself reads everything through
 * getAll. They then insert, update or delete rows in both tables. The getContentValues overloads
 * map model fields to column names; the two-argument one adds placeId so a condition row points at
 * its place.
 */
package com.example.allockye.weather.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;

import java.util.ArrayList;
import java.util.List;

public class PlacesBase {

    /**
     * Created lazily on the first getInstance call; only that first call's context opens the
     * database, and later contexts are ignored.
     */
    private static PlacesBase instance;
    private SQLiteDatabase mDatabase;

    public static PlacesBase getInstance(Context context) {
        if (instance == null) {
            instance = new PlacesBase(context);
        }

        return instance;
    }

    private PlacesBase(Context context) {
        PlacesBaseHelper helper = new PlacesBaseHelper(context);
        // Opening through the helper runs its onCreate the first time, so both tables exist before
        // any query here.
        mDatabase = helper.getWritableDatabase();
    }

    public List<Place> getAll() {
        // All-null arguments select every column of every place row, with no filter and no
        // ordering.
        PlacesCursorWrapper placeCursor = new PlacesCursorWrapper(
                mDatabase.query("places", null,
                        null, null,
                        null, null, null));

        List<Place> places = new ArrayList<>();

        // An empty table returns an empty list; the cursor is closed either way.
        if (placeCursor.getCount() > 0) {
            try {
                placeCursor.moveToFirst();

                while (!placeCursor.isAfterLast()) {
                    Place place = placeCursor.getPlace();

                    // One extra query per place, so reading N places costs N+1 queries.
                    PlacesCursorWrapper conditionCursor = new PlacesCursorWrapper(
                            mDatabase.query("conditions", null,
                                    "placeId=?",
                                    new String[]{place.getId()},
                                    null, null, null));

                    List<Condition> forecast = new ArrayList<>();
                    if (conditionCursor.getCount() > 0) {
                        try {
                            conditionCursor.moveToFirst();

                            while (!conditionCursor.isAfterLast()) {
                                Condition condition = conditionCursor.getCondition();

                                forecast.add(condition);

                                conditionCursor.moveToNext();
                            }
                        } finally {
                            conditionCursor.close();
                        }
                    } else {
                        conditionCursor.close();
                    }

                    // A place with no condition rows gets an empty list rather than null.
                    place.setForecast(forecast);

                    places.add(place);

                    placeCursor.moveToNext();
                }
            } finally {
                placeCursor.close();
            }
        } else {
            placeCursor.close();
        }

        return places;
    }

    public void addOrUpdate(Place place) {
        if (contains(place)) {
            update(place);
        } else {
            add(place);
        }
    }

    /**
     * If the place is not stored, nothing is deleted; otherwise its condition rows are removed by
     * placeId along with the place row.
     */
    public void delete(Place place) {
        if (contains(place)) {
            mDatabase.delete("places",
                    "_id=?",
                    new String[]{place.getId()});

            mDatabase.delete("conditions",
                    "placeId=?",
                    new String[]{place.getId()});
        }
    }

    /**
     * Conditions are updated by their own row id, so only rows read back from the database match;
     * a condition with no stored row is inserted. A forecast fetched afresh, whose first day has
     * no row id, takes the place of the stored one.
     */
    private void update(Place place) {
        mDatabase.update("places",
                getContentValues(place),
                "_id=?", new String[]{place.getId()});

        // Only the first condition is checked: a zero id there means the list did not come from
        // the database, so every stored condition for the place is cleared first.
        if (!place.getForecast().isEmpty() && place.getForecast().get(0).getId() == 0) {
            mDatabase.delete("conditions", "placeId=?", new String[]{place.getId()});
        }

        for (Condition condition : place.getForecast()) {
            // The condition id is joined straight into the where clause. For a fresh five-day
            // forecast, each id is 0, which no autoincrement row has, so every update returns 0
            // and all five are inserted.
            int updated = mDatabase.update("conditions",
                    getContentValues(condition),
                    "_id=" + condition.getId(),
                    null);
            if (updated == 0) {
                mDatabase.insert("conditions", null, getContentValues(place.getId(), condition));
            }
        }
    }

    /**
     * The place row goes in first, then each condition with the place id as placeId; condition ids
     * are assigned by the table.
     */
    private void add(Place place) {
        mDatabase.insert("places", null, getContentValues(place));
        for (Condition condition : place.getForecast()) {
            mDatabase.insert("conditions",
                    null,
                    getContentValues(place.getId(), condition));
        }
    }

    /**
     * Finds the place by comparing ids with equals against a full getAll read, which also loads
     * every forecast.
     */
    public boolean contains(Place place) {
        boolean contains = false;

        for (Place item : getAll()) {
            if (item.getId().equals(place.getId())) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    private ContentValues getContentValues(Place place) {
        ContentValues values = new ContentValues();

        // The places table declares no key, so this id is whatever text the caller set;
        // addOrUpdate checking contains first is what keeps it from being stored twice.
        values.put("_id", place.getId());
        values.put("country", place.getCountry());
        values.put("region", place.getRegion());
        values.put("city", place.getCity());
        values.put("lat", place.getLat());
        values.put("lon", place.getLon());

        return values;
    }

    private ContentValues getContentValues(Condition condition) {
        ContentValues values = new ContentValues();

        values.put("description", condition.getDescription());
        values.put("temperature", condition.getTemperature());
        values.put("temperature_min", condition.getMinTemperature());
        values.put("temperature_max", condition.getMaxTemperature());
        values.put("code", condition.getCode());
        values.put("date", condition.getDate());
        values.put("day", condition.getDay());
        values.put("humidity", condition.getHumidity());
        values.put("pressure", condition.getPressure());
        values.put("visibility", condition.getVisibility());
        values.put("wind_direction", condition.getWindDirection());
        values.put("wind_speed", condition.getWindSpeed());

        return values;
    }

    private ContentValues getContentValues(String placeId, Condition condition) {
        ContentValues values = getContentValues(condition);
        values.put("placeId", placeId);

        return values;
    }
}
