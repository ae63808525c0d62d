/*
 * Names the database file and version and creates the places and conditions tables the first time
 * the database is opened.
 */
package com.example.allockye.weather.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlacesBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PlacesBaseHelper";
    private static final String DB_NAME = "placesBase.db";
    private static final int VERSION = 1;

    public PlacesBaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns have no declared types, so SQLite keeps each value as given; _id here is a
        // plain column, not a key.
        db.execSQL("CREATE TABLE places (" +
                "_id, " +
                "city, " +
                "region, " +
                "country, " +
                "lat, " +
                "lon" +
                ")");

        // Autoincrement gives each condition a fresh id starting from 1, never 0, which PlacesBase
        // relies on to tell stored conditions from new ones.
        db.execSQL("CREATE TABLE conditions (" +
                "_id integer primary key autoincrement, " +
                "placeId, " +
                "code, " +
                "temperature, " +
                "temperature_max, " +
                "temperature_min, " +
                "wind_direction, " +
                "wind_speed, " +
                "humidity, " +
                "pressure, " +
                "visibility, " +
                "description, " +
                "day, " +
                "date" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
