/*
 * Lets the user pick other members for a direct message through a searchable member list, a bottom
 * bar that counts the picks and a sliding layer that lists them for review. Picks are held as
 * member ids in selectedUserSet; ChannelMemberAdapter reports each toggle through
 * setUserSelectionChanged and reads picks back through isUserSelected. While the layer is open,
 * toggles go to the copy dupSelectedUserSet, which the OK header commits and which any other close
 * drops. The host's Next button hands the committed set to
 * ChannelConversationActivity.createChannel and is enabled only when that set is non-empty and the
 * network reports a connection. Connectivity events arrive over EventBus between onResume and
 * onPause.
 */
package com.cyririo.android.channels.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.slidinglayer.SlidingLayer;
import com.cyririo.android.R;
import com.cyririo.android.channels.controller.ChannelMemberAdapter;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.ConnectivityChangeReceiver;
import com.cyririo.android.network.NetworkConnectionUtil;
import com.cyririo.android.newsfeed.redesign.adapters.DividerItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class CreateDirectMessageFragment extends Fragment
{
	static final String TAG = CreateDirectMessageFragment.class.getName();
	@InjectView( R.id.channel_user_search )
	SearchView userSearchView;
	/**
	 * Makes onResume set the soft-input mode only on the first resume of this fragment instance.
	 */
	private boolean isFirstTime = true;
	@InjectView( R.id.list_view_channel_member )
	RecyclerView memberListView;
	/**
	 * Committed selection, held as the ids from getMattermostId. It is replaced rather than
	 * refilled when arguments supply initial picks or when OK commits the staging set.
	 */
	private Set<String> selectedUserSet = new ArraySet<>();
	/**
	 * Staging set used while the sliding layer is open. onOpen refills it from selectedUserSet, so
	 * edits made in the layer never touch the committed set until OK assigns it.
	 */
	private Set<String> dupSelectedUserSet = new ArraySet<>();
	private TextView countSelectedUserTextView;
	@InjectView( R.id.selected_users_slide )
	SlidingLayer selectedUsersSlideView;
	@InjectView( R.id.list_view_selected_channel_member )
	RecyclerView selectedMemberListView;
	@InjectView( R.id.sliding_header_image )
	ImageView slidingHeaderImage;
	private View bottomView;
	private TextView nextTextView;
	/**
	 * Set by initializeFlightsListSlider, so the layer's layout params are changed only on the
	 * first open.
	 */
	private boolean isFlightLayerInitialized;
	@InjectView( R.id.sliding_header_title_ok )
	TextView slidingHeadOKTextView;
	private ChannelMemberAdapter adapter;
	/**
	 * Full member list without the logged-in user; it is put back into the adapter whenever the
	 * query is cleared.
	 */
	private List<ChannelMember> members = new ArrayList<>();
	private View searchTextView;
	/**
	 * Kept so that onResume can remove the old divider before adding a new one, instead of
	 * stacking another decoration on each resume.
	 */
	private DividerItemDecoration memberDivider;
	private DividerItemDecoration selectedMemberDivider;
	
	@Override
	public void onCreate( @Nullable Bundle savedInstance )
	{
		super.onCreate( savedInstance );
	}
	
	/**
	 * Builds the view and wires every listener. The action-bar views are looked up on the host
	 * activity, so the host layout must contain them, and for Next the host must be a
	 * ChannelConversationActivity.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.fragment_create_direct_message, container, false );
		TextView actionBarTitle = ( TextView ) getActivity().findViewById( R.id.action_bar_title );
		actionBarTitle.setText( "Direct Message" );
		LinearLayout.LayoutParams textViewParameter = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		textViewParameter.setMargins( 50, 0, 0, 0 );
		actionBarTitle.setLayoutParams( textViewParameter );
		
		final ImageView backImage = ( ImageView ) getActivity().findViewById( R.id.action_home_image );
		backImage.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				getActivity().onBackPressed();
			}
		} );
		backImage.setVisibility( View.VISIBLE );
		
		nextTextView = ( TextView ) getActivity().findViewById( R.id.action_bar_title_next );
		nextTextView.setText( "Next" );
		// Next starts disabled; displaySelectedUserCount and setNextTextView enable it later.
		nextTextView.setEnabled( false );
		nextTextView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				( ( ChannelConversationActivity ) getActivity() ).createChannel( selectedUserSet );
			}
		} );
		
		// Injection has to come before the first use of userSearchView and the other injected
		// fields below.
		ButterKnife.inject( this, rootView );
		Bundle b = getArguments();
		// Initial picks may arrive as a string list under selectedUsers; they replace the empty
		// set rather than merge into it.
		if( b != null )
		{
			if( b.containsKey( "selectedUsers" ) )
			{
				ArrayList<String> teamList = b.getStringArrayList( "selectedUsers" );
				selectedUserSet = new ArraySet<>();
				selectedUserSet.addAll( teamList );
			}
		}
		userSearchView.setIconifiedByDefault( false );
		userSearchView.setFocusable( true );
		userSearchView.setIconified( false );
		userSearchView.requestFocusFromTouch();
		// The hint color tints both the close and the magnifier icons; SRC_ATOP recolors only the
		// opaque pixels of each drawable.
		int color = this.getResources().getColor( R.color.hint_news_feed_color );
		View searchPlateView = userSearchView.findViewById( R.id.search_plate );
		searchPlateView.setBackgroundColor( this.getResources().getColor( R.color.white ) );
		ImageView imageCross = ( ImageView ) userSearchView.findViewById( R.id.search_close_btn );
		imageCross.getDrawable().setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
		ImageView imageSearch = ( ImageView ) userSearchView.findViewById( R.id.search_mag_icon );
		imageSearch.getDrawable().setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
		LinearLayout.LayoutParams searchViewParameter = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		searchViewParameter.setMargins( 15, 0, 0, 0 );
		actionBarTitle.setLayoutParams( textViewParameter );
		searchPlateView.setLayoutParams( searchViewParameter );
		userSearchView.setQueryHint( Html.fromHtml( "<font color = #dbdbdb>" + getResources().getString( R.string.add_teammate_search_for_team_members_hint_text ) + "</font>" ) );
		
		// The adapter is built here but is attached to memberListView only in onResume.
		members = ChannelServer.getInstance().getAllChannelMemberWithAdditionalSort();
		members = removeCurrentUser( members );
		adapter = new ChannelMemberAdapter( this, members );
		
		userSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit( String invitedBy )
			{
				List<ChannelMember> users = ChannelServer.getInstance().searchUserQueryInDB( invitedBy );
				if( users.isEmpty() )
				{
					Toast.makeText( CreateDirectMessageFragment.this.getContext(), "No user found", Toast.LENGTH_SHORT ).show();
				} else
				{
					users = removeCurrentUser( users );
					adapter.notifyDataSetChanged( users );
				}
				return true;
			}
			
			@Override
			public boolean onQueryTextChange( final String invitedBy )
			{
				// Clearing the query restores the full list, and every other change queries the
				// database again. Unlike submit, an empty result simply empties the list.
				if( invitedBy.isEmpty() )
				{
					adapter.notifyDataSetChanged( removeCurrentUser( members ) );
				} else
				{
					List<ChannelMember> users = ChannelServer.getInstance().searchUserQueryInDB( invitedBy );
					users = removeCurrentUser( users );
					adapter.notifyDataSetChanged( users );
				}
				return true;
			}
			
		} );
		searchTextView = userSearchView.findViewById( R.id.search_src_text );
		// While the search text has focus the bottom bar is hidden; losing focus recomputes
		// whether the bar shows.
		searchTextView.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange( final View v, boolean hasFocus )
			{
				if( hasFocus )
				{
					bottomView.setVisibility( View.GONE );
				} else
				{
					displaySelectedUserCount();
				}
			}
		} );
		
		// Adds the bottom bar layout as a child of the root view, which therefore has to be a
		// ViewGroup.
		View.inflate( getActivity(), R.layout.see_all_channel_layout, ( ViewGroup ) rootView );
		bottomView = rootView.findViewById( R.id.bottom_view );
		LinearLayoutManager layoutManager = new LinearLayoutManager( getContext(), LinearLayoutManager.VERTICAL, false );
		selectedMemberListView.setLayoutManager( layoutManager );
		// stick the layer to the bottom edge
		selectedUsersSlideView.setStickTo( -5 );
		selectedUsersSlideView.setOffsetWidth( 0 );
		// With sliding disabled, the layer is opened in this code only by openLayer in the bottom
		// bar's click handler.
		selectedUsersSlideView.setSlidingEnabled( false );
		
		selectedUsersSlideView.setOnInteractListener( new SlidingLayer.OnInteractListener()
		{
			@Override
			public void onOpen()
			{
				selectedUsersSlideView.setOffsetWidth( bottomView.getHeight() );
				bottomView.clearAnimation();
				bottomView.setVisibility( View.GONE );
				searchTextView.setEnabled( false );
				dupSelectedUserSet = new ArraySet<>();
				dupSelectedUserSet.addAll( selectedUserSet );
				imageCross.setEnabled( false );
				Toolbar customActionBar = ( Toolbar ) getActivity().findViewById( R.id.custom_action_bar );
				if( customActionBar != null )
				{
					customActionBar.setVisibility( View.GONE );
				}
				
				View internetConnectivityBar = getActivity().findViewById( R.id.no_internet_connection_banner );
				if( internetConnectivityBar != null )
				{
					internetConnectivityBar.setVisibility( View.GONE );
				}
			}
			
			@Override
			public void onClose()
			{
				Toolbar customActionBar = ( Toolbar ) getActivity().findViewById( R.id.custom_action_bar );
				if( customActionBar != null )
				{
					customActionBar.setVisibility( View.VISIBLE );
				}
				View internetConnectivityBar = getActivity().findViewById( R.id.no_internet_connection_banner );
				if( internetConnectivityBar != null )
				{
					if( !CheckNetworkConnectivity.checkNow( getActivity() ) )
					{
						internetConnectivityBar.setVisibility( View.VISIBLE );
					}
				}
			}
			
			@Override
			public void onOpened()
			{
				userSearchView.setEnabled( false );
			}
			
			@Override
			public void onClosed()
			{
				
				if( selectedUsersSlideView.getOffsetWidth() > 0 )
				{
					selectedUsersSlideView.scrollBy( 0, -selectedUsersSlideView.getOffsetWidth() );
					selectedUsersSlideView.setOffsetWidth( 0 );
				}
				bottomView.setVisibility( View.VISIBLE );
				searchTextView.setEnabled( true );
				memberListView.getAdapter().notifyDataSetChanged();
				displaySelectedUserCount();
				imageCross.setEnabled( true );
				if( !CheckNetworkConnectivity.checkNow( getActivity() ) == true )
				{
					searchTextView.setEnabled( false );
					userSearchView.setEnabled( false );
				} else
				{
					searchTextView.setEnabled( true );
					userSearchView.setEnabled( true );
				}
				
			}
		} );
		
		bottomView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if( !selectedUsersSlideView.isOpened() )
				{
					if( !isFlightLayerInitialized )
					{
						initializeFlightsListSlider();
					}
					selectedUsersSlideView.openLayer( true );
					setSelectedChannelMemberListView();
					
				}
			}
		} );
		
		countSelectedUserTextView = ( TextView ) bottomView.findViewById( R.id.count_selected_user_txt );
		slidingHeadOKTextView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				selectedUserSet = dupSelectedUserSet;
				selectedUsersSlideView.closeLayer( true );
			}
		} );
		
		slidingHeaderImage.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				selectedUsersSlideView.closeLayer( true );
			}
		} );
		
		return rootView;
	}
	
	
	/**
	 * Returns a new list without any member whose Mattermost id equals the logged-in user's id,
	 * leaving the input list as it was. For example, members with ids a, b and c and a login id of
	 * b give a list of a and c.
	 */
	private List<ChannelMember> removeCurrentUser( List<ChannelMember> users )
	{
		List<ChannelMember> filteredUsers = new ArrayList<>();
		MatterMostUser loginUser = MatterMostServer.getInstance().getUser();
		for( ChannelMember user : users )
		{
			if( !loginUser.getId().equals( user.getMattermostId() ) )
			{
				filteredUsers.add( user );
			}
		}
		return filteredUsers;
	}
	
	/**
	 * Loads the committed ids from the database and sorts them by first name, a space, then last
	 * name, so first A with last Z comes before first B with last A. A pair with a null compares
	 * as equal, and a null or empty result reaches the new adapter unsorted.
	 */
	private void setSelectedChannelMemberListView()
	{
		ArrayList<String> userIds = new ArrayList<>();
		userIds.addAll( selectedUserSet );
		List<ChannelMember> selectedChannelMemberList = ChannelServer.getInstance().getChannelMemberByIDsFromDB( userIds );
		if( selectedChannelMemberList != null && !selectedChannelMemberList.isEmpty() )
		{
			Collections.sort( selectedChannelMemberList, new Comparator<ChannelMember>()
			{
				@Override
				public int compare( ChannelMember o1, ChannelMember o2 )
				{
					if( o1 == null || o2 == null )
					{
						return 0;
					}
					
					return ( o1.getFirstName() + " " + o1.getLastName() ).compareTo( o2.getFirstName() + " " + o2.getLastName() );
				}
			} );
		}
		ChannelMemberAdapter adapter = new ChannelMemberAdapter( this, selectedChannelMemberList );
		selectedMemberListView.setAdapter( adapter );
		// The old divider is removed first so that repeated opens don't stack dividers.
		if( selectedMemberDivider != null )
		{
			selectedMemberListView.removeItemDecoration( selectedMemberDivider );
		}
		selectedMemberDivider = new DividerItemDecoration( getContext(), 175 );
		selectedMemberListView.addItemDecoration( selectedMemberDivider );
	}
	
	/**
	 * Registers for connectivity events only if not already registered. On every resume it then
	 * rebinds the member list's layout manager, adapter and divider and refreshes the bar and
	 * Next.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if( !EventBus.getDefault().isRegistered( this ) )
		{
			EventBus.getDefault().register( this );
		}
		// Clearing focus here lets the displaySelectedUserCount call at the end show the bar when
		// there are picks, since it leaves the bar alone while search has focus.
		userSearchView.clearFocus();
		
		if( isFirstTime )
		{
			isFirstTime = false;
			// Shows the keyboard and resizes the window, on the first resume only.
			getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		}
		LinearLayoutManager layoutManager = new LinearLayoutManager( getContext(), LinearLayoutManager.VERTICAL, false );
		memberListView.setLayoutManager( layoutManager );
		memberListView.setAdapter( adapter );
		if( memberDivider != null )
		{
			memberListView.removeItemDecoration( memberDivider );
		}
		memberDivider = new DividerItemDecoration( getContext(), 175 );
		memberListView.addItemDecoration( memberDivider );
		displaySelectedUserCount();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so a paused fragment receives no connectivity
		// events.
		if( EventBus.getDefault().isRegistered( this ) )
		{
			EventBus.getDefault().unregister( this );
		}
	}
	
	/**
	 * Called by the adapter on each toggle. With the layer open it edits only the staging set and
	 * leaves the count alone; otherwise it edits the committed set and refreshes the bar. A set
	 * ignores a repeated add and the removal of an absent id.
	 */
	public void setUserSelectionChanged( boolean status, ChannelMember user )
	{
		if( selectedUsersSlideView.isOpened() )
		{
			if( status )
			{
				dupSelectedUserSet.add( user.getMattermostId() );
			} else
			{
				dupSelectedUserSet.remove( user.getMattermostId() );
			}
		} else
		{
			if( status )
			{
				selectedUserSet.add( user.getMattermostId() );
			} else
			{
				selectedUserSet.remove( user.getMattermostId() );
			}
			displaySelectedUserCount();
		}
		
	}
	
	private void displaySelectedUserCount()
	{
		// With search focused only Next is updated, and the bar keeps whatever state the focus
		// listener gave it. Otherwise an empty set hides the bar, and a count of 1 shows "1 Person
		// Selected" while 3 shows "3 People Selected".
		if( !userSearchView.hasFocus() )
		{
			if( selectedUserSet.isEmpty() )
			{
				bottomView.setVisibility( View.GONE );
				setNextTextView( false );
			} else
			{
				int count = selectedUserSet.size();
				String text = "" + count;
				text = text + ( ( count == 1 ) ? " Person Selected" : " People Selected" );
				countSelectedUserTextView.setText( text );
				bottomView.setVisibility( View.VISIBLE );
				setNextTextView( true );
			}
		} else
		{
			if( selectedUserSet.isEmpty() )
			{
				setNextTextView( false );
			} else
			{
				setNextTextView( true );
			}
			
		}
	}
	
	/**
	 * Reads the committed set, not the staging set, even while the layer is open.
	 */
	public boolean isUserSelected( String mmUserId )
	{
		return selectedUserSet.contains( mmUserId );
	}
	
	/**
	 * Aligns the layer to the bottom of its parent at full parent height; the cast requires the
	 * layer to sit in a RelativeLayout.
	 */
	private void initializeFlightsListSlider()
	{
		RelativeLayout.LayoutParams selectedUserSlideLayoutParams = ( RelativeLayout.LayoutParams ) selectedUsersSlideView.getLayoutParams();
		selectedUserSlideLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		selectedUserSlideLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		selectedUsersSlideView.setLayoutParams( selectedUserSlideLayoutParams );
		isFlightLayerInitialized = true;
	}
	
	public void onEvent( final ConnectivityChangeReceiver.ConnectivityChangeEvent connectivityChangeEvent )
	{
		// EventBus delivers on the posting thread by default, so the view updates are posted to
		// the UI thread. Reconnecting recomputes Next from the selection, and disconnecting
		// disables Next and the search field.
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( connectivityChangeEvent.isConnected() )
				{
					displaySelectedUserCount();
					searchTextView.setEnabled( true );
					userSearchView.setEnabled( true );
				} else
				{
					setNextTextView( false );
					searchTextView.setEnabled( false );
					userSearchView.setEnabled( false );
				}
			}
		} );
		
	}
	
	private void setNextTextView( boolean status )
	{
		// Returns early when nextTextView is unset. Enabling also needs NetworkConnectionUtil to
		// report a connection, and without one the button keeps its current color and state.
		// Disabling always greys the button out.
		if( nextTextView == null )
		{
			return;
		}
		if( status )
		{
			boolean connect = NetworkConnectionUtil.getInstance().isConnected();
			if( connect )
			{
				nextTextView.setTextColor( getActivity().getResources().getColor( R.color.white ) );
				nextTextView.setEnabled( true );
			}
		} else
		{
			nextTextView.setTextColor( getActivity().getResources().getColor( R.color.hint_news_feed_color ) );
			nextTextView.setEnabled( false );
		}
	}
}
