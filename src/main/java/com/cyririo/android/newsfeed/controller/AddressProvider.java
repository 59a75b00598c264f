package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.StateCodeProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton that keeps the best fix seen from the network and GPS providers and
 * resolves it to an address on a background thread. The listener is told about each resolved
 * address.
 */
public class AddressProvider {

	private static AddressProvider addressProvider;
	/**
	 * 1000 * 60 * 10 = 600,000 ms. A fix newer than the current one by more than this wins
	 * regardless of accuracy.
	 */
	private static final int SIGNIFICANT_INTERVAL = 1000 * 60 * 10; // 10 min
	/**
	 * Accuracy is in meters. A newer fix from the same provider may be up to 1000 m less accurate
	 * and still replace the current one.
	 */
	private static final int SIGNIFICANT_ACCURACY = 1000; // 1 km
	private LocationListener gpsLocationListener, networkLocationListener;
	private LocationManager locationManager;
	private Geocoder geocoder;
	private volatile Location bestLocation;
	private volatile Address bestAddress;
	private static final String TAG = "AddressProvider";
	private OnNewAddressListener newAddressListener;

	/**
	 * Singleton
	 */
	private AddressProvider(Context context) {
		createLocationProvider(context);
	}

	/**
	 * Only the context from the first call is used. Later calls return the same instance and
	 * ignore their argument.
	 */
	public static AddressProvider getInstance(Context context) {
		if (addressProvider == null) {
			addressProvider = new AddressProvider(context);
		}
		return addressProvider;
	}

	/**
	 * Method that starts location acquisition If it does not get permissions
	 * for using location, it simply won't obtain it.
	 */
	public void startAcquiringLocation() {
		try {

			Location lastKnownNetworkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location lastKnownGpsLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Location location = lastKnownNetworkLocation;
			// GPS replaces network only when isBetterLocation prefers it. If both are null,
			// location stays null.
			if (isBetterLocation(lastKnownGpsLocation, lastKnownNetworkLocation)) {
				location = lastKnownGpsLocation;
			}

			// A fix stored earlier by the constructor or a listener is kept unless the last-known
			// one beats it.
			if (isBetterLocation(location, bestLocation)) {
				bestLocation = location;
			}

			/*
			 * Launch address resolution
			 */
			if (bestLocation != null) {
				locationToAddress();
			}

			/*
			 * start listening for network location changes
			 */
			try {
				// A minTime and minDistance of 0 request every update. Each update goes through
				// makeUseOfNewLocation on the main thread, so updates go on after a background
				// caller's thread ends. Each provider is registered in its own try, so a missing
				// provider does not stop the other from registering.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						networkLocationListener, Looper.getMainLooper());
			} catch (IllegalArgumentException e) {
				CyririoErrorHelper.logException(e);
				Log.d(TAG, "The network provider is not available.");
			}
			/*
			 * start listening for gps location changes
			 */
			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0,
						gpsLocationListener, Looper.getMainLooper());
			} catch (IllegalArgumentException e) {
				CyririoErrorHelper.logException(e);
				Log.d(TAG, "The GPS provider is not available");
			}

		} catch (SecurityException e) {
			// A SecurityException skips all remaining steps, so neither listener may be
			// registered.
			CyririoErrorHelper.logException(
					"Location permission not granted!", e);
			CyririoErrorHelper
					.logMessage("Location permission not granted "
							+ e.getMessage());
		}
	}

	public void stopAcquiringLocation() {
		try {
			if (networkLocationListener != null) {
				locationManager.removeUpdates(networkLocationListener);
			}
			if (gpsLocationListener != null) {
				locationManager.removeUpdates(gpsLocationListener);
			}
			Log.d(TAG, "Stopped querying for location");
		} catch (SecurityException e) {
			CyririoErrorHelper.logException(
					"Location permission was not granted", e);
		}
	}

	public Location getCurrentBestLocation() {
		return bestLocation;
	}

	public Address getCurrentBestAddress() {
		return bestAddress;
	}

	/**
	 * A null context leaves the manager, listeners and geocoder unset. This only seeds
	 * bestLocation from last-known fixes. It does not start updates or address resolution.
	 */
	private void createLocationProvider(Context context) {
		if (context == null)
			return;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		 networkLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					makeUseOfNewLocation(location);
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};

		gpsLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					makeUseOfNewLocation(location);
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			

		try {
			geocoder = new Geocoder(context, Locale.getDefault());

			Location lastKnownNetworkLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location lastKnownGpsLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Location location = lastKnownNetworkLocation;
			if (isBetterLocation(lastKnownGpsLocation, lastKnownNetworkLocation)) {
				location = lastKnownGpsLocation;
			}

			if (isBetterLocation(location, bestLocation)) {
				bestLocation = location;
			}
		} catch (SecurityException e) {
			CyririoErrorHelper.logException(
					"Location permission was not granted", e);
		}
	}

	/**
	 * Every accepted fix starts its own geocoding thread. Several can run at once, and only one
	 * whose fix is still bestLocation when it finishes sets bestAddress.
	 */
	protected void makeUseOfNewLocation(Location location) {

		/*
		 * Only keep the new reading if it is better than the current
		 * bestLocation fix
		 */
		if (isBetterLocation(location, bestLocation)) {
			bestLocation = location;
			locationToAddress();
		}
	}

	private void locationToAddress() {
		if (bestLocation != null) {

			/*
			 * Launch address resolution in a background thread
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					obtainAddressInBackground();
				}
			}).start();
		}
	}

	/**
	 * Up to 10 attempts, retried only on IOException. Any result, including an empty list, ends
	 * the loop. bestLocation is read once at the start. The listener runs on this background
	 * thread.
	 */
	private void obtainAddressInBackground() {
		int currentTry = 0;
		final Location location = bestLocation;
		if (location == null) {
			return;
		}

		while (currentTry < 10) {
			try {
				List<Address> listOfAddressess = geocoder.getFromLocation(
						location.getLatitude(),
						location.getLongitude(), 1);

				if (listOfAddressess != null && listOfAddressess.size() > 0) {

					Address address = listOfAddressess.get(0);
					// For US addresses the country code field is overwritten with the state code
					// derived from the admin area. Readers of bestAddress then see the state
					// there.
					if ("us".equalsIgnoreCase(address.getCountryCode())
							|| "united states"
									.equalsIgnoreCase(address
											.getCountryCode())) {
						StateCodeProvider stateCodeProvider = new StateCodeProvider();
						String stateCode = stateCodeProvider
								.getStateCode(address.getAdminArea());
						address.setCountryCode(stateCode);
					}
					synchronized (this) {
						if (location != bestLocation) {
							return;
						}
						bestAddress = address;
					}
					if (newAddressListener != null) {
						newAddressListener.onNewAddress(address);
					}
				}
				return;

			} catch (IOException e) {
				CyririoErrorHelper.logException(TAG,
						"Geocoder I/O error", e);
			}

			currentTry++;
		}
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		// This check comes first, so isBetterLocation(null, null) returns true and a null
		// candidate can replace a null best.
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		if (location == null) {
			return false;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix 11 minutes newer gives 660,000 > 600,000 and is accepted even if less
		// accurate.
		boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_INTERVAL;
		boolean isNewer = timeDelta > 0;

		// If the new location is significantly newer than the current one,
		// use the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is significantly older, it must be worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		// Larger accuracy values mean a wider error radius, so a positive delta is worse. Example:
		// 1500 m against 300 m gives 1200, which exceeds 1000 and is significantly less accurate.
		// The delta is truncated to int.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Interface used to be notified when a more accurate address is found.
	 */
	public interface OnNewAddressListener {
		public void onNewAddress(Address address);
	}

	public OnNewAddressListener getNewAddressListener() {
		return newAddressListener;
	}

	public void setNewAddressListener(OnNewAddressListener newAddressListener) {
		this.newAddressListener = newAddressListener;
	}

}
