/*
 * Shows one inbox row per conversation, with a name or group title, the last message's body and
 * date, an avatar, and read or unread colouring. Each bound row subscribes its contact to
 * UserOnlineStatus and stores that user id under the tag key R.string.user_id. When the view is
 * recycled, the old subscription is removed before the new one is made. addOrUpdate merges an
 * incoming message into the existing row for its conversation, or inserts it at the top. A row
 * flagged as being deleted is drawn with a gray background until removePendingMessage or
 * clearPendingFlag handles the first flagged row.
 */
package com.cyririo.android.inbox.model;

import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.List;

public class InboxAdapter extends BaseAdapter {
    private List<InboxMessage> messages = new ArrayList<InboxMessage>();

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view gets its holder as the default tag. The user id goes under a separate keyed
        // tag, so the two do not collide.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.inbox_message, parent, false);
            InboxMessageViewCache cache = new InboxMessageViewCache();
            cache.from = (TextView) convertView
                    .findViewById(R.id.messageFrom);
            cache.onlineIcon = (ImageView) convertView.findViewById(R.id.onlineIcon);
            cache.date = (TextView) convertView
                    .findViewById(R.id.messageDate);
            cache.body = (TextView) convertView
                    .findViewById(R.id.messageContent);
            cache.portrait = (ImageView) convertView
                    .findViewById(R.id.userPortrait);
            cache.delete = convertView.findViewById(R.id.deletingOverlay);
            convertView.setTag(cache);
        }
        else{
        	// Every bound view gets the R.string.user_id tag at the end of getView, so a recycled
        	// view carries the id it was last subscribed for. That subscription is dropped here.
        	int previouslySubscribedId = (Integer)convertView.getTag(R.string.user_id);
        	UserOnlineStatus.getInstance().unSubscribeForOnlineStatus(previouslySubscribedId);
        }
        InboxMessageViewCache cache = (InboxMessageViewCache) convertView
                .getTag();
        InboxMessage message = messages.get(position);
        UserContact contact = message.getDisplayedUser();
        
        // Subscribes the online icon for the contact now shown in this row.
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getUserId(), cache.onlineIcon, false);
        cache.userId = contact.getUserId();
        int readColor = parent.getContext().getResources()
                .getColor(R.color.cyririoCharcoal2);
        int unreadColor = parent.getContext().getResources()
                .getColor(R.color.cyririoBlue);
        // Colours depend only on whether the conversation's last message is read: charcoal when
        // read, blue when not.
        if (message.getLastMessage().isRead) {
            cache.body.setTextColor(readColor);
            cache.date.setTextColor(readColor);
            cache.from.setTextColor(readColor);
        } else {
            cache.body.setTextColor(unreadColor);
            cache.date.setTextColor(unreadColor);
            cache.from.setTextColor(unreadColor);
        }
        
        // A null body is replaced by an empty string in the model itself before Html.fromHtml is
        // called.
        if (message.getLastMessage().body == null){
        	message.getLastMessage().body = "";
        }
        cache.body.setText(Html.fromHtml(message.getLastMessage().body));
        // The date is formatted as the month abbreviation and two-digit day, then upper-cased.
        CharSequence date = DateFormat.format("MMM dd", message
                .getLastMessage().dateCreated.toDate());
        cache.date.setText(date.toString().toUpperCase());
        cache.portrait.setImageResource(R.drawable.portrait);
        // Conversations with more than two participants show a chat title built from the displayed
        // user and the participant count. All other conversations show the contact's first and
        // last name.
        if (message.getType().isConversation()
                && message.getParticipantsCount() > 2) {
            cache.from.setText(InboxMessage.getChatTitle(parent.getContext(),
                    message.getDisplayedUser(), message.getParticipantsCount()));
        } else {
            
            cache.from.setText(contact
                    .getFirstName() + " " + contact.getLastName());
        }

        ProfileService.getInstance().setUserProfilePhoto(contact.getAmazonPhoto(), cache.portrait);

        if (message.isBeingDeleted()) {
        	convertView.setBackgroundColor(parent.getResources().getColor(R.color.cyririoBorderGray));        
        } else {
            convertView.setBackgroundColor(parent.getResources().getColor(android.R.color.transparent));
            
        }
        // Stores the id so the next recycle of this view can unsubscribe it.
        convertView.setTag(R.string.user_id, cache.userId);
        return convertView;
    }

    public void append(ArrayList<InboxMessage> tempMessages) {
        messages.addAll(tempMessages);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first flagged conversation. The break stops iteration right after the
     * removal, so the iterator never advances over the modified list.
     */
    public void removePendingMessage() {
        for (InboxMessage message : messages) {
            if (message.isBeingDeleted()) {
                messages.remove(message);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void clearPendingFlag() {
        for (InboxMessage message : messages) {
            if (message.isBeingDeleted()) {
                message.setBeingDeleted(false);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void addOrUpdate(InboxMessage message) {
        // Only messages whose last message is of conversation type are merged into an existing
        // row. Any other message, or one with no matching conversation id, is inserted at the top.
        if (message.getLastMessage().type.isConversation()) {
            for (int i = 0; i < messages.size(); i++) {
                InboxMessage messageToUpdate = messages.get(i);
                if (message.getConversationId() == messageToUpdate
                        .getConversationId()) {
                    // The unread count is read before merge and written back after it, so it rises
                    // by exactly one per incoming message whatever merge copies. For example, a
                    // count of 2 becomes 3.
                    int unreadCount = messageToUpdate.getUnreadCount();
                    ++unreadCount;
                    messageToUpdate.merge(message);
                    messageToUpdate.setUnreadCount(unreadCount);
                    messages.set(i, messageToUpdate);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
        messages.add(0, message);
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views together with the user id the row was bound to in its last
     * getView.
     */
    private class InboxMessageViewCache {

        public TextView from;
        public TextView date;
        public TextView body;
		public ImageView portrait;
		public ImageView onlineIcon;
        public View delete;
		public int userId;
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    
}
