/*
 * Gathers stateless helpers for networking, geocoding, display and intents. The GET and geocoding
 * helpers catch IOExceptions and signal failure with an empty string or null, which PlaceService
 * checks for; sendPOST lets exceptions reach its caller. ConvertTo holds the unit conversions that
 * Settings applies when formatting.
 */
package com.example.allockye.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;

import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Utils {
    /**
     * Sends a GET and returns the body with line breaks dropped. Any status other than 200, or an
     * IOException, is printed and yields an empty string, or the lines read before a read failure.
     */
    public static String getResponse(String urlSpec) {
        StringBuilder jsonString = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlSpec);
            connection = (HttpURLConnection) url.openConnection();

            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                InputStream input = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(isr);

                String json;
                while ((json = reader.readLine()) != null) {
                    jsonString.append(json);
                }
                reader.close();
                isr.close();
            } else {
                throw new IOException(connection.getResponseMessage() + ": with " + urlSpec);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // This runs after the catch as well as on success, so a failed request still disconnects.
        if (connection != null) {
            connection.disconnect();
        }
        return jsonString.toString();
    }

    /**
     * Geocodes with the platform Geocoder, asking for one match; an IOException, a null result or
     * no match all give null, which callers treat as an unknown place.
     */
    public static LatLng getCoords(Context context, String placeName) {
        List<Address> coords = new ArrayList<>();
        Geocoder coder = new Geocoder(context);

        try {
            coords = coder.getFromLocationName(placeName, 1);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Address location = null;
        if (coords != null) {
            if (coords.size() != 0)
                location = coords.get(0);
        }

        LatLng point = null;
        if (location != null) {
            point = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return point;
    }

    /**
     * Splits on commas, as nextToken(",") sets the delimiters before the first token is read, so
     * "New York, NY, USA" gives "New York", " NY", " USA".
     */
    public static List<String> breakIntoParts(String locationName) {
        // Runs of commas give no empty parts, since StringTokenizer skips empty tokens: "a,,b"
        // gives "a" and "b".
        StringTokenizer st = new StringTokenizer(locationName);

        List<String> locationParts = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String next = st.nextToken(",");
            locationParts.add(next);
        }
        return locationParts;
    }

    /**
     * Maps the numeric code from the forecast's code field to a drawable; every code not listed,
     * negative or large ones included, falls to the cloud icon.
     */
    public static int getWeatherRes(int code) {
        switch (code) {
            case 0:
            case 2:
            case 23:
                return R.drawable.weather_windgust;
            case 1:
            case 47:
                return R.drawable.weather_storm;
            case 3:
            case 4:
            case 37:
            case 38:
            case 39:
            case 45:
                return R.drawable.weather_tempest;
            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 35:
                return R.drawable.weather_hail;
            case 8:
            case 9:
            case 10:
                return R.drawable.weather_rain;
            case 11:
            case 12:
            case 40:
                return R.drawable.weather_showers;
            case 13:
            case 14:
            case 15:
            case 16:
            case 41:
            case 42:
            case 43:
            case 46:
                return R.drawable.weather_snow;
            case 19:
            case 20:
            case 21:
            case 26:
            case 44:
                return R.drawable.weather_fog;
            case 24:
                return R.drawable.weather_wind;
            case 27:
            case 29:
                return R.drawable.weather_variable_halfmoon;
            case 28:
            case 30:
                return R.drawable.weather_variable_sun;
            case 31:
            case 33:
                return R.drawable.weather_moon;
            case 32:
            case 34:
            case 36:
                return R.drawable.weather_sun;
            default:
                return R.drawable.weather_cloud;
        }
    }

    public static Intent showOnTheMapIntent(Place place) {
        // The zoom is fixed at 12, so a place at 48.5, 2.25 gives "geo:48.5,2.25?z=12". The intent
        // is pinned to one package, so starting it throws ActivityNotFoundException when that app
        // is absent.
        String geoUri = "geo:" + place.getLat() + "," + place.getLon()+ "?z=" + 12;
        Uri geo = Uri.parse(geoUri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geo);
        mapIntent.setPackage("com.google.android.apps.maps");
        return mapIntent;
    }

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The marker key is written on the first call, so this returns true once unless
        // preferences are cleared. apply saves asynchronously, but the in-memory preferences
        // already hold the key for the next call.
        boolean isFirst = !prefs.contains("wasLaunched");

        if (isFirst) {
            prefs.edit().putBoolean("wasLaunched", true).apply();
        }
        return isFirst;
    }

    public static boolean isOnline(ConnectivityManager cm) {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isGooglePlayServicesAvailable(final Activity activity, int requestCode) {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. The request code comes back to the
        // activity's onActivityResult after a resolution, and cancelling the dialog finishes the
        // activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = api.getErrorDialog(
                    activity,
                    resultCode,
                    requestCode,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            activity.finish();
                        }
                    }
            );
            // No dialog comes for an error the user cannot resolve
            if (errorDialog != null)
                errorDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Builds a plain-text share chooser for today's weather. The place must have a non-empty
     * forecast, as day 0 is read without a check, and only day 0 carries humidity, pressure,
     * visibility and wind.
     */
    public static Intent shareConditionIntent(Activity activity, Place place) {
        Context context = activity.getApplicationContext();

        String locationName;
        if(place.getRegion()!=null) {
            locationName = place.getCity() + "," + place.getRegion() + "," + place.getCountry();
        } else {
            locationName = place.getCity() + "," + place.getCountry();
        }

        List<Condition> forecast = place.getForecast();
        //Now get today forecast
        Condition todayCondition = forecast.get(0);
        String todayDescription = todayCondition.getDescription();
        int todayTemperatureMin = todayCondition.getMinTemperature();
        String todayTemperatureMinS = Settings.temperatureFormat(context, todayTemperatureMin);
        int todayTemperatureMax = todayCondition.getMaxTemperature();
        String todayTemperatureMaxS = Settings.temperatureFormat(context, todayTemperatureMax);
        int todayHumidity = todayCondition.getHumidity();
        double todayPressure = todayCondition.getPressure();
        String todayPressureS = Settings.pressureFormat(context, todayPressure);
        double todayVisibility = todayCondition.getVisibility();
        String todayVisibilityS = Settings.visibilityFormat(todayVisibility);
        int todayWindSpeed = todayCondition.getWindSpeed();
        String todayWindSpeedS = Settings.windSpeedFormat(context, todayWindSpeed);

        // The unit letter follows the same setting temperatureFormat uses, so any code other than
        // Celsius prints "F" next to the unconverted values.
        int userDefinedUnit = Settings.getParam(context, Settings.Params.TEMPERATURE_UNIT);
        String unitName;
        if(userDefinedUnit==Settings.Values.TEMPERATURE_UNIT_CEL)
            unitName = "C";
        else
            unitName = "F";

        String sharedString = "\nToday in " + locationName + ":"
                + "\n• Condition: " + todayDescription
                + "\n• Temperature: between "
                + todayTemperatureMinS + " and "
                + todayTemperatureMaxS + " " + unitName
                + "\n• Humidity: " + todayHumidity + "%"
                + "\n• Pressure: " + todayPressureS
                + "\n• Visibility: " + todayVisibilityS
                + "\n• Wind speed: " + todayWindSpeedS;

        return ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(sharedString)
                .createChooserIntent();
    }

    /**
     * Sends params as a URL-encoded form body, in the map's iteration order, and returns the HTTP
     * status; {city=New York, days=3} gives "city=New+York&days=3". Redirects are not followed, so
     * a 3xx is returned as is, and encoding or I/O errors propagate.
     */
    public static int sendPOST(String urlSpec, Map<String, Object> params) throws Exception {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (data.length() != 0) data.append("&");
            data.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            data.append("=");
            data.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] bytes = data.toString().getBytes("UTF-8");
        URL url = new URL(urlSpec);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("charset", "utf-8");
        // Content-Length is the byte count of the UTF-8 body, not its character count.
        con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(false);

        OutputStream out = con.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
        return con.getResponseCode();
    }

    public static class ConvertTo {
        /**
         * Example: 1013 hPa times this factor is about 759.8.
         */
        public static double MillimetersOfMercury(double ValueInHectopascal) {
            return ValueInHectopascal * 0.75006375541921;
        }

        public static int MetersPerSecond(int ValueInKilometresPerHour) {
            // Multiplying before the integer division keeps precision, and the result is
            // truncated: 50 km/h gives 50000 / 3600 = 13.
            return ValueInKilometresPerHour * 1000 / 3600;
        }

        public static int Celsius(int ValueInFahrenheit) {
            // Rounds to the nearest degree: 70 gives 38 / 1.8 = 21.1, so 21, and 31 gives -0.56,
            // which rounds to -1.
            return (int) Math.round((ValueInFahrenheit - 32) / 1.8);
        }
    }
}
