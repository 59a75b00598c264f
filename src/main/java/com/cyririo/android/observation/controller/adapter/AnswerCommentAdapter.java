/*
 * Lists the comments attached to one answer of a form question, taken from the parent
 * QuestionsAdapter and keyed by question id and answer position. Comments by other users appear as
 * read-only rows with author, company and date. The current user's comment, or an extra trailing
 * row, is an editable box whose text changes are written back to the parent through a TextWatcher.
 * Author details come from the local database first, with an asynchronous Firebase lookup as the
 * fallback. getItemViewType decides which of the two holders each row uses.
 */
package com.cyririo.android.observation.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.controller.firebase.FirebaseObject;
import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.model.form.answerconfig.FormAnswerConfig;
import com.cyririo.android.observation.model.form.question.FormQuestion;
import com.cyririo.android.observation.model.mission.AnswerComment;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AnswerCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of an editable comment box, used for the current user's comment and for the
     * trailing new-comment row.
     */
    private static final int COMMENT_TYPE_ENABLE = 0;
    /**
     * View type of a read-only comment written by another user.
     */
    private static final int COMMENT_TYPE_DISABLE = 1;

    private AnswerAdapter.AdapterCallBack listener;
    private FormQuestion question;
    private QuestionsAdapter parentAdapter;
    private List<AnswerComment> comments;
    private FormDetails formConfig;
    private int answerPos;

    AnswerCommentAdapter(QuestionsAdapter parentAdapter, int position, FormQuestion question, FormDetails formConfig) {

        this.parentAdapter = parentAdapter;
        this.question = question;
        this.formConfig = formConfig;
        this.listener = listener;
        this.answerPos = position;
        // The parent's comments for this answer; the row count and the view types are both derived
        // from this list.
        this.comments = this.parentAdapter.getAllComments(question.getId(), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v; //Holder View

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        //Create the Holder View
        switch (position) {
            case COMMENT_TYPE_ENABLE:
                v = inflater.inflate(R.layout.answer_comment_item, parent, false);
                holder = new NewCommentHolder(v);
                break;

            case COMMENT_TYPE_DISABLE: //disabled
                v = inflater.inflate(R.layout.answer_user_comment_item, parent, false);
                holder = new UserCommentHolder(v);
                break;

            default:
                v = inflater.inflate(R.layout.answer_comment_item, parent, false);
                holder = new NewCommentHolder(v);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type; any other type binds nothing.
        switch (holder.getItemViewType()) {
            case COMMENT_TYPE_ENABLE:
                bindNewCommentHolder((NewCommentHolder) holder,position);
                break;

            case COMMENT_TYPE_DISABLE://disabled
                bindUserCommentHolder((UserCommentHolder) holder,position);
                break;
        }
    }

    private void bindNewCommentHolder (final NewCommentHolder holder, int position) {

        //disable for free text answer types
        String answerConfCode = question.getAnswerConfigurationCode();
        // Free-text answers get a disabled, gray comment box; all other answer types get an
        // enabled white one.
        if (ObservationString.TEXT_CHOICE.equals(formConfig.getAnswerConfigurations().get(answerConfCode).getType())){
            holder.eTxtComment.setEnabled(false);
            holder.eTxtComment.setBackground(parentAdapter.getParentFragment().getResources().getDrawable(R.drawable.light_gray_panel_background));
        } else {
            holder.eTxtComment.setEnabled(true);
            holder.eTxtComment.setBackground(parentAdapter.getParentFragment().getResources().getDrawable(R.drawable.white_panel_background));
        }

        String commentHint = getCommentHint();
        holder.eTxtComment.setHint(commentHint);

        // The old watcher must be detached before setText below; otherwise clearing or refilling a
        // recycled box would fire it and overwrite or remove the comment at the row it was last
        // bound to.
        if (holder.watcher != null) {
            holder.eTxtComment.removeTextChangedListener(holder.watcher);
        }
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String val = String.valueOf(holder.eTxtComment.getText());
                //Only add comment if it really has text
                if (!val.isEmpty()) {
                    // Uses the holder's position at the time of the edit, not the bind position,
                    // so the write goes to the row the box now shows.
                    AnswerComment comment = parentAdapter.getComments(question.getId(), answerPos, holder.getAdapterPosition());
                    comment.setComment(val);
                    // A comment with no author yet (id 0) is credited to the current user; an
                    // existing author is kept.
                    if (comment.getCommentedByUser() == 0) {
                        comment.setCommentedByUser(GlobalUserService.getInstance().getMe().getUserId());
                    }

                    parentAdapter.setComments(question.getId(), answerPos, holder.getAdapterPosition(), comment);
                } else {
                    //remove comment because it is empty
                    AnswerComment comment = parentAdapter.getComments(question.getId(), answerPos, holder.getAdapterPosition());
                    // Emptying the box removes the comment only if text had been stored for it.
                    String commentTxt = comment.getComment();
                    if (commentTxt != null) {
                        parentAdapter.removeComment(question.getId(), answerPos, holder.getAdapterPosition());
                    }
                }
            }
        };

        //populate comment if there is already one
        AnswerComment comment = parentAdapter.getComments(question.getId(), answerPos, position);

        // Cleared first so a recycled box does not keep text from the row it showed before.
        holder.eTxtComment.setText("");
        if (comment != null) {
            // Comments that are deleted or have no text leave the box empty.
            if (comment.getComment() != null && !comment.isDeleted()) {
                String text = comment.getComment();
                holder.eTxtComment.setText(text);
            }
        }
        // Attached only after the text is filled in, so populating the box does not write back to
        // the parent.
        holder.eTxtComment.addTextChangedListener(holder.watcher);
    }

    private void bindUserCommentHolder (final UserCommentHolder holder, int position) {

        String commentHint = getCommentHint();
        holder.txtComment.setHint(commentHint);

        final AnswerComment comment = parentAdapter.getComments(question.getId(), answerPos, position);
        // Records which comment this holder shows, so the asynchronous author lookup below can
        // check the holder was not rebound meanwhile.
        holder.boundComment = comment;
        String commentTxt;

        if (comment != null) {
            if (comment.getComment() != null) {
                commentTxt = comment.getComment();
                holder.txtComment.setText(commentTxt);

                //Setup Username
                holder.txtUser.setText("");
                holder.txtUserCompany.setText("");
                AuditableMember auditMember = AuditServiceRetrofit.getInstance().getAuditableMemberByIdFromDb(comment.getCommentedByUser());
                if (auditMember != null) {

                    String userTxt = auditMember.getUserDisplayString();
                    holder.txtUser.setText(userTxt);
                    //Setup user company
                    holder.txtUserCompany.setText(auditMember.getCompanyName());

                } else {

                    //show dynamic firebase text
                    FirebaseObject.getInstance().getAuditableMemberObject(comment.getCommentedByUser(), new FirebaseObject.FirebaseObjectCallback() {
                        @Override
                        public void callback(Object object) {

                            // Ignores the result if the holder has since been bound to another
                            // comment, which would otherwise get the wrong author.
                            if (object instanceof AuditableMember && holder.boundComment == comment) {
                                AuditableMember auditMember = (AuditableMember) object;
                                holder.txtUser.setText(auditMember.getUserDisplayString());
                                //Setup user company
                                holder.txtUserCompany.setText(auditMember.getCompanyName());
                            }
                        }
                    });
                }

                //Setup Date
                DateTimeFormatter formatter = DateTimeFormat.forPattern(ObservationString.ISO_DATE_FORMAT);
                DateTime time;
                String date = "";

                if (comment.getUpdatedAt() != null)
                    date = comment.getUpdatedAt();

                if (!date.isEmpty()) {
                    time = formatter.parseDateTime(date);
                    DateTimeFormatter format = DateTimeFormat.forPattern(ObservationString.DISPLAY_DATE_FORMAT);
                    date = format.print(time);
                    holder.txtDate.setText(date);
                } else {
                    holder.txtDate.setText("");
                }
            }
        }
    }

    /**
     * Returns "Comments" unless the question has a hint reference found in the form's comment
     * hints; for hintRef "h1" and hints {h1: "Describe the issue"}, the result is "Describe the
     * issue".
     */
    private String getCommentHint () {
        String commentHint = "Comments";
        String hintRef = question.getHintRef();
        if (hintRef != null && !hintRef.isEmpty()) {

            if (formConfig.getCommentHints() != null) {
                if (formConfig.getCommentHints().containsKey(hintRef)) {
                    Map<String, String> hintMap = formConfig.getCommentHints();
                    commentHint = hintMap.get(hintRef);
                }
            }
        }
        return commentHint;
    }

    @Override
    public int getItemCount() {

        // With no comment list, one empty editable row is shown.
        if (comments == null)
            return 1;

        // If the last comment is by someone else, an extra editable row is added; with three
        // comments and the last by another user, four rows are shown. If the last comment is the
        // current user's, that comment's row is the editable one.
        if (comments.get(comments.size() - 1).getCommentedByUser() != GlobalUserService.getInstance().getMe().getUserId()) {
            return comments.size() + 1;
        } else
            return comments.size();
    }


    @Override
    public int getItemViewType(int pos) {

        if (comments == null)
            return COMMENT_TYPE_ENABLE;

        // The row just past the end of the list is the extra new-comment row.
        if (pos == comments.size())
            return COMMENT_TYPE_ENABLE;

        if (pos > comments.size())
            pos--;

        // A null slot in the list is treated as a new comment and shown as editable.
        if (comments.get(pos) == null)
            return COMMENT_TYPE_ENABLE;

        AnswerComment comment = comments.get(pos);
        UserContact user = GlobalUserService.getInstance().getMe();
        // Another user's comment is read-only; a comment by the current user stays editable.
        return comment.getCommentedByUser() != user.getUserId() ? COMMENT_TYPE_DISABLE : COMMENT_TYPE_ENABLE;
    }


    public class NewCommentHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.etxt_obv_comment)
        public TextView eTxtComment;
        /**
         * Kept on the holder so bindNewCommentHolder can detach it before the holder is reused.
         */
        TextWatcher watcher;
        public NewCommentHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    public class UserCommentHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.txt_comment_user)
        public TextView txtUser;

        @InjectView(R.id.txt_comment_user_company)
        public TextView txtUserCompany;

        @InjectView(R.id.txt_comment_when)
        public TextView txtDate;

        @InjectView(R.id.txt_comment)
        public TextView txtComment;
        /**
         * Compared in the Firebase callback to discard author results meant for an earlier
         * binding.
         */
        AnswerComment boundComment;

        public UserCommentHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
