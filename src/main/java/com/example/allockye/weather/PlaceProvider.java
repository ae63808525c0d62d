/*
 * Gives the UI one entry point for places. Searches and forecast refreshes run as background
 * tasks, and their start and result are relayed to the caller's Callbacks. Reads, saves, deletes
 * and lookups go straight to the PlacesBase store. Only updatePlaces writes network results back;
 * search results reach the caller unsaved until addOrUpdatePlace is called.
 */
package com.example.allockye.weather;

import android.content.Context;

import com.example.allockye.weather.database.PlacesBase;
import com.example.allockye.weather.models.Place;

import java.util.List;

public class PlaceProvider {
    /**
     * Returning false from OnDataReadyForRequest cancels the pending task, and a cancelled task
     * never reaches OnDataResponse.
     */
    public interface Callbacks {
        //Called when need new data
        boolean OnDataReadyForRequest();
        //Called when got data
        void OnDataResponse(List<Place> list);
    }

    private Context mContext;

    private PlacesBase mBase;

    public PlaceProvider(Context context) {
        mContext = context;
        mBase = PlacesBase.getInstance(mContext);
    }

    //Search places only on Google Places API
    public void getPlacesFromService(String query, int flag, final Callbacks callbacks) {
        new PlaceService.Get(
                mContext,
                query,
                flag,
                new PlaceService.Callbacks() {
                    @Override
                    public boolean onPreExecute() {
                        return callbacks.OnDataReadyForRequest();
                    }

                    @Override
                    public void onPostExecute(List<Place> places) {
                        callbacks.OnDataResponse(places);
                    }
                }
        ).execute();
    }

    //Get places from database
    public List<Place> getPlaces() {
        return mBase.getAll();
    }

    public void addOrUpdatePlace(Place place) {
        mBase.addOrUpdate(place);
    }

    //Refresh forecasts of stored places and save the results
    public void updatePlaces(final Callbacks callbacks) {
        // The list read here is handed to the task and edited in place: places whose coordinates
        // or forecast cannot be fetched are removed from it.
        final List<Place> places = getPlaces();

        new PlaceService.Update(
                mContext,
                new PlaceService.Callbacks() {
                    @Override
                    public boolean onPreExecute() {
                        return callbacks.OnDataReadyForRequest();
                    }

                    @Override
                    public void onPostExecute(List<Place> placesUpdated) {
                        // Only surviving places are saved and reported; dropped ones are neither
                        // saved nor deleted here, so the store keeps their old data.
                        for (Place place : placesUpdated) {
                            addOrUpdatePlace(place);
                        }
                        callbacks.OnDataResponse(placesUpdated);
                    }
                }
        ).execute(places);
    }

    public void deletePlace(Place place) {
        mBase.delete(place);
    }

    public boolean containsPlace(Place place) {
        return mBase.contains(place);
    }
}
