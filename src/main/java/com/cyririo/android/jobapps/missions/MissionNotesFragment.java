/*
 * Shows the current mission's notes in a list backed by EndlessNoteAdapter and sends new notes
 * through BackgroundOperationService. A sent note is added to the list at once under a temporary
 * id; the ResultReceiver built in onCreateView later keeps it or removes it. Pushed NoteAdded
 * notifications create, replace or remove notes in the same adapter. The lifecycle methods keep
 * the unread count and the read date in preferences. onAttach must run before onCreateView,
 * because every step uses mActivity.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.controller.EndlessNoteAdapter;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionNotesFragment extends NotifiedFragment {
    //~ Static fields/initializers ---------------------------------------------

    @SuppressWarnings("unused")
    private static final String TAG = MissionNotesFragment.class.getName();

    //~ Instance fields --------------------------------------------------------

    
    private Button   sendNote;
    private EditText noteInput;
    private ImageView leftButton;
    private ListView     notesList;
    private Mission      mission;
    private EndlessNoteAdapter adapter;
    private ResultReceiver     resultReceiver;
    private AbstractBaseActivity mActivity;
    private LoadingAnimationUtil animationUtil;
    /**
     * Temporary id of the most recently sent note; on a failed send, the error branch of the
     * receiver removes the list entry with this id.
     */
    private int pendingNoteId;

    //~ Methods ----------------------------------------------------------------

    public static MissionNotesFragment getInstance(String screenType){
	MissionNotesFragment missionNotesFragment= new MissionNotesFragment();
	Bundle arguments= new Bundle();
	arguments.putString(MissionConstants.TYPE, screenType);
	missionNotesFragment.setArguments(arguments);
	return missionNotesFragment;
    }
    
    @Override
    public View onCreateView (final LayoutInflater inflater, ViewGroup parent, final Bundle savedInstanceState) {
        final View view;
	
        view = inflater.inflate(R.layout.mission_notes, parent, false);

	// Finishes the host activity when the global mission service reports the current mission as
	// finished.
	if (GlobalMissionService.getInstance().isFinished()) {
	    mActivity.finish();
	}

        initViews(view);

        mission= GlobalMissionService.getInstance().getCurrentMission();

        adapter= new EndlessNoteAdapter(mActivity);
        
        // animationUtil wraps both the loading view and the notes list, and it is registered here
        // as the adapter's empty listener.
        adapter.setOnEmptyAdapterListener(animationUtil);
        adapter.setMissionId(mission.getId());
        
        notesList.setAdapter(adapter);
        animationUtil.startLoading();

	// The button is looked up in the host activity's layout, not in this fragment's view, so the
	// host must contain missionsButton. A click is forwarded to the activity's
	// currentSelectedView.
	leftButton = (ImageView) mActivity.findViewById(R.id.missionsButton);
	leftButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                mActivity.currentSelectedView.performClick();
            } 
	}); 
	
	// The Handler is created on the thread running onCreateView, which is the main thread, so
	// onReceiveResult may touch views. This receiver must exist before sendNote puts it into the
	// service extras.
	this.resultReceiver= new ResultReceiver( new Handler()) {
		@Override
		protected void onReceiveResult (int resultCode, Bundle resultData) {		
		    // Re-enabled for every result code, which undoes the disable at the end of sendNote.
		    sendNote.setEnabled(true);

		    switch (resultCode) {
			// Code 2 also takes the unsent note back out of the list and shows an error toast;
			// codes other than 1 and 2 only re-enable the button.
			case BackgroundOperationService.RESULT_OK:
			    resultData.getInt(BackgroundOperationService.EXTRA_RESULT);

			    adapter.notifyDataSetChanged();

			break;
			case BackgroundOperationService.RESULT_ERROR:
			    adapter.removeWhich(pendingNoteId);
			    // When removing the failed note empties the list, the adapter is told so that the
			    // empty state is shown.
			    if (adapter.getCount() == 0) {
				adapter.onEmpty();
			    }
			    adapter.notifyDataSetChanged();
			    Toast.makeText(mActivity.getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
			break;
		    }
		}
	    };
	
        return view;
    }

    public void onStart () {
        super.onStart();
	// Entering the screen clears the unread note count and asks the activity to refresh its
	// pending notifications for other items and notes.
	PreferencesHelper.setUnreadNotes(mActivity.getApplicationContext(), 0);

	mActivity.refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType.OtherItems, MissionService.OtherPendingNotificationType.Notes);
    }

    public void onResume () {
        super.onResume();
	// Records the current time, converted to GMT, as the moment the notes were last read.
	PreferencesHelper.setNotesReadDate(mActivity.getApplicationContext(), JsonDateHelper.parseDateToGMT(new Date()));
	leftButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
	// Only MissionArrive is checked; any other activity is cast to MissionBaseActivity, and an
	// activity of neither type throws ClassCastException here.
	if(activity instanceof MissionArrive){
	    this.mActivity = (MissionArrive)activity;
	}else{
	    this.mActivity =(MissionBaseActivity)activity;
	}
	
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerNotification(ActivityType.NoteAdded,false);
    }

    private void initViews (View view) {
        this.noteInput   =(EditText) view.findViewById(R.id.noteInput);
        this.sendNote    =(Button) view.findViewById(R.id.sendNoteButton);
        this.notesList   =(ListView) view.findViewById(R.id.notesList);
        LoadingInfoView loadingView=(LoadingInfoView)view.findViewById(R.id.loadingInfoView);
        this.animationUtil=new LoadingAnimationUtil(loadingView,notesList);
        
        sendNote.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // An empty input is ignored, so sendNote only runs when there is text to send.
                if (noteInput.length() > 0) {
                    sendNote();
                }
            }
        });
    }

    protected boolean notificationHandler (ActivityNotification notification) {
        switch (notification.type) {
            case NoteAdded:
                try {
                    // The entity id becomes the note's id; the Edited case replaces by it and the
                    // Deleted case removes by it. The sender id and name build the note's owner.
                    int     noteOwnerId  =notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
                    UserContact noteOwner   =new UserContact(notification.jsonData.getInt(NotificationConstants.SENDER_ID),
                                                             notification.jsonData.getString(NotificationConstants.SENDER_FIRST_NAME), 
							     notification.jsonData.getString(NotificationConstants.SENDER_LAST_NAME));
                    JSONObject metadata     =notification.jsonData.getJSONObject(NotificationConstants.METADATA);

                    String      operation   =metadata.getString(NotificationConstants.OPERATION);

		    // The operation is compared without regard to case. Any other operation leaves the
		    // adapter unchanged, but the read date is still stamped and the adapter is still
		    // notified.
		    if ("Created".equalsIgnoreCase(operation)) {
			// Html.fromHtml turns the comment's markup into plain text. The note's date is the
			// local time it was received, not a time carried by the notification.
			String note= Html.fromHtml(metadata.getString(NotificationConstants.COMMENT)).toString();
			Note newNote= new Note(noteOwnerId, note, new Date(), noteOwner);
			adapter.add(newNote);
			adapter.onNotEmpty();
		    }
		    else if ("Edited".equalsIgnoreCase(operation)) {
			String note= Html.fromHtml(metadata.getString(NotificationConstants.COMMENT)).toString();
			Note newNote= new Note(noteOwnerId, note, new Date(), noteOwner);
			adapter.replace(newNote);
			adapter.onNotEmpty();
		    }
		    else if ("Deleted".equalsIgnoreCase(operation)) {
			adapter.removeWhich(noteOwnerId);
			if(adapter.getCount() == 0 ){
			    adapter.onEmpty();
			}
		    }

		    PreferencesHelper.setNotesReadDate(mActivity.getApplicationContext(), JsonDateHelper.parseDateToGMT(new Date()));

                    adapter.notifyDataSetChanged();
                }
                catch (JSONException jsone) {
                    CyririoErrorHelper.logException(jsone);
                }
            break;

            default:
            break;
        }

        // The return value always comes from the activity's handler, whatever the notification
        // type.
        return mActivity.handleReceivedNotifications(notification);
    }

    private void sendNote () {
        String note= noteInput.getText().toString();

        // We don't want to fail if the time is not change, so we set the id to
        // the number of millis
        // since the system booted.
        int id= (int) SystemClock.uptimeMillis();

        // The note is owned by the current user from GlobalUserService and is tagged with this
        // mission's id before it is sent.
        Note newNote= new Note(id, note, new Date(), GlobalUserService.getInstance().getMe());
	newNote.setMissionId(mission.getId());
	pendingNoteId= id;

	// The service is started only for non-empty text. Its intent carries the mission id, the note
	// and the receiver that reports back.
	if (note.length() > 0) {
	    Bundle extras= new Bundle();

	    extras.putInt(Mission.EXTRA_ID, this.mission.getId());
	    extras.putParcelable(BackgroundOperationService.EXTRA_OPERATION_DATA, newNote);
	    extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, this.resultReceiver);
	    mActivity.startService(BackgroundOperationService.createIntent(mActivity.getApplicationContext(),BackgroundOperationService.BackgroundOperationType.SendMissionNote,extras,true));
	}

        // The note is shown before the server confirms it; on RESULT_ERROR the receiver removes it
        // again through pendingNoteId.
        adapter.add(newNote);
        adapter.onNotEmpty();
        adapter.notifyDataSetChanged();

        noteInput.setText(null);
        // Stays disabled until the receiver answers, so only one send at a time can come from this
        // button.
        sendNote.setEnabled(false);

	InputMethodManager imm=(InputMethodManager)mActivity.getSystemService(  Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(noteInput.getWindowToken(), 0);

	PreferencesHelper.setNotesReadDate(mActivity.getApplicationContext(), JsonDateHelper.parseDateToGMT(new Date()));
    }

    @Override
    public void onPause() {
	super.onPause();

	// Leaving the screen clears the unread count locally and starts a MarkNotesRead operation for
	// the current mission.
	PreferencesHelper.setUnreadNotes(mActivity.getApplicationContext(), 0);
	
	Bundle extras= new Bundle();
	extras.putInt(Mission.EXTRA_ID, this.mission.getId());
	mActivity.startService(BackgroundOperationService.createIntent(mActivity, BackgroundOperationService.BackgroundOperationType.MarkNotesRead,extras,true));
	handleBackButton();

    }

    private void handleBackButton() {
	// Hides the left button unless the host is MissionArrive or MissionTimeActivity. For those two
	// hosts the button is shown and handed to the host's setLeftTitleButton.
	if(!(mActivity instanceof MissionArrive) && !(mActivity instanceof MissionTimeActivity)){	
	    leftButton.setVisibility(View.GONE);
	}else{
	     if( mActivity instanceof MissionArrive){
		leftButton.setVisibility(View.VISIBLE);
	    	((MissionArrive)mActivity).setLeftTitleButton(leftButton);
	    }else if(mActivity instanceof MissionTimeActivity){
	    	leftButton.setVisibility(View.VISIBLE);
	    	((MissionTimeActivity)mActivity).setLeftTitleButton(leftButton);
	    }
	}
    }
}
