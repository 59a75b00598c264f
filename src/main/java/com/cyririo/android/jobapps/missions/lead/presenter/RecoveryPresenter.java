/*
 * Actions a recovery screen passes to its presenter: handling lifecycle state, showing the item,
 * and recovering, editing or deleting it.
 */
package com.cyririo.android.jobapps.missions.lead.presenter;

import android.os.Bundle;

public interface RecoveryPresenter {

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onViewCreated();

    void recover();

    void edit();

    void delete();

    void destroy();
}
