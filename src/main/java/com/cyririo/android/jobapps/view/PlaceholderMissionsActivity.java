/*
 * Shows the placeholder missions stored locally for the current airport and job, with a count of
 * pending ones, and keeps that list current from live notifications. In onCreate the views are
 * bound, then the adapter is created, then it is filled from the database. A notification that a
 * mission was deleted removes it from the list. A notification that a mission was created for the
 * current job with status 0 reloads the whole list from the server. Whenever the list becomes
 * empty, or the close button is pressed, the activity finishes and brings WorkActivity to the
 * front. The back button does nothing.
 */
package com.cyririo.android.jobapps.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.model.MissionListAdapter;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaceholderMissionsActivity extends NotificationActionBarActivity {

    @InjectView(R.id.placeholder_missions_banner)
    RelativeLayout placeHolderBanner;

    @InjectView(R.id.pending_mission)
    TextView pendingMissionsTxt;

    @InjectView(R.id.close_placeholder_missions)
    ImageView close;

    @InjectView(R.id.placeholder_missions)
    ListView missionsRecycleView;

    /**
     * Holds the list that every path reads and updates. Its count drives both the pending-missions
     * text and the decision to leave the screen.
     */
    private MissionListAdapter placeHolderMissionAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.placeholder_mission_list);
        // The layout must be set and the views bound before any of the steps below, because each
        // of them reads the injected fields.
        ButterKnife.inject(this);
        placeHolderBanner.setVisibility(View.VISIBLE);

        registerNotification(ActivityType.MissionStatusChanged ,false);
        registerNotification(ActivityType.MissionCreated ,false);


        handleCloseBtn();

        // The adapter must exist before initMissionList runs, since that method adds to it and
        // reads its count.
        initMissionsAdapter();

        initMissionList();

    }

    private void initMissionsAdapter() {
        placeHolderMissionAdapter = new MissionListAdapter(new ArrayList<>());
        missionsRecycleView.setAdapter(placeHolderMissionAdapter);
    }
    private void initMissionList() {

        // Reads the placeholder missions from the local database by airport id and current job id,
        // then writes the count into the pending-missions string. For example, 3 rows give the
        // string formatted with 3.
        placeHolderMissionAdapter.addAll(MissionDatabaseAccess.getInstance().getPlaceHolderMissionListFromDb(UserAccountInfo.getInstance().getAirport().getId(), PreferencesHelper.getCurrentJobId(this)));
        pendingMissionsTxt.setText(String.format(getString(R.string.pending_missions), placeHolderMissionAdapter.getCount()));

    }


    private void handleCloseBtn(){

        // Hides the view_placeholder_missions view and shows the close icon. Tapping the icon is
        // the only way the user can leave while missions remain, because onBackPressed is empty.
        findViewById(R.id.view_placeholder_missions).setVisibility(View.GONE);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWorkActivity();

            }
        });

    }


    /**
     * The Boolean is not read. The call refreshes the count and may close the screen, and it runs
     * on the UI thread because it touches views.
     */
    public void onEvent(Boolean result){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingMissionsTxt.setText(String.format(getString(R.string.pending_missions), placeHolderMissionAdapter.getCount()));
                finishActivity();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_up,R.anim.slide_down);
        CyriRioApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        Log.d("NotificationActionBarActivity", getLocalClassName() + " received notification: " + notification.jsonData);
        // Notifications that arrive while the activity is stopped are ignored, so the list is not
        // changed then.
        if (!isStopped()) {
            switch (notification.type) {
                case MissionStatusChanged:
                    try{
                        JSONObject data = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
                        final int id = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
                        // Only a DELETED status, matched ignoring case, changes the list. For
                        // example, if the adapter holds one mission with id 42 and a DELETED
                        // notice for 42 arrives, the item is removed, the count becomes 0 and
                        // WorkActivity is opened. If a JSON key is missing, the exception is
                        // logged and the list stays as it was.
                        if ( data.getString(NotificationConstants.NEW_STATUS).equalsIgnoreCase(MissionStatus.DELETED)){
                            placeHolderMissionAdapter.removeItemWithId(id);
                            pendingMissionsTxt.setText(String.format(getString(R.string.pending_missions), placeHolderMissionAdapter.getCount()));
                            if(placeHolderMissionAdapter.getCount() == 0){
                                finishActivity();
                            }
                        }
                    }catch (JSONException e){
                        CyririoErrorHelper.logException(e);
                    }

                    break;
                case MissionCreated:
                    boolean isFromSameJob = false;
                    int missionId = 0;
                    try{
                        JSONObject metaData = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
                        int missionStatus = metaData.getInt(NotificationConstants.MISSION_STATUS);
                        // only missions with status 0 belonging to the current job trigger a reload
                        isFromSameJob = missionStatus == 0 &&  notification.jsonData.getInt(NotificationConstants.JOB_ID) == PreferencesHelper.getCurrentJobId(this);
                        missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
                    }catch (JSONException e){
                        CyririoErrorHelper.logException(e);
                    }
                    if(isFromSameJob){
                        reloadMissionList(missionId);
                    }
                    break;

            }
        }
    }

    private void reloadMissionList(final int missionId) {

        // Takes the airport from the in-memory account singleton when it exists, and otherwise
        // from the account info stored in preferences.
        int airportId = UserAccountInfo.getInstance() != null ? UserAccountInfo.getInstance().getAirport().getId() : PreferencesHelper.getUserAccountInfo(this).getAirport().getId();
        int jobId = PreferencesHelper.getCurrentJobId(this);
        String token = PreferencesHelper.getToken(this);
        // The query covers missions from the last 7 days. That date is computed in GMT and passed
        // as a string.
        String missionTime = DateUtil.getDateFromDaysAgoAsString(TimeZone.getTimeZone("GMT"), 7);
        final Call<List<Mission>> request = MissionServiceRetrofit.getInstance().getApi().getAssignedMissions(token, jobId, missionTime, airportId);
        // The request runs asynchronously. On Android, Retrofit delivers these callbacks on the
        // main thread, so the views can be updated directly.
        request.enqueue(new Callback<List<Mission>>() {
            @Override
            public void onResponse(Call<List<Mission>> call, Response<List<Mission>> response) {
                // An unsuccessful HTTP response goes to the shared error handling and leaves the
                // current list untouched.
                if (!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(PlaceholderMissionsActivity.this, response);
                    return;
                }
                refreshPlaceholderMission(response.body(), missionId);
            }

            @Override
            public void onFailure(Call<List<Mission>> call, Throwable t) {
                // A network failure is only logged, and the screen keeps the list it had.
                CyririoErrorHelper.logException(t);
            }
        });
    }
    private void refreshPlaceholderMission(List<Mission> missionList, int missionId) {
        // Replaces the whole list with the server result, not a merge, then updates the count and
        // closes the screen if nothing remains.
        placeHolderMissionAdapter.clearAll();
        placeHolderMissionAdapter.addAllPlaceholderMission(missionList);
        pendingMissionsTxt.setText(String.format(getString(R.string.pending_missions), placeHolderMissionAdapter.getCount()));
        finishActivity();
    }

    public void finishActivity(){
        // The screen is left only when no missions remain. A non-empty list keeps it open.
        if(placeHolderMissionAdapter.getCount() == 0){
            openWorkActivity();
        }
    }

    /**
     * Builds an AirplaneConfiguration for the mission. The airline always comes from the flight. A
     * tail number on the mission itself wins, together with its model. Otherwise the flight's tail
     * number and model are used, and the id is set only when the flight has a tail number.
     */
    private void setMissionAirplaneConfiguration(Mission mission){
        AirplaneConfiguration config = new AirplaneConfiguration();
        config.setAirline(mission.getFlight().getAirline());
        if(mission.getAirplaneTailNumber() != null){
            config.setTailNumber(mission.getAirplaneTailNumber());
            config.setModel(mission.getAirplaneTailNumber().getModel());
        }else{
            config.setTailNumber(mission.getFlight().getAirplaneTailNumber());
            config.setModel(mission.getFlight().getAirplaneModel());
            if(mission.getFlight().getAirplaneTailNumber() != null){
                config.setId(mission.getFlight().getAirplaneTailNumber().getAirplaneId());
            }
        }
        mission.setAirplaneConfiguration(config);
    }


    @Override
    public void onBackPressed() {

    }

    private void openWorkActivity(){
        // The isFinishing guard stops WorkActivity from being started twice when several paths,
        // such as a close tap and an emptied list, fire close together.
        if(!isFinishing()) {
            finish();
            overridePendingTransition(R.anim.no_change, R.anim.slide_down);
            Intent intent = new Intent(this, WorkActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing WorkActivity in the task is brought
            // forward and the activities above it are cleared, instead of a new instance being
            // created on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
