/*
 * Holds the single process-wide state of the active mission and drives its lifecycle. Accept,
 * arrive, start, pause, resume, complete and task completion each update the in-memory Mission and
 * then queue database writes and scorecard fetches as BackgroundOperationService intents. Timed
 * alerts are registered with WakeServiceController as AudioAlert alarms, and each alarm carries an
 * index into delayedAlerts, or TASK_ALERT for the overdue alert; playNextAlert later uses that
 * index to find and play the stored MissionAlert. displayNotification plays an alert's sound
 * sequence on a new thread under a partial wake lock, then posts its notification and toast. The
 * class also caches missions per job id, keeps unrecovered-item counters, and loads "mission
 * other" classes through a ResultReceiver, copying known category ids into MissionConstants.
 */
package com.cyririo.android.missions.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.cache.controller.WakeServiceController.Operation;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.lead.WorkActivity.MissionSource;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.GlobalUserService.OnLoadListener;
import com.cyririo.android.missions.model.ItemTypes;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.NotificationCounter;
import com.cyririo.android.missions.model.TaskProgress;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.notificationservice.BackgroundNotificationQueue;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.NewsService.UpdateType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.BackgroundOperationService.BackgroundOperationType;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.SoundSequencePlayer;
import com.cyririo.android.util.SoundSequencePlayer.OnSequenceCompleteListener;
import com.cyririo.android.util.SoundSequencePlayer.SoundFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class GlobalMissionService implements IMissionHandler {
  /**
   * Minimum milliseconds (30 * 1000 = 30 s) that must pass since lastMissionOtherRefresh before
   * tickleExtraMissionDataRefresh queues another LoadUnrecoveredItems; it is public and not final,
   * so it can be reassigned at run time.
   */
  public static long MISSION_OTHER_REFRESH_INTERVAL = 30 * 1000;
  private static final String TAG = "GlobalMission";
  /**
   * Bundle key under which startLoadingMission passes the current viewOnly flag to the
   * DownloadMission operation.
   */
  public static final String EXTRA_VIEW_ONLY = "EXTRA_VIEW_ONLY";
  // Alert index that marks the task overdue alert instead of a delayed alert
  private static final int TASK_ALERT = -99;

  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static GlobalMissionService INSTANCE;

  /**
   * The mission every lifecycle method acts on; it is null after release or
   * setCurrentMission(null). acceptMission, startMission, pauseMission, resumeMission and
   * completeTask dereference it without a check, so it must be set before they run.
   */
  private Mission currentMission;
  private Context mContext;
  private Date currentTaskLocalStartDate;

  /**
   * Set true by release and by setCurrentMission(null), and cleared only when a non-completed
   * mission is stored; isFinished also counts a null mission as finished, which stops new delayed
   * alerts and most alert playback.
   */
  private boolean finished = false;
  /**
   * Starts at a fixed early calendar value and is replaced with the server-adjusted current time
   * each time setCurrentMission stores a mission.
   */
  private Calendar staleNotificationDate;
  /**
   * Null until the first load; startLoadingMission refuses to start while this is Loading.
   */
  private LoadingStatus loadingStatus;
  private boolean viewOnly = false;
  /**
   * Null means never refreshed, so the first tickle always queues a load; only
   * resetLastMissionOtherRefreshDate moves it forward.
   */
  private DateTime lastMissionOtherRefresh = null;
  private DateTime lastMissionRefresh;
  /**
   * When true, startMission and checkForExpiredTasks skip marking tasks as expired.
   */
  private boolean needsReload = false;

  /**
   * Becomes true only when a non-null class list arrives through loadMissionOtherClasses; while it
   * is false, every getMissionOtherClasses call queues another load.
   */
  private AtomicBoolean missionOtherClasesLoadedFromServer = new AtomicBoolean(false);
  private ArrayList<MissionOtherClass> missionOtherClasses;
  /**
   * Per-category counts; getUnrecoveredItemsCount sums them, and release clears them to null.
   */
  private ArrayList<NotificationCounter> otherItemsCounters;

  /**
   * The ordinal of each constant is the alarm unique code used by scheduleNotification and
   * cancelAlarm, so reordering the constants changes which alarms a cancel matches.
   */
  public enum MissionAlertType {
    Start,
    TaskOverdue,
    InitialWarning15,
    InitialWarning5,
    FinalWarning,
    MissionEnd,
    MissionComplete,
    MissionPaused,
    MissionResumed,
    MissionAccepted,
    MissionArrived,
    XpEarned
  }

  /**
   * None after resetLoadingStatus, Loading after startLoadingMission, Successful or Failed after
   * completeLoadingMission.
   */
  public enum LoadingStatus {
    None,
    Loading,
    Successful,
    Failed,
  }

  /**
   * Alerts registered as alarms. For any alert that isn't an overdue alert, its position in this
   * list is the EXTRA_INDEX the alarm carries back, so the list must not be reordered or shrunk
   * while alarms are pending; it is null after releaseAlerts and recreated when needed.
   */
  private ArrayList<MissionAlert> delayedAlerts;
  /**
   * The overdue alert that plays when an alarm fires with TASK_ALERT; each new scheduling
   * overwrites it.
   */
  private MissionAlert taskOverdueAlert;

  /**
   * Mission lists keyed by job id; getCachedMissions, setCachedMissions and removeCachedMission
   * read and change this map.
   */
  private HashMap<Integer, ArrayList<Mission>> cachedMissions;

  private final BackgroundNotificationQueue queue;

  /**
   * A private constructor, so instances come only from getInstance.
   */
  private GlobalMissionService(Context mContext) {
    this.mContext = mContext;
    staleNotificationDate = Calendar.getInstance();
    staleNotificationDate.set(2012, 1, 1);
    delayedAlerts = new ArrayList<MissionAlert>();
    cachedMissions = new HashMap<>();
    queue = new BackgroundNotificationQueue();

    PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    // The single wake lock that every displayNotification call acquires; PARTIAL keeps the CPU
    // running while an alert sound plays with the screen off.
    mAudioAlertWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "audioAlertWakeLock");
  }

  public static GlobalMissionService getInstance() {
    if (INSTANCE == null) {
      // The instance keeps the application context rather than any caller's context.
      INSTANCE = new GlobalMissionService(CyriRioApplication.getInstance().getApplicationContext());
    }
    return INSTANCE;
  }

  public Mission getCurrentMission() {
    return currentMission;
  }

  /**
   * A null argument clears the mission and marks it finished without cancelling alarms. The first
   * mission is stored by reference; later ones are copied into the existing object through set, so
   * the identity of currentMission stays the same.
   */
  public void setCurrentMission(Mission currentMission) {
    synchronized (this) {
      if (currentMission == null) {
        this.currentMission = null;
        finished = true;
        return;
      } else if (this.currentMission == null) {
        this.currentMission = currentMission;
      } else {
        this.currentMission.set(currentMission);
      }

      // Only a non-completed status clears finished; a COMPLETED mission keeps whatever value
      // finished already had.
      if (!MissionStatus.COMPLETED.equalsIgnoreCase(this.currentMission.getStatus())) {
        finished = false;
      }

      // For a started mission with tasks, this rebuilds task start state. In sequential mode only
      // the first task is marked started from the mission start, and every task is saved to the
      // database, last task first. In non-sequential mode every task is started with the mission
      // start date and allotted time, and nothing is saved here.
      if ((this.currentMission.statusIn(MissionStatus.STARTED)) &&
            (this.currentMission.getTasks() != null) &&
            (this.currentMission.getTasks().size() > 0)) {
        if (!this.currentMission.allowCompleteTaskNonSequential()) {
          this.currentMission.getTasks().get(0).setSequentialTaskAsStarted(this.currentMission.getStartDate());
          for (int i = this.currentMission.getTasks().size() - 1; i >= 0; i--) {
            TasksDatabaseAccess.getInstance().saveTaskInDb(this.currentMission.getTasks().get(i));
          }
        } else {
          if ((this.currentMission != null) && (this.currentMission.getTasks() != null)) {
            for (int i = this.currentMission.getTasks().size() - 1; i >= 0; i--) {
              this.currentMission.getTasks().get(i).setNonSequentialTaskAsStarted(this.currentMission.getStartDate(),
                    this.currentMission.getAllottedTime());
            }
          }
        }
      }

      Calendar currentDate = Calendar.getInstance();
      // The server offset is multiplied by 1000 before it is added to milliseconds, so it is in
      // seconds; for example, an offset of 90 moves the date 90 000 ms ahead.
      currentDate.setTimeInMillis(currentDate.getTimeInMillis() + UserAccountInfo.getInstance().getServerTimeOffset() * 1000);
      setStaleNotificationDate(currentDate);

      // Alarms are re-armed only for STARTED missions; paused or accepted missions get none.
      if (MissionStatus.STARTED.equalsIgnoreCase(this.currentMission.getStatus())) {
        trySettingAlerts();
      }
    }
  }

  /**
   * Both branches schedule alerts at once; playingAlerts changes only which message is logged.
   */
  private void trySettingAlerts() {
    if (playingAlerts <= 0) {
      Log.d(TAG, "No alerts are currently playing. Setting alerts now");
      setMissionDelayedAlerts();
    } else {
      setMissionDelayedAlerts();
      Log.d(TAG, playingAlerts + " alerts are currently playing. Trying to set alerts in 1000 ms");
    }
  }

  /**
   * The overdue alarms are added first, then the mission warnings, so the warnings get list
   * indexes after the overdue entries.
   */
  private void setMissionDelayedAlerts() {
    if (isFinished()) {
      return;
    }

    if (delayedAlerts == null) {
      delayedAlerts = new ArrayList<MissionAlert>();
    }

    Log.d(TAG, "Setting delayed mission alerts");

    scheduleTaskOverdueAlert();

    int allottedTime = currentMission.getAllottedTime();
    int remTimeMillis = currentMission.getRemainingTime() * 1000;

    // Example: allotted 3600 s and remaining 1800 s give remTimeMillis 1 800 000, so
    // InitialWarning15 fires at 900 000 ms, FinalWarning at 1 680 000 and MissionEnd at 1 800 000.
    // With 1200 s allotted, InitialWarning5 is used instead; below 900 s neither warning is used.
    if (allottedTime >= 3600) {
      scheduleNotification(MissionAlert.createAlert(mContext, MissionAlertType.InitialWarning15), remTimeMillis -
            15 * 60 * 1000);
    } else if (allottedTime >= 15 * 60) {
      scheduleNotification(MissionAlert.createAlert(mContext, MissionAlertType.InitialWarning5), remTimeMillis -
            5 * 60 * 1000);
    }

    // Delays at or below zero are dropped by scheduleNotification; with 60 s remaining, for
    // example, FinalWarning gets -60 000 ms and is never scheduled.
    scheduleNotification(MissionAlert.createAlert(mContext, MissionAlertType.FinalWarning), remTimeMillis -
          2 * 60 * 1000);
    scheduleNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionEnd), remTimeMillis);
  }

  /**
   * Cached missions and loadingStatus are left untouched; only the active mission, its alarms and
   * the item counters are cleared.
   */
  public void release() {
    currentMission = null;
    finished = true;
    tryReleaseAlerts();
    lostandFoundCount = 0;
    maintenanceCount = 0;
    securityCount = 0;
    boardingPassCount = 0;
    blockOutCount = 0;
    otherItemsCounters = null;
  }

  /**
   * Both branches release at once; playingAlerts changes only the log message.
   */
  public void tryReleaseAlerts() {
    if (playingAlerts <= 0) {
      Log.d(TAG, "No alerts are currently playing. Releasing alerts now");
      releaseAlerts();
    } else {
      releaseAlerts();
      Log.d(TAG, playingAlerts + " alerts are currently playing. Trying to release alerts in 1000 ms");
    }
  }

  private void releaseAlerts() {
    Log.d(TAG, "Releasing alerts");
    if (delayedAlerts != null) {
      for (MissionAlert alert : delayedAlerts) {
        // Each alarm is cancelled by its alert type's ordinal, the same unique code
        // scheduleNotification used, so every overdue alert shares the TaskOverdue code.
        WakeServiceController.cancelAlarm(mContext, Operation.AudioAlert, alert.getAlertType().ordinal());
      }
    }
    delayedAlerts = null;
    taskOverdueAlert = null;
    // The counter is forced to zero even if a sound thread is still running; that thread's later
    // decrement is clamped at zero by incrementPlayingAlerts.
    playingAlerts = 0;
  }

  public boolean startLoadingMission(int missionId, MissionSource loadSource) {
    // Returns false without doing anything when a load is already running or the source is Memory.
    if (LoadingStatus.Loading.equals(loadingStatus) || WorkActivity.MissionSource.Memory.equals(loadSource)) {
      CyririoErrorHelper.logMessage(TAG, "Tried to load mission, but it's already loading");
      return false;
    } else {
      Log.d(TAG, "Started loading mission from " + loadSource);

      Bundle extras = new Bundle();
      extras.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, missionId);
      extras.putBoolean(WorkActivity.EXTRA_MISSION_FROM_CACHE, MissionSource.Cache.equals(loadSource));
      extras.putBoolean(GlobalMissionService.EXTRA_VIEW_ONLY, viewOnly);
      Intent i = BackgroundOperationService
            .createIntent(mContext, BackgroundOperationType.DownloadMission, extras, true);
      mContext.startService(i);
      // Only completeLoadingMission or resetLoadingStatus moves the status out of Loading, so a
      // load whose completion is never reported blocks every later load.
      loadingStatus = LoadingStatus.Loading;
      return true;
    }
  }

  /**
   * On success currentMission must already be set, because its id is stored as the active mission.
   */
  public synchronized void completeLoadingMission(boolean success) {
    Log.d(TAG, "Completed loading mission with success: " + success);
    if (success) {
      loadingStatus = LoadingStatus.Successful;
      PreferencesHelper.setActiveMissionId(mContext, currentMission.getId());
      // Only a started or paused mission requests a fresh scorecard for the signed-in user.
      if (MissionStatus.STARTED.equalsIgnoreCase(currentMission.getStatus()) ||
            MissionStatus.PAUSED.equalsIgnoreCase(currentMission.getStatus())) {
        //TODO: This is code repetition. Is there any way it can be avoided??
        mContext.startService(BackgroundOperationService
              .createIntent(
                    mContext,
                    BackgroundOperationType.GetNewScorecard,
                    new BundleBuilder()
                          .putInt(UserContact.EXTRA_ID,
                                GlobalUserService.getInstance().getMe().getUserId())
                          .putInt(Mission.EXTRA_ID, currentMission.getId())
                          .putBoolean(NewScorecard.EXTRA_FROM_SAS, true)
                          .build(), true));
      }
    } else {
      loadingStatus = LoadingStatus.Failed;
    }
  }

  public LoadingStatus getLoadingStatus() {
    return loadingStatus;
  }

  /**
   * Also clears viewOnly, which the next startLoadingMission would otherwise pass along.
   */
  public synchronized void resetLoadingStatus() {
    loadingStatus = LoadingStatus.None;
    viewOnly = false;
  }

  @Override
  public void acceptMission(String dateStr) {
    currentMission.setStatus(MissionStatus.ACCEPTED);
    displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionAccepted));
    // A null date means now, formatted by JsonDateHelper; the same default is used by
    // arriveMission, startMission and completeMission.
    dateStr = dateStr == null ? JsonDateHelper.parseDate(new Date()) : dateStr;
    currentMission.setAssignedDate(dateStr);
    // Setting the first-start flag makes the next checkForExpiredTasks run markTasksExpired once.
    currentMission.setFirstStart(mContext, true);
    this.triggerUpdateMissionInDb();
  }

  @Override
  public void arriveMission(String dateStr) {
    if ((currentMission != null) && (currentMission.getStatus() != null)) {
      // Only ACCEPTED moves to ARRIVED and plays the arrival alert; the arrival date and
      // first-start flag are updated for any non-null status.
      if (MissionStatus.ACCEPTED.equalsIgnoreCase(currentMission.getStatus())) {
        currentMission.setStatus(MissionStatus.ARRIVED);
        displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionArrived));
      }

      dateStr = dateStr == null ? JsonDateHelper.parseDate(new Date()) : dateStr;
      currentMission.setArrivalDate(dateStr);
      currentMission.setFirstStart(mContext, true);
      this.triggerUpdateMissionInDb();
    } else {
      CyririoErrorHelper
            .logException(new RuntimeException("GlobalMission Current Mission or Mission Status is null"));
    }
  }

  @Override
  public void startMission(String dateStr) {
    currentMission.setStatus(MissionStatus.STARTED);
    currentMission.setFresh(false);
    dateStr = dateStr == null ? JsonDateHelper.parseDate(new Date()) : dateStr;

    // The start date is set before setMissionTasksStartDate, which copies it into the tasks.
    currentMission.setStartDate(dateStr);
    currentTaskLocalStartDate = new Date();

    setMissionTasksStartDate();

    PreferencesHelper.setActiveMissionId(mContext, currentMission.getId());
    // The Start alert plays only if the mission isn't finished; setCurrentMission must have
    // cleared finished beforehand.
    displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.Start));
    trySettingAlerts();
    triggerUpdateMissionInDb();

    // When no reload is pending, checkForExpiredTasks marks as expired the tasks whose cumulative
    // allotted time has already passed.
    if (!needsReload) {
      checkForExpiredTasks();
    }

    //TODO: This is code repetition. Is there any way it can be avoided??
    mContext.startService(BackgroundOperationService
          .createIntent(
                mContext,
                BackgroundOperationType.GetNewScorecard,
                new BundleBuilder()
                      .putInt(UserContact.EXTRA_ID,
                            GlobalUserService.getInstance().getMe().getUserId())
                      .putInt(Mission.EXTRA_ID, currentMission.getId())
                      .putBoolean(NewScorecard.EXTRA_FROM_SAS, true)
                      .build(), true));
  }

  private void setMissionTasksStartDate() {
    // In sequential mode only the first task starts here; each following task is started by
    // completeTask when the one before it finishes.
    if (currentMission.allowCompleteTaskNonSequential()) {
      setTasksStartDate();
    } else {
      if ((currentMission.getTasks() != null) && (currentMission.getTasks().size() > 0)) {
        currentMission.getTasks().get(0).setStatus("Started");
        currentMission.getTasks().get(0).setStartDate(currentMission.getStartDate());
      }
    }
  }

  private void setTasksStartDate() {
    for (UserTask task : currentMission.getTasks()) {
      task.setNonSequentialTaskAsStarted(currentMission.getStartDate(), currentMission.getAllottedTime());
    }
  }

  @Override
  public void pauseMission(String dateStr) {
    // Ignored unless the mission is STARTED; on pause the pending alarms are cancelled so no
    // warning fires while the clock is stopped.
    if (MissionStatus.STARTED.equalsIgnoreCase(currentMission.getStatus())) {
      currentMission.pause(dateStr);
      displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionPaused));
      tryReleaseAlerts();
      delayedAlerts = null;
      taskOverdueAlert = null;
      NotificationQueueController.getInstance().releaseNotificationFromQueue();
      triggerUpdateMissionInDb();
    }
  }

  @Override
  public void resumeMission(String dateStr) {
    if (currentMission.statusIn(MissionStatus.PAUSED)) {
      // After resume, trySettingAlerts recomputes every alarm from the mission's remaining time.
      currentMission.resume(dateStr);
      PreferencesHelper.setActiveMissionId(mContext, currentMission.getId());
      displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionResumed));
      trySettingAlerts();
      NotificationQueueController.getInstance().releaseNotificationFromQueue();
      triggerUpdateMissionInDb();
    }
  }

  @Override
  public void completeMission(final String dateStr) {
    if ((currentMission != null) && MissionStatus.STARTED.equalsIgnoreCase(currentMission.getStatus())) {
      // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
      // one. When the runnable fires, release() has already run; displayNotification still lets
      // MissionComplete through because that type is exempt from the finished check.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.MissionComplete));
        }
      }, 500);
      String completeDate = dateStr == null ? JsonDateHelper.parseDate(new Date()) : dateStr;
      currentMission.setStatus(MissionStatus.COMPLETED);
      currentMission.setCompletedDate(completeDate);
      currentMission.setFirstStart(mContext, true);

      // The mission id is read here, before release() below sets currentMission to null.
      mContext.startService(BackgroundOperationService
            .createIntent(
                  mContext,
                  BackgroundOperationType.CompleteMissionInDb,
                  new BundleBuilder()
                        .putInt(Mission.EXTRA_ID, currentMission.getId())
                        .putString(BackgroundOperationService.EXTRA_OPERATION_DATA, completeDate)
                        .build(), true));

      // If the mission isn't in the cache for its job, removeCachedMission clears the active id
      // and marks the mission DELETED before release runs.
      removeCachedMission(currentMission.getJobId(), currentMission.getId());
      release();

      PreferencesHelper.setActiveMissionId(mContext, 0);
      // Takes one off the pending new-missions count.
      NewsService.getInstance().incrementPendingUpdates(UpdateType.NewMissionsCount, -1);
      NotificationQueueController.getInstance().reset();
    } else {
      CyririoErrorHelper
            .logException(new ApplicationException("Null mission in completeMission(). Date: " + dateStr
                  + ", pending mission id: " + PreferencesHelper.getActiveMissionId(mContext)));
    }
  }

  @Override
  public UserTask completeTask(int taskId, TaskProgress taskProgress, boolean startNextTask) {
    // XpEarned plays before the task is checked, so it sounds even when null is returned for an
    // unknown task.
    displayNotification(MissionAlert.createAlert(mContext, MissionAlertType.XpEarned));
    UserTask currentTask;
    // A task missing from the mission's list is loaded from the database; such a task then never
    // matches in the next-task loop below, so null is returned.
    if (currentMission.getTaskById(taskId) != null) {
      currentTask = currentMission.getTaskById(taskId);
    } else {
      currentTask = TasksDatabaseAccess.getInstance().getUserTaskFromDb(taskId);
    }
    if ((currentTask == null) || (currentTask.getStatus() == null)) {
      CyririoErrorHelper.logException(
            "GlobalMission Invalid task id " + taskId + " current mission id "
                  + currentMission.getId(),
            new Throwable("Invalid task id"));
      return null;
    }

    if (currentTask.getStatus() != null) {
      // A wrong status is only logged; the task is still completed. An Expired task keeps Expired,
      // but its dates are still overwritten.
      if (!currentTask.statusIn("Started", "Paused", "Expired")) {
        CyririoErrorHelper.logException(new Throwable("Tried to complete task in invalid status: " + currentTask.getStatus()));
      }
      if (!currentTask.statusIn("Expired")) {
        currentTask.setStatus("Completed");
      }
    }

    currentTask.setEndDate(taskProgress.getEndDate());
    currentTask.setStartDate(taskProgress.getStartDate());

    triggerUpdateTaskInDb(currentTask);

    if (startNextTask) {
      // The next task is the list entry after the completed one. A next task that is already
      // Expired schedules an overdue alert 100 ms later; in non-sequential mode a next task that
      // isn't expired keeps its status and no alarm is set.
      for (int i = 0; i < currentMission.getTasks().size(); i++) {
        if (currentMission.getTasks().get(i).getId() == taskId) {
          if (i < currentMission.getTasks().size() - 1) {
            UserTask nextTask = currentMission.getTasks().get(i + 1);
            nextTask.setStartDate(taskProgress.getEndDate());
            currentTaskLocalStartDate = new Date();
            if (!nextTask.statusIn("Expired")) {
              if (!currentMission.allowCompleteTaskNonSequential()) {
                nextTask.setStatus("Started");
                scheduleTaskOverdueAlert();
              }
            } else {
              taskOverdueAlert = MissionAlert.createAlert(mContext, MissionAlertType.TaskOverdue);
              scheduleNotification(taskOverdueAlert, 100);
            }
            triggerUpdateTaskInDb(nextTask); //trigger db insert

            return nextTask;
          } else {
            // When the completed task is the last one, the overdue alarm is cancelled and the loop
            // ends without a next task, so null is returned.
            CyririoErrorHelper.logMessage(TAG, "There is no next task");
            WakeServiceController.cancelAlarm(mContext, Operation.AudioAlert, MissionAlertType.TaskOverdue.ordinal());
          }
        }
      }
    }
    return null;
  }

  @Override
  public void resetMissionToAssigned() {
    if (currentMission == null) {
      return;
    }

    currentMission.setStatus(MissionStatus.NOT_STARTED);
    currentMission.setArrivalDate(null);
    currentMission.setAssignedDate(null);
  }

  /**
   * Sends only the mission id, so currentMission must be non-null.
   */
  public void triggerUpdateMissionInDb() { //trigger db insert
    mContext.startService(BackgroundOperationService
          .createIntent(
                mContext,
                BackgroundOperationType.UpdateMissionInDb,
                new BundleBuilder()
                      .putInt(Mission.EXTRA_ID, currentMission.getId())
                      .build(), true));
  }

  public void triggerUpdateTaskInDb(UserTask task) { //trigger db insert
    mContext.startService(BackgroundOperationService
          .createIntent(
                mContext,
                BackgroundOperationType.UpdateTaskInDb,
                new BundleBuilder()
                      .putParcelable(UserTask.EXTRA_TASK, task)
                      .build(), true));
  }

  /**
   * One overdue alarm is set per in-progress task; taskOverdueAlert ends up holding the alert of
   * the last task in that list.
   */
  public void scheduleTaskOverdueAlert() {
    for (UserTask task : currentMission.getTasksInProgress()) {
      handleTaskOverdueAlert(task);
    }
  }

  private void handleTaskOverdueAlert(UserTask task) {
    if (task == null) {
      return;
    }

    // Example: 120 s of task time remaining and 600 allotted give 120 * 1000 + 600 * 0.5 = 120 300
    // ms.
    long remaining = (long) (currentMission.getTaskRemainingTime(task) * 1000L
          + task.getAllottedTime() * 0.5);

    // A task far enough past its time gives a negative value and gets no alarm; for example, -10 s
    // remaining with 600 allotted gives -9 700.
    if (remaining > 0) {
      if (delayedAlerts == null) {
        delayedAlerts = new ArrayList<>();
      }

      taskOverdueAlert = MissionAlert.createAlert(mContext, MissionAlertType.TaskOverdue);
      scheduleNotification(taskOverdueAlert, (int) remaining);
    }
  }

  /**
   * delayedAlerts must be non-null here. Example: with one in-progress task, the overdue alert is
   * stored at position 0 and sent as TASK_ALERT, then InitialWarning15 gets index 1, FinalWarning
   * 2 and MissionEnd 3.
   */
  public void scheduleNotification(MissionAlert alert, int remTime) {
    if (remTime > 0) {
      delayedAlerts.add(alert);
      Bundle params = new Bundle();
      if (alert.getAlertType() != MissionAlertType.TaskOverdue) {
        params.putInt(MissionAlert.EXTRA_INDEX, delayedAlerts.size() - 1);
      } else {
        params.putInt(MissionAlert.EXTRA_INDEX, TASK_ALERT);
      }
      params.putInt(WakeServiceController.EXTRA_OPERATION_UNIQUE_CODE, alert.getAlertType().ordinal());
      WakeServiceController.setAlarm(mContext, Operation.AudioAlert, params, remTime);
    }
  }

  public void displayNotification(final MissionAlert alert) {

    Log.d(TAG, "Trying to play alert: " + alert.getAlertType().toString() + " " + ((currentMission != null) ?
          ("Mission " + currentMission.getStatus()) : "Mission null"));

    // isFinished is checked before getStatus, and it is true when currentMission is null, so the
    // status calls never see a null mission. MissionComplete skips this check entirely.
    if (!alert.getAlertType().equals(MissionAlertType.MissionComplete) &&
          (isFinished() || (MissionStatus.COMPLETED.equalsIgnoreCase(currentMission.getStatus())) ||
                (MissionStatus.DELETED.equalsIgnoreCase(currentMission.getStatus())))) {
      return;
    }

    // The counter and wake lock are taken on the caller's thread. Each acquire is matched by
    // exactly one release: either in the sequence callback or at once when the alert has no
    // sounds.
    incrementPlayingAlerts(1);
    mAudioAlertWakeLock.acquire();
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Playing " + alert.getAlertType() + " at " + new Date().toLocaleString());
        SoundSequencePlayer player = new SoundSequencePlayer();
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        if ((alert.getSoundArray() != null) && (alert.getSoundArray().size() > 0)) {
          SoundFragment[] sounds = new SoundFragment[alert.getSoundArray().size()];
          for (int i = 0; i < alert.getSoundArray().size(); i++) {
            sounds[i] = new SoundFragment(alert.getSoundArray().get(i));
          }
          player.play(context, sounds, new OnSequenceCompleteListener() {
            @Override
            public void onComplete() {
              incrementPlayingAlerts(-1);
              mAudioAlertWakeLock.release();
            }
          });
        } else {
          incrementPlayingAlerts(-1);
          mAudioAlertWakeLock.release();
        }

        // The notification and toast are posted as soon as play returns. The fixed notification id
        // makes each alert replace the previous one in the notification shade.
        if (alert.getNotification() != null) {
          NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          manager.notify(42, alert.getNotification());
        }

        if (alert.getToast() != null) {
          alert.getToast().show();
        }
      }
    });

    t.start();
  }

  /**
   * Clamped to 0 or 1 by incrementPlayingAlerts, so it works as a flag rather than a count.
   */
  private int playingAlerts = 0;
  private final PowerManager.WakeLock mAudioAlertWakeLock;

  public boolean isFinished() {
    return finished || currentMission == null;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public Calendar getStaleNotificationDate() {
    return staleNotificationDate;
  }

  public void setStaleNotificationDate(Calendar staleNotificationDate) {
    this.staleNotificationDate = staleNotificationDate;
  }

  /**
   * When nothing is cached, a new empty list is returned without being stored, so adding to it
   * does not cache anything.
   */
  public ArrayList<Mission> getCachedMissions(int jobId) {
    return cachedMissions.get(jobId) != null ? cachedMissions.get(jobId) : new ArrayList<Mission>();
  }

  public void setCachedMissions(int jobId, ArrayList<Mission> cachedMissions) {
    this.cachedMissions.put(jobId, cachedMissions);
  }

  public void clearCachedMissions() {
    cachedMissions.clear();
    Log.d(TAG, "Cleared cached missions");
  }

  /**
   * Only the first mission with a matching id is removed, and the method returns there.
   */
  public void removeCachedMission(int jobId, int missionId) {
    if (cachedMissions.get(jobId) != null) {
      for (int i = 0; i < cachedMissions.get(jobId).size(); i++) {
        if (cachedMissions.get(jobId).get(i).getId() == missionId) {
          cachedMissions.get(jobId).remove(i);
          Log.d(TAG, "Removed cached mission with id " + missionId);
          return;
        }
      }
    }
    // Reached when the job has no list or no match. It clears the active mission id and marks the
    // current mission DELETED even if that mission's id differs from missionId.
    PreferencesHelper.setActiveMissionId(mContext, 0);
    if (currentMission != null) {
      currentMission.setStatus(MissionStatus.DELETED);
    }
    Log.d(TAG, "Tried to remove mission with id " + missionId + " from cache, but not found");
  }

  private void displayTaskAlert() {
    if (taskOverdueAlert != null) {
      displayNotification(taskOverdueAlert);
    } else {
      Log.d(TAG, "Task alert is null");
    }
  }

  private void displayNotificationScheduledNotification(int alertIndex) {
    // The bounds of alertIndex are checked by the caller, playNextAlert.
    MissionAlert alert = delayedAlerts.get(alertIndex);
    if (alert != null) {
      displayNotification(alert);
    } else {
      Log.d(TAG, "Alert " + alert.getAlertType() + " is null");
    }
  }

  /**
   * Synchronized because decrements come from the sound callbacks on other threads. Example: two
   * overlapping alerts give 1, then 1 after clamping, and the first to finish drops the counter to
   * 0 while the second is still playing.
   */
  private synchronized void incrementPlayingAlerts(int value) {
    Log.d(TAG, "Increment alerts " + value);
    playingAlerts += value;
    if (playingAlerts > 1) {
      playingAlerts = 1;
    }
    if (playingAlerts < 0) {
      playingAlerts = 0;
    }
  }

  public BackgroundNotificationQueue getNotificationQueue() {
    return queue;
  }

  /**
   * Called when an AudioAlert alarm fires with its EXTRA_INDEX. TASK_ALERT plays taskOverdueAlert;
   * any other index is looked up in delayedAlerts, and an index into a list already released or
   * shortened is only logged.
   */
  public void playNextAlert(int alertIndex) {
    if (alertIndex != TASK_ALERT) {
      if (delayedAlerts != null) {
        if ((alertIndex >= 0) && (alertIndex < delayedAlerts.size())) {
          displayNotificationScheduledNotification(alertIndex);
        } else {
          Log.wtf(TAG, "Alert index out of bounds: " + alertIndex + ". Alert list size: " + delayedAlerts.size());
        }
      } else {
        Log.w(TAG, "Tried to play alert with null delayed alerts");
      }
    } else {
      displayTaskAlert();
    }
  }

  public boolean isViewOnly() {
    return viewOnly;
  }

  public void setViewOnly(boolean viewOnly) {
    this.viewOnly = viewOnly;
  }

  public void setAllTasksComplete(boolean allTasksComplete) {
    if (currentMission != null) {
      currentMission.setAllTasksComplete(allTasksComplete);
    }
  }

  public boolean areAllTasksComplete() {
    return (currentMission != null && currentMission.getAllTasksComplete());
  }

  public void displayLateMissionStartAlert(int delay) {
    // Sends a LateMissionStart broadcast through BackgroundOperationService.
    BackgroundOperationService.sendOperationBroadcastIntent(mContext, BackgroundOperationType.LateMissionStart);
  }

  public synchronized void resetLastMissionOtherRefreshDate() {
    lastMissionOtherRefresh = new DateTime();
  }

  public void tickleExtraMissionDataRefresh() {
    // Does nothing when there is no mission or the mission is COMPLETED.
    if ((currentMission == null) || MissionStatus.COMPLETED.equalsIgnoreCase(currentMission.getStatus())) {
      return;
    }

    // Only the mission lead reloads unrecovered items. The timestamp isn't moved here, so loads
    // repeat on every tickle until resetLastMissionOtherRefreshDate is called. Notes are
    // downloaded for every user.
    if (currentMission.getLeadId() == PreferencesHelper.getUserId(mContext)) {
      if ((lastMissionOtherRefresh == null)
            || (((new DateTime()).getMillis() - lastMissionOtherRefresh.getMillis()) > MISSION_OTHER_REFRESH_INTERVAL)) {
        mContext.startService(BackgroundOperationService.createIntent(this.mContext,
              BackgroundOperationType.LoadUnrecoveredItems, new Bundle()));
      }
    }
    mContext.startService(BackgroundOperationService
          .createIntent(
                mContext,
                BackgroundOperationType.DownloadNotes,
                new BundleBuilder().putInt(Mission.EXTRA_ID, currentMission.getId()).build(), true));
  }

  public void checkForExpiredTasks() {
    if (viewOnly || needsReload) {
      return;
    }
    // The flag is cleared before marking, so expiry runs once for each setFirstStart(true).
    if (currentMission.isFirstStart(mContext)) {
      currentMission.setFirstStart(mContext, false);
      markTasksExpired();
    }
  }

  public void markTasksExpired() {
    if ((currentMission.getTasks() == null) || (currentMission.getTasks().size() <= 0)) {
      return;
    }
    UserTask firstTask = currentMission.getTasks().get(0);
    // Expiry runs only when the first task is Assigned or Started and the elapsed time has passed
    // the first task's allotment.
    if (((!"Assigned".equalsIgnoreCase(firstTask.getStatus())) && (!"Started"
          .equalsIgnoreCase(firstTask.getStatus()))) || (currentMission.getElapsedTime() <= firstTask.getAllottedTime())) {
      return;
    }
    int elapsedTime = (int) currentMission.getElapsedTime();
    int timer = 0;
    // Example: allotments 300, 600 and 900 with elapsed 1000 give cumulative totals 300 and 900,
    // so those two tasks expire; at 1800 the loop stops and saves. Each expired task gets the
    // current time as both its start and its end.
    for (UserTask task : currentMission.getTasks()) {
      timer += task.getAllottedTime();
      if (elapsedTime > timer) {
        task.setStatus("Expired");
        task.setStartDate(JsonDateHelper.parseDate(new Date()));
        task.setEndDate(JsonDateHelper.parseDate(new Date()));
      } else {
        getInstance().triggerUpdateMissionInDb();
        return;
      }
    }
    getInstance().triggerUpdateMissionInDb();
  }

  public DateTime getLastMissionRefresh() {
    return lastMissionRefresh;
  }

  public void setLastMissionRefresh(DateTime lastMissionRefresh) {
    this.lastMissionRefresh = lastMissionRefresh;
  }

  public void setNeedsReload(boolean needsReload) {
    this.needsReload = needsReload;
  }

  public boolean needsReload() {
    return needsReload;
  }

  public ArrayList<NotificationCounter> getOtherItemsCounters() {
    return otherItemsCounters;
  }

  public void setOtherItemsCounters(ArrayList<NotificationCounter> otherItemsCounters) {
    this.otherItemsCounters = otherItemsCounters;
  }

  public int getOtherItemsCountByCategoryId(int id) {
    if (otherItemsCounters == null) {
      return 0;
    }
    // Returns the count of the first counter with that category, or 0 when there is none.
    for (NotificationCounter counter : otherItemsCounters) {
      if (counter.getCategory() == id) {
        return counter.getCount();
      }
    }
    return 0;
  }

  public int getUnrecoveredItemsCount() {
    if (otherItemsCounters == null) {
      return 0;
    }
    int sum = 0;
    for (NotificationCounter counter : otherItemsCounters) {
      sum += counter.getCount();
    }
    return sum;
  }

  /*
   * Mission other descriptions
   */

  public void loadMissionOtherClasses(final OnLoadListener listener, LoadingSource requestInfo) {
    // The result arrives on the calling thread's Looper through this receiver. Result codes other
    // than OK and ERROR are ignored, and a null list with OK still reports success but leaves the
    // loaded flag false.
    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        if (resultCode == BackgroundOperationService.RESULT_OK) {
          ArrayList<MissionOtherClass> result = resultData.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
          setMissionOtherClasses(result);

          if (result != null) {
            missionOtherClasesLoadedFromServer.set(true);
          }

          if (listener != null) {
            listener.onLoadResult(true);
          }
        } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
          if (listener != null) {
            listener.onLoadResult(false);
          }
        }
      }
    };

    Bundle payload = new Bundle();
    payload.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, resultReceiver);
    // The loading source is sent as its enum ordinal.
    payload.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, requestInfo.ordinal());
    Intent intent = BackgroundOperationService
          .createIntent(mContext, BackgroundOperationType.MissionOtherClases, payload, true);
    mContext.startService(intent);
  }

  /**
   * A null list replaces the stored one but leaves the MissionConstants ids as they were; classes
   * with ref codes not listed below are stored but don't update any constant.
   */
  public synchronized void setMissionOtherClasses(ArrayList<MissionOtherClass> missionOtherClasses) {
    this.missionOtherClasses = missionOtherClasses;

    if (this.missionOtherClasses != null) {
      for (MissionOtherClass c : missionOtherClasses) {
        switch (c.getRefCode()) {
          case MissionConstants.LOST_AND_FOUND_REFCODE:
            MissionConstants.LOST_AND_FOUND_CATEGORY_ID = c.getId();
            break;
          case MissionConstants.MAINTENANCE_REFCODE:
            MissionConstants.MAINTENANCE_CATEGORY_ID = c.getId();
            break;
          case MissionConstants.SECURITY_REFCODE:
            MissionConstants.SECURITY_CATEGORY_ID = c.getId();
            break;
          case MissionConstants.BOARDING_PASS_REFCODE:
            MissionConstants.BOARDING_PASS_CATEGORY_ID = c.getId();
            break;
        }
      }
    }
  }

  public synchronized ArrayList<MissionOtherClass> getMissionOtherClasses() {
    // If the classes haven't been set from network, try retrieving it
    if (!missionOtherClasesLoadedFromServer.get()) {
      loadMissionOtherClasses(null, LoadingSource.ServerWithDbFallback);
    }

    // A null list resets the flag, so the next call tries to load again.
    if (missionOtherClasses == null) {
      missionOtherClasesLoadedFromServer.set(false);
    }

    return missionOtherClasses;
  }

  /**
   * Returns the first class with that id, or null for a null list or no match.
   */
  public static MissionOtherClass getMissionOtherClassById(List<MissionOtherClass> otherClasses, int classId) {
    if (otherClasses == null) {
      return null;
    }

    for (MissionOtherClass item : otherClasses) {
      if (item.getId() == classId) {
        return item;
      }
    }

    return null;
  }

  /**
   * TextUtils.equals treats two nulls as equal, so a null code matches a class whose ref code is
   * null.
   */
  public static MissionOtherClass getMissionOtherClassByCode(List<MissionOtherClass> otherClasses, String classCode) {
    if (otherClasses == null) {
      return null;
    }

    for (MissionOtherClass item : otherClasses) {
      if (TextUtils.equals(item.getRefCode(), classCode)) {
        return item;
      }
    }

    return null;
  }

  /**
   * The current mission's own classes are searched first; only a miss falls back to the global
   * list, which may queue a load.
   */
  public MissionOtherClass getMissionOtherClassById(int classId) {
    MissionOtherClass result = null;
    Mission mission = getCurrentMission();
    if (mission != null) {
      result = getMissionOtherClassById(mission.getMissionOtherClasses(), classId);
    }

    if (result == null) {
      result = getMissionOtherClassById(getMissionOtherClasses(), classId);
    }

    return result;
  }

  public MissionOtherClass getMissionOtherClassByCode(String classCode) {
    MissionOtherClass result = null;
    Mission mission = getInstance().getCurrentMission();
    if (mission != null) {
      result = getMissionOtherClassByCode(mission.getMissionOtherClasses(), classCode);
    }
    if (result == null) {
      result = getMissionOtherClassByCode(getMissionOtherClasses(), classCode);
    }

    return result;
  }

  public MissionOtherClass resolveMissionOtherClass(int classId, String classCode) {
    MissionOtherClass oClass = null;

    // A positive id wins; an id of zero or less falls back to a lookup by code.
    if (classId > 0) {
      oClass = getMissionOtherClassById(classId);
    } else {
      oClass = getMissionOtherClassByCode(classCode);
    }

    return oClass;
  }

  /**
   * Searches only the current mission's classes, with no global fallback; returns null when there
   * is no mission or no matching category.
   */
  public static List<ItemTypes> getMissionOtherItemBasedOnCategoryId(int categoryId) {
    Mission mission = getInstance().getCurrentMission();
    if (mission == null) {
      return null;
    }

    MissionOtherClass misisonOtherClass = mission.getMissionOtherClassById(categoryId);
    if (misisonOtherClass != null) {
      return misisonOtherClass.getItemTypes();
    }

    return null;
  }

  /**
   * Returns null when there is no current mission or it has no class with that category id.
   */
  public static ItemTypes getOtherItemTypeFromCurrentMission(int itemId, int categoryId) {
    Mission mission = getInstance().getCurrentMission();
    if (mission == null) {
      return null;
    }

    MissionOtherClass oitem = mission.getMissionOtherClassById(categoryId);
    if (oitem != null) {
      return oitem.getItemTypeById(itemId);
    }

    return null;
  }

  /**
   * These counters are zeroed by release.
   */
  private int lostandFoundCount;
  private int maintenanceCount;
  private int securityCount;
  private int boardingPassCount;
  private int blockOutCount;
}
