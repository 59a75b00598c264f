/*
 * Shows a post's comments in a RecyclerView backed by the caller's list, which the adapter changes
 * in place. Each row shows the author's name and circular photo and the message rendered from
 * HTML, and tapping the name or photo opens that author's profile. A long press by the comment's
 * author, or on a comment with no author, toggles a delete icon. Tapping that icon sends an
 * asynchronous delete request. On a confirmed delete, the callback updates the news cache and
 * removes the row. It also hides the comments heading when the list is empty and refreshes the
 * hosting PostDownDrillActivity.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.redesign.PostDownDrillActivity;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.PreferencesHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder> {

    /**
     * Held by reference, not copied, so every add and remove here also changes the caller's list;
     * indexes in it are the adapter positions.
     */
    private List<Comment> commentList;
    /**
     * An Activity rather than a plain Context because the delete callback looks up views in it and
     * may call refreshActivity on a PostDownDrillActivity.
     */
    private Activity context;

    /**
     * Non-static inner class so it can read the adapter's context and commentList; listeners are
     * attached once per holder here, not on every bind.
     */
    public class CommentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView name;
        public ImageView deleteComment;
        public ImageView userPhoto;
        public TextView comment;

        /**
         * Loaded once per holder and shown on the delete icon while a delete request is in flight.
         */
        private Drawable loadingAnimationDrawable;

        public CommentsViewHolder(View view) {
            super(view);
            // The long press covers the whole row, while tap listeners go only on the name, photo
            // and delete icon; the message text gets none.
            view.setOnLongClickListener(this);
            name = (TextView) view.findViewById(R.id.user_name);
            name.setOnClickListener(this);
            deleteComment = (ImageView) view.findViewById(R.id.delete_comment);
            deleteComment.setOnClickListener(this);
            userPhoto = (ImageView) view.findViewById(R.id.user_photo);
            userPhoto.setOnClickListener(this);
            comment = (TextView) view.findViewById(R.id.second_text);
            loadingAnimationDrawable = context.getResources().getDrawable(R.drawable.loading_animation_blue);
        }

        @Override
        public void onClick(View view) {

            // The comment is looked up by the holder's current position at tap time, because the
            // holder is reused for different rows.
            Comment itemComment = commentList.get(getPosition());

            switch (view.getId()) {
                case R.id.user_name:
                case R.id.user_photo:
                    // A comment without an author has no profile to open, so the tap does nothing.
                    if (itemComment.getAuthor() == null) {
                        break;
                    }
                    Intent intentProfile = new Intent(context, ProfileActivity.class);
                    intentProfile.putExtra(ProfileActivity.USER_ID_EXTRA, itemComment.getAuthor().getUserId());
                    // With CLEAR_TOP, an existing ProfileActivity in the task is brought forward
                    // and the activities above it are closed.
                    intentProfile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentProfile);
                    break;
                case R.id.delete_comment:
                    // The icon switches to the loading animation first. The call below only queues
                    // the request, and its callback runs later.
                    deleteComment.setImageDrawable(loadingAnimationDrawable);
                    deleteComment(itemComment, deleteComment);
                    break;
                default:
                    Log.w(CommentsAdapter.class.getName(), "Illegal option");
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Comment itemComment = commentList.get(getPosition());

            // Only a comment whose author id equals the stored user id, or one with no author, may
            // toggle the delete icon; for any other author false is returned, so the long press is
            // not consumed.
            if(itemComment.getAuthor() != null) {
                if (itemComment.getAuthor().getUserId() != PreferencesHelper.getUserId(context)) {
                    return false;
                }
            }

            if (deleteComment.getVisibility() == View.VISIBLE) {
                deleteComment.setVisibility(View.GONE);
            } else {
                deleteComment.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }

    public CommentsAdapter(Activity context, List<Comment> commentList) {
        this.commentList = commentList;
        this.context = context;
    }

    @Override
    public CommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_adapter_layout, parent, false);

        return new CommentsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CommentsViewHolder holder, int position) {
        Comment comment = commentList.get(position);

        // Recycled holders still show the previous row, so the no-author branch blanks the name
        // and photo instead of leaving old values.
        if (comment.getAuthor() != null) {
            holder.name.setText(comment.getAuthor().getFullName());
            ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(comment.getAuthor().getAmazonPhoto(), holder.userPhoto);
        } else {
            holder.name.setText("");
            holder.userPhoto.setImageDrawable(null);
        }
        // The message is trimmed and parsed as HTML, so markup in it is rendered as styled text.
        holder.comment.setText(Html.fromHtml(comment.getMessage().trim()));
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    public void addItems(List<Comment> comments) {
        commentList.addAll(comments);
        notifyDataSetChanged();
    }

    public void removeItemWithId(int commentId) {
        // Removes only the first comment with that id; breaking right after the removal keeps the
        // for-each iterator from advancing over the changed list, which would throw
        // ConcurrentModificationException.
        for (Comment comment : commentList) {
            if (comment.getCommentId() == commentId) {
                commentList.remove(comment);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void add(Comment comment) {
        commentList.add(comment);
        notifyDataSetChanged();
    }

    /**
     * Linear search by id; returns null when no comment matches.
     */
    public Comment getItemWithId(int commentId) {
        for (Comment comment : commentList) {
            if (comment.getCommentId() == commentId) {
                return comment;
            }
        }

        return null;
    }

    public void removeItemAt(int position) {
        commentList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Uses List.remove(Object), so it removes the first element equal to the comment; if none
     * matches, only the redraw happens.
     */
    public void removeItem(Comment comment) {
        commentList.remove(comment);
        notifyDataSetChanged();
    }

    /**
     * Takes the clicked icon so the callback can restore it; the caller has already switched it to
     * the loading animation.
     */
    private void deleteComment(final Comment comment, final ImageView deleteComment) {
        // Without connectivity no request is sent: the user sees the server error toast, and the
        // icon goes back from the loading animation to the delete icon.
        if (!CheckNetworkConnectivity.checkNow(context)) {
            handleNoWirelessConnection(context);
            deleteComment.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
            return;
        }

        NewsServiceRetrofit.getInstance().getApi().deleteComment(PreferencesHelper.getToken(context), comment.getCommentId()).enqueue(new Callback<ServiceResult>() {
            @Override
            public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                if (response.isSuccessful()) {
                    // A successful HTTP status is not enough on its own; the body's success flag
                    // decides whether the comment is removed or the server's message is shown.
                    if (response.body().isSuccess()) {
                        // The cache is updated for the comment's post, with -1, before the row
                        // leaves the list.
                        NewsCacheRedesign.updateComments(CyriRioApplication.getInstance().getApplicationContext(), comment.getNewsPostId(), -1);
                        removeItem(comment);

                        // When the last comment is gone, the activity's comments heading and
                        // divider are hidden; both lookups assume the hosting layout contains
                        // these ids.
                        if (getItemCount() == 0) {
                            context.findViewById(R.id.comments_txt).setVisibility(View.GONE);
                            context.findViewById(R.id.divider).setVisibility(View.GONE);
                        }

                        if (context instanceof PostDownDrillActivity) {
                            // A finishing activity is not refreshed.
                            if (!context.isFinishing()) {
                                ((PostDownDrillActivity) context).refreshActivity(false, null);
                            }
                        }

                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_LONG).show();
                    }

                    // Runs for both the removed and the rejected case, putting back the delete
                    // icon and hiding it.
                    deleteComment.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
                    deleteComment.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ServiceResult> call, Throwable t) {
                // On a network or conversion failure, the row stays in the list and the icon is
                // restored but left visible.
                CyririoErrorHelper.logException(t);
                deleteComment.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Logs the missing connection and shows the user the generic server error message.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }
}
