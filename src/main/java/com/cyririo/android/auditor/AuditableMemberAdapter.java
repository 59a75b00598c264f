/*
 * Fills a list with auditable members, one teammate_list_item_new row each, showing the full name,
 * the photo and an add icon, with the online and airport fields hidden. Rows are recycled through
 * a ViewHolder kept in the row's tag. The add button and the name carry the row position as their
 * tag, which a click listener can read. Members come in through addAuditableMember, addAll and
 * remove; only addAll and clearAll notify observers themselves.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AuditableMemberAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Never reassigned, so it is never null here.
     */
    private List<AuditableMember> members  = new ArrayList<AuditableMember>();
    private View.OnClickListener modButtonClickListener;

    public AuditableMemberAdapter(Context context )
    {
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get( position );
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the member id, so it shifts when members are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        ViewHolder holder;

        if (row == null) {

            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.teammate_list_item_new, parent, false);
            holder = new ViewHolder( parent.getContext(), row );

            // The listener is attached only when a row is first inflated, so
            // setModButtonClickListener must be called before rows exist; recycled rows keep
            // whatever listener they were given.
            holder.modButton.setOnClickListener(getModButtonClickListener());

            row.setTag(holder);
        } else {

            holder = (ViewHolder) row.getTag();
        }

        // A position equal to the size is moved to the last index; with 5 members, position 5
        // shows member 4.
        if (position == members.size())
            position = members.size() - 1;

        AuditableMember rowItem = members.get(position);
        holder.name.setText(rowItem.getFirstName() + " " + rowItem.getLastName());
        holder.modButton.setTag( position );
        holder.name.setTag( position );
        holder.online.setVisibility( View.GONE );
        holder.airport.setVisibility( View.GONE );
        holder.name.setTextColor( parent.getResources().getColor( R.color.cyririoBlue ));
        holder.modButton.setImageResource(R.drawable.lead_manage_team_add_icon);

        // ProfileService loads the member's photo URL into the portrait.
        ProfileService.getInstance().setUserProfilePhotoFromUrlPath( rowItem.getPhotoUrl(), holder.portrait );

        return row;
    }

    private static class ViewHolder {

        public ImageView portrait;
        public TextView name;
        public TextView airport;
        public TextView online;
        public ImageView modButton;

        public ViewHolder( Context context, View v) {

            portrait = (ImageView) v.findViewById(R.id.teamMemberPortrait);
            name = (TextView) v.findViewById(R.id.teamMemberName);
            online = (TextView) v.findViewById( R.id.agentOnlineStatus );
            modButton = (ImageView) v.findViewById(R.id.teamMemberAddButton);
            airport = (TextView)v.findViewById( R.id.teamMemberAirport );
        }
    }

    public View.OnClickListener getModButtonClickListener() {
        return modButtonClickListener;
    }

    public void setModButtonClickListener(View.OnClickListener modButtonClickListener) {
        this.modButtonClickListener = modButtonClickListener;
    }

    public void addAuditableMember( AuditableMember member )
    {
        if( members != null && member != null )
            members.add( member );
    }

    /**
     * Removes the first member with the id and breaks at once, because continuing a for-each after
     * removing would throw ConcurrentModificationException. It does not notify;
     * EndlessAuditableMemberAdapter.remove does that.
     */
    public void remove( int memberId )
    {
        for( AuditableMember member : members )
        {
            if( member.getId() == memberId )
            {
                members.remove( member );
                break;
            }
        }
    }

    /**
     * Clears all members
     */
    public void clearAll()
    {
        members.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds members to the list
     */
    public void addAll( Collection<AuditableMember> result )
    {
        members.addAll(result );
        notifyDataSetChanged();
    }
}
