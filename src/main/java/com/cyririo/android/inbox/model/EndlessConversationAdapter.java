/*
 * Wraps ConversationAdapter in the CWAC EndlessAdapter so pages of a conversation load in the
 * background as the list is scrolled. cacheInBackground fetches the next page from MessageService
 * into tempMessages on a worker pass. appendCachedData then hands that page to the wrapped adapter
 * and tells the optional listener whether the list is empty. The fetch uses conversationId, so
 * setConversationId has to be called before loading begins. The remaining methods forward adds and
 * removals to the wrapped adapter and report non-empty to the listener.
 */
package com.cyririo.android.inbox.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.server.MessageService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;

public class EndlessConversationAdapter extends EndlessAdapter implements
		ListAdapter {

	private ArrayList<Message> tempMessages;
	private int conversationId;
	private int currentPage = 0;
	/**
	 * A page that returns a full 30 messages means more may exist. A shorter page ends loading.
	 */
	private int pageSize = 30;
	private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;
	private int messageLength;
	private Date recentDate;
	private Date oldestDate;

	public EndlessConversationAdapter(Context context, UserContact otherUser) {
		super(new ConversationAdapter(context, otherUser));
		tempMessages = new ArrayList<Message>();
		setInverted(true);
		this.messageLength = -1;
		this.recentDate = new Date();
		this.oldestDate = new Date();
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		tempMessages.clear();
		// The pre-increment makes the first call fetch page 1 and each later call fetch the next
		// page.
		tempMessages = MessageService.getInstance().getConversationSync(
				PreferencesHelper.getToken(CyriRioApplication.getInstance()
						.getApplicationContext()), conversationId, ++currentPage, pageSize);
		// Returns true only for a full page, which keeps EndlessAdapter asking for more. A null or
		// short page returns false.
		return (tempMessages != null && tempMessages.size() >= pageSize);
	}

	@Override
	protected void appendCachedData() {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		if (tempMessages != null && tempMessages.size() > 0) {
			setFirstPageLoaded(true);
			adapter.append(tempMessages);
			// Records the last element of the page as oldestDate, because pages are stored newest
			// first.
			oldestDate = tempMessages.get(tempMessages.size() - 1).dateCreated
					.toDate();
		}

		// The listener is told the list's state after every load, including a load that returned
		// nothing, so an empty conversation triggers onEmpty.
		if (onEmptyAdapterListener != null) {
			if (adapter.isEmpty()) {
				onEmptyAdapterListener.onEmpty();
			} else {
				onEmptyAdapterListener.onNotEmpty();
			}
		}
	}

	public void addMessage(Message message) {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		// add inserts at the front of the wrapped list, which is the newest, bottom row.
		adapter.add(message);
		if (onEmptyAdapterListener != null) {
			onEmptyAdapterListener.onNotEmpty();
		}

	}

	public void addMessageAnimated(Message message) {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		adapter.addAnimated(message);
		if (onEmptyAdapterListener != null) {
			onEmptyAdapterListener.onNotEmpty();
		}
	}

	public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener listener) {
		this.onEmptyAdapterListener = listener;
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.list_pending_item, null);
		Animation rotation = AnimationUtils.loadAnimation(parent.getContext(),
				R.anim.rotation);
		View imageButton = view.findViewById(R.id.loadingAnimation);
		imageButton.startAnimation(rotation);
		// Tag Integer 1 lets ConversationAdapter.getView recognise this pending row when it is
		// offered for recycling, and inflate a fresh message row instead of casting the tag.
		view.setTag(Integer.valueOf(1));
		return (view);
	}

	@Override
	public boolean isLoading() {
		return super.isLoading();
	}

	public void removeItemWithId(int id) {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		adapter.removeItemWithId(id);
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public void removePendingDeleteMessage() {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		adapter.removePendingDeleteMessage();
	}

	public void clearPendingFlag() {
		ConversationAdapter adapter = (ConversationAdapter) getWrappedAdapter();
		adapter.clearPendingFlag();
		
	}
}
