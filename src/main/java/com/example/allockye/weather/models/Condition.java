/*
 * Holds one forecast day as plain fields, each with a getter and a setter that keep the value as
 * given, with no checks or conversion, so nulls and any number pass through. The tests show the
 * units it is held in: temperatures in degrees Fahrenheit, pressure in hPa, wind speed in km/h and
 * visibility in km, which the screens convert only when they show them.
 */
package com.example.allockye.weather.models;

import java.io.Serializable;

/**
 * One day of a forecast; only the first day of a forecast holds the current values.
 */
public class Condition implements Serializable {
    private int mId;
    private int mCode;
    /**
     * Degrees Fahrenheit: 48 is shown as 9° in the default unit, since (48 − 32) × 5 / 9 is about
     * 8.9.
     */
    private int mTemperature;
    private int mMaxTemperature;
    private int mMinTemperature;
    private int mWindDirection;
    /**
     * In km/h: 19 is shown as 19 km/h, or as 5 m/s when metres per second are chosen.
     */
    private int mWindSpeed;
    /**
     * A percentage; later days of a found forecast hold 0 here.
     */
    private int mHumidity;
    /**
     * In hPa: 1012 is shown as 1012 hPa, or as 759 mm when millimetres are chosen.
     */
    private double mPressure;
    private double mVisibility;
    private String mDescription;
    private String mDay;
    private String mDate;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    public int getMaxTemperature() {
        return mMaxTemperature;
    }

    public void setMaxTemperature(int maxTemperature) {
        mMaxTemperature = maxTemperature;
    }

    public int getMinTemperature() {
        return mMinTemperature;
    }

    public void setMinTemperature(int minTemperature) {
        mMinTemperature = minTemperature;
    }

    public int getWindDirection() {
        return mWindDirection;
    }

    public void setWindDirection(int windDirection) {
        mWindDirection = windDirection;
    }

    public int getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        mWindSpeed = windSpeed;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int humidity) {
        mHumidity = humidity;
    }

    public double getPressure() {
        return mPressure;
    }

    public void setPressure(double pressure) {
        mPressure = pressure;
    }

    public double getVisibility() {
        return mVisibility;
    }

    public void setVisibility(double visibility) {
        mVisibility = visibility;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDay() {
        return mDay;
    }

    public void setDay(String day) {
        mDay = day;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }
}
