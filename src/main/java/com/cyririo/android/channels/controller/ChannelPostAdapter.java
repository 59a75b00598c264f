/*
 * Feeds a RecyclerView with a mixed list of header markers and channel posts. Items of the
 * fragment's head text type become header rows, and every other item is cast to a post row.
 * Binding a post row resolves the author as the current user or a stored channel member. It then
 * fills name, initials or photo, time and message, and adds a date divider when the day changes
 * from the previous post. It also wires an options menu for copy and delete, and binding near the
 * top of the list asks the fragment to load older posts.
 */
package com.cyririo.android.channels.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelConversationFragment;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChannelPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference; every position-based method indexes it directly, so
     * its contents must match what was last notified.
     */
    private List<Object> displayItems = new ArrayList<>();
    /**
     * View type for header marker rows; every other item uses the post type.
     */
    private static final int TYPE_VIEW_NEW = 0;
    private static final int TYPE_VIEW_POST = 1;
    /**
     * Supplies the context for inflating, colors and dialogs, and receives requests to load older
     * posts.
     */
    private ChannelConversationFragment parentFragment;

    public ChannelPostAdapter(ChannelConversationFragment parent, List<Object> postList) {
        this.displayItems = postList;
        this.parentFragment = parent;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(this.parentFragment.getContext());

        View view = null;
        // Each type inflates its own layout, and the holder constructor injects its views at once.
        switch (viewType) {
            case TYPE_VIEW_NEW:
                view = inflater.inflate(R.layout.post_list_header, parent, false);
                return new HeaderViewHolder(view);
            case TYPE_VIEW_POST:
                view = inflater.inflate(R.layout.channel_message_list_item_layout, parent, false);
                return new ChannelPostViewHolder(view);
        }

        // Any other view type falls back to a header row, though getItemViewType only returns the
        // two known types.
        view = inflater.inflate(R.layout.post_list_header, parent, false);

        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Dispatches on the type stored in the holder, which getItemViewType chose for the same
        // position, so the casts below hold.
        switch (viewHolder.getItemViewType()) {
            case TYPE_VIEW_NEW:
                this.bindHeadViewHolder((HeaderViewHolder) viewHolder, position);
                break;
            case TYPE_VIEW_POST:
                this.bindPostViewHolder((ChannelPostViewHolder) viewHolder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = TYPE_VIEW_POST;

        // Only head text markers count as headers; anything else is treated as a post and later
        // cast to Post, so the list may hold only these two kinds.
        if (this.displayItems.get(position) instanceof ChannelConversationFragment.HeadText) {
            viewType = TYPE_VIEW_NEW;
        }

        return viewType;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when older posts are inserted ahead of it.
        return position;
    }

    /**
     * Swaps in the new list and refreshes every row in one call.
     */
    public void notifyDataSetChanged(List<Object> postItems) {
        this.displayItems = postItems;
        notifyDataSetChanged();

    }

    /**
     * Replaces the list without any notify call; the caller must notify the adapter before the
     * RecyclerView sees the change.
     */
    public void setDisplayItems(List<Object> listItems) {
        this.displayItems = new ArrayList<>();
        this.displayItems = listItems;
    }

    public List<Object> getDisplayItems() {
        return displayItems;
    }

    private void bindHeadViewHolder(HeaderViewHolder headerViewHolder, int position) {

        ChannelConversationFragment.HeadText headText = (ChannelConversationFragment.HeadText) this.displayItems.get(position);

        // Only TYPE_NEW markers get text and the new-messages color; for any other type the
        // holder's views keep whatever they showed before.
        if (headText.getType().equals(ChannelConversationFragment.HeadText.TYPE_NEW)) {

            headerViewHolder.headerTextView.setText(headText.getText());

            int color = ContextCompat.getColor(this.parentFragment.getContext(), R.color.channel_post_head_new);

            headerViewHolder.headViewOne.setBackgroundColor(color);
            headerViewHolder.headerTextView.setTextColor(color);
            headerViewHolder.headViewTwo.setBackgroundColor(color);
        }
    }

    /**
     * Binds a post row in a fixed order: paging check, author lookup, name and avatar, time,
     * message, date divider, then the options menu listener.
     */
    private void bindPostViewHolder(final ChannelPostViewHolder postViewHolder, int position) {

        // Close to the top of the list: fetch older posts
        if (position <= 2) {
            // Lists of five items or fewer never request older posts. This check runs every time
            // a post in the top three rows is bound, so the load can be requested more than once.
            if(this.displayItems.size() > 5){
                this.parentFragment.loadPreviousPostFromServer();
            }

        }

        // The cast relies on getItemViewType routing head text items to the header path.
        final Post postItem = (Post)this.displayItems.get(position);

        // Both user records are read on every bind: the first supplies the id and names, the
        // second the photo for the user's own posts.
        MatterMostUser myself = MatterMostServer.getInstance().getUser();

        UserContact me = GlobalUserService.getInstance().getMe();

        Context context = CyriRioApplication.getInstance().getApplicationContext();

        String postUserID = postItem.getUser_id();

        ChannelMember member = null;

        // The current user is matched by author id, and their member record is built in place from
        // their email, id, names and app profile photo, with the other fields blank. Other authors
        // come from the channel server's lookup by id and may be null.
        if (postUserID.equals(myself.getId())) {
            member = new ChannelMember(myself.getEmail(), "", "", myself.getId(), myself.getFirst_name(), myself.getLast_name(), me.getAmazonPhoto(), "");
        } else {
            member = ChannelServer.getInstance().getChannelMemberByIDFromDB(postUserID);
        }

        // When no member is found, the name and photo views are reset to placeholders for this bind.
        if (member != null) {

            String userFullName = "";
            if (postUserID.equals(myself.getId())) {
                // Capitalizes the first letter and lowercases the rest of each name, so "ANN" and
                // "smith" give "Ann Smith"; the last name is appended after one space only when it
                // is non-empty.
                userFullName = myself.getFirst_name().substring(0, 1).toUpperCase() + myself.getFirst_name().substring(1,
                        myself.getFirst_name().length()).toLowerCase().trim();

                if (!myself.getLast_name().isEmpty()) {
                    userFullName += " " + myself.getLast_name().substring(0, 1).toUpperCase().trim() + myself.getLast_name().substring(1,
                            myself.getLast_name().length()).toLowerCase().trim();
                }
            } else {
                // For other authors an empty first name starts the string empty, and the later
                // trim removes the leading space left before a lone last name.
                userFullName = member.getFirstName().isEmpty() ? "" : member.getFirstName().substring(0, 1).toUpperCase() + member.getFirstName().substring(1,
                        member.getFirstName().length()).toLowerCase().trim();

                if (!member.getLastName().isEmpty()) {
                    userFullName += " " + member.getLastName().substring(0, 1).toUpperCase().trim() + member.getLastName().substring(1,
                            member.getLastName().length()).toLowerCase().trim();
                }
            }

            postViewHolder.userNameTextView.setText(userFullName.trim());

            postViewHolder.userPhotoTextView.setVisibility(View.VISIBLE);

            // Builds two-letter initials, so "ann" and "smith" give "AS". Each initial is added only
            // when its name is non-empty.
            String photoTextToShow = member.getFirstName().isEmpty() ? "" : member.getFirstName().substring(0, 1).toUpperCase();
            if (!member.getLastName().isEmpty()) {
                photoTextToShow += member.getLastName().substring(0, 1).toUpperCase();
            }

            // An author with neither a first nor a last name shows "@" in the photo circle.
            if (photoTextToShow.isEmpty()) {
                photoTextToShow = "@";
            }


            postViewHolder.userPhotoTextView.setText(photoTextToShow);

            // A real avatar URL is handed to the profile service together with both the image and
            // the initials view; the no-photo marker instead gets the solid rounded drawable.
            if (!member.getAvatarUrl().equals(ChannelStringUtil.NO_NAME_PHOTO)) {

                ProfileService.getInstance().setUserPhotoWithHideTextViewAndNoPlaceHolder(member.getAvatarUrl(),
                            postViewHolder.userPhoto,
                            postViewHolder.userPhotoTextView);
            } else {

                postViewHolder.userPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_rounded_solid_corners));
            }

        } else {
            postViewHolder.userNameTextView.setText("");
            postViewHolder.userPhotoTextView.setVisibility(View.VISIBLE);
            postViewHolder.userPhotoTextView.setText("@");
            postViewHolder.userPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_rounded_solid_corners));
        }

        // The create time is read as epoch milliseconds and printed with the app's hour and minute
        // pattern in the default time zone.
        long createdTimeStamp = postItem.getCreate_at();
        DateTimeFormatter formatter = DateTimeFormat.forPattern(ChannelStringUtil.DATE_FORMAT_HH_MM_AM_PM);
        String timeString = formatter.print(createdTimeStamp);
        postViewHolder.postTimeTextView.setText(timeString);

        postViewHolder.postMessageTextView.setText(postItem.getMessage());

        // Runs after the row content is set; it decides from earlier items whether this row shows
        // a date divider.
        this.bindHeadText(postViewHolder, postItem, position);


        // A new listener is attached on every bind so it captures this post and the current user,
        // replacing the one from the row's previous post.
        postViewHolder.moreImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The menu is rebuilt from the menu resource on each tap and anchored to the more
                // icon, aligned to the right.
                MenuBuilder menuBuilder = new MenuBuilder(ChannelPostAdapter.this.parentFragment.getContext());

                MenuInflater inflater = new MenuInflater(ChannelPostAdapter.this.parentFragment.getContext());
                inflater.inflate(R.menu.menu_channel, menuBuilder);
                MenuPopupHelper optionsMenu = new MenuPopupHelper(ChannelPostAdapter.this.parentFragment.getContext(), menuBuilder, postViewHolder.moreImageView);

                optionsMenu.setForceShowIcon(false);
                optionsMenu.setGravity(Gravity.RIGHT);

                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                        // Copy and delete report true as handled; any other item returns false.
                        switch (item.getItemId()) {

                            case R.id.action_copy:
                                ChannelPostAdapter.this.copyPost(postItem);
                                return true;
                            case R.id.action_delete:
                                ChannelPostAdapter.this.showDeleteConfirmationDialog(postItem);
                                return true;
                        }

                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {

                    }
                });

                // The menu is shown first, then the delete entry is tinted red and shown or
                // hidden. getItem(1) expects delete to be the second item in the menu resource.
                optionsMenu.show();

                MenuItem deleteMenuItem = menuBuilder.getItem(1);
                SpannableString s = new SpannableString(deleteMenuItem.getTitle());
                int red = ContextCompat.getColor(context, R.color.channel_post_delete);
                s.setSpan(new ForegroundColorSpan(red), 0, s.length(), 0);
                deleteMenuItem.setTitle(s);

                // Delete is offered only on the user's own posts, compared by author id.
                if(postItem.getUser_id().equals(myself.getId())){
                    deleteMenuItem.setVisible(true);
                }
                else{
                    deleteMenuItem.setVisible(false);
                }
            }
        });
    }

    /**
     * Puts the post text on the system clipboard as plain text under the label "post_message" and
     * confirms with a short toast.
     */
    private void copyPost(Post post){
        ClipboardManager clipboard = (ClipboardManager)this.parentFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("post_message", post.getMessage());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this.parentFragment.getContext(),"Copied!" ,Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before deleting. Only the Delete button sends the delete request, by post id, and this
     * adapter does not remove the item from its own list.
     */
    private void showDeleteConfirmationDialog(final Post post){
        Context context = this.parentFragment.getContext();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AlertDialogWithoutTitle);
        alertDialogBuilder
                .setMessage("Do you want to delete this message?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        MatterMostServer.getInstance().deletePostForChannel(post.getId());
                    }
                })
                .setNegativeButton(R.string.logout_confirmation_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Decides whether this post starts a new day and, if so, shows and colors the divider inside
     * the post row.
     */
    private void bindHeadText(final ChannelPostViewHolder postViewHolder, Post item, int position) {

        // Hidden first because a recycled row may still show a divider from its previous post.
        postViewHolder.postHeaderView.setVisibility(View.GONE);

        long currentTimeStamp = item.getCreate_at();
        Post previousPostItem = this.getPreviousPostItem(position);

        boolean showHeader = false;
        // The nearest earlier post is compared by calendar date alone. A post at 00:10 after one
        // at 23:50 the day before gets a divider, while two posts on the same day do not. With no
        // earlier post, as for the first post, the divider is shown.
        if (previousPostItem != null) {

            long previousTimeStamp = previousPostItem.getCreate_at();
            DateTimeComparator dateTimeComparator = DateTimeComparator.getDateOnlyInstance();
            showHeader = dateTimeComparator.compare(currentTimeStamp, previousTimeStamp) > 0;
        } else if (previousPostItem == null) {
            showHeader = true;
        }

        if (showHeader) {
            postViewHolder.postHeaderView.setVisibility(View.VISIBLE);

            int normal = ContextCompat.getColor(this.parentFragment.getContext(), R.color.channel_post_head_normal);
            int textColor = ContextCompat.getColor(this.parentFragment.getContext(), R.color.news_feed_name_color);

            // The divider's child views are looked up on each show and stored in the holder's
            // extra fields, which injection does not fill.
            postViewHolder.headViewOne = postViewHolder.postHeaderView.findViewById(R.id.head_view_one);
            postViewHolder.headViewOne.setBackgroundColor(normal);

            postViewHolder.headTitleTextView = (TextView) postViewHolder.postHeaderView.findViewById(R.id.post_header_title_text);
            postViewHolder.headTitleTextView.setText(this.getHeaderDateText(currentTimeStamp));
            postViewHolder.headTitleTextView.setTextColor(textColor);

            postViewHolder.headViewTwo = postViewHolder.postHeaderView.findViewById(R.id.head_view_two);
            postViewHolder.headViewTwo.setBackgroundColor(normal);
        }
    }

    /**
     * Walks back from the row above, skipping header markers, and returns the first Post found, or
     * null when none precede it. For position 0 the loop does not run.
     */
    private Post getPreviousPostItem(int currentPosition) {

        Post previousItem = null;

        for (int i = currentPosition - 1; i >= 0; i--) {

            if (this.displayItems.get(i) instanceof Post) {

                previousItem = (Post) this.displayItems.get(i);
                break;
            }
        }

        return previousItem;

    }

    /**
     * Gives the localized today or yesterday title; any other day is printed as abbreviated month,
     * two-digit day and year.
     */
    private String getHeaderDateText(long timestamp){
        boolean isToday = DateTimeUtils.isToday(timestamp);

        boolean isYesterday = DateTimeUtils.isYesterday(timestamp);

        String showText = "";
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        if(isToday){

            showText = context.getString(R.string.title_today);
        }
        else if(isYesterday){

            showText = context.getString(R.string.title_yesterday);
        }
        else{
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd, YYYY");
            showText = formatter.print(timestamp);
        }

        return showText;

    }


    /**
     * Header marker row whose views are filled by bindHeadViewHolder; injection in the constructor
     * sets the three fields.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.head_view_one)
        View headViewOne;

        @InjectView(R.id.post_header_title_text)
        public TextView headerTextView;

        @InjectView(R.id.head_view_two)
        View headViewTwo;

        public HeaderViewHolder(View view) {
            super(view);

            ButterKnife.inject(this, view);
        }
    }

    /**
     * Post row: the injected fields cover the fixed layout, while the three divider fields below
     * are filled only by bindHeadText.
     */
    public class ChannelPostViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.post_header)
        View postHeaderView;

        @InjectView(R.id.user_photo)
        ImageView userPhoto;

        @InjectView(R.id.user_photo_txt)
        TextView userPhotoTextView;

        @InjectView(R.id.user_name_txt)
        TextView userNameTextView;

        @InjectView(R.id.post_time_txt)
        TextView postTimeTextView;

        @InjectView(R.id.post_more_image)
        ImageView moreImageView;

        @InjectView(R.id.post_message_txt)
        TextView postMessageTextView;

        /**
         * Set only once a divider has been shown for this holder; null until then.
         */
        View headViewOne;

        TextView headTitleTextView;

        View headViewTwo;


        public ChannelPostViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

}
