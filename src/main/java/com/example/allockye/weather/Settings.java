/*
 * Reads user preferences from the default SharedPreferences and formats temperature, pressure,
 * visibility and wind speed for display in the chosen units. Unit choices are stored as strings
 * and parsed to the int codes in Values, while the server entry is read as a plain string.
 */
package com.example.allockye.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    //Settings Values
    public static final class Values {
        /**
         * Code 0 is the default for each unit setting, since getParam falls back to "0" when
         * nothing is stored.
         */
        public static final int TEMPERATURE_UNIT_CEL = 0;
        public static final int TEMPERATURE_UNIT_FAH = 1;

        public static final int PRESSURE_UNIT_HECTOPASCAL = 0;
        public static final int PRESSURE_UNIT_MILLIMETERS_OF_MERCURY = 1;

        public static final int SPEED_UNIT_KILOMETERS_PER_HOUR = 0;
        public static final int SPEED_UNIT_METERS_PER_SECOND = 1;
    }

    //Settings Params
    public static final class Params {
        public static final String TEMPERATURE_UNIT = "temperature";
        public static final String PRESSURE_UNIT = "pressure";
        public static final String WIND_SPEED_UNIT = "wind_speed";
        // The address of a server that stands in for the place, forecast and feedback services
        public static final String SERVER = "server";
    }

    public static int getParam(Context context, String paramName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value that is not an integer string makes parseInt throw NumberFormatException.
        String settingValue = sp.getString(paramName, "0");
        return Integer.parseInt(settingValue);
    }

    /**
     * Returns the server setting, such as "http://localhost:8080", or null when it is not set.
     */
    public static String getServer(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(Params.SERVER, null);
    }

    /**
     * The input is taken as Fahrenheit and converted only when the Celsius code is chosen, e.g. 70
     * gives "21°"; any other code prints it unchanged.
     */
    public static String temperatureFormat(Context context, int temperature) {
        int userDefinedUnit = Settings.getParam(context, Settings.Params.TEMPERATURE_UNIT);

        int theTemperature = temperature;

        if(userDefinedUnit==Values.TEMPERATURE_UNIT_CEL) {
            theTemperature = Utils.ConvertTo.Celsius(theTemperature);
        }

        return theTemperature + "°";
    }

    public static String pressureFormat(Context context, double pressure) {
        int userDefinedUnit = Settings.getParam(context, Settings.Params.PRESSURE_UNIT);

        double thePressure = pressure;
        String unitName = "hPa";

        // Any code other than hectopascal switches to mm, and the cast then truncates, e.g. 1013
        // hPa gives "759 mm".
        if (userDefinedUnit != Values.PRESSURE_UNIT_HECTOPASCAL) {
            thePressure = Utils.ConvertTo.MillimetersOfMercury(thePressure);
            unitName = "mm";
        }

        return (int)thePressure + " " + unitName;
    }

    public static String visibilityFormat(double visibility) {
        return visibility  + " km";
    }

    public static String windSpeedFormat(Context context, int speed) {
        String unitName = "km/h";
        int theSpeed = speed;

        // Only the exact meters-per-second code converts; every other code keeps km/h.
        if(Settings.getParam(context, Settings.Params.WIND_SPEED_UNIT)
            ==Values.SPEED_UNIT_METERS_PER_SECOND) {
            unitName = "m/s";
            theSpeed = Utils.ConvertTo.MetersPerSecond(theSpeed);
        }

        return theSpeed + " " + unitName;
    }
}
