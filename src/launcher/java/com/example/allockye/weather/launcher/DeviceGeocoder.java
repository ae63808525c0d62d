/*
 * Shadows Geocoder under Robolectric and answers both forward and reverse lookups from
 * StubServer.cities(). Launcher's @Config installs it. Forward lookup matches a city by name, and
 * reverse lookup takes the nearest city. Both turn the chosen cities into Address objects through
 * address.
 */
package com.example.allockye.weather.launcher;

import android.location.Address;
import android.location.Geocoder;

import com.example.allockye.weather.stubs.StubServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder under Robolectric, whose own shadow keeps its answers per instance:
 * answers from the cities of the servers' stand-in (stubs/server/cities.tsv).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // Matches a city's full description or its first part. Case is ignored and the query is
        // trimmed, and matches come in cities() order, at most maxResults of them. E.g. "paris "
        // matches a city whose first part is Paris.
        List<Address> addresses = new ArrayList<>();
        for (StubServer.City city : StubServer.cities()) {
            if (addresses.size() < maxResults
                    && (city.description.equalsIgnoreCase(locationName.trim())
                    || city.parts()[0].equalsIgnoreCase(locationName.trim()))) {
                addresses.add(address(city));
            }
        }
        return addresses;
    }

    /** The nearest city within about a hundred kilometres. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        StubServer.City city = StubServer.nearest(StubServer.cities(), latitude, longitude);
        // A city counts only when it is less than one degree away in both latitude and longitude.
        // A maxResults of 0 or less gives no address.
        if (maxResults > 0 && Math.abs(city.lat - latitude) < 1 && Math.abs(city.lon - longitude) < 1) {
            addresses.add(address(city));
        }
        return addresses;
    }

    private static Address address(StubServer.City city) {
        // Three parts give locality, admin area and country, and two parts give no admin area. The
        // country is always taken from the last part.
        String[] parts = city.parts();
        Address address = new Address(Locale.getDefault());
        address.setLocality(parts[0]);
        address.setAdminArea(parts.length > 2 ? parts[1] : null);
        address.setCountryName(parts[parts.length - 1]);
        address.setLatitude(city.lat);
        address.setLongitude(city.lon);
        return address;
    }
}
