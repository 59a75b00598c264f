/*
 * Shows the signed-in user's inbox as a list backed by an endless adapter, with a loading helper
 * switching between the list and a loading, empty or error view. Tapping a row opens a screen
 * picked by message type: contact requests and audit reports go through an HTTP request first,
 * conversations open at once, and bulletin reminders fetch the bulletin through Retrofit. A long
 * press asks for confirmation and hands the deletion to a background service, whose result comes
 * back through onBackgroundOperationComplete to remove or restore the pending row. Incoming
 * message notifications update the list in place, and two flags let onStop keep online-status
 * subscriptions when the user leaves for friends or a conversation.
 */
package com.cyririo.android.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.AuditReportActivity;
import com.cyririo.android.bulletins.ReadBulletinActivity;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.gson.DateTimeFromJsonNETDeserializer;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.inbox.model.EndlessInboxAdapter;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.inbox.model.Message;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.BulletinServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.joda.time.DateTime;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * onCreate looks up the list, the loading view and the title view by id and casts them, so the
 * layout returned by getLayoutId must contain views with those ids.
 */
public class InboxActivity extends AbstractGlobalActivity {
    private static final String TAG = InboxActivity.class.getName();

    private static final int MESSAGE_LENGTH_MAX = 70;
    /**
     * Key under which the parsed Message is handed to the ContactRequest screen.
     */
    public static final String EXTRA_MESSAGE = "messageJson";
    private EndlessInboxAdapter endlessInboxAdapter;
    private ListView messagesList;

    /**
     * SOURCE_EXTRA carries INBOX_SOURCE on the bulletin intent so the bulletin screen is told it
     * was opened from the inbox.
     */
    public static final String SOURCE_EXTRA = "source";
    public static final String INBOX_SOURCE = "inbox";

    private LoadingAnimationUtil loadingUtil;
    /**
     * Both flags are set just before starting another screen; onStop reads them to decide on
     * unsubscribing, then resets both to false.
     */
    private boolean openFriendsClicked = false;
    private boolean openConversationClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both types are registered, but onNotification below acts only on MessageReceived;
        // anything else is left to the superclass.
        registerNotification(ActivityType.MessageReceived);
        registerNotification(ActivityType.MissionStatusChanged);

        initSimpleCustomActionBar();
        messagesList = (ListView) findViewById(R.id.messagesListView);

        // Rows are resolved by position through the adapter, so the position must index a loaded
        // InboxMessage.
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                openMessage(position);
            }
        });
        // Returning true consumes the long press so no ordinary click (and no openMessage) follows
        // it.
        messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                startDeleteConversation(position);
                return true;
            }
        });

        TextView textView = (TextView) findViewById(R.id.action_bar_title);
        textView.setText(R.string.inbox_header_text);

        LoadingInfoView loadingInfoView = (LoadingInfoView) findViewById(R.id.loadingInfoView);
        loadingInfoView.setLoadingInfoText(getString(R.string.inbox_loading_messages));
        loadingInfoView.setNoContentText(getString(R.string.no_messages));
        loadingInfoView.setErrorText(getString(R.string.server_error));

        // The helper toggles visibility between loadingInfoView and the list as loading starts,
        // succeeds or fails.
        loadingUtil = new LoadingAnimationUtil(loadingInfoView, messagesList);

        endlessInboxAdapter = new EndlessInboxAdapter(this);

        // The adapter reports an empty result to loadingUtil, which then shows the no-messages
        // text instead of the list.
        endlessInboxAdapter.setOnEmptyAdapterListener(loadingUtil);

        CyriRioApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_message_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the add-message item is handled here; other ids go to the superclass, and true
        // tells the framework the selection was consumed.
        if (id == R.id.add_new_message) {
            onNewMessageClicked();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the inbox drops all online-status subscriptions.
        UserOnlineStatus.getInstance().unSubscribeForAll();

        // The adapter is attached and reloaded on each resume, so the list is refreshed from the
        // start whenever the user comes back from another screen.
        messagesList.setAdapter(endlessInboxAdapter);

        endlessInboxAdapter.reload();

        // Repeated here as well as in onCreate so the application's current activity points at
        // this screen again after another screen took its place.
        CyriRioApplication.getInstance().setCurrentActivity(this);

        messages.setPressed(true);
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);

        // Notifications are ignored while the adapter is loading, so an in-place update is not
        // mixed into a reload that is still running.
        if (notification.type.equals(ActivityType.MessageReceived)
                && !endlessInboxAdapter.isLoading()) {
            try {
                // A payload that fails to parse is logged and the list stays unchanged.
                InboxMessage item = InboxMessage.fromNotification(notification.jsonData);

                endlessInboxAdapter.addOrUpdateMessage(item);
            } catch (JSONException e) {
                CyririoErrorHelper
                        .logException(getScreenTag(), "Failed to parse message from notification",
                                      e);
            }
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle data) {
        super.onBackgroundOperationComplete(data);

        BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType) data
                .getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);

        boolean result = data.getBoolean(BackgroundOperationService.EXTRA_RESULT);
        String reason = data.getString(BackgroundOperationService.EXTRA_REASON);
        int messageId = data.getInt(BackgroundOperationService.EXTRA_SOURCE_ID);

        switch (type) {
            // Both delete kinds share one outcome: on success the row flagged as pending is
            // removed; on failure the flag is cleared so the row shows normally again, and a toast
            // reports the outcome.
            case DeleteConversation:
            case DeleteMessage:
                if (result) {
                    endlessInboxAdapter.deletePendingMessage();
                    Toast.makeText(this, getString(R.string.inbox_delete_conversation_success), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    endlessInboxAdapter.clearPendingFlag();
                    Toast.makeText(this, getString(R.string.inbox_delete_conversation_failed), Toast.LENGTH_SHORT)
                            .show();
                }

                Log.d(getScreenTag(), "Delete conversation reason: " + reason);
                break;
            default:
                break;
        }
    }

    private void startDeleteConversation(int position) {
        // Create alert dialog with text dialog and buttons
        final InboxMessage inboxMessage = (InboxMessage) endlessInboxAdapter.getItem(position);
        UserContact user = inboxMessage.getDisplayedUser();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String name = "";
        // Conversations get a chat title built from the displayed user and the participant count;
        // other message types use the user's full name.
        if (inboxMessage.getType().isConversation()) {
            name = InboxMessage
                    .getChatTitle(this.getApplicationContext(), user, inboxMessage.getParticipantsCount());
        } else {
            name = user.getFullName();
        }
        alertDialogBuilder
                .setTitle(getString(R.string.inbox_delete_conversation_title))
                .setMessage(getString(R.string.inbox_delete_conversation_message)
                                    .replace("{user_name}", name))
                .setNegativeButton(getString(R.string.cancel), null);

        // The operation depends on the last message: a Text message deletes the whole conversation
        // by its id, while any other type deletes only that last message, sent as a one-element id
        // array together with the conversation id.
        if (inboxMessage.getLastMessage().type.equals(Message.MessageType.Text)) {
            alertDialogBuilder
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Bundle extras = new Bundle();
                            extras.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA,
                                          inboxMessage.getConversationId());

                            Intent intent = BackgroundOperationService
                                    .createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.DeleteConversation, extras, true);
                            startService(intent);

                            // The row is flagged and redrawn right away so the adapter can show it
                            // as pending until onBackgroundOperationComplete reports the result.
                            inboxMessage.setBeingDeleted(true);
                            endlessInboxAdapter.notifyDataSetChanged();
                        }
                    });
        } else {
            final int id = inboxMessage.getLastMessage().id;
            alertDialogBuilder
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Bundle extras = new Bundle();
                            extras.putIntArray(BackgroundOperationService.EXTRA_OPERATION_DATA,
                                               new int[]{id});
                            extras.putInt(InboxMessage.EXTRA_CONVERSATION_ID,
                                          inboxMessage.getConversationId());

                            Intent intent = BackgroundOperationService
                                    .createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.DeleteMessage, extras, true);
                            startService(intent);

                            inboxMessage.setBeingDeleted(true);
                            endlessInboxAdapter.notifyDataSetChanged();
                        }
                    });
        }

        alertDialogBuilder.create().show();
    }

    /**
     * On new message button clicked
     */
    public void onNewMessageClicked() {
        // Set so onStop does not drop online-status subscriptions while the friends list is open.
        openFriendsClicked = true;
        Intent i = new Intent(this, FriendsActivity.class);
        // ACTION_SEND is set on the intent that opens the friends list.
        i.setAction(Intent.ACTION_SEND);
        startActivity(i);
    }

    protected void openMessage(int position) {
        final InboxMessage message = (InboxMessage) endlessInboxAdapter.getItem(position);

        // Types matched by none of the branches below do nothing on tap.
        if (message.getType() == Message.MessageType.ContactRequest) {
            // The message is marked read and the loading view shown before the download starts.
            markMessageRead(message.getLastMessage().id);
            loadingUtil.onStartLoading();
            HttpGet request = ServiceRequestCreator.createGetMessageRequest(PreferencesHelper
                                                                                    .getToken(this),
                                                                            message.getLastMessage().id);
            new JsonAsyncRequestWithError(this, "MessageAsyncRequest", new AsyncRequestWithErrorListener() {
                @Override
                public void onResult(AsyncRequestResponse response, Object tag) {
                    Log.d(TAG, "Message downloaded:" + response);

                    // An empty body counts as failure: a toast is shown and the loading helper is
                    // put into its error state.
                    if (response.getMessage().length() > 0) {
                        // Gson maps capitalized JSON names onto Java fields, e.g. "FromUser" fills
                        // fromUser, and DateTime values go through the custom deserializer.
                        Message item = new GsonBuilder()
                                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                                .registerTypeAdapter(DateTime.class,
                                                     new DateTimeFromJsonNETDeserializer())
                                .create()
                                .fromJson(response.getMessage(), Message.class);

                        Intent intent = new Intent(InboxActivity.this, ContactRequest.class);
                        intent.putExtra(EXTRA_MESSAGE, item);
                        startActivity(intent);
                    } else {
                        Toast.makeText(InboxActivity.this, getString(R.string.failed_to_download_message_toast_text), Toast.LENGTH_SHORT)
                                .show();
                        loadingUtil.completeLoading(false);
                    }
                }

                @Override
                public void onErrorResult(AsyncRequestResponse response, Object tag) {
                    // With a null response, nothing is logged and only a toast is shown.
                    loadingUtil.completeLoading(false);
                    // A non-null response is wrapped in an AsyncRequestException so the helper can
                    // log it and show its own toast.
                    if (response != null) {
                        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(new AsyncRequestException(response), InboxActivity.this);
                    } else {
                        Toast.makeText(InboxActivity.this, getString(R.string.failed_to_download_message_toast_text), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }, null).execute(request);
        } else if (message.getType().isConversation()) {
            Intent intent = new Intent(this, ConversationActivity.class);

            //If we are receiver of message, show sender as displayed user
            if (message.getLastMessage().from.getUserId() != PreferencesHelper
                    .getUserId(InboxActivity.this)) {
                intent.putExtra(ConversationActivity.EXTRA_USER_CONTACT, message.getLastMessage().from);
            } else {
                //If we are sender of message show receiver
                intent.putExtra(ConversationActivity.EXTRA_USER_CONTACT,
                                message.getDisplayedUser());
            }
            intent.putExtra(ConversationActivity.EXTRA_PARTICIPANT_COUNT,
                            message.getParticipantsCount());
            // Opening the conversation removes its unread messages from the pending counter; with
            // 3 unread the counter is incremented by -3.
            NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMessagesCount,
                                                              0 - message.getUnreadCount());
            intent.putExtra(InboxMessage.EXTRA_CONVERSATION_ID, message.getConversationId());

            // Set so onStop keeps online-status subscriptions while the conversation is open.
            openConversationClicked = true;
            startActivity(intent);
        } else if (message.getType() == Message.MessageType.AuditReport) {
            markMessageRead(message.getLastMessage().id);
            loadingUtil.onStartLoading();

            // The request sent for an audit report is the mark-read POST for the last message's
            // id.
            final HttpPost auditMessage = ServiceRequestCreator
                    .createMarkMessageRead(PreferencesHelper.getToken(this),
                                           message.getLastMessage().id);

            new JsonAsyncRequestWithError(this, "MessageAsyncRequest", new AsyncRequestWithErrorListener() {
                @Override
                public void onResult(AsyncRequestResponse result, Object data) {
                    Log.d(TAG, "Message downloaded:" + result);
                    // Both callbacks call onNotEmpty so the list is visible again whether or not
                    // the report opens.
                    loadingUtil.onNotEmpty();
                    if (result.getMessage().length() > 0) {
                        // A non-empty reply counts as success: the pending counter drops by one
                        // and the report opens by the message's entityId.
                        NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMessagesCount, -1);

                        Intent intent = new Intent(InboxActivity.this, AuditReportActivity.class);
                        intent.putExtra(AuditReportActivity.AUDIT_REPORT_ID_EXTRA,
                                        message.getLastMessage().entityId);

                        intent.putExtra(AuditReportActivity.EXTRA_BACK_ACTION, AuditReportActivity.BACK_ACTION_BACK);

                        startActivity(intent);

                    } else {
                        Toast.makeText(InboxActivity.this, getString(R.string.failed_to_download_message_toast_text), Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onErrorResult(AsyncRequestResponse result, Object data) {

                    // With a null result only the list is restored; no toast is shown.
                    loadingUtil.onNotEmpty();
                    if (result != null) {
                        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(new AsyncRequestException(result), InboxActivity.this);

                    }
                }
            }, null).execute(auditMessage);

        } else if (message.getType() == Message.MessageType.BulletinReminder) {
            markMessageRead(message.getLastMessage().id);
            // The loading view stays up until startBulletinActivity either opens the bulletin or
            // restores the list.
            loadingUtil.startLoading();
            startBulletinActivity(message);
        }
    }

    private void startBulletinActivity(final InboxMessage message) {
        // Without connectivity no request is made: the error is logged, a long toast is shown and
        // the list is restored.
        if(!CheckNetworkConnectivity.checkNow(this)){
            CyririoErrorHelper.logMessage(getString(R.string.error_no_connection));
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            loadingUtil.onNotEmpty();
            return;

        }
        // Retrofit's enqueue runs the call off the main thread and delivers both callbacks on the
        // Android main thread, so the UI can be touched in them directly.
        BulletinServiceRetrofit.getInstance().getApi().getBulletin(PreferencesHelper.getToken(this), message.getLastMessage().entityId)
                .enqueue(new retrofit2.Callback<Bulletin>() {
                    @Override
                    public void onResponse(Call<Bulletin> call, Response<Bulletin> response) {
                        // A null or unsuccessful response restores the list and leaves the error
                        // display to ErrorHandling.
                        if(response != null && response.isSuccessful()){
                            Intent intent = new Intent(InboxActivity.this, ReadBulletinActivity.class);
                            intent.putExtra(ReadBulletinActivity.EXTRA_BULLETIN, response.body());
                            intent.putExtra(SOURCE_EXTRA, INBOX_SOURCE);
                            startActivity(intent);
                        } else {
                            loadingUtil.onNotEmpty();
                            ErrorHandling.handleHttpsErrors(InboxActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<Bulletin> call, Throwable t) {
                        // A transport failure such as a timeout is logged and reported with the
                        // same download-failed toast used elsewhere.
                        CyririoErrorHelper.logException("Get bulletin problem", t);
                        loadingUtil.onNotEmpty();
                        Toast.makeText(InboxActivity.this, getString(R.string.failed_to_download_message_toast_text), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    // Asks the background service to mark the given message as read
    private void markMessageRead(int id) {
        // No result is awaited here; completion of ReadConversation reaches
        // onBackgroundOperationComplete, where it falls to the default case and is ignored.
        Intent intent = new Intent(this, BackgroundOperationService.class);
        intent.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
                        BackgroundOperationService.BackgroundOperationType.ReadConversation);
        intent.putExtra(InboxMessage.EXTRA_CONVERSATION_ID, id);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Subscriptions are dropped only when the user left by some route other than the friends
        // list or a conversation; the flags are then reset so the next stop starts clean.
        if (!openFriendsClicked && !openConversationClicked) {
            UserOnlineStatus.getInstance().unSubscribeForAll();
        }

        openFriendsClicked = false;
        openConversationClicked = false;
    }

    @Override
    public int getLayoutId() {
        // Layout whose views onCreate looks up by id.
        return R.layout.inbox_layout;
    }
}
