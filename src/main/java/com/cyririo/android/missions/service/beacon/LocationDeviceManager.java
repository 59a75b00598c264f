/*
 * Keeps a per-token, per-airport cache of LocationDevice records fetched from the mission service,
 * keyed by beacon UUID, major and minor, so that scanned beacons can be matched to known
 * locations. getInstance reads the current token and the account's airport and rebuilds the
 * singleton whenever either differs from the cached pair. The constructor starts the fetch at
 * once, and results arrive asynchronously through a Retrofit callback that fills knownDevices, so
 * lookups return null until the first successful response. HTTP 401 goes to the shared
 * unauthorized handler, while other failures retry every minute.
 */
package com.cyririo.android.missions.service.beacon;

import android.os.Handler;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.LocationDevice;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationDeviceManager
{
    private static final String TAG = LocationDeviceManager.class.getName();
    /**
     * Replaced rather than updated when the token or airport changes, which discards the old
     * device map.
     */
    private static LocationDeviceManager _instance;

    /**
     * Keys come from hashKey, so a later device with the same UUID, major and minor overwrites an
     * earlier one.
     */
    private HashMap<String, LocationDevice> knownDevices = new HashMap<>();
    private Airport                         airport;
    private String                          token;

    private LocationDeviceManager(final String token, final Airport airport)
    {
        this.token = token;
        this.airport = airport;
        Log.d(TAG, "Initializing LocationDeviceManager for airport: " + airport.getName() + " (" + airport.getId() + ")");
        // immediately query the service for known locations
        getKnownLocations();
    }

    private void getKnownLocations()
    {
        Log.d(TAG, "getKnownLocations");

        // A missing, empty or "expired" token, or a null airport, skips the network call entirely
        // and schedules no retry.
        if ((null == token) || token.isEmpty() || ("expired".equals(token)) || (null == airport))
        {
            // never put a usable token into the error report
            String tokenState = ((null == token) || token.isEmpty() || "expired".equals(token)) ? token : "<redacted>";
            // tokenState holds the raw token only when it is null, empty or "expired"; when only
            // the airport is missing, the placeholder is logged in its place.
            CyririoErrorHelper.logException(new RuntimeException("Expired or invalid token or airport; token: " + tokenState + ", airport: " + airport));
            return;
        }

        MissionServiceRetrofit.getInstance().getApi().getLocationDevices(token, airport.getId()).enqueue(new Callback<List<LocationDevice>>()
        {
            @Override
            public void onResponse(Call<List<LocationDevice>> call, Response<List<LocationDevice>> response)
            {
                // A 2xx response with a null body falls into the else branch, where its status
                // code chooses between re-authentication and retry.
                if (response.isSuccessful() && (response.body() != null))
                {
                    List<LocationDevice> locationDevices = response.body();
                    Log.d(TAG, "locationDevices: " + locationDevices);
                    for (LocationDevice device : locationDevices)
                    {
                        knownDevices.put(hashKey(device.getBeaconUuid(), device.getBeaconMajor(), device.getBeaconMinor()), device);
                    }
                }
                else
                {
                    int statusCode = response.code();
                    if (statusCode == 401)
                    {
                        // No retry follows a 401; recovery is left to the unauthorized handler.
                        ErrorHandling.handleUnauthorizedResult(CyriRioApplication.getInstance().getApplicationContext());
                    }
                    else // other errors default to retry after a delay
                    {
                        retryAfterDelay();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<LocationDevice>> call, Throwable t)
            {
                // Transport failures are logged and, like HTTP errors, retried after a delay.
                CyririoErrorHelper.logException(TAG, "RetrofitError, networkError? ", t);
                retryAfterDelay();
            }
        });
    }

    private void retryAfterDelay()
    {
        Log.d(TAG, "retryAfterDelay");
        // The Handler binds to the Looper of the thread calling retryAfterDelay. After 1000 * 60 =
        // 60,000 ms the retry reruns the same guard checks with this instance's token and airport.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                getKnownLocations();

            }
        }, 1000 * 60); // stick for a minute and try again
    }

    private boolean matches(final String token, final Airport airport)
    {
        // Null-safe comparison: two null tokens match, but null against non-null does not.
        if (this.token == null)
        {
            if (token != null)
            {
                return false;
            }
        }
        else if (!this.token.equals(token))
        {
            return false;
        }

        if (this.airport == null)
        {
            if (airport != null)
            {
                return false;
            }
        }
        else
        {
            // Airports are compared by id only, so a different Airport object with the same id
            // keeps the current instance.
            if ((airport == null) || (this.airport.getId() != airport.getId()))
            {
                return false;
            }
        }
        return true;
    }

    public static LocationDeviceManager getInstance()
    {
        String token = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
        if ((UserAccountInfo.getInstance() != null) && (UserAccountInfo.getInstance().getAirport() != null))
        {
            Airport airport = UserAccountInfo.getInstance().getAirport();
            // A changed token or airport builds a new instance, whose constructor fires a fresh
            // fetch.
            if ((_instance == null) || (!_instance.matches(token, airport)))
            {
                _instance = new LocationDeviceManager(token, airport);
            }
        }
        else
        {
            // Without account info or an airport, the previous instance is returned unchanged, and
            // it may be null, so callers must handle null.
            CyririoErrorHelper.logException(new RuntimeException("UserAccountInfo Instance or Airport is null "));
        }
        return _instance;
    }

    public LocationDevice getKnownLocationDevice(final String uuid, final int major, final int minor)
    {
        // Returns null both for unknown beacons and before the fetch has completed.
        return knownDevices.get(hashKey(uuid, major, minor));
    }

    public boolean isKnownLocationDevice(final String uuid, final int major, final int minor)
    {
        LocationDevice locationDevice = getKnownLocationDevice(uuid, major, minor);
        return locationDevice != null;
    }

    public LocationDevice getKnownLocationDevice(final AbstractBeacon beacon)
    {
        return getKnownLocationDevice(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
    }

    public boolean isKnownLocationDevice(final AbstractBeacon beacon)
    {
        return getKnownLocationDevice(beacon) != null;
    }

    private String hashKey(String uuid, int major, int minor)
    {
        // Minor comes first, then major, then UUID; for example, UUID "u" with major 3 and minor 7
        // gives "7_3_u". The UUID string is used exactly as given, with no case normalisation.
        return minor + "_" + major + "_" + uuid;
    }

}
