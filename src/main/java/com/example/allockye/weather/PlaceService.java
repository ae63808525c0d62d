/*
 * Fetches places and their forecasts over HTTP on AsyncTask background threads. Get runs a text
 * search, turns each prediction into a Place, then fills every Place with coordinates from the
 * device geocoder and a forecast from a YQL query; Update runs only the forecast step on places it
 * is given. Every request passes through address, so a configured server replaces the scheme and
 * host. Each task asks its Callbacks whether to proceed and hands the result back on the main
 * thread. Update always, and Get with FLAG_SINGLE, record the latest task in a static field so a
 * newer task can cancel an older one.
 */
package com.example.allockye.weather;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceService {
    /**
     * With FLAG_SINGLE a Get takes part in the one-search-at-a-time rule in Get.onPreExecute;
     * FLAG_DEFAULT or any other value skips it.
     */
    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_SINGLE = 1;

    private static final String TAG = "PlaceService";

    /**
     * The server setting, when set, replaces the scheme and host of a service's address.
     */
    private static String address(Context context, Uri uri) {
        String server = Settings.getServer(context);
        if (server == null) {
            return uri.toString();
        }
        // Only scheme and authority are swapped, so with the server set to an http address on port
        // 8080, an https request to the places host becomes an http request to that host and port
        // with the same path and query string.
        Uri serverUri = Uri.parse(server);
        return uri.buildUpon()
                .scheme(serverUri.getScheme())
                .encodedAuthority(serverUri.getEncodedAuthority())
                .build().toString();
    }

    private static List<Place> getPlaces(Context context, String query) {
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority("maps.googleapis.com")
                .appendPath("maps")
                .appendPath("api")
                .appendPath("place")
                .appendPath("autocomplete")
                .appendPath("json")
                .appendQueryParameter("input", query)
                .appendQueryParameter("types", "(cities)")
                .appendQueryParameter("language", "en")
                .appendQueryParameter("key", "YOUR_API_KEY")
                .build();

        // A failed request gives an empty string, which getPlacesByJSON turns into an empty list.
        String jsonString = Utils.getResponse(address(context, uri));

        Log.d(TAG, jsonString);

        return getPlacesByJSON(jsonString);
    }

    private static void updateForecastForPlaces(Context context, List<Place> places) {
        //Get actual forecast for the places
        for (int i = 0; i < places.size(); i++) {
            Place place = places.get(i);
            //Build the place description for geocoding
            String placeName;
            // A null region gives "City,Country", otherwise "City,Region,Country"; this is the
            // string handed to the geocoder.
            if (place.getRegion() == null)
                placeName = place.getCity() + ","
                        + place.getCountry();
            else
                placeName = place.getCity() + ","
                        + place.getRegion() + ","
                        + place.getCountry();

            //Try to fill field Place.lat & Place.lon
            LatLng coords = Utils.getCoords(context, placeName);
            if (coords == null) {
                //If fail, that place and forecast of it will be deleted
                Log.d(TAG, placeName + ": " + "coordinates of place not found");
                places.remove(i);
                i--;
                continue;
            }
            place.setLat(coords.latitude);
            place.setLon(coords.longitude);

            //Request forecast for the coordinates
            String paramQuery = "select * from weather.forecast where woeid in " +
                    "(SELECT woeid FROM geo.places " +
                    "WHERE text=\"(" + place.getLat() + "," + place.getLon() + ")\")";
            // The query looks up the location id for the "(lat,lon)" text and selects that
            // location's forecast; Uri.Builder percent-encodes it, quotes included.
            Uri uri = new Uri.Builder()
                    .scheme("https")
                    .authority("query.yahooapis.com")
                    .appendPath("v1")
                    .appendPath("public")
                    .appendPath("yql")
                    .appendQueryParameter("q", paramQuery)
                    .appendQueryParameter("format", "json")
                    .appendQueryParameter("env", "store://datatables.org/alltableswithkeys")
                    .build();

            String jsonString = Utils.getResponse(address(context, uri));

            Log.d(TAG, jsonString);

            List<Condition> destForecast = getForecastByJSON(jsonString);

            // getForecastByJSON returns an empty list when the response is empty or a field read
            // before the day array is missing, so such a place is dropped like one without
            // coordinates.
            if (destForecast.size() == 0) {
                //If fail, that place and forecast of it will be deleted
                places.remove(i);
                i--;
                continue;
            }

            //Save database _id of the forecast
            List<Condition> srcForecast = place.getForecast();
            if (srcForecast != null) {
                int destForecastSize = destForecast.size();
                // Days beyond the stored forecast keep no id, and addOrUpdate adds them.
                for (int j = 0; j < destForecastSize && j < srcForecast.size(); j++) {
                    Condition srcCondition = srcForecast.get(j);
                    Condition destCondition = destForecast.get(j);

                    destCondition.setId(srcCondition.getId());
                }
            }

            place.setForecast(destForecast);
        }
    }

    /**
     * Any JSONException, including the one thrown for a status other than OK, ends parsing and
     * returns the places built so far; an empty or non-JSON response gives an empty list.
     */
    private static List<Place> getPlacesByJSON(String jsonString) {
        List<Place> places = new ArrayList<>();

        try {
            // Fill JSONObject
            JSONObject dataObject = new JSONObject(jsonString);

            //Check, whether data were received successfully
            String responseStatus = dataObject.getString("status");
            if (!responseStatus.equals("OK"))
                throw new JSONException("Response code: " + responseStatus);

            // Find jsonArray and fill it
            JSONArray jsonPlaces = dataObject.getJSONArray("predictions");
            for (int i = 0; i < jsonPlaces.length(); i++) {
                // Fill JSONObject
                JSONObject dataPlace = jsonPlaces.getJSONObject(i);
                // Fill the place
                String placeName = dataPlace.getString("description");
                String id = dataPlace.getString("place_id");
                Place place = new Place();
                place.setId(id);
                List<String> brokenPlace = Utils.breakIntoParts(placeName);
                // Three or more comma parts give city, region and country, and later parts are
                // ignored. Exactly two give city and country with no region, and one part is
                // skipped. Parts after the first keep their leading space, e.g. "Paris, France"
                // gives country " France".
                if(brokenPlace.size()>2) {
                    place.setCity(brokenPlace.get(0));
                    place.setRegion(brokenPlace.get(1));
                    place.setCountry(brokenPlace.get(2));
                } else if(brokenPlace.size()>1&&brokenPlace.size()<=2){
                    place.setCity(brokenPlace.get(0));
                    place.setCountry(brokenPlace.get(1));
                } else {
                    continue;
                }

                places.add(place);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return places;
    }

    /**
     * Builds one Condition per day in item.forecast, each dated with the channel's lastBuildDate.
     * Wind, atmosphere and current condition are read before the loop, so if any is missing the
     * list stays empty; an error inside the loop returns the days already added.
     */
    private static List<Condition> getForecastByJSON(String jsonString) {
        List<Condition> forecast = new ArrayList<>();
        try {
            //Fill JSONObject
            JSONObject dataObject = new JSONObject(jsonString);
            JSONObject jsonChannel = dataObject.getJSONObject("query")
                    .getJSONObject("results").getJSONObject("channel");

            //Get other data
            String lastBuildDate = jsonChannel.getString("lastBuildDate");

            JSONObject windObject = jsonChannel.getJSONObject("wind");
            int todayWindDirection = windObject.getInt("direction");
            int todayWindSpeed = windObject.getInt("speed");

            JSONObject atmosphereObject = jsonChannel.getJSONObject("atmosphere");
            int todayHumidity = atmosphereObject.getInt("humidity");
            int todayPressure = atmosphereObject.getInt("pressure");
            double todayVisibility = atmosphereObject.getDouble("visibility");

            //Get forecast
            JSONObject itemObject = jsonChannel.getJSONObject("item");
            JSONObject conditionObject = itemObject.getJSONObject("condition");
            int todayCode = conditionObject.getInt("code");
            int todayTemperature = conditionObject.getInt("temp");
            String todayDescription = conditionObject.getString("text");

            JSONArray jsonForecast = itemObject.getJSONArray("forecast");
            for (int i = 0; i < jsonForecast.length(); i++) {
                JSONObject jsonForecastItem = jsonForecast.getJSONObject(i);
                String day = jsonForecastItem.getString("day");
                int maxTemperature = jsonForecastItem.getInt("high");
                int minTemperature = jsonForecastItem.getInt("low");
                int code = jsonForecastItem.getInt("code");
                String description = jsonForecastItem.getString("text");

                Condition condition = new Condition();
                condition.setCode(code);
                condition.setMaxTemperature(maxTemperature);
                condition.setMinTemperature(minTemperature);
                condition.setDay(day);
                condition.setDate(lastBuildDate);
                condition.setDescription(description);

                // Day 0 is today: its code and description are replaced with the current
                // condition. Only this day carries temperature, wind, humidity, pressure and
                // visibility, which shareConditionIntent reads from forecast.get(0).
                if(i==0) {
                    condition.setCode(todayCode);
                    condition.setDescription(todayDescription);
                    condition.setTemperature(todayTemperature);
                    condition.setWindDirection(todayWindDirection);
                    condition.setWindSpeed(todayWindSpeed);
                    condition.setHumidity(todayHumidity);
                    condition.setPressure(todayPressure);
                    condition.setVisibility(todayVisibility);
                }

                forecast.add(condition);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return forecast;
    }

    //Async operations
    public static class Update extends AsyncTask<List<Place>, Void, List<Place>> {
        /**
         * Static, so shared by all Update tasks: it holds the latest one started, and is read and
         * written only in onPreExecute and onPostExecute, which run on the main thread.
         */
        private static AsyncTask<List<Place>, Void, List<Place>> mUpdateLastTask;

        Context mContext;
        Callbacks mCallbacks;

        public Update(Context context, Callbacks callbacks) {
            mContext = context;
            mCallbacks = callbacks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starting an update cancels the one before it without interrupting its thread; the
            // older task then gets onCancelled instead of onPostExecute, so only the newest result
            // is delivered and saved.
            if (mUpdateLastTask != null) {
                mUpdateLastTask.cancel(false);
            }
            mUpdateLastTask = this;

            if (!mCallbacks.onPreExecute())
                cancel(false);
        }

        @Override
        protected List<Place> doInBackground(List<Place>... params) {
            // params[0] is the caller's list; it comes back with failed places removed and the
            // rest updated in place.
            List<Place> places = params[0];

            updateForecastForPlaces(mContext, places);

            return places;
        }

        @Override
        protected void onPostExecute(List<Place> places) {
            super.onPostExecute(places);
            mUpdateLastTask = null;
            mCallbacks.onPostExecute(places);
        }
    }

    public static class Get extends AsyncTask<Void, Void, List<Place>> {
        /**
         * Holds the latest FLAG_SINGLE search, shared by all Get tasks and used only on the main
         * thread; searches with other flags never touch it.
         */
        private static Get mGetLastTask;

        private Context mContext;
        private String mQuery;
        private Callbacks mCallbacks;
        private int mFlag;

        public Get(Context context, String query, int flag, Callbacks callbacks) {
            mContext = context;
            mQuery = query;
            mCallbacks = callbacks;
            mFlag = flag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new search for the same query as the recorded one is itself cancelled, so the
            // running task's result serves both. A different query cancels the running search and
            // takes its place; typing "Par" then "Pari" cancels the "Par" task.
            if (mFlag == FLAG_SINGLE) {
                if (mGetLastTask != null) {
                    if (mGetLastTask.getQuery().equals(mQuery)) {
                        cancel(false);
                    } else {
                        mGetLastTask.cancel(false);
                    }
                }
                mGetLastTask = this;
            }

            // A task its caller turns down is no longer the one that later searches wait for.
            if (!mCallbacks.onPreExecute()) {
                cancel(false);
                if (mGetLastTask == this)
                    mGetLastTask = null;
            }
        }

        @Override
        protected List<Place> doInBackground(Void... params) {
            // The search and every per-place geocode and forecast request run one after another on
            // this worker thread.
            List<Place> places = getPlaces(mContext, mQuery);

            updateForecastForPlaces(mContext, places);

            return places;
        }

        @Override
        protected void onPostExecute(List<Place> places) {
            super.onPostExecute(places);
            // Only a finished search clears the slot here; a cancelled one gets onCancelled
            // instead and leaves the slot as it is.
            if (mFlag == FLAG_SINGLE) {
                mGetLastTask = null;
            }
            mCallbacks.onPostExecute(places);
        }

        public String getQuery() {
            return mQuery;
        }
    }

    /**
     * The boolean from onPreExecute decides whether the task proceeds; false cancels it, and
     * onPostExecute is then not called.
     */
    public interface Callbacks {
        //Called when start preparing to data request
        boolean onPreExecute();
        //Called when got results of data request
        void onPostExecute(List<Place> list);
    }
}
