/*
 * Runs the shared frame of a mission screen. It inflates the subclass layout, takes the current
 * mission from GlobalMissionService, and wires a footer of buttons that each swap a fragment into
 * the mission container. A footer click deselects the previous button, picks a fragment and tag,
 * and passes them to startFragment; some choices depend on whether the stored user id equals the
 * mission's lead id. Incoming activity notifications update footer badges. Pending-notification
 * updates go to the shown fragment when its type is recognised; otherwise the Other badge is
 * recomputed from unread notes plus unrecovered items.
 */
package com.cyririo.android.jobapps.missions;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.cyririo.android.BaseActivity;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherMenuFragment;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherRecoveryFragment;
import com.cyririo.android.jobapps.missions.lead.LeadScorecardFragment;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.profile.view.ScorecardFragment;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.talk.fragments.TalkFragment;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;

import org.json.JSONObject;

public abstract class AbstractBaseActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = AbstractBaseActivity.class.getName();

	/**
	 * Bound in initFooterSection, which calls setOnClickListener on each lookup result, so every
	 * subclass layout must contain all six button IDs.
	 */
	protected MissionFooterButton footerHome;
	protected MissionFooterButton footerRoster;
	protected MissionFooterButton footerTalk;
	protected MissionFooterButton footerScore;
	protected MissionFooterButton footerOther;
	protected MissionFooterButton footerNotes;

	protected static final String FOOTER_BUTTON = "FooterButton";

	protected Mission mission;
	/**
	 * onClick calls setSelected(false) on this before anything else, so it must already hold a
	 * button when the first footer click arrives.
	 */
	protected MissionFooterButton currentSelectedView;
	private OnClickListener leftTitleButtonClickListener;
	private View.OnClickListener rightTitleButtonClickListener;
    private View missionDetails;

	/**
	 * Set together with mCurrentFragment by onClick and the open helpers, then passed to
	 * startFragment as the fragment's tag.
	 */
	private String fragmentTag;
	/**
	 * Last fragment chosen by onClick; onUpdatePendingMissionNotifications inspects its type to
	 * decide who handles badge updates.
	 */
	protected Fragment mCurrentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before initFooterSection and the mission_details lookup, because both search
		// the view tree this call creates.
		setContentView(getLayoutResourceId());
		// Read once here; setMission can replace it later, and the lead checks in onClick and
		// openScorecardFragment use whatever is current.
		mission = GlobalMissionService.getInstance().getCurrentMission();
		initFooterSection();

		// May be null if the layout has no details strip; showMissionDetails and
		// hideMissionDetails check for that.
		missionDetails = findViewById(R.id.mission_details);
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the whole footer, not just single buttons.
	 */
	public void hideLayoutSection() {
		findViewById(R.id.missionFooterLayout).setVisibility(View.GONE);
	}

	/**
	 * The returned layout must hold the footer button IDs, missionFooterLayout and
	 * mission_base_container used throughout this class.
	 */
	protected abstract int getLayoutResourceId();

	
	
	private void initFooterSection() {
		footerHome = (MissionFooterButton) findViewById(R.id.missionHomeButton);
		footerHome.setOnClickListener(this);
		footerTalk = (MissionFooterButton) this.findViewById(R.id.missionTalkButton);
		footerTalk.setOnClickListener(this);
		footerScore = (MissionFooterButton) this.findViewById(R.id.missionScoreButton);
		footerScore.setOnClickListener(this);
		footerOther = (MissionFooterButton) findViewById(R.id.missionOtherButton);
		footerOther.setOnClickListener(this);
		footerRoster = (MissionFooterButton) findViewById(R.id.missionRosterButton);
		// Forced visible whatever visibility the layout declares.
		footerRoster.setVisibility(View.VISIBLE);
		footerRoster.setOnClickListener(this);
		footerNotes = (MissionFooterButton) findViewById(R.id.missionNotesButton);
		footerNotes.setOnClickListener(this);
	}

	public enum FooterButtonType {
		Home, Roster, Talk, Score, Other, Notes
	}

	@Override
	public void onClick(View view) {
		currentSelectedView.setSelected(false);
		// The cast assumes every view using this activity as its click listener is a
		// MissionFooterButton.
		MissionFooterButton buttonClicked = (MissionFooterButton) view;
		buttonClicked.setSelected(true);

		switch (view.getId()) {
			case R.id.missionHomeButton:
			    showMissionDetails();
				mCurrentFragment = new MissionHomeFragment();
                fragmentTag = MissionHomeFragment.class.getName();
				break;
			case R.id.missionRosterButton:
				mCurrentFragment = MissionRosterFragment.getInstance(MissionConstants.ROSTER_SECTION);
                fragmentTag = MissionRosterFragment.class.getName();
				break;
			case R.id.missionTalkButton:
                // Talk is the only tab that hides the details strip and drops the toolbar
                // elevation to zero.
                hideMissionDetails();
				openTalkFragment();
				break;
			case R.id.missionScoreButton:
                showMissionDetails();
				openScorecardFragment();
				break;
			case R.id.missionOtherButton:
                showMissionDetails();
			    // The lead gets the lead menu; for example, if the stored user id equals the
			    // mission's lead id, LeadMissionOtherMenuFragment is shown.
			    if(mission.getLeadId() == PreferencesHelper.getUserId(this)){
					fragmentTag = LeadMissionOtherMenuFragment.class.getName();
			        mCurrentFragment = new LeadMissionOtherMenuFragment();
				} else{
                    fragmentTag = MissionOtherMenuFragment.class.getName();
                    mCurrentFragment = new MissionOtherMenuFragment();
				}
				break;
			case R.id.missionNotesButton:
                showMissionDetails();
				fragmentTag = MissionNotesFragment.class.getName();
				mCurrentFragment = MissionNotesFragment.getInstance(MissionConstants.NOTES);
				break;
			// An unknown id leaves mCurrentFragment and fragmentTag unchanged, so startFragment
			// below receives the previous pair.
			default:
				Log.w(TAG, "Not supported");
		}
		startFragment(mCurrentFragment, fragmentTag);
		// Remembered so that the next click can deselect it.
		currentSelectedView = buttonClicked;
	}

	/**
	 * Only sets the fragment and tag; onClick commits them. Subclasses can override it to show a
	 * different Talk screen.
	 */
	protected void openTalkFragment() {
		mCurrentFragment = new TalkFragment();
		fragmentTag = TalkFragment.class.getName();
        }

	/**
	 * Shows the details strip and gives the toolbar a 4dp elevation. The elevation is set only
	 * when the platform level is newer than KitKat.
	 */
	protected void showMissionDetails() {
		if(missionDetails != null) {
			missionDetails.setVisibility(View.VISIBLE);
		}
		if(mToolbar != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mToolbar.setElevation(getResources().getDimension(R.dimen.elevation_4dp));
		}
	}

	/**
	 * Reverses showMissionDetails: hides the strip and sets the toolbar elevation to zero under
	 * the same platform check.
	 */
	protected void hideMissionDetails() {
		if(missionDetails != null) {
			missionDetails.setVisibility(View.GONE);
		}
		if(mToolbar != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			mToolbar.setElevation(0);
		}
	}

	/**
	 * Skipped while the activity is finishing. commitAllowingStateLoss lets the replace run even
	 * after state has been saved, at the cost that the change may be lost if the activity is
	 * restored.
	 */
	public void startFragment(Fragment paramFragment, String tag) {
		if (!isFinishing()) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mission_base_container, paramFragment, tag)
					.commitAllowingStateLoss();
		}
	}

	private void openScorecardFragment() {
		// Both branches share the ScorecardFragment tag, even though the fragment classes differ.
		fragmentTag = ScorecardFragment.class.getName();
		if(PreferencesHelper.getUserId(this) == mission.getLeadId()){
			mCurrentFragment = new LeadScorecardFragment();
		} else {
			// A non-lead gets an empty scorecard for their own user id and this mission, with
			// overall XP calculated before it is parceled into the arguments along with the
			// EXTRA_FROM_SAS flag.
			MissionScorecardFragment fragment = new MissionScorecardFragment();
			NewScorecard scorecard = new NewScorecard();
			scorecard.setUserId(GlobalUserService.getInstance().getMe().getUserId());
			scorecard.setMissionId(mission.getId());
			scorecard.calculateOverallXp();

			Bundle bundle = new BundleBuilder()
					.putParcelable(NewScorecard.EXTRA_SCORECARD, scorecard)
					.putBoolean(NewScorecard.EXTRA_FROM_SAS, true)
					.build();

			fragment.setArguments(bundle);
			mCurrentFragment = fragment;
		}
	}
	/**
	 * Hook that delegates to handleReceivedNotifications; the result tells the caller whether the
	 * notification was consumed.
	 */
	protected boolean notificationHandler(ActivityNotification notification){
		return handleReceivedNotifications(notification);
	}
	
	/**
	 * Returns true for the three handled types and false for every other type, so callers can pass
	 * unhandled notifications on.
	 */
	protected boolean handleReceivedNotifications(ActivityNotification notification) {

		ActivityType type = notification.type;
		JSONObject aux = notification.jsonData;
		
		
		switch(type){
			case MissionOtherItemAdded:
				// Adds one to the Other badge through addNotificationToButton.
				addNotificationToButton(FooterButtonType.Other);
				break;
			case TeamMissionMemberPositionChanged:
				ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(this, notification);
				break;
			case NoteAdded:
				// The stored unread-note count goes up by one, for example 2 to 3. The Other badge
				// is then rebuilt from notes plus unrecovered items, for example 3 + 1 = 4.
				PreferencesHelper.setUnreadNotes(getApplicationContext(), PreferencesHelper.getUnreadNotes(getApplicationContext())+1);
				refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes, MissionService.OtherPendingNotificationType.OtherItems);
				break;
			default:
				return false;
		}
		
		return true;
	}

	/**
	 * Sums one count per listed type and writes the total to the Other badge. A negative
	 * unrecovered count is clamped to 0, so 3 notes plus -1 items gives 3. A type listed twice is
	 * added twice, and an empty list sets the badge to 0.
	 */
	protected void refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType... otherPendingNotificationTypes){
			int notificationCount = 0;
			for(MissionService.OtherPendingNotificationType type : otherPendingNotificationTypes) {
				int typeCount = 0;
				switch (type) {
					case Notes:
						typeCount = PreferencesHelper.getUnreadNotes(this);
						break;
					case OtherItems:
						typeCount = GlobalMissionService.getInstance().getUnrecoveredItemsCount();
						typeCount = typeCount < 0 ? 0 : typeCount;
						break;
				}
				notificationCount += typeCount;
			}
			setNotificationCount(notificationCount, FooterButtonType.Other);
	}
	
	/**
	 * Looks each button up by ID rather than using the fields. Roster and Notes fall through to
	 * default, so their count reads as 0.
	 */
	public int getNotificationCount(FooterButtonType type) {
		MissionFooterButton button = null;
		int count = 0;
		switch (type) {
			case Home:
				button = (MissionFooterButton) findViewById(R.id.missionHomeButton);
				break;
			case Talk:
				button = (MissionFooterButton) findViewById(R.id.missionTalkButton);
				break;
			case Score:
				button = (MissionFooterButton) findViewById(R.id.missionScoreButton);
				break;
			case Other:
				button = (MissionFooterButton) findViewById(R.id.missionOtherButton);
				break;
			default:
				break;
		}
		if (button != null)
			return button.getNotificationCount();
		return count;
	}
	
	/**
	 * Uses the same ID mapping as getNotificationCount; for Roster and Notes no button is found
	 * and nothing changes.
	 */
	public void setNotificationCount(int count, FooterButtonType type) {
		MissionFooterButton button = null;
		switch (type) {
			case Home:
				button = (MissionFooterButton) findViewById(R.id.missionHomeButton);
				break;
			case Talk:
				button = (MissionFooterButton) findViewById(R.id.missionTalkButton);
				break;
			case Score:
				button = (MissionFooterButton) findViewById(R.id.missionScoreButton);
				break;
			case Other:
				button = (MissionFooterButton) findViewById(R.id.missionOtherButton);
				break;
			default:
				break;
		}
		if (button != null)
			button.setNotificationCount(count);
	}
	
	/**
	 * Reads the badge of the given type and writes that value plus one to the Other badge; for
	 * example, Other showing 4 becomes 5.
	 */
	protected void addNotificationToButton(FooterButtonType type){		
		setNotificationCount(getNotificationCount(type)+1, FooterButtonType.Other);
	}
	
	/**
	 * Does nothing until a footer fragment has been chosen. The first matching branch handles the
	 * update only if that fragment is added. The notes fragment absorbs the update, and any other
	 * case falls back to recomputing the Other badge here.
	 */
	protected void onUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType... otherPendingNotificationTypes) {
		if (mCurrentFragment == null) return;
		
		if(mCurrentFragment.isAdded() && (mCurrentFragment instanceof MissionRosterFragment)){
			((MissionRosterFragment)mCurrentFragment).handleOtherPendingNotifications();
		} else if(mCurrentFragment.isAdded() && (mCurrentFragment instanceof LeadScorecardFragment)){
			((LeadScorecardFragment)mCurrentFragment).handleOtherPendingNotifications();
		} else if(mCurrentFragment.isAdded() && (mCurrentFragment instanceof MissionNotesFragment)){
			// nothing to update while the notes fragment is shown
		} else if(mCurrentFragment.isAdded() && (mCurrentFragment instanceof MissionOtherItemsFragment)){
			((MissionOtherItemsFragment)mCurrentFragment).handleUpdatePendingMissionNotifications();
		} else if(mCurrentFragment.isAdded() && (mCurrentFragment instanceof LeadMissionOtherRecoveryFragment)){
			((LeadMissionOtherRecoveryFragment)mCurrentFragment).handleUpdatePendingMissionNotifications(otherPendingNotificationTypes);
		} else {
			updatePendingMissionNotifications(otherPendingNotificationTypes);

		}		
	}

	
	/**
	 * Recomputes the Other badge from both sources whatever types are passed. For example, 2
	 * unrecovered items and 1 unread note gives 3, and a negative item count counts as 0.
	 */
	public void updatePendingMissionNotifications(MissionService.OtherPendingNotificationType... otherPendingNotificationTypes) {
		int otherItemsCount = GlobalMissionService.getInstance()
				.getUnrecoveredItemsCount();
		otherItemsCount = otherItemsCount < 0 ? 0 : otherItemsCount;
		setNotificationCount(otherItemsCount + PreferencesHelper.getUnreadNotes(this), FooterButtonType.Other);
	}

	// Left title button click action
	protected abstract void LeftTitleButtonAction();
	
	// Right title button click action
	protected abstract void RightTitleButtonAction();

	/**
	 * Wraps the abstract LeftTitleButtonAction in a listener kept in a field, so the subclass
	 * decides what a tap does.
	 */
	public void setLeftTitleButton(View leftButton) {
		leftTitleButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				LeftTitleButtonAction();
			}
		};
		leftButton.setOnClickListener(leftTitleButtonClickListener);
	}

	/**
	 * Works the same way as setLeftTitleButton, but routes taps to RightTitleButtonAction.
	 */
	protected void setRightTitleButton(View rightButton) {
		rightTitleButtonClickListener = new OnClickListener() {
			public void onClick(View v) {
				RightTitleButtonAction();
			}
		};
		rightButton.setOnClickListener(rightTitleButtonClickListener);
	}

	public Mission getMission() {
		return mission;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}

	
	
}
