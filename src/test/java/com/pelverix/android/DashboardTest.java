/*
 * Drives NextpeerActivity under Robolectric through each way of opening the dashboard and checks
 * which screen or dialog appears. create initializes the SDK with a profile, sets a Facebook
 * session account and captures the intent a launcher method starts, and open runs that activity to
 * visible. Background work is awaited with idleUntil.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.android.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DashboardTest extends SdkTestCase {

	private ActivityController<NextpeerActivity> create(Runnable launcher) {
		initializeWithProfile();
		// Pops the activity started during initialization, so that the intent read after
		// launcher.run is the launcher's own.
		idleUntil(() -> shadowOf(app).getNextStartedActivity() != null);
		Session.setAccount("fb-1");
		launcher.run();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NextpeerActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is only created here, so a test can inspect the first fragment before start
		// and resume run.
		return Robolectric.buildActivity(NextpeerActivity.class, intent).create();
	}

	private NextpeerActivity open(Runnable launcher) {
		return create(launcher).start().postCreate(null).resume().visible().get();
	}

	private static Fragment screen(NextpeerActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.np__main_fragment_container);
	}

	private static AlertDialog dialog(NextpeerActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return (AlertDialog) fragment.getDialog();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void idleUntilDefaultScreen(NextpeerActivity activity) {
		idleUntil(() -> screen(activity) instanceof InviteFbFriendsFragment);
	}

	@Test
	public void launchOpensDashboardOnInviteScreen() {
		NextpeerActivity activity = open(() -> Nextpeer.launch(app));
		idleUntil(() -> backend.lastParams("log/open-dashboard") != null);
		idleUntilDefaultScreen(activity);
		TextView title = (TextView) activity.findViewById(R.id.np__widget_dummy_action_bar_text_title);
		assertEquals(app.getString(R.string.np__invite_fb_friends_title), title.getText().toString());
	}

	@Test
	public void resultsShowLoadingUntilProfileRefreshed() {
		ActivityController<NextpeerActivity> controller = create(() -> NextpeerActivity.launchWithResults(app));
		// Runs the transaction committed in onCreate, so the loading screen is in the container
		// before the activity starts.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		assertTrue(screen(controller.get()) instanceof MatchLoadingFragment);
		// The default screen appears only after start and resume, once the profile has been
		// fetched again.
		idleUntilDefaultScreen(controller.start().resume().get());
	}

	@Test
	public void disconnectShowsAlertThenDefaultScreen() {
		NextpeerActivity activity = open(() -> NextpeerActivity.launchWithDisconnect(app));
		// There is no screen yet: the alert comes first, and the default screen only after its OK.
		assertNull(screen(activity));
		confirm(dialog(activity, "NPUIAlertDialogFragment"));
		idleUntilDefaultScreen(activity);
	}

	@Test
	public void launchReachesDashboardAlreadyOnTop() {
		ActivityController<NextpeerActivity> controller = create(() -> Nextpeer.launch(app));
		NextpeerActivity activity = controller.start().postCreate(null).resume().visible().get();
		NextpeerActivity.launchWithDisconnect(app);
		// Delivers the second intent to the running activity instead of building a new one, as
		// happens when the dashboard is already on top.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		// Runs the main-looper work queued by the new intent, which shows the alert.
		shadowOf(Looper.getMainLooper()).idle();
		confirm(dialog(activity, "NPUIAlertDialogFragment"));
		idleUntilDefaultScreen(activity);
	}

	@Test
	public void customizeAsksNameRefusingEmptyAndSendingIt() {
		NextpeerActivity activity = open(
				() -> NextpeerActivity.launchWithCustomizeDialog(app, EntrypointState.FIRST_INTERACTION));
		assertEquals(EntrypointState.FIRST_INTERACTION, GamePreferences.readLastUcState());
		AlertDialog nameDialog = dialog(activity, "NameDialogFragment");
		// The EditText is the dialog's custom view, the only child of the android.R.id.custom
		// frame.
		EditText name = (EditText) ((ViewGroup) nameDialog.findViewById(android.R.id.custom)).getChildAt(0);

		// Spaces only, so the name trims to empty: the dialog stays open with an error and no name
		// is saved.
		name.setText("  ");
		confirm(nameDialog);
		assertTrue(nameDialog.isShowing());
		assertNotNull(name.getError());
		assertNull(ProfileManager.getInstance().preferences.getName());

		// No Facebook login behind the dialog: its own profile fetch would send the last entrypoint.
		Session.setAccount(null);
		name.setText("Zed");
		confirm(nameDialog);
		assertEquals("Zed", ProfileManager.getInstance().preferences.getName());
		idleUntil(() -> "Zed".equals(backend.lastParams("entrypoint").get("username")));
		assertFalse(nameDialog.isShowing());
	}

	@Test
	public void backOnCancellableScreenDismisses() {
		NextpeerActivity activity = open(() -> Nextpeer.launch(app));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Back dismisses the dashboard, and onActivityDismissed writes this log line.
		assertTrue(Logger.getInstance().getLogHistory().contains("Dashboard dismissed"));
	}

	@Test
	public void logoOpensPoweredBy() {
		NextpeerActivity activity = open(() -> Nextpeer.launch(app));
		activity.findViewById(R.id.np__widget_dummy_action_bar_nextpeer_logo_image_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The logo's click commits the dialog fragment asynchronously, hence the idle before the
		// lookup.
		assertTrue(dialog(activity, "NPUIPoweredByDialogFragment").isShowing());
	}
}
