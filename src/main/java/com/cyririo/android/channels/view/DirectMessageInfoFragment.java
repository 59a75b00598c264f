/*
 * Shows the members of one channel, found by the id in the fragment arguments, as a list sorted by
 * full name. onCreate looks up the Channel through ChannelServer. onCreateView inflates the
 * layout, injects userListView and calls setDisplay, which sets up the host activity's custom
 * toolbar, loads the members from the database and fills the list. For channels of type
 * CHANNEL_MM_TYPE_P, a footer row opens ChannelAddMemberFragment. The toolbar's navigation button,
 * and the back key while backButton is true, hide this fragment and show the
 * ChannelConversationFragment that is already in the fragment manager.
 */
package com.cyririo.android.channels.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.channels.controller.DirectChannelMemberAdapter;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.server.channelservice.ChannelServer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectMessageInfoFragment extends Fragment {
	/**
	 * Tag this fragment is looked up by in the fragment manager when it is hidden. It also names
	 * the back-stack entry pushed by openAddMemberFragment.
	 */
	static final String TAG = DirectMessageInfoFragment.class.getName();
	
	@InjectView(R.id.direct_info_user_list_view) ListView userListView;
	
	private Channel selectedChannel;
	private String selectedChannelId;

	private List<ChannelMember> channelMembers;
	
	/**
	 * Read by handleBackKey: a back key press navigates away only while this is true. onCreateView
	 * sets it to true before calling setDisplay.
	 */
	private boolean backButton = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with an arguments Bundle holding Channel.CHANNEL_ID.
		String channelId = getArguments().getString(Channel.CHANNEL_ID);
		
		// selectedChannelId is stored before the lookup, so it is set even when the channel is
		// unknown. selectedChannel is assigned only when the lookup finds a channel.
		if(channelId != null && !channelId.isEmpty()) {
			selectedChannelId = channelId;
			Channel channel = ChannelServer.getInstance().getChannelById(channelId);
			
			if(channel == null)
				return;
			else 
				selectedChannel = channel;
		}
		else {
			return;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_direct_message_info, container, false);
		
		// Injection must come before setDisplay, which uses userListView.
		ButterKnife.inject(this, view);
		backButton = true;
		setDisplay(backButton);

		return view;
	}
	
	/**
	 * Needs the activity's toolbar views to exist already. Each call rebuilds the adapter from a
	 * fresh database read and replaces the key listener, but the footer is added at most once.
	 */
	public void setDisplay(boolean backButton) {
		
		TextView msgInfoTextView = (TextView) getActivity().findViewById(R.id.action_bar_title);
		msgInfoTextView.setText("Direct Message Info");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The left margin is 25 pixels, because LayoutParams margins are in pixels, not dp.
		lp.setMargins(25, 0, 0, 0);
		msgInfoTextView.setLayoutParams(lp);
		
		
		ImageView homeImageView = (ImageView) getActivity().findViewById(R.id.action_home_image);
		homeImageView.setVisibility(View.GONE);
	
		TextView nextViewTextView = (TextView) getActivity().findViewById(R.id.action_bar_title_next);
		nextViewTextView.setVisibility(View.GONE);
		
		ImageView detailsImageView = (ImageView) getActivity().findViewById(R.id.action_bar_details_image);
		detailsImageView.setVisibility(View.GONE);
		
		// Setup custom action bar
		final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.custom_action_bar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			} 
		});
			
		List<String> userIds = selectedChannel.getMembers();
		
		channelMembers = ChannelServer.getInstance().getChannelMemberByIDsFromDB(userIds);
		
		// Sorts on the string "first last" with String.compareTo, which is case-sensitive: "Zoe A"
		// sorts before "adam B" because uppercase letters come before lowercase ones. A null
		// member compares equal to everything. Collections.sort needs the returned list to be
		// modifiable.
		Collections.sort(channelMembers, new Comparator<ChannelMember>() {
			@Override public int compare(ChannelMember p1, ChannelMember p2) {
				if(p1 == null || p2 == null) return 0;
				String p1String = p1.getFirstName() + " " + p1.getLastName();
				String p2String =  p2.getFirstName() + " " + p2.getLastName();
				return p1String.compareTo(p2String); 
			}
		});
		
		
		DirectChannelMemberAdapter userAdapter = new DirectChannelMemberAdapter(channelMembers);
		userListView.setAdapter(userAdapter);
		
		// The footer count check keeps repeated setDisplay calls from adding a second footer.
		if (selectedChannel.getMattermostType().equals(Channel.CHANNEL_MM_TYPE_P) && userListView.getFooterViewsCount() == 0) {
			View footer = LayoutInflater.from(getContext()).inflate(R.layout.direct_channel_member_user_footer_layout, null);
			View leaveRow =  footer.findViewById(R.id.leave_conversation_view);
			
			leaveRow.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					getActivity().finish();
				}
		    });
			
			// The leave row has a click listener but is hidden, so only the add-member row can be
			// used.
			leaveRow.setVisibility(View.GONE);
			
			View addMemberRow =  footer.findViewById(R.id.add_channel_member_view);
			addMemberRow.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					openAddMemberFragment();
				}
		    });
			userListView.addFooterView(footer);
		}
		
		userListView.requestFocus();
		userListView.setFocusable(true);
		
		userListView.setOnKeyListener(null);
		
		// Copies the parameter into the field that handleBackKey reads on each key event.
		// onCreateView passes true.
		this.backButton = backButton;

		// Key events reach this listener only while userListView holds focus.
		userListView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return handleBackKey(keyCode);
			}
		});
	}
	
	/**
	 * Returns true only when backButton is true and the key is KEYCODE_BACK, after navigating
	 * back. When backButton is false, it sets the field to true and reports the event as
	 * unhandled, so the next back key is handled.
	 */
	private boolean handleBackKey(int keyCode) {
		boolean eventHandled = false;
		boolean backButton = this.backButton;
		if (backButton) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handleBack();
				eventHandled = true;
			}
		}
		else {
			if (backButton)
				this.backButton = false;
			else
				this.backButton = true;
		}
		return eventHandled;
	}
	
	/**
	 * Hides this fragment, then adds ChannelAddMemberFragment for the same channel id with slide
	 * animations and pushes the transaction onto the back stack under TAG.
	 */
	private void openAddMemberFragment() {

		getActivity().getSupportFragmentManager().beginTransaction()
				.hide(getActivity().getSupportFragmentManager().findFragmentByTag(TAG))
				.commit();

		Bundle bundle = new Bundle();
		bundle.putString(Channel.CHANNEL_ID, selectedChannelId);

		// Removes the key listener so back keys on the hidden list no longer call handleBack.
		userListView.setOnKeyListener(null);

		ChannelAddMemberFragment fragment = new ChannelAddMemberFragment();
		fragment.setArguments(bundle);

		getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.enter_from_right, //Next screen will slide in from right
						R.anim.exit_to_left     //Prev screen will slide out to left.
				)
				.add(R.id.channel_fragment_container,
						fragment,
						ChannelAddMemberFragment.TAG)
				.addToBackStack(TAG)
				.commit();
	}
	
	/**
	 * The conversation fragment must already be added under ChannelConversationFragment.TAG,
	 * because its reference is used without a null check.
	 */
	private void handleBack() {
		getActivity().getSupportFragmentManager().beginTransaction()
				.hide(getActivity().getSupportFragmentManager().findFragmentByTag(TAG))
				.commit();

		ChannelConversationFragment fragment = (ChannelConversationFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChannelConversationFragment.TAG);
		getActivity().getSupportFragmentManager().beginTransaction()
				.show(fragment)
				.commit();

		fragment.setDisplay(null);
	}
	
}
