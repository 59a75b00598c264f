/*
 * Shows one editable comment row whose text lives in the ObservationFinishFragment passed to the
 * constructor, not in the adapter. Each bind attaches a TextWatcher that copies every edit back
 * into the fragment, storing non-empty text and removing the entry once the field is cleared. It
 * then fills the field from the comment the fragment already holds for that position.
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
import com.cyririo.android.observation.view.ObservationFinishFragment;

public class MissionCommentAdapter extends RecyclerView.Adapter<MissionCommentAdapter.ViewHolder> {

    private ObservationFinishFragment parentFragment;

    public MissionCommentAdapter(ObservationFinishFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.answer_comment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The previous bind's listener is replaced, and the new one writes through this holder's position.
        holder.eTxtComment.setHint("Final thoughts?");
        if (holder.commentWatcher != null) {
            holder.eTxtComment.removeTextChangedListener(holder.commentWatcher);
        }
        holder.commentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String comment = String.valueOf(holder.eTxtComment.getText());
                // A non-empty field is stored. An empty field calls removeComment only when the
                // fragment still has a non-empty comment, so clearing an already empty field makes
                // no call. getComments must return a non-null string, since isEmpty is called on
                // its result.
                if (!comment.isEmpty()) {
                    parentFragment.setComments(holder.getAdapterPosition(), comment);
                }else if(!parentFragment.getComments(holder.getAdapterPosition()).isEmpty()){
                    parentFragment.removeComment(holder.getAdapterPosition());
                }
            }
        };
        holder.eTxtComment.addTextChangedListener(holder.commentWatcher);

        // The watcher is already attached, so setText here fires afterTextChanged and writes the
        // same comment back to the fragment. An empty stored comment leaves the field's text as it
        // is.
        String comment = parentFragment.getComments(position);
        if (!comment.isEmpty()) {
            holder.eTxtComment.setText(comment);
        }
    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, so position is 0 on every bind.
        return 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        @InjectView(R.id.etxt_obv_comment)
        public TextView eTxtComment;

        /**
         * Held per holder so a rebind can detach it. Without removal, each bind would stack
         * another watcher and every keystroke would be written once per bind.
         */
        private TextWatcher commentWatcher;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }

    }
}
