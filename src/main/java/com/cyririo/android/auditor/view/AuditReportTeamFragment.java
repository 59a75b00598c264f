package com.cyririo.android.auditor.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditReportUser;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.ProfileCard;
import com.cyririo.android.profile.view.ScorecardStatIntView;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;

/**
 * Stores audit report team
 */
public class AuditReportTeamFragment extends Fragment
	implements TabAdapter.UpdateableFragment, View.OnClickListener
{		
	/**
	 * Define our title extra
	 */
	public final static String EXTRA_TITLE = 
			AuditReportSectionFragment.class.getSimpleName() + "extraTitle";
	
	/**
	 * Define the item click listener
	 */
	public interface OnUserClickedListener
	{		
		/**
		 * This is when the user clicks on a user report
		 * @param user - the user who was clicked on
		 */
		public void onUserClicked(AuditReportUser user);
	}	
	
	/**
	 * Uses the same card id and layout as the section list.
	 */
	@InjectView(R.id.sectionsCard)
	ProfileCard sectionsCard;
	
	// Hold the title 
	private String mTitle;
	
	// Holds users to report
	private ArrayList<AuditReportUser> mUsers;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{		
		Activity activity = getActivity();
		
		// Checked before inflating so that the cast in onClick can rely on the host activity
		// implementing OnUserClickedListener.
		if (!(activity instanceof OnUserClickedListener))
		{
			throw new IllegalArgumentException(
					"Activity should implement OnUserClickedListener");
		}
		
		View view = inflater.inflate(R.layout.audit_report_section_fragment, 
				container, false);
		ButterKnife.inject(this, view);
		
		sectionsCard.setTitle(mTitle);
	
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Render any users that were stored before the view existed
		if (mUsers != null)
		{
			Bundle values = new Bundle();
			values.putString(EXTRA_TITLE, mTitle);
			values.putParcelableArrayList(AuditReportUser.EXTRA_USERS, mUsers);
			setValues(values);
		}
	}
	
	@Override
	public void setValues(Bundle values)
	{
		// Grab the title
		mTitle = values.getString(EXTRA_TITLE);
		
		// Extract the users
		mUsers = 
				values.getParcelableArrayList(AuditReportUser.EXTRA_USERS);
			
		// Before onCreateView there is no card; the title and users stay stored, and onViewCreated
		// renders them.
		if (getView() == null)
		{
			return;
		}
				
		sectionsCard.setTitle(mTitle.toUpperCase());
		// Clears earlier rows so that a repeated call replaces them rather than appending.
		sectionsCard.removeAllViews();
		
		// Ok now let's create our stat objects to represent
		// our users
		for (int i = 0; i < mUsers.size(); i++)
		{
			// Grab the user
			AuditReportUser user = mUsers.get(i);
			
			ScorecardStatIntView statsView =
					new ScorecardStatIntView(getActivity());
			statsView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The tag is the list index that onClick uses to look the user up in mUsers.
			statsView.setTag(i);
			
			statsView.setTitle(user.getFirstName() + " " + user.getLastName());
			
			// Check the score
			if (user.getScore() == null)
			{
				statsView.setValueTextColour(
						getResources().getColor(R.color.cyririoBorderGray));
				// A user without a score gets grey no-score text and no click listener.
				statsView.setValue(getString(R.string.audit_report_no_score));
			}
			else
			{				
				statsView.setSuffixString("%", "");
				// 0.896 becomes 89.6 and rounds to 90, so it is shown as 90 in green.
				double score = Math.round(user.getScore() * 100);
				statsView.setValue(score);
				
				if (score >= 90.0)
				{
					statsView.setValueTextColour(
							getResources().getColor(R.color.cyririoGreen));
				}
				else
				{
					statsView.setValueTextColour(
							getResources().getColor(R.color.cyririoCharcoal));
				}
				
				// Only scores below a rounded 100 are clickable.
				if (score != 100.0)
				{
					statsView.setOnClickListener(this);
				}
			}
			
			// See if we can get the user's photo
			ProfileService.getInstance().setUserProfilePhoto(
					user.getAmazonPhoto(), 
					(ImageView)statsView.findViewById(R.id.profileStatsIcon));
		
			sectionsCard.addView(statsView);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// A view without a tag gives null here and the click is ignored.
		Integer position = (Integer)v.getTag();
			
		if (position != null)
		{
			((OnUserClickedListener) getActivity()).
				onUserClicked(mUsers.get(position));
		}
	}
}
