/*
 * Shows one leaderboard page: a header with the leader, user and average scores over a background
 * picked by ranking type, and a list of user rankings fed by a RankingAdapter. All values arrive
 * in a Bundle, first as the fragment's arguments and later through update. setValues copies them
 * into fields and updateValues draws them, but only once the view exists, so onViewCreated replays
 * the stored bundle. On every start the host activity, which must implement RefreshableActivity,
 * is asked to request data for this ranking type, and tapping a row opens that user's public
 * profile.
 */
package com.cyririo.android.stats.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.stats.model.RankingAdapter;
import com.cyririo.android.stats.model.StatsTopType;
import com.cyririo.android.stats.model.UserRanking;
import com.cyririo.android.talk.model.UserCompany;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.ResizableImageView;

import java.util.Date;

public class BaseLeaderboardFragment extends Fragment implements UpdateableFragment {

	private static final String TAG = "BaseLeaderboardF";
	/**
	 * Keys of the arguments Bundle read by setValues; the whole bundle is also saved across
	 * recreation under ARGUMENTS_BUNDLE.
	 */
	public static final String TITLE = "TITLE";
	public static final String LEADER_SCORE = "leaderScore";
	public static final String USER_SCORE = "userScore";
	public static final String AVERAGE_SCORE = "averageScore";
	public static final String LEADER_PERCENT = "leaderPercent";
	public static final String USER_PERCENT = "userPercent";
	public static final String AVERAGE_PERCENT = "averagePercent";
	public static final String LEADER_LABEL = "leaderLabel"; 
	public static final String AVERAGE_LABEL = "averageLabel"; 
	public static final String RANKING_TYPE = "rankingType";
	/**
	 * Passed to the activity's startActivityForResult, so the profile result is delivered to the
	 * hosting activity, not to this fragment.
	 */
	public static final int PROFILE_REQUEST_CODE = 45;
	public static final String NUMBER = "Number";
	public static final String START_DATE = "startDate";
	private static final String ARGUMENTS_BUNDLE = "argumentsBundle";

	// Title
	private String pageTitle; 
	// Leader score
	private String leaderScoreString;
	private boolean leaderScoreWithPercent = false;
	// Average score
	private String averageScoreString;
	private boolean averageScoreWithPercent = false;
	// User score
	private String userScoreString;
	private boolean userScoreWithPercent = false;
	
	private TextView scoreType;
	private TextView leaderScore;
	private TextView userScore;
	private TextView avgScore;
	private ListView listView;
	private RankingAdapter adapter;
	private ResizableImageView topBackground;
	private StatsTopType rankingType;
	private String leaderLabel;
	private String averageLabel;
	private Date startDate;
	private Bundle argumentsBundle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is built before any view exists, so setValues can reload it even when update
		// runs ahead of onCreateView.
		adapter = new RankingAdapter(getActivity());
		adapter.setOnScrollCenterListener(new RankingAdapter.OnScrollCenterListener() {
            @Override
            public void onScrollCenter(int position) {
                // Scrolls so the requested row sits two rows below the top; for position 10, row 8
                // becomes the first visible row.
                listView.setSelectionFromTop(position-2, 0);
            }
        });


		// A recreated fragment restores the last bundle it got through update, not only its
		// original arguments, so refreshed values are not rolled back.
		if (savedInstanceState != null) {
			this.argumentsBundle = savedInstanceState.getBundle(ARGUMENTS_BUNDLE);	
		} else {
			this.argumentsBundle = getArguments();
		}

		// The ranking type travels as an enum ordinal; a missing key reads as 0 and picks the
		// first StatsTopType constant. Arguments must be present here.
		rankingType = StatsTopType.values()[argumentsBundle.getInt(RANKING_TYPE)];
		adapter.setRankingType(rankingType);
	}
	
	@Override
	public void onStart() {
		// Data is requested on every start, when the view already exists; the cast requires the
		// host activity to implement RefreshableActivity.
		super.onStart();
		((RefreshableActivity) getActivity()).requestData(this, rankingType);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putBundle(ARGUMENTS_BUNDLE, argumentsBundle);
		
		super.onSaveInstanceState(outState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.leaderboard_fragment, container, false);
		
		topBackground = (ResizableImageView) view.findViewById(R.id.topScoreBackgroundImage);
		topBackground.setFitToWidth(true);
		scoreType = (TextView) view.findViewById(R.id.scoreType);
		leaderScore = (TextView) view.findViewById(R.id.leaderScore);
		userScore = (TextView) view.findViewById(R.id.currentUserScore);
		avgScore = (TextView) view.findViewById(R.id.averageScore);
		listView = (ListView) view.findViewById(R.id.leaderboardList);
		// The adapter created in onCreate is attached here; setValues may later build and attach a
		// new one.
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
        		UserRanking ranking = (UserRanking) adapter.getItem(position);
        		// The contact is built from the tapped row, but its company id and name come from
        		// the signed-in user's account info, not from the row.
        		UserContact userContact = new UserContact((int)ranking.userId, "", ranking.firstName, ranking.lastName, ranking.getPhoto());
        		CompanyUserContact profile = new CompanyUserContact(userContact, new UserCompany(UserAccountInfo.getInstance().getCompanyId(), UserAccountInfo.getInstance().getCompanyName(), ""));
    			Intent intent = ProfileService.getInstance().getOpenPublicProfileIntent(getActivity(), profile);
   		     	// CLEAR_TOP clears activities above an existing instance in the task instead of
   		     	// stacking another, and START_CONVERSATION_EXTRA is passed as false.
   		     	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    			intent.putExtra(ProfileActivity.START_CONVERSATION_EXTRA, false);
    			getActivity().startActivityForResult(intent, PROFILE_REQUEST_CODE);
			}
        });
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Draws the values stored by any update calls that came before the view existed.
		update(argumentsBundle);
	}

	private int getTopBackroundImageResource(StatsTopType rankingType) {
		// Ranking types not listed below leave id at 0.
		int id = 0;
		
		switch (rankingType) {
		case XP:
			id = R.drawable.leaderboard_xp_bkg;
			break;
		case MissionOther:
			id = R.drawable.leaderboard_other_bkg;
			break;
		case QualityScore:
			id = R.drawable.leaderboard_quality_bkg;
			break;
		case SpeedScore:
			id = R.drawable.leaderboard_speed_bkg;
			break;
		}		
		
		return id;
	}
	
	private void updateLeaderScore() {
		// Example: leader score "42" with percent gives "42%" at twice the size, then the label on
		// a new line at normal size, since an exclusive span does not grow with appended text.
		SpannableStringBuilder spannable = new SpannableStringBuilder(leaderScoreString + (leaderScoreWithPercent ? "%" : ""));
		spannable.setSpan(new RelativeSizeSpan(2f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append("\n" + leaderLabel);
		leaderScore.setText(spannable);
	}
		
	private void updateAverageScore() {
		SpannableStringBuilder spannable = new SpannableStringBuilder(averageScoreString + (averageScoreWithPercent ? "%" : ""));
		spannable.setSpan(new RelativeSizeSpan(2f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append("\n" + averageLabel);
		avgScore.setText(spannable);
	}
	
	private void updateUserScore() {

		// Users holding the Auditor right see "--" instead of a score.
		if (PreferencesHelper.getUserAccountInfo(getActivity()).getRights().contains(AgentRightType.Auditor)) {
			userScore.setText("--");
		} else {
		
			SpannableStringBuilder spannable = new SpannableStringBuilder(userScoreString);
			spannable.setSpan(new RelativeSizeSpan(3f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Unlike leader and average, the "%" is appended after the span, so it stays normal
			// size while the number is three times larger.
			if (userScoreWithPercent) {
				spannable.append("%");
			}
			userScore.setText(spannable);
		}
	}
	
	
	public String getLeaderScore() {
		return leaderScoreString;
	}

	public void setLeaderScore(String leaderScore, boolean addPercent) {
		this.leaderScoreString = leaderScore;
		this.leaderScoreWithPercent = addPercent;
	}

	public void setUserScore(String userScore, boolean addPercent) {
		this.userScoreString = userScore;
		this.userScoreWithPercent = addPercent;
	}

	public void setAverageScore(String averageScore, boolean addPercent) {
		this.averageScoreString = averageScore;
		this.averageScoreWithPercent = addPercent;
	}

	@Override
	public void update(Bundle arguments) {
		// A null bundle is ignored. Without a view only the fields change, and onViewCreated draws
		// them later.
		if (arguments != null) {
			setValues(arguments);
			if (getView() != null) {
				updateValues();
			}
		}
	}

	private void setValues(Bundle arguments) {
		
		// Keeping this bundle makes it the one saved in onSaveInstanceState and redrawn by
		// onViewCreated.
		this.argumentsBundle = arguments;
		
		leaderScoreString = arguments.getString(LEADER_SCORE);
		userScoreString = arguments.getString(USER_SCORE);
		averageScoreString = arguments.getString(AVERAGE_SCORE);
		leaderScoreWithPercent = arguments.getBoolean(LEADER_PERCENT);
		userScoreWithPercent = arguments.getBoolean(USER_PERCENT);
		averageScoreWithPercent = arguments.getBoolean(AVERAGE_PERCENT);
		leaderLabel = arguments.getString(LEADER_LABEL);
		averageLabel = arguments.getString(AVERAGE_LABEL);
		pageTitle = arguments.getString(TITLE);
		rankingType = StatsTopType.values()[arguments.getInt(RANKING_TYPE)];
		
		// The list reloads only when a start date is sent and none was set yet, it differs from
		// the current one, or the adapter has no rows; otherwise repeated updates keep the loaded
		// list.
		if (arguments.containsKey(START_DATE)) {
			if (startDate == null || startDate.getTime() != arguments.getLong(START_DATE) || (adapter != null && adapter.getRealCount() == 0)) {
				startDate = new Date(arguments.getLong(START_DATE));
				if (adapter != null) {
					// Old rows are cleared before the new date and type are set and a new set is
					// loaded.
					adapter.clear();

					adapter.setStartDate(startDate);
					adapter.setRankingType(rankingType);
					adapter.loadNewSet(true);
				} else {
					// The adapter is assigned in onCreate, so null means this ran before it; with
					// a view a new adapter is built and attached, without one the reload is
					// skipped.
					if (getView() != null) {
						Log.d(TAG, "Encountered null adapter and recreated it. Screen: " + rankingType);
						adapter = new RankingAdapter(getActivity());
						adapter.setStartDate(startDate);
						adapter.setRankingType(rankingType);
						listView.setAdapter(adapter);
						adapter.loadNewSet(true);
					} else {
						Log.d(TAG, "Encountered null adapter and view. Screen: " + rankingType);
					}
				}
			}
		}
	}
	
	public void updateValues() {

		scoreType.setText(pageTitle);
		
		// A score missing from the bundle leaves its view's previous text as it was.
		if (leaderScoreString != null) {
			updateLeaderScore();
		}
		if (userScoreString != null) {
			updateUserScore();
		}
		if (averageScoreString != null) {
			updateAverageScore();
		}
 
		topBackground.setImageResource(getTopBackroundImageResource(rankingType));
		topBackground.setFitToWidth(true);
	}
}
