package com.cyririo.android.auditor.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AirplaneSectionIcons;
import com.cyririo.android.auditor.model.AuditReportSection;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.ProfileCard;
import com.cyririo.android.profile.view.ScorecardStatIntView;

import java.util.ArrayList;

/**
 * Holds a list of a section's items
 */
public class AuditReportSectionFragment extends Fragment
	implements TabAdapter.UpdateableFragment, View.OnClickListener
{		
	/**
	 * Define our title extra
	 */
	public final static String EXTRA_TITLE = 
			AuditReportSectionFragment.class.getSimpleName() + "extraTitle";
	
	// Define a static loggable TAG
	private static final String TAG =
		AuditReportSectionFragment.class.getName();
	
	/**
	 * Define the item click listener
	 */
	public interface OnSectionClickedListener
	{		
		/**
		 * This is when the user clicks on a section item
		 * @param section - the clicked item
		 */
		public void onSectionClicked(AuditReportSection section);
	}	
	
	/**
	 * Bound by ButterKnife.inject in onCreateView from R.id.sectionsCard; it is null until the
	 * view has been created.
	 */
	@InjectView(R.id.sectionsCard)
	ProfileCard sectionsCard;
	
	// Holds the list of sections
	private ArrayList<AuditReportSection> mSections;
	
	// Hold the title 
	private String mTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{		
		Activity activity = getActivity();
		
		// Checked before inflating so that the cast in onClick can rely on the host activity
		// implementing OnSectionClickedListener.
		if (!(activity instanceof OnSectionClickedListener))
		{
			throw new IllegalArgumentException(
					"Activity should implement OnSectionClickedListener");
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
		
		// Builds the rows for sections that were stored before the view existed
		if (mSections != null)
		{
			Bundle values = new Bundle();
			values.putParcelableArrayList(AuditReportSection.EXTRA_SECTIONS,
					mSections);
			values.putString(EXTRA_TITLE, mTitle);
			setValues(values);
		}
	}
	
	/**
	 * Stores the sections and title on every call; rows are only rebuilt when the view already
	 * exists.
	 */
	@Override
	public void setValues(Bundle values)
	{
		// Unparcel the sections
		mSections = 
				values.getParcelableArrayList(AuditReportSection.EXTRA_SECTIONS);
		
		// Grab the title
		mTitle = values.getString(EXTRA_TITLE);
			
		// A bundle without sections leaves the card unchanged, although the title has already been
		// stored.
		if (mSections == null)
		{
			return;
		}
		
		// Before the view exists there is no card to fill; onViewCreated fills it from the stored values.
		if (getView() == null)
		{
			return;
		}
				
		sectionsCard.setTitle(mTitle.toUpperCase());
		// Clears earlier rows so that a repeated call replaces the rows rather than appending to
		// them.
		sectionsCard.removeAllViews();
		
		// Ok now let's create our stat objects to represent
		// our sections
		for (int i = 0; i < mSections.size(); i++)
		{
			// A null entry ends the loop; the sections after it are not added.
			if (mSections.get(i) == null)
			{
				return;
			}
			
			// Grab the section
			AuditReportSection section = mSections.get(i);
			
			ScorecardStatIntView statsView =
					new ScorecardStatIntView(getActivity());
			statsView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The tag is the list index that onClick uses to look the section up in mSections.
			statsView.setTag(i);
			
			statsView.setTitle(section.getName().toUpperCase());
			
			statsView.setIconResource(
					AirplaneSectionIcons.getInstance().getIconResource(
					section.getShortName()));
			
			statsView.setIconPadding(getResources().
					getDimensionPixelOffset(
					R.dimen.profile_stats_icon_padding));
			
			// Check the score
			if (Double.isNaN(section.getOverallScore()))
			{
				// A NaN score has no percentage, so a not-applicable or not-observed text is shown
				// in charcoal.
				statsView.setValueTextColour(
						getResources().getColor(R.color.cyririoCharcoal));
				
				// See if the section was observed
				if (section.getIsObserved())
				{
					statsView.setValue(getResources()
							.getString(R.string.audit_section_na));
				}
				else
				{
					statsView.setValue(getResources().
							getString(R.string.audit_section_not_observed));
				}
			}
			else
			{				
				statsView.setSuffixString("%", "");
				// Converts the fraction to a whole percent: 0.896 becomes 89.6 and rounds to 90,
				// which counts as green.
				double score = Math.round(
						section.getOverallScore() * 100);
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
				
				// Disable click if perfect score
				if (score != 100.0)
				{
					// A row that rounds to 100 gets no listener, so 0.995 is not clickable either.
					statsView.setOnClickListener(this);
				}
			}
		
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
			((OnSectionClickedListener) getActivity()).
				onSectionClicked(mSections.get(position));
		}
	}
}
