/*
 * Pages the inbox list of conversations through the CWAC EndlessAdapter around an InboxAdapter.
 * Each background load advances currentPage, fetches that page from MessageService and calls
 * fixBodyHtml on every conversation's last message. appendCachedData then adds the page and tells
 * the optional listener whether the list is empty. reload clears the items, resets the page
 * counter, signals onStartLoading and calls restartAppending so loading resumes from page 1. Load
 * failures are passed to the listener's onError.
 */
package com.cyririo.android.inbox.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.server.MessageService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class EndlessInboxAdapter extends EndlessAdapter implements ListAdapter {

    private ArrayList<InboxMessage> tempMessages;
    private int currentPage = 0;
    private int pageSize = 30;
    private int messageSize = 70;
    private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;

    public EndlessInboxAdapter(Context context) {
        super(new InboxAdapter());
    }

    @Override
    protected boolean cacheInBackground() throws Exception {

        // Incremented before the fetch, so after clear resets it to 0 the next load asks for page
        // 1.
        ++currentPage;
        tempMessages = MessageService.getInstance().getConversationsSync(
                PreferencesHelper.getToken(CyriRioApplication.getInstance()
                        .getApplicationContext()), currentPage, pageSize);
        // Bodies are fixed here on the background pass, before the rows ever display them.
        if (tempMessages != null) {
            for (InboxMessage inboxMessage : tempMessages) {
                inboxMessage.getLastMessage().fixBodyHtml();
            }
        }
        // True only for a full page of 30, which tells EndlessAdapter to keep loading. A short or
        // null page stops it.
        return (tempMessages != null && tempMessages.size() >= pageSize);
    }

    @Override
    protected boolean onException(View next, Exception e) {
        // Forwards the exception's message, which may be null, and then returns false to
        // EndlessAdapter.
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onError(e.getMessage());
        }
        return false;
    }

    @Override
    protected void appendCachedData() {
        InboxAdapter adapter = (InboxAdapter) getWrappedAdapter();
        // An empty or null page adds nothing, but the listener below is still told whether the
        // list is empty.
        if (tempMessages != null && tempMessages.size() > 0)
            adapter.append(tempMessages);
        if (onEmptyAdapterListener != null) {
            if (adapter.isEmpty()) {
                onEmptyAdapterListener.onEmpty();
            } else {
                onEmptyAdapterListener.onNotEmpty();
            }
        }
    }

    /**
     * Inserts or merges the message in the wrapped adapter and then reports non-empty, since the
     * list now holds at least this row.
     */
    public void addOrUpdateMessage(InboxMessage message) {
        InboxAdapter adapter = (InboxAdapter) getWrappedAdapter();
        adapter.addOrUpdate(message);
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onNotEmpty();
        }
    }

    public void clear() {
        // Resetting the counter makes the next cacheInBackground fetch page 1 again.
        currentPage = 0;
        InboxAdapter adapter = (InboxAdapter) getWrappedAdapter();
        adapter.clear();
    }

    public void reload() {
        clear();
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onStartLoading();
        }
        // Called after clear, so loading restarts against an empty list and a page counter of 0.
        restartAppending();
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
        ImageView imageButton = (ImageView) view
                .findViewById(R.id.loadingAnimation);
        imageButton.startAnimation(rotation);
        return (view);
    }

    @Override
    public boolean isLoading() {
        return super.isLoading();
    }

    /**
     * Removes the first conversation flagged as being deleted and redraws the list.
     */
    public void deletePendingMessage() {
        InboxAdapter adapter = (InboxAdapter) getWrappedAdapter();
        adapter.removePendingMessage();
        
    }

    public void clearPendingFlag() {
        InboxAdapter adapter = (InboxAdapter) getWrappedAdapter();
        adapter.clearPendingFlag();
    }
}
