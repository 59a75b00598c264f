/*
 * Wraps the team-management server calls: reading team data and members, creating, joining,
 * switching and leaving teams, and resolving an add-teammate request. Asynchronous methods report
 * through Callback, which gets either a result or an error plus the raw server text. Methods
 * ending in Sync, and the two-argument createTeam, block on doRequest and return a value or throw.
 * getMyTeamData caches the team JSON in preferences and reads that copy back when there is no
 * network. leaveTeamBackground changes the stored team id before the request runs, restores it on
 * failure, and then restarts WorkActivity.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.model.AddTeammateServerResult;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamService
{
	/**
	 * Empty default bodies let callers override only the result they wait for. Each asynchronous
	 * method below calls exactly one of these.
	 */
	public abstract static class Callback
	{
		public void onGetIsUserLeadResult(int id, String name, String message, Throwable error) {}
		public void onMyTeamDataResult(MyTeamData teamData, String data, Throwable error) {}
		public void onTeamMembersResult(Collection<TeamMember> teamMembers, String data, Throwable error) {}
		public void onTeamCreatedResult(MyTeamData teamData, String teamName, String data, String errorCode, Throwable error, JSONObject metaData) {}
		public void onResolveAddTeammateResult(AddTeammateServerResult result, Throwable error) {}
		public void onSearchPotentialTeamMembersResult(ArrayList<TeamMember> teamMembers, AsyncRequestResponse serverResponse, Throwable error) {}
		public void onAddTeamMemberResult(AddTeammateServerResult result, String data, Throwable error) {}
		public void onTeamMemberRemoveResult(ServiceResult result, String data, Throwable error) {}
		public void onSwitchTeamMembers(ServiceResult result, String data, Throwable error) {}
		public void onLeftTeam(ServiceResult result, String data, Throwable error) {}
		public void onJoinTeamResult(MyTeamData teamData, String teamName, String serverData, String errorCode, Throwable error) { }
	}
	
	/**
	 * Holder class: INSTANCE is built with the application context the first time getInstance
	 * reads it.
	 */
	public static class TeamServiceWrapper
	{
		public static final TeamService INSTANCE = new TeamService(CyriRioApplication.getInstance());
		
		private TeamServiceWrapper() {}
	}
	
	public static final TeamService getInstance()
	{
		return TeamServiceWrapper.INSTANCE;
	}
	
	/**
	 * Used to build requests, read and write preferences, and show toasts. The singleton holds the
	 * application context.
	 */
	private Context mContext;
	
	public TeamService(Context context)
	{
		mContext = context;
	}
	
	public final void getMyTeamData(final Callback callback, String userId, int jobId)
	{
		// Without connectivity, no request is made and the cached team JSON is used instead.
		if(CheckNetworkConnectivity.checkNow(mContext))
		{
			HttpGet req = ServiceRequestCreator.createGetMyTeamData(userId, jobId);		
			new JsonAsyncRequestWithError(mContext, "MyTeamDataRequest", new AsyncRequestWithErrorListener() {
				@Override
				public void onResult(AsyncRequestResponse result, Object tag)
				{
					// An empty body means the user is not in a team. The result is then null with
					// a null error, and the explanation goes only in the data string.
					if(result.getMessage().length() == 0)
					{
						callback.onMyTeamDataResult(null, "User not in a team", null);
					}
					else
					{
						try
						{
							JSONObject jobj = new JSONObject(result.getMessage());
							// The raw JSON is stored before it is parsed into MyTeamData, so it
							// stays cached even if that constructor throws. This cache is what the
							// offline branch reads.
							PreferencesHelper.setMyTeamData(mContext, jobj);
							MyTeamData teamData = new MyTeamData(jobj);
							callback.onMyTeamDataResult(teamData, result.getMessage(), null);
						}
						catch(JSONException e)
						{
							callback.onMyTeamDataResult(null, result.getMessage(), e);
						}
					}
				}			
				@Override
				public void onErrorResult(AsyncRequestResponse result, Object tag)
				{
					// The data string joins the error code and message with a space, for example
					// "404 Not found".
					callback.onMyTeamDataResult(null, result.getErrorCode() + " " + result.getMessage(), new AsyncRequestException(result));
				}
				
			}, null).execute(req);
		}
		else
		{
			//retrieving the team data if we are offline
			String teamDataAsString = PreferencesHelper.getMyTeamData(mContext);
			// Null means nothing was ever cached, for instance if getMyTeamData never succeeded
			// online.
			if(teamDataAsString == null)
			{
				callback.onMyTeamDataResult(null, "Team data not available on the device", new AsyncRequestException(new ApplicationException("Team data not available on the device")));
			}
			else
			{
				try
				{
					JSONObject jobj = new JSONObject(teamDataAsString);
					MyTeamData tdata = new MyTeamData(jobj);
					// A cached team whose job group id is 0 is reported as no team: null data, no
					// error.
					if(tdata.getTeamJobGroupId() == 0)
					{
						tdata = null;
					}
					callback.onMyTeamDataResult(tdata, teamDataAsString, null);
				}
				catch(JSONException e)
				{
					callback.onMyTeamDataResult(null, e.getMessage(), new AsyncRequestException(e));
				}
			}
		}		
	}
	
	/**
	 * Retrieves the team data synchronously
	 */
	public MyTeamData getMyTeamDataSync(String userId, int jobId) throws ApplicationException, AsyncRequestException
	{
		// Unlike getMyTeamData, this skips the connectivity check and does not update the cached
		// copy.
		HttpGet req = ServiceRequestCreator.createGetMyTeamData(userId, jobId);
		
		AsyncRequestWithError request = new AsyncRequestWithError(mContext);
		AsyncRequestResponse response = request.doRequest(req);
		if(response.isSuccessful())
		{
			if(response.getMessage().length() == 0)
			{				
				// An empty body returns null, with the same meaning as "User not in a team" in the
				// async version.
				return null;
			}
			else
			{
				try
				{
					MyTeamData teamData = new MyTeamData(new JSONObject(response.getMessage()));
					return teamData;
				}
				catch (JSONException e)
				{
					throw new ApplicationException("Failed to parse team data", e);
				}
			}
		}
		// Reached only when the response was not successful.
		throw new AsyncRequestException(response);		
	}
	
	public final void getTeamMembers(final Callback callback, String securityToken, final int teamId)
	{
		// The job id comes from the stored current job, not from a parameter.
		HttpGet req = ServiceRequestCreator.createGetTeamMembersRequest(securityToken, teamId, PreferencesHelper.getCurrentJobId(mContext));		
		new JsonAsyncRequestWithError(mContext, "TeamMembersRequest", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				// When the message is null, neither callback method is invoked.
				if(result.getMessage() != null)
				{
					try
					{
						JSONArray jall = new JSONArray(result.getMessage());
						Collection<TeamMember> teamMembers = new ArrayList<TeamMember>(jall.length());						
						for(int idx = 0; idx < jall.length(); ++idx)
						{
							JSONObject jobj = jall.getJSONObject(idx);
							TeamMember teamMember = new TeamMember(jobj);
							// Each member is stamped with the requested team id.
							teamMember.setTeamId(teamId);
							teamMembers.add(teamMember);
						}						
						callback.onTeamMembersResult(teamMembers, result.getMessage(), null);
					}
					catch(JSONException e)
					{
						callback.onTeamMembersResult(null, result.getMessage(), e);
					}
				}
			}			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				// The error argument is null here, so callers can see the failure only through the
				// null collection and the code-plus-message string.
				callback.onTeamMembersResult(null, result.getErrorCode() + " " + result.getMessage(), null);
			}		
		}, null).execute(req);
	}

	public void switchTeamMembers(final Callback callback, String securityToken, int fromTeamJobGroupId, int memberId, int toTeamJobGroupId)
	{
		// The current job id is read from preferences, as in getTeamMembers.
		HttpPost req = ServiceRequestCreator.createSwitchTeamMembers(securityToken, fromTeamJobGroupId, memberId, toTeamJobGroupId, PreferencesHelper.getCurrentJobId(mContext)); 
		new JsonAsyncRequestWithError(mContext, "SwitchRequest", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONObject jResult = new JSONObject(result.getMessage());
					ServiceResult sresult = new ServiceResult(jResult);
					callback.onSwitchTeamMembers(sresult, result.getMessage(), null);
				}
				catch(JSONException e)
				{
					callback.onSwitchTeamMembers(null, result.getMessage(), e);
				}
			}		
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				// A request error becomes a failed ServiceResult carrying the server message, with
				// a null error argument.
				ServiceResult sresult = new ServiceResult(false, result.getMessage());
				callback.onSwitchTeamMembers(sresult, result.getMessage(), null);
			}		
		}, null).execute(req);
	}
	
	public void createTeam(final Callback callback, String securityToken, final int currentJobId, final int selectedUserId)
	{
		// A team is created by promoting the selected user to lead.
		HttpPost req = ServiceRequestCreator.createPromoteUserToLeadRequest(securityToken, currentJobId, selectedUserId);
		new JsonAsyncRequestWithError(mContext, "PromoteLeadRequest", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONObject jobj = new JSONObject(result.getMessage());
					// A missing "Name" key throws JSONException, so the catch branch runs and the
					// team data is discarded even if it parsed.
					MyTeamData td = MyTeamData.fromTeamJobGroupJSONObject(jobj, selectedUserId);
					callback.onTeamCreatedResult(td, jobj.getString("Name"), result.getMessage(), null, null, null);
				}
				catch(JSONException e)
				{
					CyririoErrorHelper.logException("PromoteLead", "Failed to parse team json data", e);
					callback.onTeamCreatedResult(null, null, result.getMessage(), result.getErrorCode(), e, null);
				}
			}			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				// Server metadata is passed only on the error path. The success and parse-failure
				// calls pass null.
				callback.onTeamCreatedResult(null, null, result.getMessage(), result.getErrorCode(), null, result.getMetadata());
			}		
		}, null).execute(req);
	}
	
	public void joinTeamJobGroup(final Callback callback, String securityToken, final int currentJobId, final int currentUserId, final int selectedTeamId)
	{
		HttpPost req = ServiceRequestCreator.createJoinLeadAsAgentToTeam(securityToken, currentJobId, currentUserId, selectedTeamId);
		new JsonAsyncRequestWithError(mContext, "JoinTeamJobGroupMemberRequest", new AsyncRequestWithErrorListener() {
			
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONObject jobj = new JSONObject(result.getMessage());
					
					// getBoolean throws JSONException when "Success" is absent, which sends
					// control to the catch branch.
					Boolean success = jobj.getBoolean("Success");				
					if(success.booleanValue() == true)
					{
						// On success, the joined team job group sits under "Dto". The team name
						// argument is always null in this method.
						JSONObject tjgJSON = jobj.getJSONObject("Dto");
						MyTeamData teamData = new MyTeamData(tjgJSON);
						callback.onJoinTeamResult(teamData, null, result.getMessage(), null, null);
					}
					else
					{
						CyririoErrorHelper.logException("PromoteLead", "Server response was not successfull", null);
						callback.onJoinTeamResult(null, null, result.getMessage(), result.getErrorCode(), null);
					}
				}
				catch(JSONException e)
				{
					CyririoErrorHelper.logException("PromoteLead", "Failed to parse team json data", e);
					callback.onJoinTeamResult(null, null, result.getMessage(), result.getErrorCode(), e);
				}
			}			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				callback.onJoinTeamResult(null, null, result.getMessage(), result.getErrorCode(), null);
			}
		}, null).execute(req);
	}
	
	public MyTeamData createTeam(final int currentJobId, final int selectedUserId) throws ApplicationException, AsyncRequestException
	{
		// Uses the stored security token instead of taking one as a parameter.
		HttpPost req = ServiceRequestCreator.createPromoteUserToLeadRequest(PreferencesHelper.getToken(mContext), currentJobId, selectedUserId);
		AsyncRequestWithError request = new AsyncRequestWithError(mContext, "CreateTeam");
		AsyncRequestResponse response = request.doRequest(req);
		if(response.isSuccessful())
		{
			try
			{
				JSONObject jobj = new JSONObject(response.getMessage());
				// Only the first entry of "Members" is used. An empty or missing array throws
				// JSONException, which becomes an ApplicationException.
				jobj = jobj.getJSONArray("Members").getJSONObject(0);
				return new MyTeamData(jobj);
			}
			catch (JSONException e)
			{
				throw new ApplicationException("Failed to parse create team response", e);
			}
		}
		else
		{
			throw new AsyncRequestException(response);
		}		
	}
	
	/**
	 * No callback is used: the outcome is shown as a toast, and the screen is always reset to
	 * WorkActivity afterwards.
	 */
	public void leaveTeamBackground(String securityToken, final int currentJobId, boolean refreshData)
	{
		final HttpPost req = ServiceRequestCreator.createLeaveTeamRequest(securityToken, currentJobId, refreshData);
		// Read before the team id is cleared to -1, so that every failure path can write it back.
		final int previousTeamJobGroupId = PreferencesHelper.getTeamJobGroupId(mContext);
		//the team is cleared now and restored if leaving fails
		PreferencesHelper.setTeamJobGroupId(mContext, -1);
		new JsonAsyncRequestWithError(mContext, "LeaveTeamRequest", new AsyncRequestWithErrorListener() {
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONObject jobj = new JSONObject(result.getMessage());					
					ServiceResult res = new ServiceResult(jobj);
					// Success also clears the team-lead flag. A failed ServiceResult restores the
					// previous team id.
					if(res.isSuccess() == false)
					{
						PreferencesHelper.setTeamJobGroupId(mContext, previousTeamJobGroupId);
						Toast.makeText(mContext, mContext.getString(R.string.manage_team_didn_t_leave_the_team), Toast.LENGTH_SHORT).show();
					}
					else
					{
						PreferencesHelper.setUserIsTeamLead(mContext, false);
						Toast.makeText(mContext, mContext.getString(R.string.manage_team_you_have_left_the_team), Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					PreferencesHelper.setTeamJobGroupId(mContext, previousTeamJobGroupId);
					Toast.makeText(mContext, mContext.getString(R.string.manage_team_didn_t_leave_the_team), Toast.LENGTH_SHORT).show();
					CyririoErrorHelper.logException("TeamService", result.getErrorCode() + " " + result.getMessage(), e);
				}
							
				// Runs after both the success and failure branches: finish the current activity,
				// then start WorkActivity on top of a cleared stack.
				CyriRioApplication.getInstance().getCurrentActivity().finish();
				
				Intent intent = new Intent(mContext, WorkActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the
				// application's base context, not from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				CyriRioApplication.getInstance().getBaseContext().startActivity(intent);
			}			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				//check the error code
				String textError = mContext.getString(R.string.manage_team_didn_t_leave_the_team);
				ServerErrorCodes.ServerError error = ServerErrorCodes.parseError(result.getErrorCode());
				// The server's own text replaces the generic message only for the
				// AgentInOtherMission code with a non-empty message. Every other error shows the
				// generic string.
				if(result.getMessage() != null && (result.getMessage().length() > 0) && ServerErrorCodes.ServerError.AgentInOtherMission.equals(error))
				{
					textError = result.getMessage();
				}
				// Restores the team id cleared before the request, just as the failure branches of
				// onResult do.
				PreferencesHelper.setTeamJobGroupId(mContext, previousTeamJobGroupId);
				Toast.makeText(mContext, textError, Toast.LENGTH_SHORT).show();
				CyririoErrorHelper.logMessage("TeamService", result.getErrorCode() + " " + result.getMessage());
							
				CyriRioApplication.getInstance().getCurrentActivity().finish();
				
				Intent intent = new Intent(mContext, WorkActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				CyriRioApplication.getInstance().getBaseContext().startActivity(intent);
			}		
		}, null).execute(req);
	}
	
	public void getIsUserLead(final Callback callback, String securityToken, final int currentUserId)
	{
		HttpGet req = ServiceRequestCreator.createGetIsUserLeadRequest(securityToken, currentUserId);
		new JsonAsyncRequestWithError(mContext, "GetIsUserLeadRequest", new AsyncRequestWithErrorListener() {	
			@Override
			public void onResult(AsyncRequestResponse result, Object tag)
			{
				try
				{
					JSONObject jobj = new JSONObject(result.getMessage());
					// Reads "Id" and "Name" from the reply. A parse failure and a request error
					// both report id -1 and a null name.
					callback.onGetIsUserLeadResult(jobj.getInt("Id"), jobj.getString("Name"), result.getMessage(), null);
				}
				catch(JSONException e)
				{
					callback.onGetIsUserLeadResult(-1, null, result.getMessage(), e);
				}
			}			
			@Override
			public void onErrorResult(AsyncRequestResponse result, Object tag)
			{
				// As in getTeamMembers, the error argument is null here and the failure is carried
				// only by -1 and the data string.
				callback.onGetIsUserLeadResult(-1, null, result.getErrorCode() + " " + result.getMessage(), null);
			}		
		}, null).execute(req);
	}
	
	public AddTeammateServerResult resolveAddTeamMemberRequestSync(String securityToken, UserContact userContact, int teamId, boolean enableSMSReminder, int currentJobId) throws ApplicationException, AsyncRequestException
	{
		// The request takes the contact's user id. The contact itself is passed into
		// AddTeammateServerResult together with the reply JSON.
		HttpPost req = ServiceRequestCreator.TeamService.createResolveAddTeamMemberRequest(securityToken, userContact.getUserId(), teamId, enableSMSReminder, currentJobId);
		AsyncRequestWithError requestError = new AsyncRequestWithError(mContext, "ResolveAddTeammateRequest");
		AsyncRequestResponse response = requestError.doRequest(req);
		if(response.isSuccessful())
		{
			try
			{
				JSONObject jresult = new JSONObject(response.getMessage());
				AddTeammateServerResult serverResult = new AddTeammateServerResult(userContact, jresult);
				return serverResult;
			}		
			catch(JSONException e)
			{
				throw new ApplicationException("Failed to parse server response", e);
			}
		}
		else
		{
			//we emit an exception
			throw new AsyncRequestException(response);
		}
	}
}
