/*
 * Hosts the work screen, where a right-side drawer lists the user's jobs and the content area
 * shows a fragment chosen from the current job's type and rights. The current job id is kept in
 * PreferencesHelper, and a drawer selection, a resume or a confirmed airport change all lead to
 * updateCurrentFragment. That method either swaps the fragment directly or first fetches team data
 * through teamCallback. Notifications, pending-update counts and background-operation results
 * arrive through the base-class hooks; they refresh the menu counters and the badge and are passed
 * on to the current fragment, which is cast to NotifiedFragment. Choosing an airport takes two
 * steps: the dialog records a pending choice, and it is applied only when a SetCurrentAirport
 * operation completes.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.jobapps.controller.WorkMenuAdapter;
import com.cyririo.android.jobapps.model.WorkMenuItem;
import com.cyririo.android.jobapps.view.AgentWorkFragment;
import com.cyririo.android.jobapps.view.AuditorWorkFragment;
import com.cyririo.android.jobapps.view.LeadWorkFragment;
import com.cyririo.android.jobapps.view.ObservationWorkFragment;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.LogoutRequest;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.missions.model.MissionChangeResponse;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.jobapps.missions.MissionScreenConstants;
import com.cyririo.android.missions.model.Mission;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;

/**
 * Activity for getting audits and handling other activites
 */
public class WorkActivity extends AbstractGlobalActivity {
    /**
     * Read in onNewIntent. When true it makes later resumes skip updateCurrentFragment until the
     * selected-mission branch of onResume clears the flag.
     */
    public static final String EXTRA_NO_REFRESH = "com.cyririo.android.jobapps.missions.lead.no-refresh";
    public static final String EXTRA_ERROR_DATA = "com.cyririo.android.jobapps.work.no-jobs";
    public static final String EXTRA_MISSION_FROM_CACHE = "com.cyririo.android.jobapps.work.fromCache";

    public static final String EXTRA_IS_TEAM_LEAD = "extraTeamLead";
    /**
     * Used both as an intent extra and as the saved-state key for alreadyLoadedTeamData; onCreate
     * prefers the saved-state value when it is present.
     */
    public static final String EXTRA_TEAM_DATA_LOADED = "EXTRA_TEAM_DATA_LOADED";

    /**
     * Badge on the menu button that shows the summed job counts; it is hidden whenever that sum is
     * zero.
     */
    @InjectView(R.id.workNotification)
    TextView notificationCounter;

    @InjectView(R.id.loadingInfoView)
    LoadingInfoView loadingInfoView;

    @Override
    public int getLayoutId() {
        return R.layout.work_screen;
    }

    @InjectView(R.id.workMenuListView)
    ListView menuListView;

    /**
     * Tapping this view shows the airport dialog built in onResume.
     */
    @InjectView(R.id.workAirportSelectionIcon)
    View airportSelectionIcon;

    /**
     * Index of the account's airport within GlobalUserService's airport list, used as the checked
     * row of the airport dialog. It stays 0, or keeps its last value, when no airport matches by
     * id.
     */
    private int selectedAirportIndex = 0;

    /**
     * Rebuilt on every resume and after TeamMemberAdded so that its checked row follows
     * selectedAirportIndex; it is null until the first resume.
     */
    private AlertDialog airportListDialog;
    private WorkMenuAdapter menuAdapter;
    private MenuDrawer menuDrawer;

    /**
     * Fragment last placed in workFragmentContainer. Notifications and background results are cast
     * to NotifiedFragment and passed to it, so every fragment set here has to implement that
     * interface.
     */
    private Fragment currentFragment;
    /**
     * Set by onNewIntent when EXTRA_NO_REFRESH is true; only the selected-mission branch of
     * onResume sets it back to false.
     */
    private boolean dontRefreshFragmentAtNextResume = false;
    /**
     * True once team data has been fetched. A drawer job change sets it to false so a lead job
     * fetches again, and its value survives recreation through EXTRA_TEAM_DATA_LOADED.
     */
    private boolean alreadyLoadedTeamData = false;
    private boolean isClosed;
    /**
     * Sum of the NewMissionsCount and NewMissionsForAudit counts in the latest pending-updates
     * batch.
     */
    private int notificationsCount;

    /**
     * Airport picked in the dialog but not yet confirmed. updateCurrentAirport applies it,
     * together with tempAirport, once a SetCurrentAirport result reports success.
     */
    private int tempAirportIndex;
    private Airport tempAirport;

    private static final String TAG = WorkActivity.class.getName();
    public static final String NO_JOBS = "no_jobs";

    public static enum MissionSource {
        None, Server, Cache, Memory
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Создаёт боковое меню (drawer)
        menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT,
                MenuDrawer.MENU_DRAG_WINDOW);
        // The drawer and both of its layouts are set before super.onCreate, so that every view
        // looked up or injected later in this method is found inside the drawer's content.
        menuDrawer.setContentView(R.layout.work_screen);
        menuDrawer.setMenuView(R.layout.work_side_menu);

        super.onCreate(savedInstanceState);
        //Проверяет, не пуста ли корзина of data
        if (shouldReloadData()) {
            // With no jobs or no airports loaded, a click on the base class's news-feed view hands
            // control elsewhere and the rest of setup is skipped. Fields such as menuAdapter and
            // the listeners therefore stay unset.
            newsFeed.performClick();
            Toast.makeText(this, "Reloading job data, please wait", Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved state takes precedence over the intent extra, so a recreated activity remembers
        // whether team data was already fetched.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(EXTRA_TEAM_DATA_LOADED)) {
            alreadyLoadedTeamData = savedInstanceState.getBoolean(EXTRA_TEAM_DATA_LOADED);
        } else {
            alreadyLoadedTeamData = getIntent().getBooleanExtra(EXTRA_TEAM_DATA_LOADED, false);
        }

        // Распределение значений по нижнему и верхнему меню
        initGlobalBottomBarSection();
        initSimpleCustomActionBar();

        View menuLayout = findViewById(R.id.missionListMenuButton);
        menuLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing the button makes onMenuButtonClicked also hide the soft keyboard before
                // it opens the drawer.
                onMenuButtonClicked(v);
            }
        });

        // Injection runs after the drawer layouts are in place. loadingInfoView, menuListView and
        // airportSelectionIcon are used below, and they are null before this call.
        ButterKnife.inject(this, this);

        // These registrations feed onNotification below; the second argument is true only for
        // MissionStatusChanged.
        registerNotification(ActivityType.TeamMemberAdded, false);
        registerNotification(ActivityType.TeamMemberPositionChanged, false);
        registerNotification(ActivityType.TeamMemberRemoved, false);
        registerNotification(ActivityType.MissionCreated, false);
        registerNotification(ActivityType.MissionStatusChanged, true);

        //Создание меню
        menuAdapter = (WorkMenuAdapter) createMenuAdapter();
        // createMenuAdapter returns null only for a null or empty job list. In that case the
        // activity finishes with an error toast instead of showing an empty menu.
        if (menuAdapter == null) {
            onBackButtonClicked(null);
            Toast.makeText(this, "Error creating menu", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // getCurrentJob has to run after menuAdapter is assigned, because its fallback reads
            // the adapter's selected item; when no job id is stored, it stores and uses the first
            // job.
            Job job = getCurrentJob();
            
            if(job!=null){
            	menuAdapter.setSelectedItemByJobId(job.getId());
            }else{
            	logNullJobError();
            }
        }
        
        // The loading view keeps running until setNewCurrentFragment hides it after the first
        // fragment is chosen.
        loadingInfoView.startLoading();
        menuListView.setAdapter(menuAdapter);

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                menuDrawer.closeMenu(true);

                // The tapped row's job becomes the stored current job. Team data is marked as not
                // loaded, so a lead job fetches it again for the new job.
                int jobId = ((WorkMenuItem) menuListView.getItemAtPosition(position)).jobId;
                PreferencesHelper.setCurrentJobId(getApplicationContext(), jobId);
                alreadyLoadedTeamData = false;

                menuAdapter.setSelectedItem(position);
                menuAdapter.notifyDataSetChanged();

                GlobalMissionService missionService = GlobalMissionService.getInstance();
                // A mission chosen under the previous job is dropped before the fragment for the
                // newly selected job is built.
                missionService.setCurrentMission(null);
                updateCurrentFragment();

                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        airportSelectionIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the dialog from the latest onResume or TeamMemberAdded rebuild, with the
                // airport list and checked row as they were at that moment.
                airportListDialog.show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a true extra sets the flag; a new intent without it leaves any earlier value in
        // place.
        if (intent.getBooleanExtra(EXTRA_NO_REFRESH, false)) {
            dontRefreshFragmentAtNextResume = true;
        }
        // Replacing the intent makes onResume read this intent's mission extras rather than those
        // of the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalAuditService.getInstance().clear();

        CyriRioApplication.getInstance().setCurrentActivity(this);
        work.setSelected(true);
        System.gc();
        if (isClosed) {
            return;
        }
        // The same check as in onCreate runs again before menuAdapter is used below. On that path
        // onCreate returned before creating the adapter.
        if (shouldReloadData()) {
            newsFeed.performClick();
            return;
        }
        // Opened with a selected mission: switch to its job if it is an agent job
        if (getIntent().hasExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA) &&
                getIntent().hasExtra(MissionScreenConstants.SELECTED_MISSION_JOB_ID_EXTRA)) {
            // With both mission extras, the current job switches only when that job has a
            // supervisor job, which is the agent case in updateCurrentFragment. The no-refresh
            // flag is cleared so the fragment is rebuilt. An unknown id, or the default of -1,
            // leaves the job unchanged.
            int jobId = getIntent().getIntExtra(MissionScreenConstants.SELECTED_MISSION_JOB_ID_EXTRA, -1);
            UserJob userJob = GlobalUserService.getInstance().getJobById(jobId);
            if (userJob != null && userJob.getJob().getSupervisorJob() != null) {

                PreferencesHelper.setCurrentJobId(getApplicationContext(), jobId);
                menuAdapter.setSelectedItemByJobId(jobId);
                dontRefreshFragmentAtNextResume = false;
            }
        } else {
            // Without both mission extras, NotificationQueueController is asked to release from
            // its queue.
            NotificationQueueController.getInstance().releaseNotificationFromQueue();
        }

        if (!dontRefreshFragmentAtNextResume) {
            updateCurrentFragment();
        }

        // Finds the index of the account's airport by id so that the rebuilt dialog checks that
        // row; if nothing matches, the previous index is kept.
        ArrayList<Airport> airports = GlobalUserService.getInstance().getAirports();
        if (airports != null && UserAccountInfo.getInstance() != null) {
            Airport airport = UserAccountInfo.getInstance().getAirport();
            if (airport != null) {
                for (int i = 0; i < airports.size(); i++) {
                    if (airports.get(i).getId() == airport.getId()) {
                        selectedAirportIndex = i;
                        break;
                    }
                }
            }
        }

        // Rebuilt on each resume because the airport list or the selected index may have changed
        // while the activity was away.
        airportListDialog = createAirportListDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets a recreated activity skip fetching team data again, through the check in onCreate.
        outState.putBoolean(EXTRA_TEAM_DATA_LOADED, alreadyLoadedTeamData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The back key always finishes the activity through onBackButtonClicked.
        onBackButtonClicked(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key opens the drawer; passing null skips the keyboard hiding in
            // onMenuButtonClicked.
            onMenuButtonClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when the job list is null or empty or the airport list is null; an empty airport list
     * does not trigger a reload.
     */
    private boolean shouldReloadData() {
        return GlobalUserService.getInstance().getJobs() == null ||
                GlobalUserService.getInstance().getJobs().size() == 0 ||
                GlobalUserService.getInstance().getAirports() == null;
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);
        if (isClosed) {
            return;
        }

        // The current fragment receives every notification first, and only then does the activity
        // handle the types it cares about.
        if (currentFragment != null) {
            ((NotifiedFragment) currentFragment).onNotification(notification);
        }

        switch (notification.type) {
            case MissionStatusChanged:

                try {
                    // Only deletions sent by another user are handled. The new status is read from
                    // the metadata object and compared ignoring case, and the sender id is
                    // compared with the stored user id.
                    if (MissionStatus.DELETED.equalsIgnoreCase(notification.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS))) {
                        if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper
                                .getUserId(getApplicationContext())) {

                            // Lowers the pending new-missions count by one for the notification's
                            // job; if the job id is missing, optInt passes 0.
                            NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsCount,
                                    -1, notification.jsonData.optInt(NotificationConstants.JOB_ID), false);
                            requestUpdatesFromCache();

                            // getInt throws JSONException when the id is missing. The catch below
                            // then logs it, and no delete service is started.
                            int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);

                            //Удаляет миссию в локальной базе данных
                            Intent intent = BackgroundOperationService.createIntent(
                                    getApplicationContext(),
                                    BackgroundOperationService.BackgroundOperationType.DeleteMissionInDb,
                                    new BundleBuilder().putInt(Mission.EXTRA_ID, missionId).build(),
                                    true);
                            startService(intent);
                        }
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException("Couldn't parse notification ", e);
                }

                break;
            case TeamMemberAdded:
                // Update users airports list.
                ArrayList<Airport> airports = GlobalUserService.getInstance().getAirports();

                if (airports != null) {
                    // Recomputes the selected index from the stored account info, then dismisses
                    // the dialog if it is open and rebuilds it so the changed airport list
                    // appears.
                    Airport airport = PreferencesHelper.getUserAccountInfo(this).getAirport();
                    if (airport != null) {
                        for (int i = 0; i < airports.size(); i++) {
                            if (airports.get(i).getId() == airport.getId()) {
                                selectedAirportIndex = i;
                                break;
                            }
                        }
                        if (airportListDialog.isShowing()) {
                            airportListDialog.dismiss();
                        }
                        airportListDialog = createAirportListDialog();
                    }
                }
                // Pending updates are reread from cache even when no airport list is loaded.
                requestUpdatesFromCache();
                break;

            case TeamMemberRemoved:
                requestUpdatesFromCache();
                break;

            case AuditStatusChanged:
                requestUpdatesFromCache();
                break;
        }
    }
    @Override
    public void onPendingUpdatesReceived(final ArrayList<NewsService.UpdateTypeCount> updates) {
        super.onPendingUpdatesReceived(updates);

        // Updates that arrive after the activity has stopped are ignored.
        if (isStopped()) {
            return;
        }

        // The badge is hidden first and shown again at the end only if the new total is positive,
        // so a batch with no job counts clears it.
        if (notificationCounter != null) {
            notificationCounter.setVisibility(View.GONE);
        } else {
            CyririoErrorHelper.logException(new IllegalStateException("notificationCounter TextView is null"));
        }

        notificationsCount = 0;

        if (menuAdapter != null) {
            // Existing per-job counters are cleared only when the batch contains a job count type;
            // a batch of other types adds onto the current counters.
            if (checkContainsUpdatesApplicableToJobs(updates)) {
                menuAdapter.clearNotificationCounters();
            }

            // Example: NewMissionsCount 3 for job 5, NewMissionsForAudit 2 for job 7 and
            // PlaceholderCount 4 for job 5 give adapter counts of 3 and 2, a placeholder count of
            // 4 on job 5, and a badge of 5.
            for (NewsService.UpdateTypeCount update : updates) {
                // Placeholder counts go to a separate adapter counter and never add to the badge
                // total.
                if (update.getType() == NewsService.UpdateType.PlaceholderCount) {
                    menuAdapter.addPlaceholderNotificationCount(update.getJobId(), update.getCount());
                    continue;
                }

                menuAdapter.addNotificationCount(update.getJobId(), update.getCount());
                // Only the jobs' counts (new missions, missions for audit) add up on the menu
                // button; the other types have their own badges.
                if (update.getType() == NewsService.UpdateType.NewMissionsCount ||
                        update.getType() == NewsService.UpdateType.NewMissionsForAudit) {
                    notificationsCount += update.getCount();
                }
            }
        }

        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }

        if (notificationsCount > 0) {
            notificationCounter.setText("" + notificationsCount);
            notificationCounter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True if any update has type NewMissionsCount or NewMissionsForAudit. A null or empty list
     * returns false.
     */
    private boolean checkContainsUpdatesApplicableToJobs(ArrayList<NewsService.UpdateTypeCount> updates) {
        if (updates == null) {
            return false;
        }
        for (NewsService.UpdateTypeCount update : updates) {
            if (update.getType() == NewsService.UpdateType.NewMissionsCount ||
                    update.getType() == NewsService.UpdateType.NewMissionsForAudit) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackgroundOperationComplete(Bundle arguments) {
        super.onBackgroundOperationComplete(arguments);
        // Results are ignored once the activity has stopped. The bundle must carry
        // EXTRA_OPERATION_TYPE, since switching on a null enum throws. Every case passes the
        // bundle to the current fragment.
        if (!isStopped()) {
            BackgroundOperationService.BackgroundOperationType action =
                    (BackgroundOperationService.BackgroundOperationType) arguments.getSerializable(
                            BackgroundOperationService.EXTRA_OPERATION_TYPE);
            switch (action) {
                case SetCurrentAirport:
                    // A missing EXTRA_RESULT counts as success here (default true), so the airport
                    // picked in the dialog is applied.
                    if (arguments.getBoolean(BackgroundOperationService.EXTRA_RESULT, true)) {
                        // success
                        updateCurrentAirport(tempAirportIndex, tempAirport);
                    }

                    if (currentFragment != null) {
                        ((NotifiedFragment) currentFragment).onBackgroundOperationComplete(arguments);
                    }
                    break;
                case DownloadMission:
                    if (currentFragment != null) {
                        ((NotifiedFragment) currentFragment).onBackgroundOperationComplete(arguments);
                    }
                    // Button images are fetched after a mission download only while
                    // MissionOtherItem reports them as not loaded.
                    if (!MissionOtherItem.getItemsLoaded()) {
                        MissionOtherItem.downloadMissionOtherClassesButtonImages();
                    }
                    break;
                case DeleteMission:
                    // After a delete, update counters are reset and requested again before the
                    // fragment is told.
                    initializeUpdates();
                    requestUpdates(getUpdateTypes());

                    if (currentFragment != null) {
                        ((NotifiedFragment) currentFragment).onBackgroundOperationComplete(arguments);
                    }

                    // Posts the outcome on the EventBus with the source id, 0 if absent, and the
                    // result, false if absent; the default is false here, unlike the default of
                    // true for SetCurrentAirport.
                    MissionChangeResponse response = new MissionChangeResponse(
                            arguments.getInt(BackgroundOperationService.EXTRA_SOURCE_ID, 0),
                            arguments.getBoolean(BackgroundOperationService.EXTRA_RESULT, false));
                    EventBus.getDefault().post(response);
                    break;
                default:
                    if (currentFragment != null) {
                        ((NotifiedFragment) currentFragment).onBackgroundOperationComplete(arguments);
                    }
                    break;
            }
        }
    }

    private AlertDialog createAirportListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The rows are airport codes in GlobalUserService order, so the tapped index maps straight
        // back into getAirports().
        builder.setSingleChoiceItems(createAirportNamesList(), selectedAirportIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        dialog.dismiss();
                        Airport airport = GlobalUserService.getInstance().getAirports().get(index);
                        GlobalUserService.getInstance().setCurrentAirport(airport);
                        // Picking a row only records a pending choice. selectedAirportIndex and
                        // the account airport change later, in updateCurrentAirport, after a
                        // successful SetCurrentAirport result.
                        tempAirportIndex = index;
                        tempAirport = airport;
                        Toast.makeText(WorkActivity.this, getString(R.string.updating), Toast.LENGTH_SHORT).show();
                    }
                }).setTitle(getString(R.string.work_my_location));
        return builder.create();
    }

    /**
     * Commits a confirmed airport: it stores the index for the next dialog and the airport in the
     * account info, requests fresh update counts, and rebuilds the fragment.
     */
    private void updateCurrentAirport(int selectedAirportIndex, Airport airport) {
        this.selectedAirportIndex = selectedAirportIndex;
        UserAccountInfo.getInstance().setAirport(airport);

        initializeUpdates();
        requestUpdates(getUpdateTypes());

        updateCurrentFragment();
    }

    private CharSequence[] createAirportNamesList() {
        // Both callers reach this only after the airport list is known to be non-null: onResume
        // returns early and TeamMemberAdded checks it.
        ArrayList<Airport> airports = GlobalUserService.getInstance().getAirports();
        String[] airportCodes = new String[airports.size()];
        for (int i = 0; i < airports.size(); i++)
            airportCodes[i] = airports.get(i).getCode();
        return airportCodes;

    }

    /**
     * Picks the fragment from the stored current job. A job with a supervisor job shows
     * LeadWorkFragment when it has the Lead right, fetching team data first if not yet loaded, and
     * AgentWorkFragment otherwise. Any other job shows ObservationWorkFragment for code "O-AUD"
     * and AuditorWorkFragment for every other code.
     */
    public void updateCurrentFragment() {


        UserJob currentJob = GlobalUserService.getInstance().getJobById(PreferencesHelper.getCurrentJobId(getApplicationContext()));
        // A missing user job, job or job name shows a toast and logs out with
        // LogoutRequest.DontSend; no fragment is set.
        if (currentJob == null || currentJob.getJob() == null || currentJob.getJob().getName() == null) {
            Toast.makeText(this, R.string.please_login_again, Toast.LENGTH_LONG).show();
            UserService.getInstance().logOut(LogoutRequest.DontSend);

        } else {


            if (currentJob.getJob().getSupervisorJob() != null) {
                // Agent has different fragments for lead and agent mode.
                boolean hasLeadRights = false;
                // Every right is checked, and the flag stays true once any right matches the Lead
                // id; the result is also saved to preferences.
                for (UserRight right : currentJob.getRights()) {
                    if (right.getId() == UserRight.Name.Lead.getValue()) {
                        hasLeadRights = true;
                    }
                }
                PreferencesHelper.setHasLeadRights(this, hasLeadRights);
                // With the Lead right and team data loaded but the stored team-lead flag false, no
                // new fragment is set and the current one stays.
                if (hasLeadRights) {
                    //если никогда не загружали данные команды
                    if (!alreadyLoadedTeamData) {
                        // загрузка данных с сервера
                        TeamService.getInstance().getMyTeamData(teamCallback,
                                PreferencesHelper.getToken(this), currentJob.getJob().getId());
                    } else if (PreferencesHelper.getUserIsTeamLead(this)) {
                        //лидер команды
                        setNewCurrentFragment(new LeadWorkFragment());
                    }
                } else {
                    //член команды
                    setNewCurrentFragment(new AgentWorkFragment());
                }

            } else {
                // Not an agent. Show mission fragment for auditor.
                if ("O-AUD".equals(currentJob.getJob().getCode())){
                    Log.d(TAG,"Create fragment");
                    setNewCurrentFragment(new ObservationWorkFragment());
                }else {
                    AuditorWorkFragment fragment = new AuditorWorkFragment();
                    setNewCurrentFragment(fragment);
                }
            }
        }
    }

    /**
     * Replaces the container's fragment only while the activity is not stopped.
     * commitAllowingStateLoss lets the swap go through even after state has been saved. The
     * loading view is hidden in both cases, and a skipped swap leaves currentFragment unchanged.
     */
    private void setNewCurrentFragment(Fragment newFragment) {
        //Если только активность не остановлена, то обновление фрагмента
        if (!isStopped()) {
            currentFragment = newFragment;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.workFragmentContainer, currentFragment)
                    .commitAllowingStateLoss();
        } else {
            Log.d("ASD", "Screen closed");
        }

        // загрузка закончена, скрываем LoadingInfoView
        loadingInfoView.stopLoading(true);
        loadingInfoView.setVisibility(View.GONE);
    }

    /**
     * Handles the reply to the team request from updateCurrentFragment. Team info is saved, even
     * when null, and errors are reported only while the activity is not stopped. In every case
     * team data is marked as loaded and LeadWorkFragment is set, so no new fetch happens until
     * another job is picked in the drawer.
     */
    private TeamService.Callback teamCallback = new TeamService.Callback() {
        //Функция, к которой сервер обращается после получения данных
        @Override
        public void onMyTeamDataResult(MyTeamData myTeamData, String error, Throwable throwable) {
            super.onMyTeamDataResult(myTeamData, error, throwable);
            if (!isStopped()) {
                PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);
                if (myTeamData == null) {
                    // Only an AsyncRequestException gets logged and shown as a toast; other
                    // throwables and the error string are not reported here.
                    if (throwable != null && AsyncRequestException.class.isInstance(throwable)) {
                        AsyncRequestException requestException = (AsyncRequestException) throwable;
                        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(requestException, getBaseContext());
                    }
                }
            }
            alreadyLoadedTeamData = true;
            setNewCurrentFragment(new LeadWorkFragment());
        }
    };

    /**
     * Builds one menu item per job in GlobalUserService order and skips "O-AUD" jobs unless
     * ObservationServer.firebaseFlag is set. It returns null for a null or empty job list, which
     * onCreate treats as fatal.
     */
    private ListAdapter createMenuAdapter() {
        WorkMenuAdapter adapter = new WorkMenuAdapter();
        ArrayList<UserJob> jobs = GlobalUserService.getInstance().getJobs();
        if (jobs == null || jobs.size() == 0) {
            return null;
        }

        for (UserJob uJob : jobs) {
            Log.d(TAG,"createMenuAdapter User Job: "+uJob);
            if ("O-AUD".equals(uJob.getJob().getCode()) && ObservationServer.firebaseFlag){
                WorkMenuItem item = new WorkMenuItem(uJob.getJob());
                adapter.getMenuItems().add(item);
            }else if(!"O-AUD".equals(uJob.getJob().getCode())){
                WorkMenuItem item = new WorkMenuItem(uJob.getJob());
                adapter.getMenuItems().add(item);
            }
        }
        return adapter;
    }

    public void onBackButtonClicked(View mainMenuButton) {
        // Reached from the back key, the hardware back press and the adapter failure in onCreate;
        // each of them finishes the activity.
        finish();
    }

    public void onMenuButtonClicked(View missionListMenuButton) {
        // A null view, as passed for the hardware menu key, skips hiding the keyboard.
        if (missionListMenuButton != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(missionListMenuButton.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        menuDrawer.openMenu(true);
    }

    /**
     * Turns the stored job id into a Job; callers need jobs loaded and menuAdapter set. Example:
     * with jobs 12 and 30 and a stored id of 0, id 12 is stored and job 12 is returned.
     */
    private Job getCurrentJob() {
        int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());

        if (currentJobId <= 0) {
            ArrayList<UserJob> userJobs = GlobalUserService.getInstance().getJobs();
            currentJobId = userJobs.get(0).getJob().getId();
            PreferencesHelper.setCurrentJobId(getApplicationContext(), currentJobId);
        }

        UserJob userJob = GlobalUserService.getInstance().getJobById(currentJobId);

        if (userJob == null) {
            // If the id matches no loaded job, the adapter's selected row provides the job and is
            // selected again.
            currentJobId = menuAdapter.getSelectedItem().jobId;
            userJob = GlobalUserService.getInstance().getJobById(currentJobId);
            menuAdapter.setSelectedItemByJobId(currentJobId);
        }
        return userJob.getJob();
    }

    private void logNullJobError() {
        int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());
        // Records the stored id in the logged exception; onCreate then continues without selecting
        // a menu row.
        CyririoErrorHelper.logException(new IllegalStateException("Null current job, current job id is " + currentJobId));
    }
}
