/*
 * Shows one chat conversation with a contact, loading its messages through an endless paging
 * adapter and appending new ones as they are sent or pushed. onCreate reads the contact, the
 * conversation id (-1 when absent) and the participant count from the intent. It then subscribes
 * the header to the contact's online status and wires both the enter key and the send button to
 * onSendMessage. Sending first adds a local message with id -1 to the adapter, then either fills
 * in the ids from the server or removes the -1 item again. Deleting goes through
 * BackgroundOperationService: the message is flagged while the request is pending, and
 * onBackgroundOperationComplete later removes it or clears the flag. Pushed messages for this
 * conversation are inserted live; messages for any other conversation become status bar
 * notifications.
 */
package com.cyririo.android.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.ClientErrorCodes;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.inbox.model.EndlessConversationAdapter;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.inbox.model.Message;
import com.cyririo.android.inbox.model.NewConversationResult;
import com.cyririo.android.inbox.model.NewMessageResult;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.receivers.StatusBarNotificationReceiver;
import com.cyririo.android.server.MessageService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.EndlessAdapterLoadingAnimationUtil;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Displays a conversation view. One conversation contains multiple text messages (chat).
 */
public final class ConversationActivity extends NotificationActionBarActivity {

    private static final int REQUEST_CODE_DRAFT_REPLY = 1;

    public static final String EXTRA_USER_CONTACT = "EXTRA_USER_CONTACT";
    /**
     * Key is the class's simple name followed by "extraParticipants", giving
     * "ConversationActivityextraParticipants".
     */
    public static final String EXTRA_PARTICIPANT_COUNT = ConversationActivity.class.getSimpleName() + "extraParticipants";

    private TextView noMessages;
    private Button sendButton;


    private UserContact mUserContact;
    /**
     * -1 when the intent carries no conversation id; it is replaced by the server's id once a send
     * creates the conversation.
     */
    private int conversationId;
    private EndlessConversationAdapter endlessConversationAdapter;
    private ListView mConversationList;
    /**
     * Total number of people in the conversation, including the user; it defaults to 0 when not
     * supplied.
     */
    private int participantCount;
    private Message pendingMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerNotification(ActivityType.MessageReceived);
        registerNotification(ActivityType.MissionStatusChanged);

        Intent data = getIntent();
        // Checked before setContentView, so a missing contact closes the screen without building
        // the layout.
        if (!data.hasExtra(ConversationActivity.EXTRA_USER_CONTACT)) {
            Toast.makeText(this, getString(R.string.user_contact_for_conversation_not_supplied_toast_text), Toast.LENGTH_LONG).show();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.disappear);
            return;
        }

        mUserContact = data.getParcelableExtra(EXTRA_USER_CONTACT);
        conversationId = data.getIntExtra(InboxMessage.EXTRA_CONVERSATION_ID,-1);
        participantCount = data.getIntExtra(EXTRA_PARTICIPANT_COUNT, 0);

        setContentView(R.layout.read_message_layout);

        initCustomActionBar();

        handleNavigationListener();

        TextView headerTextTitle = (TextView) findViewById(R.id.header_text_title);
        TextView headerOnlineText = (TextView) findViewById(R.id.headerOnlineText);
        noMessages = (TextView) findViewById(R.id.noMessagesTextView);
        ImageView centeredPhoto = (ImageView)findViewById(R.id.centeredLoadingAnimation);

        headerTextTitle.setText(mUserContact.getFullName());
        // With participantCount 4 the header reads the contact's name, then " & ", then the plural
        // text for 2 others; with 2 or fewer, only the name is shown.
        if (participantCount > 2) {
            String additionalParticipants = getResources().getQuantityString(R.plurals.conversationOthers, participantCount - 2, participantCount - 2);
            headerTextTitle.append(" & ");
            headerTextTitle.append(additionalParticipants);
        }
        // Clears every earlier status subscription, so only this contact's online status drives
        // the header text.
        UserOnlineStatus.getInstance().unSubscribeForAll();
        UserOnlineStatus.getInstance().subscribeForOnlineStatusText(mUserContact.getUserId(), headerOnlineText);

        findViewById(R.id.edit_chat_response).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    onSendMessage();
                    // Returning true consumes the enter key, so no newline is typed into the
                    // field; key-up events return false and are not consumed.
                    return true;
                }
                return false;
            }
        });

        sendButton = (Button) findViewById(R.id.send_chat_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMessage();
            }
        });

        mConversationList = (ListView) findViewById(R.id.list_conversation_messages);
        mConversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-pressing a row offers to delete that message; returning true keeps the
                // press from also counting as a normal click.
                startDeleteMessage(view, position);
                return true;
            }
        });

        // The adapter is given the conversation id before it is attached to the list, so its first
        // page load targets the right conversation.
        endlessConversationAdapter = new EndlessConversationAdapter(this, mUserContact);
        endlessConversationAdapter.setConversationId(conversationId);
        EndlessAdapterLoadingAnimationUtil animationUtil = new EndlessAdapterLoadingAnimationUtil(this, centeredPhoto, noMessages, mConversationList);
        // The animation helper is told through this listener when the adapter turns out to be
        // empty, so it can show the noMessages text.
        endlessConversationAdapter.setOnEmptyAdapterListener(animationUtil);
        mConversationList.addFooterView(new View(this), null, true);
        mConversationList.setAdapter(endlessConversationAdapter);

        // Starts the centred loading animation; the adapter ends it through the listener set
        // above.
        animationUtil.onStartLoading();
        // Registers this screen as the application's current activity.
        CyriRioApplication.getInstance().setCurrentActivity(this);
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }

    /**
     * Close activity if back button was pressed.
     */
    private void handleBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_right);
    }

    @Override
    public void onNotification(ActivityNotification activityNotification) {
        // Any notification type other than MessageReceived is left to the superclass.
        if (activityNotification.type.equals(ActivityType.MessageReceived)) {
            // Incoming messages are ignored while the adapter is still loading.
            if (endlessConversationAdapter.isLoading()) {
                return;
            }
            try {
                // The message is built from the notification's JSON together with its METADATA
                // object; a parse failure is logged in the catch below.
                Message message = Message.getReceivedMessage(activityNotification.jsonData, activityNotification.jsonData.getJSONObject(NotificationConstants.METADATA));
                message.fixBodyHtml();
                if (message.conversationId == conversationId) {
                    // The user's own messages are skipped here, since onSendMessage has already
                    // added them locally.
                    if (message.from.getUserId() == PreferencesHelper.getUserId(this)) {
                        return;
                    }
                    endlessConversationAdapter.addMessageAnimated(message);
                } else {
                    // A message for a different conversation is shown as a status bar notification
                    // instead of being added to this list.
                    StatusBarNotificationReceiver.displayStatusBarNotification(this, activityNotification);
                }
            } catch (JSONException e) {
                CyririoErrorHelper.logException(getScreenTag(), "Failed to parse message from notification", e);
            }
        } else {
            super.onNotification(activityNotification);
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle resultBundle) {
        super.onBackgroundOperationComplete(resultBundle);

        BackgroundOperationService.BackgroundOperationType backgroundOperationType = (BackgroundOperationService.BackgroundOperationType) resultBundle.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        boolean operationResult = resultBundle.getBoolean(BackgroundOperationService.EXTRA_RESULT);
        String reason = resultBundle.getString(BackgroundOperationService.EXTRA_REASON);
        resultBundle.getInt(BackgroundOperationService.EXTRA_SOURCE_ID);

        // Only DeleteMessage results are handled here; every other result is handled by the
        // superclass call above.
        switch (backgroundOperationType) {
            case DeleteMessage:
                if (operationResult) {
                    // Success removes the message flagged as pending delete; failure clears the
                    // flag so the message can be deleted again.
                    endlessConversationAdapter.removePendingDeleteMessage();
                    Toast.makeText(this, getString(R.string.conversation_delete_message_success), Toast.LENGTH_SHORT).show();
                } else {
                    endlessConversationAdapter.clearPendingFlag();
                    Toast.makeText(this, getString(R.string.conversation_delete_message_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(getScreenTag(), "Delete conversation reason: " + reason);
                break;
        }

    }

    private void startDeleteMessage(View view, int position) {
        // List positions run opposite to adapter order. With 10 messages, position 0 maps to index
        // 9 and position 9 to index 0. The footer at position 10 gives -1, which the bounds check
        // below rejects.
        final int reversedIndex = endlessConversationAdapter.getCount() - 1 - position;
        if (reversedIndex < 0 || reversedIndex >= endlessConversationAdapter.getCount()) {
            Toast.makeText(this, "It appears you are trying to delete a message that doesn't exist", Toast.LENGTH_SHORT).show();
            Throwable throwable = new Throwable("Message index is out of bounds. Message list length: " + endlessConversationAdapter.getCount() + ", Message index: " + reversedIndex);
            CyririoErrorHelper.logException(throwable);
            return;
        }
        final Message message = (Message) endlessConversationAdapter.getItem(reversedIndex);
        // A message already waiting for deletion gets no second dialog.
        if (message.isBeingDeleted) {
            return;
        }
        AlertDialog deleteDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.conversation_delete_message_title))
                .setMessage(getString(R.string.conversation_delete_message_question))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Bundle bundle = new Bundle();
                        // The operation data holds a single message id, and the conversation id is
                        // passed next to it.
                        bundle.putIntArray(BackgroundOperationService.EXTRA_OPERATION_DATA, new int[]{ message.id });
                        bundle.putInt(InboxMessage.EXTRA_CONVERSATION_ID, message.conversationId);
                        Intent intent = BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.DeleteMessage, bundle, true);
                        startService(intent);

                        // The flag is set once the service is started, and the adapter is
                        // refreshed to redraw the row.
                        message.isBeingDeleted = true;
                        endlessConversationAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create();
        deleteDialog.show();
    }

    /**
     * Send a new message to server.
     */
    private final void onSendMessage()
    {
        EditText input = (EditText) findViewById(R.id.edit_chat_response);

        String body =  input.getText().toString();
        ArrayList<UserContact> tempList = new ArrayList<>(1);
        tempList.add(mUserContact);

        // Only bodies whose trimmed length is between 1 and 1999 characters are sent. A blank
        // body, or one of 2000 or more characters, gets the empty-message toast.
        if (body.trim().length() > 0 && body.trim().length() < 2000) {
            final Message message = new Message();
            // Id -1 marks the locally added, still unsent message; removeItemWithId(-1) takes it
            // out again on failure.
            message.id = -1;
            message.body = body;
            message.from = GlobalUserService.getInstance().getMe();
            message.isRead = true;
            message.type = Message.MessageType.Text;
            message.dateCreated = new DateTime();
            // The input is cleared and the message is shown before the server replies.
            input.setText("");
            endlessConversationAdapter.addMessageAnimated(message);
            // The callbacks update the local variable rather than this field.
            pendingMessage = message;

            // The result arrives in one of two callbacks: a plain send result, or a
            // conversation-created result that also supplies the new conversation id and message
            // date.
            MessageService.getInstance().sendMessage(new MessageService.Callback() {
                @Override
                public void onMessageSendResult(NewMessageResult newMessageResult,
                                                AsyncRequestResponse response, Throwable exception) {
                    if (newMessageResult.isSuccess()) {
                        Log.d(getScreenTag(), "Message sent");
                        // The server's id replaces -1, so this message is no longer matched by
                        // removeItemWithId(-1).
                        message.id = newMessageResult.messageId;
                    } else {
                        Toast.makeText(ConversationActivity.this, getString(R.string.could_not_send_message_toast_text), Toast.LENGTH_LONG).show();
                        endlessConversationAdapter.removeItemWithId(-1);

                    }

                }

                @Override
                public void onConversationCreatedResult(NewConversationResult newConversationResult,
                                                        AsyncRequestResponse response, Throwable exception) {
                    if (newConversationResult.isSuccess()) {
                        // Stores the new conversation id, so later sends and incoming-notification
                        // matching use it.
                        conversationId = newConversationResult.conversationId;
                        message.id = newConversationResult.messageId;
                        message.dateCreated = newConversationResult.messageDate;
                    } else {
                        endlessConversationAdapter.removeItemWithId(-1);
                        // With an exception the error is logged and shown as a client data error
                        // toast; without one, handleError works from the response alone.
                        if (exception!=null){

                            CyririoErrorHelper.logExceptionAndDisplayClientErrorToast(
                                    new AsyncRequestException(response,exception),getApplicationContext(),ClientErrorCodes.ClientError.Data);
                        }
                        else{
                            CyririoErrorHelper.handleError(getApplicationContext(),
                                    new AsyncRequestException(response,exception));

                        }

                    }
                }
            },conversationId,"",body,new ArrayList<Integer>()
            {{
                // The recipient list holds only the contact's user id.
                add(mUserContact.getUserId());
            }});
        } else {
            Toast.makeText(this, getString(R.string.cannot_send_empty_message_toast_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The subscription is also dropped in onDestroy.
        UserOnlineStatus.getInstance().unSubscribeForOnlineStatus(mUserContact.getUserId());
        overridePendingTransition( R.anim.slide_from_left, R.anim.slide_right );
    }

    @Override
    protected void onDestroy() {
        // mUserContact is unset when onCreate closed the screen early for a missing contact extra.
        if (mUserContact != null) {
            UserOnlineStatus.getInstance().unSubscribeForOnlineStatus(mUserContact.getUserId());
        }
        super.onDestroy();
    }
}
