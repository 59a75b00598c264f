/*
 * Lets the user add a free-text comment and a list of recipients to the current mission audit,
 * then submits the audit as JSON through a background service. The recipient box is a
 * comma-separated text field: typing schedules a delayed member search whose results fill a list
 * under the box, and tapping a member rewrites the box text with that member's name. Chosen
 * members are kept in a map keyed by the character offset where their entry began, while valid
 * email addresses typed directly are collected from the box text at submission. On submit, both
 * recipient arrays are added to the audit JSON and handed to BackgroundOperationService,
 * WorkActivity is brought forward, and the audit is cleared from GlobalAuditService and its stored
 * choices deleted from AuditOutcomeDb.
 */
package com.cyririo.android.auditor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.AuditOutcomeDb;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditComments extends NotificationActionBarActivity
{
	/**
	 * Key under which the audit is saved to the instance state bundle and read back in onCreate.
	 */
	public static final String EXTRA_MISSION_AUDIT = "missionAudit";
	protected static final String TAG = AuditComments.class.getName();
	private Button submitButton;
	private EditText comment;
	private EditText shareEdit;
	private ListView emailListView;
	private LoadingInfoView loadingInfoView;
	/**
	 * Character offset in shareEdit where the next recipient entry begins; it is reset to 0 when
	 * the box empties and moved to the end of the text after each accepted member or email.
	 */
	private int startlocation = 0;
	private MissionAudit missionAudit;

	private EndlessAuditableMemberAdapter adapter;
	private LoadingAnimationUtil mAnimationUtil;

	private Handler handler;


	/**
	 * Debounce delay: each edit cancels the pending search and posts a new one, so a search runs
	 * only once typing has paused this long.
	 */
	private final static long SEARCH_DELAY = 1000; // 1 sec
	/**
	 * Members picked from the list, keyed by the value of startlocation when they were clicked;
	 * submitted as internalUsers.
	 */
	private HashMap<Integer, AuditableMember> selectedAuditableMemberMap;
	/**
	 * Only getArrayListExternalUsers adds to this list, from the box text at submission;
	 * isAlreadyAdded checks against it.
	 */
	private ArrayList<String> externalEmails;
	/**
	 * Start offsets of accepted entries, kept sorted by the TreeSet; this class only adds to it
	 * and clears it.
	 */
	private Set<Integer> selectedPositionSet = new TreeSet<Integer>();

	/**
	 * Posted through handler, so the search runs on the thread that created the handler in
	 * onCreate, after SEARCH_DELAY.
	 */
	private Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			searchPotentialAuditableMembers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{


		// inflate layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_comments);
		initCustomActionBar();
		handleNavigationListener();

		// A recreated activity takes the audit from the saved bundle; a fresh one takes whatever
		// GlobalAuditService holds.
		if (savedInstanceState != null)
		{
			missionAudit = (MissionAudit) savedInstanceState.getParcelable(EXTRA_MISSION_AUDIT);
		}
		else
		{
			missionAudit = GlobalAuditService.getInstance().getAudit();
		}

		// With no audit none of the views or fields below are set up, which is why onBackPressed,
		// the navigation listener and onPause test missionAudit for null first.
		if (missionAudit == null)
		{
			return;
		}


		((TextView) findViewById(R.id.action_bar_title)).setText(R.string.audit_comments_header_text);

		// do submitbutton attributes and listener
		submitButton = (Button) findViewById(R.id.auditCommentsSubmit);
		// Resizes the left compound drawable to icon size minus padding; setCompoundDrawables uses
		// the bounds set here rather than the drawable's own size.
		Drawable submitIconDrawable = submitButton.getCompoundDrawables()[0];
		int iconSize = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size) - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
		submitIconDrawable.setBounds(0, 0, iconSize, iconSize);
		submitButton.setCompoundDrawables(submitIconDrawable, null, null, null);

		// set up airline information
		TextView airlineNameStr = (TextView) findViewById(R.id.airlineName);
		TextView missionTypeStr = (TextView) findViewById(R.id.missionType);
		TextView airplaneModelType = (TextView) findViewById(R.id.airplaneModel);

		// Without an airplane configuration, the airline and model views keep their layout text.
		if (missionAudit.getAirplaneConfiguration() != null)
		{
			airlineNameStr.setText(missionAudit.getAirplaneConfiguration().getAirline().shortName);
			airplaneModelType.setText(missionAudit.getAirplaneConfiguration().getModel().getCode());
		}

		if (missionAudit.getMissionType() != null)
		{
			missionTypeStr.setText(missionAudit.getMissionType().getName());
		}


		submitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				prepareAuditJson();
			}
		});

		// initialize edit text
		comment = (EditText) findViewById(R.id.commentEditText);
		comment.setFocusable(true);
		shareEdit = (EditText) findViewById(R.id.emailListEditBox);

		emailListView = (ListView) findViewById(R.id.emailListView);


		// Member suggestions are limited to the airline of the audited airplane, if the audit has
		// one.
		List<Integer> airlineIdFilters = new ArrayList<Integer>();
		if (missionAudit.getAirplaneConfiguration() != null)
		{
			airlineIdFilters.add(missionAudit.getAirplaneConfiguration().getAirline().getId());
		}

		// The adapter gets an empty filter list when the audit has no airplane configuration.
		adapter = new EndlessAuditableMemberAdapter(this, airlineIdFilters);
		handler = new Handler();

		loadingInfoView = (LoadingInfoView) findViewById(R.id.loadingInfoView);
		mAnimationUtil = new LoadingAnimationUtil(loadingInfoView, emailListView);
		// The animation util, built over the loading view and the list, is registered to hear when
		// the adapter has nothing to show.
		adapter.setOnEmptyAdapterListener(mAnimationUtil);
		emailListView.setAdapter(adapter);
		mAnimationUtil.onStartLoading();
		loadingInfoView.setErrorText("No Members");


		// clearfocus will remove the focus from the edit text i.e. When the page
		// appears initially we will not get the keyboard or cursor in the edit text.
		shareEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// While the recipient box has focus the suggestion list takes the comment field's
				// place; losing focus swaps them back.
				if (hasFocus)
				{
					emailListView.setVisibility(View.VISIBLE);
					comment.setVisibility(View.GONE);
				}
				else
				{
					emailListView.setVisibility(View.GONE);
					comment.setVisibility(View.VISIBLE);
				}
			}
		});

		// Add TextWatcher to the edit text
		shareEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{

				// Every edit goes through the debounce, including the setText call in
				// auditableMemberClicked.
				scheduleSearch();
			}
		});

		CyriRioApplication.getInstance().setCurrentActivity(this);
		emailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				auditableMemberClicked(position);
			}
		});

		// Row buttons carry their list position as an Integer tag, so a button tap and a row tap
		// reach auditableMemberClicked the same way.
		adapter.getAuditableMemberAdapter().setModButtonClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int indexTag = (Integer) view.getTag();
				auditableMemberClicked(indexTag);
			}
		});

		comment.clearFocus();
		shareEdit.clearFocus();
		// The list and loading view start hidden, also undoing the loading state shown by
		// onStartLoading above, until the recipient box gains focus.
		emailListView.setVisibility(View.GONE);
		loadingInfoView.setVisibility(View.GONE);
		comment.setVisibility(View.VISIBLE);
		// The recipient collections start empty on every create; only the audit is written to the
		// saved state.
		selectedAuditableMemberMap = new HashMap<Integer, AuditableMember>();
		externalEmails = new ArrayList<String>();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the recipient list or loading view; only a press with both hidden
		// (or with no audit, so no views set up) leaves the screen.
		if (missionAudit != null && (emailListView.getVisibility() == View.VISIBLE || loadingInfoView.getVisibility() == View.VISIBLE))
		{
			emailListView.setVisibility(View.GONE);
			comment.setVisibility(View.VISIBLE);
			loadingInfoView.setVisibility(View.GONE);

		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * searches members matching the token being typed and tracks a completed
	 * email address as the start of the next entry
	 */
	protected void searchPotentialAuditableMembers()
	{
		// we need to check that the searchbox is empty
		// if so, we want to clear out
		if (shareEdit.getSelectionStart() == 0)
		{
			// A cursor at the start is taken to mean an empty box, so all recipient tracking
			// starts over.
			startlocation = 0;
			selectedAuditableMemberMap.clear();
			externalEmails.clear();
			selectedPositionSet.clear();
		}

		String fullMessage = shareEdit.getEditableText().toString();
		String lastToken = "";
		String lastTokenToCheck = "";
		if (fullMessage.length() > 0)
		{
			if (fullMessage.charAt(fullMessage.length() - 1) == ',')
			{
				String[] tokens = fullMessage.split(",");
				lastToken = "";
				lastTokenToCheck = tokens[tokens.length - 1].trim();
			}
			else
			{
				String[] tokens = fullMessage.split(",");
				lastToken = tokens[(tokens.length - 1)].trim();
				if (tokens.length > 1)
				{
					lastTokenToCheck = tokens[(tokens.length - 2)].trim();
				}
				else
					lastTokenToCheck = lastToken.trim();
			}

		}
		// An empty token becomes null, so the adapter gets no search term rather than an empty
		// one.
		if (lastToken.length() == 0)
		{
			lastToken = null;
		}
		adapter.setSearchTerm(lastToken);
		adapter.reload();

		// A checked entry that holds "@", matches the email pattern and is not already in
		// externalEmails marks its start offset as accepted and moves startlocation and the cursor
		// to the end of the text.
		if (lastTokenToCheck.contains("@"))
		{
			if (isValidEmailAddress(lastTokenToCheck))
			{
				if (isAlreadyAdded(lastTokenToCheck))
				{
					return;
				}
				selectedPositionSet.add(startlocation);
				startlocation = shareEdit.getText().length();
				shareEdit.setSelection(startlocation);
			}
		}
	}

	/**
	 * clear out existing requests to search
	 */
	protected void scheduleSearch()
	{
		// An emptied box resets tracking at once and posts no search, so the adapter is not
		// reloaded for it.
		if (shareEdit.getText().length() > 0)
		{
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, SEARCH_DELAY);
		}
		else
		{
			startlocation = 0;
			externalEmails.clear();
			selectedAuditableMemberMap.clear();
		}
	}

	/**
	 * code to check for Email correctness Final check before it gets added to
	 * recipient list
	 */
	protected boolean isValidEmailAddress(String address)
	{
		// Matches the whole string against Android's email pattern; callers trim first, since
		// surrounding spaces make matches() fail.
		if (Patterns.EMAIL_ADDRESS.matcher(address).matches())
			return true;
		return false;
	}


	protected boolean isAlreadyAdded(String emailAddress)
	{
		boolean isAvailable = false;
		// Exact, case-sensitive comparison against every collected address.
		for (String email : externalEmails)
		{
			if (email.equals(emailAddress))
				isAvailable = true;
		}
		return isAvailable;
	}

	private void handleNavigationListener()
	{
		// Relies on mToolbar, which onCreate sets up via initCustomActionBar before calling this;
		// the up arrow first closes the list or loading view, otherwise it goes through
		// onBackPressed.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (missionAudit != null && (emailListView.getVisibility() == View.VISIBLE || loadingInfoView.getVisibility() == View.VISIBLE))
				{
					emailListView.setVisibility(View.GONE);
					comment.setVisibility(View.VISIBLE);
					loadingInfoView.setVisibility(View.GONE);

				}
				else
				{
					onBackPressed();
				}
			}
		});

	}

	public void auditableMemberClicked(int position)
	{
		// The position comes from a row tap or a button tag; a null item is ignored.
		AuditableMember tempAuditableMember = (AuditableMember) adapter.getItem(position);
		if (tempAuditableMember == null)
			return;
		// A member already chosen, matched by id, only raises a toast.
		if (isSelectedPreviously(tempAuditableMember))
		{
			Toast.makeText(CyriRioApplication.getInstance().getBaseContext(), "Already selected", Toast.LENGTH_SHORT).show();
			return;
		}
		String fullMessage = shareEdit.getText().toString();
		if (fullMessage.length() > 0)
		{
			String[] tokens = fullMessage.split(",");
			if (tokens.length > 1)
			{
				StringBuilder sb = new StringBuilder();

				int length = tokens.length - 1;
				if (isValidEmailAddress(tokens[length].trim()))
					length = length + 1;
				for (int i = 0; i < length; i++)
				{
					sb.append(tokens[i].trim() + ", ");
				}

				fullMessage = sb.toString() + tempAuditableMember.getFirstName() + " " + tempAuditableMember.getLastName() + ", ";
			}
			else
			{
				// With a single entry, even a complete email, the whole box is replaced by the
				// member's name.
				fullMessage = tempAuditableMember.getFirstName() + " " + tempAuditableMember.getLastName() + ", ";
			}

		}
		else
		{
			fullMessage = tempAuditableMember.getFirstName() + " " + tempAuditableMember.getLastName() + ", ";
		}
		shareEdit.setText(fullMessage);
		// add the id to the selected user Map.
		selectedAuditableMemberMap.put(startlocation, tempAuditableMember);
		selectedPositionSet.add(startlocation);
		startlocation = shareEdit.length();
		shareEdit.setSelection(startlocation);
	}

	private boolean isSelectedPreviously(AuditableMember auditableMember)
	{
		boolean isAvailable = false;
		// Scans every chosen member and compares ids.
		for (AuditableMember tempAuditableMember : selectedAuditableMemberMap.values())
		{
			if (tempAuditableMember.getId() == auditableMember.getId())
				isAvailable = true;
		}
		return isAvailable;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// With no audit, onCreate set up none of the recipient lists. Recipients the box still
		// shows are kept for when the screen comes back.
		if (missionAudit == null || shareEdit.length() > 0)
		{
			return;
		}
		// Only runs when the box is empty, so leaving with recipients still typed keeps them for
		// the return.
		startlocation = 0;
		externalEmails.clear();
		selectedAuditableMemberMap.clear();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the audit is stored, so onCreate rebuilds the recipient collections empty.
		outState.putParcelable(EXTRA_MISSION_AUDIT, missionAudit);
	}

	protected void prepareAuditJson()
	{
		// The comment is stored in the audit before its JSON is built, so the JSON carries it.
		missionAudit.setMoreInfo(comment.getText().toString());

		Bundle extras = new Bundle();
		JSONObject missionAuditJSON = missionAudit.getJSON();
		try
		{
			// A JSONException is only printed; submission goes on with whatever keys were added
			// before it.
			missionAuditJSON.put("internalUsers", getArrayListInternalUsers());
			missionAuditJSON.put("externalEmails", getArrayListExternalUsers());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		extras.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, missionAuditJSON.toString());

		// The service receives the whole audit JSON as a string under EXTRA_OPERATION_DATA.
		startService(BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.SubmitAudit, extras, true));
		Intent intent = new Intent(getBaseContext(), WorkActivity.class);
		// CLEAR_TOP returns to an existing WorkActivity and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// clear the audit we just finished from our local storage
		GlobalAuditService.getInstance().clear();
		// Local audit state is cleared only after the JSON has been built and passed to the
		// service.
		AuditOutcomeDb db = new AuditOutcomeDb(this);
		db.deleteAllChoices(missionAudit.getId());
		// Lowers the pending count of missions awaiting audit by one.
		NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsForAudit, -1);

		Log.d(TAG, "submitting missionAuditJSON: " + missionAuditJSON);
	}

	private JSONArray getArrayListExternalUsers()
	{
		String emailString = shareEdit.getText().toString();
		String[] emailStringArray = emailString.split(",");
		for (int i = 0; i < emailStringArray.length; i++)
		{
			if (isValidEmailAddress(emailStringArray[i].trim()) && !isAlreadyAdded(emailStringArray[i].trim()))
			{
				externalEmails.add(emailStringArray[i].trim());
			}
		}
		JSONArray jsonArray = new JSONArray();
		for (String email : externalEmails)
		{
			jsonArray.put("" + email);
		}

		return jsonArray;
	}

	private JSONArray getArrayListInternalUsers()
	{
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		// One object per chosen member, in HashMap iteration order rather than by offset; putOpt
		// leaves out any field whose value is null.
		for (Map.Entry<Integer, AuditableMember> entry : selectedAuditableMemberMap.entrySet())
		{
			jsonObject = new JSONObject();
			try
			{
				jsonObject.putOpt("id", entry.getValue().getId());
				jsonObject.putOpt("firstName", entry.getValue().getFirstName());
				jsonObject.putOpt("lastName", entry.getValue().getLastName());
				jsonObject.putOpt("emailAddress", entry.getValue().getEmailAddress());
				jsonObject.putOpt("companyName", entry.getValue().getCompanyName());
				jsonObject.putOpt("amazonPhoto", entry.getValue().getPhotoUrl());

			}
			catch (JSONException e)
			{
				CyririoErrorHelper.logException(TAG + e.getMessage(), e);
			}
			// The object is added even if a put failed, holding the fields put before the failure.
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
}
