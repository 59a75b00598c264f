package com.cyririo.android.locationtracking;

import android.content.Context;
import android.location.Address;

import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.profile.model.UserAccountInfo;

public class PeriodicAddressListener implements AddressProvider.OnNewAddressListener {
    /**
     * The third address received stops acquisition.
     */
    private int retries = 3;
    private final AddressProvider addressProvider;
    private Context context;

    public PeriodicAddressListener(Context context, AddressProvider addressProvider) {
        this.context = context;
        this.addressProvider = addressProvider;
    }

    @Override
    public void onNewAddress(Address address) {
        String validZip = UserAccountInfo.getInstance().getAirport().getZip();
        String candidateZip = address.getPostalCode();
        // A null postal code never equals the stored zip, so the airport check is then run with
        // null.
        if (!validZip.equalsIgnoreCase(candidateZip)) {
            GlobalUserService.getInstance().checkCurrentAirport(candidateZip);
        }
        // Pre-decrement: the counter goes 2, 1, 0, and the stop call happens on the third address.
        if (--retries <= 0) {
            addressProvider.stopAcquiringLocation();
        }
    }
}
