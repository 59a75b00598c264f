/*
 * Shows one reported item for an audit location: category icon and name, location text, item name,
 * an optional description and a photo. On first creation the item, location and team mission id
 * come from the arguments. After recreation they come from the saved bundle, which
 * onSaveInstanceState writes under the same keys along with the updated flag. onCreateView fills
 * the icon and text. onViewCreated then starts the photo load, showing a spinning overlay until
 * Picasso reports success or error.
 */
package com.cyririo.android.auditor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ReportedItemFragment extends Fragment {

    private int teamMissionId;
    private ReportedMissionOtherItem item;
    private Location auditLocation;
    /**
     * This key stores the updated flag in the saved state, next to the other restored fields.
     */
    private static final String EXTRA_UPDATED = "com.cyririo.android.auditor.reporteditemfragment.updated";
    private ImageView picture;
    private ImageView loadingAnimation;
    private boolean updated = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments. On first creation getArguments() must be
        // non-null, and updated is not read from the arguments, so it stays false.
        if (savedInstanceState != null) {
            teamMissionId = savedInstanceState.getInt(Mission.EXTRA_ID);
            item = savedInstanceState.getParcelable(ReportedMissionOtherItem.EXTRA_ITEM);
            auditLocation = savedInstanceState.getParcelable(Location.EXTRA_LOCATION);
            updated = savedInstanceState.getBoolean(EXTRA_UPDATED);
        } else {
            item = getArguments().getParcelable(ReportedMissionOtherItem.EXTRA_ITEM);
            auditLocation = getArguments().getParcelable(Location.EXTRA_LOCATION);
            teamMissionId = getArguments().getInt(Mission.EXTRA_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Mission.EXTRA_ID, teamMissionId);
        outState.putParcelable(ReportedMissionOtherItem.EXTRA_ITEM, item);
        outState.putParcelable(Location.EXTRA_LOCATION, auditLocation);
        outState.putBoolean(EXTRA_UPDATED, updated);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audit_reported_item_fragment, container, false);

        ImageView categoryIcon = (ImageView) view.findViewById(R.id.reportedItemCategoryIcon);
        TextView category = (TextView) view.findViewById(R.id.reportedItemCategory);
        TextView location = (TextView) view.findViewById(R.id.reportedItemLocation);
        TextView warning = (TextView) view.findViewById(R.id.reportedItemWarning);
        TextView name = (TextView) view.findViewById(R.id.reportedItemName);
        TextView description = (TextView) view.findViewById(R.id.reportedItemDescription);
        picture = (ImageView) view.findViewById(R.id.reportedItemPicture);
        loadingAnimation = (ImageView) view.findViewById(R.id.loadingAnimation);

        String categoryCode = item.getCategoryRefCode();
        // A switch on a String throws NullPointerException if categoryCode is null. Any
        // unrecognised code falls back to the maintenance icon, the same one as
        // MAINTENANCE_REFCODE.
        switch(categoryCode) {
            case MissionConstants.LOST_AND_FOUND_REFCODE:
                categoryIcon.setImageResource(R.drawable.mission_other_lost_found_icon);
                break;
            case MissionConstants.MAINTENANCE_REFCODE:
                categoryIcon.setImageResource(R.drawable.mission_other_maintenance_icon);
                break;
            case MissionConstants.SECURITY_REFCODE:
                categoryIcon.setImageResource(R.drawable.mission_other_security_icon);
                break;
            default:
                categoryIcon.setImageResource(R.drawable.mission_other_maintenance_icon);
                break;
        }
        category.setText(MissionOtherItem.getItemCategoryName(getActivity(), item.getCategoryRefCode(), ""));
        String locationText = auditLocation.getAirplaneLocation().getType();
        // The match is exact and case-sensitive. For example, type "Seat", row 14 and letter "C"
        // give "Seat 14C", while any other type is shown alone.
        if (locationText.compareTo("Seat") == 0) {
            locationText += " " +auditLocation.getAirplaneLocation().getRowNumber() + auditLocation.getAirplaneLocation().getLetter();
        }
        location.setText(locationText);
        name.setText(MissionOtherItem.getItemName(item.getItemTypeId(), item.getCategoryId()));
        // The description is appended as plain text after the label, without HTML parsing. An
        // empty or null description hides the view with GONE.
        if (item.getDescription() != null && item.getDescription().length() > 0) {
            SpannableStringBuilder commentText = new SpannableStringBuilder(getString(R.string.failed_outcome_comments));
            commentText.append(item.getDescription());
            description.setText(commentText);
            description.setVisibility(View.VISIBLE);
        }else {
            description.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The photo load runs here because loadItemPhoto uses the picture and loadingAnimation
        // fields, which are only set in onCreateView.
        loadItemPhoto();
    }

    private void loadItemPhoto() {
        loadingAnimation.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        loadingAnimation.startAnimation(animation);
        // The Picasso instance comes from BitmapCache, and no placeholder is set. The separate
        // overlay view is the only loading indicator.
        Picasso picasso = BitmapCache.getPicassoInstance(getActivity());
        picasso.load(BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getActivity()), item.getPicture()))
                .error(R.drawable.image_not_available).into(picture, new Callback() {
            @Override
            public void onSuccess() {
                clearAnimation();
            }

            @Override
            public void onError() {
                clearAnimation();
            }
        });
    }

    /**
     * Both Picasso callbacks call this method, so the overlay is hidden and stopped whichever way
     * the load ends.
     */
    private void clearAnimation() {
        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.clearAnimation();
    }
}
