/*
 * Shows one incoming contact request, passed in the launching intent as a Message, with the
 * sender's name, date, time, body and portrait, and lets the user accept or decline it. Each
 * button shows a progress dialog and calls MessageService with the stored token and the message's
 * entityId. On success the callback closes the screen with a slide transition and lowers the
 * pending new-messages count by one. The progressDialog field is shared by both actions and
 * onStop, which dismisses it. Requests sent by the current user are shown with both buttons
 * disabled.
 */
package com.cyririo.android.inbox;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.FriendRelation;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.inbox.model.Message;
import com.cyririo.android.server.MessageService;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Date;

public class ContactRequest extends NotificationActionBarActivity {

	private Message message;
	private ImageView portrait;
	private TextView contactName,
					 messageDay,
					 messageHour,
					 body;
	private Button acceptButton,
				   declineButton;
    private ProgressDialog progressDialog;
    public static final String RETURN_EXTRA = null;
	/**
	 * Relation states compared against FriendRelation.relationType in the server callbacks; accept
	 * counts as a success only on Accepted, and decline only on Denied.
	 */
	public enum ContactRelationType {
		Pending, Accepted, Denied, Ignored
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        registerNotification(ActivityType.NewsCommentAdded);
		setContentView(R.layout.contact_request);
		initCustomActionBar();
		handleNavigationListener();
		portrait = (ImageView)findViewById(R.id.userProfileImage);
	    contactName = (TextView)findViewById(R.id.contactNameText);
	    messageDay = (TextView)findViewById(R.id.messageDay);
	    messageHour = (TextView)findViewById(R.id.messageHour);
	    body = (TextView)findViewById(R.id.requestMessageText);

		// Without extras the screen shows a toast and closes, so message and both buttons stay
		// unset.
		if(getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();

			message = bundle.getParcelable(InboxActivity.EXTRA_MESSAGE);
			contactName.setText(message.from.getFirstName() + " " + message.from.getLastName());
			Date dateCreated = message.dateCreated.toDate();
            CharSequence day = DateFormat.format("MMMM dd, yyyy", dateCreated);
			// "h:mmaa" gives the hour without a leading zero plus the AM/PM marker, e.g. 9:05PM.
			CharSequence hour = DateFormat.format("h:mmaa", dateCreated);
			messageDay.setText(day);
			messageHour.setText(hour);
			body.setText(message.body);
			setPortrait();

            acceptButton = (Button)findViewById(R.id.acceptButton);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    acceptContact();

                                                }
                                            });

            declineButton = (Button)findViewById(R.id.declineButton);
            declineButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    declineContact();

                                                }
                                            });

            // A request whose sender id equals the logged-in user's id is the user's own outgoing
            // request, so it cannot be answered from here.
            if(message.from.getUserId()==PreferencesHelper.getUserId(this))
            	disableButtons();

		}else{
			Toast.makeText(this,"No message downloaded",Toast.LENGTH_SHORT).show();
			finish();
		}
	}

    @Override
    protected void onStop(){
        super.onStop();
        // Dismisses any progress dialog left by a pending accept or decline once the screen is no
        // longer visible.
        DialogUtil.dismissSafely(progressDialog);
    }

	private void disableButtons() {
		acceptButton.setEnabled(false);
		declineButton.setEnabled(false);

	}

	private void setPortrait(){
		// Loads the sender's stored photo into the portrait view through ProfileService.
		ProfileService.getInstance().setUserProfilePhoto(message.from.getAmazonPhoto(),portrait);
	}

	private void handleNavigationListener() {
		// Routes the toolbar navigation arrow through onBackPressed so it uses the same slide
		// transition as the system back key.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

    private void acceptContact(){
        // entityId of the message identifies the request on the server and is sent as the contact
        // id.
        int contactId = message.entityId;
        progressDialog = DialogUtil.showProgress(this, getString(R.string.accepting_contact_toast_text));
        MessageService.getInstance().acceptFriend(new MessageService.Callback(){
            @Override
            public void onFriendRelationResult(FriendRelation friendRelation,
                                               AsyncRequestResponse response, Throwable exception) {
               // Only a returned relation of type Accepted counts as success; a null relation or
               // any other type goes to the error branch.
               if (friendRelation!=null && friendRelation.relationType==ContactRelationType.Accepted){
                    finish();
                    overridePendingTransition( R.anim.slide_from_left, R.anim.slide_right );

                   // finish() does not end this callback, so the unread counter is still lowered
                   // after the screen starts closing.
                   NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMessagesCount, -1);
                } else {
                    // Logs the error code and message, then shows the server's message to the user
                    // as a toast.
                    CyririoErrorHelper.logException("ContactRequest", response.getErrorCode() + " " + response.getMessage(), exception);
                    Toast.makeText(ContactRequest.this,response.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Runs after both branches, so the dialog closes whether or not the accept
                // succeeded.
                DialogUtil.dismissSafely(progressDialog);

            }
        }, PreferencesHelper.getToken(this),contactId);
    }

    /**
     * Success is a relation returned as Denied. Unlike accept, a failure is only logged, with no
     * toast. The dialog is dismissed before the result is checked.
     */
    private void declineContact() {
        int contactId = message.entityId;
        progressDialog = DialogUtil.showProgress(this, getString(R.string.declining_contact_toast_text));

        MessageService.getInstance().refuseFriend(new MessageService.Callback(){
            @Override
            public void onFriendRelationResult(FriendRelation friendRelation,
                                               AsyncRequestResponse response, Throwable exception) {
                DialogUtil.dismissSafely(progressDialog);
                if (friendRelation!=null && friendRelation.relationType == ContactRelationType.Denied ){
                    NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMessagesCount,-1);
                    finish();
                    overridePendingTransition( R.anim.slide_from_left, R.anim.slide_right );
                }
                else{
                    CyririoErrorHelper.logException("ContactRequest",response.getErrorCode() + " " + response.getMessage(),exception);
                }

            }
        }, PreferencesHelper.getToken(this),contactId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-out animation as the accept and decline paths.
        overridePendingTransition( R.anim.slide_from_left, R.anim.slide_right );
    }
}
