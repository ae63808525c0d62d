/*
 * Carries one place, its coordinates and its forecast as plain fields, with getters and setters
 * that keep whatever is passed in, null included.
 */
package com.example.allockye.weather.models;

import java.io.Serializable;
import java.util.List;

/**
 * A place with its forecast; the forecast stays null until a lookup or the database sets it.
 */
public class Place implements Serializable {
    private String mId;
    private String mCity;
    /**
     * Region and country keep the leading space they have when found, such as " NY", and region is
     * null for a place found without one.
     */
    private String mRegion;
    private String mCountry;
    /**
     * Coordinates feed the map link that the row menu sends.
     */
    private double mLat;
    private double mLon;
    private List<Condition> mForecast;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    public List<Condition> getForecast() {
        return mForecast;
    }

    public void setForecast(List<Condition> forecast) {
        mForecast = forecast;
    }
}
