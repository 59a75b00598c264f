/*
 * Base activity for screens that share a five-button bottom bar. onCreate sets the subclass
 * layout, registers for notifications and EventBus, and may start lock pattern creation. It then
 * builds the update-type lists, registers the pending counts, and binds the bar. Badge counts
 * arrive three ways: pending counts through updateNotifications, live notifications that add one
 * or re-request work counts, and channel events that recompute the unread total. A bar tap opens
 * the matching screen and finishes this one, unless that screen is already current. updateTypes
 * and workUpdateTypes must exist before any notification or background callback reads them.
 */
package com.cyririo.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.bulletins.BulletinsActivity;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelActivity;
import com.cyririo.android.channels.view.DisableChannelsActivity;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.inbox.InboxActivity;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.newsfeed.redesign.NewsfeedRedesignActivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractGlobalActivity extends NotificationActionBarActivity implements View.OnClickListener {

    private static final String TAG = AbstractGlobalActivity.class.getName();

    /**
     * Every update type the bar may show. initializeUpdates rebuilds it in onCreate and on each
     * resume with loaded jobs, and it is passed with the user's jobs to filterPendingUpdatesByJobs
     * before registering or requesting.
     */
    private ArrayList<NewsService.UpdateType> updateTypes;

    /**
     * The work-related subset. It is requested alone when a mission or team change makes only the
     * work badge stale.
     */
    private ArrayList<NewsService.UpdateType> workUpdateTypes;

    /**
     * The five bar buttons stay null until initGlobalBottomBarSection runs the generated injector.
     */
    @InjectView(R.id.newsfeed)
    protected GlobalBottomNavigationButton newsFeed;

    @InjectView(R.id.work)
    protected GlobalBottomNavigationButton work;

    @InjectView(R.id.messages)
    protected GlobalBottomNavigationButton messages;

    @InjectView(R.id.bulletins)
    protected GlobalBottomNavigationButton bulletins;

    @InjectView(R.id.more)
    public GlobalBottomNavigationButton more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        registerForNotifications();

        // When the intent carries EXTRA_NO_LOCK_PATTERN as true, a pattern-creation screen is
        // started. Its result comes back in onActivityResult with request code 1.
        boolean needToCreatePattern = getIntent().getBooleanExtra(LoginActivity.EXTRA_NO_LOCK_PATTERN, false);
        if (needToCreatePattern) {
            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);
            intent.putExtra(LockPatternActivity._Theme, android.R.style.Theme_Dialog);
            intent.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);

            // Result request code 1, saved in onActivityResult.
            startActivityForResult(intent, 1);
        }

        initializeUpdates();

        // getJobs may still be null here. onResume handles that case by loading the jobs, and
        // onBackgroundOperationComplete re-requests once GetUserJobs finishes.
        List<NewsService.UpdateType> pendingUpdates = GlobalUserService.filterPendingUpdatesByJobs(updateTypes, GlobalUserService.getInstance().getJobs());
        registerForUpdates(pendingUpdates);

        // Schedules the DeleteErrorSyncEvents alarm each time a bar screen is created.
        WakeServiceController.setAlarm(getApplicationContext(), WakeServiceController.Operation.DeleteErrorSyncEvents);

        // This must come after setContentView, because injection looks the buttons up in the
        // content view. onResume uses newsFeed and messages, so the buttons must be bound before
        // it runs.
        initGlobalBottomBarSection();
    }

    /**
     * Initializes the components for the global bottom bar section and sets the listeners.
     */
    protected void initGlobalBottomBarSection() {
        // Without this every button field stays null and the listener calls below fail.
        ButterKnife.inject(this);
        newsFeed.setOnClickListener(this);
        work.setOnClickListener(this);
        messages.setOnClickListener(this);
        bulletins.setOnClickListener(this);
        more.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no jobs loaded, or when the intent reports WorkActivity.NO_JOBS, the news feed is
        // selected and system data is reloaded. Otherwise the pending counts are refreshed.
        if (GlobalUserService.getInstance().getJobs() == null || WorkActivity.NO_JOBS.equalsIgnoreCase(getIntent().getStringExtra(WorkActivity.EXTRA_ERROR_DATA))) {
            // This goes through onClick, which compares against the current activity stored by an
            // earlier resume, because this one registers itself only at the end of onResume. If
            // that screen is not a NewsfeedRedesignActivity, the feed is started and this screen
            // is finished.
            newsFeed.performClick();

            // load all relevant system data
            GlobalUserService.getInstance().loadAirports(null, LoadingSource.ServerWithDbFallback);
            GlobalUserService.getInstance().loadUserJobs(new GlobalUserService.OnLoadListener() {
                @Override
                public void onLoadResult(Boolean success) {
                    // Only a failed job load is reported to the user; a successful one is silent.
                    if (!success)
                        Toast.makeText(getApplicationContext(), "Failed to download the job data", Toast.LENGTH_SHORT).show();
                }
            }, LoadingSource.ServerWithDbFallback);

            GlobalUserService.getInstance().loadFavoriteAirlines(LoadingSource.Prefs);

            ConfigurationServiceRetrofit.getInstance().loadAppearanceSettings();
            CompanyServiceRetrofit.getInstance().loadJobDetails();

        } else {
            if (GlobalUserService.getInstance().getJobs() != null) {
                // clear a pending profile photo refresh request
                if (GlobalUserService.getInstance().shouldRefreshProfilePhoto())
                    GlobalUserService.getInstance().setShouldRefreshProfilePhoto(false);

                // Rebuilding the lists before filtering means each resume starts from the full
                // set, even if setUpdateTypes replaced the list.
                initializeUpdates();
                List<NewsService.UpdateType> pendingUpdates = GlobalUserService.filterPendingUpdatesByJobs(updateTypes, GlobalUserService.getInstance().getJobs());
                requestUpdates(pendingUpdates);

                NewsService.getInstance().getNotViewedAwardsCount(GlobalUserService.getInstance().getMe().getUserId(), Integer.MIN_VALUE);
            }
        }

        // Registers this screen as current, so a later tap on its own button in onClick keeps the
        // button pressed instead of reopening the screen.
        CyriRioApplication.getInstance().setCurrentActivity(this);
        // With channels enabled, the messages badge shows the summed unread count of the cached
        // channels and replaces any value set above.
        if (PreferencesHelper.isChannelEnabled(this)) {
            messages.setNotificationCount(getTotalUnreadCount());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the dialog shows, so the notice appears once per change. The
        // dialog cannot be cancelled, and its OK opens the work screen through the bar's click
        // path.
        if (PreferencesHelper.getTeamPositionChanged(this)) {
            PreferencesHelper.setTeamPositionChanged(this, false);
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.mission_team_position_changed_dialog))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            work.performClick();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the EventBus registration in registerForNotifications. Without it the bus would
        // keep delivering onEvent calls to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Maps the tapped bar button to its screen. For messages, ChannelServer.disableChannels is
     * checked first, then the channel preference, and the inbox is the fallback.
     */
    @Override
    public void onClick(View v) {
        Class<?> activityClass;

        switch (v.getId()) {
            case R.id.newsfeed:
                activityClass = NewsfeedRedesignActivity.class;
                break;
            case R.id.work:
                activityClass = WorkActivity.class;
                break;
            case R.id.messages:
                if (ChannelServer.disableChannels)
                    activityClass = DisableChannelsActivity.class;
                else if (PreferencesHelper.isChannelEnabled(this))
                    activityClass = ChannelActivity.class;
                else
                    activityClass = InboxActivity.class;
                break;
            case R.id.bulletins:
                activityClass = BulletinsActivity.class;
                break;
            case R.id.more:
                activityClass = MoreActivity.class;
                break;
            default:
                Log.e(TAG, "Not supported");
                activityClass = null;
                break;
        }

        // A new screen starts only when the target class name differs, ignoring case, from the
        // current activity's class. finish removes this screen, so bar screens replace each other
        // instead of stacking. Example: tapping work while WorkActivity is current only keeps the
        // button pressed.
        if (activityClass != null &&
                (CyriRioApplication.getInstance().getCurrentActivity() == null || !CyriRioApplication.getInstance().getCurrentActivity().getClass().getName().equalsIgnoreCase(activityClass.getName()))) {
            Intent intent = new Intent(this, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Reached for the screen already shown or for an unknown id; the tapped view is only
            // marked pressed.
            v.setPressed(true);
        }
    }

    /**
     * Saves the pattern created for a user who had none (request 1 from onCreate), as Settings does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, another request code, or data without a pattern is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.hasExtra(LockPatternActivity._Pattern)) {
            Bundle bundle = new Bundle();
            bundle.putString(LockPatternActivity._Pattern, data.getStringExtra(LockPatternActivity._Pattern));
            // The pattern string goes to BackgroundOperationService in a bundle as a
            // SetLockPattern operation.
            startService(BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.SetLockPattern, bundle, true));
        }
    }

    @Override
    public void onPendingUpdatesReceived(ArrayList<NewsService.UpdateTypeCount> updateCounts) {
        super.onPendingUpdatesReceived(updateCounts);

        // Runs after the base class has handled the counts.
        updateNotifications(updateCounts);
    }

    /**
     * Only GetUserJobs is acted on. Once jobs exist, the full list is filtered against them and
     * requested again, because the filter in onCreate may have run with no jobs. A missing type
     * extra or any other type is ignored.
     */
    @Override
    public void onBackgroundOperationComplete(Bundle data) {
        BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType) data.get(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        if (type == null) {
            return;
        }

        switch (type) {
            case GetUserJobs:
                List<NewsService.UpdateType> registrationList = GlobalUserService.filterPendingUpdatesByJobs(updateTypes, GlobalUserService.getInstance().getJobs());
                requestUpdates(registrationList);
                break;
            default:
                break;
        }
    }

    /**
     * Most live notifications add one to a badge without a server call. Mission and team events
     * instead re-request the work counts, because their effect on the work badge depends on server
     * state.
     */
    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);

        switch (notification.type) {
            case NewsAdded:
                newsFeed.incrementCount();
                break;
            case NewsCommentAdded:
                newsFeed.incrementCount();
                break;
            case BulletinPosted:
                bulletins.incrementCount();
                break;
            case MessageReceived:
                messages.incrementCount();
                break;
            case FriendRequestReceived:
                more.incrementCount();
                break;
            case MissionCreated:
                // Counts only when the job id is positive and NewMissionsCount is in the list. A
                // notification that should not reach the current team stops here.
                int jobId = notification.getJobIdFromMetadata();
                if (jobId > 0 && updateTypes.contains(NewsService.UpdateType.NewMissionsCount)) {
                    if (!notification.shouldNotifyCurrentTeam(this)) {
                        return;
                    }

                    // A mission created by this user is not counted locally; the work counts are
                    // re-requested instead. Example: a sender id of 42 with a stored user id of 42
                    // takes the else branch.
                    if (notification.getSenderId() != PreferencesHelper.getUserId(this)) {
                        incrementCount(NewsService.UpdateType.NewMissionsCount, jobId);
                    } else { // in this case we need to force the load of the missions and associate the next count to this job
                        requestUpdates(workUpdateTypes);
                    }
                }
                break;
            case MissionStatusChanged:
                if (updateTypes.contains(NewsService.UpdateType.NewMissionsCount)) {
                    requestUpdates(workUpdateTypes);
                }
                break;
            case AuditStatusChanged:
                requestUpdatesFromCache();
                break;
            case TeamMemberAdded:
            case TeamMemberRemoved:
                if (updateTypes.contains(NewsService.UpdateType.NewMissionsCount)) {
                    // refresh the work notifications only when the current user is the one
                    // added to or removed from a team that has pending missions
                    if (notification.jsonData != null && notification.jsonData.has(NotificationConstants.METADATA)) {
                        try {
                            JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
                            // Both conditions must hold. optInt returns 0 when the entity id is
                            // missing, so such a notification matches only a stored user id of 0.
                            if (notification.jsonData.optInt(NotificationConstants.ENTITY_ID) == PreferencesHelper.getUserId(getApplicationContext()) && metadata.optBoolean(NotificationConstants.HAS_PENDING_MISSIONS)) {
                                requestUpdates(workUpdateTypes);
                            }
                        } catch (JSONException e) {
                            // A malformed metadata object is logged and the notification otherwise
                            // ignored.
                            CyririoErrorHelper.logException(e);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * onCreate sets this layout as the content view, so it must contain the five bar ids the
     * injector requires.
     */
    public abstract int getLayoutId();

    /**
     * Recreates both lists on each call and discards any list set through setUpdateTypes.
     * workUpdateTypes repeats three of the eleven entries of updateTypes.
     */
    public void initializeUpdates() {
        updateTypes = new ArrayList<>();
        updateTypes.add(NewsService.UpdateType.NewMessagesCount);
        updateTypes.add(NewsService.UpdateType.NewBulletinsCount);
        updateTypes.add(NewsService.UpdateType.NewMissionsCount);
        updateTypes.add(NewsService.UpdateType.NewProfileCount);
        updateTypes.add(NewsService.UpdateType.NewAwardsCount);
        updateTypes.add(NewsService.UpdateType.NewCertificationsCount);
        updateTypes.add(NewsService.UpdateType.NewSpringshotsCount);
        updateTypes.add(NewsService.UpdateType.NewMissionsForAudit);
        updateTypes.add(NewsService.UpdateType.NewHomeNewsCount);
        updateTypes.add(NewsService.UpdateType.FriendsRequestsCount);
        updateTypes.add(NewsService.UpdateType.PlaceholderCount);

        workUpdateTypes = new ArrayList<>();
        workUpdateTypes.add(NewsService.UpdateType.NewMissionsCount);
        workUpdateTypes.add(NewsService.UpdateType.NewMissionsForAudit);
        workUpdateTypes.add(NewsService.UpdateType.PlaceholderCount);
    }

    /**
     * All seven types are registered with false. The isRegistered check matters because EventBus
     * throws when the same subscriber registers twice.
     */
    private void registerForNotifications() {
        registerNotification(ActivityType.MissionStatusChanged, false);
        registerNotification(ActivityType.MessageReceived, false);
        registerNotification(ActivityType.FriendRequestReceived, false);
        registerNotification(ActivityType.NewsAdded, false);
        registerNotification(ActivityType.NewsCommentAdded, false);
        registerNotification(ActivityType.BulletinPosted, false);
        registerNotification(ActivityType.AwardEarned, false);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public ArrayList<NewsService.UpdateType> getUpdateTypes() {
        return updateTypes;
    }

    /**
     * A list set here lasts only until the next initializeUpdates, which runs in onCreate and on
     * each resume with loaded jobs.
     */
    public void setUpdateTypes(ArrayList<NewsService.UpdateType> updateTypes) {
        this.updateTypes = updateTypes;
    }

    /**
     * Walks the counts once. Most types set their own badge, while NewMissionsCount and
     * NewMissionsForAudit are summed into the work badge, which changes only if one of them
     * arrived. Example: 3 and 2 show 5 on work. A positive PlaceholderCount then shows the work
     * asterisk, which hides that number; otherwise the asterisk is hidden.
     */
    private void updateNotifications(ArrayList<NewsService.UpdateTypeCount> updateCounts) {
        boolean missionsPosted = false;
        int missionsTotal = 0;
        boolean placeholderCountFound = false;
        for (NewsService.UpdateTypeCount c : updateCounts) {
            switch (c.getType()) {
                case NewMessagesCount:
                    // With channels enabled, the server's message count is ignored in favour of
                    // the channel unread total.
                    int unreadCount = (PreferencesHelper.isChannelEnabled(this))
                            ? getTotalUnreadCount() : c.getCount();
                    messages.setNotificationCount(unreadCount);
                    break;
                case NewBulletinsCount:
                    bulletins.setNotificationCount(c.getCount());
                    break;
                case NewMissionsCount:
                    missionsPosted = true;
                    missionsTotal += c.getCount();
                    break;
                // These types have no badge on this bar and are skipped.
                case NewProfileCount:
                    break;
                case NewAwardsCount:
                    break;
                case NewCertificationsCount:
                    break;
                case NewSpringshotsCount:
                    break;
                case NewMissionsForAudit:
                    missionsPosted = true;
                    missionsTotal += c.getCount();
                    break;
                case NewHomeNewsCount:
                    newsFeed.setNotificationCount(c.getCount());
                    break;
                case FriendsRequestsCount:
                    more.setNotificationCount(c.getCount());
                    break;
                case PlaceholderCount:
                    if (c.getCount() > 0) {
                        placeholderCountFound = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (missionsPosted) {
            work.setNotificationCount(missionsTotal);
        }

        if (placeholderCountFound) {
            work.showNotificationAsterisk();
        } else {
            work.hideNotificationAsterisk();
        }
    }

    /**
     * Sums the unread counts of ChannelServer's cached channels and returns 0 when no list is
     * cached. Example: channels with 2, 0 and 5 unread give 7.
     */
    private int getTotalUnreadCount() {
        int total = 0;
        List<Channel> channels = ChannelServer.getInstance().getChannels();
        if (channels == null || channels == null) {
            return total;
        }

        for (Channel channel : channels) {
            total += channel.getUnreadCount();
        }
        return total;
    }

    /**
     * Touches a view, so callers on other threads post it with runOnUiThread.
     */
    public void setMessages() {
        int total = getTotalUnreadCount();
        messages.setNotificationCount(total);
    }

    /**
     * EventBus delivers onEvent on the posting thread, so the badge update is posted to the UI
     * thread. A failed event leaves the badge unchanged.
     */
    public void onEvent(final ChannelServer.ChannelsEvent event) {
        if (event.isSuccess()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMessages();
                }
            });
        }
    }

    /**
     * A new post only triggers a channel reload, and only when a MatterMost user is signed in; the
     * badge itself is not changed here.
     */
    public void onEvent(MatterMostServer.NewPostEvent event) {
        if (event.isSuccess()) {
            if (MatterMostServer.getInstance().getUser() != null) {
                ChannelServer.getInstance().getUserChannelsFromServer();
            }
        }
    }

    /**
     * A deleted post recomputes the badge from the cached channels without a server reload.
     */
    public void onEvent(MatterMostServer.DeletePostEvent event) {
        if (event.isSuccess()) {
            if (MatterMostServer.getInstance().getUser() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessages();
                    }
                });
            }
        }
    }
}
