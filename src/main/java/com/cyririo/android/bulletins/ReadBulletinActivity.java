/*
 * Shows one bulletin passed in the launch intent: its sender, subject, date and HTML body, a row
 * per attachment and, depending on the bulletin, a signature panel and an audit report button.
 * onCreate binds the views, runs a fixed sequence of setup steps and, for an unseen bulletin that
 * needs no signature, reports it as viewed to the server. Tapping an attachment row or the audit
 * report button stores the tapped view in attachmentView, checks the storage permission and
 * downloads through Retrofit; the body is written to a cache folder and the outcome is posted on
 * EventBus, where the onEventMainThread handlers open the file or report the error. Signing goes
 * through SignatureActivity and, on RESULT_OK, uploads a PNG and updates the button through
 * SignatureUploadEvent. The result intent returns the bulletin to the caller with result code
 * Integer.MAX_VALUE.
 */
package com.cyririo.android.bulletins;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.resources.ObservableScrollView;
import com.cyririo.android.retrofitservices.BulletinServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.UtilServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.ExtendedHTMLTagHandler;
import com.cyririo.android.util.ForcedMonth;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReadBulletinActivity extends NotificationActionBarActivity {
    private static final String TAG = ReadBulletinActivity.class.getName();

    /**
     * Key for the Bulletin parcelable in both the launch intent and the result intent.
     */
    public static final String EXTRA_BULLETIN = "EXTRA_BULLETIN";

    /**
     * Pixel margin added to the body-text height in the scroll arithmetic of handleScroll and
     * scrollToAttachments.
     */
    public static final int OVERSCROLL_AMOUNT = 150;

    /**
     * Matched in onActivityResult to tell the signature screen's result apart from others.
     */
    private static final int SIGNATURE_REQUEST_CODE = 1;

    @InjectView(R.id.action_bar_title) TextView screenTitle;
    @InjectView(R.id.userPhoto) ImageView userPhoto;
    @InjectView(R.id.bulletinSender) TextView bulletinSender;
    @InjectView(R.id.bulletinTitle) TextView bulletinTitle;
    @InjectView(R.id.bulletinDate) TextView bulletinDate;
    @InjectView(R.id.bulletinContent) LinearLayout bulletinContent;
    @InjectView(R.id.bulletinText) TextView bulletinText;
    @InjectView(R.id.attachmentSeparator) ImageView attachmentSeparator;
    @InjectView(R.id.bulletinSignatureButton) Button signatureButton;
    @InjectView(R.id.downloadAuditReport) Button downloadAuditReportBtn;

    @InjectView(R.id.attachmentScrollButton) ImageButton attachmentScrollButton;
    @InjectView(R.id.scrollView) ObservableScrollView scrollView;
    @InjectView(R.id.signatureLayout) View signatureLayout;
    @InjectView(R.id.shadowDown) ImageView shadow;

    /**
     * Read from EXTRA_BULLETIN. Its view status is changed in place by the network callbacks and
     * by SignatureUploadEvent, and this object is what the result intent returns.
     */
    private Bulletin mBulletin;
    private Intent mResultIntent;
    /**
     * One listener shared by every attachment row; it is built in displayBulletinAttachments.
     */
    private View.OnClickListener attachmentClickListener;
    /** Saved for checking exterior storage permission callback */
    private View attachmentView;

    /**
     * Turned on in the first layout pass only when attachments exist and the body is too tall to
     * fit. Until then the scroll listener does nothing.
     */
    private boolean shouldDisplayScrollButton;
    /**
     * Root layout, used as the anchor for the storage permission rationale snackbar.
     */
    private LinearLayout mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBulletin = getIntent().getParcelableExtra(EXTRA_BULLETIN);
        // Every later step dereferences the bulletin, so without one the activity finishes before
        // inflating its layout.
        if(mBulletin == null) {
            CyririoErrorHelper.logMessage(TAG, "No bulletin extra supplied - finishing activity!");

            Toast.makeText(this, "No bulletin supplied", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.bulletin_read_layout);
        mainView = (LinearLayout) findViewById(R.id.bulletinLayout);
        // Binding has to follow setContentView and precede the handle* calls, because they all
        // read injected fields.
        ButterKnife.inject(this);

        initCustomActionBar();

        // handleScroll runs last; its layout listener fires after the first layout pass and so
        // measures the body and the attachment rows added just before.
        handleAnimations();
        handleNavigationListener();
        handleDownloadAuditReport();
        handleBulletinSignature();
        populateData();
        displayBulletinAttachments();
        handleScroll();

        // mark a not yet viewed bulletin as viewed, unless it still has to be signed
        if(mBulletin.getViewStatus() == Bulletin.ViewStatus.None.value &&
                !mBulletin.isSignatureRequired()) {
            // The local status changes only in the request's success callback; with no network
            // this call shows a toast and sends nothing.
            updateBulletinViewStatus(Bulletin.ViewStatus.Viewed);
        }

        // Setting the result now means any finish, including the system back key, returns the
        // bulletin; handleBackPressed sets the same result again.
        mResultIntent = new Intent();
        mResultIntent.putExtra(ReadBulletinActivity.EXTRA_BULLETIN, mBulletin);
        setResult(Integer.MAX_VALUE, mResultIntent);

    }

    /** Implements transition animations */
    private void handleAnimations() {
        // setTransitionName exists only from API 21, so older devices skip the shared-element
        // names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            userPhoto.setTransitionName(getString(R.string.activity_user_photo_animation));
            bulletinSender.setTransitionName(getString(R.string.activity_user_name_animation));
            bulletinTitle.setTransitionName(getString(R.string.activity_bulletin_subject));
            bulletinDate.setTransitionName(getString(R.string.activity_extra_info_animation));
        }

    }

    /**
     * Handle various aspects of scrolling implementation including shadow display
     * and paging button visibility.
     */
    private void handleScroll() {
        // Stays false until the layout listener below decides the body is too tall to show in one
        // screen.
        shouldDisplayScrollButton = false;

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16. Below that the listener
                // stays attached and repeats this check on every layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // check if there is a need to show paging button to make it easier to get to
                // attachments section
                if (mBulletin.getAttachments() != null
                        && mBulletin.getAttachments().size() > 0) {
                    // Example: 800 px of text in a 1000 px scroll view gives 950 < 1000, so
                    // everything fits and the button hides. With 1200 px of text the test fails
                    // and the flag turns on scroll tracking.
                    if (bulletinText.getHeight() + OVERSCROLL_AMOUNT < scrollView.getHeight()) {
                        attachmentScrollButton.setVisibility(View.GONE);
                    } else {
                        shouldDisplayScrollButton = true;
                    }
                }
            }
        });

        final Drawable white_bkg_up_shadow = getResources().getDrawable(R.drawable.white_panel_shadow_up_no_border);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
                if (shouldDisplayScrollButton) {

                    if(mBulletin.getAttachments() != null
                            && mBulletin.getAttachments().size() > 0) {

                        // Same target that scrollToAttachments uses. With 1200 px of text in a
                        // 1000 px view the threshold is 200 + 150 = 350, so y 351 hides the button
                        // and y 300 shows it again.
                        if (y > (bulletinText.getHeight() - scrollView.getHeight())
                                + OVERSCROLL_AMOUNT) {
                            attachmentScrollButton.setVisibility(View.GONE);
                        } else {
                            attachmentScrollButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shadow and panel background change only while scroll tracking is on, which
                    // requires attachments and a body taller than the view.
                    shadow.setVisibility(View.VISIBLE);
                    if(signatureLayout.getBackground() != white_bkg_up_shadow)
                        signatureLayout.setBackgroundResource(R.drawable.white_panel_shadow_up_no_border);
                }
            }
        });
    }

    /**
     * Adding attachments to bulletin details screen.
     */
    private void displayBulletinAttachments() {
        // Created before the null check, so it exists even when there are no attachments. It
        // records the tapped row so the permission callback can read that row's tag later.
        attachmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentView = view;
                checkForExternalStoragePermission();
            }
        };

        // With a null list no rows are added, and the separator and scroll button keep the
        // visibility the layout gives them.
        if(mBulletin.getAttachments() == null)
            return;

        if(mBulletin.getAttachments().size() > 0) {
            attachmentSeparator.setVisibility(View.VISIBLE);
            attachmentScrollButton.setVisibility(View.VISIBLE);
        }

        for(Bulletin.Attachment attachment : mBulletin.getAttachments()) {
            TextView attView = new TextView(this);
            attView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Falls back to attachmentUri when the name is null or empty.
            if(!TextUtils.isEmpty(attachment.attachmentName)) {
                attView.setText(attachment.attachmentName);
            } else {
                attView.setText(attachment.attachmentUri);
            }

            final Drawable clipIcon = getResources().getDrawable(Bulletin.getAttachmentIconRes(
                    Bulletin.AttachmentType.valueOf(attachment.attachmentType),
                    attachment.attachmentUri));
            // A drawable passed to setCompoundDrawables draws only inside explicit bounds, so its
            // intrinsic size is set here.
            clipIcon.setBounds(0, 0, clipIcon.getIntrinsicWidth(), clipIcon.getIntrinsicHeight());
            attView.setCompoundDrawables(clipIcon, null, null, null);
            attView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(
                    R.dimen.fiveDp));
            attView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The dimension is already converted to pixels, so the size is given in PX units to
            // avoid scaling it a second time.
            attView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                    R.dimen.profileFontMedium));
            attView.setBackgroundResource(R.drawable.blue_highlight_bkg);
            // The tag carries the Attachment that checkForExternalStoragePermission and
            // onRequestPermissionsResult read back through attachmentView.
            attView.setTag(attachment);
            attView.setOnClickListener(attachmentClickListener);
            bulletinContent.addView(attView);
        }
    }

    /**
     * Fills the header and body from mBulletin. It needs the owner user, subject, sent date and
     * body to be present.
     */
    private void populateData() {
        screenTitle.setText(R.string.bulletins_title);

        ProfileService.getInstance().setUserProfilePhoto(mBulletin.getOwnerUser().getAmazonPhoto(),
                userPhoto);
        bulletinSender.setText(mBulletin.getOwnerUser().getFullName());
        bulletinTitle.setText(Html.fromHtml(mBulletin.getSubject()));

        DateTime dateSent = mBulletin.getDateSent();
        // Builds month text from ForcedMonth, a space, the day of month with no zero padding, a
        // comma and space, then a year printed with at least four digits.
        DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder()
                .appendText(new ForcedMonth())
                .appendLiteral(' ')
                .appendDayOfMonth(1)
                .appendLiteral(", ")
                .appendYear(4, 4);
        DateTimeFormatter formatter = dateTimeFormatterBuilder.toFormatter();
        bulletinDate.setText(dateSent.toString(formatter));

        // The body is rendered as HTML with ExtendedHTMLTagHandler for tags Html does not handle
        // itself. No image getter is given, so img tags show Html's default placeholder.
        bulletinText.setText(Html.fromHtml(mBulletin.getBody(), null, new ExtendedHTMLTagHandler()));
    }

    /**
     * The panel shows only when a signature is required. An already signed bulletin gets the gray
     * button, the update text and left padding; otherwise the button shows the sign prompt. The
     * early return keeps the panel from being hidden.
     */
    private void handleBulletinSignature() {
        if(mBulletin.isSignatureRequired()) {
            signatureLayout.setVisibility(View.VISIBLE);
            if(mBulletin.getViewStatus() == Bulletin.ViewStatus.Signed.value) {
                signatureButton.setBackgroundResource(R.drawable.conversation_send_button_dark_gray);
                signatureButton.setText(getString(R.string.bulletinUpdateSignature));
                signatureButton.setPadding(getResources().getDimensionPixelOffset(R.dimen.fifteenDp),
                        0, 0, 0);
            } else {
                signatureButton.setText(getString(R.string.bulletinSignHere));
            }
            return;
        }
        signatureLayout.setVisibility(View.GONE);
    }

    private void handleDownloadAuditReport() {
        // Only AUDIT bulletins show the button; the click listener below is attached for every
        // type.
        if(mBulletin.getType() == Bulletin.Type.AUDIT) {
            downloadAuditReportBtn.setVisibility(View.VISIBLE);
        }

        downloadAuditReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentView = v;
                // Builds an Attachment on the button's own tag so the shared permission and
                // download path can treat the report like an attachment. Its id Integer.MAX_VALUE
                // marks it as the audit report, and the file name is built from the bulletin id.
                attachmentView.setTag(new Bulletin.Attachment(Integer.MAX_VALUE,
                        Bulletin.AttachmentType.PdfDocument.getValue(),
                        "auditReport_" + mBulletin.getId() + ".pdf"));
                checkForExternalStoragePermission();
            }
        });
    }

    /**
     * ALl needs to check for write to external storage permission must call this method
     */
    private void checkForExternalStoragePermission() {
        // Check whether user has granted the Manifest.permission.WRITE_EXTERNAL_STORAGE
        // permission.
        if( ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Permission already granted: download at once, using the Attachment stored on the
            // tapped view.
            displayAttachment((Bulletin.Attachment) attachmentView.getTag());

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The rationale snackbar is anchored on mainView. Request code 5 is the same one
            // onRequestPermissionsResult checks, as in the plain request below.
            PermissionUtil.requestRationalPermissionSnackBarActivity(this, mainView,
                    R.string.permission_storage,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);


        } else {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.

            // Requests the WRITE_EXTERNAL_STORAGE permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only request code 5 belongs to this screen; any other code goes to the superclass.
        if (requestCode == 5) {
            // Received permission result for WRITE_EXTERNAL_STORAGE permission.
            if (PermissionUtil.verifyPermissions(grantResults)) {

                // attachmentView still holds the view tapped before the dialog, so the download
                // resumes for that same attachment.
                displayAttachment((Bulletin.Attachment) attachmentView.getTag());

            } else {
                Toast.makeText(this, "Permission was denied", Toast.LENGTH_LONG).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }


    }

    /**
     * The toolbar's up arrow goes through the same result-setting finish as handleBackPressed.
     */
    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });

    }

    /**
     * Downloads the attachment. For audit bulletins the download report button stays
     * disabled while the download is running.
     */
    private void displayAttachment(final Bulletin.Attachment attachment) {
        // With no network this returns before the button is disabled, so the button's state stays
        // unchanged.
        if(!CheckNetworkConnectivity.checkNow(this)) {
            CyririoErrorHelper.logMessage(getString(R.string.error_no_connection));

            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        // The audit report's Integer.MAX_VALUE id is sent as 0; real attachments send their own
        // id.
        Call<ResponseBody> bulletinAttachmentCall = UtilServiceRetrofit
                .getInstance()
                .getApi()
                .downloadBulletinAttachment(PreferencesHelper.getToken(this),
                        mBulletin.getId(),
                        attachment.id == Integer.MAX_VALUE ?
                                0 : attachment.id);

        // Disabled before the call is enqueued. onResponse and onFailure both re-enable it as
        // their first step, so every outcome restores it.
        disableDownloadBulletinReportBtn(false, R.string.bulletinDownloadingAuditReport);

        bulletinAttachmentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                disableDownloadBulletinReportBtn(true, R.string.download_bulletin_audit_report);

                // 400, 403 and 503 show the generic failure toast. 409 parses the error body and
                // shows the server message only for code AuditReport.NotFound. Other codes show
                // nothing here. handleHttpsErrors runs for every non-success code, and nothing is
                // written to disk.
                if (!response.isSuccessful()) {
                    switch (response.code()) {
                        case 400:
                        case 403:
                            Toast.makeText(ReadBulletinActivity.this,
                                    R.string.failed_to_download_bulletin_report_toast_text,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 409:
                            try {
                                // The error body is read once as a string; an IOException while
                                // reading it is only logged.
                                RetrofitRequestException requestError = new Gson().fromJson(response.
                                        errorBody().string().toString(), RetrofitRequestException.class);
                                if(requestError.getErrorCode().equals("AuditReport.NotFound")) {
                                    Toast.makeText(ReadBulletinActivity.this,
                                            requestError.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (IOException e) {
                                CyririoErrorHelper.logException(TAG + " Server custom error ",
                                        e);
                            }
                            break;
                        case 503:
                            Toast.makeText(ReadBulletinActivity.this,
                                    R.string.failed_to_download_bulletin_report_toast_text,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }

                    // Handle https errors if any
                    ErrorHandling.handleHttpsErrors(ReadBulletinActivity.this, response);

                    return;
                }

                // Writing and reporting happen in handleDownloadAttachment, which posts its
                // outcome on EventBus rather than returning it.
                handleDownloadAttachment(response, attachment);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                disableDownloadBulletinReportBtn(true, R.string.download_bulletin_audit_report);

                Toast.makeText(ReadBulletinActivity.this,
                        R.string.failed_to_download_bulletin_report_toast_text,
                        Toast.LENGTH_LONG).show();

                CyririoErrorHelper.logException("Failed to download the bulletin attachment",
                        t);
            }
        });
    }

    /**
     * Handles disabling the download bulletin report button.
     * @param enable whether the button is enabled
     * @param textResId text shown on the button
     */
    private void disableDownloadBulletinReportBtn(boolean enable, int textResId) {
        // Non-audit bulletins leave the button untouched, so for ordinary attachments this call
        // does nothing.
        if (! mBulletin.getType().equals(Bulletin.Type.AUDIT)) return;

        downloadAuditReportBtn.setEnabled(enable); //enable or disable the button
        downloadAuditReportBtn.setText(textResId);
    }

    /**
     * Writes the body under the cache subfolder "Bulletins" and reports through EventBus.
     * FileDownloadEvent carries the write result. Bulletin.Exception covers bad ids, an escaping
     * path or AsyncRequestException. An IOException is logged and also posted as
     * Bulletin.Exception, so nothing opens.
     */
    private void handleDownloadAttachment(Response<ResponseBody> response,
                                          Bulletin.Attachment attachment) {

        String attachmentUri = attachment.attachmentUri;
        String attachmentName = attachment.attachmentName;
        // The audit report's Integer.MAX_VALUE id passes the id check. An id of 0 or less, or a
        // null URI, posts the Invalid parameters exception and writes nothing.
        if(mBulletin.getId() > 0 && attachment.id > 0 && attachmentUri != null) {
            File externalDir;
            String state = Environment.getExternalStorageState();

            // Uses the external cache when external storage is mounted and the internal cache
            // otherwise.
            if(state.equals(Environment.MEDIA_MOUNTED))
                externalDir = getExternalCacheDir();
            else
                externalDir = getCacheDir();

            File attachmentsDir = new File(externalDir, "Bulletins");
            if(!attachmentsDir.exists())
                attachmentsDir.mkdir();

            // attachmentUri is used as a relative file name under the Bulletins folder.
            File attachmentFile = new File(attachmentsDir, attachmentUri);
            // A name with ../ segments can resolve outside Bulletins. Such a file is refused: the
            // body is closed and an error is posted instead of a write.
            if(!isInsideDirectory(attachmentsDir, attachmentFile)) {
                response.body().close();
                EventBus.getDefault().post(new Bulletin.Exception(
                        new ApplicationException(String.format("Invalid attachment filename %s",
                                attachmentUri))));
                return;
            }
            // An existing file is reused without reading the body. The body is still closed to
            // release the response, and success is posted with that file.
            if(attachmentFile.exists()) {
                response.body().close();
                EventBus.getDefault().post(new Bulletin.FileDownloadEvent(true, attachment.id, attachmentFile, attachmentName));
            } else {
                try {
                    // bytes() reads the whole body into memory before it is written to
                    // attachmentFile.
                    boolean downloadSuccess = BulletinServiceRetrofit.getInstance()
                            .downloadAttachment(
                                    response.body().bytes(),
                                    attachmentFile);

                    EventBus.getDefault().post(new Bulletin.FileDownloadEvent(
                            downloadSuccess,
                            attachment.id,
                            attachmentFile,
                            attachmentName));
                } catch (AsyncRequestException e) {
                    EventBus.getDefault().post(new Bulletin.Exception(e));
                } catch (IOException e) {
                    CyririoErrorHelper.logException("IOException on download attachment", e);
                    EventBus.getDefault().post(new Bulletin.Exception(
                            new ApplicationException(String.valueOf(e.getMessage()))));
                }

            }
        } else {
            EventBus.getDefault().post(new Bulletin.Exception(
                    new ApplicationException(String.format("Invalid parameters: bulletin id %d, attachment" +
                            " id %d, attachment filename %s",
                            mBulletin.getId(),
                            attachment.id,
                            attachmentUri))));
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments. The trailing separator keeps a sibling
     * from matching: with dir cache/Bulletins the prefix is cache/Bulletins/, so
     * cache/Bulletins2/a fails, cache/Bulletins/a passes and the folder itself fails. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private void handleBackPressed() {
        // Rebuilds the result with the current mBulletin, so the caller sees any status set since
        // onCreate.
        mResultIntent = new Intent();
        mResultIntent.putExtra(ReadBulletinActivity.EXTRA_BULLETIN, mBulletin);
        setResult(Integer.MAX_VALUE, mResultIntent);
        finish();
    }

    /**
     * Opens the downloaded file with ACTION_VIEW. The MIME type is guessed from the file extension
     * and is null when the extension is unknown.
     */
    public void onEventMainThread(Bulletin.FileDownloadEvent event) {
        final String filename = event.file.getName();
        String mimeType = URLConnection.guessContentTypeFromName(filename);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(event.file), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CyririoErrorHelper.logException(e);
            // The toast names the attachment's display name when one was given, and otherwise the
            // file's own name.
            String fileName = event.fileName != null ? event.fileName : filename;

            CustomToast.makeText(
                    this,getString(R.string.cant_open_file_title),
                    Phrase.from(getApplicationContext(), R.string.cant_open_file_message)
                            .put("file_name", fileName)
                            .format().toString(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Re-enables the button that onActivityResult disabled. On success the bulletin is marked
     * Signed locally, so the result intent reports it.
     */
    public void onEventMainThread(Bulletin.SignatureUploadEvent event) {
        signatureButton.setEnabled(true);
        if(event.success) {
            mBulletin.setViewStatus(Bulletin.ViewStatus.Signed.value);
            signatureButton.setText(R.string.bulletinUpdateSignature);
        } else {
            signatureButton.setText(R.string.bulletinSignHere);
        }
    }

    public void onEventMainThread(Bulletin.Exception e) {
        // Every Bulletin.Exception posted by the download and signature paths ends up here.
        CyririoErrorHelper.handleError(this, e);
    }

    /**
     * Scroll to attachment section when the scroll button is clicked
     */
    @OnClick(R.id.attachmentScrollButton)
    public void scrollToAttachments() {
        // Scrolls to text height minus view height plus 150. For 1200 px of text in a 1000 px view
        // that is 350, the same point the scroll listener compares against.
        int bulletinTextY = bulletinText.getHeight();
        scrollView.smoothScrollTo(0, (bulletinTextY - scrollView.getHeight()) + OVERSCROLL_AMOUNT);
    }

    /**
     * Starts the activity to display signature screen
     */
    @OnClick(R.id.bulletinSignatureButton)
    public void signatureButtonClicked() {
        // Passes the current user and the bulletin id. The outcome returns to onActivityResult
        // under SIGNATURE_REQUEST_CODE.
        Intent signatureIntent = new Intent(this, SignatureActivity.class);
        signatureIntent.putExtra(UserContact.EXTRA_CONTACT,
                GlobalUserService.getInstance().getMe());
        signatureIntent.putExtra(Bulletin.EXTRA_ID, mBulletin.getId());
        startActivityForResult(signatureIntent, SIGNATURE_REQUEST_CODE);
    }

    /**
     * Handles signature upload once it has been signed
     * @param requestCode request code of the finished activity
     * @param resultCode result code of the finished activity
     * @param data returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or otherwise non-OK result leaves the button and the bulletin unchanged.
        if(requestCode == SIGNATURE_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                if(!CheckNetworkConnectivity.checkNow(this)) {
                    Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // The signature file for this bulletin id is sent as an image/png body. If
                    // getOrCreateSignatureFile throws IOException, nothing is enqueued and the
                    // button keeps its state.
                    MediaType imageMultipart = MediaType.parse("image/png");
                    RequestBody body  = RequestBody.create(imageMultipart,
                            BulletinServiceRetrofit.getInstance().getOrCreateSignatureFile(mBulletin.getId()));

                    Call<ServiceResult> uploadSignature = UtilServiceRetrofit
                            .getInstance()
                            .getApi()
                            .uploadBulletinSignature(PreferencesHelper.getToken(this),
                                    mBulletin.getId(),
                                    body);

                    uploadSignature.enqueue(new Callback<ServiceResult>() {
                        @Override
                        public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                            // HTTP failure posts a failed SignatureUploadEvent so the button
                            // resets, then runs the shared HTTPS error handling.
                            if (!response.isSuccessful()) {
                                EventBus.getDefault().post(new Bulletin.SignatureUploadEvent(mBulletin.getId(), false));
                                // Handle https errors if any
                                ErrorHandling.handleHttpsErrors(ReadBulletinActivity.this, response);
                                return;
                            }
                            // HTTP success can still carry a failure flag in the body. In that
                            // case the button resets and the server's message is posted as a
                            // Bulletin.Exception.
                            if (response.body().isSuccess()) {
                                EventBus.getDefault().post(new Bulletin.SignatureUploadEvent(mBulletin.getId()));
                            } else {
                                EventBus.getDefault().post(new Bulletin.SignatureUploadEvent(mBulletin.getId(), false));

                                EventBus.getDefault().post(new Bulletin.Exception(
                                        new AsyncRequestException(
                                                new ApplicationException(response.body().getMessage()))));
                            }
                        }

                        @Override
                        public void onFailure(Call<ServiceResult> call, Throwable t) {
                            CyririoErrorHelper.logException("Couldn't upload signature", t);
                            // A transport failure is logged and only resets the button through the
                            // failed event.
                            EventBus.getDefault().post(new Bulletin.SignatureUploadEvent(mBulletin.getId(), false));
                        }
                    });

                } catch (IOException e) {
                    Log.e(TAG, "error " + e.toString());
                    CyririoErrorHelper.logException("Couldn't upload signature", e);
                    return;
                }
                // Runs after enqueue. Retrofit calls back later on
                // the main thread, so this uploading state shows before SignatureUploadEvent
                // resets it.
                signatureButton.setEnabled(false);
                signatureButton.setBackgroundResource(R.drawable.conversation_send_button_dark_gray);
                signatureButton.setText(R.string.bulletinUploadingSignature);
            }
        }
    }

    /**
     * AUDIT bulletins are marked by message id through markBulletinAsRead, which does not send
     * newStatus; other bulletins send newStatus with the bulletin id. In both cases the local
     * status changes only on HTTP success, and failures go to handleHttpsErrors or the log.
     */
    private void updateBulletinViewStatus(final Bulletin.ViewStatus newStatus) {
        if(!CheckNetworkConnectivity.checkNow(this)) {
            CyririoErrorHelper.logMessage(getString(R.string.error_no_connection));

            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        if(mBulletin.getType().equals(Bulletin.Type.AUDIT)) {
            Call<ServiceResult> markBulletinAsRead = BulletinServiceRetrofit
                    .getInstance().getApi()
                    .markBulletinAsRead(PreferencesHelper.getToken(this), mBulletin.getMessageId());

            markBulletinAsRead.enqueue(new Callback<ServiceResult>() {
                @Override
                public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                    if (!response.isSuccessful()) {
                        // Handle https errors if any
                        ErrorHandling.handleHttpsErrors(ReadBulletinActivity.this, response);
                        return;
                    }
                    mBulletin.setViewStatus(newStatus.value);
                }

                @Override
                public void onFailure(Call<ServiceResult> call, Throwable t) {
                    CyririoErrorHelper.logException("Error trying to set bulletin view status", t);
                }
            });

        } else {
            Call<ServiceResult> updateBulletinViewStatus = BulletinServiceRetrofit
                    .getInstance().getApi()
                    .updateBulletinViewStatus(PreferencesHelper.getToken(this), mBulletin.getId(), newStatus.value);

            updateBulletinViewStatus.enqueue(new Callback<ServiceResult>() {
                @Override
                public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                    if (!response.isSuccessful()) {
                        // Handle https errors if any
                        ErrorHandling.handleHttpsErrors(ReadBulletinActivity.this, response);
                        return;
                    }
                    mBulletin.setViewStatus(newStatus.value);
                }

                @Override
                public void onFailure(Call<ServiceResult> call, Throwable t) {
                    CyririoErrorHelper.logException("Error trying to set bulletin view status", t);
                }
            });
        }
    }
}
