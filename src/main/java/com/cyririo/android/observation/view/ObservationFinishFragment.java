/*
 * Completes an observation mission: the user picks start and end dates, edits comments, chooses
 * who to share with, and submits. onCreate takes the mission from the host activity, and
 * onCreateView fills the form from it: the start date comes from the mission, the end date is now,
 * and the comments, saved members and saved e-mail addresses are loaded. The share box is
 * comma-separated text, and typing in it schedules a delayed search. That search filters the
 * member list by the entry being typed and accepts a finished e-mail address; tapping a member
 * rewrites the text. startlocation and the selection collections are shared state between these
 * handlers. submitObservation writes everything onto the mission, saves and syncs it, and on
 * success returns to WorkActivity.
 */
package com.cyririo.android.observation.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.EndlessAuditableMemberAdapter;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.controller.adapter.MissionCommentAdapter;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.mission.MissionComment;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionStatus;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.observation.util.ObservationTags;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.format.DateTimeFormat;

public class ObservationFinishFragment extends Fragment {

    public static final String TAG = ObservationFinishFragment.class.getSimpleName();

    @InjectView(R.id.view_start)
    View viewStart;

    @InjectView(R.id.view_end)
    View viewEnd;

    @InjectView(R.id.edit_obv_start)
    TextView startDateTxt;

    @InjectView(R.id.edit_obv_end)
    TextView endDateTxt;

    @InjectView(R.id.img_obv_start_date)
    ImageView startImg;

    @InjectView(R.id.img_obv_end_date)
    ImageView endImg;

    @InjectView(R.id.btn_obv_submit)
    Button submitButton;

    @InjectView(R.id.obvMissionCommentList)
    RecyclerView commentListView;

    @InjectView(R.id.emailListEditBox)
    EditText shareEditText;

    @InjectView(R.id.recipientListWrapper)
    View listViewWrapper;

    @InjectView(R.id.emailListView)
    ListView emailListView;

    @InjectView(R.id.loadingInfoView)
    LoadingInfoView loadingInfoView;

    @InjectView(R.id.dateHolderView)
    View dateView;

    /**
     * Debounce delay for the member search, in milliseconds, because it is passed to
     * Handler.postDelayed.
     */
    private static final long SEARCH_DELAY = 1000;
    /**
     * Comment text keyed by list position. setComments, getComments and removeComment are the
     * public accessors, and getMissionCommentList reads keys 0 up to size minus 1.
     */
    private HashMap<Integer, String> comments = new HashMap<>();
    private DatePickerDialog startDateDialog;
    private DatePickerDialog endDateDialog;
    /**
     * Shown in the form and formatted with the ISO pattern on submit. startDate starts from the
     * mission, and endDate starts from the current time.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Typed addresses that search accepted; submitted as the tags' e-mail recipients.
     */
    private ArrayList<String> externalEmails;
    /**
     * Selected members keyed by the text offset where each member's entry starts in the share box.
     */
    private HashMap<Integer, AuditableMember> selectedAuditableMemberMap;
    private EndlessAuditableMemberAdapter adapter;
    /**
     * Stops text changes made while the view is built from scheduling a search; set false once
     * onCreateView finishes.
     */
    private boolean isFirstTimeLoading = true;
    /**
     * Offset in the share text where the next entry begins; moved to the text length after each
     * accepted member or address, and reset to 0 when the text is cleared.
     */
    private int startlocation = 0;
    /**
     * Start offsets of accepted entries, kept in ascending order by the TreeSet and cleared
     * together with the other selection state.
     */
    private Set<Integer> selectedPositionSet = new TreeSet<>();
    private Handler handler;
    private LoadingAnimationUtil mAnimationUtil;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending search before a new one
     * is posted.
     */
    private Runnable searchRunnable = new Runnable() {
        public void run() {
            searchPotentialAuditableMembers();
        }
    };
    ObservationMission mission;
    ObservationActivity activity;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an ObservationActivity or this cast throws; the mission is read here so
        // onCreateView can use it.
        activity = (ObservationActivity)getActivity();
        mission = activity.getObservationMission();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.observation_finish_fragment, container, false);
        ButterKnife.inject(this, rootView);

        // Parses the mission's start string with the ISO pattern through Joda, which throws if the
        // string does not match that pattern.
        startDate = DateTimeFormat.forPattern(ObservationString.ISO_DATE_FORMAT).parseDateTime(mission.getStartDate()).toDate();

        startDateTxt.setText(getDateDisplayString(startDate));
        viewStart.setEnabled(true);
        // The row, its icon and its text all open the same start-date dialog.
        viewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDateDialog();
            }
        });
        startImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDateDialog();
            }
        });
        startDateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDateDialog();
            }
        });

        // End date defaults to the current time; the three end-date targets below mirror the
        // start-date ones.
        endDate = Calendar.getInstance().getTime();
        endDateTxt.setText(getDateDisplayString(endDate));
        viewEnd.setEnabled(true);
        viewEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDateDialog();
            }
        });
        endImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDateDialog();
            }
        });
        endDateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDateDialog();
            }
        });

        // Copies existing comments into the map at positions 0, 1, 2 and so on in list order,
        // before the comment adapter is created.
        if (mission.getMissionComments() != null) {
            int pos = 0;
            for (MissionComment mc : mission.getMissionComments()) {
                setComments(pos, mc.getComment());
                pos++;
            }
        }
        LinearLayoutManager lmanager =new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        commentListView.setLayoutManager(lmanager);
        // Local comment adapter, distinct from the member-list adapter stored in the adapter
        // field; it receives this fragment.
        MissionCommentAdapter adapter = new MissionCommentAdapter(this);
        commentListView.setAdapter(adapter);

        //post the mission on submit
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitObservation();
            }
        });


        // Project ids arrive as strings and are parsed to ints for the member adapter; a
        // non-numeric id throws NumberFormatException.
        List<Integer> pids = new ArrayList<Integer>();
        for (String id : mission.getTags().getProjectIds()) {
            pids.add(Integer.parseInt(id));
        }
        this.adapter = new EndlessAuditableMemberAdapter(activity, pids);
        handler = new Handler();

        // The animation helper gets both the loading view and the list, is registered as the
        // adapter's empty-adapter listener, and is put into its loading state before any search
        // runs.
        mAnimationUtil = new LoadingAnimationUtil(loadingInfoView, emailListView);
        this.adapter.setOnEmptyAdapterListener(mAnimationUtil);
        emailListView.setAdapter(this.adapter);
        mAnimationUtil.onStartLoading();

        loadingInfoView.setErrorText("No Members");

        shareEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A text change made while the view is being created never schedules a search, so
                // filling in the saved recipients below doesn't start one.
                if (!isFirstTimeLoading) {
                    scheduleSearch();
                }
                isFirstTimeLoading = false;
            }
        });

        emailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                auditableMemberClicked(position);
            }
        });
        // The row's mod button carries its list position as its tag, so it selects the same member
        // a row tap would.
        this.adapter.getAuditableMemberAdapter().setModButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auditableMemberClicked((int) v.getTag());
            }
        });
        // Starts with the recipient list and loading view hidden and the dates, comments and
        // submit button shown.
        shareEditText.clearFocus();
        emailListView.setVisibility(View.GONE);
        loadingInfoView.setVisibility(View.GONE);
        dateView.setVisibility(View.VISIBLE);
        commentListView.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        selectedAuditableMemberMap = new HashMap<Integer, AuditableMember>();
        int pos = 0;
        if (mission.getTags().getInternalSharedIds() != null) {
            // Loads the saved members from the local database. Each member is keyed by its start
            // offset: an entry like "Ann Lee" (7 chars) takes 7 + 2 for the ", " separator, so the
            // next member is keyed at 9.
            List<AuditableMember> amList = AuditServiceRetrofit.getInstance().getAuditableMemberWhereIdsFromDb(mission.getTags().getInternalSharedUserIntegerIds());
            // keyed by the member's start position in the share text
            for (AuditableMember am : amList) {
                selectedAuditableMemberMap.put(pos, am);
                pos += am.getUserDisplayString().length()+2;
            }
        }

        externalEmails = new ArrayList<String>();

        if (mission.getTags().getEmailRecipients() != null) {
            externalEmails.addAll(mission.getTags().getEmailRecipients());
        }

        // Focus in the share box opens the recipient list over the form, and losing focus restores
        // the form.
        shareEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showListView();
                } else {
                    hideListView();
                }
            }
        });
        // The back key is consumed while the share box has key focus and toggles the list instead
        // of leaving the screen.
        shareEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    handleBack();
                    return true;
                }
                return false;
            }
        });
        String sharedTo = getShareEditText();
        if (sharedTo != null && !sharedTo.isEmpty()) {
            shareEditText.setText(sharedTo);
            startlocation = sharedTo.length();
            shareEditText.setSelection(startlocation);
            isFirstTimeLoading = false;
            shareEditText.clearFocus();
        }
        // Cleared unconditionally so that later typing schedules searches even when there was no
        // saved text to fill in.
        isFirstTimeLoading = false;
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume returns the screen to the form with the list closed.
        hideListView();
    }

    private void showStartDateDialog() {
        // The dialog opens on the current startDate. The picked date keeps the present time of
        // day, because the new Calendar is set only by year, month and day; the month stays
        // 0-based as Calendar expects.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        startDateDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker vw, int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day);
                        startDate = cal.getTime();
                        startDateTxt.setText(getDateDisplayString(startDate));
                        Log.d(TAG, "startDate:" + startDate);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        startDateDialog.show();
    }

    private void showEndDateDialog() {
        // Same as the start-date dialog, but reading and writing endDate and its text field.
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        endDateDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker vw, int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day);
                        endDate = cal.getTime();
                        endDateTxt.setText(getDateDisplayString(endDate));
                        Log.d(TAG, "endDate:" + endDate);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        endDateDialog.show();
    }

    private String getDateDisplayString(Date d) {
        // A new formatter is built on every call with the default locale; DISPLAY_DATE_FORMAT is
        // for showing dates and the ISO pattern is for storing them.
        SimpleDateFormat df = new SimpleDateFormat(ObservationString.DISPLAY_DATE_FORMAT);
        return df.format(d);
    }

    private String getShareEditText() {
        // Members come first in the map's iteration order, then e-mail addresses, each followed by
        // ", ". The result is "" when both are empty and otherwise ends in ", ".
        StringBuilder sharedSB = new StringBuilder();
        if (selectedAuditableMemberMap != null && !selectedAuditableMemberMap.isEmpty()) {
            Collection<AuditableMember> members = selectedAuditableMemberMap.values();
            for (AuditableMember member : members) {
                sharedSB.append(member.getUserDisplayString());
                sharedSB.append(", ");
            }
        }
        if (externalEmails != null && !externalEmails.isEmpty()) {
            for (String email : externalEmails) {
                sharedSB.append(email);
                sharedSB.append(", ");
            }
        }
        return sharedSB.toString();
    }

    protected void searchPotentialAuditableMembers() {
        // A cursor at position 0 is treated as a cleared box, so all selections and offsets are
        // reset before parsing.
        if(shareEditText.getSelectionStart()==0 ){
            startlocation =0;
            selectedAuditableMemberMap.clear();
            externalEmails.clear();
            selectedPositionSet.clear();
        }
        String initial="";
        String searchString = shareEditText.getEditableText().toString();
        String currentName = "";
        if (searchString.length() > 0) {
            if(searchString.charAt(searchString.length()-1) == ','){
                String[] items = searchString.split(",");//get only the last one
                initial =  items[items.length-1].trim();
            }else{
                String[] items = searchString.split(",");

                currentName = items[items.length - 1].trim();
                // the entry before the one being typed is checked as an e-mail address
                if (items.length > 1){
                    initial = items[items.length -2].trim();
                }else{
                    initial = "";
                }
            }
        }
        // A null term rather than "" is sent when no name is being typed; the adapter then reloads
        // with that term.
        String searchTerm = null;
        if(currentName.length() != 0) {
            searchTerm = currentName;
        }
        adapter.setSearchTerm(searchTerm);
        adapter.reload();

        // Only an entry containing '@' is treated as an address. A valid, new one is recorded at
        // startlocation and the cursor jumps to the end; an invalid one only shows a toast.
        if(initial.contains("@")){
            if(isValidEmailAddress(initial)){
                // A repeated address returns without moving startlocation or the cursor.
                if(isAlreadyAdded(initial))return;
                externalEmails.add(initial);
                selectedPositionSet.add(startlocation);
                startlocation = shareEditText.getText().length();
                shareEditText.setSelection(startlocation);
            } else{
                Toast.makeText(activity, "Enter , at the end",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each change cancels the pending search and reposts it, so the search runs once, a second
     * after typing stops. An empty box resets offsets, members and addresses without searching.
     */
    protected void scheduleSearch() {
        if (shareEditText.getText().length() > 0) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, SEARCH_DELAY);
        } else {
            startlocation =0;
            externalEmails.clear();
            selectedAuditableMemberMap.clear();
        }
    }

    /**
     * position comes from either a row tap or a mod button's tag; a null item is ignored.
     */
    public void auditableMemberClicked(int position) {
        AuditableMember selectedAuditableMember = (AuditableMember) adapter.getItem(position);
        if (selectedAuditableMember == null) return;

        // Duplicates are found by member id, so the same person cannot be added twice under
        // different offsets.
        if (isSelectedPreviously(selectedAuditableMember)) {
            Toast.makeText(CyriRioApplication.getInstance().getBaseContext(), "Already selected",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        String txtBfrsearchTerm = shareEditText.getText().toString();

        if (txtBfrsearchTerm.length() > 0) {
            String[] items = txtBfrsearchTerm.split(",");
            if (items.length > 1) {
                int i =0;
                int len = items.length -1;
                String lastItem = items[items.length-1].trim();
                if( isValidEmailAddress(lastItem)){
                    len++;
                }
                for (i =0; i < len; i++) {
                    sb.append(items[i].trim());
                    sb.append(", ");
                }
                sb.append(selectedAuditableMember.getFirstName());
                sb.append(" ");
                sb.append(selectedAuditableMember.getLastName());
                sb.append(", ");
            }else{
                sb.append(selectedAuditableMember.getFirstName());
                sb.append(" ");
                sb.append(selectedAuditableMember.getLastName());
                sb.append(", ");
            }
        }else{
            sb.append(selectedAuditableMember.getFirstName());
            sb.append(" ");
            sb.append(selectedAuditableMember.getLastName());
            sb.append(", ");
        }
        // Setting the text fires the watcher, which schedules another search a second later.
        shareEditText.setText(sb.toString());
        // The member is keyed at the old startlocation, the offset where its name begins, before
        // startlocation is advanced to the new end of the text.
        selectedAuditableMemberMap.put(startlocation, selectedAuditableMember);
        selectedPositionSet.add(startlocation);
        startlocation = shareEditText.length();
        shareEditText.setSelection(startlocation);
    }

    private void submitObservation() {
        // Dates are stored with the ISO pattern; the submitted status carries the end-date string.
        SimpleDateFormat format = new SimpleDateFormat(ObservationString.ISO_DATE_FORMAT);
        String startDateStr = format.format(startDate.getTime());
        String endDateStr = format.format(endDate.getTime());

        ObservationMissionStatus status = new ObservationMissionStatus(ObservationMissionStatus.MISSION_STATUS_SUBMITTED, endDateStr, true);
        mission.setCurrentMissionStatus(status);
        mission.setStartDate(startDateStr);
        mission.setEndDate(endDateStr);

        //set the comments
        List<MissionComment> mcList = getMissionCommentList();
        // An empty comment map leaves the mission's existing comments as they were rather than
        // clearing them.
        if (!mcList.isEmpty()) {
            mission.setMissionComments(mcList);
        }
        ObservationTags tags = mission.getTags();
        //adding emails
        if (externalEmails != null) {
            if (tags == null)
                tags = new ObservationTags();
            tags.setEmailRecipients(externalEmails);
        }

        //adding internal shares
        if (selectedAuditableMemberMap != null) {
            if (tags == null)
                tags = new ObservationTags();
            List<String> ids = new ArrayList<String>();
            // Only member ids are sent, as strings, in the map's iteration order.
            for (AuditableMember am : selectedAuditableMemberMap.values()) {
                ids.add(String.valueOf(am.getId()));
            }
            tags.setInternalSharedIds(ids);
        }
//set the activity mission and post the mission
        activity.setObservationMission(mission);

        if (mission != null) {
            ObservationServer.getInstance().saveAndSyncObservationMission(mission,new ObservationServer.SuccessCallback() {
                @Override
                public void isSuccess(boolean isSuccess)
                {
                    // On success the user is sent to WorkActivity: CLEAR_TOP removes activities
                    // above an existing instance, and SINGLE_TOP reuses that instance. Nothing
                    // happens on failure, so the form stays open.
                    if (isSuccess) {
                        Intent intent = new Intent(activity, WorkActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }

            });


        }
    }

    /**
     * Builds the comments in position order, each stamped with this mission's local id and the
     * current user's id.
     */
    private List<MissionComment> getMissionCommentList() {
        UserContact user = GlobalUserService.getInstance().getMe();
        List<MissionComment> mcList = new ArrayList<>();
        if (comments != null && !comments.isEmpty()) {
            for (int i = 0; i < comments.size(); i++) {
                MissionComment missionComment = new MissionComment();
                missionComment.setLocalMissionId(mission.getLocalMissionId());
                missionComment.setCommentPos(i);
                missionComment.setComment(comments.get(i));
                missionComment.setCommentedByUser(user.getUserId());
                mcList.add(i, missionComment);
            }
        }
        return mcList;
    }

    public void setComments(int position, String comment) {
        comments.put(position, comment);
    }

    /**
     * Returns "" for an unknown position, so callers never receive null.
     */
    public String getComments(int position) {
        if (comments.containsKey(position)) {
            return comments.get(position);
        }
        return "";
    }

    /**
     * Only removes the entry; positions after it are not renumbered.
     */
    public void removeComment(int position) {
        if (comments.containsKey(position)) {
            comments.remove(position);
        }
    }

    /**
     * Scans every selected member and compares them by id, not by reference.
     */
    private boolean isSelectedPreviously(AuditableMember auditableMember) {
        boolean selected = false;
        Collection<AuditableMember> members = selectedAuditableMemberMap.values();
        for (AuditableMember member : members) {
            if (member.getId() == auditableMember.getId()) {
                selected = true;
            }
        }
        return selected;
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern and requires the whole string to match.
     */
    private boolean isValidEmailAddress(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Exact, case-sensitive comparison against the addresses already accepted.
     */
    private boolean isAlreadyAdded(String email) {
        boolean isAlreadyAdded = false;
        for (String addedEmail : externalEmails) {
            if (addedEmail.equals(email)) {
                isAlreadyAdded = true;
            }
        }
        return isAlreadyAdded;
    }

    /**
     * Back closes the list if the list or loading view is showing, and otherwise opens it; it
     * never leaves the screen.
     */
    private void handleBack() {
        if (emailListView.getVisibility() == View.VISIBLE ||
                loadingInfoView.getVisibility() == View.VISIBLE) {
            hideListView();
        } else {
            showListView();
        }
    }

    /**
     * For the host's home or up action: it closes an open list first, and only otherwise passes
     * back to the activity.
     */
    protected void handleHomeBack() {
        if (emailListView.getVisibility() == View.VISIBLE ||
                loadingInfoView.getVisibility() == View.VISIBLE) {
            hideListView();
        } else {
            activity.onBackPressed();
        }
    }
    /**
     * Hides the dates, submit button and comments so the list takes their space; the loading view
     * is not changed here.
     */
    private void showListView() {
        emailListView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        commentListView.setVisibility(View.GONE);
    }

    /**
     * Restores the form, hides both the list and the loading view, and drops focus from the share
     * box.
     */
    private void hideListView() {
        emailListView.setVisibility(View.GONE);
        dateView.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        loadingInfoView.setVisibility(View.GONE);
        commentListView.setVisibility(View.VISIBLE);
        shareEditText.clearFocus();
    }
}
