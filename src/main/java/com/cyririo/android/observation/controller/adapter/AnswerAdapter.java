/*
 * Renders the answer rows for one form question, with the row count read from the parent
 * QuestionsAdapter's answer count map under the question id. Each bind picks an input style from
 * the question's answer configuration type (date, time, free text, or a horizontal list of choice
 * buttons). It then attaches nested comment and photo lists and shows the observed-tag picker and
 * the add/remove-answer control. All answer state is read from and written back to the parent
 * adapter, keyed by question id and row position. Text watchers and dialogs write through
 * setAnswerChoice and setAnswerObservedTag. Recycled rows have their old watchers detached before
 * stored text is restored.
 */
package com.cyririo.android.observation.controller.adapter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.newsfeed.redesign.adapters.PhotosAdapter;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.model.form.answerconfig.AnswerChoice;
import com.cyririo.android.observation.model.form.answerconfig.AnswerConfigDefinitionDate;
import com.cyririo.android.observation.model.form.answerconfig.FormAnswerConfig;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.model.mission.ObservationPhoto;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.PermissionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.ViewHolder> {

    private static final String TAG = AnswerAdapter.class.getCanonicalName();
    private QuestionsAdapter parentAdapter;
    private FormQuestion question;
    private FormDetails formConfig;
    /**
     * Replaced on every bind, so it holds only the adapter of the most recently bound row.
     */
    private PhotosAdapter galleryPhotosAdapter;
    /**
     * Local copy of the parent's count for this question, loaded in the constructor. The
     * add/delete button changes it and pushes it back with setAnswerCountMap; getItemCount reads
     * the parent map, not this field.
     */
    private int answerCount;

    AnswerAdapter(QuestionsAdapter parentAdapter, FormQuestion question, FormDetails formConfig) {
        this.parentAdapter = parentAdapter;
        this.question = question;
        this.formConfig = formConfig;
        this.answerCount = parentAdapter.getAnswerCountMap(question.getId());
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation_answers_layout, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The application context is used only for the layout managers; the dialogs get their
        // context from the parent fragment or the current activity.
        Context mContext = CyriRioApplication.getInstance().getApplicationContext();
        // setup Answer List
        RecyclerView.LayoutManager answerLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL,false);

        // based on question config let that switch views
        String  answerConfigCode = question.getAnswerConfigurationCode();
        // The configuration type selects the input. Anything other than date, time or text falls
        // through to the choice-button list.
        FormAnswerConfig answerConfig = formConfig.getAnswerConfigurations().get(answerConfigCode);
        if (ObservationString.DATE_CHOICE.equals( answerConfig.getType())){
            setHolderForDateAnswer(holder, answerConfig, position);
        } else if (ObservationString.TIME_CHOICE.equals (answerConfig.getType())) {
            setHolderForTimeAnswer(holder, position);
        } else if (ObservationString.TEXT_CHOICE.equals (answerConfig.getType())){
            setHolderForTextAnswer(holder, answerConfig, position);
        } else {
            // Set all other Answerconfig as choice-action config
            ((LinearLayoutManager) answerLayoutManager).setAutoMeasureEnabled(true);
            holder.answerListView.setLayoutManager(answerLayoutManager);
            // The nested adapter gets the bound position as its answer number, and its callback
            // forwards the chosen item straight to the parent adapter.
            AnswerChoiceAdapter answerAdapter = new AnswerChoiceAdapter(parentAdapter, position, question, formConfig, new AdapterCallBack() {
                @Override
                public void callBack(String questionId, int answerNo, AnswerChoice selectedItem, String adapterType) {
                    parentAdapter.setAnswerChoice(questionId, answerNo, selectedItem, adapterType);
                }
            });
            holder.answerListView.setAdapter(answerAdapter);
            holder.answerListView.setVisibility(View.VISIBLE);
            holder.answerEditText.setVisibility(View.GONE);
        }
        //Initialise Answer Comment List
        RecyclerView.LayoutManager commentLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL,false);
        holder.commentListView.setLayoutManager(commentLayoutManager);
        AnswerCommentAdapter answerCommentAdapter = new AnswerCommentAdapter(parentAdapter, position, question, formConfig);
        holder.commentListView.setAdapter(answerCommentAdapter);

        // Handle Photos
        RecyclerView.LayoutManager photosLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL,false);
        holder.photoListView.setLayoutManager(photosLayoutManager);
        // Photos come from two parent sources, both keyed by question id and answer position:
        // local PhotoStub URIs and mission photos, whose original URLs are collected.
        LinkedList<PhotoStub> tmpUriList = parentAdapter.getPhotosUri(question.getId(), position);
        List<Uri> photosUris = new ArrayList<>();
        for (PhotoStub stub : tmpUriList) {
            photosUris.add(stub.getUri());
        }
        LinkedList<ObservationPhoto> observationPhotos = parentAdapter.getMissionPhotos(question.getId(), position);
        List<String> photosUrls = new ArrayList<>();
        for (ObservationPhoto photo : observationPhotos) {
            // isDeleted is a Boolean. Null counts as not deleted, so only an explicit true leaves
            // a photo out.
            if (photo.isDeleted() ==null || !photo.isDeleted()) {
                photosUrls.add(photo.getOriginalUrl());
            }
        }

        galleryPhotosAdapter = new PhotosAdapter (photosUris, parentAdapter.getParentFragment(), photosUrls);
        holder.photoListView.setAdapter(galleryPhotosAdapter);
        holder.photoListView.setItemAnimator(new DefaultItemAnimator());
        // Photo controls appear only when includePhotos equals OPTIONAL or REQUIRED. A null or any
        // other value hides both the add option and the photo list.
        if (question.getIncludePhotos() != null && ( ObservationString.OPTIONAL.equals(question.getIncludePhotos()) || ObservationString.REQUIRED.equals(question.getIncludePhotos())) ) {
            // show option
            holder.addPhotoOptionView.setVisibility(View.VISIBLE);
            holder.photoListView.setVisibility(View.VISIBLE);
            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because inserted or removed rows may have
                    // shifted this row since it was bound.
                    startCamera(holder.getAdapterPosition());
                }
            });
        } else {
            // remove photoAddOptionView
            holder.addPhotoOptionView.setVisibility(View.GONE);
            holder.photoListView.setVisibility(View.GONE);
        }


        //Display Answer Tag Type (User/Aircraft/Flight)
        if (question.getAllowedTagTypes() != null && !question.getAllowedTagTypes().isEmpty()) {
            // Only the first allowed tag type is used, even if the list holds more.
            String tagType = question.getAllowedTagTypes().get(0);
            switch (tagType) {
                case ObservationString.TAG_TAIL: {
                    holder.imgTagType.setImageResource(R.drawable.aircraft_icon);
                    holder.answerTagTypeText.setHint("Which tail number was observed?");
                    // The view's tag records which kind of picker it belongs to; displayDialog
                    // reads it to decide which list to show.
                    holder.answerTagTypeText.setTag(ObservationString.TAG_TAIL);
                    holder.answerTagTypeText.setText(parentAdapter.getAnswerObservedTagText(question.getId(), position, ObservationString.TAG_TAIL));
                    break;
                }
                case ObservationString.TAG_FLIGHT: {
                    holder.imgTagType.setImageResource(R.drawable.ic_flight_number);
                    // Flight numbers are typed into an editable field instead of being picked from
                    // a dialog, so the read-only tag text is hidden.
                    holder.answerTagTypeText.setVisibility(View.GONE);
                    holder.editTextFlight.setVisibility(View.VISIBLE);
                    holder.editTextFlight.setHint("Which flight was observed?");
                    // The previous watcher is detached before setText. Otherwise restoring this
                    // row's stored flight text in a recycled holder would fire the old watcher and
                    // write into another row's answer.
                    if (holder.flightWatcher != null) {
                        holder.editTextFlight.removeTextChangedListener(holder.flightWatcher);
                    }
                    holder.editTextFlight.setText(parentAdapter.getAnswerObservedTagText(question.getId(), position, ObservationString.TAG_FLIGHT));
                    holder.flightWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Non-empty text is stored at once. Empty text clears a stored value
                            // to "" only when one exists; otherwise only the hint is reset, which
                            // avoids a redundant write.
                            String text = String.valueOf(s);
                            if (!text.isEmpty())
                                parentAdapter.setAnswerObservedTag(question.getId(), holder.getAdapterPosition(), ObservationString.TAG_FLIGHT, text);
                            else {
                                if (!parentAdapter.getAnswerObservedTagText(question.getId(), holder.getAdapterPosition(), ObservationString.TAG_FLIGHT).isEmpty()) {
                                    parentAdapter.setAnswerObservedTag(question.getId(), holder.getAdapterPosition(), ObservationString.TAG_FLIGHT, "");
                                }
                                else
                                    holder.editTextFlight.setHint("Which flight was observed?");
                            }
                        }
                    };
                    holder.editTextFlight.addTextChangedListener(holder.flightWatcher);
                    break;
                }
                case ObservationString.TAG_USER:{
                    holder.imgTagType.setImageResource(R.drawable.audit_company_icon);
                    holder.answerTagTypeText.setHint("Who was observed?");
                    holder.answerTagTypeText.setTag(ObservationString.TAG_USER);
                    holder.answerTagTypeText.setText(parentAdapter.getAnswerObservedTagText(question.getId(), position, ObservationString.TAG_USER));
                    break;
                }
                default: {
                    // An unrecognised tag type hides the whole tag area.
                    holder.viewObjectTag.setVisibility(View.GONE);
                    break;
                }
            }
            // This listener is set for every tag type, but displayDialog acts only when the view's
            // tag is the user or tail value.
            holder.answerTagTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayDialog(holder.answerTagTypeText, question.getId(), holder.getAdapterPosition());
                }
            });


            // Handle multiple answers
            if (getItemCount() > 1 && position + 1 < getItemCount())
                holder.imgDivider.setVisibility(View.VISIBLE);
            else
                holder.imgDivider.setVisibility(View.GONE);

            Integer max = question.getMaxAnswers();
            Integer min = question.getMinAnswers();
            // The add control appears only when a non-zero maximum is set and more rows are
            // allowed than exist. For example, with max 3 and 2 rows, every row shows it.
            if (max != null && max != 0) {
                if (max > getItemCount()) {
                    // This overrides the divider rule above, so the last row also shows a divider
                    // while more answers are allowed.
                    holder.imgDivider.setVisibility(View.VISIBLE);
                    holder.imgAddAnswer.setVisibility(View.VISIBLE);
                    holder.imgAddAnswer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null or "toAdded" tag means the click adds a row; a "toDelete" tag
                            // means it removes one. Each click flips the icon and the tag, so one
                            // button alternates between inserting and removing the row just after
                            // this one.
                            if (v.getTag() == null || v.getTag().equals("toAdded")) {
                                holder.imgAddAnswer.setImageResource(android.R.drawable.ic_delete);
                                int position = holder.getAdapterPosition() + 1;
                                // The new count must reach the parent map before
                                // notifyItemInserted, because getItemCount reads that map and
                                // RecyclerView checks the count against the notification.
                                answerCount += 1;
                                parentAdapter.setAnswerCountMap(question.getId(), answerCount);
                                holder.imgAddAnswer.setTag("toDelete");
                                notifyItemInserted(position);
                            } else if (v.getTag().equals("toDelete")) {
                                int position = holder.getAdapterPosition() + 1;
                                holder.imgAddAnswer.setImageResource(android.R.drawable.ic_input_add);
                                answerCount -= 1;
                                parentAdapter.setAnswerCountMap(question.getId(), answerCount);
                                holder.imgAddAnswer.setTag("toAdded");
                                notifyItemRemoved(position);
                            }
                        }
                    });

                } else if (holder.imgAddAnswer.getTag() == null) {
                    holder.imgAddAnswer.setVisibility(View.GONE);
                }
            } else {
                holder.imgDivider.setVisibility(View.GONE);
                holder.imgAddAnswer.setVisibility(View.GONE);
            }
        } else {
            // Without allowed tag types the tag area and divider are hidden, and the add-answer
            // logic above is skipped entirely.
            holder.imgDivider.setVisibility(View.GONE);
            holder.viewObjectTag.setVisibility(View.GONE);
        }

    }

    /**
     * A free-text answer is stored as an AnswerChoice whose id holds the typed text and whose
     * value is TEXT_CHOICE.
     */
    private void setHolderForTextAnswer(final ViewHolder holder, FormAnswerConfig answerConfig, final int position) {
        holder.answerListView.setVisibility(View.GONE);
        holder.answerEditText.setVisibility(View.VISIBLE);
        // The old watcher is removed before setText for the same reason as the flight field:
        // restoring text must not write into another row's answer.
        if (holder.answerWatcher != null) {
            holder.answerEditText.removeTextChangedListener(holder.answerWatcher);
        }
        AnswerChoice choice = parentAdapter.getSelectedSingleChoice(question.getId(), position);
        if (choice != null) {
            holder.answerEditText.setText(choice.getId());
        } else {
            holder.answerEditText.setText("");
        }

        holder.answerWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = String.valueOf(s);
                // A fresh choice is built on every edit and stored under the row's current adapter
                // position.
                AnswerChoice choice = new AnswerChoice();
                choice.setId(text);
                choice.setValue(ObservationString.TEXT_CHOICE);
                choice.setDefault(false);
                if (!text.isEmpty())
                    parentAdapter.setAnswerChoice(question.getId(), holder.getAdapterPosition(), choice , ObservationString.TEXT_CHOICE);
                else {
                    // When the text is cleared and an answer exists, a choice with a null id is
                    // sent to the parent to clear it. With nothing stored, only the hint is shown.
                    if (parentAdapter.getSelectedSingleChoice(question.getId(), holder.getAdapterPosition()) != null) {
                        choice.setId(null);
                        parentAdapter.setAnswerChoice(question.getId(), holder.getAdapterPosition(), choice , ObservationString.TEXT_CHOICE);
                    }
                    else
                        holder.answerEditText.setHint("Provide answer");
                }
            }
        };
        holder.answerEditText.addTextChangedListener(holder.answerWatcher);
    }

    private void setHolderForDateAnswer(final ViewHolder holder, final FormAnswerConfig answerConfig, final int position) {
        holder.answerListView.setVisibility(View.GONE);
        holder.dateAnswerTextView.setVisibility(View.VISIBLE);
        holder.answerEditText.setVisibility(View.GONE);
        // The stored choice's id is the date string shown to the user.
        AnswerChoice choice = parentAdapter.getSelectedSingleChoice(question.getId(), position);
        if (choice != null) {
            holder.dateAnswerTextView.setText(choice.getId());
        } else {
            holder.dateAnswerTextView.setText("");
        }
        holder.dateAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date unless a stored date parses. If parsing fails,
                // date keeps the current time because the assignment happens only on success.
                Date date = Calendar.getInstance().getTime();
                int currentPosition = holder.getAdapterPosition();
                AnswerChoice selectedDate = parentAdapter.getSelectedSingleChoice(question.getId(), currentPosition);
                if (selectedDate != null){
                    try {
                        // The stored id is parsed with the same ANSWER_CONFIG_DATE pattern that
                        // onDateSet prints with, so values round-trip.
                        date = new SimpleDateFormat(ObservationString.ANSWER_CONFIG_DATE).parse(selectedDate.getId());
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        CyririoErrorHelper.logException(TAG + " Error Parsing " + selectedDate.getId(), ex);
                    }
                }

                DatePickerDialog dialog =  createDateDialog(date);
                Gson gson = new Gson();
                // The date limits are parsed from the configuration's JSON definition on each
                // click. A limit applies only when it is greater than zero, so 0 means no bound.
                AnswerConfigDefinitionDate answerConfigDate = gson.fromJson(answerConfig.getDefinition(), AnswerConfigDefinitionDate.class);
                long minDateLong = answerConfigDate.getMinDateLong();
                if (minDateLong > 0)
                    dialog.getDatePicker().setMinDate(minDateLong);
                if (answerConfigDate.getMaxDateLong() > 0)
                    dialog.getDatePicker().setMaxDate(answerConfigDate.getMaxDateLong());
                // The question id and row position travel in the picker's tag as "id:position",
                // because the listener built in createDateDialog has no holder reference.
                // onDateSet splits the tag on ':' to recover them.
                dialog.getDatePicker().setTag(question.getId() + ":" + currentPosition);
                dialog.show();
            }
        });

    }

    private void setHolderForTimeAnswer(final ViewHolder holder, final int position) {
        holder.answerListView.setVisibility(View.GONE);
        holder.timeAnswerTextView.setVisibility(View.VISIBLE);
        holder.answerEditText.setVisibility(View.GONE);
        // An empty AnswerChoice stands in when nothing is stored, so a null id below means the
        // field is shown blank.
        AnswerChoice choice = parentAdapter.getSelectedSingleChoice(question.getId(), position) == null ?
                new AnswerChoice() :
                parentAdapter.getSelectedSingleChoice(question.getId(), position);
        if (choice.getId() != null) {
            holder.timeAnswerTextView.setText(choice.getId());
        } else {
            holder.timeAnswerTextView.setText("");
        }

        // The dialog reads its starting time from the text view, so it reopens on the value last
        // shown in this row.
        holder.timeAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               createAndShowTimerDialog(holder);
            }
        });
    }

    private void createAndShowTimerDialog(final ViewHolder holder) {
        int hour, min;
        // Non-blank text is expected as hour:minute and split on ':'. For example, "09:05" gives
        // hour 9 and min 5. Blank text starts from the current time.
        String text = holder.timeAnswerTextView.getText().toString();
        if (text.length() > 0) {
            String [] split = text.split(":");
            hour = Integer.parseInt(split[0]);
            min = Integer.parseInt(split[1]);
        } else {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            min = now.get(Calendar.MINUTE);
        }

        // The final true selects 24-hour mode, matching the HOUR_OF_DAY value used as the default.
        TimePickerDialog timePickerDialog = new TimePickerDialog(parentAdapter.getParentFragment().getContext(), AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                String timeformat = parentAdapter.getParentFragment().getString(R.string.time_format);
                // Values below 10 are passed as zero-padded Strings and others as Integers. For
                // example, hour 7 and min 30 give "07" and 30, so the time_format resource must
                // accept both argument types.
                String time = String.format(timeformat, hour < 10 ? "0" + hour : hour, min <10 ? "0" + min : min);
                // The text view is updated directly and the choice stored in the parent without
                // notifying the adapter.
                holder.timeAnswerTextView.setText(time);
                AnswerChoice choice = new AnswerChoice();
                choice.setId(time);
                choice.setValue(ObservationString.TIME_CHOICE);
                choice.setDefault(false);
                parentAdapter.setAnswerChoice(question.getId(), holder.getAdapterPosition(), choice, ObservationString.TIME_CHOICE);
            }
        }, hour, min, true);
        timePickerDialog.show();
    }

    @Override
    public int getItemCount() {
        // The count is read live from the parent map, so add/remove clicks and the parent stay in
        // step.
        return parentAdapter.getAnswerCountMap(question.getId());
    }

    /**
     * Fields are filled by ButterKnife.inject in the constructor. The two watchers are kept on the
     * holder so the next bind of a recycled row can detach them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.view_object_tag) View viewObjectTag;
        @InjectView(R.id.img_tag)
        ImageView imgTagType;
        @InjectView(R.id.txt_tag_text)
        TextView answerTagTypeText;
        @InjectView(R.id.etxt_tag_text)
        TextView editTextFlight;
        @InjectView(R.id.obvAnswerButtonsList)
        RecyclerView answerListView;
        @InjectView(R.id.answerText)
        EditText answerEditText;
        @InjectView(R.id.dateAnswerTxt)
        TextView dateAnswerTextView;
        @InjectView(R.id.timeAnswerTxt)
        TextView timeAnswerTextView;
        @InjectView(R.id.obvAnswerCommentList)
        RecyclerView commentListView;

        @InjectView(R.id.obvPhotoListView) RecyclerView photoListView;
        @InjectView(R.id.photoAddOptionView) View addPhotoOptionView;
        @InjectView(R.id.btn_add_picture)ImageButton cameraButton;

        @InjectView(R.id.img_add)
        ImageView imgAddAnswer;
        @InjectView(R.id.img_divider)
        ImageView imgDivider;

        TextWatcher answerWatcher;
        TextWatcher flightWatcher;




        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }


    /**
     * The dialogs capture answerPosition from the click, and the chosen entity's id is stored as a
     * String tag value. An AsyncRequestException while loading a list is only printed, and no
     * dialog appears.
     */
    private void displayDialog(final TextView view, final String questionId, final int answerPosition) {

        if (view.getTag().equals(ObservationString.TAG_USER)) {
            try {
                // Auditable members are read from the local database through AuditServiceRetrofit.
                final List<AuditableMember> auditableMemberList = AuditServiceRetrofit.getInstance().getAllAuditableMembersFromDb();
                final String[] dialogItems = createAuditNameDialogItems(auditableMemberList);
                final AlertDialog.Builder builder = new AlertDialog.Builder(CyriRioApplication.getInstance().getCurrentActivity());
                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked index maps back to the source list because the item array is
                        // built in the same order.
                        view.setText(dialogItems[which]);
                        parentAdapter.setAnswerObservedTag(questionId, answerPosition, ObservationString.TAG_USER, String.valueOf(auditableMemberList.get(which).getId()));
                    }
                });
                builder.create().show();
            } catch (AsyncRequestException ex) {
                ex.printStackTrace();
            }
        }
        if (view.getTag().equals(ObservationString.TAG_TAIL)) {
            try {
                // Only the mission's first project id is used, parsed as an int to select the
                // airplanes to list.
                int projectId = Integer.parseInt(parentAdapter.getObservationMission().getTags().getProjectIds().get(0));
                final List<ObservationAirplane> allAirplanes = ConfigurationService.getInstance().getAllObservationAirplaneFromDB(projectId);
                final String[] dialogItems = createAirplaneNameDialogItems(allAirplanes);
                final AlertDialog.Builder builder = new AlertDialog.Builder(CyriRioApplication.getInstance().getCurrentActivity());
                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.setText(dialogItems[which]);
                        parentAdapter.setAnswerObservedTag(questionId, answerPosition, ObservationString.TAG_TAIL, String.valueOf(allAirplanes.get(which).getId()));
                    }
                });
                builder.create().show();
            } catch (AsyncRequestException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Create the array of audit names for display to the user.
     */
    private String[] createAuditNameDialogItems(List<AuditableMember> auditableMembers) {
        // The array has the same length and order as the list, so a dialog index maps straight
        // back to a member.
        String[] items = new String[auditableMembers.size()];
        for (int i = 0; i < auditableMembers.size(); i++) {
            items[i] = auditableMembers.get(i).getUserDisplayString();
        }

        return items;
    }

    /**
     * Create the array of airplane tail names for display to the user.
     */
    private String[] createAirplaneNameDialogItems(List<ObservationAirplane> allAirplanes) {
        String[] items = new String[allAirplanes.size()];
        for (int i = 0; i < allAirplanes.size(); i++) {
            items[i] = allAirplanes.get(i).getTailDisplayString();
        }
        return items;
    }

    /**
     * Camera and external-storage write permissions must both be granted. If either is missing, a
     * request is made through PermissionUtil and no photo is started in this call.
     */
    private void startCamera(int position) {
        if (ActivityCompat.checkSelfPermission(parentAdapter.getParentFragment().getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(parentAdapter.getParentFragment().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.handleRequestCameraAndStoragePermission(
                    parentAdapter.getParentFragment(), parentAdapter.getParentFragment().getView(),
                    R.string.permissions_description);
        } else {
            restartPhotoSequence( position);
        }
    }

    private void restartPhotoSequence(int position) {
        CameraUtil cameraUtil = new CameraUtil();
        // The photo is named "tempObservation/<request code>.png" inside the camera sequence.
        cameraUtil.startPhotoSequence(parentAdapter.getParentFragment(), "tempObservation/" + generateRequestCode(question.getId(), position).concat(".png"));
    }

    /**
     * Builds "101-", then the question id with '#' replaced by '-', the answer number and a random
     * UUID. For example, question "q#12" and answer 1 give "101-q-12-1-" plus the UUID, so each
     * capture gets a distinct name.
     */
    private String generateRequestCode( String questionId, int answer) {
        StringBuilder  val = new StringBuilder();
        val.append("101-");
        val.append(questionId.replace("#", "-")).append("-");
        val.append(answer).append("-");
        val.append(UUID.randomUUID());
        return val.toString();
    }

    /**
     * The picker starts on the year, month and day of the given date. Calendar months are
     * zero-based like DatePicker's, so they pass through unchanged.
     */
    private DatePickerDialog createDateDialog(Date selectedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        return new DatePickerDialog(parentAdapter.getParentFragment().getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newCal = Calendar.getInstance();
                        // The picker's zero-based month is passed straight to Calendar.set, which
                        // uses the same convention.
                        newCal.set(year, monthOfYear, dayOfMonth);
                        Date selectedDate = newCal.getTime();
                        String tag = (String)view.getTag();
                        String [] split = tag.split(":");
                        DateTimeFormatter dtf = DateTimeFormat.forPattern(ObservationString.ANSWER_CONFIG_DATE);
                        AnswerChoice choice = new AnswerChoice();
                        // The date is printed with the pattern the click handler parses back,
                        // keeping stored values readable on the next open.
                        choice.setId(dtf.print(selectedDate.getTime()));
                        choice.setValue(ObservationString.DATE_CHOICE);
                        choice.setDefault(false);
                        parentAdapter.setAnswerChoice(split[0], Integer.parseInt(split[1]), choice, ObservationString.DATE_CHOICE);
                        // All rows are rebound so the date text view shows the new value, since
                        // this listener has no holder to update directly.
                        notifyDataSetChanged();
                    }
                }, calendar.get(Calendar.YEAR),     // Initial year selection
                calendar.get(Calendar.MONTH),  // Initial month selection
                calendar.get(Calendar.DAY_OF_MONTH)    // Initial day selection
        );
    }

    /**
     * Lets AnswerChoiceAdapter report a selected choice with its question id, answer number and
     * adapter type; this adapter forwards it to the parent's setAnswerChoice.
     */
    interface AdapterCallBack {
        void callBack(String questionId, int answerNo, AnswerChoice selectedItem, String adapterType);
    }
}
