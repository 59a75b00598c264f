/*
 * Feeds a RecyclerView with a list of bulletins. Each row shows the owner's user information, the
 * subject, a "MMM dd" send date and whether the bulletin was viewed or signed. The list given to
 * the constructor is held by reference and changed in place by addAll, clear, setBulletinStatus
 * and the EventBus handler, and each change refreshes the whole list. Tapping a row reads the same
 * list to start the reading screen for a result, with shared-element transitions on Lollipop and
 * later. The context must be an Activity, since both launch paths cast it.
 */
package com.cyririo.android.bulletins.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.bulletins.BulletinsActivity;
import com.cyririo.android.bulletins.ReadBulletinActivity;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.friends.adapters.BaseUserViewHolder;
import com.cyririo.android.util.DateUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BulletinsAdapter extends RecyclerView.Adapter<BulletinsAdapter.BulletinsViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same changes.
     * getItemCount tolerates null, but every other method dereferences it.
     */
    private ArrayList<Bulletin> module;
    private Context context;

    public BulletinsAdapter(Context context, ArrayList<Bulletin> module) {
        this.module = module;
        this.context = context;
        // Registers with the default EventBus so that onEvent(UserContact) receives online-status
        // updates.
        EventBus.getDefault().register(this);
    }

    @Override
    public BulletinsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bulletin_item, parent, false);
        return new BulletinsViewHolder(item);
    }

    @Override
    public void onBindViewHolder(BulletinsViewHolder holder, int position) {
        final Bulletin bulletin = module.get(position);
        // The read flag is true for Viewed or Signed. The constants are declared in value order,
        // so their ordinals equal their values 2 and 3. A Sent (1) or None (0) bulletin therefore
        // shows as unread.
        holder.bindUserInformationFromBulletin(bulletin.getOwnerUser(),
                bulletin.getSubject(),
                DateUtil.formatDate(bulletin.getDateSent().toDate(), "MMM dd"),
                bulletin.getViewStatus() == Bulletin.ViewStatus.Viewed.ordinal() || bulletin.getViewStatus() == Bulletin.ViewStatus.Signed.ordinal());
    }

    @Override
    public int getItemCount() {
        return module == null ? 0 : module.size();
    }

    public void addAll(ArrayList<Bulletin> bulletins) {
        module.addAll(bulletins);
        notifyDataSetChanged();
    }

    public void clear() {
        module.clear();
        notifyDataSetChanged();
    }

    /**
     * Updates only the first bulletin with a matching id and refreshes once. An unknown id changes
     * nothing and triggers no refresh.
     */
    public void setBulletinStatus(int bulletinId, int bulletinStatus) {
        for (int i = 0; i < module.size(); i++) {
            if (module.get(i).getId() == bulletinId) {
                module.get(i).setViewStatus(bulletinStatus);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Set online status for viewed in list user
     *
     * @param userContact - user contact
     */
    public void onEvent(UserContact userContact) {
        // Collects changes so that several bulletins from the same owner cause a single refresh,
        // and an event that changes no online flag causes none.
        boolean isContactSetUpdated = false;
        for (int i = 0; i < module.size(); i++) {
            if (module.get(i).getOwnerUser().getUserId() == userContact.getUserId()) {
                if (userContact.isOnline() != module.get(i).getOwnerUser().isOnline()) {
                    module.get(i).getOwnerUser().setOnline(userContact.isOnline());
                    isContactSetUpdated = true;
                }
            }
        }
        if (isContactSetUpdated) {
            notifyDataSetChanged();
        }
    }

    public class BulletinsViewHolder extends BaseUserViewHolder {

        public BulletinsViewHolder(View itemView) {
            super(itemView);
            // Rows in this list use the extra information line, so it is made visible for every
            // holder.
            getExtraInformation().setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than bind time, so it follows
                    // items that moved after the row was bound.
                    openBulletinActivity(getAdapterPosition());
                }
            });
        }

        private void openBulletinActivity(int position) {
            Bulletin bulletinToOpen = module.get(position);
            Intent intent = new Intent(context, ReadBulletinActivity.class);
            intent.putExtra(ReadBulletinActivity.EXTRA_BULLETIN, bulletinToOpen);
            // If ReadBulletinActivity is already at the top of the task, it is reused instead of
            // stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Scene transitions and setTransitionName need API 21, so older devices start the same
            // activity without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivityWithAnimations(intent);
            } else {
                ((Activity) context).startActivityForResult(intent, BulletinsActivity.REQUEST_CODE_READ_BULLETIN);
            }
        }

        private void startActivityWithAnimations(Intent intent) {
            // Transition names come from string resources, and the started activity must give its
            // views the same names for the shared elements to match. The first text line carries
            // the subject and the second the user name, in the same order as the pairs below.
            getUserPhoto().setTransitionName(context.getString(R.string.activity_user_photo_animation));
            getFirstTextLine().setTransitionName(context.getString(R.string.activity_bulletin_subject));
            getSecondTextLine().setTransitionName(context.getString(R.string.activity_user_name_animation));
            getExtraInformation().setTransitionName(context.getString(R.string.activity_extra_info_animation));
            Pair<View, String> pairUserPhoto = Pair.create((View) getUserPhoto(), getUserPhoto().getTransitionName());
            Pair<View, String> pairUserName = Pair.create((View) getFirstTextLine(), getFirstTextLine().getTransitionName());
            Pair<View, String> pairBulletinSubject = Pair.create((View) getSecondTextLine(), getSecondTextLine().getTransitionName());
            Pair<View, String> pairBulletinDate = Pair.create((View) getExtraInformation(), getExtraInformation().getTransitionName());
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
                    pairUserPhoto,
                    pairUserName,
                    pairBulletinSubject,
                    pairBulletinDate);
            ((Activity) context).startActivityForResult(intent, BulletinsActivity.REQUEST_CODE_READ_BULLETIN, options.toBundle());
        }
    }
}
