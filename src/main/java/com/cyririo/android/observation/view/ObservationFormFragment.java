/*
 * Shows an observation mission's form as a scrolling list of questions driven by QuestionsAdapter,
 * with a side index for jumping to rows and a footer holding save and finish buttons. onCreate
 * loads the form version and the mission's airline and airport, and backs out when no form version
 * is found. onCreateView must then build the adapter and fill the `questions` filter map before
 * any button, pause or photo handler runs. Save, finish, pause and the finish-button check each go
 * through getUpdatedMission, which copies the adapter's tag and answer state into the shared
 * mission object in place.
 */
package com.cyririo.android.observation.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.auditor.model.SharedAirportLocation;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.controller.adapter.QuestionsAdapter;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.ObservationFormVersion;
import com.cyririo.android.observation.model.database.Company;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.form.answerconfig.AnswerChoice;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.model.mission.AnswerComment;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionAnswer;
import com.cyririo.android.observation.model.mission.ObservationMissionStatus;
import com.cyririo.android.observation.model.mission.ObservationPhoto;
import com.cyririo.android.observation.util.ObservationTags;
import com.cyririo.android.observation.util.ObservationUserRole;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * View.OnClickListener is implemented only for the side-index labels; the footer buttons use their
 * own anonymous listeners.
 */
public class ObservationFormFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = "ObservationFormFragment";

    /**
     * Cast in onCreate, so this fragment only works inside an ObservationActivity and the cast
     * throws otherwise.
     */
    ObservationActivity activity;
    private ListView questionsView;
    private FooterHolder footerHolder;
    private QuestionsAdapter adapter;
    /**
     * Mission taken from the activity in onCreate; getUpdatedMission mutates this object itself
     * rather than a copy.
     */
    private ObservationMission mission;
    /**
     * Maps each side-index label to the list position to scroll to; rebuilt by getIndexList and
     * read by onClick.
     */
    private Map<String, Integer> indexMap;
    /**
     * Airline and airport stay null when the mission has no tags; both are handed to the adapter
     * as they are.
     */
    private Airline airline;
    private Airport airport;
    /**
     * Null when the lookup finds nothing or throws; the fragment then builds no list and pops
     * itself.
     */
    private ObservationFormVersion formVersion;

    /**
     * Empty public constructor, as the framework needs one to recreate fragments.
     */
    public  ObservationFormFragment(){}

    /**
     * Questions shown for this mission, keyed by question id in the order they were visited;
     * filled by getQuestionCount and used by isAllQuestionsAnswered to decide completeness.
     */
    private LinkedHashMap<String, FormQuestion> questions = new LinkedHashMap<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ObservationActivity) getActivity();
        mission = activity.getObservationMission();

        try {
            Log.d(TAG, "onCreate: "+mission);
            // An AsyncRequestException here is only printed, which leaves formVersion null and
            // triggers the back-out below.
            formVersion = ObservationServer.getInstance().getFormVersionByIDFromDB(mission.getFormVersionId());

            // Only the first project id and the first location id of the mission's tags are used.
            if(mission.getTags() != null){
                int selectedProjectId = Integer.parseInt(mission.getTags().getProjectIds().get(0));
                int selectedLocationId = Integer.parseInt(mission.getTags().getLocationIds().get(0));
                airline = ConfigurationService.getInstance().getServicedAirlineByIdFromDb(selectedProjectId);
                airport = ConfigurationService.getInstance().getServicedAirportByIdFromDb(selectedLocationId);
            }
        } catch (AsyncRequestException e) {
            e.printStackTrace();
        }
        // Posted: backing out while the fragment manager is creating this fragment throws.
        if(formVersion == null){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View rootView = inflater.inflate(R.layout.observation_form_fragment, container, false);
        // Without a form version the bare layout is returned; adapter, footerHolder and indexMap
        // stay null, so no handler that touches them may run afterwards.
        if (formVersion == null)
            return rootView;
        questionsView = (ListView) rootView.findViewById(R.id.formQAList);
        adapter = new QuestionsAdapter(this, mission, formVersion, airline, airport);
        questionsView.setAdapter(adapter);
        questionsView.setNestedScrollingEnabled(true);

        // Inflated without a parent and added as a list footer, so the buttons scroll in after the
        // last question.
        View footerView = inflater.inflate(R.layout.observation_submit_layout, null, false);
        footerHolder = new FooterHolder(footerView);
        questionsView.addFooterView(footerView);

        footerHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonClicked();
            }
        });

        footerHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishButtonClicked();
            }
        });

        // Both buttons start disabled; passing false skips the finish validation, so no mission
        // update happens here.
        setEnabledSaveButton(false);
        setEnabledFinishButton(false);

        // A submitted mission hides save and relabels finish to SUBMIT, which sends
        // finishButtonClicked down its save-and-sync branch instead of the finish step.
        if(ObservationMissionStatus.MISSION_STATUS_SUBMITTED.equals(mission.getCurrentMissionStatus().getStatus())) {
            footerHolder.saveButton.setVisibility(View.GONE);
            footerHolder.finishButton.setText("SUBMIT");
        }

        // Must run here: it fills `questions` through getQuestionCount, and isAllQuestionsAnswered
        // depends on that map.
        setListIndex(rootView, inflater);

        return rootView;
    }

    /**
     * Adds one clickable label per index entry to the side_index layout in the map's insertion
     * order; taps reach this fragment's onClick.
     */
    private void setListIndex(View mainView, LayoutInflater inflater) {
        LinearLayout llIndex = (LinearLayout) mainView.findViewById(R.id.side_index);
        ArrayList<String> indexList = new ArrayList<String>(getIndexList().keySet());
        for (String indexLabel : indexList) {
            TextView indexItem = (TextView) inflater.inflate(R.layout.side_index_item, null);
            indexItem.setText(indexLabel + "");
            indexItem.setOnClickListener(this);
            llIndex.addView(indexItem);
        }
    }

    /**
     * Labels list positions for the side index: with 40 rows or fewer, position 0 gets "D" and
     * each later position i gets the label i; with more than 40 rows only every fifth position
     * gets a label.
     */
    private Map<String, Integer> getIndexList() {
        int index;
        indexMap = new LinkedHashMap<>();
        int count = getQuestionCount();
        String retVal = "";
        boolean isMoreThanFourty = false;
        boolean isTwoFlag = false;
        if (count > 40) {
            isMoreThanFourty = true;
        }
        // Trace for count 45: i=0 gives D->0; i=1 takes the blank branch and jumps i to 4, the
        // loop's i++ makes 5, labelled "5"; 6 jumps to 9, 10 gets "10", and so on up to "40".
        for (int i = 0; i < count; i++) {
            if (i == 0)
                retVal = "D";
            else if (isMoreThanFourty && !isTwoFlag) {
                // A blank label is never stored; the jump of three plus the loop step lands on the
                // next multiple of five.
                retVal = "";
                i = i + 3;
                isTwoFlag = true;
            } else {
                retVal = i + "";
                isTwoFlag = false;
            }

            index = i;
            // Keeps the first position seen for a label and ignores blank labels.
            if (indexMap.get(retVal) == null && !retVal.isEmpty()) {
                indexMap.put(retVal, index);
            }
        }
        return indexMap;
    }

    /**
     * Returns the matched question count plus one, e.g. 12 matched questions give 13. Because
     * `questions` is keyed by id, calling this again re-puts the same entries instead of growing
     * the map.
     */
    private int getQuestionCount(){
        for (FormQuestion question : formVersion.getFormDetails().getQuestions().values()) {
            // Questions whose create role ids share any id with the form version's role ids are
            // skipped entirely.
            if (!Collections.disjoint(formVersion.getRoleIds(), question.getTags().getCreateRoleIds()))
                continue;

            // Project ids reachable through the question's create roles; role ids the form version
            // does not know are ignored.
            Set<Integer> projectIds = new TreeSet<>();
            for (String id : question.getTags().getCreateRoleIds()) {
                ObservationUserRole role = formVersion.getUserRoleById(Integer.parseInt(id));
                if(role != null)
                    projectIds.add(role.getProjectId());
            }
            List<Integer> questionLocationIds = question.getTags().getIntegerCreateLocationIds();
            // Both checks parse the mission's first project and location tag ids as integers, so
            // the mission must have tags here.
            boolean isProjectMatched = projectIds.contains(Integer.parseInt(mission.getTags().getProjectIds().get(0)));
            boolean isLocationMatched = questionLocationIds.contains(Integer.parseInt(mission.getTags().getLocationIds().get(0)));
            
            if(isProjectMatched && isLocationMatched)
                questions.put(question.getId(), question);
        }
        return questions.size() + 1;
    }

    @Override
    public void onClick(View view) {
        // The label text is the same string setListIndex used as the indexMap key, so the lookup
        // finds its position.
        String selectedIndex = (String) ((TextView)view).getText();
        int position = (int)(indexMap.get(selectedIndex));
        questionsView.setSelection(position);
    }

    public void setEnabledSaveButton(boolean enabled) {
        footerHolder.saveButton.setEnabled(enabled);
        // Colour mirrors the enabled state: cyririoBlue when enabled, almostWhiteBlue when
        // disabled.
        int color = enabled ? R.color.cyririoBlue : R.color.almostWhiteBlue;
        footerHolder.saveButton.setBackgroundColor(getResources().getColor(color));
    }

    public void setEnabledFinishButton(boolean enabled) {

        if (enabled && !footerHolder.finishButton.isEnabled()) {   // validate before allowing the finish fragment
            // Validation only runs on a change from disabled to enabled, and getUpdatedMission
            // writes the adapter's state into the mission as a side effect.
            ObservationMission missionCopy = getUpdatedMission(mission);
            // E.g. partial allowed with 0 answers stays disabled and with 1 answer enables;
            // partial not allowed with 3 of 4 questions answered stays disabled.
            boolean isPartialSubmit = formVersion.getFormDetails().isAllowPartialSubmit();
            // if all questions are skipped and isPartialSubmit -> true, keep finish disabled
            if (enabled && isPartialSubmit && missionCopy.getAnswers().size() == 0)
                enabled = false;
            // if isPartialSubmit -> false, then check for all questions are answered or not
            else if(!isAllQuestionsAnswered(missionCopy) && !isPartialSubmit)
                    enabled = false;
        }
        int color = enabled ? R.color.cyririoBlue : R.color.almostWhiteBlue;
        footerHolder.finishButton.setEnabled(enabled);
        footerHolder.finishButton.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Holds the two footer buttons, which the generated injector fills when ButterKnife.inject
     * runs; the fields are package-visible so that injector can assign them.
     */
    protected class FooterHolder {
        @InjectView(R.id.btn_obv_save)
        Button saveButton;
        @InjectView(R.id.btn_obv_finish)
        Button finishButton;
        public FooterHolder(View v){
            ButterKnife.inject(this, v);
        }
    }

    private void finishButtonClicked(){
        String submitCheck = (String) footerHolder.finishButton.getText();
        // Always flushes the adapter into the mission first, then branches on the button label.
        final ObservationMission missionCopy = getUpdatedMission(mission);

        // For the label FINISH, a complete form goes straight to the activity's finish step; an
        // incomplete one asks about partial submission only when the form allows it, and otherwise
        // the click does nothing.
        if("FINISH".equals(submitCheck)){
            if(isAllQuestionsAnswered(missionCopy)) {
                activity.startFinishFragment(missionCopy);
            }else {
                if (formVersion.getFormDetails().isAllowPartialSubmit()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                            R.style.Theme_AlertDialogWithoutTitle);
                    // "Yes" passes the same updated mission to the finish step; "No" only
                    // dismisses the dialog.
                    builder.setMessage("Do you want to submit partially?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startFinishFragment(missionCopy);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }else{
            // Any other label, such as SUBMIT for a submitted mission: `mission` already holds the
            // flushed state because getUpdatedMission updated it in place.
            activity.setObservationMission(mission);

            if(mission != null)
                ObservationServer.getInstance().saveAndSyncObservationMission(
                        mission, new ObservationServer.SuccessCallback() {
                            @Override
                            public void isSuccess(boolean isSuccess) {
                                // Only a successful save returns to WorkActivity; CLEAR_TOP with
                                // SINGLE_TOP brings an existing WorkActivity instance forward and
                                // finishes the activities above it, while a failure leaves the
                                // user on the form.
                                if(isSuccess){
                                    Intent intent = new Intent(activity, WorkActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            }
                        });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // adapter is null when onCreateView returned early; otherwise unsaved edits are written
        // into the mission, and the returned reference is dropped because it is the same object.
        if (adapter != null)
            getUpdatedMission(mission);
    }

    private void saveButtonClicked(){
        ObservationMission missionCopy = getUpdatedMission(mission);

        // Hands the updated mission to the activity, then leaves the form; nothing is synced here.
        activity.setObservationMission(missionCopy);

        activity.onBackPressed();
    }

    /**
     * Copies the adapter's current state into the given mission and returns that same object.
     * Mission-level tags are replaced first. Then each per-answer source map, keyed by question id
     * and then by answer rank, is merged: the matching answer (same question id and rank) is
     * reused or a new one is made, updated, removed from the list by key and appended again. Later
     * sources update answers touched by earlier ones, so one answer can collect choices, tag ids,
     * photos and comments. Needs a built adapter and a non-null current user.
     */
    private ObservationMission getUpdatedMission(ObservationMission missionCopy) {
        List<ObservationMissionAnswer> answers;
        ObservationTags tags = missionCopy.getTags();
        List<String> observedFlights = adapter.getMissionObservedFlightNumbers();
        List<ObservationAirplane> observedTails = adapter.getMissionObservedTails();
        List<AuditableMember> observedUsers = adapter.getMissionObservedUsers();
        Company observedCompany = adapter.getMissionObservedCompany();
        MissionType observedMissionType = adapter.getObservedMissionType();
        List<SharedAirportLocation> observedGates = adapter.getObservedGates();

        // Flight, tail, user and gate tags become an empty list when nothing is observed, while
        // the business partner and mission type tags below become null.
        if (observedFlights != null && !observedFlights.isEmpty()) {
            // Both branches create tags when they are missing, so tags is non-null in every block
            // below.
            if (tags == null)
                tags = new ObservationTags();
            tags.setFlightNumbers(observedFlights);
        }else {
            if (tags == null)
                tags = new ObservationTags();
            tags.setFlightNumbers(new ArrayList<String>());
        }
        if (observedTails != null && !observedTails.isEmpty()) {
            // Tail ids are the airplane ids as strings, e.g. airplanes 3 and 8 give ["3", "8"].
            List<String> ids = new ArrayList<>();
            for (ObservationAirplane plane : observedTails) {
                ids.add(String.valueOf(plane.getId()));
            }
            if (tags == null)
                tags = new ObservationTags();
            tags.setTailIds(ids);
        } else {
            tags.setTailIds(new ArrayList<String>());
        }
        if (observedUsers != null && !observedUsers.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (AuditableMember member : observedUsers) {
                ids.add(String.valueOf(member.getId()));
            }
            if (tags == null)
                tags = new ObservationTags();
            tags.setUserIds(ids);
        } else {
            tags.setUserIds(new ArrayList<String>());
        }
        if (observedCompany != null) {
            if (tags == null)
                tags = new ObservationTags();
            List<String> companyIds = new ArrayList<>();
            // At most one business partner: the list holds just the observed company's id.
            companyIds.add("" + observedCompany.getId());
            tags.setBusinessPartnerIds(companyIds);
        }else {
            tags.setBusinessPartnerIds(null);
        }
        if (observedMissionType != null) {
            if (tags == null)
                tags = new ObservationTags();
            List<String> missionTypeIds = new ArrayList<>();
            missionTypeIds.add("" + observedMissionType.getId());
            tags.setMissionTypeIds(missionTypeIds);
        }else {
            tags.setMissionTypeIds(null);
        }
        if (observedGates != null && !observedGates.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (SharedAirportLocation gate : observedGates) {
                // Gate ids come from each shared location's airport location, not from the shared
                // location itself.
                ids.add(String.valueOf(gate.getAirportLocation().getId()));
            }
            if (tags == null)
                tags = new ObservationTags();
            tags.setGateIds(ids);
        }else {
            tags.setGateIds(new ArrayList<String>());
        }

        missionCopy.setTags(tags);

        HashMap<String, HashMap<Integer, AnswerChoice>> singleChoiceAnswerMap = 
                adapter.getSingleChoiceAnswers();
        HashMap<String, HashMap<Integer, List<AnswerChoice>>> multiChoiceAnswersHashMap = 
                adapter.getMultiChoiceAnswers();
        HashMap<String, HashMap<Integer, String>> observedFlightMap = adapter.getAnswerObservedFlightMap();
        HashMap<String, HashMap<Integer, String>> observedTailMap = adapter.getAnswerObservedTailMap();
        HashMap<String, HashMap<Integer, String>> observedUserMap = adapter.getAnswerObservedUserMap();
        HashMap<String, HashMap<Integer, LinkedHashMap<Integer, AnswerComment>>> commentsMap = 
                adapter.getCommentsMap();
        HashMap<String, HashMap<Integer, LinkedList<PhotoStub>>> photoUtilsURI = 
                adapter.getPhotoUtilURIMap();
        HashMap<String, HashMap<Integer, LinkedList<ObservationPhoto>>> submittedPhotosMap = 
                adapter.getObservationPhotos();
        
        // Current user stamped on answers and comments; used without a null check, so a user must
        // be known here.
        UserContact me = GlobalUserService.getInstance().getMe();
        
        // removePreviousAnswer returns new lists, so `answers` drifts from the list set on the
        // mission below until the final block stores it.
        answers = missionCopy.getAnswers();
        if (answers == null)
            answers = new ArrayList<ObservationMissionAnswer>();

        missionCopy.setAnswers(answers);
        List<String> keyList;
        if (singleChoiceAnswerMap != null && !singleChoiceAnswerMap.isEmpty()) {
            keyList = new ArrayList<String>(singleChoiceAnswerMap.keySet());

            for (String key : keyList) {

                HashMap<Integer, AnswerChoice> answerMap = singleChoiceAnswerMap.get(key);
                for(Map.Entry<Integer,AnswerChoice> entry: answerMap.entrySet()){
                    // Reuses the stored answer for this question and rank when one exists, so its
                    // other fields survive; otherwise a fresh answer is used.
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, key, entry.getKey());
                    answer.setQuestionId(key); // may be set to same value as previously was set .. but setting again to ensure
                    answer.setRank(entry.getKey());
                    // A selected choice replaces the choice list with that single id and sets the
                    // answering user only when none is recorded yet.
                    if (entry.getValue() != null) {
                        List<String> choiceIds = new ArrayList<>();
                        choiceIds.add(entry.getValue().getId());
                        answer.setChoices(choiceIds);
                        if (answer.getAnsweredByUser() == null || answer.getAnsweredByUser() == 0)
                            answer.setAnsweredByUser(me.getUserId());
                        // Drops any entry with the same question id and rank, then appends, so
                        // each key appears once and the updated answer moves to the end. E.g.
                        // [A(q1,0), B(q2,0)] with q1 rank 0 updated becomes [B, A].
                        answers = removePreviousAnswer(answers, answer);
                        answers.add(answer);
                    } else {
                        // No choice selected: choices are cleared only on answers that already
                        // have an id, and the answer is still kept with its question id and rank.
                        if (answer.getAnswerId() != null)
                            answer.setChoices(null);
                        answers = removePreviousAnswer(answers, answer);
                        answers.add(answer);
                    }
                }
            }
        }
        if (multiChoiceAnswersHashMap != null && !multiChoiceAnswersHashMap.isEmpty()) {
            keyList = new ArrayList<String>(multiChoiceAnswersHashMap.keySet());

            for (String key : keyList) {
                HashMap<Integer, List<AnswerChoice>> multiChoices = multiChoiceAnswersHashMap.get(key);
                for(Map.Entry<Integer, List<AnswerChoice>> entry : multiChoices.entrySet()) { // key -> rank/index of answer
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, key, entry.getKey());
                    Set<String> aggregateChoices = new HashSet<>(); //it's important to have unique ids
                    answer.setRank(entry.getKey());
                    answer.setQuestionId(key);
                    for (AnswerChoice choice : entry.getValue()) {
                        aggregateChoices.add(choice.getId());
                    }

                    // Stored id order follows the HashSet, not the order of selection; an empty
                    // selection stores an empty list.
                    answer.setChoices(new ArrayList<>(aggregateChoices));
                    if (answer.getAnsweredByUser() == null || answer.getAnsweredByUser() == 0)
                        answer.setAnsweredByUser(me.getUserId());
                    answers = removePreviousAnswer(answers, answer);
                    answers.add(answer);
                }
            }
        }

        // The tail, user and flight maps each put one value into the answer's own tags and always
        // overwrite the answering user, unlike the choice blocks above.
        if (observedTailMap != null && !observedTailMap.isEmpty()) {
            keyList = new ArrayList<String>(observedTailMap.keySet());

            for (String key : keyList) {
                HashMap<Integer, String> observedTails1 = observedTailMap.get(key);
                for(Map.Entry<Integer, String> entry : observedTails1.entrySet()) { // key -> rank/index of answer
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, key, entry.getKey());
                    answer.setQuestionId(key);
                    answer.setRank(entry.getKey());
                    // Existing answer tags are kept and only their tail ids are replaced.
                    ObservationTags tags2 = answer.getTags();
                    if (tags2 == null)
                        tags2 = new ObservationTags();
                    List<String> tailIds = new ArrayList<>();
                    tailIds.add(entry.getValue());
                    tags2.setTailIds(tailIds);
                    answer.setTags(tags2);
                    answer.setAnsweredByUser(me.getUserId());
                    answers = removePreviousAnswer(answers, answer);
                    answers.add(answer);
                }
            }
        }

        if (observedUserMap != null && !observedUserMap.isEmpty()) {
            keyList = new ArrayList<String>(observedUserMap.keySet());

            for (String key : keyList) {
                HashMap<Integer, String> observedUsers1 = observedUserMap.get(key);
                for(Map.Entry<Integer, String> entry : observedUsers1.entrySet()) { // key -> rank/index of answer
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, key, entry.getKey());
                    answer.setQuestionId(key);
                    answer.setRank(entry.getKey());
                    ObservationTags tags2 = answer.getTags();
                    if (tags2 == null)
                        tags2 = new ObservationTags();
                    List<String> membersIds = new ArrayList<>();
                    membersIds.add(entry.getValue());
                    tags2.setUserIds(membersIds);
                    answer.setTags(tags2);
                    answer.setAnsweredByUser(me.getUserId());
                    answers = removePreviousAnswer(answers, answer);
                    answers.add(answer);
                }
            }
        }
        if (observedFlightMap != null && !observedFlightMap.isEmpty()) {
            keyList = new ArrayList<String>(observedFlightMap.keySet());

            for (String qKey : keyList) {
                HashMap<Integer, String> observedFlights1 = observedFlightMap.get(qKey);
                for(Map.Entry<Integer, String> entry : observedFlights1.entrySet()) {
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, qKey, entry.getKey());
                    answer.setQuestionId(qKey);
                    answer.setRank(entry.getKey());
                    ObservationTags tags2 = answer.getTags();
                    if (tags2 == null)
                        tags2 = new ObservationTags();
                    List<String> flightNumbers = new ArrayList<>();
                    flightNumbers.add(entry.getValue());
                    tags2.setFlightNumbers(flightNumbers);
                    answer.setTags(tags2);
                    answer.setAnsweredByUser(me.getUserId());
                    answers = removePreviousAnswer(answers, answer);
                    answers.add(answer);
                }
            }
        }
        
        // Ids of synced photo stubs are joined into a comma-separated string with a trailing
        // comma, e.g. stubs 7 and 9 give "7,9,"; stubs without an id go to the unsynced list.
        if(photoUtilsURI != null && !photoUtilsURI.isEmpty()) {
            keyList = new ArrayList<String>(photoUtilsURI.keySet());
            for(String key : keyList) {
                HashMap<Integer,LinkedList<PhotoStub>> photoStub = photoUtilsURI.get(key);//question id
                ObservationMissionAnswer answer = new ObservationMissionAnswer();

                for(Map.Entry<Integer, LinkedList<PhotoStub>> entry : photoStub.entrySet()) {//answer position
                    // A temporary answer supplies the starting id string and unsynced list before
                    // the stored answer for this rank is looked up, so the stored id string is
                    // rebuilt from this pass's stubs rather than appended to.
                    answer = new ObservationMissionAnswer();
                    answer.setQuestionId(key);
                    String uids ="";
                    uids = answer.getAssignAdditionalPhotoIds();
                    if(uids == null) {
                        uids ="";
                    }
                    answer.setRank(entry.getKey());
                    List<PhotoStub> unSyncedPhotos = answer.getUnSyncedPhotos();
                    if(unSyncedPhotos == null) {
                        unSyncedPhotos = new ArrayList<>();
                    }
                    answer = getAnswerByQuestionIdAndAnswerRank(answers, key, answer.getRank());
                    answer.setQuestionId(key);
                    answer.setRank(entry.getKey());
                    for(PhotoStub photo : entry.getValue()){
                        if(photo.getId() != null && photo.getId() != null ) {
                            uids +=photo.getId()+",";
                        } else {
                            // setUnSyncedPhotos runs only when an id-less stub exists; otherwise
                            // the stored answer keeps its own unsynced list.
                            unSyncedPhotos.add(photo);
                            answer.setUnSyncedPhotos(unSyncedPhotos);
                        }
                    }
                    answer.setAssignAdditionalPhotoIds(uids);
                }
                
                // Only the answer from the last rank visited is stamped and re-appended here;
                // answers for earlier ranks are changed in place and stay in the list only if they
                // were already in it.
                answer.setAnsweredByUser(me.getUserId());
                answers = removePreviousAnswer(answers, answer);
                answers.add(answer);
            }
        }

        // Submitted photos replace the answer's photo list for each rank; as with stubs, only the
        // last rank's answer is stamped and re-appended.
        if (submittedPhotosMap != null && !submittedPhotosMap.isEmpty()) {
            keyList = new ArrayList<String>(submittedPhotosMap.keySet());

            for (String key : keyList) {
                HashMap<Integer, LinkedList<ObservationPhoto>> observationPhotos = 
                        submittedPhotosMap.get(key); //question id
                ObservationMissionAnswer answer = new ObservationMissionAnswer();
                answer.setQuestionId(key);
                for(Map.Entry<Integer,LinkedList<ObservationPhoto>> entry: observationPhotos.entrySet()){ // key -> rank/index of answer
                    List<ObservationPhoto> photoObservationList = new ArrayList<>();
                    answer.setRank(entry.getKey());
                    answer = getAnswerByQuestionIdAndAnswerRank(answers, key, answer.getRank());
                    for(ObservationPhoto photo : entry.getValue()) {
                        photoObservationList.add(photo);
                    }

                    answer.setPhotos(photoObservationList);
                }
                
                answer.setAnsweredByUser(me.getUserId());
                answers = removePreviousAnswer(answers, answer);
                answers.add(answer);
            }
        }
        // Comments are copied into new AnswerComment objects that carry the question id, answer
        // position and comment position taken from the map keys; a commenter id of 0 becomes the
        // current user.
        if (commentsMap != null && !commentsMap.isEmpty()) {
            for (Map.Entry<String, HashMap<Integer, LinkedHashMap<Integer, AnswerComment>>> commentEntry : commentsMap.entrySet()) {
                String questionId = commentEntry.getKey();
                HashMap<Integer, LinkedHashMap<Integer, AnswerComment>> answerPosCommentMapMap = 
                        commentsMap.get(commentEntry.getKey());
                for (Map.Entry<Integer, LinkedHashMap<Integer, AnswerComment>> answerEntry : answerPosCommentMapMap.entrySet()) {
                    List<AnswerComment> comments = new ArrayList<>();
                    int answerPos = answerEntry.getKey();
                    ObservationMissionAnswer answer = getAnswerByQuestionIdAndAnswerRank(answers, questionId, answerPos);
                    answer.setQuestionId(questionId);
                    if (answer.getAnsweredByUser() == null || answer.getAnsweredByUser() == 0)
                        answer.setAnsweredByUser(me.getUserId());
                    answer.setRank(answerPos);
                    for (Map.Entry<Integer, AnswerComment> commentHMEntry : answerPosCommentMapMap.get(answerPos).entrySet()) {
                        AnswerComment answerComment = new AnswerComment();
                        answerComment.setId(commentHMEntry.getValue().getId());
                        answerComment.setQuestionId(commentEntry.getKey());
                        answerComment.setAnswerPos(answerEntry.getKey());
                        answerComment.setCommentPos(commentHMEntry.getKey());
                        answerComment.setComment(commentHMEntry.getValue().getComment());
                        answerComment.setDeleted(commentHMEntry.getValue().isDeleted());
                        answerComment.setUpdatedAt(commentHMEntry.getValue().getUpdatedAt());
                        int commentedByUserId = commentHMEntry.getValue().getCommentedByUser();
                        if (commentedByUserId == 0)
                            commentedByUserId = me.getUserId();
                        answerComment.setCommentedByUser(commentedByUserId);
                        comments.add(answerComment);
                    }
                    // An empty comment map for a rank leaves the answer's existing comments in
                    // place, but the answer is still re-appended.
                    if (!comments.isEmpty()) {
                        answer.setComments(comments);
                    }
                    answers = removePreviousAnswer(answers, answer);
                    answers.add(answer);
                }
            }
        }


        // Stamps every answer with the mission's id and local id and stores the rebuilt list on
        // the mission; when no answers exist, the list set earlier stays.
        if (!answers.isEmpty()) {
            List<ObservationMissionAnswer> unSerializedAnswers = new ArrayList<>();
            for (ObservationMissionAnswer missionAnswer : answers) {
                missionAnswer.setMissionId(missionCopy.getId());
                missionAnswer.setLocalMissionId(missionCopy.getLocalMissionId());
                unSerializedAnswers.add(missionAnswer);
            }
            missionCopy.setAnswers(unSerializedAnswers);
        }

        return missionCopy;
    }

    /**
     * Returns a new list without the entries whose question id and rank both equal the given
     * answer's, leaving the input list unchanged; Objects.equals lets two null values match.
     */
    private List<ObservationMissionAnswer> removePreviousAnswer(List<ObservationMissionAnswer> answerList, ObservationMissionAnswer answer){
        List<ObservationMissionAnswer> retObj = new ArrayList<>();
        for(ObservationMissionAnswer answerObj : answerList){
            if(!(Objects.equals(answerObj.getQuestionId(), answer.getQuestionId())
                    && Objects.equals(answerObj.getRank(), answer.getRank())))
                retObj.add(answerObj);
        }
        return retObj;
    }

    /**
     * Returns the stored instance so callers edit it in place, or a new empty answer when the list
     * is null or nothing matches; questionId must be non-null.
     */
    private ObservationMissionAnswer getAnswerByQuestionIdAndAnswerRank(List<ObservationMissionAnswer> answerObj, String questionId, int rank){
        if(answerObj == null)
            return new ObservationMissionAnswer();
        for(ObservationMissionAnswer answer : answerObj){
            if(questionId.equals(answer.getQuestionId()) && rank == answer.getRank())
                return answer;
        }
        return new ObservationMissionAnswer();
    }

    /**
     * False when there are no answers or no answered ids; otherwise true only when every id in
     * `questions` is answered. An empty `questions` with at least one answered id gives true, so
     * the result relies on onCreateView having filled the map.
     */
    private boolean isAllQuestionsAnswered(ObservationMission mission){
        if(mission.getAnswers() == null || mission.getAnswers().isEmpty())
            return false;
        Set<String> ids = mission.getSetOfAnsweredQuestionIDs();
        if(ids.isEmpty()){
            return false;
        }
        for (String key : questions.keySet()) {
            if (!mission.getSetOfAnsweredQuestionIDs().contains(key)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42: picture request code
        if(requestCode == CameraUtil.REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK){
            // Reads the photo URI from the result's MediaStore.EXTRA_OUTPUT extra; data must be
            // non-null and the adapter must already exist.
            Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            adapter.setActivityResultURI(uri);
        }

    }

    /**
     * Both removal callbacks forward to the adapter, which exists only once onCreateView has built
     * the list.
     */
    public void photoRemoved(Uri uri) {
        adapter.photoRemoved(uri);
    }
    public void submittedPhotoRemoved(String photoId) {
        adapter.photoSubmittedRemoved(photoId);
    }
}
