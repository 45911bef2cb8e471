/*
 * Runs the SDK's screens inside one activity. Static launchers build intents whose extras pick a
 * screen, and onCreate and onNewIntent read those extras to drive a FragmentFlowController, which
 * shows a default screen when no extra applies. The activity also owns a title bar built from its
 * layout; public methods change its title, its settings button and one optional custom view.
 * Closing goes through onShouldDismiss, which may cancel the tournament, notifies Nextpeer and
 * finishes. fragmentController is created in onCreate, and onPause, onNewIntent and onBackPressed
 * use it without a null check, so they rely on onCreate having run first.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class NextpeerActivity extends FragmentActivity implements BaseFragment.ShouldDismissListener, FragmentFlowController.DelegateProvider {

	private TextView titleView;
	
	private ImageView settingsButton;
	
	private ImageView nextpeerLogoView;
	
	private FragmentFlowController fragmentController;
	
	private View customView;
		
	/**
	 * Starts with no extras, so onCreate falls through to showDefaultScreen.
	 * FLAG_ACTIVITY_NEW_TASK is required because the start is made from the application context,
	 * not from an activity.
	 */
	static void launchNewTask(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}
	
	/**
	 * The location travels as its int from getValue, and both onCreate and onNewIntent turn it
	 * back with EntrypointState.fromValue.
	 */
	static void launchWithCustomizeDialog(Context context, EntrypointState location) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// With SINGLE_TOP, an instance already on top receives this intent through onNewIntent,
		// not onCreate.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG", Boolean.TRUE);
		intent.putExtra("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION", location.getValue());
		context.getApplicationContext().startActivity(intent);
	}
	
	/**
	 * The results extra is tested before the disconnect and customize extras, so it wins if an
	 * intent carries several.
	 */
	static void launchWithResults(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_RESULTS", Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}

	static void launchWithDisconnect(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_DISCONNECT", Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}
	
	/**
	 * Unlike the other launchers this uses CLEAR_TOP and the given context directly. The message
	 * itself is not in the intent: onCreate fetches it from Nextpeer.getPendingPushMessage, and
	 * onNewIntent never looks at this extra.
	 */
	static void launchWithPushMessage(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_PUSH_MSG", Boolean.TRUE);
		context.startActivity(intent);
	}
			
	public NextpeerActivity() {
    }

	@Override
	protected void onPause() {
		// handleScreenOff runs only when the screen is already off at pause time, so a pause
		// caused by ordinary navigation skips it.
		if (!((PowerManager)this.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
			fragmentController.handleScreenOff();
		}
		super.onPause();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		this.setTheme(R.style.NP__Theme);
		
		NextpeerSettings settings = Nextpeer.getInstance().getSettings();
		// Missing settings count as showing the status bar.
		boolean shouldShowStatusBar = (settings == null) || settings.shouldShowStatusBar;
		if (!shouldShowStatusBar) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			}
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.np__activity_main);
		
		this.titleView = (TextView)this.findViewById(R.id.np__widget_dummy_action_bar_text_title);
		// setTitle is overridden to write into titleView, so titleView has to be looked up before
		// this call.
		this.setTitle(R.string.np__application_name);
		
		this.settingsButton = (ImageView)this.findViewById(R.id.np__widget_dummy_action_bar_overflow_image_view);
		
		this.nextpeerLogoView = (ImageView)this.findViewById(R.id.np__widget_dummy_action_bar_nextpeer_logo_image_view);
		this.nextpeerLogoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				PoweredByDialogFragment dialog = new PoweredByDialogFragment();
		        dialog.show(NextpeerActivity.this.getSupportFragmentManager(), "NPUIPoweredByDialogFragment");
			}
		});
		
		if (this.fragmentController == null) {
			this.fragmentController = new FragmentFlowController(getSupportFragmentManager(), this);
		}
		
		// onResume calls this too, so a fresh launch calls Nextpeer.onStart twice.
		Nextpeer.onStart();
		
		boolean flowChanged = false;
		
		final Intent intent = this.getIntent();
		final Bundle extras = intent.getExtras(); 
		
		if (extras != null) {
			if (extras.containsKey("EXTRA_BOOL_SHOW_PUSH_MSG")) {
				Bundle messageBundle = Nextpeer.getInstance().getPendingPushMessage();
				if (messageBundle != null) {
					PushMessageHandler pushMessage;
					// Builds the typed message from the bundle's int "type". An unrecognised type
					// throws IllegalArgumentException out of onCreate.
					switch (PushMessageType.fromCode(messageBundle.getInt("type"))) {
						case NPPushMessageTypeMatchInvite:
							pushMessage = new MatchInviteMessage(messageBundle);
							break;
						case NPPushMessageTypeMatchWillExpire:
							pushMessage = new MatchWillExpireMessage(messageBundle);
							break;
						case NPPushMessageTypeMatchExpired:
							pushMessage = new MatchExpiredMessage(messageBundle);
							break;
						case NPPushMessageTypeScoreUpdate:
							pushMessage = new ScoreUpdateMessage(messageBundle);
							break;
						case NPPushMessageTypeTournamentResult:
							pushMessage = new TournamentResultMessage(messageBundle);
							break;
						default:
							throw new IllegalArgumentException("Unknown push message type");
					}
					
					// Dispatches again on the built message's own type; each case casts it back to
					// read that class's matchId field.
					switch (pushMessage.getType()) {
						case NPPushMessageTypeMatchInvite:
							this.fragmentController.showPushMessage(((MatchInviteMessage) pushMessage).matchId);
							flowChanged = true;
							break;
						case NPPushMessageTypeMatchWillExpire:
							this.fragmentController.showPushMessage(((MatchWillExpireMessage) pushMessage).matchId);
							flowChanged = true;
							break;
						case NPPushMessageTypeMatchExpired:
							this.fragmentController.showPushMessage(((MatchExpiredMessage) pushMessage).matchId);
							flowChanged = true;
							break;
						case NPPushMessageTypeScoreUpdate:
							this.fragmentController.showPushMessage(((ScoreUpdateMessage) pushMessage).matchId);
							flowChanged = true;
							break;
						case NPPushMessageTypeTournamentResult:
							this.fragmentController.showPushMessage(((TournamentResultMessage) pushMessage).matchId);
							flowChanged = true;
							break;
						default:
							break;
					}
				}
			}
			
			// These checks still run after push handling, so an intent with both a push extra and
			// the results extra calls both. The customize branch needs the location key as well;
			// without it nothing changes and the default screen is shown.
			if (extras.containsKey("EXTRA_BOOL_SHOW_RESULTS")) {
				this.fragmentController.showResults();
				flowChanged = true;
			} else if (extras.containsKey("EXTRA_BOOL_SHOW_DISCONNECT")) {
				this.fragmentController.showDisconnect();
				flowChanged = true;
			} else if (extras.containsKey("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG")) {
				if (extras.containsKey("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION")) {
					int locationTypeInt = extras.getInt("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION");
					EntrypointState location = EntrypointState.fromValue(locationTypeInt);
					this.fragmentController.showCustomizeDialog(location);
					flowChanged = true;					
				}				
			}
		} 
		
		// Also reached when the push extra is present but no pending message bundle is stored.
		if (!flowChanged) {			
			this.fragmentController.showDefaultScreen();
		}	 
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the launching one.
		// Unlike onCreate, an intent with no matching extra leaves the current screen as it is.
		setIntent(intent);
		// The results, disconnect and customize launches reach an instance already on top here.
		final Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		if (extras.containsKey("EXTRA_BOOL_SHOW_RESULTS")) {
			this.fragmentController.showResults();
		} else if (extras.containsKey("EXTRA_BOOL_SHOW_DISCONNECT")) {
			this.fragmentController.showDisconnect();
		} else if (extras.containsKey("EXTRA_BOOL_SHOW_USER_CUSTOMIZE_DIALOG")
				&& extras.containsKey("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION")) {
			this.fragmentController.showCustomizeDialog(
					EntrypointState.fromValue(extras.getInt("EXTRA_INT_USER_CUSTOMIZE_DIALOG_LOCATION")));
		}
	}

	@Override
	protected void onResume() {
		Nextpeer.onStart();
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The controller handles back first; then FragmentActivity's default pops a fragment back
		// stack entry or finishes.
		Analytics.logEvent("NPA_NEXTPEER_BACK_TO_GAME");
		this.fragmentController.handleBackPressed();
		super.onBackPressed();
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onUserLeaveHint fires when the user leaves the activity, for example through Home; here
		// that dismisses only while the controller reports the playing-started tab. This path
		// checks the controller for null.
		boolean isPlayingStartedTab = this.fragmentController != null && this.fragmentController.isPlayingStartedTab();
		if (isPlayingStartedTab) {
			this.onShouldDismiss(true);
		}
	}
	
	@Override
	public void onShouldDismiss(boolean cancelTournament) {
		// The tournament is cancelled before Nextpeer is told of the dismissal and before finish.
		if (cancelTournament) {
			Nextpeer.getInstance().cancelTournament();
		}
		Nextpeer.getInstance().onActivityDismissed();
		
		this.finish();
	}

	@Override
	public FragmentListener getSupportedDelegate(DelegateRequest request) {
		// Returns null until onCreate has created the controller.
		return this.fragmentController != null ? this.fragmentController.getSupportedDelegate(request) : null;
	}

	@Override
	public void setTitle(int resourceId) {
		this.titleView.setText(resourceId);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		this.titleView.setText(title);
	}
	
	/*
	 * Dummy action bar custom updates
	 */
	public void makeSettingButtonVisible(View.OnClickListener listener) {
		// Null guard in case the layout lacks the view.
		if (this.settingsButton != null) {
			this.settingsButton.setOnClickListener(listener);
			this.settingsButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void makeSettingButtonGone() {
		if (this.settingsButton != null) {
			this.settingsButton.setOnClickListener(null);
			this.settingsButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces any earlier custom view. The new view takes the settings button's layout params, so
	 * it sits in the button's slot, and the button is then hidden.
	 */
	public void addCustomView(View view) {
		this.removeCustomViewIfAvailable();
		
		this.customView = view;	
		this.customView.setVisibility(View.VISIBLE);
		
		RelativeLayout titleBar = (RelativeLayout)this.findViewById(R.id.np__widget_dummy_action_bar);
		titleBar.addView(view, this.settingsButton.getLayoutParams());
		
		this.makeSettingButtonGone();
	}
	
	public boolean isCustomViewAvailable() {
		return this.customView != null;
	}
	
	/**
	 * Clearing customView afterwards makes isCustomViewAvailable false until the next
	 * addCustomView.
	 */
	public void removeCustomViewIfAvailable() {
		if (this.isCustomViewAvailable()) {
			this.customView.setVisibility(View.GONE);
			
			RelativeLayout titleBar = (RelativeLayout)this.findViewById(R.id.np__widget_dummy_action_bar);
			titleBar.removeView(this.customView);
			this.customView = null;
		}
	}

}
