/*
 * Shows a list of company contacts as rows with name, company, photo and online status. An
 * alphabetic section header appears above the first row of each first-name initial. The caller's
 * list is used directly: addContact and removeItemWith change it without notifying the list, while
 * clearAll does notify. Each row subscribes to online status for its user, and a recycled row
 * first unsubscribes the user it showed before. A row's add-contact icon posts a contact request
 * and shows the server's answer in a toast.
 */
package com.cyririo.android.contacts.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Holds the caller's list by reference, so changes the caller makes show up here.
	 */
	private ArrayList<CompanyUserContact> contactsList;
	/**
	 * setViewLayoutResource affects only rows inflated afterwards, because recycled rows keep the
	 * layout they were inflated with.
	 */
	private int viewLayoutResource = R.layout.contact;
	private View addContactIcon;

	/**
	 * The context argument is not kept.
	 */
	public ContactsAdapter(Context context, ArrayList<CompanyUserContact> contactsList) {
		this.contactsList = contactsList;
	}

	public int getCount() {
		return contactsList.size();
	}

	public UserContact getItem(int position) {
		return contactsList.get(position);
	}

	/**
	 * The id is the position, so ids change when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		final CompanyUserContact user = contactsList.get(pos);
		final boolean newSection;
		// A header is shown when the first letter of the first name differs from the previous
		// row's, ignoring case: "anna" after "Adam" stays in section A, while "Ben" starts section
		// B. The list must be sorted by first name, and every first name must be non-empty,
		// because substring(0, 1) throws on an empty string.
		if (pos == 0) {
			newSection = true;
		} else {
			UserContact prevUser = contactsList.get(pos - 1);
			newSection = !user.getFirstName().substring(0, 1).toLowerCase().equalsIgnoreCase(prevUser.getFirstName().substring(0, 1).toLowerCase());
		}
		// Every getView call ends by setting the user_id tag, so a recycled view carries the
		// previous user's id for the unsubscribe.
		if(convertView != null) {
			int userId = (Integer) convertView.getTag(R.string.user_id);
			UserOnlineStatus.getInstance().unSubscribeForOnlineStatus(userId);
		}
		
		ContactViewCache cache;
		// A view without the cache tag is inflated fresh. The cache spares recycled rows the
		// findViewById lookups.
		if (convertView == null || convertView.getTag() == null) {

			convertView = LayoutInflater.from(parent.getContext()).inflate(getViewLayoutResource(), null);

			cache = new ContactViewCache();
			cache.contactName = (TextView) (convertView.findViewById(R.id.contactNameText));
			cache.companyName = (TextView) (convertView.findViewById(R.id.companyNameText));
			cache.sectionDivider = (TextView) (convertView.findViewById(R.id.contactsGroupDivider));
			cache.portraitImageView = (ImageView) convertView.findViewById(R.id.contactPicture);
			cache.portraitImageView.setImageDrawable(null);
			cache.onlineIcon = (ImageView) convertView.findViewById(R.id.contactOnlineIcon);

			convertView.setTag(cache);
			// This tag holds the contact from when the row was inflated and is not updated when
			// the row is recycled.
			convertView.setTag(R.id.addContactIcon, getItem(pos));

		}

		// This field is overwritten on each call, so it holds only the most recent row's icon. The
		// click listener uses the pos captured in that call.
		addContactIcon = convertView.findViewById(R.id.addContactIcon);

		if (addContactIcon != null) {
			addContactIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon stays disabled until the request returns, which blocks repeated
					// taps. sendAddContactRequest enables it again on both result and error.
					v.setEnabled(false);
					sendAddContactRequest(getItem(pos), v.getContext(), v);
				}
			});
		}

		cache = (ContactViewCache) convertView.getTag();
		cache.contactName.setText(user.getFirstName() + " " + user.getLastName());

		// The current layout may have no company text view. When it has one, getCompany must be
		// non-null.
		if (cache.companyName != null) {
			cache.companyName.setText(user.getCompany().getName());
		}

		cache.userId = user.getUserId();
		if (newSection) {
			cache.sectionDivider.setVisibility(View.VISIBLE);
			cache.sectionDivider.setText(String.valueOf(user.getFirstName().substring(0, 1).toUpperCase()));
		} else {
			cache.sectionDivider.setVisibility(View.GONE);
		}
		
		ProfileService.getInstance().setUserProfilePhoto(user.getAmazonPhoto(), cache.portraitImageView);

		if (cache.onlineIcon != null)
			UserOnlineStatus.getInstance().subscribeForOnlineStatus(user.getUserId(), cache.onlineIcon, true);

		((View) cache.portraitImageView.getParent()).setSelected(user.isPending());
		convertView.setEnabled(!user.isPending());

		// Saved so the unsubscribe step can use it when this view is recycled.
		convertView.setTag(R.string.user_id, cache.userId);
		
		return convertView;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must notify after adding.
	 */
	public void addContact(CompanyUserContact addThisContact) {
		contactsList.add(addThisContact);
	}
	
	public void clearAll() {
		contactsList.clear();
		notifyDataSetChanged();
	}

	private class ContactViewCache {
		public TextView contactName;
		public TextView companyName;
		public TextView sectionDivider;
		public ImageView portraitImageView;
		public ImageView onlineIcon;
		public int userId;
	}

	public CompanyUserContact getItemWithId(int userId) {
		for (CompanyUserContact companyUserContact : contactsList) {
			if (userId == companyUserContact.getUserId()) {
				return companyUserContact;
			}
		}
		return null;
	}

	/**
	 * Removes only the first match and does not notify the list.
	 */
	public void removeItemWith(int userId) {
		for (int i = 0; i < contactsList.size(); i++) {
			if (userId == contactsList.get(i).getUserId()) {
				contactsList.remove(i);
				return;
			}
		}
	}

	public int getViewLayoutResource() {
		return viewLayoutResource;
	}

	public void setViewLayoutResource(int viewLayoutResource) {
		this.viewLayoutResource = viewLayoutResource;
	}

	/**
	 * Posts the request with the stored token. A reply whose Success is false is shown as "already
	 * sent". A reply that is not valid JSON shows the parse error message.
	 */
	protected void sendAddContactRequest(UserContact userContact, final Context context, final View inView) {
		final String token = PreferencesHelper.getToken(context);
		HttpPost post = ServiceRequestCreator.createSendContactRequest(token, userContact.getUserId());
		new JsonAsyncRequestWithError(context, "SendContactRequest", new AsyncRequestWithErrorListener(){
			@Override
			public void onResult(AsyncRequestResponse result, Object state) {
				try {
					inView.setEnabled(true);
					final JSONObject response = new JSONObject(result.getMessage());
					final boolean success = response.getBoolean("Success");
					if (success) {
						Toast.makeText(context, context.getString(R.string.contact_request_sent_successfully_toast_text), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, String.format(context.getString(R.string.contact_request_sent_already_sent), userContact.getFullName()), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					inView.setEnabled(true);
					CyririoErrorHelper.logException(e);
					Toast.makeText(context, context.getString(R.string.error_text) + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onErrorResult(AsyncRequestResponse error, Object state) {
				inView.setEnabled(true);
			}
		},null).execute(post);
	}
}
