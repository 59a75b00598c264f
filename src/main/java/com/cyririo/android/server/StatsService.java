/*
 * Fetches leaderboard statistics from the server and hands parsed results to a caller-supplied
 * Callback. Each public method builds a GET request, runs it through JsonAsyncRequestWithError,
 * and turns the JSON reply into model objects in the listener. Both parse failures and request
 * errors reach the same callback method, with a null result and a non-null error. The single
 * instance holds the application context, which is used for every request.
 */
package com.cyririo.android.server;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.stats.model.HeaderData;
import com.cyririo.android.stats.model.StatsTopType;
import com.cyririo.android.stats.model.UserRanking;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsService
{
	private final Context mContext;

	private StatsService(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Holder class: the JVM creates INSTANCE the first time getInstance touches this class, so the
	 * service is built lazily and only once without explicit locking.
	 */
	private static final class NewServiceInstanceWrapper
	{
		public static final StatsService INSTANCE = new StatsService(CyriRioApplication.getInstance());
		
		private NewServiceInstanceWrapper() {}
	}
	
	public static final StatsService getInstance()
	{
		return NewServiceInstanceWrapper.INSTANCE;
	}
	
	public void getLeaderboardHeaderData(Callback callback, String securityToken, int currentJobId,
									  int teamJobGroupId,
									  Date selectedDate)
	{
		// The header reply is expected to be one JSON object, which is parsed whole into
		// HeaderData.
		HttpGet req = ServiceRequestCreator.StatsService.createGetLeaderboardHeaderDataRequest(securityToken,
											currentJobId, teamJobGroupId, selectedDate);
		new JsonAsyncRequestWithError(mContext, "LeaderboardHeaderReq", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					HeaderData headerData = new HeaderData(new JSONObject(result.getMessage()));
					callback.onGetLeaderboardHeaderData(headerData, null);
				}
				catch(JSONException e)
				{
					// A malformed body is reported as an ApplicationException wrapping the
					// JSONException, not thrown to the request runner.
					callback.onGetLeaderboardHeaderData(null, new ApplicationException("Failed to parse the header data", e));
				}
			}
			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				callback.onGetLeaderboardHeaderData(null, new AsyncRequestException(result));
			}
		}).execute(req);
	}

	public void getLeaderboardTopData(Callback callback, String securityToken, int currentJobId,
										int teamJobGroupId, Date selectedDate,
										StatsTopType statsType,
										int pageNumber, int pageSize)
	{
		// The stats type is sent as its enum ordinal, so reordering the StatsTopType constants
		// changes what the server is asked for.
		HttpGet req = ServiceRequestCreator.StatsService.createGetStatsTop(securityToken,
				statsType.ordinal(), currentJobId, teamJobGroupId, selectedDate, pageNumber, pageSize);
		new JsonAsyncRequestWithError(mContext, "LeaderboardTopReq", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONArray jrankings = new JSONArray(result.getMessage());
					ArrayList<UserRanking> rankingList = new ArrayList<UserRanking>(jrankings.length());
					for(int idx = 0; idx < jrankings.length(); ++idx)
					{
						UserRanking r = new UserRanking(jrankings.getJSONObject(idx));
						rankingList.add(r);
					}
					// Both bounds stay -1 for an empty array. Otherwise they are read from the
					// first and last entries, so ranks [4, 5, 6] give maxRankingPos 4 and
					// minRankingPos 6, taken in array order without sorting.
					long maxRankingPos = -1;
					long minRankingPos = -1;
					if(rankingList.size() > 0)
					{
						maxRankingPos = rankingList.get(0).positionRank;
						minRankingPos = rankingList.get(rankingList.size() - 1).positionRank;
					}
					callback.onGetLeaderboardTopStats(rankingList, maxRankingPos, minRankingPos, null);
				}
				catch(JSONException e)
				{
					// Failures report 0 for both bounds, unlike the -1 used for a successful empty
					// list.
					callback.onGetLeaderboardTopStats(null, 0, 0, new ApplicationException("Failed to parse rankings data", e));
				}
			}
			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				callback.onGetLeaderboardTopStats(null, 0, 0, new AsyncRequestException(result));
			}
		}).execute(req);
	}

	/**
	 * Every method has an empty default body, so a subclass overrides only the results it asks
	 * for.
	 */
	public abstract static class Callback
	{
		public void onGetLeaderboardHeaderData(HeaderData headerData, Throwable error) {}
		public void onGetLeaderboardTopStats(ArrayList<UserRanking> rankings, long minRankPosition, long maxRankPosition, Throwable error) {}
	}
}
