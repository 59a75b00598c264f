/*
 * Central place for reporting request failures to the user and to Crashlytics. Incoming exceptions
 * are first classified by error code through ServerErrorCodes.parseError. Client errors go to
 * ClientErrorCodes for text, known server errors get a resource title with a resource message or
 * the server's own message, and team-size errors can open a dialog leading to team management.
 * Display paths log the title, message and exception before showing a CustomToast or AlertDialog,
 * and the logging overloads all funnel into one method that writes a breadcrumb and a non-fatal
 * report.
 */
package com.cyririo.android.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cyririo.android.R;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.StringUtil;

public class CyririoErrorHelper {

    private static final String TAG = CyririoErrorHelper.class.getName();

    /**
     * Shorthand overloads with no dialog and no custom button listeners.
     */
    public static ServerErrorCodes.ServerError handleError(Context context, AsyncRequestException ex) {
        return handleError(context, ex, false);
    }

    public static ServerErrorCodes.ServerError handleError(Context context, AsyncRequestException ex, boolean showAsDialog) {
        return handleError(context, ex, showAsDialog, null, null);
    }

    /**
     * Returns the parsed server error so callers can react beyond the shown message. Only
     * MissionTeamTooLarge and MissionTeamTooSmall can end in a dialog, and only when showAsDialog
     * is true. Every other error forces a long toast built from getErrorMessage.
     */
    public static ServerErrorCodes.ServerError handleError(
            final Context context, AsyncRequestException ex, boolean showAsDialog,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {

        // Substitutes a client exception with an empty message and the ClientErrorCodes.UNKNOWN
        // type, so the code below always has an exception to read.
        if (null == ex) {
            ex = new AsyncRequestException(0, AsyncRequestWithError.ERROR_CODE_CLIENT_EXCEPTION, ClientErrorCodes.UNKNOWN, "", null);
        }

        final ServerErrorCodes.ServerError serviceError = ServerErrorCodes.parseError(ex.getErrorCode());

        // show appropriate dialog or toast
        String title = "";
        String message = "";
        String positiveText = "";
        String negativeText = "";
        Intent positiveIntent = null;
        switch (serviceError) {
            case MissionTeamTooLarge:
                // The allowed size comes from the metadata, and optInt yields 0 when the key is
                // absent. The overflow is the stored team size minus the maximum. For example, a
                // team of 7 with a maximum of 5 puts 2 into {numericValue} and StringUtil's text
                // form of 2 into {textValue}.
                int maxTeamSize = ex.getMetadata().optInt("MaxAllowedTeamSize");

                title = context.getString(R.string.mission_error_title_team_too_large);
                message = context.getString(R.string.mission_accept_error_message_team_too_large)
                        .replace("{textValue}", StringUtil.getNumberTextRepresentation(PreferencesHelper.getTeamSize(context) - maxTeamSize))
                        .replace("{numericValue}", "" + (PreferencesHelper.getTeamSize(context) - maxTeamSize));
                positiveText = context.getString(R.string.mission_remove_teammates_label);
                negativeText = context.getString(R.string.alert_dialog_cancel);
                positiveIntent = new Intent(context, ManageTeamActivity.class);
                break;
            case MissionTeamTooSmall:
                // Mirrors the case above using the shortfall instead. For example, a minimum of 4
                // and a team of 3 fill both placeholders with 1. Both cases point the positive
                // button at ManageTeamActivity.
                int minTeamSize = ex.getMetadata().optInt("MinAllowedTeamSize");

                title = context.getString(R.string.mission_error_title_team_too_small);
                message = context.getString(R.string.mission_accept_error_message_team_too_small)
                        .replace("{textValue}", StringUtil.getNumberTextRepresentation(minTeamSize - PreferencesHelper.getTeamSize(context)))
                        .replace("{numericValue}", "" + (minTeamSize - PreferencesHelper.getTeamSize(context)));
                positiveText = context.getString(R.string.manage_team_add_teammates_label);
                negativeText = context.getString(R.string.alert_dialog_cancel);
                positiveIntent = new Intent(context, ManageTeamActivity.class);
                break;
            default:
                ErrorMessage errorMessage = getErrorMessage(context, ex);
                title = errorMessage.title;
                message = errorMessage.message;
                // Cleared here so a caller's showAsDialog request cannot open a dialog without the
                // button texts and intent that only the team-size cases set.
                showAsDialog = false;
                break;
        }

        // The combined title and message text becomes the Crashlytics breadcrumb, and ex is
        // recorded as a non-fatal exception.
        logException("title: " + title + ", message: " + message, ex);

        if (showAsDialog) {
            // Copied into a final local because the anonymous listener below can only capture
            // effectively final variables, and positiveIntent is assigned more than once.
            final Intent intent = positiveIntent;

            // The default listener casts context to Activity, so a dialog without a
            // caller-supplied positive listener needs an Activity context. It opens team
            // management and finishes the current screen. A null negative listener just lets that
            // button dismiss the dialog.
            if (null == positiveListener) {
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                };
            }
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, positiveListener).setNegativeButton(negativeText, negativeListener).create();
            dialog.show();
        } else {
            CustomToast.makeText(context, title, message, Toast.LENGTH_LONG).show();
        }

        return serviceError;
    }

    /**
     * Maps the error code to display text without showing anything. Known codes use a resource
     * title, and some take the message the server sent while others use a fixed resource message.
     * ClientError defers to ClientErrorCodes using the service exception type, and unlisted codes
     * fall back to the raw error code as title with the server message.
     */
    public static ErrorMessage getErrorMessage(Context context, AsyncRequestException ex) {

        String title = "";
        String message = "";
        ServerErrorCodes.ServerError serviceError = ServerErrorCodes.parseError(ex.getErrorCode());

        switch (serviceError) {
            case Unknown:
                title = context.getString(R.string.error_unknown_title);
                message = context.getString(R.string.error_unknown);
                break;
            case ClientError:
                String[] clientErrorMsg = ClientErrorCodes.getClientErrorMessage(context, ex);
                title = clientErrorMsg[0];
                message = clientErrorMsg[1];
                break;
            case MissionAircraftNotSupported:
            case MissionNotSuported:
                title = context.getString(R.string.no_mission_combination_title);
                message = ex.getMessage();
                break;
            case GenericInvalidIdentity:
                title = context.getString(R.string.error_generic_invalid_identity_title);
                message = ex.getMessage();
                break;
            case TailNumberNotFound:
                title = context.getString(R.string.error_tail_number_not_found_title);
                message = ex.getMessage();
                break;
            case MissionAcceptNotFound:
                title = context.getString(R.string.error_mission_accept_not_found_title);
                message = ex.getMessage();
                break;
            case MembersPresentInOtherInProgressTeam:
            case TeamMemberInRunningMission:
                title = context.getString(R.string.error_members_present_other_team_title);
                message = ex.getMessage();
                break;
            case TeamMissionCodesNotFound:
                title = context.getString(R.string.error_team_mission_codes_not_found_title);
                message = ex.getMessage();
                break;
            case TeamMissionCodesAlreadyAccepted:
                title = context.getString(R.string.error_team_mission_already_accepted_title);
                message = ex.getMessage();
                break;
            case TeamCodesNotFound:
                title = context.getString(R.string.error_team_codes_not_found_title);
                message = ex.getMessage();
                break;
            case TeamMissionInvalid:
                title = context.getString(R.string.error_team_mission_invalid_title);
                message = ex.getMessage();
                break;
            // Shares the invalid team mission title instead of having a title of its own.
            case TeamNotFound:
                title = context.getString(R.string.error_team_mission_invalid_title);
                message = ex.getMessage();
                break;
            case MemberRequiredOnPosition:
                title = context.getString(R.string.error_member_required_on_position_title);
                message = ex.getMessage();
                break;
            case MissionCodesTailNumberNotSupported:
                title = context.getString(R.string.error_tail_not_suported_title);
                message = ex.getMessage();
                break;
            case VariantNotSupported:
                title = context.getString(R.string.error_variant_not_supported_title);
                message = ex.getMessage();
                break;
            case YouDontHaveATeam:
                title = context.getString(R.string.error_no_team_title);
                message = ex.getMessage();
                break;
            case MissionAuditNotStarted:
                title = context.getString(R.string.error_audit_not_started_title);
                message = context.getString(R.string.error_audit_not_started_message);
                break;
            case MissionAuditNotFound:
                title = context.getString(R.string.error_audit_not_found_title);
                message = context.getString(R.string.error_audit_not_found_message);
                break;
            case MissionAuditCompletedOrInvalidated:
                title = context.getString(R.string.error_audit_invalidated_title);
                message = context.getString(R.string.error_audit_invalidated_message);
                break;
            case UserMissingPermission:
                title = context.getString(R.string.error_no_permission_title);
                message = context.getString(R.string.error_no_permission_message);
                break;
            case ConversationNotFound:
                title = context.getString(R.string.conversation_not_found_title);
                message = context.getString(R.string.conversation_not_found_message);
                break;
            case AuditNoLocationAudited:
                title = context.getString(R.string.audit_no_location_audited_title);
                message = context.getString(R.string.audit_no_location_audited_message);
                break;
            case MissionVariantTaskTypeNotFound:
                title = context.getString(R.string.audit_task_type_error_title);
                message = context.getString(R.string.audit_task_type_error_message);
                break;
            case AuditConfigurationNotFound:
                title = context.getString(R.string.audit_error_title);
                message = context.getString(R.string.audit_configuration_not_found);
                break;
            case AuditNoOutcomesConfigured:
                title = context.getString(R.string.audit_error_title);
                message = context.getString(R.string.audit_no_outcome_configured_message);
                break;
            case DeadlockDueToServerImport:
                title = context.getString(R.string.deadlock_error_title);
                message = context.getString(R.string.deadlock_error_message);
                break;
            case AuditReportNotFound:
                title = context.getString(R.string.audit_report_not_found_title);
                message = context.getString(R.string.audit_report_not_found_message);
                break;
            // Covers every parsed value with no case here, including the team-size errors when
            // this method is called directly.
            default:
                title = ex.getErrorCode();
                message = ex.getMessage();
                break;
        }

        return new ErrorMessage(title, message);
    }

    /**
     * Wraps a failed response together with its throwable and routes it to the toast path. A
     * response with status 200 still goes there, but with default fields. With no response only
     * the throwable is logged, and nothing is logged when it is also null.
     */
    public static void handleAsyncResponseError(AsyncRequestResponse asyncResponse, Throwable error, Context context) {

        AsyncRequestException asyncRequestException;
        if (null != asyncResponse) {
            asyncRequestException = new AsyncRequestException(asyncResponse, error);
            logAsyncRequestExceptionAndDisplayToast(asyncRequestException, context);
        } else {
            logException(error);
        }
    }

    public static void logAsyncRequestExceptionAndDisplayToast(AsyncRequestException exception, Context context) {
        if (null == exception) {
            return;
        }

        // Client errors get a short toast with ClientErrorCodes text. A 500 status is only logged,
        // together with the calling class name, and shows nothing. Any other server error shows
        // the generic server error title over the server's message in a long toast.
        ServerErrorCodes.ServerError serviceError = ServerErrorCodes.parseError(exception.getErrorCode());
        if (serviceError == ServerErrorCodes.ServerError.ClientError) {
            String[] msg = ClientErrorCodes.getClientErrorMessage(context, exception);
            logExceptionAndDisplayToast(exception, context, msg[0], msg[1], Toast.LENGTH_SHORT);
        } else if (exception.getStatusCode() == 500) {
            logException(TAG, "Server error " + context.getClass().getName(), exception);
        } else {
            logExceptionAndDisplayToast(exception, context, context.getString(R.string.server_error), exception.getMessage(), Toast.LENGTH_LONG);
        }
    }

    public static void logRetrofitRequestExceptionAndDisplayToast(RetrofitRequestException exception, Context context) {
        if (null == exception) {
            return;
        }

        // Same routing as the AsyncRequestException version except for status 500, which is logged
        // here and then still toasted, so it is recorded twice.
        ServerErrorCodes.ServerError serviceError = ServerErrorCodes.parseError(exception.getErrorCode());
        if (serviceError == ServerErrorCodes.ServerError.ClientError) {
            String[] msg = ClientErrorCodes.getClientErrorMessage(context, exception);
            logExceptionAndDisplayToast(exception, context, msg[0], msg[1], Toast.LENGTH_SHORT);
        } else {
            if (exception.getStatusCode() == 500) {
                logException(TAG, "Server error " + context.getClass().getName(), exception);
            }
            logExceptionAndDisplayToast(exception, context, context.getString(R.string.server_error), exception.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * For failures the caller has already classified, so parseError is skipped.
     */
    public static void logExceptionAndDisplayClientErrorToast(Throwable exception, Context context, ClientErrorCodes.ClientError error) {
        String[] msg = ClientErrorCodes.getClientErrorMessage(context, error);
        logExceptionAndDisplayToast(exception, context, msg[0], msg[1], Toast.LENGTH_SHORT);
    }

    /**
     * The breadcrumb includes the context class name so the logs show which screen raised the
     * error.
     */
    public static void logExceptionAndDisplayToast(Throwable exception, Context context, String title, String message, int toastLength) {
        logException(TAG, "ClientError - title: " + title + ", message: " + message + ", context: " + context.getClass().getName(), exception);
        CustomToast.makeText(context, title, message, toastLength).show();
    }

    public static void logMessage(final String message) {
        logMessage(null, message);
    }

    /**
     * Passes a null exception, so only the text reaches Crashlytics.
     */
    public static void logMessage(final String tag, final String message) {
        logException(tag, message, null);
    }

    public static void logException(final Throwable exception) {
        logException(null, exception);
    }

    public static void logException(final String tag, final Throwable exception) {
        logException(null, tag, exception);
    }

    /**
     * The tag text becomes a Crashlytics log line and the exception a non-fatal report, each
     * skipped when null. Callers passing three arguments therefore see their second argument
     * logged, as in the 500 paths above.
     */
    public static void logException(final String code, final String tag, final Throwable exception) {
        if (null != tag) {
            Crashlytics.log(tag);
        }

        if (null != exception) {
            Crashlytics.logException(exception);
        }
    }

    /**
     * Plain title and message holder returned by getErrorMessage. Its public fields stay null when
     * built with the empty constructor.
     */
    public static class ErrorMessage {
        public String title;
        public String message;

        public ErrorMessage() {
        }

        public ErrorMessage(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }
}
