/*
 * Client for the messaging and contacts endpoints. Blocking methods such as getConversationSync,
 * markConversationRead and the delete calls run AsyncRequestWithError.doRequest and return the
 * parsed result directly, throwing AsyncRequestException on a failed status or
 * ApplicationException on bad input or unparseable JSON. sendMessage, acceptFriend and
 * refuseFriend instead start a JsonAsyncRequestWithError and report through the Callback, whose
 * handlers default to doing nothing. The Context is the only shared state and supplies the token
 * and user id from PreferencesHelper; a process-wide instance comes from getInstance.
 */
package com.cyririo.android.server;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.FriendRelation;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.gson.DateTimeFromJsonNETDeserializer;
import com.cyririo.android.inbox.ContactRequest;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.inbox.model.Message;
import com.cyririo.android.inbox.model.NewConversationResult;
import com.cyririo.android.inbox.model.NewMessageResult;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService {
	
    private static final String TAG = MessageService.class.getName();
	private Context mContext;
	
	/**
	 * Lazily built process-wide instance; the holder class creates it with the application object
	 * on first access.
	 */
	public static MessageService getInstance() {
		return MessageServiceWrapper.INSTANCE;
	}
	
	public MessageService(CyriRioApplication app) {
		mContext = app;
	}
	
	/**
	 * Each handler is an empty default, so a caller overrides only the results it needs. A null
	 * Throwable alongside a failed result means the server returned an error status; a non-null
	 * Throwable means building the request or parsing the reply failed.
	 */
	public static class Callback {
		public void onConversationCreatedResult(NewConversationResult result, AsyncRequestResponse rawResponse, Throwable e) { }
		public void onMessageSendResult(NewMessageResult result, AsyncRequestResponse rawResponse, Throwable e) { }
		public void onNewMessagesCountResult(int count, String errorMessage, Throwable e) { }
		public void onFriendRelationResult(FriendRelation relation, AsyncRequestResponse rawResponse, Throwable e) { }
	}
	
	/**
	 * If conversation id is greater than 0, then existing conversation between users should be
	 * identified by that id. Otherwise, a new conversation with the given recipients is created.
	 */
	@SuppressWarnings("deprecation")
	public void sendMessage(final Callback callback, int conversationId, String subject, String body, Collection<Integer> userIds) {
		Message messageObject = new Message();
		messageObject.type = Message.MessageType.Text;
		messageObject.subject = "";
		messageObject.body = body;

		try {
			// Example: conversationId 42 posts {ConversationId:42, Subject, Body} to the
			// send-message endpoint and replies via onMessageSendResult; 0 or a negative id posts
			// Subject, Body and a Recipients array built from userIds to the new-conversation
			// endpoint and replies via onConversationCreatedResult.
			if (conversationId > 0) {
				JsonObject json = new JsonObject();
				json.addProperty("ConversationId", conversationId);
				json.addProperty("Subject", subject);
				json.addProperty("Body", body);
				// Unlike the synchronous methods, the token comes from PreferencesHelper rather
				// than a parameter.
				HttpPost request = ServiceRequestCreator.createSendMessageRequest(PreferencesHelper.getToken(mContext), json);
				new JsonAsyncRequestWithError(mContext, "SendMessageRequest", new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object obj) {
						try {
							JSONObject obj2 = new JSONObject(response.getMessage());
							callback.onMessageSendResult(new NewMessageResult(obj2), response, null);
						} catch (JSONException e) {
							// A reply that is not a JSON object still reaches the caller, as a
							// failed result carrying the parser's message and the exception.
							callback.onMessageSendResult(new NewMessageResult(false, e.getMessage()), response, e);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object obj) {
						callback.onMessageSendResult(new NewMessageResult(false, ""), response, null);
					}

				}, null).execute(request);
			} else {
				JsonObject json = new JsonObject();
				json.addProperty("Subject", subject);
				json.addProperty("Body", body);
				JsonArray recipients = new JsonArray();
				// userIds is only read in this branch; each id becomes one JSON number in
				// Recipients, and a null collection here throws, which the outer catch reports.
				for(Integer id : userIds) {
					recipients.add(new JsonPrimitive(id));
				}
				json.add("Recipients", recipients);
				HttpPost request = ServiceRequestCreator.createNewConversationRequest(PreferencesHelper.getToken(mContext), json);
				new JsonAsyncRequestWithError(mContext, "SendMessageRequest", new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object obj) {
						try {
							JSONObject obj2 = new JSONObject(response.getMessage());
							callback.onConversationCreatedResult(new NewConversationResult(obj2), response, null);
						} catch (JSONException e) {
							callback.onConversationCreatedResult(new NewConversationResult(false, ""), response, e);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object obj) {
						callback.onConversationCreatedResult(new NewConversationResult(false, ""), response, null);
					}

				}, null).execute(request);
			}
		} catch (Exception ex) {
			// Any exception thrown while building or starting either request, including in the
			// new-conversation branch, is reported through onMessageSendResult with a null
			// response.
			callback.onMessageSendResult(new NewMessageResult(false, "Error while creating message to send"), null, ex);
		}
	}

	/**
	 * Returns the success flag of the ServiceResult parsed from the reply. Only status 200 counts
	 * as success here, checked directly instead of through isSuccessful.
	 */
	public boolean markConversationRead(String token, int conversationId) throws ApplicationException, AsyncRequestException {
		HttpPost request = ServiceRequestCreator.MessageService.createMarkMessageRead(token, conversationId);
		AsyncRequestResponse response = new AsyncRequestWithError(mContext, "ReadConversation").doRequest(request);
		if (response.getStatusCode() != HttpStatus.SC_OK) {
			throw new AsyncRequestException(response);
		}
		try {
			JSONObject obj = new JSONObject(response.getMessage());
			return new ServiceResult(obj).isSuccess();
		} catch(JSONException ex) {
			throw new ApplicationException("Couldn't parse server response", ex);
		}
	}
    /**
     * Fetches contacts with a blocking request and returns them sorted by first name, ignoring
     * case; an empty array gives a new empty list.
     */
    private ArrayList<CompanyUserContact> executeContactsRequest(HttpUriRequest request) throws ApplicationException, AsyncRequestException {
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetFriends").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }

        try {
            // Parse response and create objects
            // The code tries to extract a plain array first and then attempts to extract an array from a wrapper object

            JSONArray jsonArray;
            // Example: a body of [{...}] parses directly, while {"List":[{...}]} fails as an array
            // and is retried as an object; a body that is neither throws JSONException from the
            // fallback, reported as ApplicationException.
            try {
                jsonArray = new JSONArray(response.getMessage());
            } catch (JSONException e) {
                JSONObject obj = new JSONObject(response.getMessage());
                jsonArray = obj.getJSONArray("List");
            }

            if (jsonArray.length() > 0) {
                ArrayList<CompanyUserContact> result = new ArrayList<>(jsonArray.length());
                int currentUserId = PreferencesHelper.getUserId(mContext);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    result.add(new CompanyUserContact(item));
                }

                // Sorting after all items are added makes the order independent of the server's;
                // compareToIgnoreCase puts "anna" before "Bob".
                Collections.sort(result, new Comparator<UserContact>() {
                    @Override
                    public int compare(UserContact lhs, UserContact rhs) {
                        return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());
                    }
                });

                return result;
            } else {
                return new ArrayList<>();
            }

        } catch (JSONException e) {
            throw new ApplicationException("Failed to parse server response", e);
        }
    }

	//Accept or refuse friend request

    public void acceptFriend(final Callback callback, String token, int friendId) {
        // Sends the contact with Relation set to the Accepted ordinal and reports the resulting
        // FriendRelation, or null with the response or exception, through onFriendRelationResult.
        JSONObject data = new JSONObject();
        try {
            data.put("Id", friendId);
            // The relation is sent as the enum's ordinal, so reordering ContactRelationType
            // constants changes what the server receives.
            data.put("Relation", ContactRequest.ContactRelationType.Accepted.ordinal());
            Log.d(TAG, "Accepting contact. Request data: " + data);
            final JsonAsyncRequestWithError task = new JsonAsyncRequestWithError(mContext, "AcceptFriend", new AsyncRequestWithErrorListener() {
                @Override
                public void onResult(AsyncRequestResponse response, Object obj) {
                    try {
                        FriendRelation r = new FriendRelation(new JSONObject(response.getMessage()));
                        callback.onFriendRelationResult(r, response, null);
                    } catch (JSONException e) {
                        callback.onFriendRelationResult(null, response, e);
                    }
                }

                @Override
                public void onErrorResult(AsyncRequestResponse response, Object obj) {
                    callback.onFriendRelationResult(null, response, null);
                }
            });

            // The listener is attached before the request is built; if encoding the body fails the
            // task is never executed and the callback gets the exception with a null response.
            try {
                HttpPost request = ServiceRequestCreator.MessageService.createUpdateContactRequest(token, data);
                task.execute(request);
            } catch (UnsupportedEncodingException e) {
                callback.onFriendRelationResult(null, null, e);
            }
        } catch (JSONException e) {
            // A JSONException from building data is only printed, so the callback is never invoked
            // in that case.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as acceptFriend but with the Denied ordinal, so callers see both outcomes through
     * onFriendRelationResult.
     */
    public void refuseFriend(final Callback callback, String token, int friendId) {
        JSONObject data = new JSONObject();
        try {
            data.put("Id", friendId);
            data.put("Relation", ContactRequest.ContactRelationType.Denied.ordinal());
            Log.d(TAG, "Accepting contact. Request data: " + data);
            final JsonAsyncRequestWithError task = new JsonAsyncRequestWithError(mContext, "AcceptFriend", new AsyncRequestWithErrorListener() {
                @Override
                public void onResult(AsyncRequestResponse response, Object obj) {
                    try {
                        FriendRelation r = new FriendRelation(new JSONObject(response.getMessage()));
                        callback.onFriendRelationResult(r, response, null);
                    } catch (JSONException e) {
                        callback.onFriendRelationResult(null, response, e);
                    }
                }

                @Override
                public void onErrorResult(AsyncRequestResponse response, Object obj) {
                    callback.onFriendRelationResult(null, response, null);
                }
            });

            try {
                HttpPost request = ServiceRequestCreator.MessageService.createUpdateContactRequest(token, data);
                task.execute(request);
            } catch (UnsupportedEncodingException e) {
                callback.onFriendRelationResult(null, null, e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Message> getConversationSync(String token, int conversationId, int start, int count) throws AsyncRequestException, ApplicationException {
	    try {
		    HttpGet request = ServiceRequestCreator.createGetConversation(token, conversationId, start, count);	   
		    AsyncRequestResponse response = new AsyncRequestWithError(mContext, "ConversationRequest").doRequest(request);
		    if (!response.isSuccessful()) {
			    throw new AsyncRequestException(response);
		    }
		    // UPPER_CAMEL_CASE maps Java field names such as body to JSON keys such as "Body", and
		    // DateTime values are read by the registered DateTimeFromJsonNETDeserializer.
		    Gson gson = new GsonBuilder()
			    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
			    .registerTypeAdapter(DateTime.class, new DateTimeFromJsonNETDeserializer())
			    .create();

		    final JSONObject obj = new JSONObject(response.getMessage());
		    // A reply without a "List" array yields an empty list rather than an error, but the
		    // reply must still be a JSON object.
		    final JSONArray array = obj.optJSONArray("List");
		    if (array == null) {
			    return new ArrayList<>();
		    }
		    
		    final ArrayList<Message> ret = gson.fromJson(array.toString(), new TypeToken<ArrayList<Message>>(){}.getType());
		    // Each message gets the requested conversationId set locally and has fixBodyHtml
		    // applied, so every returned message carries the id it was requested with regardless
		    // of the payload.
		    for(Message msg : ret) {
			    msg.conversationId = conversationId;
			    msg.fixBodyHtml();
		    }
		    return ret;
	    } catch (UnsupportedEncodingException ex) {
	    	throw new ApplicationException("Failed to create conversation request", ex);
	    } catch (JSONException ex) {
	    	throw new ApplicationException("Failed to create conversation request", ex);
	    }
    }

    public ArrayList<InboxMessage> getConversationsSync(String token, int start, int count) throws AsyncRequestException, ApplicationException {
    	HttpGet request = ServiceRequestCreator.createGetConversationList(token, start, count);
    	AsyncRequestResponse response = new AsyncRequestWithError(mContext, "InboxRequest").doRequest(request);
	    if (!response.isSuccessful()) {
		    throw new AsyncRequestException(response);
	    }
	    try {
		    JSONObject obj2 = new JSONObject(response.getMessage());
		    // getInt throws when "TotalCount" is missing or not a number, so the reply must carry
		    // it; that failure surfaces as ApplicationException.
		    int totalCount = obj2.getInt("TotalCount");

		    final JSONArray array = obj2.optJSONArray("List");

		    if (array != null) {
			    //parse json

			    Gson gson = new GsonBuilder()
				    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				    .registerTypeAdapter(DateTime.class, new DateTimeFromJsonNETDeserializer())
				    .create();

			    // Parsed with the same Gson settings as getConversationSync; the TypeToken keeps
			    // the element type so items come back as InboxMessage, and no conversation id or
			    // HTML fixing is applied.
			    ArrayList<InboxMessage> result = gson.fromJson(array.toString(), new TypeToken<ArrayList<InboxMessage>>() {
			    }.getType());
			    return result;
		    } else {
		    	return new ArrayList<>();
		    }
	    } catch (JSONException ex) {
		    throw new ApplicationException("Failed to parse inbox data", ex);
	    }
    }
    
    public ServiceResult deleteConversation(String token, int conversationId) throws AsyncRequestException, ApplicationException {
    	// Ids of zero or below are rejected before any request is made.
    	if (conversationId <= 0) {
    		throw new ApplicationException("Invalid user id: " + conversationId);
    	}
    	final HttpDelete request = ServiceRequestCreator.MessageService.createDeleteUserConversation(token, conversationId);
    	final AsyncRequestResponse response = new AsyncRequestWithError(mContext, "DeleteConversation").doRequest(request);
    	if (!response.isSuccessful()) {
    		throw new AsyncRequestException(response);
    	}
    	
    	try {
	    	final JSONObject obj = new JSONObject(response.getMessage());
	    	return new ServiceResult(obj);
    	} catch(JSONException ex) {
    		throw new ApplicationException("Failed to parse delete conversation response", ex);
    	}
    }

    public ServiceResult deleteMessage(String token, int[] messageIds, int conversationId) throws AsyncRequestException, ApplicationException {
    	// An empty id array is rejected before any request; the array and conversationId go
    	// together into one DELETE request.
    	if (messageIds.length == 0) {
    		throw new ApplicationException("No message ids");
    	}
    	final HttpDelete request = ServiceRequestCreator.MessageService.createDeleteUserMessages(token, messageIds, conversationId);
    	final AsyncRequestResponse response = new AsyncRequestWithError(mContext, "DeleteMessage").doRequest(request);
    	if (!response.isSuccessful()) {
    		throw new AsyncRequestException(response);
    	}
    	
    	try {
	    	final JSONObject obj = new JSONObject(response.getMessage());
	    	return new ServiceResult(obj);
    	} catch(JSONException ex) {
    		throw new ApplicationException("Failed to parse delete message response", ex);
    	}
    }	

	/**
	 * Holder whose static field is initialized on first access from getInstance, using the
	 * application object as context.
	 */
	public static final class MessageServiceWrapper {
		public static MessageService INSTANCE = new MessageService(CyriRioApplication.getInstance());
	}
}
