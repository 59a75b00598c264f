/*
 * Shows the team leaderboard page: four header totals (XP, quality, speed, lost and found) and two
 * panels comparing quality and speed with their goals. Values come in a Bundle; updateValues
 * copies them into fields and setValues renders them, only when the view exists, so onViewCreated
 * replays the stored bundle. The bundle is saved and restored across recreation, and on start the
 * host activity, which must implement RefreshableActivity, is asked for team data. Quality and
 * speed are read as percents while their goals are fractions, so goals are scaled by 100 before
 * comparing and display.
 */
package com.cyririo.android.stats.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.ResizableImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class TeamLeaderboardFragment extends Fragment implements UpdateableFragment {
	
	/**
	 * Keys of the arguments Bundle; QUALITY and SPEED hold percents, while QUALITY_GOAL and
	 * SPEED_GOAL hold fractions of one.
	 */
	public static final String TITLE = "title";
	public static final String XP = "XP";
	public static final String QUALITY = "quality";
	public static final String SPEED = "speed";
	public static final String LOST_AND_FOUND = "lostAndFound";
	public static final String QUALITY_GOAL = "qualityGoal";
	public static final String SPEED_GOAL = "speedGoals";
	public static final String START_DATE = "startDate";
	private static final String ARGUMENTS_BUNDLE = "argumentsBundle";
	private TextView scoreType;
	private TextView xp;
	private TextView quality;
	private TextView speed;
	private TextView lostFound;
	private ImageView qualityArrow;
	private ImageView speedArrow;
	private TextView qualityScore;
	private TextView speedScore;
	private double speedValue;
	private double qualityValue;
	private int lostAndFound;
	private int xpValue;
	private double qualityGoal;
	private double speedGoal;
	private DecimalFormat df;
	private Date startDate;
	private Bundle argumentsBundle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Restores the last bundle given through update, so refreshed values survive
			// recreation.
			this.argumentsBundle = savedInstanceState.getBundle(ARGUMENTS_BUNDLE);	
		} else {
			this.argumentsBundle = getArguments();
		}
		
		// At most one fraction digit and at least one integer digit: 0.46 formats as "0.5" and
		// 85.0 as "85"; the decimal separator follows the default locale.
		df = new DecimalFormat("##0.#");
		
		DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(Locale.getDefault());
		dfSymbols.setGroupingSeparator(',');
		df.setDecimalFormatSymbols(dfSymbols);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putBundle(ARGUMENTS_BUNDLE, argumentsBundle);
		
		super.onSaveInstanceState(outState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.leaderboard_team_fragment, container, false);
		
		scoreType = (TextView) view.findViewById(R.id.scoreType);
		ResizableImageView topBackground = (ResizableImageView) view.findViewById(R.id.topScoreBackgroundImage);
		ResizableImageView speedGoalBackgroundImage = (ResizableImageView) view.findViewById(R.id.speedGoalBackgroundImage);
		ResizableImageView qualityGoalBackgroundImage = (ResizableImageView) view.findViewById(R.id.qualityGoalBackgroundImage);
		topBackground.setFitToWidth(true);
		speedGoalBackgroundImage.setFitToWidth(true);
		qualityGoalBackgroundImage.setFitToWidth(true);
		xp = (TextView) view.findViewById(R.id.leaderboardHeaderXP);
		quality = (TextView) view.findViewById(R.id.leaderboardHeaderQuality);
		speed = (TextView) view.findViewById(R.id.leaderboardHeaderSpeed);
		lostFound = (TextView) view.findViewById(R.id.leaderboardHeaderLostFound);
		qualityArrow = (ImageView) view.findViewById(R.id.leaderboardQualityGoalArrow);
		speedArrow = (ImageView) view.findViewById(R.id.leaderboardSpeedGoalArrow);
		qualityScore = (TextView) view.findViewById(R.id.leaderboardQualityGoalScore);
		speedScore = (TextView) view.findViewById(R.id.leaderboardSpeedGoalScore);
		
		// Re-inserts the speed score as its parent's first child, moving it ahead of its siblings
		// in layout order.
		ViewGroup layout = (ViewGroup) speedScore.getParent();
		layout.removeView(speedScore);
		layout.addView(speedScore, 0);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Draws values stored by update calls that came before the view existed.
		update(argumentsBundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		((RefreshableActivity) getActivity()).requestData(this);
	}

	/**
	 * Example: whole "87", frac ".5%", goal 0.85, reached: "87" at four times size then ".5%" at
	 * normal size, both green, then a 0.7-sized line with the label, the goal string and "85%",
	 * plus a green up arrow.
	 */
	private void updateScore(TextView textView, ImageView imageView, String whole, String frac, String label, double value, boolean goalReached){
		SpannableStringBuilder str = new SpannableStringBuilder(whole);
		str.setSpan(new RelativeSizeSpan(4f), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.append(frac);
		
		// The colour covers the whole number and its fraction, but not the goal line appended
		// after.
		ForegroundColorSpan colorSpan = new ForegroundColorSpan((goalReached ? getResources().getColor(R.color.cyririoGreen) : getResources().getColor(R.color.cyririoDarkRed)));
		str.setSpan(colorSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString str2 = new SpannableString("\n" + label + " " + getString(R.string.goal) + " " + df.format(value * 100.0) + "%");
		str2.setSpan(new RelativeSizeSpan(0.7f), 0, str2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		str.append(str2);
		
		textView.setText(str);
		
		// The arrow points up and is tinted green when the goal is reached, otherwise it points
		// down in dark red.
		if (goalReached) {
			imageView.setImageResource(R.drawable.leaderboard_goal_arrow);
			imageView.setColorFilter(getResources().getColor(R.color.cyririoGreen), PorterDuff.Mode.SRC_ATOP);
		} else {
			imageView.setImageResource(R.drawable.leaderboard_goal_arrow_down);
			imageView.setColorFilter(getResources().getColor(R.color.cyririoDarkRed), PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	private void updateTopScore(TextView textviewTopScore, String score, boolean withPercent, String label) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(score + (withPercent ? "%" : ""));
		spannable.setSpan(new RelativeSizeSpan(2f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append("\n" + label);
		textviewTopScore.setText(spannable);
	}
	
	
	@Override
	public void update(Bundle arguments) {
		if (arguments != null) {
			updateValues(arguments);
			//Don't update tabs values if view has not been created yet
			if (getView() != null) {
				setValues();
			}
		}
	}

	private void updateValues(Bundle arguments) {
		this.argumentsBundle = arguments;
		xpValue = arguments.getInt(XP);
		qualityValue = arguments.getDouble(QUALITY);
		speedValue = arguments.getDouble(SPEED);
		lostAndFound = arguments.getInt(LOST_AND_FOUND);
		qualityGoal = arguments.getDouble(QUALITY_GOAL);
		speedGoal = arguments.getDouble(SPEED_GOAL);
		// A missing START_DATE reads as 0, the epoch.
		startDate = new Date(arguments.getLong(START_DATE));
	}
	
	private void setValues() {
		// The title is the user's airport code followed by the team title string.
		scoreType.setText(PreferencesHelper.getUserAccountInfo(getActivity()).getAirport().getCode() + " " + getActivity().getString(R.string.leaderboard_team_title));
		
		updateTopScore(xp, String.valueOf(xpValue), false, getActivity().getString(R.string.leaderboard_xp_label));
		
		// Header totals truncate: quality 87.46 shows as "87%".
		updateTopScore(quality, String.valueOf((int) qualityValue), true, getActivity().getString(R.string.leaderboard_quality_label));
		
		updateTopScore(speed, String.valueOf((int) speedValue), true, getActivity().getString(R.string.leaderboard_speed_label));
		
		updateTopScore(lostFound, String.valueOf(lostAndFound), false, getActivity().getString(R.string.leaderboard_lost_found_label));
		
		// The whole part is the truncated integer; the fraction is formatted and loses its leading
		// "0": 87.46 gives "87" and ".5%", 87.0 gives "87" and "%". The goal counts as reached
		// when the value is at least the goal times 100, e.g. 87.46 against 0.85, which is 85.
		updateScore(qualityScore, qualityArrow, 
				df.format(((int) qualityValue)), 
				df.format(qualityValue - (long) qualityValue).substring(1) + "%", 
				getActivity().getString(R.string.leaderboard_quality_label), qualityGoal, qualityValue >= qualityGoal * 100.0);
		
		// Speed uses the same split and the same test against its own goal.
		updateScore(speedScore, speedArrow, 
				df.format(((int) speedValue)), 
				df.format(speedValue - (long) speedValue).substring(1) + "%", 
				getActivity().getString(R.string.leaderboard_speed_label), speedGoal, speedValue >= 100.0 * speedGoal);
		
	}

}
