/*
 * Binds news posts to card rows, handing each card's content, click handling and visibilities to
 * CardView while keeping a delete icon per row. A long press by the post's owner, or on a post
 * without an owner, toggles that icon; on any other post it hides it. Tapping the icon checks
 * connectivity and shows a loading animation. It then sends an asynchronous delete request. The
 * callback either removes the post from the news cache and the list, or restores the icon and
 * shows an error.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.newsfeed.redesign.views.CardView;
import com.cyririo.android.retrofitservices.NewsServiceRetrofit;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.NewsfeedViewHolder> {
    /**
     * The initializer's empty list is replaced by the constructor's list, which is used directly,
     * so every change here also affects the caller's list.
     */
    private List<NewsPostRedesign> newsPosts = new ArrayList<>();

    private Context context;

    public class NewsfeedViewHolder extends RecyclerView.ViewHolder {
        private ImageView deleteNewsPost;
        /**
         * Created once per holder and reused for each post bound to it; onBindViewHolder hands it
         * the new post every time.
         */
        private CardView cardView;

        private Drawable loadingAnimationDrawable;

        public NewsfeedViewHolder(View view) {
            super(view);

            // Loaded once per holder and shown on the delete icon while a delete request is in
            // flight.
            loadingAnimationDrawable = context.getResources().getDrawable(R.drawable.loading_animation_blue);

            deleteNewsPost = (ImageView) view.findViewById(R.id.delete_news_post);

            deleteNewsPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked before the loading animation is set, so with no
                    // connection the icon never changes.
                    if (!CheckNetworkConnectivity.checkNow(context)) {
                        handleNoWirelessConnection(context);
                        return;
                    }

                    deleteNewsPost.setImageDrawable(loadingAnimationDrawable);
                    // The position is read at tap time, and the same value is passed to the
                    // callback for its change notification.
                    NewsPostRedesign newsPost = newsPosts.get(getPosition());
                    deleteNewsPost(newsPost, deleteNewsPost, getPosition());
                }
            });

            cardView = new CardView(view, context);

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Only a post whose owner id equals the stored user id, or one with no owner,
                    // toggles the icon; other posts still consume the long press and keep the icon
                    // hidden.
                    if (newsPosts.get(getPosition()).getOwner() != null) {
                        if (newsPosts.get(getPosition()).getOwner().getId() != PreferencesHelper.getUserId(context)) {
                            deleteNewsPost.setVisibility(View.GONE);
                            return true;
                        }
                    }

                    if (deleteNewsPost.getVisibility() == View.VISIBLE) {
                        deleteNewsPost.setVisibility(View.GONE);
                    } else {
                        deleteNewsPost.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        }
    }

    public NewsFeedAdapter(Context context, List<NewsPostRedesign> newsPosts) {
        this.newsPosts = newsPosts;
        this.context = context;
    }

    private void removeItem(NewsPostRedesign newsPost) {
        newsPosts.remove(newsPost);
        notifyDataSetChanged();
    }

    public void add(NewsPostRedesign item) {
        newsPosts.add(item);
        notifyDataSetChanged();
    }

    @Override
    public NewsfeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_post_card, parent, false);

        return new NewsfeedViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NewsfeedViewHolder holder, int position) {
        NewsPostRedesign newsPost = newsPosts.get(position);

        // Each bind hides the delete icon first, so a recycled holder does not keep the icon shown
        // for its previous row.
        holder.deleteNewsPost.setVisibility(View.GONE);
        // The card is given the post, then filled, wired up and its visibilities set, in that
        // order, on every bind.
        holder.cardView.setNewsPost(newsPost);
        holder.cardView.populateNewsPost();
        holder.cardView.setOnclickListener();
        holder.cardView.initVisibilities();
    }

    @Override
    public int getItemCount() {
        return newsPosts.size();
    }

    public void addAll(ArrayList<NewsPostRedesign> newsPostRedesigns) {
        // A null list is ignored without a redraw.
        if(newsPostRedesigns!=null) {
            newsPosts.addAll(newsPostRedesigns);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        newsPosts.clear();
        notifyDataSetChanged();
    }

    private void deleteNewsPost(final NewsPostRedesign newsPost, final ImageView deleteNewsPost, final int position) {
        NewsServiceRetrofit.getInstance().getApi().deleteNewsPost(PreferencesHelper.getToken(context), newsPost.getId()).enqueue(new Callback<ServiceResult>() {
            @Override
            public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                // Any successful HTTP status counts as deleted: the post leaves the cache and the
                // list, and the icon is reset and hidden.
                if (response.isSuccessful()) {
                    NewsCacheRedesign.deleteById(CyriRioApplication.getInstance().getApplicationContext(), newsPost.getId());
                    removeItem(newsPost);
                    notifyItemChanged(position);
                    deleteNewsPost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
                    deleteNewsPost.setVisibility(View.GONE);
                } else {
                    // On an error status the post stays, and the still-visible icon goes back from
                    // the loading animation to the delete icon.
                    deleteNewsPost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
                    Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ServiceResult> call, Throwable t) {
                // Failures are logged and reported. The row is left as it is and its icon is restored.
                CyririoErrorHelper.logException(t);
                deleteNewsPost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.news_delete_icon));
                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Logs the missing connection and shows the same server error message the request failures
     * use.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }
}
