/*
 * Host activity callback through which leaderboard fragments request their data.
 */
package com.cyririo.android.stats.view;

import com.cyririo.android.stats.model.StatsTopType;

public interface RefreshableActivity {

	void requestData(BaseLeaderboardFragment fragment, StatsTopType rankingType);
	void requestData(TeamLeaderboardFragment fragment);

}
