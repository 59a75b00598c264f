package com.cyririo.android.channels.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelActivity;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.server.ProfileService;

import java.util.List;

public class ChannelAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEAD = 0;
    private static final int TYPE_CHANNEL = 1;
    private static final int TYPE_NO_CHANNEL = 2;

    private Context context;
    private List<Object> displayItems;
    private boolean hasUnreadChannel = false;

    public ChannelAdapter(Context context, List<Object> displayItems) {
        this.context = context;
        this.displayItems = displayItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEAD: {
                View view = inflater.inflate(R.layout.channel_list_header,
                        parent, false);
                return new HeaderViewHolder(view);
            }
            case TYPE_CHANNEL: {
                View view = inflater.inflate(R.layout.channel_list_item_layout,
                        parent, false);
                return new ChannelViewHolder(view);
            }
            case TYPE_NO_CHANNEL: {
                View view = inflater.inflate(R.layout.no_channel_layout,
                        parent, false);
                return new NoChannelViewHolder(view);
            }
        }

        View view = inflater.inflate(R.layout.channel_list_header,
                parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        int vtype = holder.getItemViewType();
        switch (vtype) {
            case TYPE_HEAD: {
                bindHeadViewHolder((HeaderViewHolder) holder, position);
                break;
            }
            case TYPE_CHANNEL: {
                bindChannelViewHolder((ChannelViewHolder) holder, position);
                break;
            }
            case TYPE_NO_CHANNEL: {
                bindNoChannelViewHolder((NoChannelViewHolder) holder, position);
            }
        }
    }

    private void bindHeadViewHolder(HeaderViewHolder holder, int position) {
        ChannelActivity.HeadText headText = (ChannelActivity.HeadText) displayItems.get(position);
        holder.headerTextView.setText(headText.getText());
        if (headText.getType().equals(ChannelActivity.HeadText.TYPE_UN_READ)) {
            holder.headerCreateImage.setVisibility(View.GONE);
            hasUnreadChannel = true;
            setMargins(holder.headRowView, 0, 20, 0, 0);
        } else if (headText.getType().equals(ChannelActivity.HeadText.TYPE_READ)) {
            holder.headerCreateImage.setVisibility(View.VISIBLE);
            if (hasUnreadChannel) {
                setMargins(holder.headRowView, 0, 50, 0, 0);
            } else {
                setMargins(holder.headRowView, 0, 20, 0, 0);
            }
        } else {
            holder.headerCreateImage.setVisibility(View.GONE);
            holder.headerTextView.setText("  ");
            setMargins(holder.headRowView, 0, 10, 0, 120);
        }

        holder.headerCreateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConversationActivity(ChannelStringUtil.ACTION_CREATE_DIRECT, null);
            }
        });
    }

    private void bindChannelViewHolder(final ChannelViewHolder holder, int position) {
        final MatterMostUser user = MatterMostServer.getInstance().getUser();
        final Channel displayChannel = (Channel) displayItems.get(position);

        List<String> members = displayChannel.getMembers();
        String name = displayChannel.getDisplayName();
        if (displayChannel.getMattermostType().equals(Channel.CHANNEL_MM_TYPE_D)) {
            String channelMemberID = null;
            if (members.get(0).equals(user.getId())) {
                channelMemberID = members.get(1);
            } else {
                channelMemberID = members.get(0);
            }
            final ChannelMember channelMember = ChannelServer.getInstance().getChannelMemberByIDFromDB(channelMemberID);
            if (channelMember != null) {
                String photoText = (channelMember.getFirstName().isEmpty() ? "" : channelMember.getFirstName().substring(0, 1).toUpperCase())
                        + (channelMember.getLastName().isEmpty() ? "" : channelMember.getLastName().substring(0, 1).toUpperCase());
                if (photoText.isEmpty()) {
                    photoText = "@";
                }

                holder.chanelPhotoTextView.setText(photoText);
                holder.chanelPhotoTextView.setVisibility(View.VISIBLE);
                holder.channelPhoto.setImageDrawable(holder.channelPhoto.getResources().getDrawable(R.drawable.image_rounded_solid_corners));

                if (!channelMember.getAvatarUrl().equals(ChannelStringUtil.NO_NAME_PHOTO)) {
                    ProfileService.getInstance().setUserPhotoWithHideTextViewAndNoPlaceHolder(channelMember.getAvatarUrl(), holder.channelPhoto, holder.chanelPhotoTextView);
                }

                name = channelMember.getFirstName() + " " + channelMember.getLastName();
                if (name.trim().isEmpty()) {
                    name = "N/A";
                }
                displayChannel.setDisplayName(name);
            }
        } else {
            holder.channelPhoto.setImageDrawable(holder.channelPhoto.getResources().getDrawable(R.drawable.ic_group_message));
            holder.chanelPhotoTextView.setVisibility(View.GONE);
        }

        holder.txtChanelName.setText(name);
        if (displayChannel.getMattermostType().equals(Channel.CHANNEL_MM_TYPE_P)) {
            holder.txtChanelName.post(new Runnable() {
                @Override
                public void run() {
                    String displayText = (String) holder.txtChanelName.getText().subSequence(0, holder.txtChanelName.getLayout().getEllipsisStart(0));
                    setTextViewEllipseText(displayText, displayChannel, holder.txtChanelName);
                }
            });
        }

        if (displayChannel.getUnreadCount() > 0) {
            holder.txtChanelName.setTypeface(null, Typeface.BOLD);
            holder.txtChannelNotify.setVisibility(View.VISIBLE);
            holder.txtChannelNotify.setText(displayChannel.getUnreadCount() + "");
        } else {
            holder.txtChanelName.setTypeface(null, Typeface.NORMAL);
            holder.txtChannelNotify.setVisibility(View.GONE);
        }

        holder.txtChanelName.setTag(displayChannel);
        holder.txtChanelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel displayChannel = (Channel)view.getTag();
                openConversationActivity(ChannelStringUtil.ACTION_OPEN_CHANNEL, displayChannel.getChannelId());
            }
        });
    }

    private void bindNoChannelViewHolder(NoChannelViewHolder holder, int position) {
        ChannelActivity.NoChannelText text = (ChannelActivity.NoChannelText) displayItems.get(position);
        holder.textView.setText(text.getText());
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (displayItems.get(position) instanceof ChannelActivity.HeadText) {
            return TYPE_HEAD;
        }

        if (displayItems.get(position) instanceof ChannelActivity.NoChannelText) {
            return TYPE_NO_CHANNEL;
        }

        return TYPE_CHANNEL;
    }

    /**
     * Replaces the names hidden by the ellipsis with a "...+N" count of the hidden names.
     */
    private void setTextViewEllipseText(String displayText, Channel channel, TextView textView) {
        String[] values = displayText.split(",");
        String[] allvalues = channel.getDisplayName().split(",");

        if (values != null && allvalues.length > 1) {
            int maxNumber = values.length;
            if (values[values.length - 1].trim().isEmpty()) {
                maxNumber -= 1;
            }

            if (maxNumber > 0) {
                int diff = allvalues.length - maxNumber;
                String ellipsisText = diff + "";
                if (diff > 0) {
                    int number_length = ellipsisText.length() + 4;
                    String full_ellipsis_text = displayText.substring(0, displayText.length() - number_length) + "...+" + ellipsisText;
                    textView.setText(full_ellipsis_text);
                    channel.setDisplayName(full_ellipsis_text);
                }
            }
        }
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    private void openConversationActivity(String action, String channelID) {
        Intent intent = new Intent(context, ChannelConversationActivity.class);
        intent.putExtra(ChannelStringUtil.ACTION_KEY, action);
        intent.putExtra(Channel.CHANNEL_ID, channelID);
        context.startActivity(intent);
    }

    public void setDisplayItems(List<Object> displayItems) {
        this.displayItems = displayItems;
    }

    /**
     * ViewHolder for Channel cell items.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.channel_name_text)
        public TextView txtChanelName;
        @InjectView(R.id.channel_photo)
        public ImageView channelPhoto;
        @InjectView(R.id.channel_photo_txt)
        public TextView chanelPhotoTextView;
        @InjectView(R.id.channel_notify_txt)
        public TextView txtChannelNotify;

        public ChannelViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * ViewHolder for Header cell items.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.head_row_view)
        public View headRowView;
        @InjectView(R.id.create_direct_message_image)
        public ImageView headerCreateImage;
        @InjectView(R.id.header_title_text)
        public TextView headerTextView;

        public HeaderViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }

    /**
     * ViewHolder for No Channel cell items.
     */
    public class NoChannelViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.no_channel_text)
        public TextView textView;

        public NoChannelViewHolder (View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
