/*
 * Shows a user's profile: a header fragment with job title and level, a pager of tabs, and a
 * right-hand drawer listing that user's jobs, minus audit jobs. The job list comes from
 * GlobalUserService for the logged-in user, or is downloaded for anyone else. Picking a job (or a
 * new date range) restarts the experience loader, marks the Stats tab as loading and rebuilds the
 * Awards and About tab arguments. The loader result then fills the Stats tab and the header. The
 * fields startDate, endDate, menuAdapter and PUBLIC_PROFILE_MODE are shared by all these paths,
 * and the tab indices they use must match the tab order built in onCreate.
 */
package com.cyririo.android.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserCache;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.jobapps.controller.WorkMenuAdapter;
import com.cyririo.android.jobapps.model.WorkMenuItem;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.profile.model.controller.ExperienceLoader;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.NotifiedTabPagerIndicator;
import com.cyririo.android.profile.view.ProfileInfoFragment;
import com.cyririo.android.profile.view.StatsFragment;
import com.cyririo.android.profile.view.StatsMonthPickerDialogFragment;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.events.ItemCountEvent;
import com.cyririo.android.talk.model.UserCompany;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.apache.http.client.methods.HttpPost;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: experience loader results, date ranges from the month picker
 * dialog, and the company profile loaded by ProfileInfoFragment.
 */
public class ProfileActivity extends AbstractGlobalActivity implements LoaderManager.LoaderCallbacks<ProfileExperience>, StatsMonthPickerDialogFragment.IRefreshDateRange, ProfileInfoFragment.ProfileInfoListener {

    public static final String RELATIONSHIP_EXTRA = "relationshipExtra";
    public static final String PROFILE_INFO_FRAGMENT_TAG = "profileInfoFragmentTag";
    public static final String FROM_MANAGE_TEAM = "fromManageTeam";
    public static final int VIEW_FRIEND = 1;
    public static final int RESULT_REMOVED_FRIEND = 2;
    public static final String PUBLIC_PROFILE_EXTRA = "PUBLIC_PROFILE_EXTRA";
    public static final String USER_ID_EXTRA = "userIdExtra";
    public static final String USER_CONTACT_EXTRA = "userContactExtra";
    public static final String START_CONVERSATION_EXTRA = "start-conversation-extra";
    public static final String EXTRA_SELECTED_TAB = "extraSelectedTab";
    public static final String ADD_CONTACT_EXTRA = "ADD_CONTACT_EXTRA";
    public static final String EXTRA_URI =  "myHandlerExtraUri";
    public static final String EXTRA_PATH="myHandlerExtraPath";
    ViewPager mViewPager;
    private NotifiedTabPagerIndicator mIndicator;
    /**
     * Tab chosen after the pager is set up. It is read from EXTRA_SELECTED_TAB when extras are
     * present and defaults to Stats.
     */
    private Tab mDesiredTab;
    private WorkMenuAdapter menuAdapter;
    private ListView menuListView;
    /**
     * Profile being shown. It comes from extras, the user cache or the logged-in user, and is
     * saved across recreation.
     */
    private UserContact userProfile;
    private View locationButton;
    private ImageView profileMenuButton;
    private View profileBackButton;
    private ProfileInfoFragment profileInfoFragment;
    /**
     * Range handed to each new ExperienceLoader. It starts as the current month and becomes null
     * after refreshDateRange() with no arguments.
     */
    private DateTime startDate;
    private DateTime endDate;
    private TabAdapter tabAdapter;
    private MenuDrawer menuDrawer;
    /**
     * When true, the pager has no Stats tab and puts About first. It starts as false, so unboxing
     * it in conditions cannot hit a null.
     */
    private Boolean PUBLIC_PROFILE_MODE = false;
    /**
     * Stays null until onCompanyProfileLoaded runs. Until then, updateTabs puts this null into the
     * About tab's arguments.
     */
    private CompanyUserProfile companyUserProfile;
    private View profileCancelButton;
    private View profileAddButton;
    /**
     * Jobs behind the drawer menu. It is null while another user's jobs are still downloading, and
     * that null is saved in instance state as such.
     */
    private ArrayList<UserJob> userJobs;
    /**
     * Only read in onStart, which skips the awards-count request when it is true.
     */
    private boolean isClosed;
    /**
     * Shown by downloadJobs and dismissed either when the result arrives or in onStop, whichever
     * comes first.
     */
    private ProgressDialog downloadingDataDialog;
    private ImageView conversationButton;

    private static final String TAG = "ProfileActivity";
    /**
     * Loader ids; onCreateLoader builds a loader only for LOADER_EXPERIENCE.
     */
    public static final int LOADER_EXPERIENCE = 2;
    public static final int LOADER_INFO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The drawer wraps the window, with profile_main as its content and work_side_menu as the
        // right-hand menu set further down.
        menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, 1);

        menuDrawer.setContentView(R.layout.profile_main);


        super.onCreate(savedInstanceState);
        // Without global job or airport data the activity closes at once, and the return skips
        // every view lookup and field setup below.
        if (GlobalUserService.getInstance().getJobs()==null || GlobalUserService.getInstance().getJobs().size()==0 || GlobalUserService.getInstance().getAirports()==null) {
            finish();
            Toast.makeText(this, "Reloading job data, please wait", Toast.LENGTH_SHORT).show();
            return;
        }

        super.initGlobalBottomBarSection();
        menuDrawer.setMenuView(R.layout.work_side_menu);


        // Must run before setUserProfile, which changes the visibility of the buttons found here.
        initButtons();
        initSimpleCustomActionBar();

        menuListView = (ListView) findViewById(R.id.workMenuListView);
        mIndicator = (NotifiedTabPagerIndicator) findViewById(R.id.pagerIndicator);
        mViewPager = (ViewPager) findViewById(R.id.pager);


        // For a 30-day month this gives day 1 at 00:00:00 through day 30 at 23:59:59.
        startDate = new DateTime().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        endDate = new DateTime().dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

        // Default only; setUserProfile overwrites it from the extras on first launch.
        mDesiredTab = Tab.Stats;

        if (savedInstanceState==null) {

            setUserProfile(getIntent().getExtras());

            //Create basic company profile without any job details for now (used as a place holder)
            CompanyUserContact companyUserProfile = new CompanyUserContact(userProfile, new UserCompany(userProfile.getActiveCompanyId(),"",""));


            // The local placeholder shadows the field of the same name, which stays null until
            // onCompanyProfileLoaded. The header starts from a company with an empty name.
            profileInfoFragment = ProfileInfoFragment.newInstance(
                    new BundleBuilder()
                            .putParcelable(UserContact.EXTRA_CONTACT, companyUserProfile)
                            .build());

            // Tagged so the restore path below finds the fragment the fragment manager brings
            // back, instead of adding a second one.
            getSupportFragmentManager().beginTransaction().add(R.id.profileInfoContainer, profileInfoFragment,PROFILE_INFO_FRAGMENT_TAG).commitAllowingStateLoss();


            // Own profile: the menu uses the already loaded global jobs and preselects the stored
            // current job, unless none is stored (-1).
            if (userProfile.getUserId()==PreferencesHelper.getUserId(getApplicationContext())) {
                //user's profile
                userJobs = GlobalUserService.getInstance().getJobs();
                menuAdapter = (WorkMenuAdapter) createMenuAdapter(userJobs);

                int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());
                if (currentJobId!=-1) {
                    menuAdapter.setSelectedItemByJobId(currentJobId);
                }
                menuListView.setAdapter(menuAdapter);
            }
            else  {
                //other user's profile
                downloadJobs(-1);
            }

        }
        else {
            // Only these two values are restored. Extras-driven state such as PUBLIC_PROFILE_MODE
            // and button visibility is set by setUserProfile, which runs only on first launch.
            userProfile = savedInstanceState.getParcelable(UserContact.EXTRA_CONTACT);
            userJobs = savedInstanceState.getParcelableArrayList(UserJob.EXTRA_LIST);

            profileInfoFragment = (ProfileInfoFragment) getSupportFragmentManager().findFragmentByTag(PROFILE_INFO_FRAGMENT_TAG);

            // Another user's jobs that were still downloading were saved as null.
            if (userJobs == null) {
                downloadJobs(-1);
            } else {
                menuAdapter = (WorkMenuAdapter) createMenuAdapter(userJobs);

                int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());
                if (currentJobId!=-1) {
                    menuAdapter.setSelectedItemByJobId(currentJobId);
                }
                menuListView.setAdapter(menuAdapter);
            }

        }
        // Registered on both paths so the fragment's company-profile callback reaches this
        // activity instance.
        profileInfoFragment.setCompanyProfileListener(this);
        // Normal order is Stats 0, Awards 1, About 2; public order is About 0, Awards 1.
        // Tab.getTabIndexInViewPager and the fixed indices in updateTabs,
        // updateStatsFragmentIfVisible, onCompanyProfileLoaded and onEventMainThread all assume
        // these positions.
        tabAdapter = new TabAdapter(this, getSupportFragmentManager());

        if (!PUBLIC_PROFILE_MODE) {

            tabAdapter.add(new TabAdapter.TabInfo(StatsFragment.class, getString(R.string.profile_stats_tab_name),
                    new BundleBuilder()
                            .putBoolean(StatsFragment.EXTRA_IS_LOADING, true)
                            .build()));


            tabAdapter.add(new TabAdapter.TabInfo(AwardsFragment.class, getString(R.string.profile_awards_tab_name), null));
            tabAdapter.add(new TabAdapter.TabInfo(AboutFragment.class, getString(R.string.about), null));
        } else {
            tabAdapter.add(new TabAdapter.TabInfo(AboutFragment.class, getString(R.string.about), null));
            tabAdapter.add(new TabAdapter.TabInfo(AwardsFragment.class, getString(R.string.profile_awards_tab_name), null));
        }

        mViewPager.setAdapter(tabAdapter);
        // The page is selected 500 ms later with the index mapped for the mode. For example,
        // Tab.About maps to page 2 normally and to page 0 in public mode.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(mDesiredTab.getTabIndexInViewPager(PUBLIC_PROFILE_MODE));
            }
        }, 500);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });


        mIndicator.setViewPager(mViewPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        //At start of the activity
        if (userProfile.getUserId()==GlobalUserService.getInstance().getMe().getUserId()) {
            // Only for the logged-in user, whose jobs are already known. The stored job id may be
            // -1 here. Another user's tabs are filled once downloadJobs gets a result.
            int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());
            updateTabs(userProfile.getUserId(), currentJobId);
        }

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Order on a job pick: close the drawer, store the job, mark it selected, reload
                // experience, then show Stats as loading and rebuild the Awards and About
                // arguments.
                menuDrawer.closeMenu(true);
                WorkMenuItem item = (WorkMenuItem) menuListView.getItemAtPosition(position);
                int jobId = item.jobId;

                //Manage Team doesn't update the "current job" of the connected users
                if (!getIntent().getBooleanExtra(FROM_MANAGE_TEAM,false)) {
                    // Manage-team mode leaves the stored current job alone, so getSelectedJobId is
                    // what carries the picked job into later reloads.
                    PreferencesHelper.setCurrentJobId(ProfileActivity.this, jobId);
                }

                menuAdapter.setSelectedItem(position);

                menuAdapter.notifyDataSetChanged();
                // restartLoader drops the previous job's loader and data. initLoader would hand
                // back the existing loader with the old job's result.
                getSupportLoaderManager().restartLoader(LOADER_EXPERIENCE,
                        new BundleBuilder()
                                .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                                .putInt(UserJob.EXTRA_JOB, jobId)
                                .build(), ProfileActivity.this);

                // The Stats tab shows its loading state until onLoadFinished replaces its
                // arguments.
                updateStatsFragmentIfVisible(null,true);
                updateTabs(userProfile.getUserId(), jobId);
            }
        });

        if (menuAdapter!=null && menuAdapter.getCount() > 0) {

            // initLoader reuses a loader that survived recreation, so its last result is delivered
            // again instead of reloading. The job is the stored current job, not necessarily the
            // menu selection.
            getSupportLoaderManager().initLoader(LOADER_EXPERIENCE,
                    new BundleBuilder()
                            .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                            .putInt(UserJob.EXTRA_JOB, PreferencesHelper.getCurrentJobId(this))
                            .build(), this);
            updateStatsFragmentIfVisible(null,true);
        }

    }

    /**
     * USER_CONTACT_EXTRA takes precedence over USER_ID_EXTRA. If extras hold neither key,
     * userProfile ends up null, and onCreate then fails when it reads the active company id. With
     * no extras at all, the logged-in user is shown.
     */
    private void setUserProfile(Bundle extras) {
        if (extras != null) {
            userProfile = null;
            if ( extras.containsKey(USER_CONTACT_EXTRA)) {
                userProfile = extras.getParcelable(USER_CONTACT_EXTRA);
            } else {
                if ( extras.containsKey(USER_ID_EXTRA)) {
                    int userId = extras.getInt(USER_ID_EXTRA);
                    userProfile = UserCache.getUserByUserId(getApplicationContext(),userId);
                    //if user is not cached, just make a decent profile
                    if (userProfile == null) {
                        // An uncached user gets a placeholder with empty email and names, so only
                        // the id is meaningful.
                        userProfile = new UserContact(userId, "", "", "");
                    }
                }
            }
            int selectedTabIndex = extras.getInt(EXTRA_SELECTED_TAB,0);
            // The extra is a Tab ordinal (0 Stats, 1 Awards, 2 About), not a pager index, and any
            // value outside 0..2 throws ArrayIndexOutOfBoundsException. For example, 2 selects
            // About, which is page 0 in public mode.
            mDesiredTab = Tab.values()[selectedTabIndex];
            //show back button to be able to go back to the previous screen
            profileBackButton.setVisibility(View.VISIBLE);
            // Public mode only changes the tab set; the header and menu are set up the same way.
            if (extras.getBoolean(PUBLIC_PROFILE_EXTRA)) {
                PUBLIC_PROFILE_MODE = true;
                if (mDesiredTab == null) {
                    mDesiredTab = Tab.About;
                }
            }
            // Add-contact mode replaces back with cancel and shows the add button, whose click
            // sends the request. It also hides the drawer button and retitles the bar.
            if (extras.getBoolean(ADD_CONTACT_EXTRA)) {
                TextView title = (TextView) findViewById(R.id.action_bar_title);
                title.setText(getString(R.string.profile_add_contact));
                profileBackButton.setVisibility(View.GONE);
                profileCancelButton.setVisibility(View.VISIBLE);
                profileAddButton.setVisibility(View.VISIBLE);
                profileMenuButton.setVisibility(View.GONE);
            }
            // Shows the chat button; the drawer button is hidden, as in add-contact mode.
            if (extras.getBoolean(START_CONVERSATION_EXTRA)) {
                conversationButton.setVisibility(View.VISIBLE);
                profileMenuButton.setVisibility(View.GONE);
            }
        } else {
            //show user's profile
            userProfile = GlobalUserService.getInstance().getMe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the application's current one on every resume.
        CyriRioApplication.getInstance().setCurrentActivity(this);
        more.setPressed(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isClosed)
            return;


        // Own profile with a non-empty menu only. The count is requested for the selected job and
        // shown later by onEventMainThread when a GetNotViewedAwards ItemCountEvent arrives.
        if (userProfile.getUserId()==GlobalUserService.getInstance().getMe().getUserId() && menuAdapter.getCount() > 0) {
            NewsService.getInstance().getNotViewedAwardsCount(userProfile.getUserId(), menuAdapter.getSelectedItem().jobId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the progress dialog from outliving the window when the download is
        // still running.
        DialogUtil.dismissSafely(downloadingDataDialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // userJobs may be null mid-download; on restore, onCreate treats that null as a cue to
        // download again.
        outState.putParcelable(UserContact.EXTRA_CONTACT, userProfile);
        outState.putParcelableArrayList(UserJob.EXTRA_LIST,userJobs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one menu item per job in list order and skips audit jobs. For example, jobs [A,
     * audit, B] give two items, A then B. A null list throws, so callers pass only non-null lists.
     * Callers cast the result back to WorkMenuAdapter.
     */
    private ListAdapter createMenuAdapter(ArrayList<UserJob> userJobs2) {
        WorkMenuAdapter adapter = new WorkMenuAdapter();
        for (UserJob jobItem : userJobs2) {

            //Audit jobs are not listed in the menu
            if (jobItem.getJob().getCode().equals(Job.OBSERVATION_AUDIT_CODE)) {
                continue;
            }

            WorkMenuItem item = new WorkMenuItem(jobItem.getJob().getId(), jobItem.getJob().getName());
            adapter.getMenuItems().add(item);
        }
        return adapter;
    }

    /**
     * Fetches userProfile's jobs with the stored token and branches on the result. A non-empty
     * menu is built and loaded; an empty list just ends the Stats loading state; a null list goes
     * to error handling. A jobId of -1 selects the first menu item, and any other value selects
     * that job.
     */
    public void downloadJobs(final int jobId) {
        downloadingDataDialog = DialogUtil.showProgress(
                ProfileActivity.this, R.string.downloading_profile_data_message);

        UserService.getInstance().getUserJobs(new UserService.Callback(){
            @Override
            public void onJobsResult(ArrayList<UserJob> userJobs, AsyncRequestException e) {
                super.onJobsResult(userJobs, e);
                DialogUtil.dismissSafely(downloadingDataDialog);
                ProfileActivity.this.userJobs = userJobs;

                // A user with audit jobs only gets no menu, as the menu leaves them out.
                if (userJobs!=null && createMenuAdapter(userJobs).getCount()>0) {

                    // Built again here; the adapter made in the condition only served to count the
                    // items.
                    menuAdapter = (WorkMenuAdapter) createMenuAdapter(userJobs);
                    menuListView.setAdapter(menuAdapter);
                    if (jobId==-1) {
                        menuAdapter.setSelectedItem(0);
                    }
                    else {
                        menuAdapter.setSelectedItemByJobId(jobId);
                    }

                    menuAdapter.notifyDataSetChanged();

                    // The loader gets the first menu item's job. For example, with items [A, B] it
                    // loads A's experience.
                    getSupportLoaderManager().initLoader(LOADER_EXPERIENCE,
                            new BundleBuilder()
                                    .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                                    .putInt(UserJob.EXTRA_JOB, ((WorkMenuItem) menuAdapter.getItem(0)).jobId)
                                    .build(), ProfileActivity.this);
                    updateStatsFragmentIfVisible(null,true);
                    updateTabs(userProfile.getUserId(), menuAdapter.getSelectedItem().jobId);
                } else if (userJobs!=null && userJobs.size()==0){
                    CyririoErrorHelper.logMessage(TAG, "No jobs");
                    updateStatsFragmentIfVisible(null,false);
                } else {
                    if (e!=null) {
                        // An unaffiliated user closes the screen, and the return skips the Stats
                        // update. Other errors are reported and logged, and then Stats leaves its
                        // loading state.
                        switch (ServerErrorCodes.parseError(e.getErrorCode())) {
                            case UserNotAffiliatedToCompany:
                                Toast.makeText(ProfileActivity.this, "Can't access " + userProfile.getFullName() +"'s company data", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            default:
                                CyririoErrorHelper.handleError(ProfileActivity.this, e);
                                CyririoErrorHelper.logException(TAG,"Error downloading jobs",e);
                                break;
                        }
                    } else {
                        CyririoErrorHelper.logMessage(TAG,"Error downloading jobs");
                    }
                    updateStatsFragmentIfVisible(null,false);
                }
            }
        } , PreferencesHelper.getToken(getApplicationContext()) , userProfile.getUserId());

    }

    /**
     * Awards sits at index 1 in both modes, while About moves between 0 and 2. If the company
     * profile has not loaded yet, About receives a null contact, and onCompanyProfileLoaded
     * supplies it later.
     */
    public void updateTabs(int userId, int jobId) {

        int aboutIndex;
        if (PUBLIC_PROFILE_MODE) {
            aboutIndex = 0;
        } else {
            aboutIndex = 2;
        }

        Bundle extras = new BundleBuilder()
                .putInt(UserContact.EXTRA_ID, userId)
                .putInt(UserJob.EXTRA_JOB, jobId)
                .build();

        tabAdapter.update(1,new TabAdapter.TabInfo(AwardsFragment.class, getString(R.string.profile_awards_tab_name), extras));

        extras.putParcelable(UserContact.EXTRA_CONTACT, companyUserProfile);

        tabAdapter.update(aboutIndex, new TabAdapter.TabInfo(AboutFragment.class, getString(R.string.about), extras));

    }



    /**
     * Despite the name, visibility is not checked. In normal mode the Stats tab's arguments are
     * always replaced; in public mode there is no Stats tab and nothing happens. A null experience
     * with isLoading false means loading ended without data.
     */
    public void updateStatsFragmentIfVisible(ProfileExperience experience,boolean isLoading) {

        int experienceIndex;
        if (!PUBLIC_PROFILE_MODE) {
            experienceIndex = 0;
            tabAdapter.update(experienceIndex, new TabAdapter.TabInfo(StatsFragment.class, getString(R.string.profile_stats_tab_name),
                    new BundleBuilder()
                            .putParcelable(ProfileExperience.EXTRA_EXPERIENCE,experience)
                            .putBoolean(StatsFragment.EXTRA_IS_LOADING, isLoading)
                            .build()));
        }
    }


    /**
     * Posts a contact request for userProfile's id with the stored token. A reply with Success
     * true confirms and closes the screen; Success false reports the request as already sent.
     */
    protected void sendAddContactRequest() {

        UserContact contact = new UserContact(userProfile.getUserId(), userProfile.getEmail(),
                userProfile.getFirstName(), userProfile.getLastName());

        HttpPost addContactRequest = ServiceRequestCreator.createSendContactRequest(
                PreferencesHelper.getToken(this), contact.getUserId());

        JsonAsyncRequestWithError addContactRequestListener = new JsonAsyncRequestWithError(this,
                "SendContactRequest",
                new AsyncRequestWithErrorListener() {

                    @Override
                    public void onResult(AsyncRequestResponse result, Object stateToRestore) {
                        try {
                            // The pending flag is cleared first on every path, including a JSON
                            // parse failure, so the add button works again.
                            userProfile.setPending(false);
                            JSONObject reply = new JSONObject(result.getMessage());
                            boolean success = reply.getBoolean("Success");
                            if (success) {
                                Toast.makeText(ProfileActivity.this, getString(R.string.contact_request_sent_successfully_toast_text),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else {
                                Toast.makeText(ProfileActivity.this, String.format(getString(R.string.contact_request_sent_already_sent),
                                        userProfile.getFullName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException ex) {
                            // An unparseable reply is logged and shown as the error text followed
                            // by the parser message.
                            CyririoErrorHelper.logException(ex);
                            Toast.makeText(ProfileActivity.this, getString(R.string.error_text) + ex.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onErrorResult(AsyncRequestResponse result, Object stateToRestore) {
                        // Server errors show their message as is; the screen stays open for
                        // another try.
                        userProfile.setPending(false);
                        Toast.makeText(ProfileActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }, null);

        addContactRequestListener.execute(addContactRequest);
    }

    private void initButtons(){
        conversationButton = (ImageView) findViewById(R.id.profileChatButton);
        profileMenuButton = (ImageView) findViewById(R.id.profileMenuButton);
        locationButton = findViewById(R.id.workAirportSelectionIcon);
        // The airport selection icon from the shared bar never appears on this screen.
        locationButton.setVisibility(View.GONE);
        profileBackButton = findViewById(R.id.profileBackButton);
        profileBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        profileCancelButton = findViewById(R.id.profileCancelButton);
        profileCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        profileAddButton = findViewById(R.id.profileAddButton);
        profileAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pending flag blocks a second request while one is still in flight.
                if (!userProfile.isPending()){
                    userProfile.setPending(true);
                    sendAddContactRequest();
                }
            }
        });
        conversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatterMostServer server = MatterMostServer.getInstance();
                // Without a channel-server user, the code logs in first. onEvent opens the
                // conversation once a successful ChannelsEvent arrives.
                if (server.getUser()==null) {
                    server.login();
                } else {
                    openConversationActivity(ChannelStringUtil.OPEN_CREATE_CHANNEL_FROM_PROFILE, userProfile.getEmail());
                }
            }
        });
        profileMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!menuDrawer.isMenuVisible()) {
                    menuDrawer.openMenu(true);
                } else {
                    menuDrawer.closeMenu(true);
                }
            }
        });
    }

    /** The side menu's main-menu button (work_side_menu, android:onClick). */
    public void onBackButtonClicked(View mainMenuButton) {
        finish();
    }

    //region Channel service server

    @Override
    public void onEvent(ChannelServer.ChannelsEvent event) {
        // A success that arrives while the activity is finishing does nothing. A failure always
        // shows a toast.
        if (event.isSuccess() && !isFinishing()) {
            openConversationActivity(ChannelStringUtil.OPEN_CREATE_CHANNEL_FROM_PROFILE,userProfile.getEmail());
        } else if (!event.isSuccess()) {
            Toast.makeText(this, R.string.cannot_access_channels, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The profile's email is sent as the keyword under ChannelStringUtil.EMAIL, together with the
     * action key.
     */
    private void openConversationActivity(String action, String keyword) {

        Intent conversationIntent = new Intent(this, ChannelConversationActivity.class);
        conversationIntent.putExtra(ChannelStringUtil.ACTION_KEY, action);
        conversationIntent.putExtra(ChannelStringUtil.EMAIL,keyword);
        startActivity(conversationIntent);
    }
    //endregion


    //region News service server

    public void onEventMainThread(ItemCountEvent event) {
        // Index 1 is the Awards tab in both modes; the indicator is refreshed so the badge
        // redraws.
        if (event.getType() == BackgroundOperationService.BackgroundOperationType.GetNotViewedAwards) {
            tabAdapter.setNotificationCount(1, event.getCount());
            mIndicator.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<ProfileExperience> onCreateLoader(int id, Bundle args) {

        // The loader captures startDate and endDate when it is created, which is why date changes
        // go through restartLoader.
        if (id == LOADER_EXPERIENCE) {
            return new ExperienceLoader(getApplicationContext(), args.getInt(UserContact.EXTRA_ID),args.getInt(UserJob.EXTRA_JOB), startDate,
                    endDate);
        }
        else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<ProfileExperience> loader,
                               ProfileExperience experience) {

        // Stats gets the result first, then the header's job text is worked out. The logged-in
        // user's non-empty account job title wins. Otherwise a missing job name, or the literal
        // string "null", is replaced by the selected menu item's name. For example, title "" and
        // name "null" make the header show the menu item's name.
        if (experience!=null) {
            updateStatsFragmentIfVisible(experience, false);
            if (userProfile.getUserId() == GlobalUserService.getInstance().getMe().getUserId() && UserAccountInfo.getInstance().getJobTitle() != null && UserAccountInfo.getInstance().getJobTitle().length() > 0) {
                //use job title from userAccountInfo if we are looking at our logged in user and his job title is set
                experience.setJobTitle(UserAccountInfo.getInstance().getJobTitle());
            } else if (experience.getJobName() == null || experience.getJobName().equalsIgnoreCase("null")) {
                //use the name of the job
                experience.setJobName(menuAdapter.getSelectedItem().jobName);
            }
            String jobTitle = null;
            if (experience.getJobTitle() != null && experience.getJobTitle().length() > 0) {
                jobTitle = experience.getJobTitle();
            } else {
                jobTitle = experience.getJobName();
            }
            profileInfoFragment.update(new BundleBuilder()
                    .putString(UserJob.EXTRA_JOB, jobTitle)
                    .putInt(ProfileInfoFragment.EXTRA_LEVEL, experience.getCurrentLevel())
                    .build());
        } else {
            // The cast holds because onCreateLoader only creates ExperienceLoader. A recorded
            // exception is passed to the error helper; otherwise Stats just leaves its loading
            // state.
            AsyncRequestException ex = ((ExperienceLoader) loader).getException();
            if (ex!=null) {
                CyririoErrorHelper.handleError(this,ex);

            }
            else {
                updateStatsFragmentIfVisible(null, false);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<ProfileExperience> loader) {
        // Restarts with the stored current job id, not the menu selection.
        getSupportLoaderManager().restartLoader(LOADER_EXPERIENCE,
                new BundleBuilder()
                        .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                        .putInt(UserJob.EXTRA_JOB, PreferencesHelper.getCurrentJobId(this))
                        .build(), this);

    }
    //endregion

    @Override
    public void refreshDateRange(DateTime startDate, DateTime endDate) {
        // Keeps the picked range for this and every later loader, then reloads the selected job's
        // experience with Stats shown as loading.
        this.startDate = startDate;
        this.endDate = endDate;

        getSupportLoaderManager().restartLoader(LOADER_EXPERIENCE,
                new BundleBuilder()
                        .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                        .putInt(UserJob.EXTRA_JOB, getSelectedJobId())
                        .build(), this);
        updateStatsFragmentIfVisible(null, true);
    }

    @Override
    public void refreshDateRange() {
        // Clears the range, so the next loaders receive null start and end dates.
        this.startDate = null;
        this.endDate = null;

        getSupportLoaderManager().restartLoader(LOADER_EXPERIENCE,
                new BundleBuilder()
                        .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                        .putInt(UserJob.EXTRA_JOB, getSelectedJobId())
                        .build(), this);
        updateStatsFragmentIfVisible(null ,true);
    }

    /** The job picked in the menu, which another user's profile and manage-team mode don't store. */
    private int getSelectedJobId() {
        // For example, while another user's jobs are still downloading, menuAdapter is null and
        // the stored job id is returned instead.
        if (menuAdapter != null && menuAdapter.getCount() > 0) {
            return menuAdapter.getSelectedItem().jobId;
        }
        return PreferencesHelper.getCurrentJobId(this);
    }

    @Override
    public void onCompanyProfileLoaded(CompanyUserProfile companyProfile) {
        companyUserProfile = companyProfile;
        // menuAdapter is still null while another user's jobs are downloading, and empty for a
        // user with audit jobs only, so the About tab is not updated then. With no selection, the
        // first menu item's job is used.
        if (menuAdapter!=null && menuAdapter.getCount() > 0) {
            int jobId = -1;
            if (menuAdapter.getSelectedItem()==null) {
                jobId = ((WorkMenuItem) menuAdapter.getItem(0)).jobId;
            } else {
                jobId = menuAdapter.getSelectedItem().jobId;
            }

            Bundle extras = new BundleBuilder()
                    .putInt(UserContact.EXTRA_ID, userProfile.getUserId())
                    .putInt(UserJob.EXTRA_JOB, jobId)
                    .putParcelable(UserContact.EXTRA_CONTACT, companyProfile)
                    .build();


            // Same About positions as Tab.getTabIndexInViewPager: 2 normally and 0 in public mode.
            if (!PUBLIC_PROFILE_MODE) {
                tabAdapter.update(2, new TabAdapter.TabInfo(AboutFragment.class, getString(R.string.about), extras));
            } else {
                tabAdapter.update(0, new TabAdapter.TabInfo(AboutFragment.class, getString(R.string.about), extras));
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.profile_main;
    }


    /**
     * The ordinals are the values expected in EXTRA_SELECTED_TAB; getTabIndexInViewPager turns
     * them into pager pages.
     */
    public static enum Tab {
        Stats,
        Awards,
        About;


        public int getTabIndexInViewPager(boolean publicProfileMode) {

            // In public mode Stats has no page, so it falls to 0, which opens the About tab.
            if (publicProfileMode) {
                switch (this) {
                    case About:
                        return 0;
                    case Awards:
                        return 1;
                    default:
                        return 0;
                }
            } else {
                switch (this) {
                    case About:
                        return 2;
                    case Awards:
                        return 1;
                    default:
                        return 0;
                }
            }
        }
    }
}
