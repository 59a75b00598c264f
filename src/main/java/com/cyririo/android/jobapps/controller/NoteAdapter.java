/*
 * Holds notes in a backing list and shows them in reverse, mapping list position i to index size -
 * 1 - i. Pages added with addAll land at the end of the list and so appear at the top, while
 * addAt(note, 0) places a note in the last position. Rows are bound through a cached ViewHolder,
 * but a recycled view tagged with the integer 1 is inflated anew rather than reused. Notes are
 * looked up, replaced and removed by id, and notes with an id of 0 or less show an overlay view.
 */
package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

public class NoteAdapter extends BaseAdapter implements ListAdapter {

    private ArrayList<Note> notes = new ArrayList<Note>();

    public NoteAdapter(Context ctxt) {
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int i) {
        // Reverse mapping: with 3 notes, position 0 returns index 2 and position 2 returns index
        // 0.
        return notes.get(notes.size() - 1 - i);
    }

    @Override
    public long getItemId(int i) {
        // Returns 0 when there are no notes instead of indexing the empty list.
        if (notes.size() == 0)
            return 0;
        return notes.get(notes.size() - 1 - i).getId();
    }

    public void add(Note conversation) {
        notes.add(conversation);
    }

    public void addAt(Note note, int position) {
        notes.add(position, note);
    }

    public void addAll(Collection<Note> newConversations) {
        notes.addAll(newConversations);
    }

    public void removeAt(int position) {
        notes.remove(position);
    }

    /**
     * Scans the list in order and removes notes whose id matches.
     */
    public void removeWhich(int id) {
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            if (note.getId() == id) {
                notes.remove(i);
            }
        }
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        // A view tagged 1 is a loading row from the endless wrapper and has no ViewHolder, so it
        // is replaced by a freshly inflated row.
        if (convertView == null || Integer.valueOf(1).equals(convertView.getTag())) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_message_item, viewGroup,
                    false);

            ViewHolder holder = new ViewHolder();
            holder.sender = (TextView) convertView.findViewById(R.id.text_message_sender);
            holder.timestamp = (TextView) convertView.findViewById(R.id.text_message_timestamp);
            holder.content = (TextView) convertView.findViewById(R.id.text_message_content);
            holder.userLeft = (ImageView) convertView.findViewById(R.id.user_avatar_left);
            // Only the left avatar is used; the right one is always hidden.
            holder.userLeft.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.user_avatar_right).setVisibility(View.GONE);

            holder.delete = convertView.findViewById(R.id.deletingOverlay);

            convertView.setTag(holder);
        }

        // The list is shown in reverse order
        int realPosition = notes.size() - 1 - i;
        // Clamps the computed index into the list's range before reading.
        if (realPosition < 0) {
            realPosition = 0;
        }
        if (realPosition >= notes.size())
            realPosition = notes.size() - 1;
        final Note note = notes.get(realPosition);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        UserContact sender = note.getOwner();
        // Shows the owner's first and last name in title case.
        holder.sender.setText(StringUtil.title(sender.getFirstName()) + " " + StringUtil.title(sender.getLastName()));
        // Creation date is parsed from its JSON string and shown with date, year and time.
        holder.timestamp.setText(DateUtils.formatDateTime(viewGroup.getContext(), JsonDateHelper.parseDate(note.getCreatedDate()).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        // Note text is rendered as HTML.
        holder.content.setText(Html.fromHtml(note.getText()));
        // Notes with an id of 0 or less show the overlay; positive ids hide it.
        if (note.getId() <= 0)
            holder.delete.setVisibility(View.VISIBLE);
        else
            holder.delete.setVisibility(View.GONE);
        // The owner's photo is loaded into the left avatar.
        ProfileService.getInstance().setUserProfilePhoto(note.getOwner().getAmazonPhoto(), holder.userLeft);
        return convertView;

    }

    public Note getItemWithId(int id) {
        for (Note note : notes) {
            if (note.getId() == id) {
                return note;
            }
        }
        return null;
    }

    /**
     * The first note with the same id is replaced; with no match the note is appended at the end
     * of the list, which shows it at the top.
     */
    public void replace(Note note) {
        for (int i = 0; i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.getId() == note.getId()) {
                notes.set(i, note);
                return;
            }
        }
        notes.add(note);
    }

    /**
     * Empties the backing list; EndlessNoteAdapter.reload calls this before paging again.
     */
    public void clear() {
        notes.clear();
    }

    private class ViewHolder {
        public TextView sender;
        public TextView timestamp;
        public TextView content;
        public ImageView userLeft;
        public View delete;
    }
}
