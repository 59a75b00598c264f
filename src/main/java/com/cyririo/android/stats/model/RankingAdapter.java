/*
 * Feeds a list with a window of user rankings, paged in from StatsService a few rows at a time,
 * with optional arrow rows above and below. Clicking an arrow calls loadNewSet. loadNewSet turns
 * the known boundary rank into a reference rank and a height, marks that direction as loading, and
 * sends the request. Its callback stores the returned boundary, then either prepends or appends
 * the rows through addSet or hides that arrow. The rows, the boundary ranks, the loading flags and
 * the arrow flags are shared by all of these methods. Set the start date and ranking type before
 * loading, because both are sent with each request.
 */
package com.cyririo.android.stats.model;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.StatsService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RankingAdapter extends BaseAdapter {

	private static final String TAG = "RankingAdapter";
	
	/**
	 * These three constants are the only values getItemViewType returns. ITEM_TYPES must equal
	 * their count so the list recycles views only into rows of the same type.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_ARROW_UP = 1;
	private static final int TYPE_ARROW_DOWN = 2;
	
	private static final int ITEM_TYPES = 3;
	
	/**
	 * Each visible arrow adds one row to getCount, and a visible up arrow shifts every ranking
	 * down by one position.
	 */
	private boolean upArrowVisible = true;
	private boolean downArrowVisible = true;
	
	private Date startDate;
	private StatsTopType rankingType;
	/**
	 * When true, statValue is multiplied by 100 and shown with a trailing "%".
	 */
	private Boolean withPercent = false;
	
	/**
	 * These flags block a second request in the same direction and make getView draw a spinning
	 * image in place of that arrow.
	 */
	private boolean loadingBeginning = false;
	private boolean loadingEnd = false;
	
	/**
	 * Half of this, 4 in integer division, is the offset used around the boundary ranks in
	 * loadNewSet.
	 */
	public static final int PAGE_SIZE = 9;

	/**
	 * The first and last known ranks, taken from upRank and downRank in responses; -1 means not
	 * yet known.
	 */
	private long firstUserRank = -1;
	private long lastUserRank = -1;
	
	private long currentUserId;
	
	private ArrayList<UserRanking> rankings = new ArrayList<UserRanking>();
	
	/**
	 * Shows at most one decimal: 87.46 becomes "87.5" and 12.0 becomes "12".
	 */
	private DecimalFormat df = new DecimalFormat("##0.#");
	
	public interface OnScrollCenterListener {
		public void onScrollCenter(int position);
	}
	
	private OnScrollCenterListener onScrollCenterListener;
	
	public RankingAdapter(Context ctx) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setGroupingSeparator(',');
		df.setDecimalFormatSymbols(otherSymbols);
		// The user id is read once here and used to highlight that user's row and its neighbours'
		// shadows.
		currentUserId = PreferencesHelper.getUserId(ctx);
	}
	
	public Boolean getUpArrowVisible() {
		return upArrowVisible;
	}
	
	public Boolean getDownArrowVisible() {
		return downArrowVisible;
	}
	
	@Override
	public int getCount() {
		// For example, 9 rankings with both arrows shown give 11 rows.
		return rankings.size() + (upArrowVisible ? 1 : 0) + (downArrowVisible ? 1 : 0);
	}
	
	public int getRealCount() {
		return rankings.size();
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_TYPES;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The up arrow can only be row 0 and the down arrow only the last row; every other row is
		// a ranking.
		if (position == 0 && upArrowVisible) {
			return TYPE_ARROW_UP;
		} else if (position == getCount() - 1 && downArrowVisible) {
			return TYPE_ARROW_DOWN;
		} else {
			return TYPE_ITEM;
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Arrow rows have no data. Otherwise the index is shifted by the up arrow, e.g. position 1
		// maps to rankings[0] when the up arrow is shown.
		if ((downArrowVisible && position == getCount() - 1) || (upArrowVisible && position == 0)) {
			return null;
		} else {
			return rankings.get(position - (upArrowVisible ? 1 : 0));
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;

		// Only ranking rows get a ViewHolder tag. Arrow rows get click listeners instead, which
		// page in earlier or later rankings.
		if (convertView == null) {
			int type = getItemViewType(position);
			switch (type) {
				case TYPE_ARROW_UP:
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_arrow_up, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Loading previous...");
							loadNewSet(true);
						}
					});
					break;
				case TYPE_ITEM:
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_ranking_item, null);
					
					holder = new ViewHolder();
					holder.rank = (TextView) convertView.findViewById(R.id.userRank);
					holder.portrait = (ImageView) convertView.findViewById(R.id.rankingUserPortrait);
					holder.user = (TextView) convertView.findViewById(R.id.rankingUserName);
					holder.score = (TextView) convertView.findViewById(R.id.userRankValue);
					holder.upShadow = (ImageView) convertView.findViewById(R.id.rankingShadowTop);
					holder.downShadow = (ImageView) convertView.findViewById(R.id.rankingShadowBottom);
					
					convertView.setTag(holder);
					break;
				case TYPE_ARROW_DOWN:
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_arrow_down, null);
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Loading next...");
							loadNewSet(false);
						}
					});
					break;
			}
		} else {
			// The list passes a recycled view only to a row of the same type, so arrow rows read a
			// null tag here and holder stays null.
			holder = (ViewHolder) convertView.getTag();
		}
		
		int type = getItemViewType(position);
		switch (type) {
			case TYPE_ITEM:
				break;
			case TYPE_ARROW_UP:
			case TYPE_ARROW_DOWN:
				// && binds tighter than ||, so each arrow spins only while its own direction is
				// loading. Otherwise the animation is cleared and the arrow image is restored,
				// which also resets a recycled arrow view.
				if (type == TYPE_ARROW_UP && loadingBeginning || type == TYPE_ARROW_DOWN && loadingEnd) {
					((ImageView)convertView.findViewById(R.id.rankingArrow)).setImageResource(R.drawable.loading_animation_blue);
					convertView.findViewById(R.id.rankingArrow).startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation));
				} else {
					convertView.findViewById(R.id.rankingArrow).clearAnimation();
					if (type == TYPE_ARROW_UP) {
						((ImageView)convertView.findViewById(R.id.rankingArrow)).setImageResource(R.drawable.blue_up_arrow);
					} else {
						((ImageView)convertView.findViewById(R.id.rankingArrow)).setImageResource(R.drawable.blue_down_arrow);
					}
				}
				break;
		}
		
		// The holder check is what keeps arrow rows out of this block.
		if (type == TYPE_ITEM && holder != null) {
			UserRanking userRanking = (UserRanking) getItem(position);
			holder.rank.setText(String.valueOf(userRanking.displayedRank));
			holder.user.setText(userRanking.firstName + " " + userRanking.lastName);
			// For example, with percent on, a statValue of 0.875 shows "87.5%"; for XP, 1234 shows
			// "1234".
			holder.score.setText(df.format(getWithPercent()?userRanking.statValue*100:userRanking.statValue) + (getWithPercent()?"%":""));
			checkShadows(holder, userRanking, position);
			
			int blue = parent.getContext().getResources().getColor(R.color.cyririoBlue);
			int gray = parent.getContext().getResources().getColor(R.color.cyririoCharcoal);
			int white = parent.getContext().getResources().getColor(android.R.color.white);
			// Both branches set every colour because views are recycled; without the else, a
			// highlighted row would keep its blue on reuse.
			if (userRanking.userId == currentUserId) {
				holder.rank.setTextColor(white);
				holder.user.setTextColor(white);
				holder.score.setTextColor(white);
				convertView.setBackgroundColor(blue);
			} else {
				convertView.setBackgroundColor(white);
				holder.rank.setTextColor(gray);
				holder.user.setTextColor(gray);
				holder.score.setTextColor(gray);
			}
			
			ProfileService.getInstance().setUserProfilePhoto(userRanking.getPhoto(), holder.portrait);
		}
		
		return convertView;
	}
	
	/**
	 * Shows the top or bottom shadow when the neighbouring row belongs to the current user. Both
	 * start hidden because views are recycled. Arrow neighbours return null from getItem and are
	 * skipped.
	 */
	private void checkShadows(ViewHolder holder, UserRanking userRanking, int position) {
		holder.upShadow.setVisibility(View.GONE);
		holder.downShadow.setVisibility(View.GONE);
		
		if (position > 0) {
			UserRanking ranking = (UserRanking) getItem(position - 1);
			if (ranking != null) {
				if (ranking.userId == currentUserId)
					holder.upShadow.setVisibility(View.VISIBLE);
			}
		}
		
		if (position < getCount() - 1) {
			UserRanking ranking = (UserRanking) getItem(position + 1);
			if (ranking != null) {
				if (ranking.userId == currentUserId)
					holder.downShadow.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class ViewHolder {
		public TextView rank;
		public ImageView portrait;
		public TextView user;
		public TextView score;
		
		public ImageView upShadow;
		public ImageView downShadow;
	}
	
	/**
	 * Computes the reference rank ref and the count height that are sent to getLeaderboardTopData.
	 * With no rows loaded, ref stays 0 (or 10 as noted below) and height stays 4.
	 */
	public void loadNewSet(final boolean beginning) {
		int ref = 0;
		int height = PAGE_SIZE / 2;
		
		if (rankings.size() > 0) {
			// A second click while the same direction is still loading is ignored.
			if (beginning ? loadingBeginning : loadingEnd)
				return;
			if (beginning && !loadingBeginning) {	// first entry in system is firstUserRank
				// Near the top there are fewer than a page of ranks above. For example,
				// firstUserRank 7 gives ref 3 and height 3. firstUserRank 20 gives ref 15, with
				// height left at 4.
				if (firstUserRank < PAGE_SIZE) {
					ref = (int) (firstUserRank / 2);			// half of the remaining entries above
					height = (int) (firstUserRank - ref) - 1;	// load items before current position
				} else {
					ref = (int)(firstUserRank - PAGE_SIZE/2 - 1);		// load set of entries which ends at first entry
				}
				loadingBeginning = true;
			} else if (!loadingEnd) {					// last entry in system is lastUserRank or last item
				if (lastUserRank == -1)					// last rank unknown, take it from the last loaded item
					lastUserRank = rankings.get(rankings.size() - 1).positionRank;
				// For example, lastUserRank 18 gives ref 23.
				ref = (int)(lastUserRank + PAGE_SIZE/2 + 1);		// request rankings which starts at last entry 
				loadingEnd = true;
			}
		} else {	// rankings are empty
			if (PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getRights().contains(AgentRightType.Auditor)) {	// auditor has no own position, start at a fixed one
				ref = 10;
			}
		}
		
		// Refresh arrows to show the loading state
		notifyDataSetChanged();
		
		Log.d(TAG, "Loading new data set. Beginning is " + beginning + ". Ref pos is " + ref);

		// The callback clears both loading flags. On success it stores upRank or downRank as the
		// new boundary for that direction. A non-empty result is merged through addSet; an empty
		// one means that end is reached, so its arrow is hidden. The token, job id and airport id
		// in the request come from the saved preferences.
		StatsService.getInstance().getLeaderboardTopData(new StatsService.Callback() {

			@Override
			public void onGetLeaderboardTopStats(ArrayList<UserRanking> rankings, long upRank, long downRank, Throwable error) {
				super.onGetLeaderboardTopStats(rankings, upRank, downRank, error);
				
				loadingBeginning = false;
				loadingEnd = false;
				
				if (rankings != null) {
					Log.d(TAG, "Loaded new data set, size " + rankings.size());
					if (beginning) {
						firstUserRank = upRank;
					} else {
						lastUserRank = downRank;
					}
					
					if (rankings.size() > 0) {
						addSet(beginning, rankings);
					} else {
						if (beginning) {	// beginning is loaded, there are no more data to add
							upArrowVisible = false;
						} else {			// bottom is loaded
							downArrowVisible = false;
						}
						
						notifyDataSetChanged();
					}
				} else {
					CyririoErrorHelper.logException(TAG, "Get rankings error", error);
				}
			}
		}, PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()), 
			PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext()), 
			PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getAirport().getId(), 
			startDate, rankingType, height, ref);
	}
	
	/**
	 * Merges one page, then recomputes the arrows. needScroll is true only for the first page,
	 * when the list was empty.
	 */
	private void addSet(boolean beginning, ArrayList<UserRanking> newRankings) {
		boolean needScroll = rankings.size() == 0;
		
		if (beginning) {
			// For example, if the current first positionRank is 10 and the new page ends at 9, it
			// is prepended; if it ends at 12, it is dropped.
			if (rankings.size() == 0 ||  rankings.get(0).positionRank > newRankings.get(newRankings.size() - 1).positionRank) { 
				/*
				* If there are other items from previous requests and last loaded item is not intersect with first item from previos request,
				* then add loaded rankings. Otherwise other request are in wrong order and we need to skip adding them
				* */
				rankings.addAll(0, newRankings);
			}
			
			// A firstUserRank of 1 means rank one is loaded, so nothing remains above.
			if (firstUserRank != 1) {	// we have upper boundary
				upArrowVisible = true;
			} else {	// we reached the top of rankings
				upArrowVisible = false;
				// Equal sizes mean this page is the whole list, i.e. the first load.
				if (rankings.size() == newRankings.size()) {	// if that is first set of rankings, then show down arrow button
					downArrowVisible = true;
				}
			}
		} else {
			if (rankings.size() == 0 ||  rankings.get(rankings.size() - 1).positionRank < newRankings.get(0).positionRank) { 
				/*
				* If there are other items from previous requests and first loaded item is not intersect with last item from previos request,
				* then add loaded rankings. Otherwise other request are in wrong order and we need to skip adding them
				* */
				rankings.addAll(newRankings);
			}
			
			// A short page marks the end: for example, 5 rows instead of 9 hide the down arrow.
			if (newRankings.size() < PAGE_SIZE) {	// there are less than maximum rankings
				downArrowVisible = false;	// we reached the bottom of rankings
			} else {
				downArrowVisible = true;	// we may have more rankings
			}
		}
		
		notifyDataSetChanged();
		
		
		// Reports the current user's index in the new page, plus one when the up arrow sits above
		// it. The loop does not stop early, so each matching row is reported.
		if (needScroll && onScrollCenterListener != null) {
			for(int i = 0; i < newRankings.size(); i++) {
				if (newRankings.get(i).userId == currentUserId) {
					onScrollCenterListener.onScrollCenter(i + (upArrowVisible?1:0));
				}
			}
			
		}
	}

	/**
	 * Empties the list and shows only the down arrow, so the next loadNewSet takes the empty-list
	 * path and requests a starting set.
	 */
	public void clear() {
		rankings.clear();
		upArrowVisible = false;
		downArrowVisible = true;
		
		notifyDataSetChanged();
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public StatsTopType getRankingType() {
		return rankingType;
	}

	public void setRankingType(StatsTopType rankingType) {
		this.rankingType = rankingType;
		// Speed and quality are shown as percentages, and XP and MissionOther as plain numbers. A
		// switch on a null type throws NullPointerException.
		switch (rankingType) {
			case XP:
				setWithPercent(false);
				break;
			case SpeedScore:
				setWithPercent(true);
				break;
			case QualityScore:
				setWithPercent(true);
				break;
			case MissionOther:
				setWithPercent(false);
				break;
		}
	}
	
	public Boolean getWithPercent() {
		return withPercent;
	}

	public void setWithPercent(Boolean withPercent) {
		this.withPercent = withPercent;
	}

	public OnScrollCenterListener getOnScrollCenterListener() {
		return onScrollCenterListener;
	}

	public void setOnScrollCenterListener(OnScrollCenterListener onScrollCenterListener) {
		this.onScrollCenterListener = onScrollCenterListener ;
	}

	public int getViewHeight(FragmentActivity activity) {
		// Returns the portrait size dimension in pixels.
		return activity.getResources().getDimensionPixelOffset(R.dimen.rankingItemPortraitSize);
	}
}
