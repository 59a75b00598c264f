/*
 * Lets the user choose how long a mission runs before starting it: normal time, fast (minimum)
 * time, or a custom time from a picker. onCreateView loads the current mission, embeds a mission
 * summary and asks MissionService for the allowed times. The callback fills the labels, sets the
 * picker's bounds and hides options that have no usable value. A tap sends the chosen type through
 * setAdjustmentTime, and on success the local mission's allotted time (and, for fast or custom,
 * its task times) is updated before MissionStart opens. adjustmentsLoaded gates the buttons, and
 * pleaseWait is shown during the set request and dismissed on its result or on stop.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.lead.mission.views.MissionSummaryFragment;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionAdjustmentTime;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.TimePickerFragment;

import java.util.ArrayList;

public class MissionTimeFragment extends NotifiedFragment implements TimePickerFragment.OnTimeSetListener {
    private static final String TAG = MissionTimeFragment.class.getName();

    private TextView normalTimeValue;
    private TextView fastTimeValue;
    private TextView otherTimeValue;
    private Mission mission;

    /**
     * -1 means the server sent no value of this type; populateTimeAdjustments hides the matching
     * button when it is still -1.
     */
    private int fastAdjustmentTime = -1;
    private int normalAdjustmentTime = -1;
    /**
     * Becomes true when the first adjustment list arrives, even an empty one. Until then the
     * normal button opens MissionStart directly and the fast and custom buttons do nothing.
     */
    private boolean adjustmentsLoaded = false;
    private TimePickerFragment timePickerFragment;
    /**
     * Set by the cast in onAttach, so this fragment only works inside a MissionTimeActivity; any
     * other host throws ClassCastException there.
     */
    private MissionTimeActivity mActivity;
    private ProgressDialog pleaseWait;
    /**
     * Lower bound handed to the time picker whenever adjustments arrive.
     */
    private static final int MINIMUM_TIME = 60;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.mission_time_fragment, container, false);

        mission = GlobalMissionService.getInstance().getCurrentMission();
        // The summary goes into the child fragment manager, so it lives and dies with this
        // fragment.
        FragmentManager mFragmentManager = getChildFragmentManager();
        MissionSummaryFragment fragment = new MissionSummaryFragment();
        mFragmentManager.beginTransaction().add(R.id.missionSummaryContainer, fragment).commit();

        // Created before adjustTime, because the adjustment callback writes the picker's bounds
        // into it.
        timePickerFragment = new TimePickerFragment();

        // Order matters: the views need mRootView and mission, and the request starts last so its
        // callback finds the labels already bound.
        initViews();
        addOnClickListener();
        adjustTime();
        return mRootView;
    }

    /**
     * Without a service it does nothing. With a service, network and mission it requests the
     * adjustment times; if the network is down or there is no mission, it opens MissionStart at
     * once and skips the time choice.
     */
    private void adjustTime() {
        if (MissionService.getInstance() == null)
            return;

        if (MissionService.getInstance() != null && CheckNetworkConnectivity.checkNow(mActivity.getApplicationContext()) && mission != null) {
            MissionService.getInstance().getMissionAdjustmentTime(new MissionService.Callback() {
                @Override
                public void onMissionAdjustments(ArrayList<MissionAdjustmentTime> missionAdjustments, Throwable throwable) {
                    // A non-null list is handled as success even when a throwable is also passed.
                    // Async request errors get a toast, and any other failure is only logged.
                    if (missionAdjustments != null) {
                        super.onMissionAdjustments(missionAdjustments, throwable);
                        populateTimeAdjustments(missionAdjustments);
                    } else if (throwable != null && AsyncRequestException.class.isInstance(throwable)) {
                        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast((AsyncRequestException) throwable,
                                CyriRioApplication.getInstance().getApplicationContext());
                    } else {
                        CyririoErrorHelper.logException(getScreenTag(), "Mission adjustments error: ", throwable);
                    }
                }
            }, PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()), mission.getId());

            // Built here but only shown by setAdjustmentTime; it is cancelable so the user can
            // dismiss it while the set request runs.
            pleaseWait = new ProgressDialog(mActivity, R.style.Theme_AlertDialog);
            pleaseWait.setMessage(getString(R.string.please_wait_toast_text));
            pleaseWait.setIndeterminate(true);
            pleaseWait.setCancelable(true);
        } else {
            startActivity(new Intent(mActivity.getBaseContext(), MissionStart.class));
        }
    }

    private void initViews() {
        normalTimeValue = (TextView) mRootView.findViewById(R.id.normalTimeValue);
        fastTimeValue = (TextView) mRootView.findViewById(R.id.fastTimeValue);
        otherTimeValue = (TextView) mRootView.findViewById(R.id.otherTimeValue);

        //missions with dynamic duration offer neither fast nor custom time
        if (mission != null && mission.getHasDynamicDuration()) {
            mRootView.findViewById(R.id.fastTimeContainer).setVisibility(View.GONE);
            mRootView.findViewById(R.id.otherTimeContainer).setVisibility(View.GONE);
        }
    }

    private void addOnClickListener() {
        mRootView.findViewById(R.id.normalTimeContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNormalTimeClicked();
            }
        });

        mRootView.findViewById(R.id.fastTimeContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFastTimeClicked();
            }
        });

        mRootView.findViewById(R.id.otherTimeContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUserTimeClicked();
            }
        });

    }

    /**
     * Normal entries set the label, the picker's maximum and normalAdjustmentTime, and MinimumTime
     * entries set the fast values. timeDiff ends as normal minus fast. Example: normal 1800 and
     * fast 1200 give 600, so fast stays. Normal 900 and fast 1200 give -300, so fast is hidden. A
     * lone fast of 1200 gives -1200 and is hidden too.
     */
    private void populateTimeAdjustments(ArrayList<MissionAdjustmentTime> timeAdjustments) {
        adjustmentsLoaded = true;
        int timeDiff = 0;

        for (MissionAdjustmentTime adjustment : timeAdjustments) {
            switch (adjustment.adjustmentType) {
                case Normal:
                    normalTimeValue.setText(DateUtil.formatTimeSeconds(adjustment.allottedTime));
                    timePickerFragment.setMaximumTime(adjustment.allottedTime);
                    normalAdjustmentTime = adjustment.allottedTime;
                    timeDiff += adjustment.allottedTime;
                    break;

                case MinimumTime:
                    fastTimeValue.setText(DateUtil.formatTimeSeconds(adjustment.allottedTime));
                    fastAdjustmentTime = adjustment.allottedTime;
                    timeDiff -= adjustment.allottedTime;
                    break;
            }
            // Runs once per entry, so an empty list leaves the picker minimum unset and hides both
            // the normal and fast buttons.
            timePickerFragment.setMinimumTime(MINIMUM_TIME);
        }

        //hide the normal time button if no normal time was received
        if (normalAdjustmentTime == -1) {
            mRootView.findViewById(R.id.normalTimeContainer).setVisibility(View.GONE);
        }
        //hide the fast time button if no fast time was received or it exceeds the normal time
        if (fastAdjustmentTime == -1 || timeDiff < 0) {
            mRootView.findViewById(R.id.fastTimeContainer).setVisibility(View.GONE);
        }
    }


    /**
     * If adjustments never loaded, normal time starts the mission without sending any adjustment.
     */
    public void onNormalTimeClicked() {
        if (adjustmentsLoaded) {
            setAdjustmentTime(0, MissionAdjustmentTime.Type.Normal);
        } else { //adjustments were not loaded
            startActivity(new Intent(mActivity, MissionStart.class));
        }
    }

    public void onFastTimeClicked() {
        if (adjustmentsLoaded) {
            setAdjustmentTime(0, MissionAdjustmentTime.Type.MinimumTime);
        }

    }


    public void onUserTimeClicked() {
        if (adjustmentsLoaded) {
            // Skips showing the picker when it is already shown or the activity is finishing,
            // since showing again would fail.
            if (!timePickerFragment.isAdded() && !getActivity().isFinishing()) {
                timePickerFragment.show(getChildFragmentManager(), "timePicker");
            }
        }
    }


    /**
     * The picker's chosen time is sent as a user-provided adjustment.
     */
    @Override
    public void onTimeSet(int time) {
        setAdjustmentTime(time, MissionAdjustmentTime.Type.UserProvided);
    }


    /**
     * Normal and fast pass 0 as the time, and the server goes by the type. On success, fast scales
     * task times by fast over normal, for example 1200/1800 ≈ 0.667. Custom scales by custom over
     * normal only when normal is positive, so a missing normal (-1) leaves task times untouched.
     */
    public void setAdjustmentTime(final int userProvidedTime, final MissionAdjustmentTime.Type adjustmentType) {
        pleaseWait.show();
        MissionService.getInstance().setMissionAdjustmentTime(new MissionService.Callback() {

            @Override
            public void onSetMissionAdjustment(ServiceResult result, Throwable throwable) {
                // Dismissed before any branch, so the wait dialog closes on success, failure and
                // error alike.
                super.onSetMissionAdjustment(result, throwable);
                DialogUtil.dismissSafely(pleaseWait);
                if (result != null) {
                    if (result.isSuccess()) {
                        switch (adjustmentType) {
                            case Normal:
                                mission.setAllottedTime(normalAdjustmentTime);
                                break;

                            case MinimumTime:
                                mission.setAllottedTime(fastAdjustmentTime);
                                mission.adjustTaskTime((float) fastAdjustmentTime / (float) normalAdjustmentTime);
                                break;

                            case UserProvided:
                                mission.setAllottedTime(userProvidedTime);
                                if (normalAdjustmentTime > 0) {
                                    mission.adjustTaskTime((float) userProvidedTime / (float) normalAdjustmentTime);
                                }
                                break;
                        }
                        //start the mission with the adjusted time
                        if (isAdded()) {
                            // Skipped when the fragment has detached while the request was
                            // running, because startActivity needs an attached fragment.
                            startActivity(new Intent(mActivity.getBaseContext(), MissionStart.class));
                        }
                    } else {
                        Toast.makeText(mActivity, "Failed: " + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else if (throwable != null) {
                    if (AsyncRequestException.class.isInstance(throwable)) {

                        AsyncRequestException asyncException = (AsyncRequestException) throwable;
                        // The server error code is mapped to an enum. The two mission-time errors
                        // get specific messages, ClientError goes through the shared helper, and
                        // anything else shows the raw exception message.
                        ServerErrorCodes.ServerError error = ServerErrorCodes.parseError(asyncException.getErrorCode());
                        switch (error) {
                            case MissionTimeInvalid:
                                Toast.makeText(mActivity, getString(R.string.mission_time_invalid), Toast.LENGTH_SHORT).show();
                                break;
                            case MissionTimeNotFound:
                                Toast.makeText(mActivity, getString(R.string.mission_time_not_found), Toast.LENGTH_SHORT).show();
                                break;
                            case ClientError:
                                CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(asyncException, mActivity);
                                break;
                            default:
                                Toast.makeText(mActivity, "Failed: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                break;
                        }

                    } else if (ApplicationException.class.isInstance(throwable)) {
                        Toast.makeText(mActivity, "Failed: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "Failed: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached only when the callback gets neither a result nor a throwable.
                    Toast.makeText(mActivity, "Failed", Toast.LENGTH_SHORT).show();
                }
            }
        }, PreferencesHelper.getToken(mActivity), mission.getId(), adjustmentType, userProvidedTime);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MissionTimeActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the wait dialog when the screen stops; dismissSafely is used here and in the
        // callback, since either may run after the other.
        DialogUtil.dismissSafely(pleaseWait);
    }


}
