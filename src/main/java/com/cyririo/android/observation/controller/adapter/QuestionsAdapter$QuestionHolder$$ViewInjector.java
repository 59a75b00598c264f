/*
 * Fills the view fields of a QuestionsAdapter.QuestionHolder from a question row view and clears
 * them again. inject finds each required view by resource id through the Finder and casts it to
 * its field's type. reset sets all eight fields back to null.
 */
package com.cyririo.android.observation.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class QuestionsAdapter$QuestionHolder$$ViewInjector<T extends QuestionsAdapter.QuestionHolder> implements ButterKnife.Injector<T> {
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.txtQuestionNumber = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.txt_Question_Number, "field 'txtQuestionNumber'"), R.id.txt_Question_Number, "field 'txtQuestionNumber'");
    target.txtQuestionTitle = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.txt_Question_Title, "field 'txtQuestionTitle'"), R.id.txt_Question_Title, "field 'txtQuestionTitle'");
    target.txtQuestionDescription = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.txt_Question_Description, "field 'txtQuestionDescription'"), R.id.txt_Question_Description, "field 'txtQuestionDescription'");
    target.sectionView = (View) finder.findRequiredView(source, R.id.view_section_head, "field 'sectionView'");
    target.txtSectionHead = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.txt_section_header, "field 'txtSectionHead'"), R.id.txt_section_header, "field 'txtSectionHead'");
    // imgSection is cast to TextView, matching its field, and feedQuestionRow sets the section's
    // expand or collapse symbol on it as text.
    target.imgSection = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.img_section, "field 'imgSection'"), R.id.img_section, "field 'imgSection'");
    // sectionView and sectionQuestionView stay plain Views. feedQuestionRow only toggles their
    // visibility and uses sectionView as the click target for collapsing a section.
    target.sectionQuestionView = (View) finder.findRequiredView(source, R.id.section_question, "field 'sectionQuestionView'");
    // Each bind of the row gives this list a new layout manager and AnswerAdapter.
    target.answerRecyclerView = finder.<RecyclerView>castView((View) finder.findRequiredView(source, R.id.answerRecyclerView, "field 'answerRecyclerView'"), R.id.answerRecyclerView, "field 'answerRecyclerView'");
  }

  public void reset(T target) {
    target.txtQuestionNumber = null;
    target.txtQuestionTitle = null;
    target.txtQuestionDescription = null;
    target.sectionView = null;
    target.txtSectionHead = null;
    target.imgSection = null;
    target.sectionQuestionView = null;
    target.answerRecyclerView = null;
  }
}
