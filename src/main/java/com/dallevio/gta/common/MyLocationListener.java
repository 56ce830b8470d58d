package com.dallevio.gta.common;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener with empty methods, so a screen overrides only the calls it needs. Java on
 * purpose: the parameters carry no nullability, so Kotlin overrides may take Location or Location?.
 */
public abstract class MyLocationListener implements LocationListener {

    public MyLocationListener() {
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
