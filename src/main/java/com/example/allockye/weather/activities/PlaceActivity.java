/*
 * Builds a detail screen from the Place that newIntent puts into a serializable extra. The first
 * forecast entry fills the current-condition views, and every entry adds a forecast row with the
 * day, an icon and a min–max temperature. Units come from the Settings formatters. The save button
 * is hidden when PlaceProvider already holds the place, and tapping it stores the place through
 * addOrUpdatePlace and hides the button.
 */
package com.example.allockye.weather.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.allockye.weather.PlaceProvider;
import com.example.allockye.weather.R;
import com.example.allockye.weather.Settings;
import com.example.allockye.weather.Utils;
import com.example.allockye.weather.models.Condition;
import com.example.allockye.weather.models.Place;

/**
 * Shows one place with today's weather and its forecast. A place that is not saved yet, such as a
 * search result, can be saved here.
 */
public class PlaceActivity extends AppCompatActivity {

    private static final String EXTRA_PLACE = "com.example.allockye.weather.place";

    /**
     * Start the screen through this method, because onCreate reads the place from EXTRA_PLACE.
     */
    public static Intent newIntent(Context context, Place place) {
        Intent intent = new Intent(context, PlaceActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        // The place extra is required here.
        final Place place = (Place) getIntent().getSerializableExtra(EXTRA_PLACE);
        final PlaceProvider provider = new PlaceProvider(this);

        // Joined as the list row joins it
        String placeName = place.getCity() + ","
                + (place.getRegion() != null ? place.getRegion() + "," : "") + place.getCountry();
        // Parts are joined by a comma with no space, e.g. city Leeds, no region and country UK
        // give "Leeds,UK".
        setText(R.id.place_name_view, placeName);

        // The first entry is taken as today, so the forecast must not be empty.
        Condition today = place.getForecast().get(0);
        ImageView imageView = findViewById(R.id.image_view);
        imageView.setImageResource(Utils.getWeatherRes(today.getCode()));
        setText(R.id.condition_description_view, today.getDescription());
        setText(R.id.condition_temperature_view,
                Settings.temperatureFormat(this, today.getTemperature()));
        setText(R.id.humidity_view, getString(R.string.humidity, today.getHumidity()));
        setText(R.id.pressure_view,
                getString(R.string.pressure, Settings.pressureFormat(this, today.getPressure())));
        setText(R.id.visibility_view,
                getString(R.string.visibility, Settings.visibilityFormat(today.getVisibility())));
        setText(R.id.wind_speed_view,
                getString(R.string.wind_speed, Settings.windSpeedFormat(this, today.getWindSpeed())));

        LinearLayout forecastLayout = findViewById(R.id.forecast_layout);
        // Each row is inflated unattached, filled, then added, in forecast order. Today therefore
        // also appears as the first row.
        for (Condition condition : place.getForecast()) {
            View row = getLayoutInflater().inflate(R.layout.list_item_forecast, forecastLayout, false);
            ((TextView) row.findViewById(R.id.day_view)).setText(condition.getDay());
            ((ImageView) row.findViewById(R.id.image_view))
                    .setImageResource(Utils.getWeatherRes(condition.getCode()));
            ((TextView) row.findViewById(R.id.condition_temperature_view)).setText(getString(
                    R.string.temperature_range,
                    Settings.temperatureFormat(this, condition.getMinTemperature()),
                    Settings.temperatureFormat(this, condition.getMaxTemperature())));
            forecastLayout.addView(row);
        }

        final Button saveButton = findViewById(R.id.save_button);
        // Checked only once, at creation.
        if (provider.containsPlace(place)) {
            saveButton.setVisibility(View.GONE);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                provider.addOrUpdatePlace(place);
                // Hidden after saving, so the place cannot be saved twice from this screen.
                saveButton.setVisibility(View.GONE);
            }
        });
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }
}
