/*
 * Turns one JSON push payload into an Android status-bar Notification, or returns null when
 * nothing should be posted. create wraps the payload in an ActivityNotification and switches on
 * its type. Each branch picks the title, text, target activity, sound and icon, and many also have
 * side effects: toasts, dialogs, preference writes and updates to the mission held by
 * GlobalMissionService. Branches call createNotificationBuilder for the common builder settings.
 * setMissionData and getActivityIntent read or change the current mission, and
 * showNotificationDialog uses isScreenOn to decide whether to hand off to
 * ForcedNotificationHandler. A JSONException thrown out of the switch is logged and null is
 * returned.
 */
package com.cyririo.android.notificationservice.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.bulletins.BulletinsActivity;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.AlertDialogActivity;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.inbox.ConversationActivity;
import com.cyririo.android.inbox.InboxActivity;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionScreenConstants;
import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.model.AddTeammateLeadAnswer;
import com.cyririo.android.lead.mission.util.MissionOtherItemReceivedNotification;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.MissionType;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.MissionAlert;
import com.cyririo.android.newsfeed.redesign.NewsfeedRedesignActivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notification.TeamMissionConfigurationChangeEnum;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.LoginUtils;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.phrase.Phrase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the class keeps no state of its own and reads shared state from the
 * application, GlobalMissionService, GlobalUserService and PreferencesHelper.
 */
public class StatusBarNotificationCreator {
	/**
	 * Log tag used by the warning and error logs below.
	 */
	private static final String TAG = StatusBarNotificationCreator.class.getName();
	/**
	 * Divisor that turns milliseconds into seconds. The stale-mission check needs it because
	 * DATE_CREATED is compared as seconds; for example, a cutoff of 5,000,000 ms becomes 5,000.
	 */
	private static final long TO_SECONDS = 1000;

	/**
	 * Returns the notification for the caller to post, or null to post nothing. Toasts, dialogs
	 * and state changes can still happen when null is returned. Because several branches show
	 * Toasts or an AlertDialog, this must run on a thread that has a Looper.
	 */
	public static Notification create(final Context context, JSONObject jsonData) {
		try {
			// optLong yields 0 when DATE_CREATED is absent, so a payload without a date counts as
			// older than any positive stale cutoff.
			Long createdTime = jsonData.optLong(NotificationConstants.DATE_CREATED);

			// The notification time is when the payload was handled on this device, not
			// DATE_CREATED.
			long whenTime = System.currentTimeMillis();

			// Fallback ticker, for example the type text followed by " notification". getString
			// throws if TYPE is missing, which ends in the outer catch and a null result.
			String tickerText = jsonData.getString(NotificationConstants.TYPE) + " notification";
			String contentText = "";
			// MESSAGE is optional; contentText stays "" without it, and branches such as
			// ExperienceLevelUp and CertificationEarned then show an empty body.
			if (jsonData.has(NotificationConstants.MESSAGE))
				contentText = jsonData.getString(NotificationConstants.MESSAGE);

			Intent intent = null;

			// The parsed type field drives the switch below; the raw JSON is still read directly
			// for every other field.
			ActivityNotification notification = new ActivityNotification(jsonData);
			// Default target is the news feed. Branches that never replace pendingIntent open it
			// too: MissionOtherItemDeleted, TeamMemberAdded, TeamMemberPositionChanged, and the
			// non-lead path of TeamMemberRemoved.
			intent = new Intent(context, NewsfeedRedesignActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every request-code-0 PendingIntent for
			// the same target shares one entry, and the newest extras overwrite older ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification statusBarNotification = null;

			// Default builder, which only the default case builds unchanged; the other branches
			// make their own.
			NotificationCompat.Builder builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText);

			String title;
			String content;

			builder.setContentIntent(pendingIntent);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			// Each case either builds statusBarNotification, leaves it null via break, or returns
			// null early.
			switch (notification.type) {

				// Recovered items produce nothing; statusBarNotification stays null.
				case MissionOtherItemRecovered:
					break;

				case TeamMissionConfigurationChange:
					// Start/end date changes are silent. SUB_TYPE is required, and getInt throws
					// when it is absent.
					if (jsonData.getInt(NotificationConstants.SUB_TYPE) == NotificationConstants.TASK_START_END_DATES_CHANGED) {
						return null;
					}

					String header = context.getString(R.string.notification_mission_team_type_changed_header);
					// ENTITY_ID is the mission id here; the dialog's OK handler compares it with
					// the current mission.
					int missionReceivedId = jsonData.getInt(NotificationConstants.ENTITY_ID);
					TeamMissionConfigurationChangeEnum changeType = TeamMissionConfigurationChangeEnum.obtainValue(jsonData.getInt(NotificationConstants.SUB_TYPE));
					String default_mission_type = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.DEFAULT_MISSION_TYPE);
					int default_mission_typeID = jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.DEFAULT_MISSION_TYPE_ID);
					// Both tail numbers are required integers, so a payload without them ends in
					// the outer catch.
					int tail_number = jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.TAIL_NUMBER_CODE);
					int old_tail_number = jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.OLD_TAIL_NUMBER_CODE);
					// "-" marks an optional value that was not sent. The templates and
					// setMissionData both test for it.
					String mission_gate = "-", old_mission_gate = "-", old_default_mission_type = "-";

					if (jsonData.getJSONObject(NotificationConstants.METADATA).has(NotificationConstants.GATE_NUMBER_NAME))
						mission_gate = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.GATE_NUMBER_NAME);
					// A gate id of 0 means no gate id was sent, and setMissionData then leaves the
					// location id alone.
					int gate = 0;
					if (jsonData.getJSONObject(NotificationConstants.METADATA).has(NotificationConstants.GATE_NUMBER))
						gate = jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.GATE_NUMBER);
					if (jsonData.getJSONObject(NotificationConstants.METADATA).has(NotificationConstants.OLD_GATE_NAME))
						old_mission_gate = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.OLD_GATE_NAME);
					if (jsonData.getJSONObject(NotificationConstants.METADATA).has(NotificationConstants.OLD_DEFAULT_MISSION_TYPE_NAME))
						old_default_mission_type = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.OLD_DEFAULT_MISSION_TYPE_NAME);

					// Picks a body template per change kind and fills its placeholder tokens.
					// Example for TAIL_CHANGED with tail 12 and old tail 7: the TAIL_NUMBER token
					// becomes "12" and the OLD_TAIL_NUMBER_STRING token becomes "7".
					switch (changeType) {
						case TAIL_CHANGED:
							content = context.getString(R.string.notification_tail_changed_body);
							content = content.replace(NotificationConstants.TAIL_NUMBER, "" + tail_number).replace(NotificationConstants.OLD_TAIL_NUMBER_STRING, "" + old_tail_number);
							break;
						case GATE_CHANGED:
							// The "changed from" wording is used only when an old gate name
							// arrived; otherwise a new-gate template without the old-gate token is
							// used.
							if (!old_mission_gate.equalsIgnoreCase("-"))
								content = context.getString(R.string.notification_mission_gate_changed_body).replace(NotificationConstants.OLD_MISSION_GATE_STRING, "" + old_mission_gate);
							else
								content = context.getString(R.string.notification_mission_new_gate_changed_body);
							content = content.replace(NotificationConstants.MISSION_GATE_STRING, "" + mission_gate);
							break;
						case MISSION_TYPE_CHANGED:
							// Same rule for the mission type: the old-type template only when an
							// old type name was sent.
							if (!old_default_mission_type.equalsIgnoreCase("-"))
								content = context.getString(R.string.notification_mission_team_type_changed_body).replace(NotificationConstants.OLD_MISSION_TYPE_STRING, "" + old_default_mission_type);
							else
								content = context.getString(R.string.notification_new_mission_team_type_changed_body);
							content = content.replace(NotificationConstants.MISSION_TYPE_STRING, "" + default_mission_type);
							break;
						case MISSION_TYPE_CHANGED_AND_GATE_CHANGED:
							content = context.getString(R.string.notification_mission_type_and_gate_changed_body).replace(NotificationConstants.MISSION_TYPE_STRING, "" + default_mission_type);
							content = content.replace(NotificationConstants.OLD_MISSION_TYPE_STRING, "" + old_default_mission_type);
							content = content.replace(NotificationConstants.MISSION_GATE_STRING, "" + mission_gate);
							content = content.replace(NotificationConstants.OLD_MISSION_GATE_STRING, "" + old_mission_gate);
							break;
						case MISSION_TYPE_CHANGED_AND_TAIL_CHANGED:
							content = context.getString(R.string.notification_mission_type_and_tail_changed_body).replace(NotificationConstants.MISSION_TYPE_STRING, "" + default_mission_type);
							content = content.replace(NotificationConstants.OLD_MISSION_TYPE_STRING, "" + old_default_mission_type);
							content = content.replace(NotificationConstants.TAIL_NUMBER, "" + tail_number);
							content = content.replace(NotificationConstants.OLD_TAIL_NUMBER_STRING, "" + old_tail_number);

							break;
						// Starts from the type-and-gate template and also substitutes the tail
						// tokens, which only matters if that template contains them.
						case MISSION_TYPE_CHANGED_AND_GATE_CHANGED_AND_TAIL_CHANGED:
							content = context.getString(R.string.notification_mission_type_and_gate_changed_body).replace(NotificationConstants.MISSION_TYPE_STRING, "" + default_mission_type);
							content = content.replace(NotificationConstants.OLD_MISSION_TYPE_STRING, "" + old_default_mission_type);
							content = content.replace(NotificationConstants.TAIL_NUMBER, "" + tail_number);
							content = content.replace(NotificationConstants.OLD_TAIL_NUMBER_STRING, "" + old_tail_number);
							content = content.replace(NotificationConstants.MISSION_GATE_STRING, "" + mission_gate);
							content = content.replace(NotificationConstants.OLD_MISSION_GATE_STRING, "" + old_mission_gate);
							break;
						case TAIL_CHANGED_AND_GATE_CHANGED:
							content = context.getString(R.string.notification_tail_changed_and_gate_changed_body);
							content = content.replace(NotificationConstants.TAIL_NUMBER, "" + tail_number);
							content = content.replace(NotificationConstants.OLD_TAIL_NUMBER_STRING, "" + old_tail_number);
							content = content.replace(NotificationConstants.MISSION_GATE_STRING, "" + mission_gate);
							content = content.replace(NotificationConstants.OLD_MISSION_GATE_STRING, "" + old_mission_gate);
							break;
						default:
							content = null;
							Log.w(TAG, "Illegal argument");
							break;
					}
					content = content.replace(NotificationConstants.TAIL_NUMBER, "" + tail_number);

					// Final copies so the anonymous click listener can capture them.
					final String gateName = mission_gate;
					final int gateId = gate;
					// The dialog is built from the receiver's context rather than an Activity,
					// which is why its window type is changed before show().
					AlertDialog.Builder builder1 = new AlertDialog.Builder(context, R.style.CyririoDialog);
					builder1.setTitle(header)
							.setMessage(Html.fromHtml(content));
					// On OK, the screen the user is on is relaunched so it reads the changed
					// configuration. The mission screens get setMissionData first, so the new gate
					// and type are already in the shared mission when they start.
					builder1.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// When no activity is in front, for example with the app in the
							// background, the dialog only dismisses.
							Activity currentActivity = CyriRioApplication.getInstance().getCurrentActivity();
							if (currentActivity != null) {
								if (currentActivity instanceof WorkActivity) {
									Intent intent = new Intent(context, WorkActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);

								} else if (currentActivity instanceof MissionAccept) {
									Intent intent = new Intent(context, MissionAccept.class);
									setMissionData(missionReceivedId, gateName, gateId, default_mission_typeID, default_mission_type);
									// NEW_TASK is needed because context may not be an Activity.
									// CLEAR_TOP brings the existing MissionAccept back, and the
									// extras carry the new type and mission ids.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("MissionTypeId", default_mission_typeID);
									intent.putExtra("MissionId", missionReceivedId);
									context.startActivity(intent);

								} else if (currentActivity instanceof MissionArrive) {
									setMissionData(missionReceivedId, gateName, gateId, default_mission_typeID, default_mission_type);
									Intent intent = new Intent(context, MissionArrive.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);

								} else if (currentActivity instanceof MissionTimeActivity) {
									setMissionData(missionReceivedId, gateName, gateId, default_mission_typeID, default_mission_type);
									Intent intent = new Intent(context, MissionTimeActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								}
							}

						}
					});
					final AlertDialog alertDialog = builder1.create();
					// TYPE_SYSTEM_ALERT lets the dialog float over other apps without an owning
					// Activity. On Android this window type needs the overlay permission.
					alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alertDialog.show();

					// The status-bar entry opens WorkActivity no matter which screen the dialog
					// relaunched.
					intent = new Intent(context, WorkActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Sound and vibration are set explicitly, so the defaults keep only the
					// lights. The pattern {0, 500} means no delay, then 500 ms of vibration.
					statusBarNotification = createNotificationBuilder(context, R.drawable.ic_notification_ss, header, whenTime, true, Html.fromHtml(content), header)
							.setSound(Uri.parse("android.resource://" + CyriRioApplication.getInstance().getPackageName() + "/2131689563"))
							.setVibrate(new long[]{0, 500})
							.setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_LIGHTS)
							.setContentIntent(pendingIntent)
							.build();
					break;
				case MissionStatusChanged:

					// Drops notifications created before the service's stale cutoff. Example: a
					// cutoff of 5,000,000 ms is 5,000 s, so a createdTime of 4,999 is dropped and
					// 5,000 is kept.
					if (createdTime != null
							&& GlobalMissionService.getInstance().getStaleNotificationDate().getTimeInMillis() / TO_SECONDS
							> createdTime) {
						// stale notification
						return null;
					}

					// NEW_STATUS is required; without it the outer catch returns null.
					String status = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);

					// Default ticker for statuses not handled below, for example "ACCEPTED" gives
					// "Mission accepted".
					tickerText = "Mission " + status.toLowerCase();
					// Accepted, arrived and started never reach the status bar.
					// showNotificationDialog acts only when the screen is off and the change came
					// from another user.
					if (status.equalsIgnoreCase(MissionStatus.ACCEPTED)) {
						showNotificationDialog(context, notification, status);
						return null;
					} else if (MissionStatus.ARRIVED.equalsIgnoreCase(status)) {
						showNotificationDialog(context, notification, status);
						return null;
					} else if (status.equalsIgnoreCase(MissionStatus.STARTED)) {
						showNotificationDialog(context, notification, status);
						return null;
					} else if (status.equalsIgnoreCase(MissionStatus.PAUSED)) {
						return null;
					} else if (status.equalsIgnoreCase(MissionStatus.RESUMED)) {
						return null;
					} else if (status.equalsIgnoreCase(MissionStatus.COMPLETED)) {
						return null;
					} else if (status.equalsIgnoreCase(MissionStatus.DELETED)) {
						tickerText = context.getString(R.string.notification_mission_deleted_title);
						contentText = context.getString(R.string.notification_mission_deleted);
						if ((CyriRioApplication.getInstance().getCurrentActivity() != null) && (CyriRioApplication.getInstance().getCurrentActivity() instanceof AlertDialogActivity)) {
							if(((AlertDialogActivity)CyriRioApplication.getInstance().getCurrentActivity()).getNotificationId() == jsonData.getInt(NotificationConstants.ENTITY_ID)){
								CyriRioApplication.getInstance().getCurrentActivity().finish();
							}
						}
					} else if (status.equalsIgnoreCase(MissionStatus.NOT_STARTED)) {
						tickerText = context.getString(R.string.notification_mission_not_started_title);
						contentText = context.getString(R.string.notification_mission_not_started_content);
					} else if (status.equals(MissionStatus.PLACEHOLDER)) {
						contentText = tickerText = context.getString(R.string.notification_mission_placeholder_title);
					}

					// The mission id doubles as the PendingIntent request code below.
					int missionId = jsonData.getInt(NotificationConstants.ENTITY_ID);
					if (status.equalsIgnoreCase(MissionStatus.COMPLETED)) {
						intent = new Intent(context, WorkActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					} else {
						// The extras tell WorkActivity to open straight to this mission and its
						// job.
						intent = new Intent(context, WorkActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MissionScreenConstants.NOTIFICATION_EXTRA, true);
						intent.putExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, missionId);
						intent.putExtra(MissionScreenConstants.SELECTED_MISSION_JOB_ID_EXTRA, jsonData.getInt(NotificationConstants.JOB_ID));
					}

					// The mission id is the request code here. Intents that differ only in extras
					// resolve to the same PendingIntent only when their request codes match, so
					// notifications for different missions keep their own selectedMission and
					// selectedMissionJobId.
					pendingIntent = PendingIntent.getActivity(context, missionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Rebuilt after the switch on status because tickerText and contentText may
					// have changed since the default builder was made.
					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText)
							.setContentIntent(pendingIntent);

					builder.setDefaults(Notification.DEFAULT_SOUND);
					statusBarNotification = builder.build();

					break;
				case MissionAllottedTimeChanged:

					// The ticker comes from a resource; the body is still the payload MESSAGE.
					tickerText = context.getString(R.string.mission_time_changed_notification);

					intent = new Intent();
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText)
							.setContentIntent(pendingIntent);

					builder.setDefaults(Notification.DEFAULT_SOUND);
					// The same text is shown at once as a toast and also posted to the status bar.
					Toast.makeText(context, tickerText, Toast.LENGTH_SHORT).show();
					statusBarNotification = builder.build();

					break;
				case NoteAdded:

					// Only note creation is announced; updates and deletions, or any other
					// OPERATION value, return null.
					JSONObject metadata = jsonData.getJSONObject(NotificationConstants.METADATA);
					String operation = metadata.getString(NotificationConstants.OPERATION);
					if(!"Created".equalsIgnoreCase(operation)) {
						//displays only Note Created notification
						return null;
					}

					// Both fields default to -1 when absent. The note is shown only when noteType
					// is neither 1 nor 2 and type is not 2. Example: noteType -1 with type 1 is
					// shown, while noteType 2 returns null.
					int noteType = metadata.optInt(NotificationConstants.METADATA_NOTE_TYPE, -1);
					int type = metadata.optInt(NotificationConstants.METADATA_TYPE, -1);

					if(noteType != 1 && noteType != 2 && type != 2) {
						String name = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " " + jsonData.getString(NotificationConstants.SENDER_LAST_NAME).toString();
						tickerText = context.getString(R.string.mission_note_added_title).replace("{name}", name);
						// COMMENT may carry HTML; Html.fromHtml(...).toString() reduces it to
						// plain text for the toast and the notification.
						contentText = Html.fromHtml(metadata.getString(NotificationConstants.COMMENT)).toString();
					}else {
						return null;
					}

					intent = new Intent();
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// The custom toast shows the title and body in two text views of the note
					// layout.
					CustomToast.makeText(context, R.layout.mission_note_toast, tickerText, R.id.firstTextView, contentText, R.id.secondTextView, Toast.LENGTH_LONG).show();

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText).setContentIntent(pendingIntent);
					// The cast needs footer_notes_icon_pressed to resolve to a bitmap drawable;
					// any other drawable kind would throw ClassCastException.
					builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689565"))
							.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.footer_notes_icon_pressed)).getBitmap());
					statusBarNotification = builder.build();
					break;
				case AgentJoined:

				//subType 1 = join, 2 = leave

					int subNotificationType = jsonData.optInt(NotificationConstants.SUB_TYPE, 0);

					String fullName = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " " + jsonData.getString(NotificationConstants.SENDER_LAST_NAME);
					int senderUserId = jsonData.getInt(NotificationConstants.SENDER_ID);
					String joinText;
					// Example: subtype 1 with first name X and last name Y gives the ticker "X
					// joined the mission" and the body "X Y has joined the mission".
					switch (subNotificationType) {
						case 1: tickerText = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " joined the mission";
							joinText = tickerText;
							contentText = fullName + " has joined the mission";
							break;
						case 2: tickerText = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " left the mission";
							joinText = tickerText;
							contentText = fullName + " has left the mission";
							break;
						default:
							contentText = joinText = "Undefined join/leave notification";
					}

					// Opens the mission screen on its Roster view.
					Intent activityIntent = new Intent(context, MissionBaseActivity.class);
					activityIntent.putExtra(MissionConstants.MISSION_SCREEN, "Roster");
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, joinText, whenTime, true, contentText, tickerText)
							.setContentIntent(pendingIntent);
					// Uses the sender's cached portrait. A cache miss gives null, which leaves the
					// notification without a large icon.
					builder.setLargeIcon(BitmapCache.getPortraitCache(context).getBitmap(senderUserId));

					CustomToast.makeText(context, R.layout.mission_note_toast, joinText, R.id.firstTextView, contentText, R.id.secondTextView, Toast.LENGTH_LONG).show();

					statusBarNotification = builder.build();
					break;
				// No pendingIntent is set in this branch, so the news-feed intent from the top is
				// used.
				case MissionOtherItemDeleted:
					title = context.getString(R.string.notification_mission_other_item_deleted);
					content = context.getString(R.string.notification_you_have_deleted_a_mission_other_item);
					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();
					break;

				case MissionOtherItemAdded:
					title = context.getString(R.string.notification_mission_other_item_found);
					// Metadata plus the entity id are parsed into the item; the template fills {0}
					// with the agent, {1} with the category and {2} with the item name.
					MissionOtherItemReceivedNotification missionOtherItemReceivedNotification = new MissionOtherItemReceivedNotification(jsonData.getJSONObject(NotificationConstants.METADATA),jsonData.getInt(NotificationConstants.ENTITY_ID));
					String category = missionOtherItemReceivedNotification.getItemCategory();
					String beforePartString = context.getString(R.string.mission_other_found_message).replace("{0}", missionOtherItemReceivedNotification.getAgentName());
					String afterPartString = beforePartString.replace("{1}", category).replace("{2}", missionOtherItemReceivedNotification.getItemName());

					// With no current mission, the tap goes to WorkActivity marked with source
					// "CabinLead".
					if ( GlobalMissionService.getInstance().getCurrentMission() == null ) {
						activityIntent = new Intent(context, WorkActivity.class);
						activityIntent.putExtra("source", "CabinLead");
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					} else  {
						String missionStatus = GlobalMissionService.getInstance().getCurrentMission().getStatus();
						// A current mission still in placeholder or not-started status ends the
						// branch with no notification.
						if (MissionStatus.PLACEHOLDER.equalsIgnoreCase(missionStatus) || MissionStatus.NOT_STARTED.equalsIgnoreCase(missionStatus)) {
							break;
						}
						// getActivityIntent picks the screen that matches the current mission's
						// status; the extras then route it to the other-item recovery view.
						activityIntent = getActivityIntent(context);

						activityIntent.putExtra("categoryId", missionOtherItemReceivedNotification.getItemCategory());
						activityIntent.putExtra("extraMissionItem", jsonData.getJSONObject(NotificationConstants.METADATA).toString());


						activityIntent.putExtra(MissionConstants.MISSION_SCREEN, "LeadOtherRecovery");
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					}

					// Built before the sender check, but discarded when the current user sent the
					// item.
					pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					//Check the notification source id and skip if notification
					//source and User Id is same.
					if ( jsonData.getInt(NotificationConstants.SENDER_ID) == UserContact.getCurrent(context).getUserId() ) {
						return null;
					}

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, afterPartString, title);
					builder.setSound(Uri.parse("android.resource://" + CyriRioApplication.getInstance().getPackageName() + "/2131689536"));
					builder.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();
					break;

				case TeamMemberAdded:
					// The value is unused, but getInt still throws when SENDER_ID is missing,
					// which ends with null.
					jsonData.getInt(NotificationConstants.SENDER_ID);
					int teamMemberUserId = jsonData.optInt(NotificationConstants.ENTITY_ID);
					int missionJobId = jsonData.optInt(NotificationConstants.JOB_ID);
					String jobName = GlobalUserService.getInstance().getJobName(missionJobId, null);
					JSONObject jsonMetaData = jsonData.getJSONObject(NotificationConstants.METADATA);
					int leadUserID = jsonMetaData.optInt(NotificationConstants.LEAD_USER_ID);

					// When this device has pending add requests for that user, one is consumed and
					// the notification is suppressed instead of shown.
					if (GlobalUserService.getInstance().hasPendingAddRequests(teamMemberUserId)) {
						GlobalUserService.getInstance().decrementPendingAddRequests(teamMemberUserId);
						return null;
					}

					// A job unknown to GlobalUserService ends the branch with no notification.
					if (jobName == null) {
						break;
					}

					// There are three audiences: the team lead, the member who was added, and
					// anyone else, who sees the fallback ticker as the title.
					if (leadUserID == PreferencesHelper.getUserId(context)) {
						// current user is the lead of the team
						title = context.getString(R.string.notification_added_to_team).replace("{job_name}", jobName);

						String agentFirstName = jsonMetaData.getString(NotificationConstants.AGENT_FIRST_NAME);
						String agentLastName = jsonMetaData.getString(NotificationConstants.AGENT_LAST_NAME);
						String agentFullName = agentFirstName + " " + agentLastName;

						// The agent's name is prefixed to the lowercased title text, for example
						// "X Y " followed by the lowercased added-to-team phrase.
						content = agentFullName + " " + context.getString(R.string.notification_added_to_team).replace("{job_name}", jobName).toLowerCase();
					} else {
						if (teamMemberUserId == PreferencesHelper.getUserId(context)) {
							// current user is added to this team
							title = context.getString(R.string.notification_added_to_team).replace("{job_name}", jobName);
						} else {
							// other user is added to this team
							title = tickerText;
						}

						// TEAM_ID is read only in this path and is required there.
						int teamId =  jsonMetaData.getInt(NotificationConstants.TEAM_ID);
						String leadFirstName = jsonMetaData.getString(NotificationConstants.LEAD_FIRST_NAME);
						String leadLastName = jsonMetaData.getString(NotificationConstants.LEAD_LAST_NAME);

						content = context.getString(R.string.notification_team_member_added);
						content = content.replace("{lead_user_name}", leadFirstName + " " + leadLastName);
						content = content.replace("{job_name}", jobName);

						// When the team's job is the user's current job, the stored team id is
						// updated so later team checks such as MissionCreated use it.
						if (missionJobId == PreferencesHelper.getCurrentJobId(context)) {
							PreferencesHelper.setTeamJobGroupId(context, teamId);
						}
					}

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();
					// The body is also shown as a short toast.
					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

					break;

				case TeamMemberPositionChanged:

					int teamMemberUserId3 = jsonData.optInt(NotificationConstants.ENTITY_ID);
					JSONObject metaData3 = jsonData.optJSONObject(NotificationConstants.METADATA);
					// With IS_LEAD present, only promotions to lead are announced. Demotions
					// return null in both sub-cases.
					if (metaData3 != null && !metaData3.isNull(NotificationConstants.IS_LEAD)) {
						boolean newPositionIsLead = metaData3.getBoolean(NotificationConstants.IS_LEAD);
						String agentFirstName3 = metaData3.getString(NotificationConstants.FIRST_NAME);
						String agentLastName3 = metaData3.getString(NotificationConstants.LAST_NAME);

						int newLeadUserId =teamMemberUserId3;
						// A temporary contact built from metadata, used only for its id and full
						// name.
						UserContact newLeadUser = new UserContact(newLeadUserId, "", agentFirstName3, agentLastName3);
						UserContact me3 = GlobalUserService.getInstance().getMe();

						if (newPositionIsLead) {
							if (newLeadUser.getUserId() == me3.getUserId()) {
								content = context.getString(R.string.you_are_team_lead);
							} else {
								// Phrase fills the {full_name} placeholder of the resource string.
								content = Phrase.from(context.getResources(),R.string.another_user_is_team_lead)
										.put("full_name", newLeadUser.getFullName())
										.format().toString();
							}
							title = content;

						} else {
							if (newLeadUser.getUserId() == me3.getUserId()) {
								return null;
							}
							return null;
						}
					} else {
						// Without IS_LEAD, only the member whose position changed is told.
						if (teamMemberUserId3 != PreferencesHelper.getUserId(context)) {
							return null;
						}
						title = context.getString(R.string.notification_team_position_changed);
						content = context.getString(R.string.notification_team_member_position_changed);
					}

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();

					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

					break;

				case TeamMemberRemoved:
					int teamMemberUserId2 = jsonData.optInt(NotificationConstants.ENTITY_ID);
					JSONObject jsonMetaData2 = jsonData.getJSONObject(NotificationConstants.METADATA);
					int missionJobId2 = jsonData.optInt(NotificationConstants.JOB_ID);
					// The job name is required; an unknown job returns null before anything else
					// is read.
					String jobName2 = GlobalUserService.getInstance().getJobName(missionJobId2, null);

					if ( jobName2 == null ) {
						return null;
					}
					int leadUserID2 = jsonMetaData2.optInt(NotificationConstants.LEAD_USER_ID);

					// Here the removed member is someone else, so sender and metadata names
					// describe who left or was removed.
					if (teamMemberUserId2 != PreferencesHelper.getUserId(context)) {
						String agentFirstNameTmUserId2 = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME);
						String agentLastNameTmUserId2 = jsonData.getString(NotificationConstants.SENDER_LAST_NAME);
						String agentFullNameTmUserId2 = agentFirstNameTmUserId2 + " " +agentLastNameTmUserId2;

						int senderId2 = jsonData.getInt(NotificationConstants.SENDER_ID);

						// The team lead left the team when the sender, the removed member and the
						// lead are all one user. That case taps through to ManageTeamActivity.
						boolean isLeadRemovedFromTeam = ( senderId2 == teamMemberUserId2
								&& leadUserID2 == senderId2 ); 	//lead removed from team

						if (isLeadRemovedFromTeam) {
							title =  context.getString(R.string.manage_team_agent_left_team).replace("{user_name}", agentFullNameTmUserId2).replace("{job_name}", jobName2);
							content = title;
							Intent manageTeamIntent = new Intent(context, ManageTeamActivity.class);
							manageTeamIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							pendingIntent = PendingIntent.getActivity(context, 0, manageTeamIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						} else {
							String removedAgentFullName = jsonMetaData2.getString(NotificationConstants.AGENT_FIRST_NAME) + " " + jsonMetaData2.getString(NotificationConstants.AGENT_LAST_NAME);
							// The removed agent's name is prefixed to the lowercased removal
							// phrase, as in TeamMemberAdded.
							content = removedAgentFullName + " " + context.getString(R.string.notification_removed_from_team).replace("{job_name}", jobName2).toLowerCase();
							title = context.getString(R.string.notification_removed_from_team).replace("{job_name}", jobName2);
						}
					} else {
						// If the current user was removed from the team of their current job, the
						// team id is reset to -1 and the lead flag is cleared.
						if (missionJobId2 == PreferencesHelper.getCurrentJobId(context)) {
							// current user was removed from current team
							PreferencesHelper.setTeamJobGroupId(context, -1);
							PreferencesHelper.setUserIsTeamLead(context, false);
						}

						// The lead id equals the current user when they removed themselves, so the
						// "you" wording is used.
						if (leadUserID2 == PreferencesHelper.getUserId(context)) {

							// removed by myself
							content = context.getString(R.string.channel_you) + " " + context.getString(R.string.notification_removed_from_team).replace("{job_name}", jobName2).toLowerCase();

						} else {
							// removed by the lead
							String leadFirstName2 = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.LEAD_FIRST_NAME);
							String leadLastName2 = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.LEAD_LAST_NAME);
							String leadFullName2 = leadFirstName2 + " " + leadLastName2;
							content = context.getString(R.string.notification_team_member_removed);
							content = content.replace("{lead_user_name}", leadFullName2);
							content = content.replace("{job_name}", jobName2);
						}
						title = context.getString(R.string.notification_removed_from_team).replace("{job_name}", jobName2);
					}

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();

					Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

					break;

				case TeamMissionTaskCompleted:
					// The task update is applied to the shared current mission before any
					// filtering, so it happens even when no notification is posted.
					int senderId4 = jsonData.getInt(NotificationConstants.SENDER_ID);

					JSONArray jsonArrayTasks = jsonData.getJSONObject(NotificationConstants.METADATA).getJSONArray(NotificationConstants.TASKS);
					if (GlobalMissionService.getInstance().getCurrentMission() != null) {

						GlobalMissionService.getInstance().getCurrentMission().setTaskSecurityCompleted(jsonArrayTasks, senderId4);
					}

					// not for myself
					if ((PreferencesHelper.getUserIsTeamLead(context)) && (senderId4 == PreferencesHelper.getUserId(context))) {
						return null;
					}

					// A lead with no current mission goes to WorkActivity; everyone else goes to
					// the Roster view.
					if (GlobalMissionService.getInstance().getCurrentMission() == null && PreferencesHelper.getUserIsTeamLead(context)) {
						intent = new Intent(context, WorkActivity.class);
						intent.putExtra("source", "CabinLead");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					} else {
						intent = new Intent(context, MissionBaseActivity.class);
						intent.putExtra(MissionConstants.MISSION_SCREEN, "Roster");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// optString yields "" when MESSAGE is absent.
					contentText = jsonData.optString(NotificationConstants.MESSAGE);

					tickerText = context.getString(R.string.notification_task_completed);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, context.getString(R.string.notification_task_completed), whenTime, true, contentText, tickerText)
							.setContentIntent(pendingIntent);
					if (contentText != null) {
						// The message is split at the first '|'. Example: "A|B" gives part1 "A"
						// and part2 "B"; the toast shows them on two lines and the notification
						// body becomes "A B".
						if (contentText.contains("|")) {
							String part1 = contentText.substring(0, contentText.indexOf("|"));
							String part2 = contentText.substring(contentText.indexOf("|") + 1);
							contentText = part1 + " " + part2;
							CustomToast.makeText(context, part1, part2, Toast.LENGTH_SHORT).show();
						} else {
							CustomToast.makeText(context, contentText, "", Toast.LENGTH_SHORT).show();
						}
					}

					// Rebuilt after contentText may have been reformatted, so the notification
					// shows the joined text instead of the raw '|'.
					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, context.getString(R.string.notification_task_completed), whenTime, true, contentText, tickerText).setContentIntent(pendingIntent);

					// The XP-earned alert is raised only while the mission service is not
					// finished.
					if (!GlobalMissionService.getInstance().isFinished()) {
						GlobalMissionService.getInstance().displayNotification(
								MissionAlert.createAlert(context, GlobalMissionService.MissionAlertType.XpEarned));
					}

					statusBarNotification = builder.build();
					break;

				// Requests produce no notification here.
				case DisposeTeamMemberRequest:
					return null;

				case DisposeTeamMemberResponse:
					// A parse failure in this branch is logged here and ends in break, so the
					// result is null rather than the outer catch path.
					try {
						// Only responses about a team other than the one stored for this device
						// are announced; all others yield null.
						if (jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.SOURCE_TEAM_ID) != PreferencesHelper.getTeamJobGroupId(context)) {
							String parsedMessageString = new AddTeammateLeadAnswer(jsonData).getParsedMessageString(context);
							intent = new Intent(context, ManageTeamActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

							builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, parsedMessageString, whenTime, true, parsedMessageString, parsedMessageString);
							builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

							Toast.makeText(context, parsedMessageString, Toast.LENGTH_SHORT).show();
							statusBarNotification = builder.build();
						}
					} catch (JSONException e) {
						Log.e(TAG, "Couldn't parse notification " + e.toString());
						CyririoErrorHelper.logException("Couldn't parse notification ", e);
					}
					break;

				case TeamMissionMemberPositionChanged:

					title = context.getString(R.string.mission_team_position_changed_title);
					content = context.getString(R.string.mission_team_position_changed_dialog);
					intent = new Intent(context, WorkActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// With a current mission, WorkActivity is told to open it directly.
					if (GlobalMissionService.getInstance().getCurrentMission() != null) {
						intent.putExtra(MissionScreenConstants.NOTIFICATION_EXTRA, true);
						intent.putExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, GlobalMissionService.getInstance().getCurrentMission().getId());
					}
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title).setContentIntent(pendingIntent);

					builder.setDefaults(Notification.DEFAULT_SOUND);

					// The toast takes the resource id directly and shows the same dialog text as
					// the body.
					Toast.makeText(context, R.string.mission_team_position_changed_dialog, Toast.LENGTH_SHORT).show();
					statusBarNotification = builder.build();

					break;

				case FoodCodeChanged:

					title = context.getString(R.string.notification_food_code_changed_title);

					// The tap reopens whatever screen is in front, or WorkActivity when none is.
					Class foodcodeActivity = CyriRioApplication.getInstance().getCurrentActivity() == null ? WorkActivity.class : CyriRioApplication.getInstance().getCurrentActivity().getClass();
					intent = new Intent(context, foodcodeActivity);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					JSONObject metadata1 = jsonData.optJSONObject(NotificationConstants.METADATA);
					if (metadata1 != null ) {
						// optString gives "" for missing values, so an empty newValue is read as a
						// removal.
						String previousValue = metadata1.optString(NotificationConstants.PREVIOUS_PROPERTY_VALUE);
						String newValue = metadata1.optString(NotificationConstants.NEW_PROPERTY_VALUE);
						String propertyName = metadata1.optString(NotificationConstants.PROPERTY_NAME);
                        
                        // Only a "foodCode" property changes the ticker; otherwise the default
                        // type ticker from the top is shown.
                        if (propertyName != null && propertyName.equalsIgnoreCase("foodCode")) {
                        	if (newValue.isEmpty()) {
                        		tickerText = String.format(context.getString(R.string.notification_food_code_removed),previousValue);
                            } else {
								// Example: previous "A1" and new "B2" use the from-to format; an
								// empty previous value uses the single-value format with "B2".
								if (previousValue != null && !previousValue.isEmpty()) {
									tickerText = String.format(context.getString(R.string.notification_food_code_changes_from_to),previousValue, newValue);
								} else {
									tickerText = String.format(context.getString(R.string.notification_food_code_changed),newValue);
								}
                        	}
                        }
                    }

					// Here the ticker string is also the body, and the fixed title is the heading.
					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, tickerText, title).setContentIntent(pendingIntent);
					builder.setDefaults(Notification.DEFAULT_SOUND);

					CustomToast.makeText(context, title, tickerText, Toast.LENGTH_LONG).show();
					statusBarNotification = builder.build();
					break;
				// The braces scope this branch's locals so FriendRequestReceived can reuse the
				// same names.
				case MessageReceived: {

					String textPrompt = context.getString(R.string.notification_message_received);

					InboxMessage inboxMsg = InboxMessage.fromNotification(jsonData);
					// fixBodyHtml runs before Html.fromHtml, which turns the body into plain text
					// for the toast and the notification.
					inboxMsg.getLastMessage().fixBodyHtml();

					String bodyString = android.text.Html.fromHtml(inboxMsg.getLastMessage().body).toString();
					UserContact userContact = new UserContact(jsonData.getInt(NotificationConstants.SENDER_ID),
							jsonData.getString(NotificationConstants.SENDER_FIRST_NAME), jsonData.getString(NotificationConstants.SENDER_LAST_NAME));

					// Conversation messages open that conversation with the sender contact; others
					// open the inbox list.
					if (inboxMsg.getType().isConversation()) {
						intent = new Intent(context, ConversationActivity.class);
						intent.putExtra("EXTRA_USER_CONTACT", userContact);
						intent.putExtra(InboxMessage.EXTRA_CONVERSATION_ID, inboxMsg.getConversationId());
					} else {
						intent = new Intent(context, InboxActivity.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					Toast.makeText(context, bodyString, Toast.LENGTH_SHORT).show();

					// Uses the sender's cached portrait, or the bundled portrait drawable on a
					// cache miss, so a large icon is always set.
					Bitmap bmp = BitmapCache.getPortraitCache(context.getApplicationContext()).getBitmap(userContact.getUserId());
					if (bmp == null) {
						bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.portrait);
					}

					Uri ALARM_SOUND = Uri.parse("android.resource://" + CyriRioApplication.getInstance().getPackageName() + "/2131689565");

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, textPrompt, whenTime, true, bodyString, textPrompt);
					// Lights and vibration come from the defaults; the sound is an explicit app
					// resource URI.
					builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
							.setSound(ALARM_SOUND)
							.setLargeIcon(bmp)
							.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();
					break;
				}

				case FriendRequestReceived:
					String textPrompt = context.getString(R.string.friend_request_received);

					InboxMessage inboxMsg = InboxMessage.fromNotification(jsonData);
					inboxMsg.getLastMessage().fixBodyHtml();

					String bodyString = android.text.Html.fromHtml(inboxMsg.getLastMessage().body).toString();
					UserContact userContact = new UserContact(jsonData.getInt(NotificationConstants.SENDER_ID),
							jsonData.getString(NotificationConstants.SENDER_FIRST_NAME), jsonData.getString(NotificationConstants.SENDER_LAST_NAME));

					intent = new Intent(context, FriendsActivity.class);
					// Unlike MessageReceived, this intent also carries NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					Toast.makeText(context, bodyString, Toast.LENGTH_SHORT).show();

					Bitmap bmp = BitmapCache.getPortraitCache(context.getApplicationContext()).getBitmap(userContact.getUserId());
					if (bmp == null) {
						bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.portrait);
					}

					Uri ALARM_SOUND = Uri.parse("android.resource://" + CyriRioApplication.getInstance().getPackageName() + "/2131689565");

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, textPrompt, whenTime, true, bodyString, textPrompt);
					builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
							.setSound(ALARM_SOUND)
							.setLargeIcon(bmp)
							.setContentIntent(pendingIntent);
					statusBarNotification = builder.build();
					break;

				case ContactAccepted:

					title = context.getString(R.string.notification_contact_accepted);
					content = context.getString(R.string.notification_friend_accepted_message);
					String fromName = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " " + jsonData.getString(NotificationConstants.SENDER_LAST_NAME);
					// Fills {friend_name} with the sender's first and last name.
					content = content.replace("{friend_name}", fromName);

					intent = new Intent(context, FriendsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, content, title);
					builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

					statusBarNotification = builder.build();
					break;

				// News posts produce no notification.
				case NewsAdded:
					return null;

				case NewsCommentAdded:

					title = context.getString(R.string.notification_new_comment);

					contentText = jsonData.getString(NotificationConstants.MESSAGE);

					intent = new Intent(context, NewsfeedRedesignActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The tap opens the news feed at the commented item's FEED_ID.
					intent.putExtra("NewsFeedId", jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.FEED_ID));
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, contentText, title);
					builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

					Toast.makeText(context, contentText, Toast.LENGTH_SHORT).show();
					statusBarNotification = builder.build();
					break;

				case ExperienceLevelUp:

					String newLevelName = jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.LEVEL_NAME);

					tickerText = context.getString(R.string.notification_xp_level_up);
					// Fills {level_name} with the new level's name from metadata.
					tickerText = tickerText.replace("{level_name}", newLevelName);

					intent = new Intent(context, ProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText);
					builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

					// The toast shows contentText, which is the payload MESSAGE or "".
					Toast.makeText(context, contentText, Toast.LENGTH_SHORT).show();

					statusBarNotification = builder.build();
					break;

				case AwardEarned:

					tickerText = context.getString(R.string.notification_new_award);

					String senderName = jsonData.getString(NotificationConstants.SENDER_FIRST_NAME) + " "
							+ jsonData.getString(NotificationConstants.SENDER_LAST_NAME);

					UserContact me = UserContact.getCurrent(context);

					metadata = jsonData.getJSONObject(NotificationConstants.METADATA);
					Award award = new Award();
					// The award belongs to the signed-in user and lists them as issuer; the
					// sender's name is used only in the text.
					award.setUserId(GlobalUserService.getInstance().getMe().getUserId());
					award.setJobId(metadata.getInt(NotificationConstants.METADATA_JOB_ID));
					award.setId(metadata.getInt(NotificationConstants.AWARD_ID));
					award.setCategory(metadata.getString(NotificationConstants.CATEGORY));
					award.setTitle(metadata.getString(NotificationConstants.TITLE));
					award.setIconUrl(metadata.getString(NotificationConstants.ICON_URL));
					award.setIssuer(me);

					// Example: award title T and sender S give "T from S".
					contentText = String.format("%s from %s", award.getTitle(), senderName);

					intent = new Intent(context, ProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					// A separate builder with vibration but no sound default; the small icon
					// matches the other branches.
					final NotificationCompat.Builder builder2 = new NotificationCompat
							.Builder(context);
					builder2
							.setTicker(tickerText)
							.setContentTitle(tickerText)
							.setContentText(contentText)
							.setContentIntent(pendingIntent)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.ic_notification_ss);

					// Picasso loads the icon asynchronously. On success, a second notification
					// with the icon is posted through StatusBarNotificationReceiver; a failed load
					// does nothing, leaving only the icon-less version.
					Picasso.with(context).load(award.getIconUrl()).into(new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							builder2.setLargeIcon(bitmap);
							StatusBarNotificationReceiver.displayStatusBarNotification(context, builder2.build());
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
						}
					});

					// Returned right away without the large icon, before the image load finishes.
					statusBarNotification = builder2.build();
					break;

				case CertificationEarned:

					tickerText = context.getString(R.string.notification_new_certification);

					intent = new Intent(context, ProfileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText);
					builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

					Toast.makeText(context, contentText, Toast.LENGTH_SHORT).show();
					statusBarNotification = builder.build();
					break;

				case MissionCreated:
					// METADATA is required here. A mission assigned to another team group returns
					// null; one without an assigned team is always announced.
					JSONObject metadata2 = jsonData.getJSONObject(NotificationConstants.METADATA);
					// skip missions assigned to a team other than the current one
					if (metadata2.has(NotificationConstants.ASSIGNED_TEAM_JOB_GROUP_ID)) {
						if (metadata2.getInt(NotificationConstants.ASSIGNED_TEAM_JOB_GROUP_ID) != PreferencesHelper.getTeamJobGroupId(context)) {
							return null;
						}
					}

					title = context.getString(R.string.notification_mission_created);

					// Reuses the news-feed intent made at the top and only adds SINGLE_TOP to its
					// flags.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, title, title);
					builder.setDefaults(Notification.DEFAULT_LIGHTS)
							.setSound(Uri.parse("android.resource://" + CyriRioApplication.getInstance().getPackageName() + "/2131689563"))
							.setVibrate(new long[]{0, 500})
							.setContentIntent(pendingIntent);

					Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
					// A null status makes showNotificationDialog use the assigned-mission wording.
					showNotificationDialog(context, notification, null);
					statusBarNotification = builder.build();
					break;

				case BulletinPosted:

					title = context.getString(R.string.new_bulletin_posted);

					intent = new Intent(context, BulletinsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, title, whenTime, true, contentText, title);

					builder.setDefaults(Notification.DEFAULT_SOUND).setContentIntent(pendingIntent);

					Toast.makeText(context, contentText, Toast.LENGTH_SHORT).show();
					statusBarNotification = builder.build();
					break;

				case SessionExpired:
					tickerText = "Session expired";

					builder = createNotificationBuilder(context, R.drawable.ic_notification_ss, tickerText, whenTime, true, contentText, tickerText);
					builder.setDefaults(Notification.DEFAULT_SOUND);

					intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(pendingIntent);

					// Background updates stop before the login notification is returned.
					LoginUtils.stopBackgroundUpdates(context);
					statusBarNotification = builder.build();
					break;

				// This type produces no notification.
				case CyririoReceived:
					return null;

				default:
					// Unlisted types post the default builder: fallback ticker, MESSAGE body and
					// news-feed target.
					statusBarNotification = builder.build();
					break;
			}

			return statusBarNotification;
		} catch (JSONException e) {
			// JSON errors from any branch are logged and the method falls through to return null.
			CyririoErrorHelper.logException(e);
		}
		return null;
	}

	/**
	 * Copies changed gate and mission type data into the shared current mission, but only when it
	 * is the mission from the notification. It needs a current mission to exist, since its id is
	 * read without a null check.
	 */
	private static void setMissionData(int missionReceivedId, String mission_gate, int gate, int default_mission_typeID, String default_mission_type) {
		Mission mission = GlobalMissionService.getInstance().getCurrentMission();
		if(mission.getId() == missionReceivedId) {
			// A gate id of 0 means none was sent, so the location id is left alone.
			if (gate != 0) {
				if (mission.getAirportLocation() != null)
					mission.getAirportLocation().setId(gate);
				else
					mission.setAirportLocation(new AirportLocation(gate));
			}
			// The name is applied only when a gate name arrived and a location exists.
			if (!mission_gate.equalsIgnoreCase("-") && mission.getAirportLocation() != null)
				mission.getAirportLocation().setName(mission_gate);
			// Both the id and the name must be present before the mission type is replaced.
			if(default_mission_typeID != 0 && !default_mission_type.equals("-")) {
				mission.setMissionType(new MissionType(default_mission_typeID, default_mission_type));
			}
			// Stored back so screens started afterwards read the updated mission.
			GlobalMissionService.getInstance().setCurrentMission(mission);
		}
	}

	/**
	 * Does nothing while the screen is on, or when the current user sent the change. Otherwise
	 * ForcedNotificationHandler reloads the mission and asks for confirmation. A null status uses
	 * the assigned-mission title with the type name; any other status uses the status-changed
	 * title with the type name and status.
	 */
	private static void showNotificationDialog(Context context, ActivityNotification notification, String status) {
		if (!isScreenOn(context)) {
			try {
				if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(context)) {
					if (status == null)
						ForcedNotificationHandler.getInstance().reloadMissionWithConfirmation(context, notification.jsonData.getInt(NotificationConstants.ENTITY_ID),
								notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID),
								String.format(context.getString(R.string.assigned_mission_title), notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME)),
								context.getString(R.string.assigned_mission_message));
					else
						ForcedNotificationHandler.getInstance().reloadMissionWithConfirmation(context, notification.jsonData.getInt(NotificationConstants.ENTITY_ID),
								notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID),
								String.format(context.getString(R.string.status_changed_mission_title), notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME), status),
								context.getString(R.string.status_changed_mission_message));
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException("JSONException ", e);
				com.cyririo.android.util.Log.e(TAG, "JSONException " + e.toString());
			}
		}
	}

	/**
	 * Common settings shared by most branches. The argument order is ticker, time, auto-cancel,
	 * body, then title, and callers often pass the same string as ticker and title.
	 */
	@SuppressWarnings("deprecation")
	private static NotificationCompat.Builder createNotificationBuilder(Context context, int iconId, String ticker, long when, boolean autoCancel, CharSequence contentText, String contentTitle) {
		// The single-argument NotificationCompat.Builder constructor is deprecated, hence the
		// suppression above.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(iconId)
				.setTicker(ticker)
				.setWhen(when)
				.setAutoCancel(autoCancel)
				.setContentText(contentText)
				.setContentTitle(contentTitle);
		return builder;
	}

	/**
	 * Picks the mission screen after the current status: ACCEPTED opens MissionArrive, ARRIVED
	 * opens MissionTimeActivity, and anything else opens MissionBaseActivity. Comparisons are
	 * case-sensitive, and the caller must make sure a current mission exists.
	 */
	private static Intent getActivityIntent(Context context) {
		Mission m = GlobalMissionService.getInstance().getCurrentMission();
		Intent intent;
		if(m.getStatus().equals(MissionStatus.ACCEPTED)){
			intent = new Intent(context, MissionArrive.class);
		}else if(m.getStatus().equals(MissionStatus.ARRIVED)){
			intent = new Intent(context, MissionTimeActivity.class);
		}else
			intent = new Intent(context, MissionBaseActivity.class);
		return intent;
	}

	/**
	 * PowerManager.isScreenOn is deprecated from API 20; newer devices use isInteractive instead.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			// Api level >= 20
			return pm.isInteractive();
		else
			return pm.isScreenOn();
	}


}
