/*
 * Lets the user pick Facebook friends to invite to a game. After login, friends come either from
 * the FriendsService cache or from a fetch whose result arrives in onFriendsFetched.
 * populateFriends splits them into an all list and an active list and picks which one to show. On
 * the active list, add and remove buttons edit the shared selectedFriends map, and
 * updateCustomView keeps the activity's start-game and refresh buttons in step with it; on the all
 * list, a tap shares directly to one friend. fetchState records how far the flow got, so onResume
 * can resume it when the retained fragment comes back.
 */
package com.pelverix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import com.pelverix.android.FriendsService.FriendInfo;
import com.pelverix.android.FriendsService.FriendsListener;
import com.pelverix.android.ShareDialog.ShareRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InviteFbFriendsFragment extends BaseFragment implements FriendsListener {
	/**
	 * Callback interface notified once the user chooses his friends.
	 */
	public interface InviteFbFriendsCallback extends FragmentListener {
		/**
		 * Called once the user chose which of his/her friends to invite to play the game
		 * @param selectedFriends Collection of selected friends
		 */
		void onFriendsSelected(Collection<FriendInfo> selectedFriends);
		
		/**
		 * Called if the invite friends flow is cancelled
		 */
		void onInviteCancelled();
	}
	
	/**
	 * Caches the row's child views on the row itself, so recycled rows skip findViewById.
	 */
	private static final class ActiveFriendViewHolder {
		TextView nameView;
		ImageView thumbnail;					
		ImageButton addButton;
		ImageButton invitedButton;
	}
	
	private static final class AllFriendViewHolder {

		TextView nameView;
		ImageView thumbnail;
	}
	
	/**
	 * Adapter for friends whose isActive() is true. Each row has an add and an invited button, and
	 * exactly one is visible, depending on whether the friend's id is in selectedFriends.
	 */
	final class ActiveFriendsAdapter extends ArrayAdapter<FriendInfo> {
		
		protected final LayoutInflater inflater;

		/**
		 * Exposes the outer fragment to the click listeners, which reach selectedFriends and
		 * updateCustomView through it.
		 */
		final InviteFbFriendsFragment fragment = InviteFbFriendsFragment.this;

		@SuppressWarnings("synthetic-access")
		public ActiveFriendsAdapter(Context context, List<FriendInfo> objects) {
			super(context, R.layout.np__layout_listitem_invite_active_fb_friends, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ActiveFriendViewHolder viewHolder;
		    
		    if (convertView == null) {
		        viewHolder = new ActiveFriendViewHolder();
		        convertView = this.inflater.inflate(R.layout.np__layout_listitem_invite_active_fb_friends, parent, false);
		        
		        viewHolder.nameView = (TextView)convertView.findViewById(R.id.np__invite_active_fb_friends_item_player_name);
		        viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.np__invite_active_fb_friends_item_thumbnail);
		        viewHolder.addButton = (ImageButton)convertView.findViewById(R.id.np__invite_active_fb_friends_item_add_button);
		        viewHolder.invitedButton = (ImageButton)convertView.findViewById(R.id.np__invite_active_fb_friends_item_invited_button);
		        convertView.setTag(viewHolder);	        
		    } else {
		        viewHolder = (ActiveFriendViewHolder)convertView.getTag();
		    }
		    
		    FriendInfo friendInfo = getItem(position);
		    
		    // Each button carries its friend and its partner button as tags, so a click listener
		    // can update the selection and swap visibility without knowing the row position.
		    viewHolder.addButton.setTag(R.id.np__invite_fb_friends_item_tag, friendInfo);
		    viewHolder.addButton.setTag(R.id.np__invite_fb_friends_list_button_tag, viewHolder.invitedButton);
		    viewHolder.addButton.setOnClickListener(new AddFriendClickListener(this));
		    
		    viewHolder.invitedButton.setTag(R.id.np__invite_fb_friends_item_tag, friendInfo);
		    viewHolder.invitedButton.setTag(R.id.np__invite_fb_friends_list_button_tag, viewHolder.addButton);
		    viewHolder.invitedButton.setOnClickListener(new RemoveFriendClickListener(this));
		    
		    /**
		      * Set correct state depending on whether this friend is already invited or not.
		      */
		    if (selectedFriends.containsKey(friendInfo.id)) {
		    	viewHolder.addButton.setVisibility(View.GONE);
		    	viewHolder.invitedButton.setVisibility(View.VISIBLE);
		    } else {
		    	viewHolder.addButton.setVisibility(View.VISIBLE);
		    	viewHolder.invitedButton.setVisibility(View.GONE);		    	
		    }
		    
		    viewHolder.nameView.setText(friendInfo.name);
	        
		    // Loads the friend's picture from imageUrl and shows the placeholder drawable until it
		    // arrives.
		    UrlImageViewHelper.setUrlDrawable(viewHolder.thumbnail, friendInfo.imageUrl, R.drawable.np__ic_thumbnail_place_holder);
		   
		    return convertView;
		}
	}
	
	/**
	 * Plain name-and-picture adapter over every fetched friend; taps are handled by the
	 * FriendItemClickListener set in showAllFriends.
	 */
	final class AllFriendsAdapter extends ArrayAdapter<FriendInfo> {
		protected final LayoutInflater inflater;

		@SuppressWarnings("synthetic-access")
		public AllFriendsAdapter(Context context, List<FriendInfo> objects) {
			super(context, R.layout.np__layout_listitem_invite_all_fb_friends, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    AllFriendViewHolder viewHolder;
		    
		    if (convertView == null) {
		        viewHolder = new AllFriendViewHolder();
		        convertView = this.inflater.inflate(R.layout.np__layout_listitem_invite_all_fb_friends, parent, false);

		        viewHolder.nameView = (TextView)convertView.findViewById(R.id.np__invite_all_fb_friends_item_player_name);
		        viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.np__invite_all_fb_friends_item_thumbnail);
		        convertView.setTag(viewHolder);	        
		    } else {
		        viewHolder = (AllFriendViewHolder)convertView.getTag();
		    }
		    
		    FriendInfo friendInfo = getItem(position);
		    
		    viewHolder.nameView.setText(friendInfo.name);

		    UrlImageViewHelper.setUrlDrawable(viewHolder.thumbnail, friendInfo.imageUrl, R.drawable.np__ic_thumbnail_place_holder);	   
		    
		    return convertView;
		}
	}

	/**
	 * Progress of the login and fetch flow. onResume reloads friends for FetchingFriends,
	 * FetchedFriends and CreatedMatch, and restarts login for the other four states.
	 */
	enum FetchState {
		Unknown,
		StartLogin,
		FetchingFriends,
		LoginFailed,
		LoginCanceled,
		FetchedFriends,
		CreatedMatch
	}

	/**
	 * Set by setListener and nulled by clearListener; every use checks it for null.
	 */
	InviteFbFriendsCallback listener = null;
	ActiveFriendsAdapter activeAdapter = null;
	AllFriendsAdapter allAdapter = null;
	FetchState fetchState = FetchState.Unknown;
	/**
	 * The filter uses two buttons per option, an active-looking one and an inactive-looking one.
	 * showActiveFriends and showAllFriends make exactly one of each pair visible, and only the
	 * inactive ones have click listeners.
	 */
	private Button showAllActiveButton = null;
	private Button showAllDeactiveButton = null;
	private Button showActiveDeactiveButton = null;
	private Button showActiveActiveButton = null;
	private Button startGameButton = null;
	private ImageButton refreshButton = null;
	private View filterContainer = null;
	private ListView friendsListView = null;
	/**
	 * Friends chosen for the invite, keyed by FriendInfo.id so the same friend is stored once. It
	 * is created in onCreate and kept across view rebuilds because the instance is retained.
	 */
	Map<String, FriendInfo> selectedFriends = null;
	/**
	 * Last share dialog shown; it is dismissed before a new share starts.
	 */
	ShareDialog shareDialog = null;
	/**
	 * Handle of the in-flight invite request, stored by MatchCreatedCallback. clearListener
	 * cancels it, and it is cleared when the request succeeds or fails.
	 */
	RequestHandle pendingShare = null;
	/**
	 * Whether the current custom view includes the start-game button; updateCustomView compares it
	 * with the selection to skip needless rebuilds.
	 */
	private boolean customViewShown = false;
	private LinearLayout customContainer = null;

	/**
	  * Share a message to a friend using Facebook on behalf of the game.
	  * 
	  * @param friend The selected friend to share the message to.
	  */
	@SuppressWarnings("synthetic-access")
	static void shareToFacebookFriend(final InviteFbFriendsFragment invite, FriendInfo friend) {
		// Each failed precondition logs and returns without showing anything: no friend, no user
		// profile, or an empty invite message.
		if (friend == null) {
			Logger.error("shareToFacebookFriend - could not share - selected friend is null");
			return;
		}

		UserProfile userProfile = ProfileManager.getInstance().getProfile();
		if (userProfile == null) {
			Logger.error("shareToFacebookFriend - could not share - user profile is null");
			return;
		}

		String message = userProfile.settings.getShareMessage("invite");
		if (TextUtils.isEmpty(message)) {
			Logger.error("shareToFacebookFriend - could not share - facebook share message is null");
			return;
		}

		// ShareDialogListener sends the invite request after a completed share; ShareErrorCallback
		// only logs.
		ShareRequest shareDialogBuilder = new ShareRequest(invite.getActivity(), new ShareDialogListener(invite));
		shareDialogBuilder.setErrorListener(new ShareErrorCallback(invite));

		// Only one share dialog is kept: the previous one is dismissed before building the next,
		// and DialogReadyCallback replaces the stored reference.
		if (invite.shareDialog != null) {
			invite.shareDialog.dismiss();
		}

	    shareDialogBuilder.setMessage(message).setFriend(friend).build(new DialogReadyCallback(invite));
	}

	/**
	 * Returns false and shows an alert once the selection has reached the profile's inviteLimit; a
	 * limit of 0, or no profile, means no limit. Example: inviteLimit 3 with 3 friends selected
	 * blocks a fourth add, while 2 selected allows it.
	 */
	@SuppressWarnings("synthetic-access")
	static boolean canSelectMoreFriends(InviteFbFriendsFragment invite) {
		int inviteLimit = 0;
		boolean isEnabled = true;
		
		int selectedCount = invite.selectedFriends.size();
		
		if (ProfileManager.getInstance().getProfile() != null) {
			inviteLimit = ProfileManager.getInstance().getProfile().settings.inviteLimit;
		}
		
		if (inviteLimit > 0 && selectedCount >= inviteLimit) {
			isEnabled = false;
			String errorText = invite.getActivity().getString(R.string.np__invite_fb_friends_limit_passed__dialog_description, inviteLimit);
			NPUIAlertDialogFragment
				.newInstance(R.drawable.np__ic_dialog_information, errorText)
				.show(invite.getFragmentManager(), "NPUIAlertDialogFragment");
		}
		
		return isEnabled;
	}
	
	/**
	 * Fills the adapters with the received list of friends.
	 * 
	 * @param friendsList The list of the current user friends.
	 */
	private void populateFriends(List<FriendInfo> friendsList) {
		// The state is set first, so an onResume after this point reloads from the service instead
		// of logging in again.
		fetchState = FetchState.FetchedFriends;
		
		FragmentActivity activity = getActivity();
		
		// Adapters are created once and then cleared and refilled, so a refresh reuses the adapter
		// the ListView already holds.
		if (this.activeAdapter == null) {
			this.activeAdapter = new ActiveFriendsAdapter(activity, new ArrayList<FriendInfo>());	
		} else {
			this.activeAdapter.clear();
		}
		
		if (this.allAdapter == null) {
			this.allAdapter = new AllFriendsAdapter(activity, new ArrayList<FriendInfo>());
		} else {
			this.allAdapter.clear();
		}
		   
		// Every friend goes to the all list, and active ones also go to the active list; a null
		// list leaves both empty. Example: friends A (active) and B (inactive) give all = [A, B]
		// and active = [A].
		if (friendsList != null) {
			for (FriendInfo p : friendsList) {
				this.allAdapter.add(p);
				if (p.isActive()) {
					this.activeAdapter.add(p);		
				}
			}
		}
		
		// With no active friends the all list is shown, since the active list would be empty.
		if (activeAdapter.isEmpty()) {
			showAllFriends();
		} else {
			this.activeAdapter.notifyDataSetChanged();
			showActiveFriends();
		}

		// The filter stays hidden from onCreateView onward until there are friends to filter.
		filterContainer.setVisibility(View.VISIBLE);
		
		/**
		  * Hide loader
		  */
		hideLoadingIndicator();
	}

	final void showActiveFriends() {
		this.showActiveActiveButton.setVisibility(View.VISIBLE);
		this.showActiveDeactiveButton.setVisibility(View.GONE);
		this.showAllActiveButton.setVisibility(View.GONE);
		this.showAllDeactiveButton.setVisibility(View.VISIBLE);
		// Rows of the active list handle taps through their own buttons, so the list-level item
		// listener is removed.
		this.friendsListView.setAdapter(this.activeAdapter);
		this.friendsListView.setOnItemClickListener(null);
	}

	final void showAllFriends() {
		this.showAllActiveButton.setVisibility(View.VISIBLE);
		this.showAllDeactiveButton.setVisibility(View.GONE);
		this.showActiveActiveButton.setVisibility(View.GONE);
		this.showActiveDeactiveButton.setVisibility(View.VISIBLE);
		this.friendsListView.setAdapter(this.allAdapter);
		// In the all list, a row tap shares directly to that friend.
		this.friendsListView.setOnItemClickListener(new FriendItemClickListener(this));
	}
	
	/**
	 * Rebuilds the activity's custom view: the refresh button always, plus the start-game button
	 * when at least one friend is selected. It does nothing outside a NextpeerActivity. Example:
	 * selecting the first friend makes the required flag true while customViewShown is false, so
	 * the container is rebuilt with both buttons.
	 */
	final void updateCustomView() {
		FragmentActivity activity = getActivity();
		
		if (!(activity instanceof NextpeerActivity)) {
			// We cannot proceed without the Activity
			return;
		}
		
		NextpeerActivity nextpeerActivity = (NextpeerActivity)activity;
		
		boolean customViewAddRequired = (this.selectedFriends.size() > 0);
		
		// Nothing to rebuild when the shown buttons already match the selection state
		if (nextpeerActivity.isCustomViewAvailable() && customViewAddRequired == this.customViewShown) {
			return;
		}
		
		// The old container is removed and emptied so the cached buttons can be added to the new
		// one, because a View can have only one parent.
		nextpeerActivity.removeCustomViewIfAvailable();
		
		if (this.customContainer != null) {
			this.customContainer.removeAllViews();
			this.customContainer = null;
		}

		this.customContainer = new LinearLayout(nextpeerActivity);

		if (customViewAddRequired) {
			this.customContainer.addView(getStartGameButton());
		}
		
		this.customContainer.addView(getRefreshButton());
		
		nextpeerActivity.addCustomView(this.customContainer);
		
		this.customViewShown = customViewAddRequired;
	}
		
	/**
	 * Created lazily once and reused across rebuilds of the custom view.
	 */
	private ImageButton getRefreshButton() {
		if (this.refreshButton == null) {
			Context context = getActivity();
			this.refreshButton = new ImageButton(context);
			this.refreshButton.setImageResource(R.drawable.np__ic_invite_friends_refresh);
			this.refreshButton.setOnClickListener(new RefreshClickListener(this));
		}
		return this.refreshButton;
	}
	
	private Button getStartGameButton() {
		if (this.startGameButton == null) {
			Context context = getActivity();
			this.startGameButton = new Button(context);
			this.startGameButton.setBackgroundColor(context.getResources().getColor(R.color.np__nextpeer_orange));
			this.startGameButton.setText(R.string.np__invite_fb_friends_start_game_button);
			this.startGameButton.setTextColor(context.getResources().getColor(R.color.np__white));
			this.startGameButton.setOnClickListener(new InviteClickListener(this));
		}
		return this.startGameButton;
	}

	@Override
	public void onFriendsFetchFailed() {
		/**
		  * Update the custom view buttons
		  */
		updateCustomView();
		
		/**
		  * Hide loader
		  */
		hideLoadingIndicator();
		
		// This action id is the one onEvent matches, so the event this alert produces reports the
		// invite as cancelled.
		showAlert(0, R.string.np__invite_fb_friends_fetch_failed_alert_error_description, 1391979);
	}

	@Override
	protected void setListener(FragmentListener fragmentListener) {
		this.listener = (InviteFbFriendsCallback) fragmentListener;
	}

	@Override
	public void onEvent(FragmentEvent event) {
		// Only events carrying the alert action id used in onFriendsFetchFailed and onLoginFailed
		// cancel the invite.
		if ((event.actionId == 1391979) && (this.listener != null)) {
			this.listener.onInviteCancelled();
		}
	}

	@Override
	public void onFriendsFetched(List<FriendInfo> result) {
		/**
		  * Update the custom view buttons
		  */
		updateCustomView();
		
		// Fills the lists and hides the loader that the fetch path in onLoginSucceeded or
		// RefreshClickListener left showing.
		populateFriends(result);
	}

	@Override
	protected void onLoginFailed(boolean isCancelledByUser) {
		/**
		  * Hide loader
		  */
		hideLoadingIndicator();

		// A user cancel ends the flow silently through the callback; any other failure shows an
		// alert, whose event onEvent turns into a cancel.
		if (isCancelledByUser) {
			this.fetchState = FetchState.LoginCanceled;
			if (this.listener != null) {
				this.listener.onInviteCancelled();
			}
		} else {
			this.fetchState = FetchState.LoginFailed;
			this.showAlert(0, R.string.np__invite_fb_friends_log_in_failed_alert_error_description, 1391979);
		}
	}

	@Override
	final DelegateRequest getDelegateRequest() {
		return DelegateRequest.InviteFBFriends;
	}

	@Override
	final void logDisplayEvent() {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_DISPLAY");
	}

	@Override
	final void logCancelEvent() {
		Analytics.logEvent("NPA_INVITE_FB_FRIENDS_CANCELLED");
	}

	@Override
	protected boolean canBeCancelled() {
		return true;
	}

	@Override
	protected void clearListener() {
		this.listener = null;

		// Besides dropping the callback, this cancels any invite request still in flight, as
		// tracked in pendingShare.
		if (this.pendingShare != null) {
			WebServiceProvider.getInstance().cancelRequest(this.pendingShare);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registers for fetch results while attached; onDetach unregisters.
		FriendsService.getInstance().addListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so selectedFriends, the adapters
		// and fetchState survive while the view is recreated.
		setRetainInstance(true);
		selectedFriends = new HashMap<String, FriendInfo>();
		setOnCancelListener(new DismissCancelListener(this));		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.np__fragment_invite_fb_friends, container, false);
		
		this.filterContainer = rootView.findViewById(R.id.np__invite_fb_friends_filter_container);
		this.filterContainer.setVisibility(View.GONE);
	
		this.friendsListView = (ListView)rootView.findViewById(R.id.np__invite_fb_friends_picker_list_view);
		this.showAllActiveButton = (Button)rootView.findViewById(R.id.np__invite_fb_friends_filter_show_all_button_active);
		this.showAllDeactiveButton = (Button)rootView.findViewById(R.id.np__invite_fb_friends_filter_show_all_button_deactive);
		this.showAllDeactiveButton.setOnClickListener(new ShowAllClickListener(this));
		this.showActiveActiveButton = (Button)rootView.findViewById(R.id.np__invite_fb_friends_filter_show_active_button_active);
		this.showActiveDeactiveButton = (Button)rootView.findViewById(R.id.np__invite_fb_friends_filter_show_active_button_deactive);
		this.showActiveDeactiveButton.setOnClickListener(new ShowActiveClickListener(this));
				
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Stops any fetch still running before the fragment goes away, then hides a loader that
		// may still be showing.
		FriendsService.getInstance().cancelFetch();
		
		/**
		  * Hide loader
		  */
		hideLoadingIndicator();

		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		FriendsService.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A flow that got past login reloads friends without a new login; any earlier state shows
		// the loader and starts login again.
		if ((this.fetchState == FetchState.FetchingFriends)
			|| (this.fetchState == FetchState.FetchedFriends)
			|| (this.fetchState == FetchState.CreatedMatch)) {
			onLoginSucceeded();
		} else if ((this.fetchState == FetchState.Unknown)
			|| (this.fetchState == FetchState.StartLogin)
			|| (this.fetchState == FetchState.LoginFailed)
			|| (this.fetchState == FetchState.LoginCanceled)) {
			showLoadingIndicator(getActivity().getString(R.string.np__loading_indicator_title));
			startLogin();
		}			
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.np__invite_fb_friends_title);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		FragmentActivity activity = getActivity();
		
		// customViewShown is left as is here; updateCustomView still rebuilds later, because it
		// skips only when the activity reports a custom view available.
		if (activity instanceof NextpeerActivity) {
			((NextpeerActivity)activity).removeCustomViewIfAvailable();
		}
	}

	@Override
	protected void onLoginStarted() {
		this.fetchState = FetchState.StartLogin;
		showLoadingIndicator(getActivity().getString(R.string.np__loading_indicator_title));
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onLoginSucceeded() {
		FriendsService friendsService = FriendsService.getInstance();

		if (friendsService == null) {
			Logger.error("Could not fetch the friends list as the friends service is unavailable");
			return;
		}

		if (getActivity() == null) {
			Logger.error("Could not fetch the friends list as the NextpeerActivity is unavailable");
			return;
		}
		
		if (friendsService.getFetchResult() == null) {
			// The friends were not fetched yet
			this.fetchState = FetchState.FetchingFriends;
			showLoadingIndicator(getActivity().getString(R.string.np__invite_fb_friends_fetching_action_description));
					
			friendsService.fetchFriends();
		} else {
			// Otherwise the friends the service already holds are shown at once, without a new
			// request.
			populateFriends(friendsService.getFriends());
		}
		
		// Runs on both paths so the buttons match the current selection, which survives in the
		// retained instance.
		updateCustomView();
	}
}
