/*
 * Runs many unrelated app operations, one at a time, on the worker thread of an IntentService.
 * Each incoming intent names its operation in a type extra, and onHandleIntent sends it to one
 * private handler. A handler reads its arguments from the intent, calls singleton service or
 * database classes synchronously, and then reports back in one or more ways: a ResultReceiver
 * carried in the intent, an EventBus post, or a broadcast limited to this package with
 * ACTION_OPERATION_COMPLETE that carries the type, a success flag, a source id and a reason.
 * Callers build the intents with the static createIntent helpers, and each operation must use the
 * same extra keys on both sides. Three fields hold state across intents: handler, created on the
 * main thread and used for every toast; connected, refreshed before every dispatch; and
 * agentCallingToast, which the display and cancel operations share.
 */
package com.cyririo.android.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.AuditDefectsActivity;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.AuditOutput;
import com.cyririo.android.auditor.model.AuditWithExpandedLocationsDto;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.activities.ModifyTeamActivity;
import com.cyririo.android.lead.manageteam.model.AddTeammateServerResult;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.Language;
import com.cyririo.android.login.model.SecurityQuestion;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.missions.model.AirplaneItemLocation;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionVariant;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.missions.model.Scorecard;
import com.cyririo.android.missions.model.StartMissionEvent;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardDetails;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.profile.view.ProfileInfoFragment;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.retrofitservices.CommunicationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.server.AuditService;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.MessageService;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.server.UserTrackingServiceApi;
import com.cyririo.android.server.UserTrackingTask;
import com.cyririo.android.services.events.ItemCountEvent;
import com.cyririo.android.services.events.OperationException;
import com.cyririo.android.talk.fragments.TalkFragment;
import com.cyririo.android.talk.model.NewCallLogEntry;
import com.cyririo.android.talk.views.AgentCallingToast;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BitmapEncoderUtil;
import com.cyririo.android.util.BluetoothUtil;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PendingIdQueue;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.PicassoTools;

import de.greenrobot.event.EventBus;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BackgroundOperationService extends IntentService {
    /**
     * Used both as the log tag and, through the constructor, as the name of the IntentService
     * worker thread.
     */
    private static final String TAG = BackgroundOperationService.class.getName();
    /**
     * Action of every completion broadcast sent by sendOperationCompleteBroadcastIntent and
     * sendOperationBroadcastIntent, so one receiver filter catches all operations.
     */
    public final static String ACTION_OPERATION_COMPLETE = "com.cyririo.android.intent.action.complete";
    /**
     * Key used both ways: callers put the enum under it to choose the handler, and broadcasts and
     * some receiver bundles echo it so a listener shared by several operations can tell them
     * apart.
     */
    public final static String EXTRA_OPERATION_TYPE = "com.cyririo.android.services.operation-type";
    /**
     * Holds the main argument of an operation, and its type changes with the operation: a
     * Parcelable, an int id, a String, a boolean flag, a long time, an int array or a nested
     * Bundle. Each handler reads it with the matching getter.
     */
    public final static String EXTRA_OPERATION_DATA = "com.cyririo.android.services.background.data";
    /**
     * Payload key in receiver bundles and the success flag in broadcasts; getAirlines also puts
     * its exception here on error instead of under EXTRA_REASON.
     */
    public final static String EXTRA_RESULT = "com.cyririo.android.intent.extra.result";
    /**
     * In receiver bundles this usually holds the exception; in broadcasts it holds a message
     * string, which may be empty or null.
     */
    public final static String EXTRA_REASON = "com.cyririo.android.intent.extra.reason";
    /**
     * Broadcast key for the id of the entity the operation acted on; handlers pass 0 or -1 when
     * there is none.
     */
    public final static String EXTRA_SOURCE_ID = "com.cyririo.android.intent.extra.source-id";
    /**
     * Top-level extra holding the caller's ResultReceiver; getMissionVariants instead reads it
     * from the nested operation-data bundle.
     */
    public final static String EXTRA_RECEIVER = "extraResultReceiver";


    /**
     * Codes sent through ResultReceiver.send. They are 1 and 2, not the Activity result codes, so
     * receivers must compare against these constants.
     */
    public final static int RESULT_OK = 1;
    public final static int RESULT_ERROR = 2;

    /**
     * Bound to the main looper because onCreate runs on the main thread. Every toast is posted
     * through it, since the worker thread is not the UI thread.
     */
    private Handler handler;
    /**
     * Boxed flag set at the start of each intent. Only getAirlines, getAirports and getUserJobs
     * read it; other handlers call checkNow themselves at the moment they need it.
     */
    private Boolean connected;

    /**
     * The "calling agent" toast currently on screen. It is set inside a runnable on the main
     * thread and cleared on the worker thread, and a non-null value blocks a second display
     * request.
     */
    private Toast agentCallingToast;

    /**
     * The superclass uses TAG as the name of the worker thread.
     */
    public BackgroundOperationService() {
        super(TAG);
    }

    /**
     * Sent as a Serializable intent extra, which stores enum constants by name. The switch in
     * onHandleIntent has no case for NONE, GetReportedMissionOtherItemPictures, GetAuditById,
     * GetMissionNotes, CreateMissionFromExisting, GoOnline, GoOffline or LateMissionStart, so
     * intents with those types end without any action or reply.
     */
    public enum BackgroundOperationType {
        GetLanguages,
        ChangeLanguage,
        DownloadAirplaneDiagram,
        SubmitMissionOther,
        ReadConversation,
        UpdateAuditOutcome,
        GetUserIsTeamLead,
        SendNewsPost,
        LikeNewsPost,
        DeleteNewsPost,
        SubmitComment,
        DeleteComment,
        LogOut,
        ResolveAddTeammateRequest,
        UpdateMyTeamData,
        GetMissionVariants,
        GetReportedMissionOtherItems,
        GetUserJobs,
        GetReportedMissionOtherItemPictures,
        SetReportedItemApproval,
        GetAirports,
        SetCurrentAirport,
        DeleteMission,
        GetAuditById,
        SetLockPattern,
        GetLastCallAndUpdate,
        GetPhoneForImei,
        GetSelectedSecurityQuestions,
        GetTemporaryResetToken,
        ValidateSecurityAnswer,
        GetPossibleSecurityQuestions,
        UpdateSecurityAnswers,
        CompleteResetPassword,
        CompleteResetPattern,
        ConfirmCredentials,
        DisplayCallingAgentToast,
        CancelCallingAgentToast,
        SendCallNotification,
        DownloadTaskTypes,
        CompleteTask,
        DeleteConversation,
        DeleteMessage,
        DownloadMission,
        ReportNotificationServiceError,
        GetAirlines,
        CreateFlightWithMission,
        GetFavoritesAirlines,
        SetFavoritesAirlines,
        SendMissionNote,
        GetMissionNotes,
        CreateMissionFromExisting,
        MarkNotesRead,
        SubmitAudit,
        LoadUnrecoveredItems,
        GetAirplaneItemLocations,
        StartMission,
        GoOnline,
        GoOffline,
        CompleteMission,
        ConfirmStart,
        GetUpdatedMissionData,
        RecoverItem,
        PauseMission,
        ResumeMission,
        UpdateMissionInDb,
        LateMissionStart,
        UpdateTaskInDb,
        ReportTimeChanged,
        DownloadNotes,
        SwitchTeamMembers,
        CompleteMissionInDb,
        DeleteMissionInDb,
        GetScorecard,
        JoinMission,
        LeaveMission,
        GetTeamMissionMember,
        UpdateMissionMembership,
        UpdateProfilePhoto,
        RemoveAward,
        GetNewAwards,
        GetAwardDetails,
        GetMissionTypes,
        GetNewScorecard,
        GetNotViewedAwards,
        MarkAwardsViewed,
        SaveAwardsToDb,
        ResizePhoto,
        DeleteOldPhotos,
        TrackingTask,
        EnableBluetooth,
        DisableBluetooth,
        MissionOtherClases,
        NONE
    }

    /**
     * Puts params under EXTRA_OPERATION_DATA as one value; a null params leaves that extra out,
     * and handlers then see their getter's default.
     */
    public static Intent createIntent(Context context, BackgroundOperationType type, Parcelable params) {
        Intent intent = new Intent(context, BackgroundOperationService.class);
        intent.putExtra(EXTRA_OPERATION_TYPE, type);
        if (params != null) {
            intent.putExtra(EXTRA_OPERATION_DATA, params);
        }

        return intent;
    }

    /**
     * With useBundle true, each key of params becomes a top-level extra, which is the shape read
     * by handlers that call getIntExtra(Mission.EXTRA_ID) and similar. With false, the Bundle,
     * being Parcelable, is nested whole under EXTRA_OPERATION_DATA, which is the shape
     * getMissionVariants reads with getBundleExtra.
     */
    public static Intent createIntent(Context context, BackgroundOperationType type, Bundle params, boolean useBundle) {
        if (useBundle) {
            Intent intent = new Intent(context, BackgroundOperationService.class);
            intent.putExtra(EXTRA_OPERATION_TYPE, type);
            if (params != null) {
                intent.putExtras(params);
            }

            return intent;
        } else {
            return createIntent(context, type, params);
        }
    }

    /**
     * The cast to Parcelable picks the Parcelable putExtra overload. Because params are merged
     * after the receiver, a params key equal to EXTRA_RECEIVER would replace the receiver.
     */
    public static Intent createIntent(Context context, BackgroundOperationType type, Bundle params, ResultReceiver receiver) {
        Intent intent = new Intent(context, BackgroundOperationService.class);
        intent.putExtra(EXTRA_OPERATION_TYPE, type);
        intent.putExtra(EXTRA_RECEIVER, (Parcelable) receiver);
        if (params != null) {
            intent.putExtras(params);
        }

        return intent;
    }

    /**
     * Writes exactly the extra keys that resolveAddTeammateRequest reads back.
     * AddTeammateServerResult.EXTRA_AFFECTED_USER_ID is not set here, so the id in that handler's
     * broadcast stays -1 unless the caller adds it.
     */
    public static Intent createResolveTeammateRequestIntent(Context context, UserContact newTeammate, int teamId, boolean accepted, int jobId){
        Intent intent = new Intent(context, BackgroundOperationService.class);
        intent.putExtra(EXTRA_OPERATION_TYPE, BackgroundOperationType.ResolveAddTeammateRequest);
        intent.putExtra(AddTeammateServerResult.EXTRA_AGENT, newTeammate);
        intent.putExtra(AddTeammateServerResult.EXTRA_TEAM_ID, teamId);
        intent.putExtra(AddTeammateServerResult.EXTRA_ACCEPT, accepted);
        intent.putExtra("jobId", jobId);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be created here, not on the worker thread, so that posted toasts run on the UI
        // thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        BackgroundOperationType operationType = (intent != null)
                ? (BackgroundOperationType)intent.getSerializableExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE)
                : BackgroundOperationType.NONE;
        // Refreshed before each dispatch so the three handlers that read the field see the network
        // state at the moment their intent started.
        connected = CheckNetworkConnectivity.checkNow(getApplicationContext());

        // There is no default branch; a type without a case ends here with nothing sent to any
        // receiver or broadcast.
        switch (operationType) {
            case LogOut:
                logOut();
                break;

            case GetLanguages:
                getLanguagesFromServer(intent);
                break;

            case ChangeLanguage:
                sendChangeLanguageRequest(intent);
                break;

            case DownloadAirplaneDiagram:
                downloadAirplaneDiagram(intent);
                break;

            case SubmitMissionOther:
                submitMissionOther(intent);
                break;

            case ReadConversation:
                markConversationRead(intent);
                break;

            case DeleteConversation:
                deleteConversation(intent);
                break;

            case DeleteMessage:
                deleteMessage(intent);
                break;

            case UpdateAuditOutcome:
                updateAuditOutcome(intent);
                break;

            case GetUserIsTeamLead:
                getUserIsTeamLead();
                break;

            case SendNewsPost:
                sendNewsPost(intent);
                break;

            case LikeNewsPost:
                likeNewsPost(intent);
                break;

            case DeleteNewsPost:
                deleteNewsPost(intent);
                break;

            case SubmitComment:
                submitComment(intent);
                break;

            case DeleteComment:
                deleteComment(intent);
                break;

            case ResolveAddTeammateRequest:
                resolveAddTeammateRequest(intent);
                break;

            case UpdateMyTeamData:
                updateMyTeamData(intent);
                break;

            case GetMissionVariants:
                getMissionVariants(intent);
                break;

            case GetReportedMissionOtherItems:
                getReportedMissionOtherItems(intent);
                break;

            case GetUserJobs:
                getUserJobs(intent);
                break;

            case SetReportedItemApproval:
                setReportedItemApproval(intent);
                break;

            case GetAirports:
                getAirports(intent);
                break;

            case SetCurrentAirport:
                setCurrentAirport(intent);
                break;

            case DeleteMission:
                deleteMission(intent);
                break;

            case GetLastCallAndUpdate:
                getLastCallAndUpdate(intent);
                break;

            case SetLockPattern:
                setLockPattern(intent);
                break;

            case GetPhoneForImei:
                getPhoneForImei(intent);
                break;

            case GetTemporaryResetToken:
                getTemporaryResetToken(intent);
                break;

            case GetSelectedSecurityQuestions:
                getUserSecurityQuestions(intent);
                break;

            case ValidateSecurityAnswer:
                validateSecurityAnswer(intent);
                break;

            case GetPossibleSecurityQuestions:
                getPossibleSecurityQuestions(intent);
                break;

            case UpdateSecurityAnswers:
                updateSecurityAnswers(intent);
                break;

            case CompleteResetPassword:
                completeResetCredentials(intent);
                break;

            case CompleteResetPattern:
                completeResetPattern(intent);
                break;

            case ConfirmCredentials:
                confirmCredentials(intent);
                break;

            case DisplayCallingAgentToast:
                displayCallingAgentToast(intent);
                break;

            case CancelCallingAgentToast:
                stopDisplayingAgentCallingToast(intent);
                break;

            case SendCallNotification:
                sendCallNotificationRequest(intent);
                break;

            case DownloadTaskTypes:
                downloadTaskTypes(intent);
                break;

            case CompleteTask:
                completeTask(intent);
                break;

            case DownloadMission:
                downloadMission(intent);
                break;

            case ReportNotificationServiceError:
                reportNotificationServiceError(intent);
                break;

            case GetAirlines:
                getAirlines(intent);
                break;

            case CreateFlightWithMission:
                createFlightWithMission(intent);
                break;

            case GetFavoritesAirlines:
                getFavoriteAirlines(intent);
                break;

            case SetFavoritesAirlines:
                setFavoriteAirlines(intent);
                break;

            case SendMissionNote:
                sendNote(intent);
                break;

            case MarkNotesRead:
                markNotesRead(intent);
                break;

            case SubmitAudit:
                submitAudit(intent);
                break;

            case LoadUnrecoveredItems:
                loadUnrecoveredItems(intent);
                break;

            case MissionOtherClases:
                loadMissionOtherClasses(intent);
                break;


            case GetAirplaneItemLocations:
                loadAirplaneItemLocations(intent);
                break;

            case StartMission:
                startMission(intent);
                break;

            case CompleteMission:
                completeMission(intent);
                break;

            case CompleteMissionInDb:
                completeMissionInDb(intent);
                break;


            case ConfirmStart:
                confirmStart(intent);
                break;

            case GetUpdatedMissionData:
                getUpdatedMissionData(intent);
                break;

            case RecoverItem:
                recoverMissionOther(intent);
                break;

            case PauseMission:
                pauseMission(intent);
                break;

            case ResumeMission:
                resumeMission(intent);
                break;

            case UpdateMissionInDb:
                updateCurrentMissionInDb(intent);
                break;

            case UpdateTaskInDb:
                updateTaskInDb(intent);
                break;

            case ReportTimeChanged:
                reportTimeChanged(intent);
                break;

            case DownloadNotes:
                downloadNotes(intent);
                break;

            case SwitchTeamMembers:
                switchTeamMembers(intent);
                break;

            case DeleteMissionInDb:
                deleteMissionInDb(intent);
                break;

            case GetScorecard:
                getScorecard(intent);
                break;

            case JoinMission:
                joinMission(intent);
                break;

            case LeaveMission:
                leaveMission(intent);
                break;

            case GetTeamMissionMember:
                getTeamMissionMember(intent);
                break;

            case UpdateMissionMembership:
                updateTeamMissionMembership(intent);
                break;

            case UpdateProfilePhoto:
                updateProfilePhoto(intent);
                break;

            case RemoveAward:
                removeAward(intent);
                break;

            case GetNewAwards:
                getNewAwards(intent);
                break;

            case GetAwardDetails:
                getAwardDetails(intent);
                break;

            case GetMissionTypes:
                getMissionTypes(intent);
                break;

            case GetNewScorecard:
                getNewScorecard(intent);
                break;

            case GetNotViewedAwards:
                getNotViewedAwards(intent);
                break;

            case MarkAwardsViewed:
                markAwardsViewed(intent);
                break;

            case SaveAwardsToDb:
                saveAwardsToDb(intent);
                break;

            case ResizePhoto:
                resizePhoto(intent);
                break;

            case DeleteOldPhotos:
                deleteOldPhotos(intent);
                break;

            case TrackingTask:
                trackingTask(intent);
                break;

            case EnableBluetooth:
                enableBluetooth(intent);
                break;

            case DisableBluetooth:
                disableBluetooth(intent);
                break;
        }
    }

    /**
     * Ignores the intent and relies only on the Bluetooth helper; no result is reported for either
     * direction.
     */
    private void disableBluetooth(Intent intent) {
        BluetoothUtil.turnOff();
    }

    private void enableBluetooth(Intent intent) {
        BluetoothUtil.turnOn();
    }

    /**
     * Reads the AIRPLANE_MODE_ON setting with a default of 0, so a missing setting counts as off
     * and any non-zero value as on.
     */
    private boolean getAirplaneModeOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(
                    getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        } else {
            return Settings.Global.getInt(
                    getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Hands the parcelled tracking task to the tracking API singleton. Nothing is reported back
     * from here, so the outcome belongs to that API.
     */
    private void trackingTask(Intent intent){
        UserTrackingTask task = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        UserTrackingServiceApi.getInstance().executeInBackground(task);
    }

    /**
     * Joda treats a null end instant as now, so the duration is the span from two days ago to the
     * present, 48 hours. For example, at noon on a Friday the limit is noon on Wednesday, and each
     * of the three caches drops entries older than that span.
     */
    private void deleteOldPhotos(Intent intent){
        DateTime now = new DateTime();
        DateTime limit = now.minusDays(2);
        Duration duration = new Duration(limit, null);
        BitmapCache.getFoundItemsCache(getApplicationContext()).purgeOlderThan(duration);

        BitmapCache.getFoundItemsThumbsCache(getApplicationContext()).purgeOlderThan(duration);

        BitmapCache.getFailedOutcomesCache(getApplicationContext()).purgeOlderThan(duration);
    }

    /**
     * Shrinks the image at the content Uri to at most maxSize (default 1024) and writes it as JPEG
     * at photoQuality (default 100) to path. It then records the rotation angle in the file's EXIF
     * data and posts a ResizeEvent with the file Uri. The pixels are rotated only when the caller
     * sent the "PhotoSize" extra, even if that extra holds the default value.
     */
    private void resizePhoto(Intent intent) {
        Uri current = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        String path = intent.getStringExtra(ProfileInfoFragment.EXTRA_PATH);
        int maxSize = intent.getIntExtra("PhotoSize", 1024);
        int photoQuality = intent.getIntExtra("PhotoQuality", 100);
        try {
            Bitmap bitmap = BitmapEncoderUtil.loadPrescaledBitmap(getApplicationContext(), current, maxSize);
            int angle = BitmapEncoderUtil.getOrientation(this, current);

            boolean success = true;
            if(intent.hasExtra("PhotoSize")) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);

                // Creating the bitmap with the rotation matrix turns the pixels, so for 90 or 270
                // degrees the width and height swap. For example, a 1024x768 source becomes
                // 768x1024.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The stream is closed in finally so the file handle is released even when
                // compress throws.
                FileOutputStream fOut = new FileOutputStream(path);
                try {
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, photoQuality, fOut);
                } finally {
                    fOut.close();
                }
            } else {
                FileOutputStream fOut = new FileOutputStream(path);
                try {
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, photoQuality, fOut);
                } finally {
                    fOut.close();
                }
            }

            // Runs after the JPEG is written, because ExifInterface edits the file already on
            // disk. Angles 90, 180 and 270 map to the matching EXIF constants; 0 or any other
            // value keeps ORIENTATION_NORMAL.
            ExifInterface exif = new ExifInterface(path);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            switch(angle) {
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();

            // When compress returns false, the file and EXIF were still touched but no event is
            // posted, so the subscriber hears nothing in that case.
            if(success) {
                Uri uri = Uri.fromFile(new File(path));
                ProfileInfoFragment.ResizeEvent event = new ProfileInfoFragment.ResizeEvent(uri);
                EventBus.getDefault().post(event);
            }
        } catch(FileNotFoundException e) {
            ProfileInfoFragment.ResizeEvent.Exception exception = new ProfileInfoFragment.ResizeEvent.Exception("Couldn't save bitmap to file", "couldntCreateFile");
            EventBus.getDefault().post(exception);
        } catch(IOException e) {
            ProfileInfoFragment.ResizeEvent.Exception exception = new ProfileInfoFragment.ResizeEvent.Exception("Couldn't load bitmap from file", e);
            EventBus.getDefault().post(exception);
        }
    }

    /**
     * Writes the parcelled award list to the local database. A SQL failure is only logged, and no
     * receiver, event or broadcast reports either outcome.
     */
    private void saveAwardsToDb(Intent intent) {
        ArrayList<Award> awards = intent.getParcelableArrayListExtra(Award.EXTRA_LIST);
        try {
            ProfileService.getInstance().saveAwardsInDb(awards);
        } catch (SqlRequestException e) {
            CyririoErrorHelper.logMessage("SQL Error " + e.getMessage());
        }
    }

    /**
     * Runs only for a positive user id; jobId is passed on even when it is the -1 default. A SQL
     * failure is ignored, so callers cannot tell whether the viewed flags changed.
     */
    private void markAwardsViewed(Intent intent) {
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);
        if (userId > 0) {
            try {
                ProfileService.getInstance().markAwardsViewed(userId, jobId);
            } catch (SqlRequestException e) {
            }
        }
    }

    /**
     * Sends the unviewed-award count twice: to the receiver under EXTRA_RESULT, and as an
     * ItemCountEvent tagged with this operation type for EventBus subscribers. With a non-positive
     * user id, neither is sent.
     */
    private void getNotViewedAwards(Intent intent) {
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            // A ResultReceiver built without a subclass does nothing in onReceiveResult, so this
            // placeholder lets the send calls below run without null checks when the caller passed
            // no receiver.
            receiver = new ResultReceiver(new Handler());
        }

        if (userId > 0) {
            try {
                int count = ProfileService.getInstance().getNotViewedAwardsCount(userId, jobId);
                receiver.send(RESULT_OK, new BundleBuilder()
                                .putInt(EXTRA_RESULT, count)
                                .build()
                );
                ItemCountEvent event = new ItemCountEvent(count, BackgroundOperationType.GetNotViewedAwards);
                EventBus.getDefault().post(event);
            } catch (SqlRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
                // The raw exception is also posted, so EventBus subscribers see failures as well
                // as successes.
                EventBus.getDefault().post(e);
            }

        }
    }

    /**
     * Reports only through EventBus: the scorecard on success, or a NewScorecard.Exception on a
     * failed request or on non-positive ids. The from-SAS flag defaults to true when the extra is
     * absent.
     */
    private void getNewScorecard(Intent intent) {
            int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
            int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
            boolean fromShas = intent.getBooleanExtra(NewScorecard.EXTRA_FROM_SAS, true);
            if (teamMissionId > 0 && userId > 0) {
                try {
                    NewScorecard scorecard = MissionService.getInstance().getNewScorecard(teamMissionId, userId, fromShas);
                    EventBus.getDefault().post(scorecard);
                } catch (AsyncRequestException e) {
                    NewScorecard.Exception exception = new NewScorecard.Exception(e);
                    EventBus.getDefault().post(exception);
                }
            } else {
                NewScorecard.Exception exception = new NewScorecard.Exception(new AsyncRequestException(new ApplicationException("Invalid parameters for get scorecard")));
                EventBus.getDefault().post(exception);
            }
    }

    /**
     * Fetches mission types from the server with the stored token and returns the list under
     * EXTRA_RESULT, or the request exception under EXTRA_REASON.
     */
    private void getMissionTypes(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        try {
            String token = PreferencesHelper.getToken(getApplicationContext());
            ArrayList<MissionType> list = ConfigurationService.getInstance().getMissionTypes(token);

            receiver.send(RESULT_OK, new BundleBuilder()
                    .putParcelableArrayList(EXTRA_RESULT, list)
                    .build()
            );
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                    .putSerializable(EXTRA_REASON, e)
                    .build()
            );
        }
    }

    /**
     * When online, a cached copy from the database is posted first (if one exists), then the
     * server copy is fetched and posted as well, so subscribers can get two AwardDetails events:
     * cached, then fresh. Offline, only the database copy is used. Comments are sorted in reverse
     * natural order on every path, and a missing result is posted as AwardDetails.getEmpty() so
     * subscribers always receive an object.
     */
    private void getAwardDetails(Intent intent) {
        int awardId = intent.getIntExtra(Award.EXTRA_ID, -1);
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);
        String refCode = intent.getStringExtra(Award.EXTRA_REF_CODE);

        try {
            AwardDetails details = null;
            if (CheckNetworkConnectivity.checkNow(getApplicationContext())) {
                details = ProfileService.getInstance().getAwardDetailsFromDb(awardId);

                if(details != null) {
                    Collections.sort(details.getAwardComments(), Collections.reverseOrder());
                    EventBus.getDefault().post(details);
                }
                details = ProfileService.getInstance().getAwardDetails(userId, jobId, awardId, refCode);
                Collections.sort(details.getAwardComments(), Collections.reverseOrder());
            } else {
                details = ProfileService.getInstance().getAwardDetailsFromDb(awardId);
                if (details != null) {
                    Collections.sort(details.getAwardComments(), Collections.reverseOrder());
                }
            }

            if (details != null) {
                EventBus.getDefault().post(details);
            } else {
                EventBus.getDefault().post(AwardDetails.getEmpty());
            }
        } catch (AsyncRequestException e) {
            e.printStackTrace();
            EventBus.getDefault().post(e);
        }
    }

    /**
     * The two filter extras are enum ordinals, defaulting to 0; a value outside
     * Award.FilterValue's range throws before any request is made. The service call asks for up to
     * 100 awards and may also set the viewed or notified flags when the matching booleans are
     * true.
     */
    private void getNewAwards(Intent intent) {
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);

        Award.FilterValue viewedFilter = Award.FilterValue.values()[intent.getIntExtra(Award.EXTRA_FILTER_VIEWED, 0)];
        Award.FilterValue notifiedFilter = Award.FilterValue.values()[intent.getIntExtra(Award.EXTRA_FILTER_NOTIFIED, 0)];
        boolean setViewed = intent.getBooleanExtra(Award.EXTRA_SET_VIEWED, false);
        boolean setNotified = intent.getBooleanExtra(Award.EXTRA_SET_NOTIFIED, false);

        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        try {
            ArrayList<Award> awards = (ArrayList) ProfileService.getInstance().getAwards(userId, jobId, 100, viewedFilter, notifiedFilter, setViewed, setNotified);
            receiver.send(RESULT_OK, new BundleBuilder()
                            .putParcelableArrayList(EXTRA_RESULT, awards)
                            .build()
            );
        } catch (AsyncRequestException e) {
            // On failure the broadcast uses jobId as its source id, and the exception also goes to
            // the receiver.
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetNewAwards, jobId, e.getMessage());
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }

    /**
     * Removes the award named by refCode for the stored user and the given user-job id. On success
     * the receiver gets the refCode back so the caller can drop that row.
     */
    private void removeAward(Intent intent) {
        String refCode = intent.getStringExtra(Award.EXTRA_REF_CODE);
        int userJobId = intent.getIntExtra(UserJob.EXTRA_JOB, -1);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (userJobId > 0) {
            try {
                ServiceResult serverResult = ProfileService.getInstance().removeAward(PreferencesHelper.getUserId(getApplicationContext()), userJobId, refCode);
                if (serverResult.isSuccess()) {
                    receiver.send(RESULT_OK, new BundleBuilder()
                                    .putString(Award.EXTRA_REF_CODE, refCode)
                                    .build()
                    );
                } else {
                    // A server-side refusal is not an exception, so it is wrapped in an
                    // AsyncRequestException with code 500 and the server message in each text
                    // field. This gives receivers one error shape for both kinds of failure.
                    receiver.send(RESULT_ERROR, new BundleBuilder()
                                    .putSerializable(EXTRA_REASON, new AsyncRequestException(500,
                                            serverResult.getMessage(), serverResult.getMessage(), serverResult.getMessage(), null))
                                    .build()
                    );
                }
            } catch (AsyncRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
            }
        } else {
            // A non-positive user-job id is rejected here without contacting the server.
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, new AsyncRequestException(new ApplicationException("Invalid award")))
                            .build()
            );
        }
    }

    /**
     * Loads the new photo from a file path if one is given, otherwise from the content Uri,
     * scaling it down to a 300 bound. It crops the photo to a square, writes it to the temporary
     * JPEG, and uploads that file. The UploadEvent is posted whether or not the server accepted
     * it; subscribers check the ServiceResult inside.
     */
    private void updateProfilePhoto(Intent intent) {
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        String filePath = intent.getStringExtra(ProfileActivity.EXTRA_PATH);

        ParcelFileDescriptor pfd = null;

        try {
            Bitmap bitmap = null;
            if(filePath != null) {
                bitmap = BitmapEncoderUtil.loadPrescaledBitmap(new File(filePath), 300);
            } else {
                Uri imageUri = intent.getParcelableExtra(ProfileActivity.EXTRA_URI);
                // Opened in read mode and closed in the finally block, since the decoder only
                // borrows the raw file descriptor.
                pfd = getContentResolver().openFileDescriptor(imageUri, "r");
                bitmap = BitmapEncoderUtil.loadPrescaledBitmap(pfd.getFileDescriptor(), 300);
            }
            Bitmap cropedBitmap = BitmapEncoderUtil.cropBitmapSquare(bitmap);
            BitmapEncoderUtil.saveBitmapToTempFile(cropedBitmap, Bitmap.CompressFormat.JPEG);


            ServiceResult result = ProfileService.getInstance().updateProfilePhoto(userId, new File(BitmapEncoderUtil.getTempImagePath(Bitmap.CompressFormat.JPEG)));

            // On success the server message is the new photo key. It is saved to preferences and
            // to the in-memory user, and the cropped bitmap replaces Picasso's cached image for
            // that key, so views show the new photo without downloading it again.
            if (result.isSuccess()) {
                String amazonPhoto = result.getMessage();
                PreferencesHelper.setAmazonPhoto(this, amazonPhoto);
                GlobalUserService.getInstance().getMe().setAmazonPhoto(amazonPhoto);
                PicassoTools.updateBitmap(BitmapCache.getPicassoInstance(getApplicationContext()), BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getApplicationContext()), amazonPhoto), cropedBitmap);
            }

            ProfileInfoFragment.UploadEvent event = new ProfileInfoFragment.UploadEvent(result);
            EventBus.getDefault().post(event);
        } catch (AsyncRequestException e) {
            ProfileInfoFragment.UploadEvent.Exception ex = new ProfileInfoFragment.UploadEvent.Exception(e);
            EventBus.getDefault().post(ex);
        } catch (FileNotFoundException e) {
            ProfileInfoFragment.UploadEvent.Exception ex = new ProfileInfoFragment.UploadEvent.Exception(e);
            EventBus.getDefault().post(ex);
        } catch (IOException e) {
            ProfileInfoFragment.UploadEvent.Exception ex = new ProfileInfoFragment.UploadEvent.Exception(e);
            EventBus.getDefault().post(ex);
        } finally {
            // Runs on every path, including exceptions; a failure while closing is ignored because
            // the upload outcome has already been reported.
            if(pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException e) {
                }
                pfd = null;
            }
        }
    }

    /**
     * Sends the in-memory current mission's membership to the server. With no current mission it
     * returns with no broadcast at all.
     */
    private void updateTeamMissionMembership(Intent intent) {
        Mission mission = GlobalMissionService.getInstance().getCurrentMission();
        if (mission == null) {
            return;
        }

        try {
            MissionService.getInstance().updateMissionMembership(mission);

            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.UpdateMissionMembership, mission.getId(), "");
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateMissionMembership, mission.getId(), e.getMessage());
        }
    }

    /**
     * Fetches one team member by mission and member ids. The member is added to the current
     * mission only while that mission is not finished, but the success broadcast is sent either
     * way, carrying the member's id.
     */
    private void getTeamMissionMember(Intent intent) {
        try {
            int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
            int teamMissionMemberId = intent.getIntExtra(TeamMissionMember.EXTRA_ID, -1);
            TeamMissionMember member = MissionService.getInstance().getTeamMissionMember(teamMissionId, teamMissionMemberId);

            if (!GlobalMissionService.getInstance().isFinished()) {
                GlobalMissionService.getInstance().getCurrentMission().addTeamMember(member);
            }

            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetTeamMissionMember, member.getId(), "");
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTeamMissionMember, 0, e.getMessage());
        }
    }

    /**
     * Queues the leave request, then updates the in-memory current mission to Left and not
     * assigned, sets the active mission id preference to 0, and saves the membership. The receiver
     * gets RESULT_OK with a null bundle. A non-positive id does nothing and sends nothing.
     */
    private void leaveMission(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        if (teamMissionId > 0) {
            try {
                MissionService.getInstance().addLeaveMissionToQueue(teamMissionId);
                Mission current = GlobalMissionService.getInstance().getCurrentMission();
                current.setMembershipStatus(Mission.MembershipStatus.Left);
                current.setAssignedToMe(false);
                PreferencesHelper.setActiveMissionId(getApplicationContext(), 0);
                MissionService.getInstance().updateMissionMembership(current);
                receiver.send(RESULT_OK, null);
            } catch (AsyncRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
            }
        }
    }

    /**
     * EXTRA_OPERATION_DATA is a boolean here. When true, the join is sent to the server
     * immediately, stamped with the current time in GMT, and the result goes to both the receiver
     * and the broadcast. When false, the join is only queued and just the broadcast reports the
     * result.
     */
    private void joinMission(Intent intent) {
        boolean joinNow = intent.getBooleanExtra(EXTRA_OPERATION_DATA, false);
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        int airportLocationId = intent.getIntExtra(AirportLocation.EXTRA_ID, -1);
        int missionArriveSource = intent.getIntExtra(Mission.EXTRA_ARRIVE_SOURCE, -1);
        String airportLocationScanned = intent.getStringExtra(AirportLocation.EXTRA_SCANNED_ID);

        if (joinNow) {
            ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
            try {
                MissionService.getInstance().joinMission(userId, teamMissionId, JsonDateHelper.parseDateToGMT(new Date()), missionArriveSource, airportLocationScanned);
                receiver.send(RESULT_OK, new BundleBuilder()
                                .putInt(Mission.EXTRA_ID, teamMissionId)
                                .build()
                );
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.JoinMission, teamMissionId, "");
            } catch (AsyncRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.JoinMission, teamMissionId, e.getMessage());
            }
        } else {
            try {
                // The queued path takes no timestamp argument, unlike the immediate join above.
                MissionService.getInstance().addJoinMissionToQueue(userId, teamMissionId, missionArriveSource, airportLocationScanned);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.JoinMission, teamMissionId, "");
            } catch (AsyncRequestException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.JoinMission, teamMissionId, e.getMessage());
            }
        }
    }

    /**
     * When online, a scorecard cached in the database is sent first with RESULT_OK if present. The
     * server scorecard is then fetched and sent with RESULT_OK as well, so the receiver must
     * handle two successes in a row. Offline, the server fetch is still attempted.
     */
    private void getScorecard(Intent intent) {
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        try {
            if (CheckNetworkConnectivity.checkNow(getApplicationContext())) {
                Scorecard scorecard = MissionService.getInstance().getScorecardFromDb(teamMissionId);
                if (scorecard != null) {
                    receiver.send(RESULT_OK, new BundleBuilder()
                                    .putParcelable(EXTRA_RESULT, scorecard)
                                    .build()
                    );
                }
            }
            Scorecard scorecard = MissionService.getInstance().getScorecard(teamMissionId, userId);
            receiver.send(RESULT_OK, new BundleBuilder()
                            .putParcelable(EXTRA_RESULT, scorecard)
                            .build()
            );
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetScorecard, teamMissionId, "");
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetScorecard, teamMissionId, e.getMessage());
        }
    }

    /**
     * Deletes the local mission rows for a positive id, logs how many were removed, and broadcasts
     * the outcome; a non-positive id does nothing.
     */
    private void deleteMissionInDb(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        if (teamMissionId > 0) {
            try {
                int deletedRecords = MissionService.getInstance().deleteMissionInDb(teamMissionId);
                Log.d(TAG, "Deleted local missions: " + deletedRecords);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DeleteMissionInDb, teamMissionId, "");
            } catch (AsyncRequestException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMissionInDb, teamMissionId, e.getMessage());
            }
        }
    }

    /**
     * Unlike most handlers, the id defaults to 0 and is not checked. The end time string is passed
     * through as given.
     */
    private void completeMissionInDb(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, 0);
        String endTime = intent.getStringExtra(EXTRA_OPERATION_DATA);
        try {
            MissionService.getInstance().completeMissionInDb(teamMissionId, endTime);
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.CompleteMissionInDb, teamMissionId, "");
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.CompleteMissionInDb, teamMissionId, e.getMessage());
        }
    }

    /**
     * Any zero id is rejected with source id -1. On success nothing is broadcast; only a database
     * failure is reported, with the mission id.
     */
    private void switchTeamMembers(Intent intent) {
        int teamMemberId1 = intent.getIntExtra(ModifyTeamActivity.EXTRA_TEAM_MEMBER_ID_1, 0);
        int teamMemberId2 = intent.getIntExtra(ModifyTeamActivity.EXTRA_TEAM_MEMBER_ID_2, 0);
        int missionId = intent.getIntExtra(Mission.EXTRA_ID, 0);
        if (teamMemberId1 == 0 || teamMemberId2 == 0 || missionId == 0) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SwitchTeamMembers, -1, "Invalid user ids");
            return;
        }

        try {
            MissionService.getInstance().switchTeamMembersAssignmentsInDb(teamMemberId1, teamMemberId2, missionId);
        } catch (SqlRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SwitchTeamMembers, missionId, e.getMessage());
        }
    }

    /**
     * The fetched notes are not used here; the call is made for its effect, and only a broadcast
     * with source id 0 reports the outcome.
     */
    private void downloadNotes(Intent intent) {
        int missionId = intent.getIntExtra(Mission.EXTRA_ID, 0);
        try {
            MissionService.getInstance().getNotes(missionId, 1, 20, false);
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DownloadNotes, 0, "");
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadNotes, 0, e.getMessage());
        } catch (ApplicationException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadNotes, 0, e.getMessage());
        }

    }

    /**
     * Long.MIN_VALUE marks a missing extra, because any real time value differs from it. The
     * millisecond value is divided by 1000 and cast to int, so 90_500 ms becomes 90 s with the
     * remainder dropped.
     */
    private void reportTimeChanged(Intent intent) {
        long dateToParse = intent.getLongExtra(EXTRA_OPERATION_DATA, Long.MIN_VALUE);
        Mission current = GlobalMissionService.getInstance().getCurrentMission();
        if (dateToParse == Long.MIN_VALUE || current == null) {
            // A missing time and a missing current mission share the "NoMission" reason.
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ReportTimeChanged, 0, "NoMission");
            return;
        }

        try {
            MissionService.getInstance().addReportTimeChangedToQueue(current.getId(), (int) (dateToParse / 1000), JsonDateHelper.parseDateToGMT(new Date()));
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.ReportTimeChanged, current.getId(), "");
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ReportTimeChanged, current.getId(), e.getMessage());
        }
    }

    /**
     * Changes the in-memory current mission before checking anything: the airport id comes from
     * the account's airport when one is set, and the mission is marked as assigned to this user.
     * The database write happens only when the requested id equals the current mission's id, so
     * with the -1 default only the in-memory changes apply.
     */
    private void updateCurrentMissionInDb(Intent intent) {
        int missionToTest = intent.getIntExtra(Mission.EXTRA_ID, -1);
        Mission current = GlobalMissionService.getInstance().getCurrentMission();
        if (current == null) {
            return;
        }
        Airport airport = UserAccountInfo.getInstance().getAirport();
        if(airport != null) {
            current.setAirportId(airport.getId());
        }

        current.setAssignedToMe(true);
        try {
            CurrentMission currentMission = new CurrentMission();
            currentMission.set(current);
            if (missionToTest == current.getId()) {
                MissionDatabaseAccess.getInstance().updateMissionInDb(currentMission);
            }
        } catch (AsyncRequestException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a parcelled task to the local task table; a missing task is ignored and nothing is
     * reported.
     */
    private void updateTaskInDb(Intent intent) {
        UserTask task = intent.getParcelableExtra(UserTask.EXTRA_TASK);
        if (task != null) {
            TasksDatabaseAccess.getInstance().saveTaskInDb(task);
        }
    }

    /**
     * Queues the pause with its time and pause sync id instead of calling the server directly. The
     * success bundle carries the operation type so a receiver shared with resumeMission can tell
     * the two apart.
     */
    private void pauseMission(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        String pauseTime = intent.getStringExtra(EXTRA_OPERATION_DATA);
        String pauseSyncId = intent.getStringExtra(Mission.EXTRA_PAUSE_SYNC_ID);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }
        try {
            Log.d(TAG, "added pause mission to queue");
            MissionService.getInstance().addPauseMissionToQueue(teamMissionId, pauseTime, pauseSyncId);
            receiver.send(RESULT_OK, new BundleBuilder()
                            .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.PauseMission)
                            .build()
            );
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }

    /**
     * Mirrors pauseMission and reads the same pause sync id extra, so a resume is queued under the
     * same id as its pause.
     */
    private void resumeMission(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        String resumeTime = intent.getStringExtra(EXTRA_OPERATION_DATA);

        String pauseSyncId = intent.getStringExtra(Mission.EXTRA_PAUSE_SYNC_ID);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }
        try {
            Log.d(TAG, "added resume mission to queue");
            MissionService.getInstance().addResumeMissionToQueue(teamMissionId, resumeTime, pauseSyncId);
            receiver.send(RESULT_OK, new BundleBuilder()
                            .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.ResumeMission)
                            .build()
            );
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }

    /**
     * Queues the start confirmation when both ids are positive. On success nothing is sent to the
     * receiver or broadcast. A queue failure broadcasts the exception's error code, not its
     * message, and bad ids are only broadcast.
     */
    private void confirmStart(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);

        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        if (teamMissionId > 0 && jobId > 0) {
            try {
                MissionService.getInstance().addConfirmMissionStartToQueue(teamMissionId, jobId);
            } catch (AsyncRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ConfirmStart, teamMissionId, e.getErrorCode());
            }
        } else {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ConfirmStart, teamMissionId, "Invalid mission or job id");
        }
    }

    /**
     * Queues the completion event with its checklist answers, then marks the mission complete in
     * the local database. The database step runs only after the queue call succeeds, so a failure
     * leaves the local mission open.
     */
    private void completeMission(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        String endTime = intent.getStringExtra(Mission.EXTRA_DATE);

        final boolean needsCleaning = intent.getBooleanExtra(Mission.EXTRA_CLEANING, false);
        final String additionalNote = intent.getStringExtra(Mission.EXTRA_CLEANING_REASON);

        int scanSource = intent.getIntExtra(Mission.EXTRA_SCAN_SOURCE, -1);

        // Each checklist answer is a three-state Boolean: null when the extra is absent, otherwise
        // its value. This lets the queued event tell "not asked" from "false". The
        // "AllTrayTablesCleaned" and "TrayTablesCleaned" keys feed the two tray-table variables.
        Boolean allTrayTablesClosedAndBagsStored = intent.hasExtra("AllTrayTablesCleaned") ? intent.getBooleanExtra("AllTrayTablesCleaned", false) : null;
        Boolean allTrayTablesAreClosedAndBagsAreStored = intent.hasExtra("TrayTablesCleaned") ? intent.getBooleanExtra("TrayTablesCleaned", false) : null;
        Boolean allSecurityChecksPerformedByLead = intent.hasExtra("AllSecurityChecksPerformedByLead") ? intent.getBooleanExtra("AllSecurityChecksPerformedByLead", false) : null;

        Boolean isSafetyCardPlacedCorrect = intent.hasExtra("IsSafetyCardPlacedCorrect") ? intent.getBooleanExtra("IsSafetyCardPlacedCorrect", false) : null;
        String safetyCardComment = intent.hasExtra("SafetyCardComment") ? intent.getStringExtra("SafetyCardComment") : null;

        // Malformed answer JSON is logged and then treated as absent (null), so completion is not
        // blocked by it.
        JSONArray questionAnswers = null;
        if (intent.hasExtra("QuestionAnswersGsonString")) {
            String questionAnswersStr = intent.getStringExtra("QuestionAnswersGsonString");
            try {
                questionAnswers = new JSONArray(questionAnswersStr);
            } catch (JSONException e) {
                e.printStackTrace();
                CyririoErrorHelper.logException(e);
            }
        }

        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            MissionService.getInstance().addCompleteMissionEventToQueue(teamMissionId, endTime, needsCleaning, additionalNote, scanSource, allTrayTablesClosedAndBagsStored, allTrayTablesAreClosedAndBagsAreStored, allSecurityChecksPerformedByLead, isSafetyCardPlacedCorrect, safetyCardComment,
                    questionAnswers);
            MissionService.getInstance().completeMissionInDb(teamMissionId, endTime);

            receiver.send(RESULT_OK, new Bundle());
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.CompleteMission, teamMissionId, "");
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.CompleteMission, teamMissionId, e.getMessage());
        }
    }

    /**
     * Queues the start event, then marks tasks as started on the in-memory current mission. If the
     * mission allows tasks in any order, every task of every member is started with the mission's
     * allotted time; otherwise only each member's first task is started. Members are then saved
     * and a StartMissionEvent is posted; a queue failure posts an OperationException instead.
     */
    private void startMission(Intent intent) {
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        String startTime = intent.getStringExtra(EXTRA_OPERATION_DATA);
        int scanSource = intent.getIntExtra(Mission.EXTRA_SCAN_SOURCE, -1);

        try {
            MissionService.getInstance().addStartMissionToQueue(teamMissionId, startTime, scanSource);

            HashMap<Integer, TeamMissionMember> members = GlobalMissionService.getInstance().getCurrentMission().getTeamMembers();
            for (TeamMissionMember member : members.values()) {
                if (GlobalMissionService.getInstance().getCurrentMission().allowCompleteTaskNonSequential()) {
                    for (UserTask task : member.getTasks()) {
                        task.setNonSequentialTaskAsStarted(startTime, GlobalMissionService.getInstance().getCurrentMission().getAllottedTime());
                    }
                } else {
                    // Members with a null or empty task list are skipped only on the sequential
                    // path, where get(0) would otherwise fail.
                    if (member.getTasks() == null || member.getTasks().isEmpty()) {
                        continue;
                    }
                    member.getTasks().get(0).setSequentialTaskAsStarted(startTime);
                }
            }

            // Saves the whole member map after all tasks are updated, so the database matches the
            // in-memory start state.
            MissionDatabaseAccess.getInstance().saveTeamMissionMembersToDb(members);

            StartMissionEvent event = new StartMissionEvent(true, startTime);
            EventBus.getDefault().post(event);
        } catch (AsyncRequestException e) {
            CyririoErrorHelper.logException(e);
            OperationException exception = new OperationException(BackgroundOperationType.StartMission, e);
            EventBus.getDefault().post(exception);
        }
    }

    /**
     * EXTRA_OPERATION_DATA carries a fallback airplane id. When a positive mission id is given and
     * that mission is in the database, its airplane id replaces the fallback. Every reply bundle
     * carries the operation type, and a non-positive final id returns an error without a server
     * call.
     */
    private void loadAirplaneItemLocations(Intent intent) {
        int airplaneConfigurationId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);

        int missionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        if (missionId > 0) {
            try {
                Mission mission = MissionService.getInstance().loadMissionSummaryFromDb(missionId);
                if (mission != null) {
                    // The airplane configuration's tail number is used when present; otherwise the
                    // flight's tail number is used.
                    airplaneConfigurationId = mission.getAirplaneConfiguration() != null
                            ? mission.getAirplaneConfiguration().getTailNumber().getAirplaneId()
                            : mission.getFlight().getAirplaneTailNumber().getAirplaneId();
                }
            } catch (AsyncRequestException e) {
                e.printStackTrace();
            }
        }

        if (airplaneConfigurationId > 0) {
            try {
                ArrayList<AirplaneItemLocation> locations = ConfigurationService.getInstance().getAirplaneItemLocationsSync(airplaneConfigurationId);
                receiver.send(RESULT_OK, new BundleBuilder()
                                .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.GetAirplaneItemLocations)
                                .putParcelableArrayList(EXTRA_RESULT, locations)
                                .build()
                );
            } catch (AsyncRequestException e) {
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.GetAirplaneItemLocations)
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
            }
        } else {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.GetAirplaneItemLocations)
                            .putSerializable(EXTRA_REASON, new AsyncRequestException(new ApplicationException("Invalide airplane id")))
                            .build()
            );
        }
    }

    /**
     * Returns the mission-other classes from the configuration service, tagging both the success
     * and the error bundle with this operation type.
     */
    private void loadMissionOtherClasses(Intent intent){
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }
        try {
            ArrayList<MissionOtherClass> classes = ConfigurationService.getInstance().getMissionOtherClassesSync();
            receiver.send(RESULT_OK, new BundleBuilder()
                            .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.MissionOtherClases)
                            .putParcelableArrayList(EXTRA_RESULT, classes)
                            .build()
            );
        } catch (AsyncRequestException e) {
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_OPERATION_TYPE, BackgroundOperationType.MissionOtherClases)
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }

    /**
     * When online, it asks the server for unrecovered items changed since the last refresh time,
     * for the current job and the account's airport. It posts the first item as a ReportedEvent
     * and resets the refresh date. Offline, it reads them from the database. Either list is
     * returned to the receiver under EXTRA_RESULT.
     */
    private void loadUnrecoveredItems(Intent intent) {
        DateTime lastRefresh = PreferencesHelper.getLastUnrecoveredItemsRefresh(getApplicationContext());
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        ArrayList<MissionOtherItem> result = null;

        try {
            if (CheckNetworkConnectivity.checkNow(getApplicationContext())) {
                result = (ArrayList) MissionService.getInstance().loadUnrecoveredItems(
                        PreferencesHelper.getCurrentJobId(getApplicationContext()),
                        lastRefresh,
                        PreferencesHelper.getUserAccountInfo(getApplicationContext()).getAirport().getId()
                );

                // Only the first item in the returned list is posted, and only when the list is
                // not empty.
                if (result.size() > 0) {
                    MissionOtherItem.ReportedEvent event = new MissionOtherItem.ReportedEvent(getApplicationContext(), result.get(0));
                    EventBus.getDefault().post(event);
                }

                GlobalMissionService.getInstance().resetLastMissionOtherRefreshDate();
            } else {
                // The 0 argument is passed as given to the database query.
                result = (ArrayList) MissionService.getInstance().loadUnrecoveredMissionOtherItemsFromDb(0);
            }

            receiver.send(RESULT_OK, new BundleBuilder()
                            .putParcelableArrayList(EXTRA_RESULT, result)
                            .build()
            );
        } catch (AsyncRequestException e) {
            e.printStackTrace();
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }


    /**
     * The audit arrives as a JSON string in EXTRA_OPERATION_DATA. On success, the temporary
     * outcome files are deleted and a toast is shown, but the receiver is not called and nothing
     * is broadcast. Both failure kinds broadcast, notify the receiver when one was given, and show
     * an error toast.
     */
    private void submitAudit(final Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        Bundle bundle = new Bundle();

        try {
            String auditDto = intent.getStringExtra(EXTRA_OPERATION_DATA);
            JSONObject audit = new JSONObject(auditDto);
            AuditService.getInstance().submitAudit(PreferencesHelper.getToken(getApplicationContext()), audit);

            File cacheDirectory = new File(BitmapCache.getAppCacheDirectory(this), "tempOutcomes/");
            // The directory check comes first so that list() is called on a real directory.
            // File.delete removes files and empty folders only, so non-empty subfolders stay.
            if (cacheDirectory.isDirectory()) {
                String[] children = cacheDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    new File(cacheDirectory, children[i]).delete();
                }
            }

            displayToastOnUiThread(getString(R.string.audit_submitted_message));
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitAudit, 0, e.getMessage());
            if (receiver != null) {
                bundle.putSerializable(EXTRA_REASON, e);
                receiver.send(RESULT_ERROR, bundle);
            }
            CyririoErrorHelper.ErrorMessage message = CyririoErrorHelper.getErrorMessage(getApplicationContext(), e);
            displayErrorToastOnUiThread(message);
        } catch (JSONException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitAudit, 0, e.getMessage());
            if (receiver != null) {
                // The JSON parse error is wrapped in AsyncRequestException so receivers and the
                // error-message helper see one exception type.
                bundle.putSerializable(EXTRA_REASON, new AsyncRequestException(e));
                receiver.send(RESULT_ERROR, bundle);
            }
            CyririoErrorHelper.ErrorMessage message = CyririoErrorHelper.getErrorMessage(getApplicationContext(), new AsyncRequestException(e));
            displayErrorToastOnUiThread(message);
        }
    }

    /**
     * For a positive mission id, marks the notes read on the server, then sets the stored
     * unread-note count to 0 so badges clear without another fetch.
     */
    private void markNotesRead(Intent intent) {
        int missionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        int maxId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);

        if (missionId > 0) {
            try {
                MissionService.getInstance().markNotesRead(missionId);
                PreferencesHelper.setUnreadNotes(getApplicationContext(), 0);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.MarkNotesRead, missionId, "");
            } catch (AsyncRequestException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.MarkNotesRead, missionId, e.getMessage());
            } catch (ApplicationException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.MarkNotesRead, missionId, e.getMessage());
            }
        }
    }

    /**
     * Sends the note for sync, then stores it locally whether or not the server accepted it. On
     * success the receiver gets the new entity id under EXTRA_RESULT; on refusal it gets the
     * server message under the same key with RESULT_ERROR.
     */
    private void sendNote(Intent intent) {
        int missionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        Note note = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if (receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        // A non-positive mission id is rejected before any sync, with an ApplicationException
        // under EXTRA_REASON.
        if (missionId <= 0) {
            ApplicationException ex = new ApplicationException("Mission id invalid");
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_REASON, ex);
            receiver.send(RESULT_ERROR, bundle);
            return;
        }

        try {
            ServiceResult result = MissionService.getInstance().addSyncNote(note, missionId);
            MissionService.getInstance().addNoteToDb(note);
            if (result.isSuccess()) {
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_RESULT, result.getEntityId());
                receiver.send(RESULT_OK, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_RESULT, result.getMessage());
                receiver.send(RESULT_ERROR, bundle);
            }
        } catch (AsyncRequestException e) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_REASON, e);
            receiver.send(RESULT_ERROR, bundle);
        }
    }

    /**
     * The boolean extra chooses the source: true reads the saved favorites from preferences, false
     * asks the server. Only the airline ids are kept, in GlobalUserService, and the receiver gets
     * an empty bundle because callers read the selection from there.
     */
    private void getFavoriteAirlines(Intent intent){
        String token = intent.getStringExtra("token");
        Boolean fromLocalStorage = intent.getBooleanExtra(EXTRA_OPERATION_DATA, false);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        try{
            ArrayList<Airline> airlineDtoList = UserService.getInstance().getFavoriteAirlines(token, fromLocalStorage ? LoadingSource.Prefs : LoadingSource.Server);
            ArrayList<Integer> airlineIdList = new ArrayList<Integer>();
            for(Airline airline : airlineDtoList){
                airlineIdList.add(airline.getId());
            }
            GlobalUserService.getInstance().setSelectedAirlines(airlineIdList);

            Bundle bundle = new Bundle();
            if(receiver != null){
                receiver.send(RESULT_OK, bundle);
            }
        } catch(ApplicationException e){
            if(receiver != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                receiver.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetFavoritesAirlines, 0, e.getMessage());
        } catch(AsyncRequestException e){
            if(receiver != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                receiver.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetFavoritesAirlines, 0, e.getMessage());
        }
    }

    /**
     * Sends the favorites held elsewhere to the server using the token extra. Failures are
     * broadcast under the GetFavoritesAirlines type.
     */
    private void setFavoriteAirlines(Intent intent){
        String token = intent.getStringExtra("token");
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        try{
            Bundle bundle = new Bundle();
            UserService.getInstance().setFavoriteAirlines(token);
            if(receiver != null){
                receiver.send(RESULT_OK, bundle);
            }
        } catch(ApplicationException e){
            if(receiver != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                receiver.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetFavoritesAirlines, 0, e.getMessage());
        } catch(AsyncRequestException e){
            if(receiver != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                receiver.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetFavoritesAirlines, 0, e.getMessage());
        }
    }

    /**
     * Creates a flight and mission on the server for the stored team job group. The returned
     * mission gets the account's airport, is marked as assigned to this user, becomes the current
     * mission, and is saved to the database as a one-item list. If the server returns null, no
     * receiver call or broadcast follows.
     */
    private void createFlightWithMission(Intent intent){
        Flight fligth = intent.getParcelableExtra(Flight.EXTRA_DATA);
        int missionTypeId = intent.getIntExtra(MissionType.EXTRA_ID, -1);
        String token = PreferencesHelper.getToken(this);
        ResultReceiver result = intent.getParcelableExtra(EXTRA_RECEIVER);
        int teamJobGroupId = PreferencesHelper.getTeamJobGroupId(this);
        int scheduleReference = intent.getIntExtra("ScheduleReference", -1);

        try{
            Mission mission = MissionService.getInstance().createFlightWithMission(token, teamJobGroupId, fligth, missionTypeId, scheduleReference);
            if(mission != null) {
                int airportId = PreferencesHelper.getUserAccountInfo(getApplicationContext()).getAirport().getId();
                mission.setAirportId(airportId);
                mission.setAssignedToMe(true);

                GlobalMissionService.getInstance().setCurrentMission(mission);

                ArrayList<Mission> missionList = new ArrayList<Mission>(1);
                missionList.add(mission);
                MissionService.getInstance().saveMissionListToDb(missionList);

                Bundle bundle = new Bundle();
                if(result != null){
                    result.send(RESULT_OK, bundle);
                }
            }
        } catch(ApplicationException e){
            if(result != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                result.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.CreateFlightWithMission, 0, e.getMessage());
        } catch(AsyncRequestException e){
            if(result != null){
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_REASON, e);
                result.send(RESULT_ERROR, bundle);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.CreateFlightWithMission, 0, e.getMessage());
        }
    }

    private void getAirlines(Intent intent){
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        // The source is an ordinal of LoadingSource defaulting to 1, and an out-of-range value
        // throws before the try.
        LoadingSource source = LoadingSource.values()[intent.getIntExtra(EXTRA_OPERATION_DATA, 1)];

        Bundle bundle = new Bundle();
        try{
            // Server path: taken only when connected and the source allows the server. A non-empty
            // result is saved to the database before being returned, so a later Db request can
            // serve it.
            if(connected && (source.equals(LoadingSource.Server) || source.equals(LoadingSource.ServerWithDbFallback))) {
                ArrayList<Airline> airlines = ConfigurationService.getInstance().getServicedAirlines(PreferencesHelper.getToken(this));


                if(airlines != null && airlines.size() > 0) {
                    ConfigurationService.getInstance().saveAirlinesToDb(airlines);
                }
                bundle.putParcelableArrayList(Airline.EXTRA_ARRAY_LIST, airlines);
                receiver.send(RESULT_OK, bundle);
            } else if(source.equals(LoadingSource.ServerWithDbFallback) ||source.equals(LoadingSource.Db)) {
                ArrayList<Airline> airlines = ConfigurationService.getInstance().getServicedAirlinesFromDb();
                bundle.putParcelableArrayList(Airline.EXTRA_ARRAY_LIST, airlines);
                receiver.send(RESULT_OK, bundle);
            }
        } catch(AsyncRequestException e){
            bundle.putSerializable(EXTRA_RESULT, e);
            receiver.send(RESULT_ERROR, bundle);
        } catch(ApplicationException e){
            bundle.putSerializable(EXTRA_RESULT, e);
            receiver.send(RESULT_ERROR, bundle);
        }
    }

    /**
     * Reports a notification-service failure for this device's id. String.valueOf turns a null id
     * into the text "null". The outcome is only logged, with no receiver or broadcast.
     */
    private void reportNotificationServiceError(Intent intent){
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String imei = manager.getDeviceId();
        boolean service = true;

        try {
            service = ConfigurationService.getInstance().reportNotificationServiceError(String.valueOf(imei));
            Log.d(TAG, "Notification service failure report result: " + service);
        } catch (ApplicationException e) {
            CyririoErrorHelper.logException(TAG, "Failed to report notification service failure: ", e);
        } catch (AsyncRequestException e) {
            Log.e(TAG, "Failed to report notification service failure: ", e);
        }
    }

    /**
     * Loads a mission into GlobalMissionService as the current mission. The database copy is used
     * when the cache flag is set or the device is offline, and the server copy otherwise. Every
     * success ends with completeLoadingMission(true), a broadcast and RESULT_OK, and request
     * failures or a bad id end with completeLoadingMission(false).
     */
    private void downloadMission(Intent intent){
        int missionId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        boolean fromCache = intent.getBooleanExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, false);
        boolean viewOnly = intent.getBooleanExtra(GlobalMissionService.EXTRA_VIEW_ONLY, false);
        if(receiver == null) {
            receiver = new ResultReceiver(new Handler());
        }

        if(missionId > 0) {
            Mission mission = null;
            try{
                if(fromCache || !CheckNetworkConnectivity.checkNow(getApplicationContext())) {
                    mission = MissionService.getInstance().loadFullMissionFromDb(missionId);
                    if(mission != null) {
                        // Database copies keep tasks per member, so the mission's own task list is
                        // filled from the member entry keyed by the stored user id, when that user
                        // is a member.
                        TeamMissionMember currentMember = mission.getTeamMembers().get(PreferencesHelper.getUserId(getApplicationContext()));
                        if(currentMember != null) {
                            mission.setTasks(currentMember.getTasks());
                        }
                    } else {
                        // A missing database copy is reported with the "Client.SqlError" reason
                        // and returns at once.
                        sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadMission, missionId, "Client.SqlError");
                        return;
                    }
                } else {
                    mission = MissionService.getInstance().getCompleteMission(missionId, viewOnly);
                    GlobalMissionService.getInstance().setNeedsReload(false);
                }

                // A null status is set to None first so the equals check below cannot fail on it.
                if(mission.getMembershipStatus() == null)
                    mission.setMembershipStatus(Mission.MembershipStatus.None);

                // A mission this user has left, or that is not assigned to them, is turned back
                // into a joined, assigned mission and saved, because opening it here means working
                // on it. For example, Left with assigned false becomes Joined with assigned true.
                if(mission.getMembershipStatus().equals(Mission.MembershipStatus.Left) || !mission.isAssignedToMe()) {
                    mission.setMembershipStatus(Mission.MembershipStatus.Joined);
                    mission.setAssignedToMe(true);

                    MissionService.getInstance().updateMissionMembership(mission);
                }

                // Mark mission as fresh
                mission.setFresh(true);

                // The mission is marked fresh just above and set as current before
                // completeLoadingMission, so anyone woken by that call reads the new mission.
                GlobalMissionService.getInstance().setCurrentMission(mission);
                GlobalMissionService.getInstance().completeLoadingMission(true);

                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DownloadMission, missionId, "");
                receiver.send(RESULT_OK, null);
            } catch(AsyncRequestException e){
                Log.e(TAG,"AsyncRequestException " + e.toString());
                CyririoErrorHelper.logException(e);
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadMission, missionId, e.getMessage());
                receiver.send(RESULT_ERROR, new BundleBuilder()
                                .putSerializable(EXTRA_REASON, e)
                                .build()
                );
                GlobalMissionService.getInstance().completeLoadingMission(false);
            }
        } else {
            Log.e(TAG,"AsyncRequestException " + missionId);

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadMission, missionId, "No mission id");
            receiver.send(RESULT_ERROR, new BundleBuilder()
                            .putSerializable(EXTRA_REASON, new AsyncRequestException(new ApplicationException("Invalid mission id")))
                            .build()
            );
            GlobalMissionService.getInstance().completeLoadingMission(false);
        }
    }

    /**
     * Deletes a conversation on the server; the broadcast's source id is the conversation id, and
     * the reason is null on success.
     */
    private void deleteConversation(Intent intent){
        int conversationId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);

        try{
            ServiceResult result = MessageService.getInstance().deleteConversation(PreferencesHelper.getToken(getApplicationContext()), conversationId);
            if(result.isSuccess()){
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DeleteConversation, conversationId, null);
            } else{
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteConversation, conversationId, result.getMessage());
            }
        } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteConversation, conversationId, e.getMessage());
        } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteConversation, conversationId, e.getMessage());
        }
    }

    /**
     * Deletes one or more messages in a conversation. The broadcast uses the first message id as
     * its source id, so the array must hold at least one element.
     */
    private void deleteMessage(Intent intent){
        int[] messageIdArray = intent.getIntArrayExtra(EXTRA_OPERATION_DATA);
        int conversationId = intent.getIntExtra(InboxMessage.EXTRA_CONVERSATION_ID, -1);

        try{
            ServiceResult result = MessageService.getInstance().deleteMessage(PreferencesHelper.getToken(getApplicationContext()), messageIdArray, conversationId);
            if(result.isSuccess()){
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DeleteMessage, messageIdArray[0], null);
            } else{
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMessage, messageIdArray[0], result.getMessage());
            }
        } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMessage, messageIdArray[0], e.getMessage());
        } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMessage, messageIdArray[0], e.getMessage());
        }
    }

    /**
     * Queues a task completion together with the next task and the optional checklist answers,
     * read in the same three-state way as completeMission. Both the broadcast and the receiver
     * carry the completed task's id, on success and on failure.
     */
    private void completeTask(Intent intent){
        UserTask task = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        UserTask nextTask = intent.getParcelableExtra(UserTask.EXTRA_TASK);
        int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, 0);

        Boolean needsCleaning = intent.hasExtra("NeedsAdditionalCleaning") ? intent.getBooleanExtra("NeedsAdditionalCleaning", false) : null;
        String additionalNote =  intent.hasExtra("AdditionalNote") ? intent.getStringExtra("AdditionalNote") : null;

        Boolean allTrayTablesClosedAndBagsStored = intent.hasExtra("AllTrayTablesCleaned") ? intent.getBooleanExtra("AllTrayTablesCleaned", false) : null;
        Boolean allTrayTablesAreClosedAndBagsAreStored = intent.hasExtra("TrayTablesCleaned") ? intent.getBooleanExtra("TrayTablesCleaned", false) : null;
        Boolean allSecurityChecksPerformedByLead = intent.hasExtra("AllSecurityChecksPerformedByLead") ? intent.getBooleanExtra("AllSecurityChecksPerformedByLead", false) : null;

        Boolean isSafetyCardPlacedCorrect = intent.hasExtra("IsSafetyCardPlacedCorrect") ? intent.getBooleanExtra("IsSafetyCardPlacedCorrect", false) : null;
        String safetyCardComment = intent.hasExtra("SafetyCardComment") ? intent.getStringExtra("SafetyCardComment") : null;
        // Defaults to 0 when the extra is absent and is passed through as an int.
        int tailScanRequired = intent.getIntExtra("TailScanRequiredOnComplete", 0);

        ResultReceiver extra = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if(extra == null){
            extra = new ResultReceiver(new Handler());
        }
        JSONArray questionAnswers = null;
        if (intent.hasExtra("QuestionAnswersGsonString")) {
            String questionAnswersAsGson = intent.getStringExtra("QuestionAnswersGsonString");
            try {
                questionAnswers = new JSONArray(questionAnswersAsGson);
            } catch (JSONException e) {
                e.printStackTrace();
                CyririoErrorHelper.logException(e);
            }
        }
        try{
            MissionService.getInstance().addSyncTaskCompleteEventToQueue(teamMissionId, task, nextTask, additionalNote, needsCleaning, allTrayTablesAreClosedAndBagsAreStored, allTrayTablesClosedAndBagsStored, allSecurityChecksPerformedByLead, tailScanRequired, isSafetyCardPlacedCorrect, safetyCardComment,
                    questionAnswers);
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.CompleteTask, task.getId(), "");
            extra.send(RESULT_OK, new BundleBuilder()
                            .putInt(UserTask.EXTRA_ID, task.getId())
                            .build()
            );
        } catch(AsyncRequestException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.CompleteTask, task.getId(), e.getMessage());
            extra.send(RESULT_ERROR, new BundleBuilder()
                            .putInt(UserTask.EXTRA_ID, task.getId())
                            .putSerializable(EXTRA_REASON, e)
                            .build()
            );
        }
    }

    /**
     * Wraps the response's text form in a Throwable so the error helper can log it like any
     * exception.
     */
    private void logServerError(Intent intent){
        AsyncRequestResponse response = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        CyririoErrorHelper.logException(new Throwable(response.toString()));
    }

    /**
     * The flag picks the loading source: true tries the database first and falls back to the
     * server, false always asks the server. A non-empty list is saved to the database, and the
     * in-memory copy is replaced even when the list is null or empty.
     */
    private void downloadTaskTypes(Intent intent){
        try{
            boolean loadFromCache = intent.getBooleanExtra(EXTRA_OPERATION_DATA, false);

            ArrayList<TaskType> taskTypes = ConfigurationService.getInstance().downloadTaskTypes(loadFromCache ? LoadingSource.DbWithServerFallback : LoadingSource.Server);

            if(taskTypes != null && taskTypes.size() > 0) {
                ConfigurationService.getInstance().saveTaskTypesToDb(taskTypes);
            }

            ConfigurationService.getInstance().setTaskTypes(taskTypes);

            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DownloadTaskTypes, 0, null);
        } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadTaskTypes, 0, e.getMessage());
        } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DownloadTaskTypes, 0, e.getMessage());
        }
    }

    /**
     * Asks the communication service to notify the user being called; a non-positive id skips the
     * call, and failures are only logged.
     */
    private void sendCallNotificationRequest(Intent intent){
        int calleeUserId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);

        if(calleeUserId > 0) {
            try {
                CommunicationServiceRetrofit.getInstance().sendCallNotification(calleeUserId);
            } catch (AsyncRequestException e) {
                CyririoErrorHelper.logException(e);
            } catch (ApplicationException e) {
                CyririoErrorHelper.logException(e);
            }
        }
    }

    /**
     * Shows the toast only when none is tracked. The field is set later, inside the runnable
     * posted to the main thread.
     */
    private void displayCallingAgentToast(Intent intent){
        if(agentCallingToast == null) {
            UserContact calleeContact = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
            displayCallingToastOnUiThread(calleeContact);
        }
    }

    /**
     * Cancels and forgets the toast so the next display request can show a new one.
     */
    private void stopDisplayingAgentCallingToast(Intent intent){
        if(agentCallingToast != null){
                agentCallingToast.cancel();
                agentCallingToast = null;
        }
    }

    /**
     * Checks the password and pattern hashes against the token. When the server succeeds and
     * returns a non-empty new token, the receiver gets it under "token". A success with an empty
     * token sends nothing to the receiver. The broadcast is sent in every non-exception case,
     * carrying the server message.
     */
    private void confirmCredentials(Intent intent) {
        String pass = intent.getStringExtra(UserContact.EXTRA_PASSWORD_HASH);
        String pattern = intent.getStringExtra(UserContact.EXTRA_PATTERN_HASH);
        String token = intent.getStringExtra("token");
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String newToken = null;
        ServiceResult result = null;

        try{
            result = ProfileService.getInstance().confirmCredentials(token, pass, pattern);
            if(result.isSuccess()) {
                newToken = result.getMessage();
                if (newToken != null && newToken.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("token", newToken);
                    if (receiver != null) {
                        receiver.send(RESULT_OK, bundle);
                    }
                }
            }

            sendOperationCompleteBroadcastIntent(result.isSuccess(), BackgroundOperationType.ConfirmCredentials, 0, result.getMessage());
        } catch(ApplicationException e){
            if(receiver != null){
                receiver.send(RESULT_ERROR, null);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ConfirmCredentials, 0, e.getMessage());
        } catch(AsyncRequestException e){
            if(receiver != null){
                receiver.send(RESULT_ERROR, null);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.ConfirmCredentials, 0, e.getMessage());
        }
    }

    /**
     * Needs both a token and a pattern, and does nothing otherwise. It calls the shared reset
     * endpoint with a null password, so only the pattern changes. The receiver's code follows the
     * server's success flag, and the message is under EXTRA_RESULT.
     */
    private void completeResetPattern(Intent intent){
        String token = intent.getStringExtra("token");
        String pattern = intent.getStringExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        if(token != null && pattern != null){
            try{
                ServiceResult result = ProfileService.getInstance().completeResetCredentials(token, null, pattern);
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, result.getMessage());
                    receiver.send(result.isSuccess() ? RESULT_OK : RESULT_ERROR, bundle);
                }
            } catch(ApplicationException e){
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, e.getMessage());
                    receiver.send(RESULT_ERROR, bundle);
                }
            } catch(AsyncRequestException e){
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, e.getMessage());
                    receiver.send(RESULT_ERROR, bundle);
                }
            }
        }
    }

    /**
     * Same flow as completeResetPattern but with a null pattern, so only the password changes.
     */
    private void completeResetCredentials(Intent intent){
        String token = intent.getStringExtra("token");
        String password = intent.getStringExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if(token != null && password != null){
            try{
                ServiceResult result = ProfileService.getInstance().completeResetCredentials(token, password, null);
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, result.getMessage());
                    receiver.send(result.isSuccess() ? RESULT_OK : RESULT_ERROR, bundle);
                }
            } catch(ApplicationException e){
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, e.getMessage());
                    receiver.send(RESULT_ERROR, bundle);
                }
            } catch(AsyncRequestException e){
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, e.getMessage());
                    receiver.send(RESULT_ERROR, bundle);
                }
            }
        }
    }

    /**
     * Saves the given security answers with the stored token. Every outcome goes to the receiver
     * with a null bundle and is broadcast with the server or exception message. A null list does
     * nothing.
     */
    private void updateSecurityAnswers(Intent intent){
        ArrayList<com.cyririo.android.login.model.SecurityAnswer> questions = intent.getParcelableArrayListExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if(questions != null){
            try{
                ServiceResult result = ProfileService.getInstance().updateSecurityAnswer(PreferencesHelper.getToken(getApplicationContext()), questions);
                if(result.isSuccess()){
                    if(receiver != null){
                            receiver.send(RESULT_OK, null);
                    }
                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.UpdateSecurityAnswers, 0, null);
                } else{
                    if(receiver != null){
                            receiver.send(RESULT_ERROR, null);
                    }
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateSecurityAnswers, 0, result.getMessage());
                }
            } catch(ApplicationException e){
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateSecurityAnswers, 0, e.getMessage());
            } catch(AsyncRequestException e){
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateSecurityAnswers, 0, e.getMessage());
            }
        }
    }

    /**
     * Uses the stored token, not an intent extra. The success broadcast is sent before the list
     * goes to the receiver.
     */
    private void getPossibleSecurityQuestions(Intent intent){
        String token = PreferencesHelper.getToken(getApplicationContext());
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if(token != null){
            try{
                ArrayList<SecurityQuestion> questions = (ArrayList)ProfileService.getInstance().getPossibleSecurityQuestions(token);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetPossibleSecurityQuestions, 0, null);

                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(EXTRA_RESULT, questions);
                    receiver.send(RESULT_OK, bundle);
                }
            } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetPossibleSecurityQuestions, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetPossibleSecurityQuestions, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            }
        }
    }


    /**
     * Checks the answer held on the parcelled question. Its broadcasts use the
     * GetTemporaryResetToken type, and on success the token from the intent is returned unchanged
     * as both broadcast reason and receiver result.
     */
    private void validateSecurityAnswer(Intent intent){
        SecurityQuestion question = intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        String token = intent.getStringExtra("token");
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        ServiceResult result = null;

        if(question != null){
            try{
                result = ProfileService.getInstance().validateSecurityAnswer(token, question, question.answer);
                if(result.isSuccess()){
                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetTemporaryResetToken, 0, token);
                    if(receiver != null){
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_RESULT, token);
                        receiver.send(RESULT_OK, bundle);
                    }
                } else{
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, result.getMessage());
                    if(receiver != null){
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_RESULT, result.getMessage());
                        receiver.send(RESULT_ERROR, bundle);
                    }
                }
            } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            } catch(AsyncRequestException e){
                // For request failures the error code, not the message, becomes the broadcast
                // reason and the receiver result.
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, e.getErrorCode());
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, e.getErrorCode());
                    receiver.send(RESULT_ERROR, bundle);
                }
            }
        }
    }

    /**
     * Starts a reset for the username. The server message goes to both the broadcast and the
     * receiver, and the success flag picks the result code. A request failure gives the receiver
     * the fixed string "NoConnection" under EXTRA_RESULT.
     */
    private void getTemporaryResetToken(Intent intent){
        String username = intent.getStringExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        ServiceResult result = null;
        if(username != null){
            try{
                result = ProfileService.getInstance().beginResetCredentials(username);
                if(result != null){
                    String message = result.getMessage();
                    sendOperationCompleteBroadcastIntent(result.isSuccess(), BackgroundOperationType.GetTemporaryResetToken, 0, message);
                    if(receiver != null){
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_RESULT, message);
                        receiver.send(result.isSuccess() ? RESULT_OK : RESULT_ERROR, bundle);
                    }
                } else{
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, null);
                    if(receiver != null){
                        receiver.send(RESULT_ERROR, null);
                    }
                }
            } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetTemporaryResetToken, 0, e.getMessage());
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_RESULT, "NoConnection");
                    receiver.send(RESULT_ERROR, bundle);
                }
            }
        }
    }

    /**
     * The token comes from EXTRA_OPERATION_DATA. Success is broadcast with the
     * GetPossibleSecurityQuestions type and failures with GetSelectedSecurityQuestions.
     */
    private void getUserSecurityQuestions(Intent intent){
        String token = intent.getStringExtra(EXTRA_OPERATION_DATA);
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        if(token != null){
            try{
                ArrayList<SecurityQuestion> questionList = (ArrayList)ProfileService.getInstance().getSecurityQuestions(token);
                if(receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(EXTRA_RESULT, questionList);
                    receiver.send(RESULT_OK, bundle);
                }

                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetPossibleSecurityQuestions, 0, null);
            } catch(ApplicationException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetSelectedSecurityQuestions, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            } catch(AsyncRequestException e){
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetSelectedSecurityQuestions, 0, e.getMessage());
                if(receiver != null){
                    receiver.send(RESULT_ERROR, null);
                }
            }
        }
    }

    /**
     * Stores "pending" as the phone number before asking the server. Success replaces it with the
     * real number and its source; a null reply, a null number, an Unknown source or an exception
     * goes to the failure handler.
     */
    private void getPhoneForImei(Intent intent) {
        String imei = intent.getStringExtra(EXTRA_OPERATION_DATA);

        if (imei != null) {
            try {
                PreferencesHelper.setPhoneNumber(this, "pending");
                ConfigurationService.PhoneDto phone = ConfigurationService.getInstance().getPhoneNumberForImei(imei);
                if (phone != null && phone.phoneNumber != null && phone.source != LoginActivity.PhoneNumberSource.Unknown) {
                    PreferencesHelper.setPhoneNumber(this, phone.phoneNumber);
                    PreferencesHelper.setPhoneNumberSource(this, phone.source);
                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetPhoneForImei, 0, phone.phoneNumber);
                } else {
                    handleFailureOnGetPhoneForImei(null);
                }
            } catch (ApplicationException e) {
                handleFailureOnGetPhoneForImei(e.getMessage());
            } catch (AsyncRequestException e) {
                handleFailureOnGetPhoneForImei(e.getMessage());
            }
        }
    }

    /**
     * Clears the number and broadcasts the failure only while the stored value is still "pending"
     * (compared ignoring case). If something else stored a real number in the meantime, that
     * number is kept and no failure is sent.
     */
    private void handleFailureOnGetPhoneForImei(String reason) {
        if ("pending".equalsIgnoreCase(PreferencesHelper.getPhoneNumber(getApplicationContext()))) {
            PreferencesHelper.removePhoneNumber(this);
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetPhoneForImei, 0, reason);
        }
    }

    /**
     * Reads the newest outgoing call from the system call log and logs it to the server as a call
     * to calleeId, with its time and duration. The receiver gets RESULT_OK only when the HTTP call
     * succeeds and the body reports success.
     */
    private void getLastCallAndUpdate(Intent intent){
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        int calleeId = intent.getIntExtra(TalkFragment.CALLEE_ID, 0);
        boolean succeeded = false;
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            Uri myCallLogUri = CallLog.Calls.CONTENT_URI;

            // Filters on TYPE equal to the outgoing type and sorts by DATE descending, so
            // moveToFirst lands on the most recent outgoing call.
            cursor = contentResolver.query(myCallLogUri,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                    CallLog.Calls.TYPE + "=?",
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)},

                    CallLog.Calls.DATE + " DESC");

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    String strCalledNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    long callDuration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    long calledTimestamp = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    Date dateOfCall = new Date();
                    dateOfCall.setTime(calledTimestamp);
                    Log.i(TAG, "Last Call: number = " + strCalledNumber + " duration = " + callDuration);
                    String outgoingCallerNumber = PreferencesHelper.getPhoneNumber(this);
                    // An empty called number, or no stored phone number for this device, ends the
                    // method without sending anything to the receiver.
                    if (TextUtils.isEmpty(strCalledNumber) || TextUtils.isEmpty(outgoingCallerNumber)) {
                        cursor.close();
                        return;
                    }
                    NewCallLogEntry newCallLogEntry = new NewCallLogEntry(PreferencesHelper.getUserId(this),
                            calleeId, JsonDateHelper.parseDate(dateOfCall), (int) callDuration);
                    // Retrofit's execute blocks, which is acceptable here because this runs on the
                    // worker thread. A non-2xx response is passed to the shared HTTP error handler
                    // instead of being read.
                    Call<ServiceResult> call = CommunicationServiceRetrofit.getInstance().getApi().logCall(
                            PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()), newCallLogEntry);
                    Response<ServiceResult> response;
                    try {
                        response = call.execute();
                        if (response.isSuccessful()) {
                            succeeded = response.body().isSuccess();
                        } else {
                            Log.e(TAG, "Failed to add call log");
                            ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance().getApplicationContext(), response);
                        }
                    } catch (IOException e) {
                        CyririoErrorHelper.logException("getClientCachedExpiredPhotos", e);
                    }

                    if (receiver != null) {
                        receiver.send(succeeded ? RESULT_OK : RESULT_ERROR, null);
                    }
                    cursor.close();
                }
            } else {
                Log.e(TAG, "Call Logs Cursor is Empty");
            }
        } catch(SecurityException exception){
            CyririoErrorHelper.logException("Read log permission not granted!", exception);
        } finally {
            // The cursor is closed here on every path, including the early return and the
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends the pattern from the lock-pattern extra with the stored token, broadcasts the result,
     * and shows a success or failure toast.
     */
    private void setLockPattern(Intent intent) {
        String pattern = intent.getStringExtra(LockPatternActivity._Pattern);

        try {
            ServiceResult result = UserService.getInstance().setLockPattern(PreferencesHelper.getToken(getApplicationContext()), pattern);
            sendOperationCompleteBroadcastIntent(result.isSuccess(), BackgroundOperationType.SetLockPattern, 0, result.getMessage());
            if (!result.isSuccess()) {
                displayToastOnUiThread("Failed to set lock pattern");
            } else {
                displayToastOnUiThread("Lock pattern changed successfully");
            }
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetLockPattern, 0, e.getMessage());
            displayToastOnUiThread("Failed to set lock pattern");
        } catch (ApplicationException e) {
            displayToastOnUiThread("Failed to set lock pattern");
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetLockPattern, 0, e.getMessage());
        }
    }

    /**
     * Needs positive audit and job ids. The broadcast counts as success only when the server
     * succeeds and returns no response code.
     */
    private void deleteMission(Intent intent){
        int missionAuditId = intent.getIntExtra(MissionAudit.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);
        ServiceResult result = null;
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if(missionAuditId > 0 && jobId > 0) {
            try {
                result = MissionService.getInstance().deleteMission(PreferencesHelper.getToken(getApplicationContext()), jobId, missionAuditId);
                // The receiver gets RESULT_OK whenever the call returned without an exception. So
                // a success from the server that carries a response code reads as OK to the
                // receiver but as failed in the broadcast; every receiver bundle carries the audit
                // id.
                sendOperationCompleteBroadcastIntent(result.isSuccess() && (result.getResponseCode() == null || result.getResponseCode().isEmpty()), BackgroundOperationType.DeleteMission, missionAuditId, result.getMessage());

                if (receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_SOURCE_ID, missionAuditId);
                    receiver.send(RESULT_OK, bundle);
                }
            } catch (ApplicationException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMission, missionAuditId, "");
                if (receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_SOURCE_ID, missionAuditId);
                    receiver.send(RESULT_ERROR, bundle);
                }
            } catch (AsyncRequestException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMission, missionAuditId, "");
                if (receiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_SOURCE_ID, missionAuditId);
                    receiver.send(RESULT_ERROR, bundle);
                }
            }
        } else {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteMission, missionAuditId, "");
            if (receiver != null){
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRA_SOURCE_ID, missionAuditId);
                receiver.send(RESULT_ERROR, bundle);
            }
        }
    }

    /**
     * Sends the chosen airport to the server. On success it updates the account singleton, saves
     * it to preferences, and shows a toast. The broadcast's source id is the airport id, or 0 when
     * no airport was given.
     */
    private void setCurrentAirport(Intent intent) {
        Airport airport = intent.getParcelableExtra("com.cyririo.android.profile.model.airport");
        ServiceResult result = null;

        if(airport != null) {
            int airportId = airport.getId();

            try {
                result = UserService.getInstance().setCurrentAirport(PreferencesHelper.getToken(getApplicationContext()), airportId);
                if(result.isSuccess()){
                    UserAccountInfo.getInstance().setAirport(airport);
                    PreferencesHelper.setUserAccountInfo(getApplicationContext(), UserAccountInfo.getInstance());
                    displayToastOnUiThread(getString(R.string.current_airport_updated));
                }
                sendOperationCompleteBroadcastIntent(result.isSuccess(), BackgroundOperationType.SetCurrentAirport, airportId, result.getMessage());
            } catch (AsyncRequestException e) {
                ServerErrorCodes.ServerError error = ServerErrorCodes.parseError(e.getErrorCode());
                // Only these two server error codes show their message as a toast; other request
                // failures are only broadcast.
                if(error.equals(ServerErrorCodes.ServerError.TeamMissionInvalid) || error.equals(ServerErrorCodes.ServerError.InvalidOperation)){
                    displayToastOnUiThread(e.getMessage());
                }
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetCurrentAirport, airportId, e.getMessage());
            } catch (ApplicationException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetCurrentAirport, airportId, e.getMessage());
            }
        } else {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetCurrentAirport, 0, "Invalid airport");
        }
    }

    /**
     * Uses the same source rules as getAirlines: the server when connected and allowed, saving
     * non-empty results to the database, and the database for Db or an offline fallback. Unlike
     * getAirlines, the receiver is optional here and each path also broadcasts.
     */
    private void getAirports(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        LoadingSource source = LoadingSource.values()[intent.getIntExtra(EXTRA_OPERATION_DATA, 1)];
        try {
            if (connected && (source.equals(LoadingSource.Server) || source.equals(LoadingSource.ServerWithDbFallback))) {
                ArrayList<Airport> airports = ConfigurationService.getInstance().getServicedAirports(PreferencesHelper.getToken(getApplicationContext()));

                if (airports != null && airports.size() > 0) {
                    ConfigurationService.getInstance().saveAirportsToDb(airports);
                }

                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("com.cyririo.android.profile.model.airport.list", airports);

                    receiver.send(RESULT_OK, bundle);
                }

                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetAirports, 0, "");
            } else if (source.equals(LoadingSource.ServerWithDbFallback) || source.equals(LoadingSource.Db)) {
                ArrayList<Airport> airports = ConfigurationService.getInstance().getServicedAirportsFromDb();

                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("com.cyririo.android.profile.model.airport.list", airports);
                    receiver.send(RESULT_OK, bundle);
                }

                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetAirports, 0, "");
            }
        } catch (ApplicationException e) {
            if (receiver != null) {
                receiver.send(RESULT_ERROR, null);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetAirports, 0, e.getMessage());
        } catch (AsyncRequestException e) {
            if (receiver != null) {
                receiver.send(RESULT_ERROR, null);
            }

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetAirports, 0, e.getMessage());
        }
    }

    /**
     * The receiver comes from AuditDefectsActivity's key, not EXTRA_RECEIVER. The approval status
     * is an ordinal defaulting to 0. The chosen status is applied to every listed reported item of
     * the audit in one server call.
     */
    private void setReportedItemApproval(Intent intent) {
        int missionAuditId = intent.getIntExtra(MissionAudit.EXTRA_ID, -1);
        ArrayList<Integer> reportedItemIds = intent.getIntegerArrayListExtra(AuditDefectsActivity.REPORTED_ITEMS);
        ResultReceiver receiver = intent.getParcelableExtra(AuditDefectsActivity.EXTRA_RESULT_RECEIVER);
        ReportedMissionOtherItem.AuditorApprovalStatus approvalStatus = ReportedMissionOtherItem.AuditorApprovalStatus.values()[intent.getIntExtra(ReportedMissionOtherItem.EXTRA_APPROVAL_STATUS_ORDINAL, 0)];

        try {
            ServiceResult result = AuditService.getInstance().setReportedItemApprovalStatusSync(PreferencesHelper.getToken(getApplicationContext()), missionAuditId, reportedItemIds, approvalStatus);
            if(result.isSuccess()) {
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.SetReportedItemApproval, missionAuditId, "");
                if (receiver != null) {
                    receiver.send(RESULT_OK, null);
                }
            } else{
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetReportedItemApproval, missionAuditId, result.getMessage());
                if (receiver != null) {
                    receiver.send(RESULT_ERROR, null);
                }
            }
        } catch (ApplicationException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetReportedItemApproval, missionAuditId, e.getMessage());
            if (receiver != null) {
                receiver.send(RESULT_ERROR, null);
            }
        } catch (AsyncRequestException e) {
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SetReportedItemApproval, missionAuditId, e.getMessage());
            if (receiver != null) {
                receiver.send(RESULT_ERROR, null);
            }
        }
    }

    /**
     * Runs only for a positive user id and follows the same source rules as getAirports. On the
     * server path a failure is only broadcast; on the database path it also reaches the receiver
     * with the exception.
     */
    private void getUserJobs(Intent intent){
        int userId = intent.getIntExtra(UserContact.EXTRA_ID, -1);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        LoadingSource source = LoadingSource.values()[intent.getIntExtra(EXTRA_OPERATION_DATA, 1)];

        if(userId > 0){
            if(connected && (source.equals(LoadingSource.Server) || source.equals(LoadingSource.ServerWithDbFallback))) {
                try {
                    ArrayList<UserJob> jobs = UserService.getInstance().getUserJobs(PreferencesHelper.getToken(getApplicationContext()), userId);
                    if (jobs != null && jobs.size() > 0) {
                        UserService.getInstance().saveUserJobsToDb(jobs);
                    }

                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList(UserJob.EXTRA_LIST, jobs);
                        receiver.send(RESULT_OK, bundle);
                    }

                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetUserJobs, userId, null);
                } catch (AsyncRequestException e) {
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetUserJobs, userId, e.getMessage());
                } catch (ApplicationException e) {
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetUserJobs, userId, e.getMessage());
                }
            } else if(source.equals(LoadingSource.ServerWithDbFallback) || source.equals(LoadingSource.Db)) {
                try{
                    ArrayList<UserJob> jobs = UserService.getInstance().getUserJobsFromDb();
                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList(UserJob.EXTRA_LIST, jobs);
                        receiver.send(RESULT_OK, bundle);
                    }

                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.GetUserJobs, userId, null);
                } catch (AsyncRequestException e) {
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetUserJobs, userId, e.getMessage());
                    if (receiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(EXTRA_REASON, e);
                        receiver.send(RESULT_ERROR, bundle);
                    }
                }
            }
        }
    }

    /**
     * Stores the reported items in GlobalAuditService for screens to read; success sends no
     * broadcast, and invalid ids send nothing.
     */
    private void getReportedMissionOtherItems(Intent intent) {
        int missionAuditId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        int jobId = intent.getIntExtra(Job.EXTRA_ID, -1);

        if(missionAuditId > 0 && jobId > 0){
            try{
                ArrayList<ReportedMissionOtherItem> reportedItems = AuditService.getInstance().getReportedMissionOtherItems(PreferencesHelper.getToken(getApplicationContext()), missionAuditId, jobId);
                GlobalAuditService.getInstance().setReportedItems(reportedItems);
            } catch(AsyncRequestException e){
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetReportedMissionOtherItems, missionAuditId, e.getMessage());
            } catch(ApplicationException e){
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.GetReportedMissionOtherItems, missionAuditId, e.getMessage());
            }
        }
    }

    private void getMissionVariants(Intent intent) {
        // Every argument, the receiver included, is read from the Bundle nested under
        // EXTRA_OPERATION_DATA, as built by createIntent with useBundle false. The variable is
        // then reused for the reply.
        Bundle bundle = intent.getBundleExtra(EXTRA_OPERATION_DATA);
        int missionAuditId = bundle.getInt(Mission.EXTRA_ID, -1);
        int airlineId = bundle.getInt(Airline.EXTRA_AIRLINE_ID, -1);
        int airplaneModelId = bundle.getInt(AirplaneModel.EXTRA_ID, -1);
        int missionTypeId = bundle.getInt("extraMissionTypeId", -1);
        int airportLocationId = bundle.getInt(AirportLocation.EXTRA_ID, -1);
        int tailNumberId = bundle.getInt(AirplaneTailNumber.EXTRA_TAIL_NUMBER_ID, -1);
        ResultReceiver receiver = (ResultReceiver) bundle.getParcelable(EXTRA_RECEIVER);

        try {
            ArrayList<MissionVariant> variants = MissionService.getInstance().getMissionVariants(
                    PreferencesHelper.getToken(getApplicationContext()),
                    PreferencesHelper.getCurrentJobId(this),
                    missionAuditId,
                    airlineId,
                    airplaneModelId,
                    missionTypeId,
                    airportLocationId,
                    tailNumberId);

            bundle = new Bundle();
            bundle.putParcelableArrayList(EXTRA_RESULT, variants);
            receiver.send(RESULT_OK, bundle);
        } catch (AsyncRequestException e) {
            bundle = new Bundle();
            bundle.putSerializable(EXTRA_REASON, e);
            receiver.send(RESULT_ERROR, bundle);
        } catch (ApplicationException e) {
            bundle = new Bundle();
            bundle.putSerializable(EXTRA_REASON, e);
            receiver.send(RESULT_ERROR, bundle);
        }
    }

    /**
     * Reloads the team for the current job and saves it to preferences; failures are logged and
     * nothing is reported to the caller.
     */
    private void updateMyTeamData(Intent intent){
        MyTeamData team = null;
        try{
            team = TeamService.getInstance().getMyTeamDataSync(PreferencesHelper.getToken(getApplicationContext()),
                PreferencesHelper.getCurrentJobId(getApplicationContext()));
            PreferencesHelper.updateTeamInfo(getApplicationContext(), team);
        } catch(ApplicationException e){
                CyririoErrorHelper.logException(e);
        } catch(AsyncRequestException e){
                CyririoErrorHelper.logException(e);
        }
    }

    /**
     * Sends the accept or reject decision built by createResolveTeammateRequestIntent. The
     * broadcast counts as success only when the server succeeds and the request was accepted, so a
     * successful reject is broadcast as false. The reason carries the server's continuation code.
     */
    private void resolveAddTeammateRequest(Intent intent){
        try{
            AddTeammateServerResult result = TeamService.getInstance().resolveAddTeamMemberRequestSync(PreferencesHelper.getToken(getApplicationContext()),
                    (UserContact) intent.getParcelableExtra(AddTeammateServerResult.EXTRA_AGENT),
                    intent.getIntExtra(AddTeammateServerResult.EXTRA_TEAM_ID, -1),
                    intent.getBooleanExtra(AddTeammateServerResult.EXTRA_ACCEPT, false),
                    intent.getIntExtra("jobId", -1));
            sendOperationCompleteBroadcastIntent(result.isSuccess() && intent.getBooleanExtra(AddTeammateServerResult.EXTRA_ACCEPT, false), BackgroundOperationType.ResolveAddTeammateRequest,
                    intent.getIntExtra(AddTeammateServerResult.EXTRA_AFFECTED_USER_ID, -1), result.getContinuationCode());
        } catch(ApplicationException e){
            // A parse failure is logged only, with no toast or broadcast; a request failure also
            // shows a toast.
            Log.e(TAG, "Failed to parse resolve add teammate response", e);
        } catch(AsyncRequestException e){
            Log.e(TAG, "Failed to resolve add teammate response", e);
            displayToastOnUiThread(getString(R.string.add_teammate_request_resolve_error));
        }
    }

    private void logOut(){
        Log.d(TAG, "Logging out");
        // The token is read before the user values are reset below, so the logout request still
        // carries it.
        String token = PreferencesHelper.getToken(getApplicationContext());

        if (GlobalUserService.getInstance().isLoggedIn()) {
            // Sent only while the user is marked as logged in, through the async request helper.
            HttpPost logoutRequest = ServiceRequestCreator.createLogoutServiceRequest(token);
            new AsyncRequestWithError(getApplicationContext(), "LogOutRequest")
                    .doRequest(logoutRequest);
        }

        PreferencesHelper.resetUserValues(getApplicationContext());

        // Clear offline data if it has not been cleared yet
        if (!PreferencesHelper.getDataCleared(getApplicationContext()) && CheckNetworkConnectivity.checkNow(getApplicationContext())) {
            // The database is cleared only once: the cleared flag is set after a successful clear,
            // so later logouts skip it. The sync queue is kept, so pending events survive logout.
            // The helper is released in finally to pair with getHelper.
            OfflineDatabaseHelper databaseHelper = null;
            try {
                Log.d("ClearOffline", "Clearing the database");
                databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), OfflineDatabaseHelper.class);
                databaseHelper.clearDataExceptQueue();
                PreferencesHelper.setDataCleared(getApplicationContext(), true);
                Log.d("ClearOffline", "Finished clearing the database");
            } catch (IllegalStateException e) {
                Log.e("ClearOffline", "Failed to clear offline data", e);
                CyririoErrorHelper.logException("Failed to clear offline data", new SqlRequestException(e));
            } catch (SQLException e) {
                Log.e("ClearOffline", "Failed to clear offline data", e);
                CyririoErrorHelper.logException("Failed to clear offline data", new SqlRequestException(e));
            } finally {
                OpenHelperManager.releaseHelper();
                Log.d("ClearOffline", "Released the helper after clearing database");
            }
        }
    }

    /**
     * After the server confirms the delete, the cached comment count of the post goes down by one
     * and the comment id is broadcast.
     */
    private void deleteComment(Intent intent){
        Comment comment = intent.getParcelableExtra(EXTRA_OPERATION_DATA);

        try{
            boolean result = NewsService.getInstance().deleteComment(PreferencesHelper.getToken(getApplicationContext()), comment.getCommentId());
            if(result){
                NewsCache.updateComments(CyriRioApplication.getInstance().getApplicationContext(),
                        comment.getNewsPostId(), -1);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DeleteComment, comment.getCommentId(), "");
            } else{
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteComment, comment.getCommentId(), "");
            }
        } catch(ApplicationException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteComment, comment.getCommentId(), "Couldn't parse server response");
        } catch(AsyncRequestException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteComment, comment.getCommentId(), "Server error");
        }
    }

    /**
     * A positive new id means the server created the comment; the cached comment count goes up by
     * one and the new id is broadcast. The cache call gets the current activity as its context,
     * while deleteComment uses the application context. Failures are broadcast with the comment id
     * or post id and a short fixed reason.
     */
    private void submitComment(Intent intent){
        Comment comment = intent.getParcelableExtra(EXTRA_OPERATION_DATA);

        try{
            int newId = NewsService.getInstance().submitComment(PreferencesHelper.getToken(getApplicationContext()), comment);
            if(newId > 0){
                NewsCache.updateComments(CyriRioApplication.getInstance().getCurrentActivity(),
                        comment.getNewsPostId(), 1);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.SubmitComment, newId, "");
            } else{
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitComment, comment.getCommentId(), "Server couldn't create comment");
            }
        } catch(UnsupportedEncodingException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitComment, comment.getNewsPostId(), "Unsupported encoding");
        } catch(JSONException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitComment, comment.getNewsPostId(), "JSON Exception");
        } catch(ApplicationException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitComment, comment.getNewsPostId(), "Couldn't parse server response");
        } catch(AsyncRequestException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SubmitComment, comment.getNewsPostId(), "Server error");
        }
    }

    /**
     * The like flag defaults to true. On success the cached like count changes by +1 for a like or
     * -1 for an unlike. For example, liked=false on a post with 5 likes leaves 4 in the cache.
     */
    private void likeNewsPost(Intent intent){
        int newsPostId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);
        boolean liked = intent.getBooleanExtra(NewsPost.EXTRA_LIKE, true);

        if(newsPostId > 0) {
            try {
                if (NewsService.getInstance().likeNewsPost(PreferencesHelper.getToken(getApplicationContext()), newsPostId, liked)) {
                    NewsCache.updateLikes(CyriRioApplication.getInstance().getApplicationContext(),
                            newsPostId, liked ? 1 : -1, true);

                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.LikeNewsPost, newsPostId, "");
                } else {
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.LikeNewsPost, newsPostId, "");
                }
            } catch (AsyncRequestException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.LikeNewsPost, newsPostId, e.getMessage());
            } catch (ApplicationException e) {
                sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.LikeNewsPost, newsPostId, e.getMessage());
            }
        }
    }

    /**
     * On success the post is removed from the news cache before the broadcast, so a screen
     * refreshing on that broadcast no longer sees it.
     */
    private void deleteNewsPost(Intent intent){
        int newsPostId = intent.getIntExtra(EXTRA_OPERATION_DATA, -1);

        if(newsPostId > 0){
            try{
                if(NewsService.getInstance().deleteNewsPost(PreferencesHelper.getToken(getApplicationContext()), newsPostId)){
                    NewsCache.deleteById(CyriRioApplication.getInstance().getApplicationContext(), newsPostId);
                    sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.DeleteNewsPost, newsPostId, "");
                } else{
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteNewsPost, newsPostId, "");
                }
            } catch(AsyncRequestException e){
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteNewsPost, newsPostId, e.getMessage());
            } catch(ApplicationException e){
                    sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.DeleteNewsPost, newsPostId, e.getMessage());
            }
        }
    }

    /**
     * After the server returns the new id, a local NewsPost is built from that id, the current
     * user, the current time and the submitted content, and added to the cache. This way the feed
     * shows it without fetching it back.
     */
    private void sendNewsPost(Intent intent){
        CreatedNewsPost cnp = (CreatedNewsPost) intent.getParcelableExtra(EXTRA_OPERATION_DATA);
        try{
            int newId = NewsService.getInstance().createNewsPost(PreferencesHelper.getToken(getApplicationContext()), cnp);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            NewsPost np = new NewsPost(newId, UserContact.getCurrent(getApplicationContext()), cal.getTime(), cnp);
            NewsCache.addNewsPost(CyriRioApplication.getInstance().getApplicationContext(), np);
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.SendNewsPost, newId, "");
        } catch(ApplicationException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SendNewsPost, -1, e.getMessage());
        } catch(AsyncRequestException e){
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.SendNewsPost, -1, e.getMessage());
        }
    }

    /**
     * The answer arrives in a callback, which writes preferences. A team id of -1 means the user
     * is not a lead; any other id also stores the team id and name.
     */
    private void getUserIsTeamLead(){
        TeamService.getInstance().getIsUserLead(new TeamService.Callback() {
            @Override
            public void onGetIsUserLeadResult(int teamId, String teamName, String statusMessage, Throwable exception) {
                if (teamId != -1) {
                    PreferencesHelper.setTeamJobGroupId(BackgroundOperationService.this, teamId);
                    PreferencesHelper.setTeamName(BackgroundOperationService.this, teamName);
                    PreferencesHelper.setUserIsTeamLead(BackgroundOperationService.this, true);
                    Log.d(TAG, "User is team lead");
                } else {
                    PreferencesHelper.setUserIsTeamLead(BackgroundOperationService.this, false);
                    Log.d(TAG, "User is not team lead");
                }
            }
        }, PreferencesHelper.getToken(this), PreferencesHelper.getCurrentJobId(this));
    }


    /**
     * Marks the conversation read on the server. A false result is only logged, while exceptions
     * also show a toast.
     */
    private void markConversationRead(Intent intent) {
        int conversationId = intent.getIntExtra(InboxMessage.EXTRA_CONVERSATION_ID, -1);

        try {
            boolean result = MessageService.getInstance().markConversationRead(PreferencesHelper.getToken(this), conversationId);
            if (result) {
                Log.d(TAG, "Marked conversation as read");
            } else {
                Log.e(TAG, "Failed to mark conversation read");
            }
        } catch (ApplicationException e) {
            Log.e(TAG, "Failed to mark conversation read", e);
            displayToastOnUiThread("Failed to mark conversation read");
        } catch (AsyncRequestException e) {
            Log.e(TAG, "Failed to mark conversation read", e);
            displayToastOnUiThread("Failed to mark conversation read");
        }
    }

    /**
     * Builds a reported item from the extras, stamped with the current date. When it has a photo,
     * the camera's temp file is copied to the item's photo path keyed by its unique id, and then
     * the item is queued. The copy comes first, so a missing photo file stops the item from being
     * queued.
     */
    private void submitMissionOther(Intent intent) {
        MissionOtherItem item = new MissionOtherItem();
        ArrayList properties = intent.getParcelableArrayListExtra(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA);
        item.missionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
        item.category = intent.getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, -1);
        item.itemType = intent.getIntExtra(MissionConstants.ITEM_TYPE_EXTRA, -1);
        item.setPropertiesValues(properties);
        item.setReportedDate(JsonDateHelper.parseDate(new Date()));
        item.setHasPhoto(intent.getBooleanExtra("HasPhoto", false));
        item.scannedData = intent.getStringExtra(MissionConstants.SCANNED_DATA);

        try {
            if (item.isHasPhoto()) {
                FileUtils.copyFile(new CameraUtil().getTempFile(this), MissionOtherItem.getPhoto(getApplicationContext(), item.uniqueId));
            }

            MissionService.getInstance().addReportMissionOtherEventToQueue(item);
        } catch(IOException e) {
            Log.e(TAG, "Temporary item photo not found");
            displayToastOnUiThread("Failed to load item photo");
        } catch(AsyncRequestException e) {
            CyririoErrorHelper.ErrorMessage message = new CyririoErrorHelper.ErrorMessage("Something went wrong", "Failed to generate reported item data: " + e.getMessage());
            displayErrorToastOnUiThread(message);
        }
    }

    /**
     * The int in EXTRA_OPERATION_DATA is turned into an Action through Action.valueOf(int), with 0
     * as the default. The broadcast reason is the action's text.
     */
    private void recoverMissionOther(Intent intent) {
        MissionOtherItem item = intent.getParcelableExtra(MissionOtherItem.EXTRA_ITEM);
        MissionOtherItem.Action action = MissionOtherItem.Action.valueOf(intent.getIntExtra(EXTRA_OPERATION_DATA, 0));

        try {
            MissionService.getInstance().addUpdateMissionOtherEventToQueue(item, action);
            sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.RecoverItem, item.id, action.toString());
        } catch (AsyncRequestException e) {
            Log.e(TAG, "Failed to add recover item to queue", e);
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.RecoverItem, item.id, e.getMessage());
        }
    }

    /**
     * Toasts must be created on a looper thread. The worker thread can finish once onHandleIntent
     * returns, so every toast is posted to the main handler.
     */
    private void displayToastOnUiThread(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as displayToastOnUiThread, but the custom toast shows the error's title and message.
     */
    private void displayErrorToastOnUiThread(final CyririoErrorHelper.ErrorMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CustomToast.makeText(getApplicationContext(), message.title, message.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The field is assigned inside the runnable, on the main thread, once the toast exists.
     */
    private void displayCallingToastOnUiThread(final UserContact calleeContact){
        handler.post(new Runnable() {
            @Override
            public void run() {
                agentCallingToast = AgentCallingToast.makeText(getApplicationContext(), calleeContact, Toast.LENGTH_LONG);
                agentCallingToast.show();
            }
        });
    }

    /**
     * The diagram path is resolved against the stored image base URL. Picasso's fetch downloads it
     * into the cache without a target, so later loads can come from the cache.
     */
    private void downloadAirplaneDiagram(Intent intent) {
        String url = intent.getStringExtra(AirplaneTailNumber.EXTRA_DIAGRAM_URL);
        Uri uri = BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getApplicationContext()), url);
        BitmapCache.getPicassoInstance(getApplicationContext()).load(uri).fetch();
    }

    /**
     * Writes the item types text to the named cache file; a write failure is only logged.
     */
    private void storeItemTypes(String itemTypes) {
        try {
            ConfigurationService.getInstance().writeStringToFile(itemTypes, "mission_item_types.txt");
        } catch (ApplicationException e) {
            Log.e(TAG, "Failed to store mission item types", e);
        }
    }

    /**
     * Returns the cached item types text, or null when reading fails.
     */
    private String getItemTypesFromCache() {
        try {
            return ConfigurationService.getInstance().readStringFromFile("mission_item_types.txt");
        } catch (ApplicationException e) {
            Log.e(TAG, "Failed to read item types from cache");
        }

        return null;
    }

    /**
     * When the parsed list is not null, the raw response message, not the parsed list, is stored
     * as the user languages preference. A failure is logged with the error code and message.
     */
    private void getLanguagesFromServer(Intent intent) {
        ConfigurationService.getInstance().getUserLanguages(new ConfigurationService.Callback() {
            @Override
            public void onGetUserLanguagesResult(ArrayList<Language> languages, AsyncRequestResponse response, JSONException exception) {
                if (languages != null) {
                    PreferencesHelper.setUserLanguages(BackgroundOperationService.this, response.getMessage());
                    Log.d(TAG, "I've downloaded the user languages and stored them: " + response.getMessage());
                } else {
                    CyririoErrorHelper.logException(TAG, "Failed to get the supported languages: " + response.getErrorCode() +" " + response.getMessage(), exception);
                }
            }
        }, PreferencesHelper.getToken(this));
    }

    /**
     * Sends the preferred language id; the callback only logs the outcome.
     */
    private void sendChangeLanguageRequest(Intent intent) {
        int languageId = intent.getIntExtra(Language.EXTRA_LANGUAGE_ID, -1);
        UserService.getInstance().setUserPreferredLanguage(new UserService.Callback() {
            @Override
            public void onSetLanguageResult(String username, AsyncRequestResponse response, JSONException exception) {
                if (username != null) {
                    Log.d(TAG, "I have set language to " + username);
                } else {
                    Log.e(TAG, "I have failed to set the language " + response.getErrorCode() +  " " +  response.getMessage(), exception);
                }
            }
        }, PreferencesHelper.getToken(this), languageId);
    }

    /**
     * Adds LocationId, MissionAuditId and an optional Comment to the outcome's JSON, then submits
     * it. On success the pending id in "pendingAuditOutcomes" becomes Success, a broadcast is sent
     * and the method returns. A refusal marks the pending id Failed, shows a toast and broadcasts
     * the server message. The exception paths do not change the pending state.
     */
    private void updateAuditOutcome(Intent intent) {
        AuditOutput output = intent.getParcelableExtra(AuditOutput.EXTRA_AUDIT_OUTPUT);
        int auditId = intent.getIntExtra(MissionAudit.EXTRA_ID, -1);
        int locationId = intent.getIntExtra(Location.EXTRA_ID, -1);
        String comment = intent.getStringExtra(AuditOutput.EXTRA_COMMENT);

        try {
            JSONObject data = output.getJSON();
            data.put("LocationId", locationId);
            data.put("MissionAuditId", auditId);
            if (comment != null) {
                data.put("Comment", comment);
            }

            AuditWithExpandedLocationsDto auditWithExpandedLocationsDto = AuditService.getInstance().submitAuditOutput(PreferencesHelper.getToken(this), data);

            if(auditWithExpandedLocationsDto.isSuccess()) {
                PendingIdQueue.setPendingIdState(this, output.getId(), "pendingAuditOutcomes", PendingIdQueue.PendingIdState.Success);
                sendOperationCompleteBroadcastIntent(true, BackgroundOperationType.UpdateAuditOutcome, output.getId(), "Success");

                return;
            }
            else {
                displayToastOnUiThread(getString(R.string.item_not_submitted_please_try_again_toast_text));
            }

            PendingIdQueue.setPendingIdState(this, output.getId(), "pendingAuditOutcomes", PendingIdQueue.PendingIdState.Failed);

            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateAuditOutcome, output.getId(), auditWithExpandedLocationsDto.getMessage());
        } catch (ApplicationException e) {
            Log.e(TAG, "Failed to upload outcome", e);
            displayToastOnUiThread(getString(R.string.item_not_submitted_please_try_again_toast_text));
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateAuditOutcome, output.getId(), "Failed to upload photo");
        } catch (AsyncRequestException e) {
            Log.e(TAG, "Failed to upload photo", e);
            ServerErrorCodes.ServerError error = ServerErrorCodes.parseError(e.getErrorCode());
            // Only this server error shows the detailed error toast; other request errors show the
            // generic retry toast. Either way an AuditOutput.Exception is posted to EventBus.
            if (error.equals(ServerErrorCodes.ServerError.MissionAuditCompletedOrInvalidated)) {
                CyririoErrorHelper.ErrorMessage errorMessage = CyririoErrorHelper.getErrorMessage(this, e);
                displayErrorToastOnUiThread(errorMessage);
            }else {
                displayToastOnUiThread(getString(R.string.item_not_submitted_please_try_again_toast_text));
            }
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateAuditOutcome, output.getId(), "Failed to upload photo");
            EventBus.getDefault().post(new AuditOutput.Exception(e));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse audit outcome data", e);
            displayToastOnUiThread(getString(R.string.item_not_submitted_please_try_again_toast_text));
            sendOperationCompleteBroadcastIntent(false, BackgroundOperationType.UpdateAuditOutcome, output.getId(), "Failed to parse audit outcome data");
        }
    }

    private void getUpdatedMissionData(Intent intent) {
    }

    /**
     * The broadcast is restricted to this app's package, so only receivers in this app get it. The
     * Boolean result resolves to the Serializable putExtra overload, and since the stored value is
     * still a Boolean, getBooleanExtra reads it normally.
     */
    private void sendOperationCompleteBroadcastIntent(Boolean result, BackgroundOperationType type, int id, String reason) {
        Intent intent = new Intent(ACTION_OPERATION_COMPLETE);
        intent.putExtra(EXTRA_OPERATION_TYPE, type);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_REASON, reason);
        intent.putExtra(EXTRA_SOURCE_ID, id);
        intent.setPackage(getPackageName());

        Log.d(TAG, "Operation complete: " + result + ", " + type + ", id " + id + ", reason " + reason);

        sendBroadcast(intent);
    }

    /**
     * Static so other components can send a bare completion signal with a Context. It carries only
     * the type, so receivers reading the result, reason or source id get their getter defaults.
     */
    public static void sendOperationBroadcastIntent(Context context, BackgroundOperationType type) {
        Intent intent = new Intent(ACTION_OPERATION_COMPLETE);
        intent.putExtra(EXTRA_OPERATION_TYPE, type);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
