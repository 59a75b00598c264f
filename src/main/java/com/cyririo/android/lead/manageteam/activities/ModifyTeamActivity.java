/*
 * Lets a team lead see the current mission's team and swap two members' positions and task
 * assignments. On creation it asks MissionService for the mission's team members, then sends their
 * user ids in a second request for task summaries, which fill memberList; the adapter shows that
 * list in sorted order. Tapping a row's edit button marks that member selected and turns on edit
 * mode; tapping another row that is not the mission lead, or its select button, then calls
 * switchAssignments, which asks TeamService to swap the two and, on success, swaps them locally as
 * well. Outside edit mode, tapping a row opens that agent's view.
 */
package com.cyririo.android.lead.manageteam.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.LeadMissionHomeAgentViewActivity;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.model.SwitchTeamMemberChoiceAdapter;
import com.cyririo.android.jobapps.missions.model.TeamMissionMemberWithTasksSummary;
import com.cyririo.android.jobapps.missions.model.TeamMissionTaskSummary;
import com.cyririo.android.lead.manageteam.adapters.ModifyTeamMemberAdapter;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.jobapps.missions.MissionConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class ModifyTeamActivity extends NotificationActionBarActivity {
	
	/**
	 * Intent extra keys that carry the two swapped user ids to BackgroundOperationService.
	 */
	public static final String EXTRA_TEAM_MEMBER_ID_1 = "extra-team-member-id-1";
	public static final String EXTRA_TEAM_MEMBER_ID_2 = "extra-team-member-id-2";

	private View loadingAnimation;
	private Mission mission;
	private ListView teamMemberListView;
	private ModifyTeamMemberAdapter teamMemberAdapter;
	private SwitchTeamMemberChoiceAdapter dialogAdapter;
	/**
	 * Set by handleTeamMembersResult and only read to collect the user ids for the task-summary
	 * request.
	 */
	private ArrayList<TeamMember> missionTeamMembers;
	/**
	 * The same list instance is handed to the adapter, so appending or sorting it in place and
	 * then calling notifyDataSetChanged updates the rows.
	 */
	private ArrayList<TeamMissionMemberWithTasksSummary> memberList;
	private Button confirmButton;
	private TeamMissionMemberWithTasksSummary selectedUser;

	/**
	 * Sorts by positionId descending, then by subPosition ascending: (2,1) comes before (1,0), and
	 * (3,1) comes before (3,2).
	 */
	private Comparator<TeamMissionMemberWithTasksSummary> comparator = new Comparator<TeamMissionMemberWithTasksSummary>() {

		@Override
		public int compare(TeamMissionMemberWithTasksSummary lhs,
				TeamMissionMemberWithTasksSummary rhs) {
			if (lhs.getPositionId() == rhs.getPositionId()) {
				if (lhs.getSubPosition() == rhs.getSubPosition()) {
					return 0;
				} else if (lhs.getSubPosition() > rhs.getSubPosition()) {
					return 1;
				} else {
					return -1;
				}
			} else if (lhs.getPositionId() < rhs.getPositionId()) {
				return 1;
			} else {
				return -1;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is added, so this comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_team_layout);
		// The mission must be read before downloadTeamMembers, which uses its id.
		mission = GlobalMissionService.getInstance().getCurrentMission();
		memberList = new ArrayList<>();
		downloadTeamMembers();
		teamMemberListView = (ListView) findViewById(R.id.teamMemberListView);
		teamMemberAdapter = new ModifyTeamMemberAdapter(this, memberList);
		teamMemberAdapter.setEditButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's tag is read as the row position within the adapter.
				startEditMode((Integer) v.getTag());
			}
		});
		teamMemberAdapter.setSelectButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finds the first member already marked selected, or -1 if none is.
				int buttonPosition = (Integer) v.getTag();
				int selectedPosition = -1;
				for(int i = 0; i < memberList.size(); i++) {
					if(memberList.get(i).isSelected()) {
						selectedPosition = i;
						break;
					}
				}
				
				// Acts only when another row is already selected; tapping the selected row itself
				// or a lead row does nothing, and edit mode is left before the swap starts.
				if(selectedPosition >= 0 && selectedPosition != buttonPosition) {
					TeamMissionMemberWithTasksSummary item = memberList.get(buttonPosition);
					if(item.isIsTeamMissionLead()) {
						return;
					}
					teamMemberAdapter.setEditMode(false);
					switchAssignments(item, memberList.get(selectedPosition));
				}
			}
		});
		teamMemberListView.setAdapter(teamMemberAdapter);
		teamMemberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// In edit mode a row tap follows the same swap rules as the select button;
				// otherwise it opens the agent view.
				if(teamMemberAdapter.getEditMode()) {
					int selectedPosition = -1;
					for(int i = 0; i < memberList.size(); i++) {
						if(memberList.get(i).isSelected()) {
							selectedPosition = i;
							break;
						}
					}
					
					if(selectedPosition >= 0 && selectedPosition != position) {
						TeamMissionMemberWithTasksSummary item = memberList.get(position);
						if(item.isIsTeamMissionLead()) {
							return;
						}
						teamMemberAdapter.setEditMode(false);
						switchAssignments(item, memberList.get(selectedPosition));
					}
				} else {
					TeamMissionMemberWithTasksSummary item = (TeamMissionMemberWithTasksSummary) teamMemberAdapter.getItem(position);
					openAgentView(item);
				}
			}

		});
		// Confirming only closes the screen, because each swap was already sent to the server when
		// it was made.
		confirmButton = (Button) findViewById(R.id.confirmAssignmentsButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView switchTitle = (TextView) findViewById(R.id.switchTitle);
	}
	
	/**
	 * Marks the tapped member selected, which is the flag the click handlers search for, and shows
	 * the rows in edit mode.
	 */
	private void startEditMode(int position) {
		TeamMissionMemberWithTasksSummary item = (TeamMissionMemberWithTasksSummary)teamMemberAdapter.getItem(position);
		item.setSelected(true);
		teamMemberAdapter.setEditMode(true);
		teamMemberAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects one user id per team member. With no ids it opens WorkActivity and sends no
	 * request; otherwise it requests task summaries using the token, mission id, ids and current
	 * job id.
	 */
	private void downloadTeamMissionMembers(int missionId) {
		showAnimation();
		ArrayList<Integer> agentIds = new ArrayList<>();
		for (TeamMember user : missionTeamMembers) {
			agentIds.add(user.getUserContact().getUserId());
		}
		if (agentIds.size() == 0) {
			startWorkActivity();
			return;
		}
		HttpGet request = ServiceRequestCreator
				.createTeamMissionMembersTasksSummaryRequest(
						PreferencesHelper.getToken(this), missionId, agentIds,
						PreferencesHelper
								.getCurrentJobId(CyriRioApplication
										.getInstance()));

		JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(
				this, "GetMissionTailNumbers",
				new AsyncRequestWithErrorListener() {
					@Override
					public void onResult(AsyncRequestResponse response,
							Object sender) {
						try {
							// The response body is parsed as a JSON array, and each element
							// becomes one member appended to memberList.
							JSONArray data = new JSONArray(response.getMessage());
							for(int i = 0; i < data.length(); i++) {
								memberList.add(new TeamMissionMemberWithTasksSummary(data.getJSONObject(i)));
							}
							Collections.sort(memberList, comparator);
							teamMemberAdapter.notifyDataSetChanged();
							hideAnimation();
						} catch (JSONException e) {
							CyririoErrorHelper.logException(e);
						}
					}

					// On a request error the animation is hidden and the list is left as it was.
					@Override
					public void onErrorResult(AsyncRequestResponse response,
							Object sender) {
						hideAnimation();
					}
				});
		asyncRequest.execute(request);
	}

	private void startWorkActivity() {
		// CLEAR_TOP reuses an existing WorkActivity and finishes the activities above it;
		// EXTRA_NO_REFRESH is set to true for it.
		Intent intent = new Intent(this, WorkActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(WorkActivity.EXTRA_NO_REFRESH, true);
		startActivity(intent);
	}

	/**
	 * A non-null member list moves on to the task-summary download; null is logged, the animation
	 * is hidden and the message is shown as a toast.
	 */
	private void downloadTeamMembers() {
		showAnimation();

		MissionService.getInstance().getTeamMissionMembers(
				new MissionService.Callback() {

					@Override
					public void onGetTeamMissionMembers(
							final List<TeamMember> members, String message,
							Throwable exception) {
						if (members != null) {
							handleTeamMembersResult(members);
						} else {
							CyririoErrorHelper.logException("LMH", message,
									exception);
							hideAnimation();
							Toast.makeText(ModifyTeamActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, PreferencesHelper.getToken(this), mission.getId());
	}

	public void handleTeamMembersResult(final List<TeamMember> members) {
		// The cast requires the callback to deliver an ArrayList; any other List type throws
		// ClassCastException.
		missionTeamMembers = (ArrayList<TeamMember>) members;
		downloadTeamMissionMembers(mission.getId());
	}
	
	/**
	 * The intent carries the full name at top level, and a nested bundle under EXTRA_MISSION
	 * carries the position label and the user id; position name "A" with subPosition 2 gives "A2 "
	 * followed by the full name.
	 */
	private void openAgentView(TeamMissionMemberWithTasksSummary item) {
		Intent intent = new Intent(this, LeadMissionHomeAgentViewActivity.class);
		intent.putExtra(MissionConstants.EXTRA_AGENT_NAME, item.getUser().getFirstName() + " " + item.getUser().getLastName());

		Bundle extras = new Bundle();
		extras.putString(MissionConstants.EXTRA_AGENT_NAME, item.getPositionName() + item.getSubPosition() + " " + item.getUser().getFirstName() + " " + item.getUser().getLastName());
		extras.putInt(MissionConstants.EXTRA_AGENT_ID, item.getUser().getUserId());

		intent.putExtra(MissionConstants.EXTRA_MISSION, extras);
		startActivity(intent);
	}
	
	/**
	 * Clears both selections and marks both rows loading before the call, so the rows show
	 * progress while the request is in flight.
	 */
	private void switchAssignments(final TeamMissionMemberWithTasksSummary user1, final TeamMissionMemberWithTasksSummary user2) {
		user1.setSelected(false);
		user2.setSelected(false);
		user1.setLoading(true);
		user2.setLoading(true);
		teamMemberAdapter.notifyDataSetChanged();
		
		TeamService.getInstance().switchTeamMembers(
		new TeamService.Callback() {
			@Override
			public void onSwitchTeamMembers(ServiceResult result,
					String message, Throwable e) {
				// Loading is cleared whether or not the switch succeeded.
				user1.setLoading(false);
				user2.setLoading(false);
				if(result.isSuccess()) {					
					// Each member's task list and position fields are swapped through temporaries,
					// so the two end up with each other's tasks and places.
					List<TeamMissionTaskSummary> tmpTasks = user2.getAssignedTasks();
					user2.setAssignedTasks(user1.getAssignedTasks());
					user1.setAssignedTasks(tmpTasks);
					
					int positionId = user2.getPositionId();
					String positionName = user2.getPositionName();
					int subPosition = user2.getSubPosition();
					user2.setPositionId(user1.getPositionId());
					user2.setPositionName(user1.getPositionName());
					user2.setSubPosition(user1.getSubPosition());
					user1.setPositionId(positionId);
					user1.setPositionName(positionName);
					user1.setSubPosition(subPosition);
					
					// The sort keys have just changed, so the list is sorted again to move both
					// rows.
					Collections.sort(memberList, comparator);
					
					Toast.makeText(ModifyTeamActivity.this, getString(R.string.positions_changed), Toast.LENGTH_SHORT).show();
					
					// update mission cache
					mission.getTeamMembers().get(user1.getUser().getUserId()).switchAssignments(mission.getTeamMembers().get(user2.getUser().getUserId()));
					
					// Starts the SwitchTeamMembers background operation with both user ids and the
					// mission id.
					startService(
						BackgroundOperationService.createIntent(
							getApplicationContext(),
							BackgroundOperationService.BackgroundOperationType.SwitchTeamMembers,
							new BundleBuilder()
								.putInt(EXTRA_TEAM_MEMBER_ID_1, user1.getUser().getUserId())
								.putInt(EXTRA_TEAM_MEMBER_ID_2, user2.getUser().getUserId())
								.putInt(Mission.EXTRA_ID, mission.getId())
								.build(),
							true
						)
					);
				} else {
					Toast.makeText(ModifyTeamActivity.this, getString(R.string.switch_assignments_error), Toast.LENGTH_SHORT).show();
				}
				// Runs in both branches so the loading state and any sort show in the rows.
				teamMemberAdapter.notifyDataSetChanged();
			}
		}, 
		PreferencesHelper.getToken(this),
		user1.getUser().getUserId(),
		user2.getUser().getUserId(),
		mission.getId());
	}

	private void showAnimation() {
		// The view is looked up here and stored; hideAnimation uses the stored view, so it needs
		// showAnimation to have run first.
		loadingAnimation = findViewById(R.id.loadingAnimation);
		loadingAnimation.setVisibility(View.VISIBLE);
		Animation rotateAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotation);
		loadingAnimation.startAnimation(rotateAnim);
	}

	/**
	 * Stops the rotation and sets the view to GONE, so it takes no space in the layout.
	 */
	private void hideAnimation() {
		loadingAnimation.clearAnimation();
		loadingAnimation.setVisibility(View.GONE);
	}

}
