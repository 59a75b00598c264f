package eu.pellavio.sdk.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the device's connectivity broadcasts between startListening and stopListening, keeps
 * the last state and network info, and sends each registered handler its message on every change.
 */
public class NetworkConnectivityListener {

	public enum State {
		UNKNOWN,
		CONNECTED,
		NOT_CONNECTED
	}

	private final Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
	private Context context;
	private boolean listening;
	private State state = State.UNKNOWN;
	private NetworkInfo networkInfo;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!listening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			state = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;
			networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

			for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
				entry.getKey().sendMessage(entry.getKey().obtainMessage(entry.getValue()));
			}
		}
	};

	public synchronized void startListening(Context context) {
		if (!listening) {
			this.context = context;
			networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			state = networkInfo != null && networkInfo.isConnected() ? State.CONNECTED : State.NOT_CONNECTED;
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			listening = true;
		}
	}

	public synchronized void stopListening() {
		if (listening) {
			context.unregisterReceiver(receiver);
			context = null;
			networkInfo = null;
			listening = false;
		}
	}

	/**
	 * The handler receives a message with the given what on each connectivity change.
	 */
	public void registerHandler(Handler target, int what) {
		handlers.put(target, what);
	}

	public State getState() {
		return state;
	}

	public NetworkInfo getNetworkInfo() {
		return networkInfo;
	}
}
