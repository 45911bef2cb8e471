/*
 * Carries only the action id a screen chose for an alert back to that screen's onEvent.
 */
package com.pelverix.android;

/**
 * An event a screen receives through BaseFragment.onEvent, for example the OK of one of its alerts.
 */
final class FragmentEvent {
	/**
	 * The action id the screen gave when it showed the alert.
	 */
	final int actionId;

	FragmentEvent(int actionId) {
		this.actionId = actionId;
	}
}
