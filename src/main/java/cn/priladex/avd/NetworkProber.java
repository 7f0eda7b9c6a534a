/*
 * Lazily created singleton that watches connectivity broadcasts. It notifies registered listeners
 * when the active network type changes, or when Wi-Fi stays active but its extra info changes.
 * init registers a receiver with a context and records the starting status; unInit unregisters it
 * and clears the listeners; enable switches between the two. The listener list is created only by
 * an enabled init, so registerReceiver returns false before that.
 */
package cn.priladex.avd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;
import java.util.List;

class NetworkProber {
    private static final String TAG = "NetworkProber";

    public enum Status {
	Network_Wifi_Actived, Network_Mobile_Actived, Network_Diconnected
    }

    public interface Listener {
	void onNetworkChanged(Status realstatus);
    }

    public static NetworkProber instance() {
	if (null == _networkProber) {
	    _networkProber = new NetworkProber();
	}
	return _networkProber;
    }

    private boolean isEnable = true;
    Context _context;
    Intent _intent;
    ConnectivityChangeReceiver _receiver;
    List<Listener> _listeners;
    Status _netStatus;

    // Whether connectivity probing is enabled
    public boolean isEnable() {
	return isEnable;
    }
    
    /**
     * Toggling re-runs init with the stored context.
     */
    public void enable(boolean isEnable) {
	// Does nothing if the flag is unchanged; otherwise it registers or unregisters the receiver to
	// match.
	if(this.isEnable == isEnable)
	    return;
	this.isEnable = isEnable;
	if(isEnable){
	    // If no context was ever stored, init receives null and returns false.
	    init(_context);
	}else{
	    unInit();
	}
    }

    /**
     * Succeeds with a non-null context while no receiver is registered; while disabled it stores
     * the context and registers nothing.
     */
    public boolean init(Context context) {
	if (null != _receiver || null == context) {
	    Tlog.w(TAG, "init, invalid arg or context has init. this.context=" + _context
			    + ",context=" + context);
	    return false;
	}
	Tlog.i(TAG, "init, context=" + context + ",_listeners="
		+ (null == _listeners ? 0 : _listeners.size()));
	_context = context;
	if(!isEnable)
	    return true;
	// The list survives unInit, which clears it without nulling it, so registrations after re-init
	// still work.
	if (null == _listeners) {
	    _listeners = new LinkedList<Listener>();
	}
	_receiver = new ConnectivityChangeReceiver();
	_intent = _context.registerReceiver(_receiver, FILTER);
	// Records a baseline, so the first broadcast is compared against the state at init time.
	_netStatus = getNetworkStatus(_context);
	return true;
    }

    /**
     * The context is kept for a later enable(true).
     */
    public boolean unInit() {
	Tlog.i(TAG, "unInit, _context=" + _context + ",_receiver=" + _receiver);
	// Unregisters only when both the context and the receiver exist.
	if (null != _context && null != _receiver) {
	    _context.unregisterReceiver(_receiver);
	}

	if (null != _listeners) {
	    synchronized (_listeners) {
		_listeners.clear();
	    }
	}
	_intent = null;
	_receiver = null;
	return true;
    }

    public boolean registerReceiver(Listener receiver) {
	Tlog.v(TAG, "registerReceiver, receiver=" + receiver);
	if (null == _listeners) {
	    return false;
	}

	synchronized (_listeners) {
	    _listeners.add(receiver);
	}
	return true;
    }

    public boolean unregisterReceiver(Listener receiver) {
	Tlog.v(TAG, "unregisterReceiver, receiver=" + receiver);
	if (null == _listeners) {
	    return false;
	}

	synchronized (_listeners) {
	    _listeners.remove(receiver);
	}
	return true;
    }

    private Status getNetworkStatus(Context context) {
	if (null == context) {
	    return Status.Network_Diconnected;
	}
	// Reset on every call; only the Wi-Fi branch can set it again.
	_wifiNameChanged = false;

	ConnectivityManager conn_mgr = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (null == conn_mgr) {
	    Tlog.e(TAG, "getNetworkStatus, getSystemService failed.");
	    return Status.Network_Diconnected;
	}

	NetworkInfo networkInfo = conn_mgr.getActiveNetworkInfo();
	if (null == networkInfo) {
	    return Status.Network_Diconnected;
	}

	if (!networkInfo.isConnected()) {
	    return Status.Network_Diconnected;
	}

	if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
	    // The first Wi-Fi network seen leaves the flag false, because there is no earlier name to
	    // compare with.
	    if (null != _wificurName) {
		_wifiNameChanged = !_wificurName.equalsIgnoreCase(networkInfo
			.getExtraInfo());
	    }
	    _wificurName = networkInfo.getExtraInfo();
	    return Status.Network_Wifi_Actived;
	} else if (ConnectivityManager.TYPE_MOBILE == networkInfo.getType()) {
	    return Status.Network_Mobile_Actived;
	}

	// Any connected type other than Wi-Fi or mobile is reported as disconnected.
	Tlog.w(TAG, "getNetworkStatus, type=" + networkInfo.toString());
	return Status.Network_Diconnected;
    }

    boolean _wifiNameChanged = false;
    String _wificurName;
    private static final IntentFilter FILTER = new IntentFilter(
	    ConnectivityManager.CONNECTIVITY_ACTION);

    public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	@SuppressWarnings("deprecation")
	public final void onReceive(Context context, Intent intent) {
	    Status realstatus = getNetworkStatus(context);
	    // Listeners are notified on a type change, or on Wi-Fi to Wi-Fi when the extra info
	    // differs. For example, with status Wi-Fi "a" and a new broadcast for Wi-Fi "b", the
	    // status stays the same, the flag is true, and listeners are notified.
	    if (_netStatus != realstatus
		    || ((Status.Network_Wifi_Actived == _netStatus) && _wifiNameChanged)) {
		_netStatus = realstatus;
		// Callbacks run while the list lock is held, on the thread that delivers the broadcast.
		synchronized (_listeners) {
		    for (Listener c : _listeners)
			c.onNetworkChanged(_netStatus);
		}
	    }
	}
    }

    private static NetworkProber _networkProber = null;
}
