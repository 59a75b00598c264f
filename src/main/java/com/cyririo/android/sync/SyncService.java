/*
 * Runs offline events stored in EventQueue against the server on the IntentService worker thread.
 * Callers start it through execute with an Action ordinal: Queue stores one event, and Execute
 * peeks at the head event and syncs either that event or, for the batch types, every queued event
 * of the same type through MissionService. Events that succeed are removed from the queue, and
 * failed events are updated with an error and a status. Each outcome goes back through a
 * ResultReceiver. After a success it tickles itself, so the queue is drained one head or batch per
 * intent, and after an AsyncRequestException it schedules a tickle TICKLE_INTERVAL later.
 */
package com.cyririo.android.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.RetryConnectionService;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.events.OperationException;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service class responsible for queuing and syncing offline events.
 */
public class SyncService extends IntentService {

    public static final String TAG = "SyncService";
    /**
     * 10 * 1000 = 10000 ms, the delay scheduleTickle waits after a failed sync before trying the
     * queue again.
     */
    public static final int TICKLE_INTERVAL = 10 * 1000;

    /**
     * Holds the Action ordinal rather than its name, so the sender and onHandleIntent must share
     * the same constant order.
     */
    public static final String EXTRA_ACTION_TYPE = "EXTRA_ACTION_TYPE";
    public static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
    /**
     * Under RESULT_OK from Execute this key holds an int count of executed events; under
     * RESULT_ERROR it holds the exception. A successful Queue reply carries an empty bundle.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    /**
     * Set only by the AsyncRequestException path, so the default receiver can pick out a failed
     * MissionStart.
     */
    public static final String EXTRA_ERROR_EVENT_TYPE = "EXTRA_ERROR_EVENT_TYPE";

    /**
     * Mission id read from the event data under Mission.EXTRA_ID, or 0 when there is no event or
     * no such key.
     */
    public static final String EXTRA_ENTITY_ID = "EXTRA_ENTITY_ID";

    public static final int RESULT_ERROR = 1;
    public static final int RESULT_OK = 2;

    /**
     * Bound to the main looper, so the delayed tickle runs on the main thread and not on the
     * worker thread, whose looper the IntentService stops once it has no more work.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The name is given to the IntentService worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * The receiver may be null, as tickle passes, and onHandleIntent then supplies a default.
     * extraData is merged in last, so a key in it that matches EXTRA_ACTION_TYPE or EXTRA_RECEIVER
     * replaces that value.
     */
    public static void execute(Context context, Action action, Bundle extraData, final ResultReceiver receiver) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_ACTION_TYPE, action.ordinal());
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtras(extraData);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields -1, which fails the range check below, so the intent is dropped
        // with no reply at all.
        int actionTypeOrdinal = intent.getIntExtra(EXTRA_ACTION_TYPE, -1);
        ResultReceiver resultReceiver;
        if (actionTypeOrdinal >= 0 && actionTypeOrdinal < Action.values().length) {
            resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            if (resultReceiver == null) {
                // Default receiver for callers that passed none. It reacts only to a RESULT_ERROR
                // tagged with a MissionStart event type, posting a StartMission OperationException
                // on EventBus with the exception and entity id, and it ignores every other result.
                resultReceiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        if (resultCode == RESULT_ERROR && resultData.getSerializable(EXTRA_ERROR_EVENT_TYPE) != null &&
                                ((OfflineEvent.Type) resultData.getSerializable(EXTRA_ERROR_EVENT_TYPE)) == OfflineEvent.Type.MissionStart) {
                            EventBus.getDefault().post(new OperationException(BackgroundOperationService.BackgroundOperationType.StartMission,
                                    (AsyncRequestException) resultData.getSerializable(EXTRA_RESULT), resultData.getInt(EXTRA_ENTITY_ID, 0)));
                        }

                    }
                };
            }

            switch (Action.values()[actionTypeOrdinal]) {
                case Queue:
                    // Queue callers must put the OfflineEvent parcelable under the key
                    // OfflineEvent.EXTRA_DATA ("extraData").
                    addEventToQueue((OfflineEvent) intent.getParcelableExtra(OfflineEvent.EXTRA_DATA), resultReceiver);
                    break;
                case Execute:
                    try {
                        // The pause, resume, note, task, mission-other and complete-mission paths
                        // wrap server failures in SqlRequestException, so those failures land here
                        // and not in the retry handling inside parseAndExecuteSyncEvent.
                        parseAndExecuteSyncEvent(intent, resultReceiver);
                    } catch (SqlRequestException e) {
                        // This reply carries no event type or entity id and schedules no retry
                        // tickle; the head event stays in the queue as it was.
                        resultReceiver.send(RESULT_ERROR,  new BundleBuilder().putSerializable(EXTRA_RESULT, e).build());
                    }

                    break;
            }
        }
    }

    /**
     * Peeks at the head event without removing it, and its type picks the handler. TaskComplete,
     * CreateMissionNote, UpdateMissionOther and ReportMissionOther fetch every queued event of
     * that type and send them as one batch, while the other types handle only the head event.
     */
    private void parseAndExecuteSyncEvent(Intent intent, ResultReceiver resultReceiver) throws SqlRequestException {
        // Both are declared outside the try so the catch can tell whether to mark one head event
        // or a whole batch.
        OfflineEvent event = null;
        List<OfflineEvent> syncElementsFromQueue = null;
        try {
            event = EventQueue.getInstance().element();

            int executedEvents = 0;
            // An empty queue ends the chain of tickles: it replies RESULT_OK with 0 and does not
            // tickle again.
            if (event == null) {
                Log.i(TAG, "Nothing to sync");
                resultReceiver.send(RESULT_OK, new BundleBuilder()
                        .putInt(EXTRA_RESULT, executedEvents).build());
                return;
            }

            List<MissionOtherItem.SyncError> syncErrors;
            switch (event.getType()) {
                case TaskComplete:
                    syncElementsFromQueue = EventQueue.getInstance().elements(OfflineEvent.Type.TaskComplete);
                    List<UserTask.SyncError> errors = syncTaskComplete(syncElementsFromQueue);
                    // syncTaskComplete removes the failed events from this list, so its size is
                    // now the success count; for example 5 sent with 2 errors leaves 3.
                    executedEvents = syncElementsFromQueue.size();
                    break;
                case CreateMissionNote:
                    syncElementsFromQueue = EventQueue.getInstance().elements(OfflineEvent.Type.CreateMissionNote);
                    syncErrors = syncCreateNotes(syncElementsFromQueue);
                    // syncCreateNotes leaves its list intact, so failures are subtracted here; for
                    // example 5 notes with 2 errors gives 3.
                    executedEvents = syncElementsFromQueue.size() - syncErrors.size();
                    break;
                case UpdateMissionOther:
                    syncElementsFromQueue = EventQueue.getInstance().elements(OfflineEvent.Type.UpdateMissionOther);
                    syncErrors = syncRecoverMissionOther(syncElementsFromQueue);
                    executedEvents = syncElementsFromQueue.size();
                    break;
                case ReportMissionOther:
                    syncElementsFromQueue = EventQueue.getInstance().elements(OfflineEvent.Type.ReportMissionOther);
                    syncErrors = syncReportMissionOther(syncElementsFromQueue);
                    executedEvents = syncElementsFromQueue.size();
                    break;
                case SubmitMissionOtherPicture:
                    submitMissionOtherImage(event);
                    // The count is whatever remove returns.
                    executedEvents = EventQueue.getInstance().remove(event);
                    break;
                case PauseMission:
                    Log.d(TAG, "SyncService Pause " + event.toString());
                    executedEvents = syncPauseMission(event);
                    break;
                case ResumeMission:
                    Log.d(TAG, "SyncService ResumeMission " + event.toString());
                    executedEvents = syncResumeMission(event);
                    break;
                case MissionStart:
                    syncMissionStart(event);
                    executedEvents = EventQueue.getInstance().remove(event);
                    break;
                case MissionComplete:
                    // syncCompleteMission reads the head event again itself rather than taking
                    // event.
                    executedEvents = syncCompleteMission();
                    break;
                case ReportTimeChanged:
                    executedEvents = reportTimeChanged(event);
                    break;
                case ConfirmMissionStart:
                    executedEvents = confirmMissionStart(event);
                    break;
                case JoinMission:
                    executedEvents = joinMission(event);
                    break;
                case LeaveMission:
                    executedEvents = leaveMission(event);
                    break;
            }

            resultReceiver.send(RESULT_OK, new BundleBuilder()
                    .putInt(EXTRA_RESULT, executedEvents).build());
            // Starting the service again processes the next head event, so the queue drains one
            // intent at a time while the network is up.
            tickle(getApplicationContext());
        } catch (AsyncRequestException e) {
            // optInt returns 0 when the key is missing.
            int entityId = event != null ? event.getData().optInt(Mission.EXTRA_ID) : 0;
            OfflineEvent.Status offlineStatus = OfflineEvent.Status.PendingRetry;
            // application exceptions get more retries
            if (e.getServiceExceptionType().equalsIgnoreCase(ApplicationException.EXCEPTION_TYPE))
                offlineStatus = OfflineEvent.Status.PendingMoreRetries;

            // the team mission no longer exists, so drop the event from the queue to prevent further retries
            if (ServerErrorCodes.parseError(e.getErrorCode()).equals(ServerErrorCodes.ServerError.TeamMissionInvalid)) {
                // The event is dropped here, so the status set on this line is never stored.
                offlineStatus = OfflineEvent.Status.PendingDelete;
                EventQueue.getInstance().remove(event);
            } else if (syncElementsFromQueue != null) {
                updateWithError(syncElementsFromQueue, e.toString(), offlineStatus);
            } else if (event != null) {
                updateWithError(event, e.toString(), offlineStatus);
            }
            resultReceiver.send(RESULT_ERROR, new BundleBuilder().putSerializable(EXTRA_RESULT, e)
                    .putSerializable(EXTRA_ERROR_EVENT_TYPE, event != null ? event.getType() : null)
                    .putInt(EXTRA_ENTITY_ID, entityId)
                    .build());
            CyririoErrorHelper.logException(TAG, "Async Sync error", e);
            // A new tickle replaces any pending one and fires after TICKLE_INTERVAL.
            scheduleTickle(getApplicationContext());
        }
    }

    /**
     * The event is removed once the call returns, whether or not result.isSuccess(), and the flag
     * only sets the count to 1 or 0. If the call throws, the event stays queued and is marked by
     * the caller's catch. reportTimeChanged and confirmMissionStart below follow the same pattern.
     */
    private int joinMission(final OfflineEvent event) throws AsyncRequestException {
        ServiceResult result = MissionService.getInstance().syncJoinMission(event);
        EventQueue.getInstance().remove(event);
        return result.isSuccess() ? 1 : 0;
    }

    private int leaveMission(final OfflineEvent event) throws AsyncRequestException {
        ServiceResult result = MissionService.getInstance().syncLeaveMission(event);
        EventQueue.getInstance().remove(event);
        return result.isSuccess() ? 1 : 0;
    }

    private int reportTimeChanged(final OfflineEvent event) throws AsyncRequestException {
        ServiceResult result = MissionService.getInstance().reportTimeChanged(event);
        EventQueue.getInstance().remove(event);
        return result.isSuccess() ? 1 : 0;
    }

    private int confirmMissionStart(final OfflineEvent event) throws AsyncRequestException {
        ServiceResult result = MissionService.getInstance().confirmMissionStart(event);
        EventQueue.getInstance().remove(event);
        return result.isSuccess() ? 1 : 0;
    }

    /**
     * Works like joinMission, except that a server failure is wrapped in SqlRequestException, so
     * it skips the retry marking and goes to onHandleIntent's catch. syncResumeMission below does
     * the same.
     */
    private int syncPauseMission(final OfflineEvent event) throws SqlRequestException  {
        boolean isSuccess = false;
        try {
            ServiceResult result = MissionService.getInstance().syncMissionPause(event);
            EventQueue.getInstance().remove(event);
            isSuccess = result.isSuccess();
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
        return isSuccess ? 1 : 0;
    }

    private int syncResumeMission(final OfflineEvent event) throws SqlRequestException {
        boolean isSuccess = false;
        try {
            ServiceResult result = MissionService.getInstance().syncMissionResume(event);
            EventQueue.getInstance().remove(event);
            isSuccess = result.isSuccess();
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
        return isSuccess ? 1 : 0;
    }

    /**
     * Matches each returned error to a note by its SyncId, ignoring case. With no errors the whole
     * batch is removed. Otherwise matched notes are set to Error and updated in the queue, and the
     * rest are removed.
     */
    private List<MissionOtherItem.SyncError> syncCreateNotes(List<OfflineEvent> notesToSync) throws SqlRequestException {
        try {
            List<MissionOtherItem.SyncError> syncErrors = MissionService.getInstance().syncNotes(notesToSync);
            if (syncErrors.size() == 0) {
                EventQueue.getInstance().remove(notesToSync);
            } else {
                List<OfflineEvent> eventsWithErrors = new ArrayList<>(syncErrors.size());
                List<OfflineEvent> eventsWithNoErros = new ArrayList<>(notesToSync.size() - syncErrors.size());

                for (OfflineEvent noteToSync : notesToSync) {
                    for (MissionOtherItem.SyncError syncError : syncErrors) {
                        // The inner loop stops at the first matching error, so each note is
                        // checked against the errors at most once before it moves on.
                        if (noteToSync.getData().optString("SyncId").equalsIgnoreCase(syncError.uniqueId)) {
                            noteToSync.setStatus(OfflineEvent.Status.Error);
                            eventsWithErrors.add(noteToSync);
                            break;
                        }
                    }
                    // Every note without a matching error counts as synced, whether it was
                    // Pending or waiting for a retry.
                    if (!noteToSync.getStatus().equals(OfflineEvent.Status.Error)) {
                        eventsWithNoErros.add(noteToSync);
                    }
                }
                EventQueue.getInstance().remove(eventsWithNoErros);
                EventQueue.getInstance().update(eventsWithErrors);
            }
            return syncErrors;
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
    }

    /**
     * Returns 1 whenever MissionService returns without throwing.
     */
    private int syncCompleteMission() throws SqlRequestException {
        OfflineEvent event = EventQueue.getInstance().element();
        try {
            MissionService.getInstance().syncCompleteMissionEvent(event);
            return 1;
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
    }

    /**
     * Errors are matched to events by the integer EntityId in the event data. Each matched event
     * gets the error details, is set to Error and is taken out of elementsFromQueue, which is the
     * caller's list, so that list ends up holding only the successes that are then removed from
     * the queue.
     */
    private List<UserTask.SyncError> syncTaskComplete(List<OfflineEvent> elementsFromQueue) throws SqlRequestException {
        try {
            ArrayList<UserTask.SyncError> syncErrors = MissionService.getInstance().syncTaskCompleteList(elementsFromQueue);
            ArrayList<OfflineEvent> eventsToRetry = new ArrayList<>(syncErrors.size());
            for (UserTask.SyncError syncError : syncErrors) {
                for (int i = 0; i < elementsFromQueue.size(); i++) {
                    OfflineEvent offlineEvent = elementsFromQueue.get(i);
                    if (syncError.id == offlineEvent.getData().optInt("EntityId")) {
                        offlineEvent.setError(syncError.errorDetails);
                        offlineEvent.setStatus(OfflineEvent.Status.Error);
                        eventsToRetry.add(offlineEvent);
                        // Removing at i and then breaking at once means the index shift never
                        // skips an element, and each error claims at most one event, the first
                        // match.
                        elementsFromQueue.remove(i);
                        break;
                    }
                }
            }
            EventQueue.getInstance().update(eventsToRetry);
            EventQueue.getInstance().remove(elementsFromQueue);
            return syncErrors;
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
    }


    /**
     * A false return is turned into an AsyncRequestException, so the caller's catch marks the head
     * event for retry and schedules a tickle.
     */
    private void submitMissionOtherImage(OfflineEvent event) throws AsyncRequestException {
        boolean successSend = MissionService.getInstance().syncSubmitMissionOtherPicture(event);
        if(!successSend) {
            throw new AsyncRequestException(new ApplicationException("Failed to submit the mission other picture", new Exception("Picture upload was not accepted")));
        }
    }

    /**
     * Same flow as syncTaskComplete, but matches on the SyncId string, ignoring case, and shrinks
     * events to the successes before removing them from the queue.
     */
    private List<MissionOtherItem.SyncError> syncReportMissionOther(List<OfflineEvent> events) throws SqlRequestException {
        try {
            List<MissionOtherItem.SyncError> syncErrors = MissionService.getInstance().syncReportMissionOther(events);
            List<OfflineEvent> offlineEvents = new ArrayList<>(syncErrors.size());
            for (MissionOtherItem.SyncError syncError : syncErrors) {
                for (int i = 0; i < events.size(); i++) {
                    OfflineEvent offlineEvent = events.get(i);
                    if (syncError.uniqueId.equalsIgnoreCase(offlineEvent.getData().optString("SyncId"))) {
                        offlineEvent.setError(syncError.getErrorDetails());
                        offlineEvent.setStatus(OfflineEvent.Status.Error);
                        offlineEvents.add(offlineEvent);
                        events.remove(i);
                        break;
                    }
                }
            }
            EventQueue.getInstance().remove(events);
            EventQueue.getInstance().update(offlineEvents);
            return syncErrors;
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
    }



    /**
     * Same flow as syncReportMissionOther, but sends the batch through syncUpdateMissionOther.
     */
    private List<MissionOtherItem.SyncError> syncRecoverMissionOther(List<OfflineEvent> missionOtherEvents) throws SqlRequestException {
        try {
            List<MissionOtherItem.SyncError> syncErrors = MissionService.getInstance().syncUpdateMissionOther(missionOtherEvents);
            List<OfflineEvent> offlineEvents = new ArrayList<>(syncErrors.size());
            for (MissionOtherItem.SyncError syncError : syncErrors) {
                for (int i = 0; i < missionOtherEvents.size(); i++) {
                    OfflineEvent offlineEvent = missionOtherEvents.get(i);
                    if(syncError.uniqueId.equalsIgnoreCase(offlineEvent.getData().optString("SyncId"))) {
                        offlineEvent.setError(syncError.getErrorDetails());
                        offlineEvent.setStatus(OfflineEvent.Status.Error);
                        offlineEvents.add(offlineEvent);
                        missionOtherEvents.remove(i);
                        break;
                    }
                }
            }
            EventQueue.getInstance().remove(missionOtherEvents);
            EventQueue.getInstance().update(offlineEvents);
            return syncErrors;
        } catch (AsyncRequestException e) {
            throw new SqlRequestException(e);
        }
    }

    private void syncMissionStart(OfflineEvent event) throws AsyncRequestException {
        // The event's user id is passed as the team mission id.
        int userTeamMissionId = event.getUserId();
        JSONObject data = event.getData();
        try {
            MissionService.getInstance().syncStartMission(data, userTeamMissionId);
        } catch (JSONException e) {
            // Bad event JSON becomes an AsyncRequestException, so it gets the same retry marking
            // as a server failure.
            throw new AsyncRequestException(new ApplicationException("Failed to parse the sync event data", e));
        }
    }

    /**
     * Handles the Queue action: persists the event and replies with an empty RESULT_OK bundle, or
     * with RESULT_ERROR holding the SqlRequestException.
     */
    public void addEventToQueue(OfflineEvent event, ResultReceiver resultReceiver) {
        try {
            EventQueue.getInstance().add(event);
            resultReceiver.send(RESULT_OK, new BundleBuilder().build());
        } catch (SqlRequestException e) {
            resultReceiver.send(RESULT_ERROR, new BundleBuilder().putSerializable(EXTRA_RESULT, e).build());
        }
    }

    public static void tickle(Context context) {
        Log.d(TAG, "Tickling the sync service");
        // Network state is checked at call time. When offline, RetryConnectionService is started
        // instead of a sync.
        if (CheckNetworkConnectivity.checkNow(context)) {
            execute(context, Action.Execute, new Bundle(), null);
            Log.d(TAG, "Online mode, tickle succeeded");
        } else {
            RetryConnectionService.execute(context, RetryConnectionService.Action.Start);
            Log.d(TAG, "Offline mode, tickle failed");
        }
    }

    private void scheduleTickle(final Context applicationContext) {
        // Clearing earlier callbacks keeps at most one pending tickle per handler when failures
        // repeat.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tickle(applicationContext);
            }
        }, TICKLE_INTERVAL);
        Log.d(TAG, "Scheduled new tickle over millis: " + TICKLE_INTERVAL);
    }

    /**
     * Retries are counted only for the two retry statuses; any other status is stored without
     * changing the counter.
     */
    private void updateWithError(OfflineEvent elementsFromQueue, String exception, OfflineEvent.Status status) throws SqlRequestException {
        elementsFromQueue.setStatus(status);
        elementsFromQueue.setError(exception);
        if(status.equals(OfflineEvent.Status.PendingRetry) || status.equals(OfflineEvent.Status.PendingMoreRetries)) {
            elementsFromQueue.incrementRetries();
        }
        EventQueue.getInstance().update(elementsFromQueue);
    }

    /**
     * Pairs events and errors by index, so syncErrors must be at least as long as
     * elementsFromQueue.
     */
    private void updateWithErrors(List<OfflineEvent> elementsFromQueue, List<ISyncError> syncErrors, OfflineEvent.Status status) throws SqlRequestException {
        for (int i = 0; i < elementsFromQueue.size(); i++) {
            elementsFromQueue.get(i).setError(syncErrors.get(i).getErrorDetails());
            elementsFromQueue.get(i).setStatus(status);
            if(status.equals(OfflineEvent.Status.PendingRetry) || status.equals(OfflineEvent.Status.PendingMoreRetries)) {
                elementsFromQueue.get(i).incrementRetries();
            }
        }
        EventQueue.getInstance().update(elementsFromQueue);
    }

    /**
     * Applies the same error text and status to every event in the batch, then stores them in one
     * update.
     */
    private void updateWithError(List<OfflineEvent> elementsFromQueue, String exception, OfflineEvent.Status status) throws SqlRequestException {
        for (OfflineEvent offlineEvent : elementsFromQueue) {
            offlineEvent.setError(exception);
            offlineEvent.setStatus(status);
            if(status.equals(OfflineEvent.Status.PendingRetry) || status.equals(OfflineEvent.Status.PendingMoreRetries)) {
                offlineEvent.incrementRetries();
            }
        }
        EventQueue.getInstance().update(elementsFromQueue);
    }
}
