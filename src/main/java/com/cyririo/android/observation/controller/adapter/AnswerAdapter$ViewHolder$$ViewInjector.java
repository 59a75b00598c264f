/*
 * Binds each view field of an answer row holder to its child view, found by resource id in the
 * given source, and clears the same fields again. inject looks up fourteen required views and
 * casts all but two to their declared widget types; reset nulls the same fourteen fields so the
 * holder stops referring to them.
 */
package com.cyririo.android.observation.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

/**
 * The type parameter is bounded by AnswerAdapter.ViewHolder, so this binder also serves any
 * subclass of that holder.
 */
public class AnswerAdapter$ViewHolder$$ViewInjector <T extends AnswerAdapter.ViewHolder> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {

        // viewObjectTag and addPhotoOptionView are declared as plain View, so they skip castView.
        // The quoted field description is what the finder reports when the id is missing from the
        // source.
        target.viewObjectTag = (View) finder.findRequiredView(source, R.id.view_object_tag, "field 'viewObjectTag'");
        // castView checks that the found view fits the field's widget type, and its message names
        // the field when it does not.
        target.imgTagType = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.img_tag, "field 'imgTagType'"), R.id.img_tag, "field 'imgTagType'");
        target.answerTagTypeText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.txt_tag_text, "field 'answerTagTypeText'"), R.id.txt_tag_text, "field 'answerTagTypeText'");
        target.editTextFlight = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.etxt_tag_text, "field 'editTextFlight'"), R.id.etxt_tag_text, "field 'editTextFlight'");
        target.answerListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.obvAnswerButtonsList, "field 'answerListView'"), R.id.obvAnswerButtonsList, "field 'answerListView'");
        target.answerEditText = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.answerText, "field 'answerEditText'"), R.id.answerText, "field 'answerEditText'");
        target.dateAnswerTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.dateAnswerTxt, "field 'dateAnswerTextView'"), R.id.dateAnswerTxt, "field 'dateAnswerTextView'");
        target.timeAnswerTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.timeAnswerTxt, "field 'timeAnswerTextView'"), R.id.timeAnswerTxt, "field 'timeAnswerTextView'");
        target.commentListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.obvAnswerCommentList, "field 'commentListView'"), R.id.obvAnswerCommentList, "field 'commentListView'");
        target.photoListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.obvPhotoListView, "field 'photoListView'"), R.id.obvPhotoListView, "field 'photoListView'");
        target.addPhotoOptionView = (View) finder.findRequiredView(source, R.id.photoAddOptionView, "field 'addPhotoOptionView'");
        target.cameraButton = (ImageButton) finder.castView((View) finder.findRequiredView(source, R.id.btn_add_picture, "field 'cameraButton'"), R.id.btn_add_picture, "field 'cameraButton'");
        target.imgAddAnswer = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.img_add, "field 'imgAddAnswer'"), R.id.img_add, "field 'imgAddAnswer'");
        target.imgDivider = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.img_divider, "field 'imgDivider'"), R.id.img_divider, "field 'imgDivider'");
    }

    @Override
    public void reset(T target) {
        target.viewObjectTag = null;
        target.imgTagType = null;
        target.answerTagTypeText = null;
        target.editTextFlight = null;
        target.answerListView = null;
        target.answerEditText = null;
        target.dateAnswerTextView = null;
        target.timeAnswerTextView = null;
        target.commentListView = null;
        target.photoListView = null;
        target.addPhotoOptionView = null;
        target.cameraButton = null;
        target.imgAddAnswer = null;
        target.imgDivider = null;
    }
}
