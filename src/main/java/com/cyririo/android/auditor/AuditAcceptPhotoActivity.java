/*
 * Screen for attaching photos and a comment to one outcome of the current mission audit. onCreate
 * takes the audit from GlobalAuditService, resolves the location and outcome from intent extras or
 * saved state, lists the outcome's stored photos, and can open the camera at once. A captured
 * photo is added both to the adapter and to the outcome's photo pairs with no server name, then
 * uploaded, and its pair receives the name the server returns, which later deletes send back.
 * Back, up and submit all queue the outcome for a background update when it has a photo or
 * comment, then return to AuditDefectsActivity with flags for any required photo or comment that
 * is still missing.
 */
package com.cyririo.android.auditor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.controller.PhotoAdapter;
import com.cyririo.android.auditor.model.AuditFailedOutputTemporary;
import com.cyririo.android.auditor.model.AuditOutput;
import com.cyririo.android.auditor.model.AuditOutputSimple;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.OutputValueEnum;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.UtilServiceRetrofit;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.PendingIdQueue;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class AuditAcceptPhotoActivity extends NotificationActionBarActivity {
    /**
     * Prefix for the log messages written by the network callbacks.
     */
    private static final String TAG = AuditAcceptPhotoActivity.class.getCanonicalName();


    /**
     * Intent extra key whose boolean makes onCreate open the camera; it is read only on a fresh
     * start.
     */
    public static final String EXTRA_TAKE_PHOTO = AuditAcceptPhotoActivity.class
            .getCanonicalName();


    /**
     * Set by ButterKnife.inject in onCreate and null before that call.
     */
    @InjectView(R.id.addPhotoButton)
    Button addPhotoButton;

    @InjectView(R.id.photoListView)
    ListView photoListView;

    private EditText commentText;
    /**
     * Replaced on each new capture and cleared in onStop.
     */
    private CameraUtil cameraUtils;
    private PhotoAdapter photoAdapter;
    /**
     * Every outcome lookup on this screen goes through this location using outputId.
     */
    private Location auditLocation;
    /**
     * Restored from saved state on recreation, so the same outcome is edited again.
     */
    private int outputId;
    private MissionAudit missionAudit;
    private LinearLayout mainLayout;

    /**
     * Set only from the launching intent, so it stays false when the activity is recreated from
     * saved state.
     */
    private boolean takePhoto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audit_take_photo);

        mainLayout = (LinearLayout) findViewById(R.id.photo_container);

        // Must follow setContentView, because the injector finds the views in the inflated layout.
        ButterKnife.inject(this);

        missionAudit = GlobalAuditService.getInstance().getAudit();
        // Without an audit nothing on this screen can be resolved, so it opens the work screen and
        // returns before reading extras or touching views.
        if (missionAudit == null){
            // Audit couldn't be loaded
            Intent intent = new Intent(this, WorkActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        // On recreation the ids come from onSaveInstanceState, which stores the location's
        // airplane-location id under Location.EXTRA_ID.
        if (savedInstanceState != null) {
            this.outputId = savedInstanceState.getInt(AuditDefectsActivity.EXTRA_OUTPUT_ID);
            this.auditLocation = missionAudit.getLocation(savedInstanceState.getInt(Location.EXTRA_ID));
        } else {
            Bundle extras = getIntent().getExtras();
            this.outputId = extras.getInt(AuditDefectsActivity.EXTRA_OUTPUT_ID);
            // A missing location extra becomes -1, which is passed to getLocation unchanged.
            this.auditLocation = missionAudit.getLocation(getIntent().getIntExtra(Location.EXTRA_ID, -1));
            this.takePhoto = getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false);
        }

        // Set custom action bar
        initCustomActionBar();

        // Handle the on Click of navigation arrow
        handleNavigationListener();

        ((TextView)findViewById(R.id.action_bar_title)).setText(R.string.audit_take_photo_header_text);

        ((TextView)findViewById(R.id.airlineName)).setText(missionAudit.getAirplaneConfiguration().getAirline().shortName);
        ((TextView)findViewById(R.id.missionType)).setText(missionAudit.getMissionType().getName());
        ((TextView)findViewById(R.id.airplaneModel)).setText(missionAudit.getAirplaneConfiguration().getModel().getCode());

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If it is already granted
                if (ActivityCompat.checkSelfPermission(AuditAcceptPhotoActivity.this, CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(AuditAcceptPhotoActivity.this, WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Capture needs both camera and storage permission; when both are already held
                    // the camera opens directly.
                    restartPhotoSequence();
                    return;
                }

                // Otherwise PermissionUtil handles the request, and the answer arrives in
                // onRequestPermissionsResult.
                PermissionUtil.handleRequestCameraAndStoragePermission(AuditAcceptPhotoActivity.this,
                        mainLayout, R.string.permissions_description);
            }
        });

        // Submit behaves the same as back and up navigation.
        Button submitButton = (Button) findViewById(R.id.failedOutcomeSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAuditPhoto();
            }
        });

        commentText = (EditText)findViewById(R.id.failedOutcomeComment);
        // A fresh start with the take-photo extra opens the camera right away; the photo comes
        // back through onActivityResult, after onCreate has built the adapter.
        if (takePhoto){
            cameraUtils = new CameraUtil();
            // A random UUID file name gives each capture its own file.
            cameraUtils.startPhotoSequence(this, AuditOutput.TEMP_DIRECTORY + UUID.randomUUID().toString().concat(".jpg"));
        }

        photoAdapter = new PhotoAdapter(this, R.layout.textview_list_item);
        photoListView.setAdapter(photoAdapter);

        // Looked up once here and shared with the remove listener below.
        final AuditOutput outcome = auditLocation.getOutcomeById(outputId);

        //Checking if a comment is mandatory
        AuditFailedOutputTemporary failed = (AuditFailedOutputTemporary) getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION);

        // The required hint appears only when the comment rule is flagged and the outcome's
        // temporary value equals FAIL.
        if (failed.isCommentRequiredFailed() && outcome.getTempOutputValue() == OutputValueEnum.FAIL.getValue()){
            commentText.setHint(R.string.audit_outcome_comment_hint_required);
        }

        // A stored comment is shown only if it is non-blank and not the literal text null in any
        // case, so a comment of "NULL" leaves the field empty.
        if(outcome.getComment() != null && outcome.getComment().trim().length() > 0 && !"null".equalsIgnoreCase(outcome.getComment()))
        {
            commentText.setText(outcome.getComment());
        }

        // Each pair holds the server name first and the local Uri second; a photo whose built
        // remote Uri is null is listed as still uploading.
        for(Pair<String, Uri> photo : outcome.getPhotos()) {

            Uri main = BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getApplicationContext()), photo.first);
            boolean isUploading = (main == null);
            photoAdapter.add(new PhotoAdapter.OutcomePhotoItem(main, photo.second, isUploading));
        }

        photoAdapter.setRemoveClickListener(new PhotoAdapter.RemoveClickListener() {
            @Override
            public void onRemoveClicked(int i) {
                // The row leaves the list once the server confirms. The server delete runs only if
                // the outcome has a photo at that index, since adapter rows and outcome photos share order.
                if (outcome.getPhotos().size() > i) {
                    deleteOutcomePhoto(i, outcome);
                } else {
                    Toast.makeText(getApplicationContext(), "Invalid photo index", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends a one-element delete request built from the photo's server name and the outcome's two
     * ids. With no connectivity it shows a toast and changes nothing.
     */
    private void deleteOutcomePhoto(int i, final AuditOutput outcome) {

        if(!CheckNetworkConnectivity.checkNow(this)){
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            return;
        }

        final ArrayList<String> photoUrls = new ArrayList<>(1);
        // The pair itself is kept so the callback can find the photo again when the response
        // arrives instead of trusting index i.
        final Pair<String, Uri> photo = outcome.getPhotos().get(i);
        photoUrls.add(photo.first);

        AuditOutputSimple body = new AuditOutputSimple(photoUrls,
                outcome.getId(), outcome.getOutcomeId());

        UtilServiceRetrofit.getInstance().getApi()
                .deleteOutcomePhoto(PreferencesHelper.getToken(this), body)
                .enqueue(new retrofit2.Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                        if (!response.isSuccessful()) {
                            handleDeletePhotoFailure(response);
                            return;
                        }

                        // Photos may have been added or removed while the request was in flight,
                        // so the row is found again by value; -1 means the pair is gone and no row
                        // is removed.
                        int row = outcome.getPhotos().indexOf(photo);
                        if (row >= 0) {
                            photoAdapter.removeAt(row);
                        }
                        // This runs after the adapter removal because row comes from the outcome
                        // list, which must still hold the pair at that point.
                        handleDeletePhotoSuccess(photoUrls, outcome.getId());
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        // Transport failures are only logged, and the photo stays in both lists.
                        CyririoErrorHelper.logException(TAG + " network error? ", t);
                    }
                });
    }

    /**
     * A 409 carries a JSON error body that is parsed into RetrofitRequestException. Only an
     * output-not-found code sends the user to the work screen; other codes are logged. Any other
     * status goes to the shared HTTP error handling.
     */
    private void handleDeletePhotoFailure(Response<ServiceResult> response) {
        if (response.code() == 409) {
            // Parse the body to find what error code
            try {
                RetrofitRequestException requestException =
                        new Gson().fromJson(response.errorBody().string()
                                .toString(), RetrofitRequestException.class);

                switch (ServerErrorCodes.parseError(requestException.getErrorCode())) {
                    case MissionAuditOutputNotFound:
                        Intent intent = new Intent(this, WorkActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing WorkActivity and removes
                        // the screens above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    default:
                        CyririoErrorHelper.logException(TAG
                                + " Server custom error ", requestException);
                        break;
                }
            } catch (IOException e) {
                CyririoErrorHelper.logException(TAG + " Server custom error ", e);
            }
        } else {
            ErrorHandling.handleHttpsErrors(this, response);
        }
    }

    /**
     * For each url, removes the first outcome photo whose server name matches it ignoring case;
     * photos with no server name yet are skipped. The break leaves the inner loop right after
     * remove, so the list is not iterated again after it changes.
     */
    private void handleDeletePhotoSuccess(ArrayList<String> photoUrls, int outcomeId) {
        for (String url : photoUrls) {
            for (Pair<String, Uri> local: auditLocation.getOutcomeById(outcomeId).getPhotos()){
                if (local.first != null && local.first.equalsIgnoreCase(url)){
                    auditLocation.getOutcomeById(outcomeId).getPhotos().remove(local);
                    break;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both ids so onCreate can resolve the location and the outcome from the shared
        // audit again.
        outState.putInt(AuditDefectsActivity.EXTRA_OUTPUT_ID, outputId);
        outState.putInt(Location.EXTRA_ID, auditLocation.getAirplaneLocation().getId());
    }

    private void handleNavigationListener() {

        // Handle the navigation icon click
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handle the up navigation click
                submitAuditPhoto();
            }
        });

    }

    /**
     * Back never just closes this screen; it submits and opens the defects screen.
     */
    @Override
    public void onBackPressed() {
        submitAuditPhoto();
    }

    /**
     * Sets result code 5 and returns with success true whether or not performSubmit queued
     * anything.
     */
    private void submitAuditPhoto() {
        final AuditOutput output = auditLocation.getOutcomeById(outputId);
        performSubmit(output);
        setResult(5);
        returnToDefectsActivity(true);
    }

    /**
     * Skips the update only when there are no photos and the comment is empty, so zero photos with
     * the comment "ok" still submits. The outcome id is recorded as pending before the service
     * starts, and a failure to record it is logged without stopping the submit.
     */
    private void performSubmit(AuditOutput output) {
        if (output.getPhotos().size() == 0 && commentText.getText().length() == 0) {
            return;
        }

        try {
            PendingIdQueue.addPendingId(this, output.getId(), PreferencesHelper.PENDING_AUDIT_OUTCOMES);
        } catch (ApplicationException e) {
            CyririoErrorHelper.logException(e);
        }

        // The comment is written into the outcome before the outcome goes into the intent, and the
        // same text is also sent as its own extra.
        output.setComment(commentText.getEditableText().toString());

        Intent intent = new Intent(this, BackgroundOperationService.class);
        intent.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.UpdateAuditOutcome);
        intent.putExtra(AuditOutput.EXTRA_AUDIT_OUTPUT, output);
        intent.putExtra(AuditOutput.EXTRA_COMMENT, commentText.getEditableText().toString());
        intent.putExtra(Location.EXTRA_ID, auditLocation.getAirplaneLocation().getId());
        intent.putExtra(MissionAudit.EXTRA_ID, missionAudit.getId());

        // startService returns at once and leaves the update to the service.
        startService(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Code 1 opens the camera only if every requested permission was granted; codes 2 and 5
        // check one permission each through checkGrantedPermission.
        switch (requestCode) {

            case 1:
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    restartPhotoSequence();
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
                break;


            case 2:
                checkGrantedPermission(grantResults, WRITE_EXTERNAL_STORAGE,
                        R.string.permission_camera, 2);
                break;


            case 5:
                checkGrantedPermission(grantResults, CAMERA, R.string.permission_storage, 5);
                // falls through to the default handling

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns quietly when the first grant result is absent or denied. If the given permission is
     * also held the camera opens; otherwise the permission, message and the same request code go
     * to PermissionUtil.shouldRequestRationalPermissionActivity.
     */
    private void checkGrantedPermission(int[] grantResults, String permission, int messageId, int requestCode) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // If it is now granted
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            restartPhotoSequence();
            return;
        }

        PermissionUtil.shouldRequestRationalPermissionActivity(this, mainLayout,
                messageId, permission, requestCode);
    }

    /**
     * The photo is shown and recorded with no server name before the network check, so if the
     * device is offline or the upload fails it stays in both lists as uploading.
     */
    private void displayPhoto(final Uri uri) {

        // Add to photo list view
        photoAdapter.add(new PhotoAdapter.OutcomePhotoItem(null, uri, true));
        photoAdapter.notifyDataSetChanged();

        final AuditOutput output = auditLocation.getOutcomeById(outputId);
        output.getPhotos().add(new Pair<String, Uri>(null, uri));

        if(!CheckNetworkConnectivity.checkNow(this)){
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            return;
        }

        final File photo = new File(uri.getPath());
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), new File(uri.getPath()));

        // The part of the file name before its first dot is sent as the photo name, so abc.png is
        // sent as abc.
        UtilServiceRetrofit.getInstance().getApi()
                .uploadOutcomePhoto(PreferencesHelper.getToken(this), outputId, photo.getName().split("\\.")[0], requestBody)
                .enqueue(new retrofit2.Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                        if (!response.isSuccessful()) {
                            handleServerException(response);
                            return;
                        }

                        // Runs on success only; other statuses go to handleServerException and
                        // leave the photo marked as uploading.
                        handleUploadPhotoSuccess(response, output, uri);
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        CyririoErrorHelper.logException(TAG + " network error? ", t);
                    }
                });
    }

    /**
     * Replaces the first pair whose local Uri matches with one holding the server's message as its
     * server name, which is the name a later delete sends, then marks that adapter item as loaded.
     */
    private void handleUploadPhotoSuccess(Response<ServiceResult> response, AuditOutput      output, Uri uri) {
        ServiceResult result = response.body();
        ArrayList<Pair<String, Uri>> photos = output.getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            if (uri.equals(photos.get(i).second)) {
                photos.set(i, new Pair<String, Uri>(result.getMessage(), uri));
                break;
            }
        }
        photoAdapter.finishLoading(uri);
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Works like the delete failure handling, except that only a completed or invalidated audit
     * leads back to the work screen and other 409 codes are ignored without logging.
     */
    private void handleServerException(Response<ServiceResult> response) {
        if (response.code() == 409) {
            // Parse the body to find what error code
            try {
                RetrofitRequestException requestException =
                        new Gson().fromJson(response.errorBody().string()
                                .toString(), RetrofitRequestException.class);

                switch (ServerErrorCodes.parseError(requestException.getErrorCode())) {
                    case MissionAuditCompletedOrInvalidated:
                        Intent intent = new Intent(this, WorkActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            } catch (IOException e) {
                CyririoErrorHelper.logException(TAG + " Server custom error ", e);
            }
        } else {
            ErrorHandling.handleHttpsErrors(this, response);
        }
    }

    /**
     * Every path that opens the camera after a permission check comes through here, and it
     * replaces any earlier helper.
     */
    private void restartPhotoSequence() {
        cameraUtils = new CameraUtil();
        cameraUtils.startPhotoSequence(this, AuditOutput.TEMP_DIRECTORY + UUID.randomUUID().toString().concat(".png"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results are handled, and result codes other than OK and CANCELED are
        // ignored.
        if (requestCode == CameraUtil.REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The Uri is read from the returned data, so data must be non-null when the
                // capture succeeds.
                Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                displayPhoto(uri);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling still submits any existing photo or comment and returns with success
                // false, so a camera opened straight from the take-photo extra also leads back to
                // the defects screen.
                final AuditOutput output = auditLocation.getOutcomeById(outputId);
                performSubmit(output);
                returnToDefectsActivity(false);
            }
        }
    }

    /**
     * Tells the defects screen which required rule is still unmet. Checks run in order: both,
     * photo, comment; the first match wins. keep_in_memory ends as 2 when both are missing, 0 for a
     * missing photo, 1 for a missing comment, -1 otherwise.
     */
    private void returnToDefectsActivity(Boolean success) {

        Intent intent = new Intent(this, AuditDefectsActivity.class);

        // CLEAR_TOP with SINGLE_TOP returns to an existing defects screen and removes this one
        // from above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(AuditDefectsActivity.EXTRA_OUTCOME_MODIFIED,success);
        // The adapter also counts photos that are still uploading, so a photo that has not reached
        // the server already sets hasPhoto.
        intent.putExtra("hasPhoto",!photoAdapter.isEmpty());

        int keepInMemoryTmp = -1;

        // Each test reads the failed-output extra from the launching intent again.
        if (((AuditFailedOutputTemporary)getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION)).isPhotoRequiredFailed()
                && ((AuditFailedOutputTemporary)getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION)).isCommentRequiredFailed() && photoAdapter.isEmpty() && commentText.getText().length() == 0) {

            intent.putExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION_BOTH,getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION));

            // This branch is reached only when both are missing, so keepOutput is true here; the
            // keep flags in the next two branches are true for the same reason.
            boolean keepOutput = photoAdapter.isEmpty() && commentText.getText().length() == 0;
            intent.putExtra(AuditDefectsActivity.SHOULD_BE_KEEP_IN_MEMORY_BOTH,keepOutput);

            keepInMemoryTmp = AuditDefectsActivity.MISSING_BOTH_COMMENT_PHOTO;

        } else if (((AuditFailedOutputTemporary)getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION)).isPhotoRequiredFailed() && photoAdapter.isEmpty()){

            intent.putExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION_PHOTO,getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION));
            intent.putExtra(AuditDefectsActivity.SHOULD_BE_KEEP_IN_MEMORY_PHOTO,photoAdapter.isEmpty());

            keepInMemoryTmp = AuditDefectsActivity.MISSING_PHOTO;
        } else if (((AuditFailedOutputTemporary)getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION)).isCommentRequiredFailed() && commentText.getText().length() == 0){

            intent.putExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION_COMMENT,getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION));
            intent.putExtra(AuditDefectsActivity.SHOULD_BE_KEEP_IN_MEMORY_COMMENT,commentText.getText().length() == 0);
            keepInMemoryTmp = AuditDefectsActivity.MISSING_COMMENT;

        } else
        {
            // With no unmet rule, the failed-output info goes back under its original key.
            intent.putExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION,getIntent().getSerializableExtra(AuditDefectsActivity.FAILED_OUTPUT_INFORMATION));
        }

        intent.putExtra(AuditDefectsActivity.KEEP_IN_MEMORY_OPTION, keepInMemoryTmp);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onActivityResult takes the Uri from the returned data and not from cameraUtils, so
        // clearing the helper here does not affect a pending capture result.
        if (cameraUtils != null) {
            cameraUtils = null;
        }
    }
}
