/*
 * Shows one answer of a form question as a row of buttons, one per choice parsed from the form's
 * answer configuration. Selection state lives in the parent QuestionsAdapter, keyed by question id
 * and answer position. Each bind reads that state to color a button blue, red for a failure value,
 * or gray when not selected. Clicks, and default or preselected choices, are reported back through
 * the listener. After a click every row is rebound, so colors follow what the parent has stored.
 * Range answers get no choices, so they show no rows.
 */
package com.cyririo.android.observation.controller.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.R;
import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.model.form.answerconfig.AnswerChoice;
import com.cyririo.android.observation.model.form.answerconfig.AnswerConfigDefinitionDouble;
import com.cyririo.android.observation.model.form.answerconfig.FormAnswerConfig;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.util.Log;

import java.util.List;

public class AnswerChoiceAdapter extends RecyclerView.Adapter<AnswerChoiceAdapter.ViewHolder> {

    private static final String TAG = AnswerChoiceAdapter.class.getName();

    /**
     * Called with question id, answer position, choice and answer type, both on clicks and when a
     * default or preselected choice is applied.
     */
    private AnswerAdapter.AdapterCallBack listener;
    private FormQuestion formQuestion;
    /**
     * Overwritten from the parent's stored state on each single-choice bind and by each click.
     */
    private AnswerChoice selectedChoice;
    private List<AnswerChoice> answerChoices;
    private String answerType;
    private QuestionsAdapter questionsAdapter;
    /**
     * Together with the question id, this position is the key used to read and write selections in
     * the parent adapter.
     */
    private int answerPos;

    AnswerChoiceAdapter(QuestionsAdapter parentAdapter, int position, FormQuestion formQuestion, FormDetails formConfig, AnswerAdapter.AdapterCallBack listener) {

        this.questionsAdapter = parentAdapter;
        this.formQuestion = formQuestion;
        String answerConfigName = this.formQuestion.getAnswerConfigurationCode();
        this.listener = listener;
        this.answerPos = position;

        // The question's configuration code selects its answer config from the form; with no
        // matching entry, answerType and answerChoices stay null.
        FormAnswerConfig answerConfig = formConfig.getAnswerConfigurations().get(answerConfigName);

        Log.d(TAG,"answerConfig: "+answerConfig);

        if (answerConfig != null) {

            this.answerType = answerConfig.getType();
            AnswerConfigDefinitionDouble answerConfigDefinition;
            Gson gson = new Gson();

            switch (answerType) {
                case ObservationString.SINGLE_CHOICE:
                case ObservationString.MULTIPLE_CHOICE:
                    // Single and multiple choice share one JSON definition shape, and its choices
                    // list becomes the adapter's rows.
                    answerConfigDefinition = gson.fromJson(answerConfig.getDefinition(),AnswerConfigDefinitionDouble.class);
                    answerChoices = answerConfigDefinition.getChoices();
                    break;

                // answerChoices stays null here, so getItemCount returns 0 and no rows are bound.
                case ObservationString.RANGE_CHOICE:
                    //range answers have no choices
                    break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.observation_answer_button_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String strAnswChoice = position + "";
        final AnswerChoice answerChoice = answerChoices.get((position));

        if (answerChoices != null) {
            strAnswChoice = answerChoice.getValue();
        }

        // The choice is kept as the button's tag so answerClicked can tell which choice was
        // tapped.
        holder.btnAnswer.setText(strAnswChoice);
        holder.btnAnswer.setTag(answerChoice);

        switch (answerType) {
            case ObservationString.SINGLE_CHOICE:
                //check for stored state
                selectedChoice = questionsAdapter.getSelectedSingleChoice(formQuestion.getId(), answerPos);
                // Both a null stored choice and no option at all selected are needed before a
                // default is applied, so a user's own pick is not replaced.
                boolean hasSelected = questionsAdapter.hasSelectedAnyOption(formQuestion.getId(), answerPos);

                if (selectedChoice != null && selectedChoice.getId().equals(answerChoice.getId())) {
                    //pre selected
                    setColor(holder.btnAnswer, selectedChoice);
                } else if ((answerChoice.isDefault() || formQuestion.getPreselectedValues().contains(answerChoice.getId())) && (selectedChoice == null) && (!hasSelected)) {
                    //selected
                    setColor(holder.btnAnswer, answerChoice);
                    // A default or preselected choice is reported to the listener as if it had
                    // been chosen, so the parent stores it. This happens on every bind of such a
                    // row while nothing is selected.
                    listener.callBack(formQuestion.getId(), answerPos, answerChoice, answerType);
                } else {
                    //not selected
                    RippleDrawable rippleDrawable = (RippleDrawable) holder.btnAnswer.getBackground();
                    // Sets gray explicitly because a recycled button may still carry the blue or
                    // red filter from another row.
                    rippleDrawable.setColorFilter(holder.btnAnswer.getResources().getColor(R.color.cyririoHighlightGray), PorterDuff.Mode.SRC_ATOP);
                }
                break;


            case ObservationString.MULTIPLE_CHOICE:
                List<AnswerChoice> storedMulti = questionsAdapter.getSelectedMultiChoice(formQuestion.getId(), answerPos);


                // With a non-empty stored list, membership by id alone decides the color, and
                // defaults are not reapplied.
                if (storedMulti != null && !storedMulti.isEmpty()) {
                        if (isInSelectedList(answerChoice, storedMulti)) {
                            setColor(holder.btnAnswer, answerChoice);
                        } else if ((answerChoice.isDefault() || formQuestion.getPreselectedValues().contains(answerChoice.getId())) && (storedMulti == null)) {
                            setColor(holder.btnAnswer, answerChoice);
                            listener.callBack(formQuestion.getId(), answerPos, answerChoice, answerType);
                        } else {
                            //not selected
                            RippleDrawable rippleDrawable = (RippleDrawable) holder.btnAnswer.getBackground();
                            rippleDrawable.setColorFilter(holder.btnAnswer.getResources().getColor(R.color.cyririoHighlightGray), PorterDuff.Mode.SRC_ATOP);
                        }
                } else {
                    // With nothing stored yet, each default or preselected row is colored and
                    // reported; for choices A (default), B and C (preselected), both A and C are
                    // reported as their rows bind.
                    if (answerChoice.isDefault() || formQuestion.getPreselectedValues().contains(answerChoice.getId())) {
                        setColor(holder.btnAnswer, answerChoice);
                        listener.callBack(formQuestion.getId(), answerPos, answerChoice, answerType);
                    } else {
                        //not selected
                        RippleDrawable rippleDrawable = (RippleDrawable) holder.btnAnswer.getBackground();
                        rippleDrawable.setColorFilter(holder.btnAnswer.getResources().getColor(R.color.cyririoHighlightGray), PorterDuff.Mode.SRC_ATOP);
                    }
                }

                break;

            case ObservationString.RANGE_CHOICE:
                break;
        }

        // A new listener replaces the one from this row's previous binding on every bind.
        holder.btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerClicked(v);
            }
        });
    }

    /**
     * Matches by id rather than by object identity, so a stored choice with the same id counts as
     * selected.
     */
    private boolean isInSelectedList(AnswerChoice answerChoice, List<AnswerChoice> storedMulti) {
        for (AnswerChoice choice: storedMulti) {
            if (choice.getId().equals(answerChoice.getId())) {
                return true;
            }
        }
        return false;
    }

    private void answerClicked(View v) {
        AnswerChoice answerChoice = (AnswerChoice) v.getTag();
        this.selectedChoice = answerChoice;
        listener.callBack(formQuestion.getId(), answerPos, selectedChoice, answerType);

        // Rebinds every row so colors are redrawn from the parent's state after the callback; for
        // single choice, the previously chosen button turns gray.
        notifyDataSetChanged();
    }

    /**
     * A choice whose id is among the question's failure values is tinted red; otherwise it is
     * blue, including when there are no failure values.
     */
    private void setColor(View view, AnswerChoice answerChoice) {
        RippleDrawable rippleDrawable = (RippleDrawable) view.getBackground();
        boolean isInFailureList = false;
        if (formQuestion.getFailureValues() != null && formQuestion.getFailureValues().contains(answerChoice.getId())) {
            isInFailureList = true;
        }
        if (isInFailureList) {
            // change to red
            rippleDrawable.setColorFilter(view.getResources().getColor(R.color.red_error), PorterDuff.Mode.SRC_ATOP);
        } else {
            // change to blue
            rippleDrawable.setColorFilter(view.getResources().getColor(R.color.cyririoBlue), PorterDuff.Mode.SRC_ATOP);
        }
    }
    @Override
    public int getItemCount() {
        // No choices, as for range answers or a missing config, gives an empty list.
        if (answerChoices != null)
            return answerChoices.size();
        else
            return 0;
    }

    /**
     * btnAnswer is filled by the generated ButterKnife injector when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.btn_answer)
        Button btnAnswer;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
