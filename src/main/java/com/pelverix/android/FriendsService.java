/*
 * Keeps one shared friends list. fetchFriends starts a listFriends request unless one is already
 * running, FriendsFetchCallback parses the answer with Gson, and completeFetch or
 * notifyFetchFailed clears the in-flight state and notifies every FriendsListener. Two fields
 * track the request: fetching is true from the call until it ends, while pendingRequest is set
 * only once WebServiceProvider hands back a handle, and cancelFetch uses the handle. The last good
 * answer survives later failures. init must run before getInstance returns anything.
 */
package com.pelverix.android;

import com.google.gson.Gson;

import java.util.List;

/**
 * This class fetches the player's friends list from the server and keeps the last one fetched<br>
 * Listeners are called on the main thread, where the request callbacks already run
 */
final class FriendsService {
	/**
	 * The singleton instance
	 */
	private static FriendsService instance = null;

	/**
	 * Listeners for the fetch results
	 */
	private final ListenerList<FriendsListener> listeners = new ListenerList<FriendsListener>();

	/**
	 * The friends request in flight, set once the request is sent
	 */
	RequestHandle pendingRequest = null;

	/**
	 * True from fetchFriends until the fetch ends or is cancelled, so the time before the
	 * request handle exists counts as pending too
	 */
	boolean fetching = false;

	/**
	 * The last successful answer, null until a fetch succeeded
	 */
	private FetchResult fetchResult = null;

	/**
	 * A friend of the player, as the friends answer lists it
	 */
	static final class FriendInfo {
		/**
		 * Gson fills these fields by name from the answer's friends entries; a missing field stays
		 * null or false.
		 */
		String id;
		String name;
		String imageUrl;
		boolean active;

		/**
		 * @return true iff the friend plays the game already
		 */
		boolean isActive() {
			return active;
		}
	}

	/**
	 * The friends answer: {"status":"ok","friends":[...]}
	 */
	static final class FetchResult {
		List<FriendInfo> friends;
	}

	/**
	 * Interface for listeners for the friends fetch events
	 */
	interface FriendsListener {
		/**
		 * The friends list was fetched
		 * @param friends the player's friends
		 */
		void onFriendsFetched(List<FriendInfo> friends);

		/**
		 * The friends request failed or its answer could not be read
		 */
		void onFriendsFetchFailed();
	}

	/**
	 * The callback of the friends request
	 */
	private static final class FriendsFetchCallback extends ServiceCallback {
		private final FriendsService friendsService;

		FriendsFetchCallback(FriendsService friendsService) {
			this.friendsService = friendsService;
		}

		@Override
		public final void onRequest(RequestHandle pendingRequest) {
			this.friendsService.pendingRequest = pendingRequest;
		}

		@Override
		public final void onSuccess(String response) {
			FetchResult result = null;

			try {
				// Gson's runtime exceptions on malformed JSON are caught, so a bad body becomes a
				// fetch failure rather than a crash.
				result = new Gson().fromJson(response, FetchResult.class);
			} catch (RuntimeException exc) {
				Logger.error("Friends fetch failed to parse the response with error: " + exc);
			}

			// An answer without a friends array counts as a failure, so listeners never receive a
			// null list from a fetch.
			if (result == null || result.friends == null) {
				this.friendsService.notifyFetchFailed();
			} else {
				Logger.debug("Friends fetch completed");

				this.friendsService.completeFetch(result);
			}
		}

		@Override
		public final void onError(Throwable thrown, ErrorType errorType) {
			Logger.error("Friends fetch failed with error " + thrown);

			this.friendsService.notifyFetchFailed();
		}
	}

	private FriendsService() { }

	/**
	 * Create the FriendsService instance
	 */
	public static void init() {
		if (instance == null) {
			instance = new FriendsService();
		}
	}

	/**
	 * @return the instance of FriendsService, null until {@link #init()} has run
	 */
	public static FriendsService getInstance() {
		return instance;
	}

	/**
	 * Store the fetched answer and notify all listeners
	 * @param result the parsed answer
	 */
	void completeFetch(FetchResult result) {
		// The in-flight state is cleared before listeners run, so a listener that calls
		// fetchFriends starts a new request instead of being ignored.
		pendingRequest = null;
		fetching = false;
		fetchResult = result;

		// The loop walks from the last listener to the first through ListenerList, so a listener
		// that removes itself during the call does not shift the indices.
		for (int i = listeners.size(); i > 0; i--) {
			final FriendsListener listener = listeners.get(i - 1);

			listener.onFriendsFetched(result.friends);
		}

		// Ends the iteration that size() started and applies the adds and removes listeners made
		// meanwhile.
		listeners.applyPendingChanges();
	}

	/**
	 * Notify all listeners that the fetch failed. An earlier result is kept.
	 */
	void notifyFetchFailed() {
		// Unlike completeFetch, this leaves fetchResult untouched, so getFriends still returns the
		// last good list.
		pendingRequest = null;
		fetching = false;

		for (int i = listeners.size(); i > 0; i--) {
			final FriendsListener listener = listeners.get(i - 1);

			listener.onFriendsFetchFailed();
		}

		listeners.applyPendingChanges();
	}

	public final void addListener(FriendsListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(FriendsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fetch the friends list from the server, unless a fetch is already pending
	 */
	public final void fetchFriends() {
		// This checks fetching rather than pendingRequest, because the handle exists only once
		// WebServiceProvider calls onRequest.
		if (!fetching) {
			// Set before the request, since a local failure calls back at once.
			fetching = true;
			WebServiceProvider.getInstance().listFriends(new FriendsFetchCallback(this));
		}
	}

	/**
	 * Cancel the pending fetch request, if any
	 */
	public final void cancelFetch() {
		// A fetch still waiting for its handle has nothing to cancel here, but it is still marked
		// as ended below.
		if (pendingRequest != null) {
			WebServiceProvider.getInstance().cancelRequest(pendingRequest);
		}

		pendingRequest = null;
		fetching = false;
	}

	/**
	 * @return the last fetched answer, null until a fetch succeeded
	 */
	public final FetchResult getFetchResult() {
		return fetchResult;
	}

	/**
	 * @return the last fetched friends, null until a fetch succeeded
	 */
	public final List<FriendInfo> getFriends() {
		// Returns the list held inside the stored answer, so callers get the same object until the
		// next successful fetch.
		return fetchResult != null ? fetchResult.friends : null;
	}
}
