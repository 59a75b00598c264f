/*
 * Pages the notes of one mission into a NoteAdapter, pageSize notes per request, with the endless
 * wrapper set inverted. cacheInBackground increments the page and fetches it; appendCachedData
 * adds the fetched notes and reports empty or not-empty state. The class implements the
 * empty-adapter listener itself and forwards every callback to an optional outer listener,
 * checking for null each time. setMissionId must be called before loading begins, since missionId
 * otherwise stays 0; reload clears the notes and starts again from page 1.
 */
package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.server.MissionService;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class EndlessNoteAdapter extends EndlessAdapter implements EndlessContactsAdapter.OnEmptyAdapterListener {

    /**
     * Mission whose notes are fetched; 0 until setMissionId is called.
     */
    private int missionId;
    /**
     * Passed to the notes query with each page request; defaults to true.
     */
    private boolean markRead = true;
    /**
     * Number of the last requested page; incremented before each fetch, so the first request asks
     * for page 1.
     */
    private int page = 0;
    private int pageSize = 20;
    /**
     * Page fetched by the last background pass, read by appendCachedData.
     */
    private ArrayList<Note> tempNotes;

    private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;

    public EndlessNoteAdapter(Context ctxt) {
        super(new NoteAdapter(ctxt));
        setInverted(true);
    }

    /**
     * Clearing the notes and resetting page makes the next fetch ask for page 1 again;
     * restartAppending re-enables loading once paging has stopped.
     */
    public void reload() {
        ((NoteAdapter) getWrappedAdapter()).clear();
        page = 0;
        restartAppending();
    }

    protected boolean cacheInBackground() throws Exception {
        page++;
        tempNotes = MissionService.getInstance().getNotes(missionId, page, pageSize, markRead);
        // More pages are requested only after a full page. With 45 notes, pages 1 and 2 return 20
        // each and page 3 returns 5, which stops paging; with exactly 40, a third request returns
        // 0 and stops.
        return tempNotes.size() == pageSize;
    }

    protected void appendCachedData() {
        // Nothing is added when the fetch produced no notes.
        if (tempNotes != null && tempNotes.size() > 0) {
            setFirstPageLoaded(true);
            ((NoteAdapter) getWrappedAdapter()).addAll(tempNotes);
            notifyDataSetChanged();
        }
        // The listener is told after every append whether the whole adapter, not just this page,
        // is empty.
        if (onEmptyAdapterListener != null) {
            if (getWrappedAdapter().isEmpty())
                onEmptyAdapterListener.onEmpty();
            else
                onEmptyAdapterListener.onNotEmpty();
        }
    }

    protected View getPendingView(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_item, null);

        View child = row.findViewById(R.id.loadingAnimation);
        Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation);
        child.startAnimation(animation);
        // Tag 1 marks this row as the loading row, so NoteAdapter.getView inflates a fresh row
        // instead of reusing it.
        row.setTag(1);
        return (row);
    }

    @Override
    protected boolean onException(View pendingView, Exception e) {
        onError(e.getMessage());
        return false;
    }

    @Override
    public void onStartLoading() {
        if (onEmptyAdapterListener != null)
            onEmptyAdapterListener.onStartLoading();
    }

    @Override
    public void onEmpty() {
        if (onEmptyAdapterListener != null)
            onEmptyAdapterListener.onEmpty();
    }

    @Override
    public void onNotEmpty() {
        if (onEmptyAdapterListener != null)
            onEmptyAdapterListener.onNotEmpty();
    }

    @Override
    public void onError(String message) {
        if (onEmptyAdapterListener != null)
            onEmptyAdapterListener.onError(message);
    }

    @Override
    public void onError(int code, String message) {
        if (onEmptyAdapterListener != null)
            onEmptyAdapterListener.onError(code, message);

    }

    public EndlessContactsAdapter.OnEmptyAdapterListener getOnEmptyAdapterListener() {
        return onEmptyAdapterListener;
    }

    public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
        this.onEmptyAdapterListener = onEmptyAdapterListener;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public void setMarkRead(boolean markRead) {
        this.markRead = markRead;
    }

    /**
     * Inserts at index 0 of the backing list; NoteAdapter shows that list reversed, so this note
     * appears in the last position.
     */
    public void add(Note note) {
        ((NoteAdapter) getWrappedAdapter()).addAt(note, 0);
    }

    public Note getItemWithId(int id) {
        return ((NoteAdapter) getWrappedAdapter()).getItemWithId(id);
    }

    public void removeWhich(int id) {
        ((NoteAdapter) getWrappedAdapter()).removeWhich(id);
    }

    /**
     * Replaces the note with the same id, or appends it when none matches.
     */
    public void replace(Note note) {
        ((NoteAdapter) getWrappedAdapter()).replace(note);
    }
}
