/*
 * Builds the mission's "other" menu: a fixed notes button plus one button per other class of the
 * current mission, except classes with bag tag reporting. A click on a class button either opens
 * boarding pass scanning or shows that class's items fragment. All screen changes replace the
 * content of mission_base_container. The fragment is registered with EventBus only between
 * onResume and onPause, where a PAUSE event triggers the activity's home footer. The notes badge
 * is read from the stored unread count.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cyririo.android.R;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItemBaseFragment;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

public class MissionOtherMenuFragment extends MissionOtherItemBaseFragment
{
    //~ Static fields/initializers ---------------------------------------------

    private  static final String TAG=MissionOtherMenuFragment.class.getName();

    //~ Instance fields --------------------------------------------------------

    protected View                     rootView;
    /**
     * Set in onAttach, which runs before onCreateView, so initButtons can already use it.
     */
    protected AbstractBaseActivity                 mActivity;
    protected LinearLayout missionOtherClasses;
    protected MissionOtherListItem notes;

    //~ Methods ----------------------------------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.
                inflate(R.layout.mission_other_layout, container, false);

        initButtons();

        // The window resizes for the soft keyboard and asks for the keyboard to be shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

	// Registration here is paired with unregister in onPause, so events reach onEventMainThread
	// only while the fragment is resumed.
	EventBus.getDefault().register(this);

	if(mActivity instanceof MissionArrive || mActivity instanceof MissionTimeActivity){
	    this.mActivity.findViewById(R.id.missionsButton).setVisibility(View.VISIBLE);
	}else{
	    this.mActivity.findViewById(R.id.missionsButton).setVisibility(View.GONE);
	}

	// The notes badge is refreshed on every resume from the unread count stored in preferences.
	this.notes.setNotificationCount(PreferencesHelper.getUnreadNotes(this.mActivity.getApplicationContext()), getString(R.string.unread_notes_label));
    }
    
    private MissionOtherListItem createMissionOtherItem (int id,
                 int categoryId,
                 String buttonLabel,
                 String buttonImageUrl,
                 String categoryRefCode,
                 int reportingPhoto,
		 int reportingWorkObjectItemType,
		 int reportingBagTag,
		 int reportingBoardingPass) {
        MissionOtherListItem otherClassItem = new MissionOtherListItem(getActivity());
	// The view id is the class's position in the mission's full list, skipped classes included.
	// With class 0 excluded and class 1 shown, the single button gets id 1.
	otherClassItem.setId(id);
	otherClassItem.setTag(categoryId);
	otherClassItem.setItemCategoryId(categoryId);
	otherClassItem.setItemCategoryRef(categoryRefCode);
        otherClassItem.setButtonPicture(buttonImageUrl);
	otherClassItem.setItemCategory(buttonLabel);
	otherClassItem.setVisibility(View.VISIBLE);
	otherClassItem.getCategoryFeatureSet().setHasReportingPhoto(reportingPhoto);
	otherClassItem.getCategoryFeatureSet().setHasReportingWorkObjectItemType(reportingWorkObjectItemType);
	otherClassItem.getCategoryFeatureSet().sethasReportingBagTag(reportingBagTag);
	otherClassItem.getCategoryFeatureSet().setHasReportingBoardingPass(reportingBoardingPass);
	otherClassItem.getLabelText().setText(buttonLabel);
	otherClassItem.setPadding(0, 0, 0, 10);
	otherClassItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
		    MissionOtherListItem missionOtherClassItem = (MissionOtherListItem)v;
		    // The clicked view is the item itself, so the cast gives back its category data.
		    startMissionOtherFragment(missionOtherClassItem);
		}});
	return otherClassItem;
    }

    protected void startMissionOtherFragment(MissionOtherListItem missionOtherClassItem){
	// A positive boarding pass flag opens the scanning activity with the category id instead of
	// the items fragment.
	if(missionOtherClassItem.getCategoryFeatureSet().hasReportingBoardingPass() > 0){
	    openScanBoardingActivity(rootView, missionOtherClassItem.getItemCategoryId());
	}else{
	    startFragment(MissionOtherItemsFragment.getInstance(missionOtherClassItem.getItemCategoryId(), missionOtherClassItem.getItemCategoryRef())
			  , MissionOtherItemsFragment.class.getName());
	}
    }

    private void addMissionOtherClasses () {
	// Existing buttons are removed first, so repeated calls do not duplicate them.
	missionOtherClasses.removeAllViews();
	MissionOtherClass missionOtherClass;
	Mission mission=GlobalMissionService.getInstance().getCurrentMission();
	
	if(mission != null && mission.getMissionOtherClasses() != null){
	    for (int i = 0; i<mission.getMissionOtherClasses().size(); i++) {
		// Only classes whose bag tag flag is 0 become buttons, so the bag tag value passed on is
		// always 0.
		if (mission.getMissionOtherClasses().get(i).hasReportingBagTag() == 0) {
		    missionOtherClass=mission.getMissionOtherClasses().get(i);
		    missionOtherClasses.addView(
						createMissionOtherItem(i,
								       missionOtherClass.getId(),
								       missionOtherClass.getName(), 
								       missionOtherClass.getButtonImageUrl(),
								       missionOtherClass.getRefCode(),
								       missionOtherClass.hasReportingPhoto(),
								       missionOtherClass.hasReportingWorkObjectItemType(),
								       missionOtherClass.hasReportingBagTag(),
								       missionOtherClass.hasReportingBoardingPass()));
		}
	    }
	}
    }

    protected void initButtons () {
        missionOtherClasses=(LinearLayout) rootView.findViewById(R.id.mission_other_items);
        notes      =(MissionOtherListItem) rootView.findViewById(R.id.missionOtherNotesButton);
        
	notes.setItemCategory("MissionNotes");
        notes.setLargeButtonResource(R.drawable.mission_other_notes_big_photo);

        notes.setOnClickListener(new View.OnClickListener() { 
            public void onClick (View v) { 
		// The notes screen is opened with the NOTES screen type.
		startFragment(MissionNotesFragment.getInstance(MissionConstants.NOTES)
			      , MissionNotesFragment.class.getName()); 
            }
        });
        
	notes.setNotificationCount(PreferencesHelper.getUnreadNotes(this.mActivity.getApplicationContext()), getString(R.string.unread_notes_label));

	addMissionOtherClasses();
    }

    protected void startFragment(Fragment fragment, String fragmentTag){
	FragmentManager fm=getFragmentManager();
	FragmentTransaction ft=fm.beginTransaction();
	// Replaces the container's current fragment under the given tag; the transaction is not added
	// to the back stack.
	ft.replace(R.id.mission_base_container, fragment, fragmentTag);
	ft.commit();
    }

    protected boolean notificationHandler (ActivityNotification notification) {
        switch (notification.type) {
            case NoteAdded:
		// For new notes, the activity's handler runs first, the badge is then re-read from
		// preferences, and false is returned. Every other type returns the activity's result.
		mActivity.handleReceivedNotifications(notification);
                notes.setNotificationCount(PreferencesHelper.getUnreadNotes(this.mActivity.getApplicationContext()), getString(R.string.unread_notes_label));
		return false;

            default:
		return mActivity.handleReceivedNotifications(notification);
        }
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
	// As with the notes fragment, any host that is not MissionArrive must be a MissionBaseActivity
	// or the cast throws.
	if(activity instanceof MissionArrive){
	    this.mActivity = (MissionArrive) activity;
	}else{
	    this.mActivity =(MissionBaseActivity)activity;
	}	
    }

    /**
     * EventBus delivers this on the main thread; only PAUSE has an action, and every other status
     * is logged as a warning.
     */
    public void onEventMainThread (MissionStatusEvent event){
	switch(event) {
	case PAUSE:{
	    pauseMission();
	    break;
	}
	default:
	    Log.w(TAG, "Illegal argument");
	    break;
	}
    }

    protected void pauseMission(){
	// Pausing is done by simulating a click on the activity's home footer.
	mActivity.footerHome.performClick();
    }

    @Override
    public void onPause() {
	super.onPause();
	EventBus.getDefault().unregister(this);
    }

}
