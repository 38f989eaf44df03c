package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hg.android.cocos2dx.Application;

/**
 * Suspends the game while the device dreams (screen saver) and restores it afterwards.
 */
public class DreamReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Application application = Application.getInstance();
		// A broadcast that comes while no Application instance exists is ignored. Actions other
		// than the two dream actions are ignored too.
		if (application == null) {
			return;
		}
		if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
			application.suspendGame();
		} else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
			application.restoreGame();
		}
	}
}
