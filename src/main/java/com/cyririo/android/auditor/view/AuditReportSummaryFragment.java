/*
 * Shows one audit report's summary on a card: auditor, date, airport, airline logo, aircraft,
 * mission, segments, audited company, a pass or fail overall score, comments and a partial flag.
 * setValues receives a parcelled AuditReportSummary and stores it in mSummary. updateView copies
 * it into the injected views, either at once if the view already exists or later from
 * onViewCreated. onCreate builds the shared spans and the date formatter that updateView uses, so
 * it must run before any rendering.
 */
package com.cyririo.android.auditor.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.AuditReportSummary;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.profile.view.ProfileCard;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.ForcedMonth;
import com.cyririo.android.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Displays the audit report summary
 */
public class AuditReportSummaryFragment extends Fragment 
    implements TabAdapter.UpdateableFragment
{
	/**
	 * These fields are filled by ButterKnife in onCreateView and are null until then.
	 */
	@InjectView(R.id.auditorPhoto)
	ImageView auditorPhoto;
	
	@InjectView(R.id.auditorName)
	TextView auditorName;
	
	@InjectView(R.id.auditReportCompany)
	TextView auditReportCompany;
	
	@InjectView(R.id.auditReportDate)
	TextView auditReportDate;

	@InjectView(R.id.auditReportAirport)
	TextView auditReportAirport;
	
	@InjectView(R.id.auditReportAirlineIcon)
	ImageView auditReportAirlineIcon;
	
	@InjectView(R.id.auditReportAirline)
	TextView auditReportAirline;
	
	@InjectView(R.id.airplaneModel)
	TextView airplaneModel;
	
	@InjectView(R.id.airplaneTailText)
	TextView airplaneTailText;
	
	@InjectView(R.id.missionType)
	TextView missionType;
	
	@InjectView(R.id.arrivalDate)
	TextView arrivalDate;
	
	@InjectView(R.id.departureDate)
	TextView departureDate;
	
	@InjectView(R.id.companyAudited)
	TextView companyAudited;
	
	@InjectView(R.id.auditReportOverallScore)
	TextView auditReportOverallScore;
	
	@InjectView(R.id.auditReportComments)
	TextView auditReportComments;
	
	@InjectView(R.id.summaryCard)
	ProfileCard summaryCard;
	

	/**
	 * Shown only when the summary is flagged partial.
	 */
	@InjectView(R.id.auditReportPartial)
	TextView partialAudit;
			
	// The formatter
    private DateTimeFormatter mFormatter;
		
	// Holds the summary
	private AuditReportSummary mSummary;
	
	// Spans for the label sublines
	private AbsoluteSizeSpan sizeSpan;
	private ForegroundColorSpan colorSpan;
	
	/**
	 * Runs before onCreateView, so the spans and mFormatter exist before updateView first uses
	 * them. The formatter prints the month text from ForcedMonth, a day of month padded to two
	 * digits, a comma and a four-digit year.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Create an int font span
		// We apply the span once so that
		// font size would be consistent
		// for all labels
		int desiredFontSize = getResources().
			getDimensionPixelOffset(R.dimen.profileFontSmall);
		
		// Colour for the subline text of each two-line label.
		int darkerGray = getResources().
				getColor(R.color.cyririoDarkerBorderGray);
		
		// The false argument makes the size pixels, matching the value getDimensionPixelOffset
		// returned.
		sizeSpan = new AbsoluteSizeSpan(desiredFontSize, false);
		colorSpan = new ForegroundColorSpan(darkerGray);
		
		// Create our date formatter
        mFormatter = new DateTimeFormatterBuilder()
        .appendText(new ForcedMonth())
        .appendLiteral(' ')
        .appendDayOfMonth(2)
        .appendLiteral(", ")
        .appendYear(4, 4).toFormatter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.audit_report_summary_fragment, 
				container, false);
		
		// Fills the injected fields; updateView must not run before this or every view field is
		// still null.
		ButterKnife.inject(this, view);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Renders any summary stored by a setValues call that arrived before the view existed.
		updateView();
		
		List<TextView> textViews = Arrays.asList(auditorName, companyAudited,
	    		auditReportCompany, auditReportDate, auditReportAirport,
	    		auditReportAirline, airplaneModel, airplaneTailText,
	    		missionType, arrivalDate, departureDate,
	    		companyAudited, auditReportOverallScore,
	    		auditReportComments, partialAudit);
	    
		ButterKnife.apply(textViews, new ButterKnife.Action<TextView>() 
		{
	    	@Override
	    	public void apply(TextView view, int index)
            {
    		}
    	});		
	}

	/**
	 * May be called before or after the view exists. A bundle without the summary key leaves
	 * mSummary null, and updateView then draws nothing.
	 */
	@Override
	public void setValues(Bundle values)
	{
		// Grab the summary
		mSummary = values.getParcelable(AuditReportSummary.EXTRA_SUMMARY);
		
		// Without a view only the summary is stored; onViewCreated calls updateView later.
		if (getView() != null)
		{
			updateView();
		}
	}
	
	// Fills our views from the summary
	private void updateView()
	{
		// With no summary yet, the views keep their layout defaults.
		if (mSummary == null)
		{
			return;
		}
		
		// Update the card title
		summaryCard.setTitle(mSummary.title.toUpperCase());
		
		// Update the auditor overview
		if (mSummary.auditor != null)
		{
			ProfileService.getInstance().setUserProfilePhoto(
					mSummary.auditor.getAmazonPhoto(), auditorPhoto);
			auditorName.setText(mSummary.auditor.getFullName());
			auditReportCompany.setText(mSummary.auditor.getCompany().getName());
		}
		
		// Display the date
		auditReportDate.setText(mSummary.createdDate.
				toString(mFormatter));
		
		// Display the airport
		auditReportAirport.setText(mSummary.airport.getCode());
		
		// Update our airline icon
		Picasso.
		with(getActivity().getApplicationContext()).
		load(mSummary.airline.logo).
		placeholder(R.drawable.default_airline).
		into(auditReportAirlineIcon);
		
		// Display the airline. put a sublabel
		auditReportAirline.setText(
				StringUtil.generateTwoLinesText(
				mSummary.airline.name, 
				getString(R.string.create_mission_airline_label),
				sizeSpan, colorSpan));
		
		// Display the airplane model
		airplaneModel.setText(
				StringUtil.generateTwoLinesText(
						mSummary.airplaneModel.getCode(), 
						getString(R.string.scorecard_airplane_type_label),
						sizeSpan, colorSpan));
		
		// Display the airplane tail
		airplaneTailText.setText(
		StringUtil.generateTwoLinesText(
				"#" + mSummary.tailNumber.getCode(),
				getString(R.string.scorecard_airplane_id_label),
				sizeSpan, colorSpan));
		
		// Display the mission type
		missionType.setText(StringUtil.generateTwoLinesText(
				mSummary.missionType.getName(), 
				getString(R.string.lead_mission_list_create_mission),
				sizeSpan, colorSpan));
		
		// Display the arrival date
		arrivalDate.setText(StringUtil.generateTwoLinesText(
				mSummary.arrivalSegment, 
				getString(R.string.mission_list_item_arrival),
				sizeSpan, colorSpan));
		
		// Display the departure
		departureDate.setText(StringUtil.generateTwoLinesText(
				mSummary.departureSegment, 
				getString(R.string.departure),
				sizeSpan, colorSpan));
		
		// Display the audited company
		if (mSummary.auditedCompany != null)
		{
			companyAudited.setVisibility(View.VISIBLE);
			companyAudited.setText(
					StringUtil.
					generateTwoLinesText(
							mSummary.auditedCompany.getName(),
							getString(R.string.company_audited_label),
							sizeSpan, colorSpan));
		}
		else
		{
			// GONE both hides the row and frees its space, and it clears a company left by an
			// earlier summary when updateView runs again.
			companyAudited.setVisibility(View.GONE);
		}
		
		// Display the score
		mSummary.score = mSummary.score == null ? 
						Double.NaN : mSummary.score;
		
		// A missing score was turned into NaN just above, so null and NaN both take the grey
		// no-score branch.
		if (Double.isNaN(mSummary.score))
		{
			String noScore = getString(R.string.audit_report_no_score);
			
			// Update the score
			auditReportOverallScore.
				setBackgroundColor(getResources().
				getColor(R.color.cyririoGray));
			// The subline is a single space, and null is passed in place of the colour span.
			auditReportOverallScore.setText(
					StringUtil.generateTwoLinesText(
							noScore, " ", sizeSpan, null));
		}
		else
		{
			String passText;
			// The score is a fraction where 1.0 means full marks, and an exact 1.0 is written as
			// 100% directly.
			if (mSummary.score == 1.0)
			{
				passText = "100%";
			}
			else
			{
				// Truncates to one decimal. For example, 0.8999 becomes 89.99 after
				// movePointRight(2) and prints as 89.9, so it never rounds up to 90.0.
				DecimalFormat format = new DecimalFormat("#.0");
				format.setRoundingMode(RoundingMode.DOWN);
				// BigDecimal.valueOf works from the double's shortest decimal form, so the point
				// shift adds no binary noise before truncation. Zero gets the literal 0.0% because
				// the #.0 pattern prints no leading digit and would give .0%.
				passText = mSummary.score != 0.0 ? 
						format.format(BigDecimal.valueOf(mSummary.score).movePointRight(2)) + "%" : "0.0%";
			}
						
			// The pass threshold applies to the raw fraction. 0.9 takes the green pass branch,
			// while 0.8999 takes the dark red fail branch and shows 89.9%.
			if (mSummary.score >= 0.90)
			{
				// Update the score
				auditReportOverallScore.
				setBackgroundColor(getResources().
						getColor(R.color.cyririoGreen));
				auditReportOverallScore.setText(StringUtil.
						generateTwoLinesText(
								getString(R.string.pass) + " " + passText, "Overall Score", 
								sizeSpan, null));
			}
			else
			{
				// Update the score
				auditReportOverallScore.setBackgroundColor(
						getResources().getColor(R.color.cyririoDarkRed));
				auditReportOverallScore.setText(StringUtil.
						generateTwoLinesText(
								getString(R.string.fail) + " " + passText, 
								getActivity().
								getString(R.string.audit_report_overall_score),
								sizeSpan, null));
			}
		}
		
		// Display the comments
		if (!TextUtils.isEmpty(mSummary.comments))
		{
			// Joining the parsed HTML to a string keeps its text but not its span styling.
			auditReportComments.setText(
					Html.fromHtml(mSummary.comments) + "\n");
		}
		else
		{
			// Cleared explicitly because updateView can run again with a new summary, and earlier
			// comments would otherwise remain.
			auditReportComments.setText("");
		}
		
		// Lastly we also see if the report is partial
		if (mSummary.isPartial)
		{
			partialAudit.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hiding here stops a partial flag from a previous summary carrying over when the view
			// is refreshed.
			partialAudit.setVisibility(View.GONE);
		}
	}	
}
