/*
 * Pushes locally recorded observation missions and photos to the backend through Retrofit, in two
 * separate passes, one for missions and one for photos. Each pass needs a network connection and a
 * signed-in user. Each pass then claims its own atomic flag, so a new pass of that kind cannot
 * start while one is running. A TaskCounter tracks the outstanding requests and clears the flag
 * once checkComplete has been called and the count is zero. Missions are sent from a new thread by
 * saveAndSyncObservationMission, and photos by sendPhotosToServer, which picks a request according
 * to which ids each stub holds.
 */
package com.cyririo.android.observation.dataaccess;

import android.util.Log;

import com.google.gson.Gson;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.NetworkConnectionUtil;
import com.cyririo.android.observation.controller.request.AnswerAttributes;
import com.cyririo.android.observation.controller.request.ObservationMissionRequest;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionAnswer;
import com.cyririo.android.retrofitservices.ObservationServiceRetrofit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Syncs observation missions and photos with the server
 */
class ObservationSyncServer {

    private static String TAG = "com.cyririo.android.observation.dataaccess.ObservationSyncServer";
    /**
     * Created eagerly; getSyncInstance makes a new one only if this field has become null.
     */
    private static ObservationSyncServer syncInstance = new ObservationSyncServer();
    private Timer missionTimer = null;
    private Timer photoTimer = null;
    /**
     * Set from the moment performMissionSync claims a pass until that pass's TaskCounter fires its
     * hook; while it is set, later calls stop before reading any missions.
     */
    private AtomicBoolean isMissionSyncing = new AtomicBoolean(false);
    /**
     * The photo-pass counterpart of isMissionSyncing, set and cleared the same way by
     * performPhotoSync.
     */
    private AtomicBoolean isPhotoSyncing = new AtomicBoolean(false);

    /**
     * Private, so instances come only from the static field above.
     */
    private ObservationSyncServer(){}

    static ObservationSyncServer getSyncInstance(){
        if(syncInstance == null) {
            syncInstance = new ObservationSyncServer();
        }
        return syncInstance;
    }

    /**
     * Synchronized on the instance, so concurrent callers run the checks and the claim one at a
     * time; the requests themselves finish asynchronously after this returns.
     */
    public synchronized void startMissionSync() {
        Log.d(TAG, "startMissionSync()");
        performMissionSync();
    }

    /**
     * Locks the same instance as startMissionSync, so the two starts never run their checks at the
     * same time.
     */
    synchronized void startPhotoSync() {
        Log.d(TAG, "startPhotoSync()");
        performPhotoSync();
    }

    private void performMissionSync() {
        Log.d(TAG,"performMissionSync()");

        // Returning here, or for a missing user below, leaves the flag untouched, so a later call
        // can still start a pass.
        if (!NetworkConnectionUtil.getInstance().isConnected()) {
            Log.d(TAG, "Skipping sync due to no internet connection");
            return;
        }

        UserContact user = GlobalUserService.getInstance().getMe();
        Log.d(TAG, "user: " + user);
        if (user == null) {
            return;
        }

        // compareAndSet claims the pass atomically; if a pass already holds the flag, this call
        // does nothing more.
        if(isMissionSyncing.compareAndSet(false, true)) {

            Log.d(TAG, "Mission Syncing...");
            // The flag is released only through this hook, so every launched mission has to end in
            // completeTask for a later pass to run.
            final TaskCounter missionCounter = new TaskCounter(new OnAllTasksComplete() {
                @Override
                public void onComplete() {
                    Log.d(TAG, "All tasks complete!");
                    isMissionSyncing.set(false);
                    Log.d(TAG, "Sync complete!");
                }
            });
            List<ObservationMission> observationMissions = ObservationServer.getInstance().getMissionsToSync();
            // The in-memory list is swapped for an empty one before sending. Missions queued while
            // this pass runs, including failures queued again by saveAndSyncObservationMission,
            // wait for the next pass.
            ObservationServer.getInstance().setMissionsToSync(new ArrayList<ObservationMission>());
            // Nothing recorded in memory (as after a restart): the missions stored unsynced are
            // synced instead.
            if(observationMissions.isEmpty()) {
                observationMissions = ObservationServer.getInstance().getMissionsFromDB();
            }
            for (ObservationMission mission : observationMissions) {
                Log.d(TAG, "Syncing unsynced mission: " + mission);
                // Counted before its request is launched; the hook stays held back until
                // checkComplete below marks the list as fully launched.
                missionCounter.addTask();
                saveAndSyncObservationMission(mission, missionCounter, null);
            }
            // An empty list leaves the count at 0, so this releases the flag at once. For example,
            // 2 missions give a count of 2; completions take it to 1 and then 0, and the second
            // one fires the hook.
            missionCounter.checkComplete();
        }
    }

    private void performPhotoSync() {
        Log.d(TAG,"performPhotoSync()");

        if (!NetworkConnectionUtil.getInstance().isConnected()) {
            Log.d(TAG, "Skipping sync due to no internet connection");
            return;
        }

        UserContact user = GlobalUserService.getInstance().getMe();
        Log.d(TAG, "user: " + user);
        if (user == null) {
            return;
        }

        if (isPhotoSyncing.compareAndSet(false, true)) {

            Log.d(TAG, "Photo Syncing...");
            final TaskCounter photoCounter = new TaskCounter(new OnAllTasksComplete() {
                @Override
                public void onComplete() {
                    Log.d(TAG, "All Photo tasks complete!");
                    isPhotoSyncing.set(false);
                    Log.d(TAG, "Photo Sync complete!");
                }
            });
            // Unlike missions, photos are read only from the database.
            List<PhotoStub> photoStubs = ObservationServer.getInstance().getPhotosToSyncFromDB();
            if(photoStubs != null && !photoStubs.isEmpty()) {
                for (PhotoStub photo : photoStubs) {
                    Log.d(TAG, "Syncing Adding Task photo: " + photo);
                    // Every task is added before any request starts, because sendPhotosToServer
                    // completes one task per photo as responses arrive.
                    photoCounter.addTask();
                }
                sendPhotosToServer(photoStubs, photoCounter);
            }
            // A null or empty list leaves the count at 0, so this clears isPhotoSyncing
            // immediately.
            photoCounter.checkComplete();
        }
    }

    /* **********************************
     * ***  Backend Service Methods *****
     * ********************************** */

    /*
    This updates a single mission on the Server when it already has a server id,
    otherwise it will Create a new mission
     */

    void saveAndSyncObservationMission(final ObservationMission mission, final TaskCounter missionCounter, final ObservationServer.SuccessCallback successCallback) {
        // Returns at once. The counter and the callback are both optional, and each is checked for
        // null before use on the worker thread or in the Retrofit callback.
        Log.d(TAG, "saveAndSyncObservationMission: " + mission);

        // Run the request on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The connection is checked again on the worker thread. If it is offline at that
                // point, the mission is queued instead of sent, and the caller is told it is kept.
                if(!NetworkConnectionUtil.getInstance().isConnected()) {
                    ObservationServer.getInstance().queueMissionForSync(mission);
                    if(missionCounter != null) {
                        // The offline path completes the counter once and reports true, because
                        // the mission is kept in the queue.
                        missionCounter.completeTask();
                    }
                    if(successCallback != null) {
                        successCallback.isSuccess(true);
                    }
                    return;
                }

                // For each answer with a server id, send its unsynced photos

                if(mission.getId()!= null && mission.getId().intValue() > 0 && mission.getAnswers() != null) {
                    for (ObservationMissionAnswer answer : mission.getAnswers()) {
                        // Answers without a positive server id, or without unsynced photos, are
                        // skipped.
                        if (answer.getAnswerId() == null || answer.getAnswerId().intValue() <= 0 || answer.getUnSyncedPhotos() == null || answer.getUnSyncedPhotos().isEmpty()) {
                            continue;
                        }
                        for (PhotoStub photo : answer.getUnSyncedPhotos()){
                            // A null callback means these uploads are started but not awaited;
                            // their results affect neither the counter nor the mission request
                            // below.
                            sendPhotoForMissionIdAndAnswerId(mission.getId(), answer.getAnswerId(), photo, null);
                        }
                    }
                }

                sendObservationDataToServer(mission, new ServerMissionSyncCallback() {
                    @Override
                    public void onSync(boolean isSuccessful, ObservationMission syncedMission) {
                        if(isSuccessful) {
                            // updated the tracking/localMission id of the response
                            syncedMission.setLocalMissionId(mission.getLocalMissionId());
                            syncedMission.setSYNC(true);
                            // The stored copy is the server's version, carrying the local id and
                            // sync flag taken from the sent mission.
                            ObservationServer.getInstance().updateMissionIdToDB(syncedMission);
                        } else {
                            // On failure the original mission is queued in memory again, so the
                            // next mission pass picks it up.
                            ObservationServer.getInstance().queueMissionForSync(mission);
                        }
                        // On both branches the counter is completed once for this mission.
                        if(missionCounter != null) {
                            missionCounter.completeTask();
                        }
                        if(successCallback != null) {
                            // True is reported on both branches; a failure shows only as the
                            // mission being queued again.
                            successCallback.isSuccess(true);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Sends the observation mission data to the server asynchronously, as a PUT when the mission
     * already has a server id and as a POST otherwise.
     * @param observationMission - The mission whose data is sent
     * @param callback - Tells whether the request was successful and, if so, the mission parsed
     *                 from the response.
     */
    private void sendObservationDataToServer(final ObservationMission observationMission, final ServerMissionSyncCallback callback) {

        // createMissionRequestBody turns the mission into the request payload used by both the PUT
        // and the POST.
        ObservationMissionRequest requestBody = ObservationServer.getInstance().createMissionRequestBody(observationMission);

        Log.d(TAG, "sendObservationDataToServer requestBody: " + requestBody);

        ObservationServiceRetrofit.ObservationServiceApi api = ObservationServiceRetrofit.getInstance().getApi();
        Call<ResponseBody> call;

        // Update when the mission already has a server id, otherwise create it
        if(observationMission.getId() != null && observationMission.getId().intValue() > 0) {
            // The mission has already been created just add the new data
            call = api.updateObservationMission(observationMission.getId(), requestBody);
        } else {
            call = api.submitObservationMission(requestBody);
        }

        // CallbackWithRetry is given the call itself; the overrides below decide what reaches the
        // sync callback.
        call.enqueue(new CallbackWithRetry<ResponseBody>(call) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(!response.isSuccessful()) {
                    try {
                        // The log entry combines the status code, method, URL and error body. If
                        // reading the error body throws, a shorter message with the response's
                        // string form is logged instead.
                        CyririoErrorHelper.logException(TAG, "Unsuccessful mission sync", new RuntimeException("" + response.code() + " - " + call.request().method() + " " + call.request().url().toString() + "\n" + response.errorBody().string()));
                    } catch (Exception e)
                    {
                        CyririoErrorHelper.logException(TAG, null, new RuntimeException("Unsuccessful mission sync: " + response));
                    }
                }

                ObservationMission serverObservationMission = null;
                // Only a successful body is parsed into an ObservationMission with Gson. An
                // unsuccessful response passes null together with false at the end.
                if(response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        serverObservationMission = new Gson().fromJson(body, ObservationMission.class);
                    } catch (IOException e) {
                        CyririoErrorHelper.logException(TAG, "Server response parse Error " + call.request().method() + " missions to server", e);
                        // A read error reports failure and returns, so onSync is not called a
                        // second time below.
                        callback.onSync(false, null);
                        return;
                    }
                }
                callback.onSync(response.isSuccessful(), serverObservationMission);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure logs the request method and reports false with no mission.
                CyririoErrorHelper.logException(TAG, "Error " + call.request().method() + " missions to server", t);
                callback.onSync(false, null);
            }
        });
    }

    private void sendPhotosToServer(List<PhotoStub> photos, TaskCounter photoCounter) {

        Log.d(TAG, "sendPhotosToServer " + photos);

        // Returns without touching the counter; the caller's own checkComplete covers the empty
        // case.
        if(photos==null || photos.isEmpty()){
            return;
        }

        // Each stub takes one of four routes. With no id and a missing mission or answer id, it is
        // uploaded on its own to obtain an id. With no id and both ids, it is uploaded straight to
        // that answer. With an id and both ids, the answer is updated to reference it. With an id
        // but a missing mission or answer id, its task is finished without a request.
        for(final PhotoStub photo : photos) {

            if(photo.getId() == null) {
                // Call upload photo then update observation mission
                if(photo.getMissionId() == null || photo.getAnswerId()==null) {
                    // The stub stays in the database; if the upload stores an id, a later pass
                    // sends it down the id branch below.
                    uploadPhotoToServerAndSaveId(photo, new SuccessCallback() {
                        @Override
                        public void isSuccess(boolean success) {
                            photoCounter.completeTask();
                        }
                    });
                } else {
                   sendPhotoForMissionIdAndAnswerId(photo.getMissionId() ,photo.getAnswerId(), photo, new SuccessCallback() {
                       @Override
                       public void isSuccess(boolean success) {
                           if(success) {
                               // Only a successful upload removes the stub from the database; a
                               // failed one is tried again in the next photo pass.
                               ObservationServer.getInstance().deletePhotoFromDB(photo);
                           }
                           photoCounter.completeTask();
                       }
                   });
                }
            } else {

                // Photo has been uploaded we just need to update the answer
                if(photo.getMissionId() == null || photo.getAnswerId()==null) {
                    // Nothing can be attached without both ids, so the task is counted done and
                    // the stub stays in the database.
                    photoCounter.completeTask();
                    continue;
                }
                putAnswerPayloadWithPhotosAttributes(photo.getMissionId(), photo.getAnswerId(), photo.getId(), new SuccessCallback() {
                    @Override
                    public void isSuccess(boolean success) {
                        if(success) {
                            // As above, the stub is deleted only after the mission update
                            // succeeds.
                            ObservationServer.getInstance().deletePhotoFromDB(photo);
                        }
                        photoCounter.completeTask();
                    }
                });
            }
        }
    }

    /**
     * Uploads the photo file to the backend asynchronously and saves the id returned for it.
     * @param callback - Tells whether the photo was successfully sent or not
     */
    private void uploadPhotoToServerAndSaveId(final PhotoStub photo, final SuccessCallback callback) {

        Log.d(TAG, "uploadPhotoToServerAndSaveId ");

        File file;
        // A Uri's path is preferred; otherwise the stored path string names the file.
        if(photo.getUri() != null) {
            file  = new File(photo.getUri().getPath());
        } else {
            file = new File(photo.getUriPath());
        }

        // The file is sent as JPEG in a multipart part named file, using the file's own name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().submitPhoto(body);

        call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Save the PhotoId
                        if(response.isSuccessful()) {
                            try {
                                JSONObject responseBody = new JSONObject(String.valueOf(response.body().string()));
                                // optInt gives -1 when id is absent or not numeric, and that case
                                // returns before anything is stored.
                                int id = responseBody.optInt("id", -1);

                                if(id == -1) {
                                    return;
                                }

                                photo.setId(id);

                                // Persisting the id lets a later photo pass attach this photo to
                                // its answer instead of uploading it again.
                                ObservationServer.getInstance().updatePhotoIdInDB(photo);

                            } catch (JSONException | IOException e) {
                                // A read or JSON error reports false and returns, so the final
                                // callback below is skipped.
                                if(callback != null) {
                                    callback.isSuccess(false);
                                }
                                CyririoErrorHelper.logException(e);
                                return;
                            }
                        }
                        if(callback != null) {
                            // An unsuccessful response skips parsing and reports false here.
                            callback.isSuccess(response.isSuccessful());
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        CyririoErrorHelper.logException(t);
                        if(callback != null) {
                            callback.isSuccess(false);
                        }
                    }
                }
        );

    }

    /**
     * Builds the file part the same way as uploadPhotoToServerAndSaveId but posts it to the
     * endpoint for the given mission and answer. Only the response's success flag is reported.
     * Synchronized on the instance, like the two start methods.
     */
    private synchronized void sendPhotoForMissionIdAndAnswerId(int missionId, int answerId, final PhotoStub photo, final SuccessCallback successCallback) {

        Log.d(TAG, "sendPhotoForMissionIdAndAnswerId ");

        File file;
        if(photo.getUri() != null) {
            file  = new File(photo.getUri().getPath());
        } else {
            file = new File(photo.getUriPath());
        }


        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().submitPhotoForMissionIdAndAnswerId(missionId, answerId, body);
        call.enqueue(new CallbackWithRetry<ResponseBody>(call){
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(successCallback != null) {
                            successCallback.isSuccess(response.isSuccessful());
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        CyririoErrorHelper.logException(t);
                        if(successCallback != null) {
                            successCallback.isSuccess(false);
                        }
                    }
                }
        );
    }

    /**
     * Sends a PUT for the mission that assigns an already uploaded photo id to one answer. The
     * callback is invoked without a null check, so it must not be null.
     */
    private void putAnswerPayloadWithPhotosAttributes(Integer missionId, Integer answerId, Integer photoId, final SuccessCallback callback) {

        Log.d(TAG, "putAnswerPayloadWithPhotosAttributes ");

        ObservationMissionRequest requestBody = createRequestBodyForAdditionalPhotoAttributes(missionId, answerId, photoId);
        // When there is no request body, nothing is sent and the callback is told it failed.
        if (requestBody == null) {
            callback.isSuccess(false);
            return;
        }

        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().updateObservationMission(missionId, requestBody);

        call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        callback.isSuccess(response.isSuccessful());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.isSuccess(false);
                    }
                }
        );
    }

    /**
     * Returns null when either id is zero. Otherwise it builds a request with one answer entry
     * whose additional photo ids field holds the photo id as a string. For example, mission 12,
     * answer 5 and photo 40 give one entry with id 5 and assignAdditionalPhotoIds "40".
     */
    private ObservationMissionRequest createRequestBodyForAdditionalPhotoAttributes (int missionId, int answerId, int photoId) {

        Log.d(TAG, "createRequestBodyForAdditionalPhotoAttributes: ");

        if (missionId == 0 || answerId == 0) {
            return null;
        }

        ObservationMissionRequest missionRequest = new ObservationMissionRequest();
        missionRequest.setMissionId(missionId);
        ArrayList<AnswerAttributes> answerAttributes = new ArrayList<>();
        AnswerAttributes answerAttribute = new AnswerAttributes();

        answerAttribute.setId(answerId);
        answerAttribute.setAssignAdditionalPhotoIds(photoId + "");
        answerAttributes.add(answerAttribute);
        missionRequest.setAnswersAttributes(answerAttributes);

        return missionRequest;
    }

    /**
     * Carries the success flag and the mission parsed from the server, which is null on any
     * failure.
     */
    private interface ServerMissionSyncCallback {
        void onSync(boolean isSuccessful, ObservationMission mission);
    }

    /**
     * A single result hook for photo and mission requests.
     */
    private interface SuccessCallback{
        void isSuccess(boolean success);
    }

    /**
     * Called by TaskCounter when its pass is finished.
     */
    private interface OnAllTasksComplete {
        void onComplete();
    }

    /**
     * Counts the outstanding requests of one sync pass and calls its hook once checkComplete has
     * been called and the count is zero. The hook runs on whichever thread reaches that state.
     */
    class TaskCounter {
        private AtomicInteger count = new AtomicInteger(0);
        OnAllTasksComplete onAllTasksComplete;
        /**
         * Holds completion back while tasks are still being added, so a completeTask that brings
         * the count to zero early does not fire the hook.
         */
        private boolean checkComplete = false;

        public TaskCounter(OnAllTasksComplete onAllTasksComplete) {
            this.onAllTasksComplete = onAllTasksComplete;
        }

        public void addTask() {
            count.incrementAndGet();
        }

        public void completeTask() {
            // Decrements before checking, so the request that finishes last, after checkComplete,
            // fires the hook.
            count.decrementAndGet();
            onComplete();
        }

        public void checkComplete() {
            Log.d(TAG, "TaskCounter.checkComplete == true");
            this.checkComplete = true;
            onComplete();
        }

        private void onComplete() {

            Log.d(TAG, "TaskCounter.onComplete, count = " + count.get());

            // Both conditions are checked on each call. For example, with 3 tasks and
            // checkComplete already called, the third completeTask leaves the count at 0 and runs
            // the hook.
            if(checkComplete && count.get() == 0) {
                if (this.onAllTasksComplete != null) {
                    this.onAllTasksComplete.onComplete();
                }
            }
        }

    }

}
