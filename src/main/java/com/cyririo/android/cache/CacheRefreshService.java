/*
 * Runs the background work that an alarm's wakeful intent asks for, chosen by the operation
 * ordinal in the intent: refreshing cached photos, starting location acquisition, deleting sync
 * events in error state, or raising mission alerts. The photo refresh sends each category's
 * last-refresh time to the caching service and gets back the categories with photos to check. It
 * downloads again only the photos already held in a local cache, and an ongoing notification shows
 * progress through the shared updateCount and updatedCount fields. compareAndDownload and
 * updateResourcePhoto both advance that counter and store new category timestamps. An expired
 * session, or a 4xx response to the refresh request, cancels the repeating alarms through
 * cancelAllAlarms.
 */
package com.cyririo.android.cache;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.cyririo.android.R;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.cache.model.CategoryTimestamp;
import com.cyririo.android.cache.model.PhotoResourceType;
import com.cyririo.android.cache.model.UpdatedCategory;
import com.cyririo.android.cache.model.UpdatedPhotoInfo;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.locationtracking.PeriodicAddressListener;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.MissionAlert;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.resources.model.ResourceType;
import com.cyririo.android.retrofitservices.CachingServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.sync.OfflineEvent;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one background operation per intent while the library keeps the device awake. The intent's
 * operation ordinal selects the operation, and offline runs handle only the alerts (a late mission
 * start and the mission's audio alerts), which need no server.
 */
public class CacheRefreshService extends WakefulIntentService {
    /**
     * Also passed to the superclass constructor, which uses it as the name of the worker thread.
     */
    private final static String TAG = "CacheRefreshService";
    /**
     * One fixed id, so each notify replaces the same progress notification and the cancel in the
     * finally block removes it.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 111;
    /**
     * Set only by DetectCurrentAirport, so it stays null in an instance that never started
     * acquisition.
     */
    private AddressProvider addressProvider;
    /**
     * Total number of photos over all categories returned by the server. For example, 3 User
     * photos and 2 Task photos give 5.
     */
    private int updateCount;
    /**
     * Photos processed so far in the current refresh, from 0 up to updateCount.
     */
    private int updatedCount;

    public static final String STOP = "com.cyririo.android.cache.stop";

    /**
     * Android creates services through a public no-argument constructor.
     */
    public CacheRefreshService() {
        super(TAG);
    }

    /**
     * This is where the actual background service work is being done.
     *
     * @param intent intent that started this service
     */
    @Override
    protected void doWakefulWork(Intent intent) {

        Log.i(TAG, "Started cache refresh service");

        // Gets data from the incoming Intent
        int operationOrdinal = intent.getIntExtra(WakeServiceController.EXTRA_OPERATION_ORDINAL
                , -1);

        // If no operation is specified do nothing
        if (operationOrdinal < 0) {
            // The extra defaults to -1, so an intent without an operation ends here.
            return;
        }

        // Offline, every operation except the alerts is dropped until a later alarm.
        if (!CheckNetworkConnectivity.checkNow(getApplicationContext())) {
            Log.d(TAG, "No network");
            // Maps the ordinal back to an enum constant, so this depends on the order of
            // WakeServiceController.Operation. Reordering that enum changes which operation a
            // pending intent already scheduled will run.
            WakeServiceController.Operation operation = WakeServiceController
                    .Operation.values()[operationOrdinal];
            switch (operation) {
                case LateStartMission:
                case AudioAlert:
                    break;
                default:
                    return;
            }
        }

        WakeServiceController.Operation operation = WakeServiceController
                .Operation.values()[operationOrdinal];
        switch (operation) {
            case LateStartMission: {
                // Defaults to -1, and only positive ids raise the alert.
                int teamMissionId = intent.getIntExtra(Mission.EXTRA_ID, -1);
                if (teamMissionId > 0) {
                    GlobalMissionService.getInstance().displayLateMissionStartAlert
                            (teamMissionId);
                }
                break;
            }
            case RefreshPictureCache:

                // With an expired session no request is sent, and the repeating refresh and
                // airport alarms are stopped.
                if (GlobalUserService.getInstance().isSessionExpired()) {
                    cancelAllAlarms();
                    return;
                }
                // Holds one entry per photo category with its stored last-refresh time. Entries
                // are removed as returned categories are handled, so afterwards only the
                // categories the server did not return are left.
                ArrayList<CategoryTimestamp> ts = new ArrayList<>();
                ts.add(getCategoryTimestamp(PhotoResourceType.User));
                ts.add(getCategoryTimestamp(PhotoResourceType.Outcome));
                ts.add(getCategoryTimestamp(PhotoResourceType.Task));
                ts.add(getCategoryTimestamp(PhotoResourceType.Tool));
                ts.add(getCategoryTimestamp(PhotoResourceType.Provisioning));
                ts.add(getCategoryTimestamp(PhotoResourceType.AirplaneDiagram));

                try {
                    // The response lists, per category, the photos to compare against the local
                    // caches.
                    final ArrayList<UpdatedCategory> updatedCategories =
                            (ArrayList<UpdatedCategory>) CachingServiceRetrofit.getInstance().getClientCachedExpiredPhotos(
                                    PreferencesHelper.getToken(getApplicationContext()), ts);
                    // Reset on each run because the fields belong to the service instance and keep
                    // their values across intents handled by it.
                    updateCount = 0;
                    updatedCount = 0;
                    for (UpdatedCategory category : updatedCategories) {
                        updateCount += category.getUpdatedPhotos().size();
                    }

                    // Progress starts at 0 of updateCount and is determinate because the last
                    // argument is false.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_ss)
                            .setOngoing(true)
                            .setContentTitle("Refreshing cache")
                            .setProgress(updateCount, updatedCount, false);

                    // The progress notification opens nothing, so it gets a dummy broadcast
                    Intent dummyIntent = new Intent("NONE");
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
                    // each run.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getBroadcast(
                                    getApplicationContext(),
                                    0, dummyIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());


                    for (UpdatedCategory category : updatedCategories) {
                        // Sorts ascending by cached timestamp, so the last timestamp a category
                        // stores is that of its newest refreshed photo. For example, with photos
                        // at 10:00 and 10:05, the 10:05 value is written last.
                        Collections.sort(category.getUpdatedPhotos(), new Comparator<UpdatedPhotoInfo>() {
                            @Override
                            public int compare(UpdatedPhotoInfo lhs, UpdatedPhotoInfo rhs) {
                                // Returns -1, 0 or 1 by comparing the parsed times in
                                // milliseconds.
                                if (JsonDateHelper.parseDate(lhs.getCachedPhotoTimestamp()).getTime()
                                        < JsonDateHelper.parseDate(rhs.getCachedPhotoTimestamp()).getTime()) {
                                    return -1;
                                } else if (JsonDateHelper.parseDate(lhs.getCachedPhotoTimestamp()).getTime()
                                        == JsonDateHelper.parseDate(rhs.getCachedPhotoTimestamp()).getTime()) {
                                    return 0;
                                } else if (JsonDateHelper.parseDate(lhs.getCachedPhotoTimestamp()).getTime()
                                        > JsonDateHelper.parseDate(rhs.getCachedPhotoTimestamp()).getTime()) {
                                    return 1;
                                }
                                return 0;
                            }
                        });
                        // Processes one category. This stamps it with the current time and then
                        // with the timestamp of each photo it refreshes.
                        compareAndDownload(category, mNotificationManager, mBuilder);
                        for (CategoryTimestamp timestamp : ts) {
                            if (timestamp.getCategory() == category.getCategory()) {
                                // The break right after the removal stops the loop before the
                                // iterator advances over the changed list.
                                ts.remove(timestamp);
                                break;
                            }
                        }
                    }

                } catch (ApplicationException e) {
                    // Clearing ts keeps the finally block from stamping any category after a
                    // failed parse.
                    CyririoErrorHelper.logException(TAG, "Updated categories parse exception: ", e);
                    ts.clear();
                } catch (AsyncRequestException e) {
                    CyririoErrorHelper.logException(TAG, "Updated categories request error:", e);
                    ts.clear();
                    // A client-error status cancels the alarms. Other statuses keep them, so the
                    // next alarm tries again.
                    if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                        cancelAllAlarms();
                    }
                } finally {
                    // Runs on success and on failure. On failure ts is cleared, so no category is
                    // stamped with the current time.
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the notification
                    mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);

                    // Every category left in ts, which the server did not return, gets this same
                    // time as its new last-refresh time.
                    Date now = new Date();
                    for (CategoryTimestamp categoryTimestamp : ts) {
                        // The stored int is an ordinal of PhotoResourceType, matching the
                        // category.ordinal() written by getCategoryTimestamp.
                        CachingServiceRetrofit.getInstance().setPhotoCategoryTimestamp(
                                PhotoResourceType.values()[categoryTimestamp.getCategory()], now.getTime());
                    }

                }


                Log.d(TAG, "Stopped cache refresh service");

                break;
            case DetectCurrentAirport:
                // The same session check as the picture refresh, with the same alarm cancellation.
                if (GlobalUserService.getInstance().isSessionExpired()) {
                    cancelAllAlarms();
                    return;
                }
                // Location acquisition starts only when account info is stored. Otherwise the
                // alarm does nothing.
                if (PreferencesHelper.getUserAccountInfo(getApplicationContext()) != null) {
                    // Kept in a field so that cancelAllAlarms can stop the acquisition. It runs on
                    // after the service is destroyed, until PeriodicAddressListener stops it.
                    addressProvider = AddressProvider.getInstance(getApplicationContext());
                    addressProvider.setNewAddressListener(
                            new PeriodicAddressListener(getApplicationContext(), addressProvider));
                    // Starts acquisition, and each new address goes to the PeriodicAddressListener
                    // registered just above.
                    addressProvider.startAcquiringLocation();
                }
                break;
            case DeleteErrorSyncEvents:
                try {
                    // remove returns how many events in Error status were deleted.
                    int deleted = EventQueue.getInstance().remove(OfflineEvent.Status.Error);
                    Log.d(TAG, "Deleted error events: " + deleted);
                } catch (SqlRequestException e) {
                    // A database failure is only logged, and the next scheduled run tries again.
                    CyririoErrorHelper.logException(TAG, "Failed to delete error sync events", e);
                }
                break;
            case AudioAlert:
                // Alerts play only while the current mission is unfinished and its status equals
                // STARTED, ignoring case. Otherwise this alarm is ignored.
                if (!GlobalMissionService.getInstance().isFinished() &&
                        MissionStatus.STARTED.equalsIgnoreCase(
                                GlobalMissionService.getInstance().getCurrentMission().getStatus())) {
                    // The alert index defaults to -1 when the extra is missing and is passed on
                    // unchanged.
                    int index = intent.getIntExtra(MissionAlert.EXTRA_INDEX, -1);
                    GlobalMissionService.getInstance().playNextAlert(index);
                }
                break;
            default:
                break;

        }

    }

    /**
     * Cancels only the two repeating operations, picture refresh and airport detection, and stops
     * this instance's location acquisition. Alarms for mission alerts and error-event deletion are
     * left alone.
     */
    private void cancelAllAlarms() {
        WakeServiceController.cancelAlarm(getApplicationContext(), WakeServiceController.Operation.RefreshPictureCache);
        stopListeningAquirePosition();
        WakeServiceController.cancelAlarm(getApplicationContext(), WakeServiceController.Operation.DetectCurrentAirport);
    }

    /**
     * Does nothing when this instance never started acquisition.
     */
    private void stopListeningAquirePosition() {
        if (addressProvider != null) {
            addressProvider.stopAcquiringLocation();
        }
    }

    /**
     * Reads the stored milliseconds for the category, wraps them in a Date and passes it through
     * JsonDateHelper.parseDate. The category is sent as its ordinal.
     */
    private CategoryTimestamp getCategoryTimestamp(PhotoResourceType category) {
        return new CategoryTimestamp(
                JsonDateHelper.parseDate
                        (new Date
                                (CachingServiceRetrofit.getInstance().getPhotoCategoryTimestamp(category))),
                category.ordinal()
        );
    }

    private void compareAndDownload(UpdatedCategory category, NotificationManager mNotificationManager, NotificationCompat.Builder mBuilder) {
        // Stamping the current time first means that a category with no locally cached photo still
        // records this run as its refresh. A successful refresh below overwrites the stamp with
        // that photo's own timestamp.
        Date now = new Date();
        CachingServiceRetrofit.getInstance().setPhotoCategoryTimestamp(
                PhotoResourceType.values()[category.getCategory()], now.getTime()
        );

        // Dispatches on the category ordinal sent back by the server.
        switch (PhotoResourceType.values()[category.getCategory()]) {
            case User:
                BitmapCache bitmapCache = BitmapCache.getPortraitCache(getApplicationContext());
                for (UpdatedPhotoInfo photo : category.getUpdatedPhotos()) {
                    // Photos not in the portrait cache are not downloaded but still count toward
                    // progress.
                    if (bitmapCache.isInCache((int) photo.getId())) {
                        // refresh the cached copy
                        try {
                            // A synchronous download, which works because doWakefulWork runs on
                            // the service's worker thread.
                            ProfileService.getInstance().downloadProfilePhotoSync(
                                    PreferencesHelper.getToken(getApplicationContext()), (int)photo.getId());
                            CachingServiceRetrofit.getInstance().setPhotoCategoryTimestamp(
                                    PhotoResourceType.User, JsonDateHelper.parseDate(
                                            photo.getCachedPhotoTimestamp()).getTime()
                            );
                            // Clears the Picasso cache after each refreshed portrait so later
                            // loads do not show the old image from memory.
                            PicassoTools.clearCache(BitmapCache.getPicassoInstance(getApplicationContext()));
                        } catch (AsyncRequestException e) {
                            // A failed download is logged, and the category timestamp is not
                            // advanced for this photo.
                            CyririoErrorHelper.logException(e);
                        } catch (ApplicationException e) {
                            CyririoErrorHelper.logException(TAG, "The server didn't find a profile image", e);
                        }
                    }
                    // Counted whether the photo was cached, refreshed or failed, so the bar
                    // reaches updateCount.
                    updatedCount++;
                    mBuilder.setProgress(updateCount, updatedCount, false);
                    mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
                }
                break;
            case Outcome:
                updateResourcePhoto(category, ResourceType.Outcome, mNotificationManager, mBuilder);
                break;
            case Provisioning:
                updateResourcePhoto(category, ResourceType.Provisioning, mNotificationManager, mBuilder);
                break;
            case Task:
                updateResourcePhoto(category, ResourceType.Task, mNotificationManager, mBuilder);
                break;
            case Tool:
                updateResourcePhoto(category, ResourceType.Tool, mNotificationManager, mBuilder);
                break;
            case AirplaneDiagram:
                BitmapCache airplaneCache = BitmapCache.getAirplaneCache(getApplicationContext());
                // Groups photos by context entity id so that each entity's diagram is downloaded
                // at most once. For example, entity 7 with photos 11, 12 and 13, of which 11 and
                // 13 are cached: 11 is downloaded, its bytes are saved for 13, 12 is skipped, and
                // progress grows by 3.
                HashMap<Long, ArrayList<UpdatedPhotoInfo>> airplanePhotos = new HashMap<>();
                for (UpdatedPhotoInfo airplanePhoto : category.getUpdatedPhotos()) {
                    ArrayList<UpdatedPhotoInfo> photoInfos;
                    if (airplanePhotos.containsKey(airplanePhoto.getContextEntityId())) {
                        photoInfos = airplanePhotos.get(airplanePhoto.getContextEntityId());
                    } else {
                        photoInfos = new ArrayList<>();
                        airplanePhotos.put(airplanePhoto.getContextEntityId(), photoInfos);
                    }
                    photoInfos.add(airplanePhoto);
                }

                // Declared outside the entity loop, so the values can carry over between entries.
                // photoDownloaded limits reuse to the entity whose photo was downloaded in that
                // pass.
                long incacheId = 0;
                byte[] imageDiagram = null;
                for (Map.Entry<Long, ArrayList<UpdatedPhotoInfo>> entry : airplanePhotos.entrySet()) {
                    boolean photoDownloaded = false;
                    for (UpdatedPhotoInfo photo : entry.getValue()) {
                        // The first cached photo of the entity is the one downloaded, and its
                        // timestamp is stored for the category.
                        if (airplaneCache.isInCache((int) photo.getId())) {
                            // download once, then reuse the image for the other cached diagrams of this entity
                            photoDownloaded = true;
                            incacheId = photo.getId();
                            imageDiagram = ConfigurationService.getInstance().downloadAndLoadInCacheAirplaneDiagramSync(
                                    PreferencesHelper.getToken(getApplicationContext()), (int) photo.getId());
                            CachingServiceRetrofit.getInstance().setPhotoCategoryTimestamp(
                                    PhotoResourceType.AirplaneDiagram, JsonDateHelper.parseDate(
                                            photo.getCachedPhotoTimestamp()).getTime()
                            );
                            break;
                        }
                    }
                    // Copies only when this entity had a download that returned bytes.
                    if (photoDownloaded && imageDiagram != null) {
                        for (UpdatedPhotoInfo airplane : entry.getValue()) {
                            // Skips the photo that was just downloaded.
                            if (airplane.getId() == incacheId) {
                                continue;
                            }
                            // Only diagrams already in the cache are overwritten, keyed by the
                            // photo id as a string.
                            if (airplaneCache.isInCache((int) airplane.getId())) {
                                airplaneCache.saveBitmapToLocalCache(imageDiagram, String.valueOf(airplane.getId()));
                            }
                        }
                    }

                    // Advances by the entity's photo count, matching updateCount.
                    updatedCount += entry.getValue().size();
                    mBuilder.setProgress(updateCount, updatedCount, false);
                    mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());

                }

                break;
        }
    }

    /**
     * Refreshes the cached photos of one resource type. The resources cache is keyed by the type's
     * ordinal together with the photo id.
     */
    private void updateResourcePhoto(UpdatedCategory category, ResourceType type, NotificationManager mNotificationManager, NotificationCompat.Builder mBuilder) {
        BitmapCache resourcesCache = BitmapCache.getResourcesCache(getApplicationContext());
        for (UpdatedPhotoInfo photo : category.getUpdatedPhotos()) {
            if (resourcesCache.isInCache(type.ordinal(), (int) photo.getId())) {
                // refresh the cached copy
                try {
                    // Outcome photos are fetched a second time with the last flag set to true.
                    // Other types are fetched once with false.
                    ResourcesService.getInstance().downloadResourceImageSync(
                            PreferencesHelper.getToken(getApplicationContext()), type,
                            (int)photo.getId(), 0, 0, false);
                    if (type == ResourceType.Outcome) {
                        ResourcesService.getInstance().downloadResourceImageSync(
                                PreferencesHelper.getToken(getApplicationContext()), type,
                                (int)photo.getId(), 0, 0, true);
                    }
                    // The stored category timestamp becomes this photo's timestamp. Because of the
                    // ascending sort, the newest refreshed photo is written last.
                    CachingServiceRetrofit.getInstance().setPhotoCategoryTimestamp(
                            PhotoResourceType.values()[category.getCategory()], JsonDateHelper.parseDate(
                                    photo.getCachedPhotoTimestamp()).getTime()
                    );
                } catch (ApplicationException e) {
                    // A photo that cannot be fetched keeps the earlier category timestamp but
                    // still counts as processed.
                    Log.d(TAG, "The server didn't find a resource photo");
                }
            }
            // Advances progress once per returned photo, whether it was cached or not.
            updatedCount++;
            mBuilder.setProgress(updateCount, updatedCount, false);
            mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
        }
    }
}
