/*
 * Binds a conversation's messages to list rows. The messages are stored newest first at index 0,
 * and getView reverses each list position so that the oldest message is drawn at the top. Older
 * pages are appended at the end of the list through append, and new messages are inserted at the
 * front through add or addAnimated; both end with notifyDataSetChanged. Own messages and other
 * people's messages use different layouts, and each row's ConversationViewCache records which one
 * it holds, so a recycled view of the wrong kind is inflated afresh. pendingAnimations counts
 * messages queued by addAnimated and is spent when the bottom row is drawn.
 */
package com.cyririo.android.inbox.model;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.server.ProfileService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ConversationAdapter extends BaseAdapter {
	/**
	 * Fifteen minutes in milliseconds (1000 * 60 * 15 = 900000). A timestamp label is shown only
	 * when a message is more than this much newer than the message just older than it.
	 */
	public static final int TIME_LABEL_INTERVAL = 1000 * 60 * 15;

	private final List<Message> mConversationMessages;
	private final LayoutInflater mLayoutInflater;
	private final Context mContext;
	private UserContact mThisUser;
	private UserContact mOtherUser;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Number of addAnimated calls whose slide animation has not yet played. Each time getView
	 * draws the bottom position while it is positive, one animation plays and the count drops by
	 * one.
	 */
	private int pendingAnimations = 0;
	private final Animation selfMessageAnimation;
	private final Animation otherMessageAnimation;

	public ConversationAdapter(Context context, UserContact recipient) {
		super();

		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The current user's id is compared with each message's sender to choose the own or other
		// layout, the avatar handling and the animation.
		mThisUser = UserContact.getCurrent(mContext);

		mOtherUser = recipient;
		mConversationMessages = new ArrayList<Message>();
		simpleDateFormat = new SimpleDateFormat("EEE, MMM d, h:mma",
				Locale.getDefault());

		selfMessageAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_up);
		otherMessageAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_from_right);
	}

	@Override
	public int getCount() {
		return mConversationMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mConversationMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// messages are stored newest first, the list shows them in reverse
		int realPosition = mConversationMessages.size() - 1 - position;
		// Clamps the reversed index into 0..size-1 for positions outside the list. For example,
		// with 5 messages, position 0 maps to index 4 (the oldest) and position 4 maps to index 0
		// (the newest).
		if (realPosition < 0) {
			realPosition = 0;
		}
		if (realPosition >= mConversationMessages.size()) {
			realPosition = mConversationMessages.size() - 1;
		}

		final Message message = mConversationMessages.get(realPosition);
		final UserContact contact = message.from;

		// get the information we need to display
		int sender = contact.getUserId();

		View itemToUse;
		// A recycled view is rejected if it is the pending row (tagged Integer 1 by
		// EndlessConversationAdapter) or if its cached type does not match the sender. The Integer
		// check comes first so that the casts to ConversationViewCache never run on the pending
		// row's tag.
		if (convertView == null
				|| Integer.valueOf(1).equals(convertView.getTag())
				|| (contact.getUserId() != mThisUser.getUserId() && ((ConversationViewCache) convertView
						.getTag()).type == ConversationViewCache.OWN)
				|| (contact.getUserId() == mThisUser.getUserId() && ((ConversationViewCache) convertView
						.getTag()).type == ConversationViewCache.OTHER)) {
			if (contact.getUserId() == mThisUser.getUserId()) {
				itemToUse = mLayoutInflater.inflate(
						R.layout.conversation_message_item_new_own, parent,
						false);
			} else {
				itemToUse = mLayoutInflater.inflate(
						R.layout.conversation_message_item_new, parent, false);
			}

			// set up the ViewCaches
			ConversationViewCache viewCache = new ConversationViewCache();
			viewCache.timestamp = (TextView) itemToUse
					.findViewById(R.id.text_message_timestamp);
			viewCache.content = (TextView) itemToUse
					.findViewById(R.id.text_message_content);
			viewCache.userLeft = (ImageView) itemToUse
					.findViewById(R.id.user_avatar_left);
			viewCache.delete = itemToUse.findViewById(R.id.deletingOverlay);

			if (contact.getUserId() == mThisUser.getUserId()) {
				viewCache.type = ConversationViewCache.OWN;
			} else {
				viewCache.type = ConversationViewCache.OTHER;
			}

			itemToUse.setTag(viewCache);
		} else {
			itemToUse = convertView;
		}

		ConversationViewCache viewCache = (ConversationViewCache) itemToUse
				.getTag();

		int photoSize = parent.getResources().getDimensionPixelSize(
				R.dimen.conversationItemReceivedPhotoSize);
		int textTopMargin = parent.getResources().getDimensionPixelSize(
				R.dimen.conversationItemTextTopMargin);

		// Only messages from other users get avatar handling. Own rows keep whatever their layout
		// defines.
		if (sender != mThisUser.getUserId()) {
			// Index realPosition + 1 is the next older message, which is drawn directly above this
			// one. If it comes from the same sender, the avatar is hidden with zero height and the
			// text loses its top margin, so a run of messages sits under a single avatar.
			if (realPosition != mConversationMessages.size() - 1
					&& realPosition < mConversationMessages.size() - 1
					&& mConversationMessages.get(realPosition + 1).from
							.getUserId() == sender) {
				viewCache.userLeft.setVisibility(View.INVISIBLE);
				// The avatar keeps its photoSize width even when hidden, so the text stays aligned
				// with rows that show the avatar.
				viewCache.userLeft.setLayoutParams(new LinearLayout.LayoutParams(
						photoSize, 0));
				LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				textLayoutParams.setMargins(textTopMargin / 2, 0, 0, 0);
				textLayoutParams.weight = 1.0f;
				viewCache.content.setLayoutParams(textLayoutParams);
			} else {
				viewCache.userLeft.setVisibility(View.VISIBLE);
				viewCache.userLeft.setLayoutParams(new LinearLayout.LayoutParams(
						photoSize, photoSize));
				LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT);
				textLayoutParams.setMargins(textTopMargin / 2, textTopMargin, 0,
						0);
				textLayoutParams.weight = 1.0f;
				viewCache.content.setLayoutParams(textLayoutParams);
				// The photo is requested only for rows where the avatar is visible.
				ProfileService.getInstance().setUserProfilePhoto(
						contact.getAmazonPhoto(), viewCache.userLeft);
			}

		}

		viewCache.timestamp.setText(simpleDateFormat.format(
				message.dateCreated.toDate()).toUpperCase());
		// message.body is parsed as HTML, so markup in it is rendered rather than shown as plain
		// text.
		viewCache.content.setText(Html.fromHtml(message.body));
		if (message.isBeingDeleted) {
			viewCache.delete.setVisibility(View.VISIBLE);
		} else {
			viewCache.delete.setVisibility(View.GONE);
		}

		// The time gap is measured against the next older message. The oldest message always shows
		// its timestamp. For example, messages at 10:00 and 10:20 are 20 minutes apart, which is
		// over 15, so the label is visible; messages at 10:00 and 10:10 hide it.
		if (realPosition < mConversationMessages.size() - 1) {
			if (message.dateCreated.getMillis()
					- mConversationMessages.get(realPosition + 1).dateCreated
							.getMillis() > TIME_LABEL_INTERVAL) {
				viewCache.timestamp.setVisibility(View.VISIBLE);
			} else {
				viewCache.timestamp.setVisibility(View.GONE);
			}
		} else {
			viewCache.timestamp.setVisibility(View.VISIBLE);
		}

		// The last position maps to index 0, where add inserts new messages, so only a newly added
		// message slides in. Own messages slide up; other people's messages slide in from the
		// right.
		if (position == getCount() - 1 && pendingAnimations > 0) {
			if (contact.getUserId() == mThisUser.getUserId()) {
				itemToUse.startAnimation(selfMessageAnimation);
			} else {
				itemToUse.startAnimation(otherMessageAnimation);
			}
			pendingAnimations--;
		}

		return itemToUse;
	}

	public UserContact getOtherUser() {
		return mOtherUser;
	}

	public void append(ArrayList<Message> messages) {
		mConversationMessages.addAll(messages);

		// When the stored other user has the same id as the current user, it is replaced after
		// appending with the sender at index 1. If there are fewer than two messages, it becomes a
		// placeholder contact with id 0.
		if (mThisUser.getUserId() == mOtherUser.getUserId()) {
			if (mConversationMessages.size() > 1) {
				mOtherUser = mConversationMessages.get(1).from;
			} else {
				mOtherUser = new UserContact(0, "", "John", "Doe");
			}
		}
		notifyDataSetChanged();
	}

	public void add(Message message) {
		// Index 0 is the newest message, which getView draws as the bottom row.
		mConversationMessages.add(0, message);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first message with this id. No notifyDataSetChanged is called here.
	 */
	public void removeItemWithId(int id) {
		for (int i = 0; i < mConversationMessages.size(); i++) {
			if (mConversationMessages.get(i).id == id) {
				mConversationMessages.remove(i);
				break;
			}
		}
	}

	public void addAnimated(Message message) {
		// The count is raised before add, so the redraw triggered by add's notifyDataSetChanged
		// already sees the pending animation.
		pendingAnimations++;
		add(message);
	}

	/**
	 * Holds a row's child views so they are looked up only once. type is OWN or OTHER and tells
	 * getView whether a recycled row can be reused.
	 */
	private class ConversationViewCache {
		public TextView sender;
		public TextView content;
		public TextView timestamp;
		public ImageView userLeft;
		public ImageView userRight;
		public View delete;
		public int type;

		public static final int OWN = 1;
		public static final int OTHER = 2;
	}

	/**
	 * Removes only the first message flagged as being deleted. The break ends the loop right after
	 * the removal, so the for-each iterator never advances over the modified list.
	 */
	public void removePendingDeleteMessage() {
		for (Message message : mConversationMessages) {
			if (message.isBeingDeleted) {
				mConversationMessages.remove(message);
				notifyDataSetChanged();
				break;
			}

		}
	}

	/**
	 * Clears the flag on only the first flagged message and redraws the list.
	 */
	public void clearPendingFlag() {
		for (Message message : mConversationMessages) {
			if (message.isBeingDeleted) {
				message.isBeingDeleted = false;
				notifyDataSetChanged();
				break;
			}

		}
	}
}
