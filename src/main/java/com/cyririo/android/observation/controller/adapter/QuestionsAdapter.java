/*
 * Drives the observation form list: row 0 shows the mission details and tag selectors, and each
 * later row shows one form question with its section header and a nested list of answers. The
 * constructor picks the questions this mission may answer and computes the row where each section
 * starts. The first question row bound loads the mission's submitted answers into maps keyed by
 * question id and then by rank. Package-level setters such as setAnswerChoice,
 * setAnswerObservedTag and setComments, the dialogs and the photo methods write edits into those
 * same maps, and the public getters hand them out. Most updates enable the fragment's save and
 * finish buttons and call notifyDataSetChanged to rebind rows.
 */
package com.cyririo.android.observation.controller.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.auditor.model.SharedAirportLocation;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.model.ObservationFormVersion;
import com.cyririo.android.observation.model.database.Company;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.model.form.FormSection;
import com.cyririo.android.observation.model.form.answerconfig.AnswerChoice;
import com.cyririo.android.observation.model.form.answerconfig.AnswerConfigDefinitionDouble;
import com.cyririo.android.observation.model.form.answerconfig.FormAnswerConfig;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.model.mission.AnswerComment;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionAnswer;
import com.cyririo.android.observation.model.mission.ObservationPhoto;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.observation.util.ObservationUserRole;
import com.cyririo.android.observation.view.ObservationFormFragment;
import com.cyririo.android.observation.view.ObservationOtherSelector;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.retrofitservices.ObservationServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as a click listener only for section headers; feedQuestionRow registers the adapter itself
 * on each header view.
 */
public class QuestionsAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = QuestionsAdapter.class.getCanonicalName();
    private ObservationFormVersion formVersion;
    /**
     * Questions kept for this mission, keyed by id and held in section order; the insertion order
     * is what numbers the question rows.
     */
    private LinkedHashMap<String, FormQuestion> questions = new LinkedHashMap<>();
    private ObservationMission mission;
    private ObservationFormFragment parentFragment;

    /* single choice map = Question ID => HashMap of rank position and answer choice */
    private HashMap<String, HashMap<Integer, AnswerChoice>> answerSingleChoiceMap = new HashMap<>();

    /* multi choice map = Question ID => HashMap of rank position and List of Answer Choices */
    private HashMap<String, HashMap<Integer, List<AnswerChoice>>> answerMultiChoiceMap = new HashMap<>();

    /* comments map = Question ID => HashMap of rank position and LinkedHashMap of comment position and AnswerComment */
    private HashMap<String, HashMap<Integer, LinkedHashMap<Integer, AnswerComment>>> commentsMap = new HashMap<>();

    /* photo utility URI map = Question ID => HashMap of rank position and List of PhotoStubs */
    private HashMap<String, HashMap<Integer, LinkedList<PhotoStub>>> photoUtilURIMap = new HashMap<>();
    /* observation photos map = Question ID => HashMap of rank position and List of ObservationPhotos */
    private HashMap<String, HashMap<Integer, LinkedList<ObservationPhoto>>> observationPhotos = new HashMap<>();

    /* answer tagged user map = Question ID => HashMap of rank position and AuditableMember id*/
    private HashMap<String, HashMap<Integer, String>> answerObservedUserMap = new HashMap<>();
    /* answer tagged tail map = Question ID => HashMap of rank position and ObservationAirplane id*/
    private HashMap<String, HashMap<Integer, String>> answerObservedTailMap = new HashMap<>();
    /* answer tagged flight map = Question ID => HashMap of rank position and Flight number */
    private HashMap<String, HashMap<Integer, String>> answerObservedFlightMap = new HashMap<>();

    /**
     * Number of answer slots (ranks) per question id. initialAnswerCount seeds it while the
     * question list is built, and setAnswerCountMap changes it later.
     */
    private HashMap<String, Integer> answerCountMap = new HashMap<>();
    private Airline airline;
    private Airport airport;
    /**
     * Row 0 uses the details layout and every other row uses the question layout; the count of two
     * tells the list to recycle the two kinds of view separately.
     */
    private static final int ITEM_VIEW_TYPE_DETAILS = 0;
    private static final int ITEM_VIEW_TYPE_QUESTION = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    /**
     * Maps a 1-based row position to the section whose header is shown on that row; getSectionMap
     * builds it.
     */
    private HashMap<Integer, FormSection> sectionStartIndex;
    /**
     * Section title to collapsed flag. false means the section's questions are shown; true means
     * they are hidden and the header shows a plus. The map is keyed by title, so two sections with
     * the same title share one flag.
     */
    private HashMap<String, Boolean> sectionMap;

    /**
     * Title of the last section header bound in feedQuestionRow. A question row with no section
     * start at or before it reads this flag to decide whether it is visible.
     */
    private String prevSectionText = "";
    /**
     * Cleared after the submitted answers are loaded, so populateSubmittedMissionData runs only on
     * the first question-row bind.
     */
    private boolean isFirstTime = true;

    /**
     * Mission-level tag selections made in the details row. They are null until loaded from the
     * mission's tags or picked in a dialog.
     */
    private List<AuditableMember> missionObservedUsers;
    private List<ObservationAirplane> missionObservedTails;
    private List<String> missionObservedFlightNumbers;
    private Company missionObservedCompany;
    private MissionType observedMissionType;
    private List<SharedAirportLocation> observedGates;

    /**
     * generateQuestionList has to run before getSectionMap. getSectionMap drops section question
     * ids that are not in the filtered question map and computes row positions from what remains.
     */
    public QuestionsAdapter(ObservationFormFragment parentFragment,ObservationMission mission,ObservationFormVersion formVersion, Airline airline, Airport airport) {
        this.formVersion = formVersion;
        this.mission = mission;
        this.airline = airline;
        this.airport = airport;
        this.parentFragment = parentFragment;

        generateQuestionList();
        sectionMap = getSectionMap();
    }

    @Override
    public void onClick(View v) {
        // The header's tag holds the section title set in feedQuestionRow. Flipping its flag and
        // rebinding shows or hides every question row of that section.
        String secTitle = (String) v.getTag();
        if (sectionMap.containsKey(secTitle)) {
            boolean status = sectionMap.get(secTitle);
            sectionMap.put(secTitle, !status);
        }
        notifyDataSetChanged();
    }

    /**
     * Trims each section to the questions kept in the question map and assigns start rows in form
     * order. A section starts at 1 plus the kept questions of the sections before it; for example,
     * kept counts 3 and 2 give starts 1 and 4. All flags begin false, so every section starts out
     * expanded.
     */
    private HashMap<String, Boolean> getSectionMap() {
        HashMap<String, Boolean> sectionMap = new HashMap<>();
        if (formVersion == null || formVersion.getFormDetails() == null) {
            return sectionMap;
        }

        LinkedHashMap<String, FormSection> sMap = new LinkedHashMap<>();
        // remove any section question with no corresponding questions in the question list
        for (FormSection fs : formVersion.getFormDetails().getSections()) {
            // The emptiness check runs before filtering. A section whose ids were all dropped is
            // still kept, with an empty array. Its start then equals the next section's start, and
            // the next section replaces it in sectionStartIndex.
            if (fs.getQuestions() != null && fs.getQuestions().length > 0) {
                ArrayList<String> sQuestions = new ArrayList<String>();
                for (String qId : fs.getQuestions()) {
                    if (questions.containsKey(qId)) {
                        sQuestions.add(qId);
                    }
                }
                // The trimmed array is stored on the FormSection object itself, not on a copy of
                // it.
                fs.setQuestions(sQuestions.toArray(new String[sQuestions.size()]));
                sMap.put(fs.getId(), fs);
            }
        }


        sectionStartIndex = new HashMap<>();

        // Row 0 is the details row, so the first question row and the first section start at 1.
        int i = 1;
        for (FormSection fs : sMap.values()) {
            sectionMap.put(fs.getTitle(), false);
            sectionStartIndex.put(i, fs);
            i += fs.getQuestions().length;
        }
        return sectionMap;
    }

    /**
     * Collects questions in section order and skips ids the form has no question for. A question
     * listed in two sections lands in the map once, at its first position.
     */
    private void generateQuestionList() {
        List<FormQuestion> questionList = new ArrayList<>();
        for (FormSection fs : formVersion.getFormDetails().getSections()) {
            if (fs.getQuestions() != null && fs.getQuestions().length > 0) {
                for (String qId : fs.getQuestions()) {
                    if (formVersion.getFormDetails().getQuestions().containsKey(qId)) {
                        questionList.add(formVersion.getFormDetails().getQuestions().get(qId));
                    }
                }
            }
        }

        for (FormQuestion question : questionList) {
            // A question is considered only when the form's role ids and its create role ids have
            // no element in common. It is then kept if one of its create roles belongs to the
            // mission's first project and its create locations include the mission's first
            // location.
            if (Collections.disjoint(formVersion.getRoleIds(), question.getTags().getCreateRoleIds())) {

                Set<Integer> projectIdsForRoles = new TreeSet<>();
                for (String roleId : question.getTags().getCreateRoleIds()) {
                    // Role ids are parsed as integers, so a non-numeric id throws
                    // NumberFormatException; roles the form version does not return are skipped.
                    ObservationUserRole role = formVersion.getUserRoleById(Integer.parseInt(roleId));
                    if (role != null) {
                        projectIdsForRoles.add(role.getProjectId());
                    }
                }

                List<Integer> allowedLocationIDs = question.getTags().getIntegerCreateLocationIds();

                // Only the mission's first project id and first location id are checked, and both
                // must be present and numeric.
                boolean canAddProject = projectIdsForRoles.contains(Integer.parseInt(mission.getTags().getProjectIds().get(0)));
                boolean canAddLocation = allowedLocationIDs.contains(Integer.parseInt(mission.getTags().getLocationIds().get(0)));
                if (canAddProject && canAddLocation) {
                    questions.put(question.getId(), question);
                    initialAnswerCount(question);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // One extra row holds the details block at position 0, so n kept questions give n + 1
        // rows.
        return questions.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, because rows are bound from the adapter's maps rather than
        // from item objects.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? ITEM_VIEW_TYPE_DETAILS : ITEM_VIEW_TYPE_QUESTION;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        // Since getViewTypeCount reports two types, the list hands back a recycled view of the
        // same type as row i, so the holder stored in its tag is of the class cast below.
        switch (getItemViewType(i)) {
            case ITEM_VIEW_TYPE_DETAILS:
                view = getDetailsView(i, convertView, parent);
                feedDetailsRow((DetailsHolder) view.getTag());
                break;
            case ITEM_VIEW_TYPE_QUESTION:
                view = getQuestionView(i, convertView, parent);
                feedQuestionRow((QuestionHolder) view.getTag(), i);
                break;
        }
        return view;
    }

    /**
     * Inflates the question layout only when there is no view to reuse and keeps a QuestionHolder
     * in its tag; the position argument is not used.
     */
    private View getQuestionView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation_question_layout, parent, false);
            convertView.setTag(new QuestionHolder(convertView));
        }
        return convertView;
    }

    public class QuestionHolder {
        @InjectView(R.id.txt_Question_Number) TextView txtQuestionNumber;
        @InjectView(R.id.txt_Question_Title) TextView txtQuestionTitle;
        @InjectView(R.id.txt_Question_Description) TextView txtQuestionDescription;
        @InjectView(R.id.view_section_head) View sectionView;
        @InjectView(R.id.txt_section_header) TextView txtSectionHead;
        @InjectView(R.id.img_section) TextView imgSection;
        @InjectView(R.id.section_question) View sectionQuestionView;
        @InjectView(R.id.answerRecyclerView) RecyclerView answerRecyclerView;

        public QuestionHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Same pattern as getQuestionView, for the details layout and a DetailsHolder.
     */
    private View getDetailsView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation_selectors, parent, false);
            convertView.setTag(new DetailsHolder(convertView));
        }
        return convertView;
    }

    public class DetailsHolder {
        @InjectView(R.id.observationInformationTitle) TextView txtTitle;
        @InjectView(R.id.dateSelector) ObservationOtherSelector dateSelector;
        @InjectView(R.id.locationSelector) ObservationOtherSelector locationSelector;
        @InjectView(R.id.projectSelector) ObservationOtherSelector projectSelector;
        @InjectView(R.id.formSelector) ObservationOtherSelector formSelector;
        @InjectView(R.id.aircraftSelector) ObservationOtherSelector aircraftSelector;
        @InjectView(R.id.personSelector) ObservationOtherSelector personSelector;
        @InjectView(R.id.flightSelector) ObservationOtherSelector flightSelector;
        @InjectView(R.id.companySelector) ObservationOtherSelector companySelector;
        @InjectView(R.id.missionTypeSelector) ObservationOtherSelector missionTypeSelector;
        @InjectView(R.id.gateSelector) ObservationOtherSelector gateSelector;
        @InjectView(R.id.begin_extra)  View viewBeginExtra;



        public DetailsHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Binds question row i (1-based): optional section header, number, title, description, colors,
     * nested answers, and visibility from the section's collapsed flag.
     */
    private void feedQuestionRow(QuestionHolder holder, final int i) {
        // Loading is deferred to the first question bind; binding the details row at position 0
        // does not trigger it.
        if (isFirstTime) {
            populateSubmittedMissionData();
            isFirstTime = false;
        }
        boolean status;
        // Only rows that start a section show the header, and the title doubles as the header's
        // tag for onClick.
        if (sectionStartIndex.containsKey(i)) {
            FormSection fs = sectionStartIndex.get(i);
            holder.sectionView.setVisibility(View.VISIBLE);
            String title = fs.getTitle();
            holder.txtSectionHead.setText(title.toUpperCase());
            // Two em dashes mark an expanded section and a plus marks a collapsed one. The symbol
            // is chosen before the collapse check below, so it shows the flag as it was before
            // this bind toggles it.
            String dispStatus = "\u2014\u2014";
            if (this.sectionMap.get(title)) {
                dispStatus = "+";
            }
            holder.imgSection.setText(dispStatus);
            holder.sectionView.setTag(title);
            holder.sectionView.setOnClickListener(this);
            prevSectionText = title;
            // A section the form marks as collapsed is toggled once, on the first bind of its
            // header. Clearing the FormSection's flag stops later binds from toggling it back.
            // Starting from false, the flag becomes true and the section's rows hide.
            if (fs.getCollapse() != null && fs.getCollapse() == true) {
                fs.setCollapse(false);
                status = this.sectionMap.get(title);
                this.sectionMap.put(title, !status);
            }
        } else {
            holder.sectionView.setVisibility(View.GONE);
        }
        holder.txtQuestionNumber.setText(i + ".");
        // Row i shows the (i-1)th question in map order. The values are copied into a new list on
        // every bind, which costs O(n) per row.
        FormQuestion question = new ArrayList<>(questions.values()).get(i - 1);
        holder.txtQuestionTitle.setText(question.getTitle());
        holder.txtQuestionDescription.setText(question.getDescription());
        int colorID;
        // The number and title turn red when any selected answer of the question is one of its
        // failure values.
        if (isQuestionAnsweredWithNotExcepted(question)) {
            colorID = R.color.red_error;
        } else {
            colorID = R.color.cyririoBlue;
        }
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        holder.txtQuestionNumber.setTextColor(context.getResources().getColor(colorID));
        holder.txtQuestionTitle.setTextColor(context.getResources().getColor(colorID));

        // A new vertical layout manager and AnswerAdapter are made on each bind, since the
        // recycled row may have shown another question. Auto-measure lets the nested list size
        // itself to its contents inside the row.
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        horizontalLayoutManagaer.setAutoMeasureEnabled(true);
        holder.answerRecyclerView.setLayoutManager(horizontalLayoutManagaer);

        AnswerAdapter answerAdapter = new AnswerAdapter(this, question, formVersion.getFormDetails() );
        holder.answerRecyclerView.setAdapter(answerAdapter);
        // Uses the flag of the section whose start position is the nearest at or before this row.
        holder.sectionQuestionView.setVisibility(this.sectionMap.get(getSectionTitleAt(i)) == false ? View.VISIBLE: View.GONE);
    }

    /**
     * Finds the largest section start at or before position. For example, starts {1, 4} with
     * position 5 give the section at 4, and position 3 gives the one at 1. With no start at or
     * below position, it falls back to the last header title bound.
     */
    private String getSectionTitleAt(int position) {
        int start = 0;
        for (Integer index : sectionStartIndex.keySet()) {
            if (index <= position && index > start) {
                start = index;
            }
        }
        return start > 0 ? sectionStartIndex.get(start).getTitle() : prevSectionText;
    }

    /**
     * Copies each submitted answer of the mission into the adapter's choice, tag, comment and
     * photo maps.
     */
    private void populateSubmittedMissionData() {
        Log.d(TAG, "populateSubmittedMissionData: "+mission.getAnswers());
        if (mission.getAnswers() == null) {
            return;
        }
        // Choices go first because setAnswerChoices replaces a null rank with 0. The replacement
        // happens only when the answer has choices; setAnswerTags reads a null rank as 0 itself.
        for (ObservationMissionAnswer answer : mission.getAnswers()) {
            setAnswerChoices(answer);
            setAnswerTags(answer);
            setAnswerComments(answer);
            setAnswerPhotos(answer);
        }
    }

    /**
     * Server photos and photos not yet synced go to separate maps, under the answer's question id
     * and rank. The rank is used as is, so an answer whose rank is still null because it had no
     * choices is stored under a null key.
     */
    private void setAnswerPhotos(ObservationMissionAnswer answer) {
        //set server submitted photo answers
        if (answer.getPhotos() != null && !answer.getPhotos().isEmpty()) {
            LinkedList<ObservationPhoto> oPhotos = new LinkedList<>();
            // The answer's list is copied into a new LinkedList, so adding or removing entries in
            // the map leaves the answer's own list unchanged.
            oPhotos.addAll(answer.getPhotos());

            // This answer's rank is added to the question's existing rank map, or to a new one.
            HashMap<Integer,LinkedList<ObservationPhoto>> oPhotosMap = observationPhotos.get(answer.getQuestionId());
            if (oPhotosMap == null) {oPhotosMap = new HashMap<>();}
            oPhotosMap.put(answer.getRank(),oPhotos);
            observationPhotos.put(answer.getQuestionId(),oPhotosMap);
        }

        // set unSynced photos answers
        if (answer.getUnSyncedPhotos() != null && !answer.getUnSyncedPhotos().isEmpty()) {

            LinkedList<PhotoStub> urisList = new LinkedList<>();
            urisList.addAll(answer.getUnSyncedPhotos());

            HashMap<Integer,LinkedList<PhotoStub>> urisMap = photoUtilURIMap.get(answer.getQuestionId());
            if (urisMap == null) {urisMap = new HashMap<>();}
            urisMap.put(answer.getRank(),urisList);
            photoUtilURIMap.put(answer.getQuestionId(),urisMap);
        }
    }

    /**
     * Each comment's position is its index in the answer's list. The comment is stored under its
     * own answer position, not under the answer's rank.
     */
    private void setAnswerComments(ObservationMissionAnswer answer) {
        if (answer.getComments() != null) {
            List<AnswerComment> comments = answer.getComments();
            int i=0;
            for (AnswerComment comment : comments) {
                comment.setCommentPos(i);
                setComments(answer.getQuestionId(), comment.getAnswerPos(), comment.getCommentPos(), comment);
                i++;
            }
        }
    }

    /**
     * A null rank counts as 0. Each id goes through setAnswerObservedTag, which keeps one id per
     * rank for each tag type. With user ids 7 and 9 only 9 remains, and a user or tail id listed
     * twice cancels itself out.
     */
    private void setAnswerTags(ObservationMissionAnswer answer) {
        if (answer.getTags() != null) {
            int rank = answer.getRank() == null ? 0 : answer.getRank();
            List<String> userIds = answer.getTags().getUserIds();
            if (userIds != null && !userIds.isEmpty()) {
                for (String userId : userIds) {
                    setAnswerObservedTag(answer.getQuestionId(),rank, ObservationString.TAG_USER, userId);
                }
            }
            List<String> tailIds = answer.getTags().getTailIds();
            if (tailIds != null && !tailIds.isEmpty()) {
                for (String tailId : tailIds) {
                    setAnswerObservedTag(answer.getQuestionId(), rank, ObservationString.TAG_TAIL, tailId);
                }
            }
            List<String> flightIds = answer.getTags().getFlightNumbers();
            if (flightIds != null && !flightIds.isEmpty()) {
                for (String flightId : flightIds) {
                    setAnswerObservedTag(answer.getQuestionId(), rank, ObservationString.TAG_FLIGHT, flightId);
                }
            }
        }
    }

    /**
     * Turns each stored choice string into an AnswerChoice according to the question's answer
     * configuration type, then records it through setAnswerChoice. Answers for questions the form
     * does not have are ignored.
     */
    private void setAnswerChoices(ObservationMissionAnswer answer) {
        if (answer == null || formVersion.getFormDetails() == null) {
            return;
        }
        FormDetails formDetails = formVersion.getFormDetails();
        FormQuestion question  = formDetails.getQuestionById(answer.getQuestionId());
        if (question == null) {return;}
        String confCode = question.getAnswerConfigurationCode();
        FormAnswerConfig answerConfig = formDetails.getAnswerConfigurations().get(confCode);
        if (answer.getChoices() !=null) {
            // setAnswerChoice toggles, so a choice id repeated in the list deselects itself. A
            // single-value rank ends up holding null, and a multiple-choice list drops the id.
            for (String choice : answer.getChoices()) {
                Gson gson = new Gson();
                AnswerChoice answerChoice;
                // Date, text and time answers keep the raw string as the choice id and the type
                // name as its value; every other type looks the id up in the configuration's JSON
                // definition.
                switch (answerConfig.getType()) {
                    case ObservationString.DATE_CHOICE:
                        answerChoice = getDateChoiceType(choice);
                        break;
                    case ObservationString.TEXT_CHOICE:
                        answerChoice = getTextChoiceType(choice);
                        break;
                    case ObservationString.TIME_CHOICE:
                        answerChoice = getTimeChoiceType(choice);
                        break;
                    default:
                        answerChoice = getDefaultAnswerChoiceType(answerConfig,gson,choice);
                }
                // The rank is written onto the answer itself, so setAnswerPhotos, which runs later
                // for the same answer, also stores its photos under 0.
                if (answer.getRank() == null) {
                    answer.setRank(0);
                }
                setAnswerChoice(answer.getQuestionId(), answer.getRank(), answerChoice, answerConfig.getType());
            }
        }
    }

    /**
     * The date, text and time builders differ only in the value constant, and none of them marks
     * its choice as default.
     */
    private AnswerChoice getTimeChoiceType(String choice) {
        AnswerChoice answerChoice;
        answerChoice = new AnswerChoice();
        answerChoice.setId(choice);
        answerChoice.setValue(ObservationString.TIME_CHOICE);
        answerChoice.setDefault(false);
        return answerChoice;
    }

    private AnswerChoice getDateChoiceType(String choice) {
        AnswerChoice answerChoice;
        answerChoice = new AnswerChoice();
        answerChoice.setId(choice);
        answerChoice.setValue(ObservationString.DATE_CHOICE);
        answerChoice.setDefault(false);
        return answerChoice;
    }

    private AnswerChoice getTextChoiceType(String choice) {
        AnswerChoice answerChoice;
        answerChoice = new AnswerChoice();
        answerChoice.setId(choice);
        answerChoice.setValue(ObservationString.TEXT_CHOICE);
        answerChoice.setDefault(false);
        return answerChoice;
    }

    /**
     * Parses the configuration's definition JSON on every call and returns the choice with the
     * matching id.
     */
    private AnswerChoice getDefaultAnswerChoiceType(FormAnswerConfig answerConfig, Gson gson, String choice) {
        AnswerChoice answerChoice;
        AnswerConfigDefinitionDouble answerConfigDefinition;
        answerConfigDefinition = gson.fromJson(answerConfig.getDefinition(),AnswerConfigDefinitionDouble.class);
        answerChoice = answerConfigDefinition.getAnswerChoiceById(choice);
        return answerChoice;
    }

    /**
     * Binds row 0. When the form allows no tag types, the tag section is hidden and the save and
     * finish buttons are left as they are. Otherwise every tag selector is set up and both buttons
     * are enabled on each bind of this row.
     */
    private void feedDetailsRow(DetailsHolder holder) {
        initCommonHolderFields(holder);
        // set the Selectors for the Tags
        if (formVersion.getFormDetails().getAllowedTagTypes() == null) {
            holder.viewBeginExtra.setVisibility(View.GONE);
            return;
        }
        holder.viewBeginExtra.setVisibility(View.VISIBLE);
        handleTailTagUI(holder);
        handleUserTagUI(holder);
        handleFlightTagUI(holder);
        handleBusinessPartnerTagUI(holder);

        handleMissionTypeTagUI(holder);
        handleGateTagUI(holder);

        parentFragment.setEnabledSaveButton(true);
        parentFragment.setEnabledFinishButton(true);
    }

    /**
     * The gate selector is set up only after the airport's gate locations have been fetched, and
     * the callback works on the holder captured here.
     */
    private void handleGateTagUI(final DetailsHolder holder) {
        ConfigurationService.Callback.getGateLocationsCallback callBack = new ConfigurationService.Callback.getGateLocationsCallback() {
            @Override
            public void callback() {
                if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_GATE)) {
                    holder.gateSelector.setLabel("Location (Optional)");
                    holder.gateSelector.setIconResource(R.drawable.location_icon);
                    holder.gateSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.gateSelector.setTag(ObservationString.TAG_GATE);
                            displayDialog(holder.gateSelector);
                        }
                    });
                    // Gates from the mission's tags are loaded only while observedGates is null.
                    // Once the list exists, the in-memory selection wins, even if the user has
                    // emptied it.
                    if (observedGates == null && (mission.getTags().getGateIds() != null)) {
                        List<SharedAirportLocation> foundGates = ConfigurationService.getInstance().getGateByIds(airport.getId(), mission.getTags().getIntegerGateIds());
                        if (foundGates != null && !foundGates.isEmpty()) {
                            for (SharedAirportLocation foundGate : foundGates) {
                                addToObservedGate(foundGate);
                            }
                        }
                    }
                    setTextObservedGate(holder.gateSelector);
                    holder.gateSelector.setVisibility(View.VISIBLE);
                } else {
                    holder.gateSelector.setVisibility(View.GONE);
                }
            }
        };
        // A new request is made with the airport's id on every bind of the details row.
        ConfigurationService.getInstance().getGateLocationsFromServer(airport.getId(),callBack);
    }

    private void handleMissionTypeTagUI(final DetailsHolder holder) {
        if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_MISSION_TYPE)) {
            holder.missionTypeSelector.setLabel("Bill of Work (Optional)");
            holder.missionTypeSelector.setIconResource(R.drawable.mission_type_icon);
            holder.missionTypeSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.missionTypeSelector.setTag(ObservationString.TAG_MISSION_TYPE);
                    displayDialog(holder.missionTypeSelector);
                }
            });
            // A mission type picked earlier in this adapter takes precedence. Otherwise the first
            // type found for the mission's ids is shown, and missionTypeSelected also stores it as
            // the selection.
            if (observedMissionType != null) {
                missionTypeSelected(holder.missionTypeSelector, observedMissionType);
            } else if (mission.getTags().getMissionTypeIds() != null) {
                // get Remote from Database
                List<MissionType> foundMissionTypes = ConfigurationService.getInstance().getMissionTypesByIdsFromDB(mission.getTags().getIntegerMissionTypeIds());
                if (foundMissionTypes != null && !foundMissionTypes.isEmpty()) {
                    missionTypeSelected(holder.missionTypeSelector, foundMissionTypes.get(0));
                }
            }
            holder.missionTypeSelector.setVisibility(View.VISIBLE);
        } else {
            holder.missionTypeSelector.setVisibility(View.GONE);
        }
    }

    private void handleBusinessPartnerTagUI(final DetailsHolder holder) {
        if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_BUSINESS_PARTNER)) {
            holder.companySelector.setLabel("Business Partner (Optional)");
            holder.companySelector.setIconResource(R.drawable.audit_company_icon);
            holder.companySelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.companySelector.setTag(ObservationString.TAG_BUSINESS_PARTNER);
                    displayDialog(holder.companySelector);
                }
            });
            // As with the mission type, a company picked earlier wins. Otherwise the first stored
            // partner found in the database becomes the selection.
            if (missionObservedCompany != null) {
                companySelected(holder.companySelector, missionObservedCompany);
            } else if (mission.getTags().getBusinessPartnerIds() != null) {
                // get Remote from Database
                List<Company> foundCompanies = CompanyServiceRetrofit.getInstance().getAllServicingCompaniesByIdsFromDB(mission.getTags().getIntegerBusinessPartnerIds());
                if (foundCompanies != null && !foundCompanies.isEmpty()) {
                    companySelected(holder.companySelector, foundCompanies.get(0));
                }
            }

            holder.companySelector.setVisibility(View.VISIBLE);
        } else {
            holder.companySelector.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the fixed selectors from the mission, airport, airline and form. The start date string
     * must match the ISO pattern, or parsing throws.
     */
    private void initCommonHolderFields(DetailsHolder holder) {
        DateTime startDate = DateTimeFormat.forPattern(ObservationString.ISO_DATE_FORMAT).parseDateTime(mission.getStartDate());
        SimpleDateFormat formatDate = new SimpleDateFormat(ObservationString.DISPLAY_DATE_FORMAT);
        // A mission without a server id is shown as new.
        holder.txtTitle.setText(mission.getId() == null ? "New Observation" : "Edit Observation");
        holder.dateSelector.setLabel(formatDate.format(startDate.toDate()));
        holder.dateSelector.setSelectedColor(true);
        holder.locationSelector.setSelectedColor(true);
        holder.locationSelector.setLabel(airport.getCode());
        holder.locationSelector.setIconResource(R.drawable.airport_icon);
        holder.projectSelector.setSelectedColor(true);
        holder.projectSelector.setLabel(airline.name);
        holder.projectSelector.setIconResource(R.drawable.airline_icon);
        holder.formSelector.setSelectedColor(true);
        holder.formSelector.setLabel(formVersion.getName());
        holder.formSelector.setIconResource(R.drawable.mission_type_icon);

        // disabled all common selectors
        holder.dateSelector.setEnabled(false);
        // These four selectors only display values and cannot be changed from this row.
        holder.projectSelector.setEnabled(false);
        holder.locationSelector.setEnabled(false);
        holder.formSelector.setEnabled(false);
    }

    /**
     * Flight numbers are typed rather than picked, so this selector is made editable and gets a
     * text watcher instead of a click listener.
     */
    private void handleFlightTagUI(final DetailsHolder holder) {
        if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_FLIGHT)) {
            holder.flightSelector.setEditable(true);
            holder.flightSelector.setIconResource(R.drawable.ic_flight_number);
            holder.flightSelector.setEditHint(parentFragment.getString(R.string.flight_optional));
            holder.flightSelector.setOnTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any non-empty text becomes the only flight number, trimmed. Clearing the
                    // text leaves an empty list rather than null, so later binds show nothing
                    // instead of falling back to the mission's flight numbers.
                    String flightNumber = String.valueOf(s);
                    if (!flightNumber.isEmpty()) {
                        missionObservedFlightNumbers = new ArrayList<>();
                        missionObservedFlightNumbers.add(0, flightNumber.trim());
                        holder.flightSelector.setSelectedColor(true);
                    } else if (missionObservedFlightNumbers != null && flightNumber.isEmpty()) {
                        missionObservedFlightNumbers = new ArrayList<>();
                        holder.flightSelector.setSelectedColor(false);
                    } else {
                        holder.flightSelector.setEditHint(parentFragment.getString(R.string.flight_optional));
                        holder.flightSelector.setSelectedColor(false);
                    }
                }
            });
            if (missionObservedFlightNumbers != null) {
                // Several numbers are joined with spaces; for example, "AB12" and "CD34" show as
                // "AB12 CD34".
                StringBuilder builder = new StringBuilder();
                for (String flight : missionObservedFlightNumbers) {
                    builder.append(flight).append(" ");
                }
                holder.flightSelector.setEditLabelText(builder.toString().trim());
            } else if (mission.getTags().getFlightNumbers() != null) {
                StringBuilder builder = new StringBuilder();
                for (String flight : mission.getTags().getFlightNumbers()) {
                    builder.append(flight).append(" ");
                }
                holder.flightSelector.setEditLabelText(builder.toString().trim());
            }
            holder.flightSelector.setVisibility(View.VISIBLE);
        } else {
            holder.flightSelector.setVisibility(View.GONE);
        }
    }

    private void handleUserTagUI(final DetailsHolder holder) {
        if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_USER)) {
            holder.personSelector.setIconResource(R.drawable.audit_company_icon);
            holder.personSelector.setLabel(parentFragment.getString(R.string.person_observed));
            holder.personSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.personSelector.setTag(ObservationString.TAG_USER);
                    displayDialog(holder.personSelector);
                }
            });
            // Members are read from the database only while missionObservedUsers is null. If none
            // of the mission's user ids are found, the list stays null and the lookup repeats on
            // the next bind.
            if (missionObservedUsers != null) {
                setTextObservedPerson(holder.personSelector);
            } else if (mission.getTags().getUserIds() != null) {
                List<AuditableMember> foundMembers = AuditServiceRetrofit.getInstance().getAuditableMemberWhereIdsFromDb(mission.getTags().getIntegerUserIds());
                for (AuditableMember foundMember : foundMembers) {
                    addToObservedAuditableMember(foundMember);
                }
                setTextObservedPerson(holder.personSelector);
            }
            holder.personSelector.setVisibility(View.VISIBLE);
        } else {
            holder.personSelector.setVisibility(View.GONE);
        }
    }

    private void handleTailTagUI(final DetailsHolder holder) {
        if (formVersion.getFormDetails().getAllowedTagTypes().containsKey(ObservationString.TAG_TAIL)) {
            holder.aircraftSelector.setLabel(parentFragment.getString(R.string.aircraft_observed));
            holder.aircraftSelector.setIconResource(R.drawable.aircraft_icon);
            holder.aircraftSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.aircraftSelector.setTag(ObservationString.TAG_TAIL);
                    displayDialog(holder.aircraftSelector);
                }
            });
            // Same rule as for users: tails from the mission's tags are loaded until a tail list
            // exists.
            if (missionObservedTails != null) {
                setTextObservedAircraft(holder.aircraftSelector);
            } else if (mission.getTags().getTailIds() != null) {
                List<ObservationAirplane> foundTails = ConfigurationService.getInstance().getAirplaneWhereIdsFromDB(mission.getTags().getIntegerTailIds());

                for (ObservationAirplane foundTail : foundTails) {
                    addToObservedTails(foundTail);
                }
                setTextObservedAircraft(holder.aircraftSelector);
            }
            holder.aircraftSelector.setVisibility(View.VISIBLE);
        } else {
            holder.aircraftSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null both when the rank has no entry and when its choice was toggled off.
     */
    AnswerChoice getSelectedSingleChoice(String questionId, int rank) {
        if (answerSingleChoiceMap != null && answerSingleChoiceMap.containsKey(questionId)) {
            return answerSingleChoiceMap.get(questionId).get(rank);
        }
        return null;
    }

    /**
     * A rank whose choice was toggled off keeps its key with a null value, so it still counts as
     * selected here.
     */
    boolean hasSelectedAnyOption(String questionId, int rank) {
        return answerSingleChoiceMap != null && answerSingleChoiceMap.containsKey(questionId) && answerSingleChoiceMap.get(questionId).containsKey(rank);
    }

    /**
     * User and aircraft ids are resolved from the local database and show "UNKNOWN" when not
     * found. The result is empty when the question has no tag of that type at that rank.
     */
    String getAnswerObservedTagText(String questionId, int rank, String tagType) {
        switch (tagType){
            case ObservationString.TAG_USER:
                if (answerObservedUserMap != null && answerObservedUserMap.containsKey(questionId)) {
                    String id = answerObservedUserMap.get(questionId).get(rank);
                    if (id == null) {break;}
                    AuditableMember user = AuditServiceRetrofit.getInstance().getAuditableMemberByIdFromDb(Integer.parseInt(id));
                    return (user != null) ? user.getUserDisplayString() : "UNKNOWN";
                }
                break;

            case ObservationString.TAG_FLIGHT:
                if (answerObservedFlightMap != null && answerObservedFlightMap.containsKey(questionId)) {
                    // For flights the stored number is returned as is. That is null, not empty,
                    // when the question has flight tags only at other ranks.
                    return answerObservedFlightMap.get(questionId).get(rank);
                }
                break;

            case ObservationString.TAG_TAIL:
                if (answerObservedTailMap != null && answerObservedTailMap.containsKey(questionId)) {
                    String id = answerObservedTailMap.get(questionId).get(rank);
                    if (id == null) {break;}
                    ObservationAirplane plane = ConfigurationService.getInstance().getAirplaneByIdFromDB(Integer.parseInt(id));
                    return (plane != null) ? plane.getTailDisplayString() : "UNKNOWN";
                }
                break;
        }
        return "";
    }

    /**
     * Null when the question or rank has no entry; otherwise it is the list stored for that rank.
     */
    List<AnswerChoice> getSelectedMultiChoice(String questionId, int rank) {
        if (answerMultiChoiceMap != null && answerMultiChoiceMap.containsKey(questionId)) {
            return answerMultiChoiceMap.get(questionId).get(rank);
        }
        return null;
    }

    /**
     * This and the getters below return the adapter's own maps and lists, so changes made by a
     * caller affect what the rows display.
     */
    public HashMap<String, HashMap<Integer, AnswerChoice>> getSingleChoiceAnswers() {
        return answerSingleChoiceMap;
    }

    public HashMap<String, HashMap<Integer, List<AnswerChoice>>> getMultiChoiceAnswers() {
        return answerMultiChoiceMap;
    }

    public HashMap<String, HashMap<Integer, LinkedHashMap<Integer, AnswerComment>>> getCommentsMap() {
        return commentsMap;
    }

    public List<AuditableMember> getMissionObservedUsers() {
        return missionObservedUsers;
    }

    public List<ObservationAirplane> getMissionObservedTails() {
        return missionObservedTails;
    }

    public List<String> getMissionObservedFlightNumbers() {
        return missionObservedFlightNumbers;
    }

    public HashMap<String, HashMap<Integer, String>> getAnswerObservedUserMap() {
        return answerObservedUserMap;
    }

    public HashMap<String, HashMap<Integer, String>> getAnswerObservedTailMap() {
        return answerObservedTailMap;
    }

    public HashMap<String, HashMap<Integer, String>> getAnswerObservedFlightMap() {
        return answerObservedFlightMap;
    }

    public HashMap<String, HashMap<Integer, LinkedList<PhotoStub>>> getPhotoUtilURIMap() {
        return photoUtilURIMap;
    }

    public HashMap<String, HashMap<Integer, LinkedList<ObservationPhoto>>> getObservationPhotos() {
        return observationPhotos;
    }

    public Company getMissionObservedCompany() {
        return missionObservedCompany;
    }

    public MissionType getObservedMissionType() {
        return observedMissionType;
    }

    public List<SharedAirportLocation> getObservedGates() {
        return observedGates;
    }

    /**
     * Routes a selector click by the tag string its click listener set. Only user, tail, business
     * partner, mission type and gate open a dialog; any other tag, flight included, just logs a
     * warning.
     */
    private void displayDialog(final ObservationOtherSelector tagSelector) {
        int displayButton = -1;
        String tagType = tagSelector.getTag().toString();
        switch (tagType){
            case ObservationString.TAG_USER :
                displayButton = 0;
                break;
            case ObservationString.TAG_TAIL:
                displayButton = 1;
                break;
            case ObservationString.TAG_BUSINESS_PARTNER:
                displayButton = 2;
                break;
            case ObservationString.TAG_MISSION_TYPE:
                displayButton = 3;
                break;
            case ObservationString.TAG_GATE:
                displayButton = 4;
                break;
        }
        switch (displayButton) {
            case 0:
                displayUserTagDialog(tagSelector);
                break;
            case 1:
                displayTailDialog(tagSelector);
                break;
            case 2:
                displayBusinessPartnerDialog(tagSelector);
                break;
            case 3:
                displayMissionTypeDialog(tagSelector);
                break;
            case 4:
                displayGateDialog(tagSelector);
                break;
            default:
                Log.w(TAG,"Unsupported tag type");
        }
    }

    /**
     * Items and checked flags are built from the same list in the same order, so the dialog's
     * index maps straight back to a gate. Each tick adds or removes the gate at once. Done only
     * refreshes the label and enables the buttons, so ticks are kept however the dialog closes.
     */
    private void displayGateDialog(final ObservationOtherSelector tagSelector) {
        final List<SharedAirportLocation> gates = ConfigurationService.getInstance().getGateByLocationId(airport.getId());
        String[] items = createGateNameDialogItems(gates);
        boolean[] gatesChecked = createGatesCheckedItems(gates);

        AlertDialog.Builder builder = new AlertDialog.Builder(CyriRioApplication.getInstance().getCurrentActivity());
        builder.setMultiChoiceItems(items, gatesChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    addToObservedGate(gates.get(which));
                } else {
                    removeFromObservedGate(gates.get(which));
                }
            }
        });
        builder.setPositiveButton(parentFragment.getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTextObservedGate(tagSelector);
                        dialog.dismiss();

                        parentFragment.setEnabledSaveButton(true);
                        parentFragment.setEnabledFinishButton(true);
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displayMissionTypeDialog(final ObservationOtherSelector tagSelector) {
        // A plain item list of every mission type in the local database; tapping an entry selects
        // it and closes the dialog.
        final List<MissionType> displayList = ConfigurationService.getInstance().getMissionTypesFromDb();
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(parentFragment.getContext());
        alt_bld.setItems(createMissionTypeDialogItems(displayList), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                missionTypeSelected(tagSelector, displayList.get(item));
                dialog.dismiss();
                parentFragment.setEnabledSaveButton(true);
                parentFragment.setEnabledFinishButton(true);
            }
        });
        alt_bld.create().show();
    }

    private void displayBusinessPartnerDialog(final ObservationOtherSelector tagSelector) {
        // Compares references. The check holds because the click listener stored this same
        // constant as the tag.
        if (ObservationString.TAG_BUSINESS_PARTNER == tagSelector.getTag()) {
            final List<Company> displayList = CompanyServiceRetrofit.getInstance().getAllServicingCompaniesFromDB();
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(parentFragment.getContext());
            alt_bld.setItems(createCompanyDialogItems(displayList), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    companySelected(tagSelector, displayList.get(item));
                    dialog.dismiss();
                    parentFragment.setEnabledSaveButton(true);
                    parentFragment.setEnabledFinishButton(true);
                }
            });
            alt_bld.create().show();
        }
    }

    private void displayTailDialog(final ObservationOtherSelector tagSelector) {
        try {
            // The airplanes offered are those of the mission's first project. If loading them
            // throws AsyncRequestException, the error is logged and no dialog is shown.
            int projectID = Integer.parseInt(mission.getTags().getProjectIds().get(0));
            final List<ObservationAirplane> airplanes = ConfigurationService.getInstance().getAllObservationAirplaneFromDB(projectID);
            String[] items = createAirplaneNameDialogItems(airplanes);
            boolean[] airplanesChecked = createAirplaneCheckedItems(airplanes);

            AlertDialog.Builder builder = new AlertDialog.Builder(CyriRioApplication.getInstance().getCurrentActivity());
            builder.setMultiChoiceItems(items, airplanesChecked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        addToObservedTails(airplanes.get(which));
                    } else {
                        removeFromObservedTails(airplanes.get(which));
                    }
                }
            });
            builder.setPositiveButton(CyriRioApplication.getInstance().getBaseContext().getString(R.string.done),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setTextObservedAircraft(tagSelector);
                            dialog.dismiss();
                            parentFragment.setEnabledSaveButton(true);
                            parentFragment.setEnabledFinishButton(true);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (AsyncRequestException e1) {
            CyririoErrorHelper.logException(e1);
        }
    }

    private void displayUserTagDialog(final ObservationOtherSelector tagSelector) {
        try {
            // Offers every auditable member in the local database, ticked when already in
            // missionObservedUsers. As in the gate dialog, ticks apply immediately.
            final List<AuditableMember> auditableMemberList = AuditServiceRetrofit.getInstance().getAllAuditableMembersFromDb();
            String[] items = createAuditNameDialogItems(auditableMemberList);
            boolean[] auditableMembersChecked = createAuditableCheckedItems(auditableMemberList);

            AlertDialog.Builder builder = new AlertDialog.Builder(CyriRioApplication.getInstance().getCurrentActivity());
            builder.setMultiChoiceItems(items, auditableMembersChecked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        addToObservedAuditableMember(auditableMemberList.get(which));
                    } else {
                        removeFromObservedAuditableMember(auditableMemberList.get(which));
                    }
                }
            });
            builder.setPositiveButton(parentFragment.getString(R.string.done),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setTextObservedPerson(tagSelector);
                            parentFragment.setEnabledSaveButton(true);
                            parentFragment.setEnabledFinishButton(true);

                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (AsyncRequestException e1) {
            CyririoErrorHelper.logException(TAG,e1);
        }
    }

    /**
     * Shows the company name, marks the selector as selected and keeps this company as the single
     * observed partner.
     */
    private void companySelected(ObservationOtherSelector tagSelector, Company company) {
        tagSelector.setSelectedColor(true);
        tagSelector.setSelected(true);
        tagSelector.setLabel(company.getName());
        missionObservedCompany = company;
    }

    private void missionTypeSelected(ObservationOtherSelector tagSelector, MissionType missionType) {
        tagSelector.setSelectedColor(true);
        tagSelector.setSelected(true);
        tagSelector.setLabel(missionType.name);
        observedMissionType = missionType;
    }

    /**
     * Shows the first two gate names and counts the rest: four gates give "A, B and 2 other(s)".
     * With no gates, the selector shows the placeholder string in the unselected color.
     */
    private void setTextObservedGate(ObservationOtherSelector tagSelector) {
        StringBuilder tValue = new StringBuilder();
        if (observedGates!=null && !observedGates.isEmpty()) {
            tValue.append(observedGates.get(0).getAirportLocation().getName());
            if (observedGates.size() >= 2) tValue.append(", ").append(observedGates.get(1).getAirportLocation().getName());
            if (observedGates.size() > 2) tValue.append(" and ").append(observedGates.size() - 2).append(" other(s)");
            tagSelector.setSelectedColor(true);
        } else {
            tValue.append(parentFragment.getString(R.string.observed_location));
            tagSelector.setSelectedColor(false);
        }
        tagSelector.setLabel(tValue.toString());
    }

    /**
     * Creates the list on first use and skips a gate whose location id is already present, so each
     * location appears once.
     */
    private void addToObservedGate(SharedAirportLocation gate) {
        if (observedGates == null) {
            observedGates = new ArrayList<>();
        }
        if (!isAddedAlreadyGate(gate)) {
            observedGates.add(gate);
        }
    }

    private void removeFromObservedGate(SharedAirportLocation gate) {
        if (observedGates == null) { return;}
        // Iterates over a copy, because removing from observedGates while iterating it would throw
        // ConcurrentModificationException. Every entry with the same location id is removed.
        List<SharedAirportLocation> gates = new ArrayList<>(observedGates);
        for (SharedAirportLocation currentGate : gates) {
            if (gate.getAirportLocation().getId() == currentGate.getAirportLocation().getId()) {
                observedGates.remove(currentGate);
            }
        }
    }

    private boolean isAddedAlreadyGate(SharedAirportLocation gate) {
        // Expects observedGates to be non-null; addToObservedGate creates it before calling this.
        List<SharedAirportLocation> gates = new ArrayList<>(observedGates);
        for (SharedAirportLocation currentGate : gates) {
            if (currentGate.getAirportLocation().getId() == gate.getAirportLocation().getId()) {
                return true;
            }
        }
        return false;
    }

    private String[] createCompanyDialogItems(List<Company> companies) {
        // Item i of the dialog is companies.get(i), so the click index can be used on the same
        // list.
        String[] stringsArray = new String[companies.size()];
        for (int i = 0; i < companies.size(); i++) {
            stringsArray[i] = StringUtil.isNull(companies.get(i).getName(),"Unknown");
        }
        return stringsArray;
    }

    private String[] createMissionTypeDialogItems(List<MissionType> missionTypes) {
        String[] stringsArray = new String[missionTypes.size()];
        for (int i = 0; i < missionTypes.size(); i++) {
            Log.d(TAG,"MissionType["+i+"]: "+missionTypes.get(i).name);
            stringsArray[i] = StringUtil.isNull(missionTypes.get(i).name,"Unknown");
        }
        return stringsArray;
    }

    /**
     * Each aircraft shows as model code and code joined by a dash, the first two in full and the
     * rest as a count. For example, three tails give "M1-C1, M2-C2 and 1 other(s)".
     */
    private void setTextObservedAircraft(ObservationOtherSelector tagSelector) {
        StringBuilder tValue = new StringBuilder();
        if (missionObservedTails!=null && !missionObservedTails.isEmpty()) {
            tValue.append(missionObservedTails.get(0).getModelCode()).append("-").append(missionObservedTails.get(0).getCode());
            if (missionObservedTails.size() >= 2) tValue.append(", ").append(missionObservedTails.get(1).getModelCode()).append("-").append(missionObservedTails.get(1).getCode());
            if (missionObservedTails.size() > 2) tValue.append(" and ").append(missionObservedTails.size() - 2).append(" other(s)");
            tagSelector.setSelectedColor(true);
        } else {
            tValue.append("Aircraft Observed (Optional)");
            tagSelector.setSelectedColor(false);
        }
        tagSelector.setLabel(tValue.toString());
    }

    private void addToObservedTails(ObservationAirplane airplane) {
        if (missionObservedTails == null) {
            missionObservedTails = new ArrayList<>();
        }
        if (!isAddedAlreadyAirplane(airplane)) {
            missionObservedTails.add(airplane);
        }
    }

    private void removeFromObservedTails(ObservationAirplane airplane) {
        if (missionObservedTails == null) { return;}
        // Checks membership first, then removes every tail with the same id while iterating a copy
        // of the list.
        if (isAddedAlreadyAirplane(airplane)) {
            List<ObservationAirplane> airplanes = new ArrayList<>(missionObservedTails);
            for (ObservationAirplane currentTail : airplanes) {
                if (airplane.getId() == currentTail.getId()) {
                    missionObservedTails.remove(currentTail);
                }
            }
        }
    }

    private boolean isAddedAlreadyAirplane(ObservationAirplane airplane) {
        List<ObservationAirplane> airplanes = new ArrayList<>(missionObservedTails);
        for (ObservationAirplane currentTail : airplanes) {
            if (currentTail.getId() == airplane.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same layout as the aircraft label, using first and last name for each person.
     */
    private void setTextObservedPerson(ObservationOtherSelector tagSelector) {
        StringBuilder tValue = new StringBuilder();
        if (missionObservedUsers!=null && !missionObservedUsers.isEmpty()) {
            tValue.append(missionObservedUsers.get(0).getFirstName()).append(" ").append(missionObservedUsers.get(0).getLastName());
            if (missionObservedUsers.size() >= 2) tValue.append(", ").append(missionObservedUsers.get(1).getFirstName()).append(" ").append(missionObservedUsers.get(1).getLastName());
            if (missionObservedUsers.size() > 2) tValue.append(" and ").append(missionObservedUsers.size() - 2).append(" other(s)");
            tagSelector.setSelectedColor(true);
        } else {
            tValue.append("Person Observed (Optional)");
            tagSelector.setSelectedColor(false);
        }
        tagSelector.setLabel(tValue.toString());
    }

    private void addToObservedAuditableMember(AuditableMember auditableMember) {
        if (missionObservedUsers == null) {
           missionObservedUsers = new ArrayList<>();
        }
        // Resolves to the AuditableMember overload of isAddedAlreadyAirplane, which checks
        // missionObservedUsers by member id.
        if (!isAddedAlreadyAirplane(auditableMember)) {
            missionObservedUsers.add(auditableMember);
        }
    }

    private void removeFromObservedAuditableMember(AuditableMember auditableMember) {
        if (missionObservedUsers == null) { return;}
        List<AuditableMember> auditableMembers = new ArrayList<>(missionObservedUsers);
        for (AuditableMember currentAuditableMember : auditableMembers) {
            if (auditableMember.getId() == currentAuditableMember.getId()) {
                missionObservedUsers.remove(currentAuditableMember);
            }
        }
    }

    private boolean isAddedAlreadyAirplane(AuditableMember auditableMember) {
        // Expects missionObservedUsers to be non-null; addToObservedAuditableMember creates it
        // before calling this.
        List<AuditableMember> auditableMembers = new ArrayList<>(missionObservedUsers);
        for (AuditableMember currentAuditableMember : auditableMembers) {
            if (currentAuditableMember.getId() == auditableMember.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a choice for a question's answer at rank. Single-value types keep one choice per
     * rank and toggle it. For example, "a" then "a" leaves null and disables finish, while "a"
     * then "b" leaves "b". Multiple choice toggles the id within the rank's list. Range and
     * unknown types store nothing and only update the buttons.
     */
    void setAnswerChoice(String questionId,int rank, AnswerChoice choice, String answerConfigCode) {
        boolean isFirstAnswer = false;
        switch (answerConfigCode) {
            case ObservationString.SINGLE_CHOICE:
            case ObservationString.DATE_CHOICE:
            case ObservationString.TIME_CHOICE:
            case ObservationString.TEXT_CHOICE:
                HashMap<Integer, AnswerChoice> answers = answerSingleChoiceMap.get(questionId);
                if (answers == null) {
                    answers = new HashMap<>();
                }

                if (answers.containsKey(rank)) {
                    // this allows to unselect (toggle off) a selected option
                    AnswerChoice currentAnswer = answers.get(rank);
                    if (currentAnswer != null && currentAnswer.getId().equals(choice.getId())) {
                        isFirstAnswer = false;
                        choice = null;
                    } else {
                        isFirstAnswer = true;
                    }
                    // For text answers, a new choice with a null id over an existing answer also
                    // clears the rank.
                    if (ObservationString.TEXT_CHOICE.equals(answerConfigCode) && choice != null && currentAnswer != null && choice.getId() == null) {
                        choice = null;
                    }
                } else {
                    isFirstAnswer = true;
                }

                answers.put(rank, choice);
                answerSingleChoiceMap.put(questionId, answers);
                break;

            case ObservationString.MULTIPLE_CHOICE:

                HashMap<Integer, List<AnswerChoice>> submittedAnswers = answerMultiChoiceMap.get(questionId);
                if (submittedAnswers == null) {
                    submittedAnswers = new HashMap<>();
                }
                List<AnswerChoice> currentAnswers = submittedAnswers.get(rank);
                if (currentAnswers == null) {
                    currentAnswers = new ArrayList<>();
                }

                currentAnswers = addOrRemove(choice, currentAnswers);

                submittedAnswers.put(rank, currentAnswers);
                answerMultiChoiceMap.put(questionId, submittedAnswers);
                // isFirstAnswer is false only after a single-value choice was toggled off. That is
                // the one case in which the finish button is disabled.
                isFirstAnswer = true;
                break;

            case ObservationString.RANGE_CHOICE:
            default:
                isFirstAnswer = true;
                break;
        }

        parentFragment.setEnabledSaveButton(true);
        parentFragment.setEnabledFinishButton(isFirstAnswer);

        // Text and time choices skip the rebind, so the rows are not rebuilt on each of these
        // updates.
        if (!ObservationString.TEXT_CHOICE.equals(answerConfigCode) && !ObservationString.TIME_CHOICE.equals(answerConfigCode))
            notifyDataSetChanged();
    }

    /**
     * Returns a new list without any entry that has choice's id, or with choice appended when the
     * id was absent. For example, [a, b] with b gives [a], and [a] with c gives [a, c].
     */
    private List<AnswerChoice> addOrRemove(AnswerChoice choice, List<AnswerChoice> currentChoices) {
        List<AnswerChoice> newList = new ArrayList<>();
        boolean alreadyHasId = false;
        for (AnswerChoice currentChoice : currentChoices) {
            if (currentChoice.getId().equals(choice.getId())) {
                alreadyHasId = true;
            } else {
                newList.add(currentChoice);
            }
        }
        if (!alreadyHasId) {
            newList.add(choice);
        }
        return newList;
    }

    /**
     * User and tail tags toggle per rank: the same id again removes the tag, and a different id
     * replaces it. Flight tags are set to the trimmed text, or removed when the text is null or
     * empty, and do not rebind the rows. The save button is enabled for any tag type; the finish
     * button is not touched.
     */
    void setAnswerObservedTag(String questionId,int rank, String tagType, String id) {
        switch (tagType){
            case ObservationString.TAG_USER:
                HashMap<Integer, String> userTag = answerObservedUserMap.get(questionId);
                if (userTag == null) {
                    userTag = new HashMap<>();
                }
                // id must be non-null for user and tail tags, because it is dereferenced here.
                if (userTag.containsKey(rank) && id.equals(userTag.get(rank))) {
                    userTag.remove(rank);
                } else {
                    userTag.put(rank,id);
                }
                answerObservedUserMap.put(questionId, userTag);
                notifyDataSetChanged();
                break;

            case ObservationString.TAG_FLIGHT:
                HashMap<Integer, String> flightTag = answerObservedFlightMap.get(questionId);
                if (flightTag == null) {
                    flightTag = new HashMap<>();
                }

                if (id == null || id.isEmpty()) {
                    flightTag.remove(rank);
                } else {
                    flightTag.put(rank,id.trim());
                }
                answerObservedFlightMap.put(questionId,flightTag);
                break;

            case ObservationString.TAG_TAIL:
                HashMap<Integer, String> aircraftTag = answerObservedTailMap.get(questionId);
                if (aircraftTag == null) {
                    aircraftTag = new HashMap<>();
                }

                if (aircraftTag.containsKey(rank) && id.equals(aircraftTag.get(rank))) {
                    aircraftTag.remove(rank);
                } else {
                    aircraftTag.put(rank,id);
                }
                answerObservedTailMap.put(questionId, aircraftTag);
                notifyDataSetChanged();
                break;
        }
        parentFragment.setEnabledSaveButton(true);

    }

    /**
     * True when any selected choice id, at any rank, is listed in the question's failure values.
     * If the question has single-choice entries, its multiple-choice map is not checked.
     */
    private boolean isQuestionAnsweredWithNotExcepted(FormQuestion question) {
        if (answerSingleChoiceMap.containsKey(question.getId())) {
            for (AnswerChoice selektedChoice : answerSingleChoiceMap.get(question.getId()).values()) {
                if (selektedChoice != null && question.getFailureValues() != null && question.getFailureValues().contains(selektedChoice.getId())) {
                    return true;
                }
            }

        } else if (answerMultiChoiceMap.containsKey(question.getId())) {
            for (List<AnswerChoice> selektedChoiceList : answerMultiChoiceMap.get(question.getId()).values()) {
                for (AnswerChoice selektedChoice : selektedChoiceList) {
                    if (question.getFailureValues() != null && question.getFailureValues().contains(selektedChoice.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String[] createAuditNameDialogItems(List<AuditableMember> members) {
        String[] stringsArray = new String[members.size()];
        for (int i = 0; i < members.size(); i++) {
            stringsArray[i] = members.get(i).getFirstName() + " " + members.get(i).getLastName();
        }
        return stringsArray;
    }

    /**
     * Adds " - Terminal X" when the location has a terminal, so a gate B12 in terminal 2 shows as
     * "B12 - Terminal 2".
     */
    private String[] createGateNameDialogItems(List<SharedAirportLocation> gates) {
        List<String> titleList = new ArrayList<>();

        for (int i=0; i < gates.size(); i++) {
            String title = gates.get(i).getAirportLocation().getName();
            if (gates.get(i).getAirportLocation().getTerminal() != null && !gates.get(i).getAirportLocation().getTerminal().isEmpty()) {
                String terminal = " - Terminal " + gates.get(i).getAirportLocation().getTerminal();
                title += terminal;
            }
            titleList.add(title);
        }
        return titleList.toArray(new String[titleList.size()]);
    }

    private String[] createAirplaneNameDialogItems(List<ObservationAirplane> airplanes) {
        String[] stringsArray = new String[airplanes.size()];
        for (int i = 0; i < airplanes.size(); i++) {
            stringsArray[i] = airplanes.get(i).getModelCode() + "-" +  airplanes.get(i).getCode();
        }

        return stringsArray;
    }

    /**
     * Parallel to the name array: element i says whether airplane i is already in
     * missionObservedTails, matched by id.
     */
    private boolean[] createAirplaneCheckedItems(List<ObservationAirplane> airplanes) {
        boolean[] checkedItems = new boolean[airplanes.size()];
        for (int i = 0; i < airplanes.size(); i++) {
            checkedItems[i] = isAirplaneChecked(airplanes.get(i));
        }
        return checkedItems;
    }

    private boolean isAirplaneChecked(ObservationAirplane airplane) {
        if (missionObservedTails == null || missionObservedTails.isEmpty()) {return false;}
        for (ObservationAirplane currentPlane : missionObservedTails) {
            if (airplane.getId()==currentPlane.getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean[] createAuditableCheckedItems(List<AuditableMember> auditableMemberList) {
        boolean[] checkedItems = new boolean[auditableMemberList.size()];
        for (int i = 0; i < auditableMemberList.size(); i++) {
            checkedItems[i] = isUserChecked(auditableMemberList.get(i));
        }
        return checkedItems;
    }

    private boolean[] createGatesCheckedItems(List<SharedAirportLocation> gates) {
        boolean[] checkedItems = new boolean[gates.size()];
        for (int i = 0; i < gates.size(); i++) {
            checkedItems[i] = isGateChecked(gates.get(i));
        }
        return checkedItems;
    }

    private boolean isGateChecked(SharedAirportLocation gate) {
        if (observedGates == null || observedGates.isEmpty()) {return false;}
        for (SharedAirportLocation currentGate : observedGates) {
            if (gate.getAirportLocation().getId()==currentGate.getAirportLocation().getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean isUserChecked(AuditableMember user) {
        if (missionObservedUsers == null || missionObservedUsers.isEmpty()) {return false;}
        for (AuditableMember currentUser : missionObservedUsers) {
            if (user.getId()==currentUser.getId()) {
                return true;
            }
        }
        return false;
    }
    /*
     * This method checks if the rank, commentPos exists in the comment map and sets deleted flag
     */
    void removeComment(String questionId, int rank, int commentPos) {
        // Deleting only sets the flag. The comment stays in the map, so getAllComments still
        // returns it, and setComments at the same position clears the flag again. When the
        // question or rank has no comments, the method returns before enabling the buttons.
        HashMap<Integer, LinkedHashMap<Integer, AnswerComment>> commentsHashMap = commentsMap.get(questionId);
        if (commentsHashMap == null) {return;}

        LinkedHashMap<Integer, AnswerComment> answerCommentMap = commentsHashMap.get(rank);
        if (answerCommentMap == null) {return;}

        // mark the comment at commentPos as deleted
        if (answerCommentMap.containsKey(commentPos)) {
            AnswerComment answerComment = answerCommentMap.get(commentPos);
            answerComment.setDeleted(true);
            answerCommentMap.put(commentPos,answerComment);
            commentsHashMap.put(rank, answerCommentMap);
            commentsMap.put(questionId,commentsHashMap);
        }
        parentFragment.setEnabledSaveButton(true);
        parentFragment.setEnabledFinishButton(true);
    }

    void setComments(String questionId,int rank, int commentPos, AnswerComment answerComment) {
        // Stores or replaces the comment at commentPos under the question and rank, setting its
        // question id and clearing its deleted flag. A null comment is ignored.
        if (answerComment == null) {return;}

        HashMap<Integer, LinkedHashMap<Integer, AnswerComment>> commentsHashMap = commentsMap.get(questionId);
        LinkedHashMap<Integer, AnswerComment> answerCommentMap = null;

        if (commentsHashMap == null) {
            commentsHashMap = new HashMap<>();
            answerCommentMap = new LinkedHashMap<>();
        } else {
            answerCommentMap = commentsHashMap.get(rank);
        }

        if (answerCommentMap == null) {
            answerCommentMap = new LinkedHashMap<>();
        }

        answerComment.setQuestionId(questionId);
        answerComment.setDeleted(false);
        answerCommentMap.put(commentPos, answerComment);
        commentsHashMap.put(rank, answerCommentMap);
        commentsMap.put(questionId,commentsHashMap);
        parentFragment.setEnabledSaveButton(true);
        parentFragment.setEnabledFinishButton(true);
    }

    /**
     * Never returns null: a missing question, rank or position yields a new, empty AnswerComment
     * that is not stored.
     */
    public AnswerComment getComments(String questionId,int rank,int commentPos) {
        HashMap<Integer, LinkedHashMap<Integer, AnswerComment>> commentsHashMap = commentsMap.get(questionId);
        if (commentsHashMap == null) {return new AnswerComment();}

        LinkedHashMap<Integer, AnswerComment> answerCommentMap = commentsHashMap.get(rank);
        if (answerCommentMap == null) {return new AnswerComment();}

        AnswerComment answerComment = answerCommentMap.get(commentPos);
        if (answerComment == null) {return new AnswerComment();}

        return answerComment;
    }

    /**
     * Returns comments in the order their positions were first put, deleted ones included. Returns
     * null when the question or rank has none.
     */
    ArrayList<AnswerComment> getAllComments(String questionId,int rank) {
        HashMap<Integer, LinkedHashMap<Integer, AnswerComment>> commentsHashMap = commentsMap.get(questionId);
        if (commentsHashMap == null) {return null;}

        LinkedHashMap<Integer, AnswerComment> answerCommentMap = commentsHashMap.get(rank);
        if (answerCommentMap == null) {return null;}
        return new ArrayList<>(answerCommentMap.values());
    }

    private void initialAnswerCount(FormQuestion question) {
        // count is done only at the initiation
        if (!answerCountMap.containsKey(question.getId())) {
            int count = getAnswerCount(question);
            answerCountMap.put(question.getId(),count);
        }
    }

    /**
     * Min answers null or 0 gives 1; min equal to max gives that number; otherwise the result is
     * min. For example, min 2 and max 5 give 2, and min 3 and max 3 give 3.
     */
    private int getAnswerCount(FormQuestion question) {
        if (question.getMinAnswers() == null || question.getMinAnswers() == 0) {
            return 1;
        }

        if (question.getMinAnswers().equals(question.getMaxAnswers())) {
            return question.getMaxAnswers();
        }

        return question.getMinAnswers();
    }

    int getAnswerCountMap(String questionId) {
        // Unboxes the stored count, so an id that is not among the adapter's questions throws
        // NullPointerException.
        return answerCountMap.get(questionId);
    }

    void setAnswerCountMap(String questionId,int count) {
        answerCountMap.put(questionId,count);
    }

    ObservationMission getObservationMission() {
        return mission;
    }

    ObservationFormFragment getParentFragment() {
        return parentFragment;
    }

    /**
     * When nothing is stored, a new empty list is returned and not put in the map, so entries
     * added to it are lost.
     */
    LinkedList<PhotoStub> getPhotosUri(String questionId, int rank) {
        if (photoUtilURIMap !=null && photoUtilURIMap.containsKey(questionId) && photoUtilURIMap.get(questionId).containsKey(rank)) {
            return photoUtilURIMap.get(questionId).get(rank);
        }
        return new LinkedList<>();
    }

    LinkedList<ObservationPhoto> getMissionPhotos(String questionId, int rank) {
        if (observationPhotos !=null && observationPhotos.containsKey(questionId) && observationPhotos.get(questionId).containsKey(rank)) {
            return observationPhotos.get(questionId).get(rank);
        }
        return new LinkedList<>();
    }

    /**
     * Adds a camera photo file to its question and rank, both taken from the file name, and starts
     * its upload. For example, dash parts "abc", "12" and "0" after the request code give question
     * id "abc#12" and rank 0. A non-numeric rank part throws NumberFormatException.
     */
    public void setActivityResultURI(Uri selectedUri) {
        android.util.Log.d(TAG,"setActivityResultURI "+selectedUri);
        // file name format: 101-<questionIdPart1>-<questionIdPart2>-<rank>-...
        // Only the file name is split on its dashes: a directory's name may hold dashes too.
        String[] arr = selectedUri.getLastPathSegment().split("-");
        // A name with fewer than four dash parts is not one of these photos and is ignored.
        if (arr.length < 4) {return;}
            String[] pathArr = arr[0].split("/");
        // The photo is handled only when the first dash part, taken after any slash, equals the
        // camera request code.
        if (pathArr[pathArr.length-1].equals(ObservationString.CAMERA_REQUEST_CODE)) {
            String questionId = arr[1]+"#"+arr[2];
            String rank = arr[3];
            if (photoUtilURIMap == null) {
                photoUtilURIMap = new HashMap<>();
            }
            HashMap<Integer, LinkedList<PhotoStub>> urisRank = photoUtilURIMap.get(questionId);
            if (urisRank == null) {urisRank = new HashMap<>();}

            LinkedList<PhotoStub> submittedUris = urisRank.get(Integer.parseInt(rank));
            if (submittedUris == null) {submittedUris = new LinkedList<>();}

            PhotoStub photoStub = new PhotoStub();
            // The stub gets the local mission id only when it is positive, and the server id only
            // when it is non-zero.
            if (mission.getLocalMissionId() != null && mission.getLocalMissionId() > 0)  photoStub.setLocalMissionId(mission.getLocalMissionId());
            if (mission.getId() != null && mission.getId() != 0) photoStub.setMissionId(mission.getId());
            photoStub.setQuestionId(questionId);
            photoStub.setAnswerRank(Integer.parseInt(rank));
            photoStub.setUri(selectedUri);
            photoStub.setUriPath(selectedUri.getPath());

            submittedUris.add(photoStub);
            urisRank.put(Integer.parseInt(rank), submittedUris);
            photoUtilURIMap.put(questionId,urisRank);

            // The upload is enqueued and finishes later; the stub is already listed, and the rows
            // refresh without waiting for it.
            uploadPhotoToServer(photoStub);

            notifyDataSetChanged();
        }
    }

    public void photoRemoved(Uri selectedUri) {
        android.util.Log.d(TAG,"photoRemoved "+selectedUri);
        // Removes the first stub whose URI path matches, using the same file name rule as
        // setActivityResultURI. The loop stops right after removing, since iterating the list
        // further after remove would throw ConcurrentModificationException. A list that becomes
        // empty stays in the map under its rank.
        String[] arr = selectedUri.getLastPathSegment().split("-");
        if (arr.length < 4) {return;}
        String[] pathArr = arr[0].split("/");
        if (pathArr[pathArr.length-1].equals(ObservationString.CAMERA_REQUEST_CODE)) {
            String questionId = arr[1]+"#"+arr[2];
            String rank = arr[3];

            if (photoUtilURIMap == null) {return;}
            HashMap<Integer, LinkedList<PhotoStub>> urisRank = photoUtilURIMap.get(questionId);
            if (urisRank == null) {return;}

            LinkedList<PhotoStub> submittedUris = urisRank.get(Integer.parseInt(rank));
            if (submittedUris == null) {return;}

            for (PhotoStub photoStub : submittedUris) {
                if (selectedUri.getPath().equals(photoStub.getUri().getPath())) {
                    submittedUris.remove(photoStub);
                    break;
                }
            }

            if (!submittedUris.isEmpty()) {
                urisRank.put(Integer.parseInt(rank), submittedUris);
                photoUtilURIMap.put(questionId,urisRank);
            }
            notifyDataSetChanged();
        }
    }

    public void photoSubmittedRemoved(String originalUrl) {
        android.util.Log.d(TAG,"submittedPhotoRemoved "+originalUrl);
        LinkedList<ObservationPhoto> observationPhotoLinkedList;
        // Marks every submitted photo with this original URL as deleted, across all questions and
        // ranks, and leaves the photos in their lists. Putting a rebuilt list back under an
        // existing rank does not change the map's structure, so iteration over its keys is not
        // disturbed.
        if (observationPhotos != null) {
            for (String questionId : observationPhotos.keySet()) {
                for (Integer rank : observationPhotos.get(questionId).keySet()) {
                    observationPhotoLinkedList = observationPhotos.get(questionId).get(rank);
                    LinkedList<ObservationPhoto> photosToKeep = new LinkedList<>();
                    for (ObservationPhoto observationPhoto : observationPhotoLinkedList) {
                        if (originalUrl.equals(observationPhoto.getOriginalUrl())) {
                            observationPhoto.setDeleted(true);
                        }
                        photosToKeep.add(observationPhoto);
                    }
                    observationPhotos.get(questionId).put(rank, photosToKeep);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Sends the file as a multipart "file" part with type image/jpeg. The lock covers only
     * building and enqueueing the call; the response arrives later in the callback.
     */
    private synchronized void uploadPhotoToServer(final PhotoStub photoStub) {
        Log.d(TAG,"uploadPhotoToServer: "+photoStub);
        File uploadedPhoto = new File(photoStub.getUri().getPath());
        // create RequestBody instance from file
        RequestBody photoBody = RequestBody.create(MediaType.parse("image/jpeg"), uploadedPhoto);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part photo = MultipartBody.Part.createFormData("file", uploadedPhoto.getName(), photoBody);

        ObservationServiceRetrofit.getInstance().getApi().submitPhoto(photo).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(response.body().string()));
                        // A response with no id yields the -1 default, and the stub is left
                        // without a server id.
                        int serverPhotoID = jsonObject.optInt("id",-1);
                        if (serverPhotoID == -1) {
                            return;
                        }
                        photoStub.setId(serverPhotoID);

                        // Now we need to set this uploaded to the photoUtilURIMap
                        String[] arr = photoStub.getUri().getLastPathSegment().split("-");
                        if (arr.length < 4) {return;}
                        String[] pathArr = arr[0].split("/");
                        if (pathArr[pathArr.length-1].equals(ObservationString.CAMERA_REQUEST_CODE)) {
                            String questionId = arr[1]+"#"+arr[2];
                            String rank = arr[3];
                            if (photoUtilURIMap == null) {
                                photoUtilURIMap = new HashMap<>();
                            }
                            HashMap<Integer, LinkedList<PhotoStub>> urisRank = photoUtilURIMap.get(questionId);
                            if (urisRank == null) {urisRank = new HashMap<>();}

                            LinkedList<PhotoStub> submittedUris = urisRank.get(Integer.parseInt(rank));
                            if (submittedUris == null) {
                                submittedUris = new LinkedList<>();
                                submittedUris.add(photoStub);
                            } else {
                                // Replaces the entry that has the same URI with the uploaded stub,
                                // which moves it to the end: with stubs [s1, s2, s3] and s1
                                // finishing, the list becomes [s2, s3, s1]. If no list exists for
                                // the rank, a new one holds this stub alone.
                                LinkedList<PhotoStub> newStubList= new LinkedList<>();
                                for (PhotoStub stub : submittedUris) {
                                    if (!stub.getUri().equals(photoStub.getUri())) {
                                        newStubList.add(stub);
                                    }
                                }
                                newStubList.add(photoStub);
                                submittedUris = newStubList;
                            }

                            urisRank.put(Integer.parseInt(rank), submittedUris);
                            photoUtilURIMap.put(questionId,urisRank);
                        }
                    } catch (JSONException|IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed upload is only logged, with the current user's id, and the stub keeps
                // no server id.
                CyririoErrorHelper.logException("Not able to upload photo: userID: "+ GlobalUserService.getInstance().getMe().getUserId(),t);
            }
        });
    }
}
