/*
 * Shows the user's saved places with their current weather, searches remote places, and on the
 * first online launch saves the device's current location as a place. onCreate loads the saved
 * places from PlaceProvider into mPlaces, wires the views, and renders them through updateUI,
 * which keeps the empty view and the RecyclerView adapter in step with mPlaces. Pull-to-refresh,
 * the search box and the row context menu all refill that same list and call updateUI again. The
 * location path is GoogleApiClient connect in onStart, then onConnected, then setupCurrentPlace,
 * then a Geocoder lookup, then a provider search whose first result is stored and appended. If
 * permission is missing, the path detours through onRequestPermissionsResult.
 */
package com.example.allockye.weather.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.allockye.weather.PlaceProvider;
import com.example.allockye.weather.PlaceService;
import com.example.allockye.weather.R;
import com.example.allockye.weather.Settings;
import com.example.allockye.weather.Utils;
import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_ERROR = 0;
    private static final int REQUEST_PERMISSION_ACCESS_LOCATION = 0;

    /**
     * The one list the adapter is built on; most callers refill it with clear and addAll, so the
     * adapter and this field keep sharing the same object.
     */
    private List<Place> mPlaces;
    private PlaceProvider mProvider;

    /**
     * Stays null unless Play Services are available and mCanSetupPlace was true in initData, which
     * is why onStart and onStop check for null; the first location fix drops it again.
     */
    private GoogleApiClient mGoogleApiClient;

    private RecyclerView mPlacesView;
    private LinearLayout mListIsEmptyLayout;
    private ProgressBar mProgressBarView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private boolean mIsFirstLaunch;
    /**
     * True only when this is the first launch and the device is online at onCreate; if the first
     * launch is offline, no client is built and no location lookup happens in this activity.
     */
    private boolean mCanSetupPlace;

    private ConnectivityManager mConnectivityManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: updateUI reads mPlaces, which initData fills, and the views, which
        // setupUI looks up.
        initData();
        setupUI();
        updateUI();

    }

    private void initData() {

        // The current place is set up only on the first launch with an Internet connection
        mIsFirstLaunch = Utils.isFirstLaunch(getApplicationContext());
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mCanSetupPlace = mIsFirstLaunch && Utils.isOnline(mConnectivityManager);

        mProvider = new PlaceProvider(this);
        mPlaces = mProvider.getPlaces();

        // setupCurrentPlace is started only from onConnected, so the location request waits until
        // connect is called in onStart.
        if (Utils.isGooglePlayServicesAvailable(this, REQUEST_ERROR) && mCanSetupPlace) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            setupCurrentPlace();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            // Suspension is only logged; nothing reconnects or retries the
                            // location lookup.
                            Exception exception = new Exception("GoogleApiClient not connected");
                            exception.printStackTrace();
                        }
                    })
                    .build();

        }

    }

    private void setupUI() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        int resourceColor = R.color.colorAccent;
        final int color;
        // Resources.getColor with a theme exists only from API 23; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            color = getResources().getColor(resourceColor, getTheme());
        } else {
            color = getResources().getColor(resourceColor);
        }
        mSwipeRefreshLayout.setColorSchemeColors(color);
        // Pull-to-refresh goes to updatePlaces, which turns the spinner off itself on both the
        // offline and the online path.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updatePlaces();
            }
        });

        mPlacesView = findViewById(R.id.recycler_view);
        mPlacesView.setLayoutManager(new LinearLayoutManager(this));
        mProgressBarView = findViewById(R.id.progressbar);
        mListIsEmptyLayout = findViewById(R.id.list_is_empty_view);
    }

    /**
     * Creates the adapter lazily on the first call and afterwards swaps in the list and redraws
     * every row. It hides the progress bar but never shows mPlacesView again, so callers that hid
     * the list must restore its visibility themselves.
     */
    private void updateUI() {

        mProgressBarView.setVisibility(View.INVISIBLE);

        // The empty view depends only on mPlaces, so an empty search result shows it too.
        if (mPlaces.size() == 0) {
            mListIsEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mListIsEmptyLayout.setVisibility(View.INVISIBLE);
        }

        PlaceAdapter adapter = (PlaceAdapter) mPlacesView.getAdapter();
        if (adapter == null) {
            adapter = new PlaceAdapter(mPlaces);
            mPlacesView.setAdapter(adapter);
        } else {
            adapter.setPlaces(mPlaces);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are bound again, so that they follow units changed in the settings
        mPlacesView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when initData built the client; the disconnect in onStop follows the same
        // condition.
        if (mCanSetupPlace && mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCanSetupPlace && mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The query listener is set again each time the menu is prepared. Both submit and every text
     * change start a search, so typing runs getPlacesFromService on each keystroke. Returning
     * false leaves the default SearchView handling in place.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        String queryHint = getResources().getString(R.string.search);
        searchView.setQueryHint(queryHint);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                getPlacesFromService(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                getPlacesFromService(newText);
                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        PlaceAdapter adapter = (PlaceAdapter) mPlacesView.getAdapter();
        // The index comes from the row's long-click listener, which runs before the context menu
        // opens, so it points at the row the user pressed.
        final int position = adapter.getPosition();
        final Place place = mPlaces.get(position);

        switch (item.getItemId()) {

            case R.id.action_share:
                Intent shareIntent = Utils.shareConditionIntent(this, place);
                startActivity(shareIntent);
                break;

            case R.id.action_show_on_the_map:

                Intent mapIntent = Utils.showOnTheMapIntent(place);

                // Verify if exists some app which can handle the Map Intent before dispatching it
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }

                break;

            // Removal is deferred. The row leaves mPlaces at once, but the provider deletes it
            // only when the Snackbar goes away without Undo. For example, removing index 2 of 5
            // leaves 4 rows, and Undo re-inserts the same Place at index 2, restoring the old
            // order.
            case R.id.action_remove:

                mPlaces.remove(position);
                updateUI();

                Snackbar.make(mPlacesView, R.string.places_was_removed_from_favorites, Snackbar.LENGTH_LONG)
                        .setCallback(new Snackbar.Callback() {

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);

                                // DISMISS_EVENT_ACTION means Undo was pressed and the place was
                                // already put back. Every other dismissal, such as a timeout or a
                                // swipe, commits the deletion and then reloads mPlaces from
                                // storage so the list matches it; not when a newer Snackbar, such
                                // as the next removal's, pushed it away, since that place is not
                                // deleted yet.
                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {

                                    // Delete the place from favorites
                                    mProvider.deletePlace(place);
                                    // Load fresh list of places
                                    if (event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                                        mPlaces.clear();
                                        mPlaces.addAll(mProvider.getPlaces());
                                        updateUI();
                                    }

                                }
                            }
                        })

                        .setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // If user clicked UNDO button return back removed item
                                mPlaces.add(position, place);
                                updateUI();

                            }
                        })
                        .show();

                break;
        }
        // Each handled case falls through to super rather than returning true, so the result is
        // whatever the superclass returns.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_ACCESS_LOCATION: {
                // Expects two results in the order they were requested, fine then coarse. Either
                // grant is enough, matching the check in setupCurrentPlace. A denial does nothing
                // and nothing asks again.
                if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    // At least one location permission granted
                    setupCurrentPlace();

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When offline, it stops the refresh spinner and offers a retry that calls this method again.
     * When online, the callback always accepts the request, ignores the list it is handed, and
     * reloads the saved places from the provider.
     */
    private void updatePlaces() {

        if (!Utils.isOnline(mConnectivityManager)) {
            mSwipeRefreshLayout.setRefreshing(false);
            Snackbar.make(mPlacesView, R.string.check_network, Snackbar.LENGTH_LONG)
                    .setAction(R.string.try_now, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updatePlaces();
                        }
                    })
                    .show();
        } else {
            mProvider.updatePlaces(new PlaceProvider.Callbacks() {
                @Override
                public boolean OnDataReadyForRequest() {
                    return true;
                }

                @Override
                public void OnDataResponse(List<Place> places) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mPlaces.clear();
                    mPlaces.addAll(mProvider.getPlaces());
                    updateUI();
                }

            });
        }
    }


    /**
     * A search with another query replaces a running one. The length check decides the mode. "L"
     * stays local: it re-enables refresh, shows the saved list and returns false. "Lo" or longer
     * hides the list and shows the progress bar, then returns true.
     */
    private void getPlacesFromService(final String query) {

        mProvider.getPlacesFromService(query, PlaceService.FLAG_SINGLE, new PlaceProvider.Callbacks() {
            @Override
            public boolean OnDataReadyForRequest() {

                final boolean isRemoteRequest;

                if (query.length() >= 2) {
                    mSwipeRefreshLayout.setEnabled(false);
                    mPlacesView.setVisibility(View.INVISIBLE);
                    mListIsEmptyLayout.setVisibility(View.INVISIBLE);
                    mProgressBarView.setVisibility(View.VISIBLE);
                    isRemoteRequest = true;

                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                    mPlacesView.setVisibility(View.VISIBLE);
                    mPlaces.clear();
                    mPlaces.addAll(mProvider.getPlaces());
                    updateUI();
                    isRemoteRequest = false;

                }

                return isRemoteRequest;
            }

            @Override
            public void OnDataResponse(List<Place> places) {
                mPlacesView.setVisibility(View.VISIBLE);
                mPlaces.clear();

                // Falls back to the saved places when the response is null or empty, or when its
                // first place has no forecast. A missing network gets a Snackbar whose retry
                // repeats the same query. Otherwise the result is treated as not found.
                if (places == null || places.size() == 0 || places.get(0).getForecast() == null) {
                    places = mProvider.getPlaces();
                    mPlaces.addAll(places);
                    mSwipeRefreshLayout.setEnabled(true);

                    if (!Utils.isOnline(mConnectivityManager)) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Snackbar.make(mPlacesView, R.string.check_network, Snackbar.LENGTH_LONG)
                                .setAction(R.string.try_now, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getPlacesFromService(query);
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.results_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Refresh stays disabled while search results are shown, since updatePlaces
                    // would replace them with the saved places.
                    mPlaces.addAll(places);
                    mSwipeRefreshLayout.setEnabled(false);
                }
                updateUI();
            }
        });
    }

    private void setupCurrentPlace() {

        // Asks for a single high-accuracy fix as soon as possible instead of continuous updates.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(0);

        // Check if location permissions have been granted
        int permissionFineLocation = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse permission is enough. Without both, it requests both, and a grant
        // brings control back here through onRequestPermissionsResult.
        boolean canGetLocation = permissionFineLocation == PackageManager.PERMISSION_GRANTED
                || permissionCoarseLocation == PackageManager.PERMISSION_GRANTED;

        if (canGetLocation) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // One fix is all the first launch needs: the client is not connected again
                    // when the activity starts anew, which would add the place once more
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient = null;

                    final Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        // Only the first address is wanted. A null or empty result ends the lookup
                        // silently, and Geocoder I/O failures are only logged by the catch below.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses == null || addresses.isEmpty()) {
                            return;
                        }
                        Address address = addresses.get(0);

                        final String city = address.getLocality();
                        String region = address.getAdminArea();
                        String country = address.getCountryName();

                        String placeDescription;
                        // Builds the search text with comma-space separators. For example, Lyon,
                        // Auvergne-Rhône-Alpes, France becomes "Lyon, Auvergne-Rhône-Alpes,
                        // France", or "Lyon, France" when there is no admin area.
                        if (region == null) {
                            placeDescription = city + ", " + country;
                        } else {
                            placeDescription = city + ", " + region + ", " + country;
                        }


                        // Always accepts the request and switches to the loading state first. This
                        // path does not check the query length the way getPlacesFromService does.
                        mProvider.getPlacesFromService(placeDescription, PlaceService.FLAG_SINGLE, new PlaceProvider.Callbacks() {

                            @Override
                            public boolean OnDataReadyForRequest() {

                                mSwipeRefreshLayout.setEnabled(false);
                                mPlacesView.setVisibility(View.INVISIBLE);
                                mListIsEmptyLayout.setVisibility(View.INVISIBLE);
                                mProgressBarView.setVisibility(View.VISIBLE);

                                return true;
                            }

                            @Override
                            public void OnDataResponse(List<Place> places) {
                                // The list comes back into view either way; only a non-empty
                                // response saves the first match with addOrUpdatePlace and
                                // appends it to mPlaces.
                                mSwipeRefreshLayout.setEnabled(true);
                                mPlacesView.setVisibility(View.VISIBLE);
                                if (places.size() != 0) {
                                    Place currentPlace = places.get(0);

                                    mProvider.addOrUpdatePlace(currentPlace);
                                    mPlaces.add(currentPlace);
                                }
                                updateUI();
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_PERMISSION_ACCESS_LOCATION);
        }

    }

    /**
     * Keeps a reference to the list it is given rather than its own copy. It also records the last
     * long-pressed row for onContextItemSelected.
     */
    private class PlaceAdapter extends RecyclerView.Adapter<PlaceHolder> {

        private List<Place> mPlaces;
        private int position;

        public PlaceAdapter(List<Place> places) {
            mPlaces = places;

        }

        @Override
        public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.list_item_place, parent, false);
            return new PlaceHolder(view);
        }

        @Override
        public void onBindViewHolder(final PlaceHolder holder, int position) {
            holder.bindPlace(mPlaces.get(position));
            // Returning false leaves the long-press unconsumed, so the view goes on to open the
            // context menu built in PlaceHolder.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getPosition on the holder gives the row's current index.
                    setPosition(holder.getPosition());
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPlaces.size();
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged, as updateUI does.
         */
        public void setPlaces(List<Place> places) {
            mPlaces = places;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * The click and context-menu listeners are set once in the constructor but read mPlace when
     * the event fires, so they always act on the place most recently bound by bindPlace.
     */
    private class PlaceHolder extends RecyclerView.ViewHolder {

        Place mPlace;
        ImageView mImageView;
        TextView mPlaceView;
        TextView mDescriptionView;
        TextView mTempView;

        public PlaceHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_view);
            mPlaceView = itemView.findViewById(R.id.place_name_view);
            mDescriptionView = itemView.findViewById(R.id.condition_description_view);
            mTempView = itemView.findViewById(R.id.condition_temperature_view);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen for whichever place this holder currently shows.
                    Intent intent = PlaceActivity.newIntent(getApplicationContext(), mPlace);
                    startActivity(intent);
                }
            });

            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    getMenuInflater().inflate(R.menu.context_menu_place, menu);

                    // Places that were never saved to the provider, such as search results, get no
                    // Remove action, so the deferred delete in onContextItemSelected only runs on
                    // saved places.
                    if (!mProvider.containsPlace(mPlace)) {
                        MenuItem removeItem = menu.findItem(R.id.action_remove);
                        removeItem.setVisible(false);

                    }
                }
            });
        }


        /**
         * Joins the name parts with bare commas, unlike the geocoder text, and leaves out a null
         * region. For example, "Lyon,France". Everything else comes from the first forecast entry:
         * its date, its temperature formatted through Settings, and an icon picked from its
         * condition code.
         */
        public void bindPlace(Place place) {
            mPlace = place;

            String placeName;
            if (place.getRegion() != null) {
                placeName = place.getCity() + "," + place.getRegion() + "," + place.getCountry();
            } else {
                placeName = place.getCity() + "," + place.getCountry();
            }
            mPlaceView.setText(placeName);

            Condition condition = place.getForecast().get(0);

            String date = condition.getDate();
            mDescriptionView.setText(date);

            int temperature = condition.getTemperature();
            String temperatureWithUnits = Settings.temperatureFormat(getApplicationContext(), temperature);

            mTempView.setText(temperatureWithUnits);

            int conditionCode = condition.getCode();
            int conditionImageRes = Utils.getWeatherRes(conditionCode);

            Drawable drawable;
            // getDrawable with a theme exists only from API 21; older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = getResources().getDrawable(conditionImageRes, getTheme());
            } else {
                drawable = getResources().getDrawable(conditionImageRes);
            }

            mImageView.setImageDrawable(drawable);

        }

    }

}
