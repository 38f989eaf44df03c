package playservices;

import com.google.android.gms.games.PlayGames;
import com.hg.framework.FrameworkWrapper;

import java.util.ArrayList;

/**
 * The Play Games sign-in that all Google Play plug-ins share. Listeners hear each sign-in outcome.
 */
public class GamesClient {

	public interface ConnectionListener {
		void onSignInSuccessful();

		void onSignInFailed();

		void onSignOutSuccessful();

		void onPlayServicesWillStop();
	}

	/** Hands out the shared client to the plug-ins that listen to it. */
	public static class Provider {
		/**
		 * Each Provider owns one client, and every listener registered through it shares that
		 * client.
		 */
		private final GamesClient client = new GamesClient();

		public GamesClient registerListener(ConnectionListener listener) {
			// A second registration of the same listener is ignored, so it hears each outcome
			// once.
			if (!client.listeners.contains(listener)) {
				client.listeners.add(listener);
			}
			return client;
		}

		public void unregisterListener(ConnectionListener listener) {
			client.listeners.remove(listener);
		}
	}

	private final ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private boolean signedIn = false;

	public boolean isSignedIn() {
		return signedIn;
	}

	public void signIn() {
		PlayGames.getGamesSignInClient(FrameworkWrapper.getActivity()).signIn().addOnCompleteListener(task -> {
			// Because && short-circuits, getResult is read only on a successful task. On a failed
			// task getResult would throw.
			signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
			// The loop runs over a copy, so a listener may unregister itself during the callback
			// without a ConcurrentModificationException.
			for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
				if (signedIn) {
					listener.onSignInSuccessful();
				} else {
					listener.onSignInFailed();
				}
			}
		});
	}

	/** Play Games keeps the player signed in; signing out only ends this session's use of it. */
	public void signOut() {
		// The flag is cleared before the listeners run, so isSignedIn is already false inside
		// onSignOutSuccessful.
		signedIn = false;
		for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
			listener.onSignOutSuccessful();
		}
	}
}
