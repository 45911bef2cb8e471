package com.pelverix.android;

/**
 * Names the delegate a screen asks its activity for (FragmentFlowController.DelegateProvider).
 */
enum DelegateRequest {
	/** The invite-friends screen (InviteFbFriendsFragment). */
	InviteFBFriends,
	/** The match-not-found screen (MatchNotFoundFragment). */
	MatchNotFound,
	/** The loading screen of a match request (MatchLoadingFragment). */
	MatchLoading
}
