/*
 * Shows the "more" screen: the signed-in user's blurred and round portraits, name and experience
 * level, and a column of option rows that open profile, friends, talk, settings or developer
 * screens, or ask to confirm logout. onCreate injects the views, fills them from
 * GlobalUserService, wires the click handling, declares the update types it wants and starts the
 * experience loader for the current calendar month. onResume asks for pending update counts, and
 * onPendingUpdatesReceived shows missed calls and friend requests as badges on the talk and
 * friends rows. The loader callbacks show the level or route the loader's error, and restart the
 * loader whenever it is reset.
 */
package com.cyririo.android.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.DeveloperPreferences;
import com.cyririo.android.R;
import com.cyririo.android.SqlPreferences;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.LogoutRequest;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.profile.model.controller.ExperienceLoader;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.talk.TalkActivity;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class MoreActivity extends AbstractGlobalActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<ProfileExperience> {

    private static final String TAG = MoreActivity.class.getName();
    // Loader id of the experience loader
    private static final int EXPERIENCE_LOADER_ID = 2;
    /**
     * These fields are filled by ButterKnife.inject in onCreate and are null before that call and
     * after the injector's reset.
     */
    @InjectView(R.id.action_bar_title) protected TextView actionBarTitle;
    @InjectView(R.id.user_background_picture) protected ImageView fadeUserPicture;
    @InjectView(R.id.thumbnail_user_picture) protected ImageView userPhotoThumbnail;
    @InjectView(R.id.level_count) protected TextView levelCount;
    @InjectView(R.id.user_name) protected TextView userName;
    @InjectView(R.id.btn_profile) protected Button profileBtn;
    /**
     * The option rows are OptionButtons, so they can show a numeric badge through
     * setNotificationCount.
     */
    @InjectView(R.id.friends) protected OptionButton friendsBtn;
    @InjectView(R.id.talk) protected OptionButton talkBtn;
    @InjectView(R.id.settings) protected OptionButton settingsBtn;
    @InjectView(R.id.help) protected OptionButton help;
    @InjectView(R.id.logout) protected OptionButton logoutBtn;
    @InjectView(R.id.devSqlSettings) protected OptionButton sqlSettings;
    @InjectView(R.id.devSettings) protected OptionButton devSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSimpleCustomActionBar();
        // Must come before populateViews and setOnClickListener, which use the injected fields.
        ButterKnife.inject(this);
        populateViews();
        setOnClickListener();
        // Stores the update types that onResume later reads back through getUpdateTypes.
        this.initializeUpdates();
        // restartLoader drops any existing loader with this id, so each creation loads afresh. The
        // user id and current job id travel in the args bundle that onCreateLoader reads.
        getSupportLoaderManager().restartLoader(EXPERIENCE_LOADER_ID,
                new BundleBuilder()
                        .putInt(UserContact.EXTRA_ID, PreferencesHelper.getUserId(this))
                        .putInt(UserJob.EXTRA_JOB, PreferencesHelper.getCurrentJobId(this))
                        .build(), this);

    }

    private void setOnClickListener() {
        profileBtn.setOnClickListener(this);
        friendsBtn.setOnClickListener(this);
        talkBtn.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);
        help.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        // The logout row hides its arrow.
        logoutBtn.setRightArrowVisibility(View.GONE);
        sqlSettings.setOnClickListener(this);
        devSettings.setOnClickListener(this);
        // The developer rows get click listeners but start out hidden.
        sqlSettings.setVisibility(View.GONE);
        devSettings.setVisibility(View.GONE);
    }

    private void populateViews()
    {
        actionBarTitle.setText(R.string.more_label);
        // get the field to fill from GlobalUserService
        UserContact me = GlobalUserService.getInstance().getMe();
        setOrDownloadPortrait(me.getAmazonPhoto());
        userName.setText(me.getFullName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        more.setSelected(true);
        // Only update types that apply to the user's jobs are requested. The counts come back
        // through onPendingUpdatesReceived.
        requestUpdates(GlobalUserService.filterPendingUpdatesByJobs(this.getUpdateTypes(), GlobalUserService.getInstance().getJobs()));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_more;
    }

    public void setOrDownloadPortrait(String url) {
        // The same photo URL fills two views: a blurred copy for the background and a
        // circle-cropped copy for the thumbnail.
        ProfileService.getInstance().setUserProfilePhotoWithTransformationBlur(url, fadeUserPicture);
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(url, userPhotoThumbnail);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started from this screen, including those opened from onClick, slides in
        // from the right.
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_left);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids not listed here fall through to the base
        // class's onClick.
        switch (v.getId()) {
            case R.id.btn_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.friends:
                startActivity(new Intent(this, FriendsActivity.class));
                break;
            case R.id.talk:
                startActivity(new Intent(this, TalkActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.help:
                // Help has no screen yet and only shows a long toast.
                Toast.makeText(this, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                break;
            case R.id.logout:
                // Skips the dialog while the activity is finishing, so no window is attached to a
                // closing activity.
                if(!isFinishing()) {
                    showConfirmLogoutDialog();
                }
                break;
            case R.id.devSettings:
                startActivity(new Intent(this, DeveloperPreferences.class));
                break;
            case R.id.devSqlSettings:
                startActivity(new Intent(this, SqlPreferences.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void showConfirmLogoutDialog() {
        AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AlertDialogWithoutTitle);
        logoutDialogBuilder.setMessage(R.string.logout_confirmation)
                .setPositiveButton(R.string.logout_confirmation_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button only asks UserService to log out with
                        // LogoutRequest.Send. Any navigation after logout happens outside this
                        // class.
                        UserService.getInstance().logOut(LogoutRequest.Send);
                    }
                })
                .setNegativeButton(R.string.logout_confirmation_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        logoutDialogBuilder.show();
    }

    @Override
    public void initializeUpdates() {
        // Only MissedCalls is declared here. Friend-request counts are still applied whenever the
        // response carries them.
        ArrayList<NewsService.UpdateType> requestTypes = new ArrayList<>();
        requestTypes.add(NewsService.UpdateType.MissedCalls);
        this.setUpdateTypes(requestTypes);
    }

    private void updateNotifications(ArrayList<NewsService.UpdateTypeCount> updates){
        // Only MissedCalls counts change the UI here; every other type is ignored.
        for(NewsService.UpdateTypeCount count : updates) {
            switch (count.getType()) {
                case MissedCalls:
                    talkBtn.setNotificationCount(count.getCount());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Loader<ProfileExperience> onCreateLoader(int id, Bundle args) {
        // Start of the first day of the current month in the default time zone; for any day in
        // March this is 1 March at 00:00.
        DateTime startTimeDate = new DateTime().dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        // Last day of the current month at 23:59:59; in February of a non-leap year this is 28
        // February at 23:59:59.
        DateTime endTimeDate = new DateTime().dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

        // Only EXPERIENCE_LOADER_ID yields a loader; any other id returns null.
        switch (id) {
            case EXPERIENCE_LOADER_ID:
                return new ExperienceLoader(getApplicationContext(),
                    args.getInt(UserContact.EXTRA_ID),
                    args.getInt(UserJob.EXTRA_JOB),
                    startTimeDate,
                    endTimeDate);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<ProfileExperience> loader, ProfileExperience data) {
        // A non-null result shows the current level as plain digits.
        if(data != null) {
            levelCount.setText(String.valueOf(data.getCurrentLevel()));
        }else {
            // The cast holds because this activity only creates ExperienceLoader instances. A
            // stored exception goes to the shared error handler.
            AsyncRequestException exception = ((ExperienceLoader) loader).getException();
            if (exception != null) {
                CyririoErrorHelper.handleError(MoreActivity.this, exception);
            }else {
                // A null result with no exception shows "-" instead of a level.
                levelCount.setText("-");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ProfileExperience> loader) {
        // Unless the activity is finishing, the loader is restarted at once with fresh user and job
        // arguments.
        if (!isFinishing()) {
            getSupportLoaderManager().restartLoader(EXPERIENCE_LOADER_ID,
                    new BundleBuilder()
                            .putInt(UserContact.EXTRA_ID, PreferencesHelper.getUserId(this))
                            .putInt(UserJob.EXTRA_JOB, PreferencesHelper.getCurrentJobId(this))
                            .build(), this);
        }
    }

    @Override
    public void onPendingUpdatesReceived(final ArrayList<NewsService.UpdateTypeCount> response) {
        // The base class handles the response first. Here the missed-calls count is applied to the
        // talk row and the friend-request count to the friends row.
        super.onPendingUpdatesReceived(response);
        updateNotifications(response);
        // OptionButton clamps negative counts to 0 and hides the badge at 0, so a count of zero
        // clears the friends badge.
        for(NewsService.UpdateTypeCount countObject : response) {
            switch (countObject.getType()) {
                case FriendsRequestsCount:
                    friendsBtn.setNotificationCount(countObject.getCount());
                    break;
                default:
                    break;
            }
        }
    }

}
