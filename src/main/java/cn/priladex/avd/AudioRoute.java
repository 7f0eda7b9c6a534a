/*
 * Keeps one shared instance that puts the device into communication audio mode and chooses where
 * call audio goes: Bluetooth SCO, a wired headset, or the built-in earpiece or speaker. The
 * constructor saves the current mode, switches mode, turns hands-free on and then enables auto
 * routing. Auto routing registers HeadsetPlugReceiver, and each wired or Bluetooth headset
 * broadcast reruns audioAutoRoute. The flags autoRoute, isHandFree and isBlueTooth make repeated
 * calls no-ops. resetSourceMode restores the saved mode and unregisters the headset receiver.
 */
package cn.priladex.avd;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;

class AudioRoute {
  private AudioRoute() {
    // The mode is read before it is changed, so resetSourceMode can put back the caller's mode;
    // audioManager is already set because field initializers run before this body.
    oldmode = audioManager.getMode();
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // Hands-free is set before auto routing because setAutoRoute ends in audioAutoRoute, whose
    // fallback branch reads isHandFree to pick speaker or earpiece.
    setHandFree(true);
    setAutoRoute(true);
  }

  public void resetSourceMode() {
    audioManager.setMode(oldmode);
    // Only unregisters while auto routing is on, because headsetPlug is registered only then;
    // auto routing is off afterwards.
    if (this.autoRoute == true)
      AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
    autoRoute = false;
  }

  /**
   * The holder class is initialized on the first instance() call, so the JVM builds the instance
   * once and lazily.
   */
  private static class SingletonHolder {
    static final AudioRoute INSTANCE = new AudioRoute();
  }

  public static AudioRoute instance() {
    return SingletonHolder.INSTANCE;
  }

  private final static String TAG = "AudioRoute";
  /**
   * Needs AVDEngine to already hold a context when instance() is first called, since this runs
   * during construction.
   */
  AudioManager audioManager = (AudioManager) AVDEngine.instance().getContext()
      .getSystemService(Context.AUDIO_SERVICE);
  private int oldmode = 0;

  private boolean autoRoute = false;
  private boolean isHandFree = false;
  private boolean isBlueTooth = false;

  public boolean isAutoRoute() {
    return autoRoute;
  }

  public void setAutoRoute(boolean isOn) {
    // Returning on an unchanged value keeps headsetPlug from being registered twice.
    if (this.autoRoute == isOn) {
      return;
    }

    Tlog.i(TAG, "setAutoRoute, isOn=" + isOn);

    AudioManager systemService = (AudioManager) AVDEngine.instance().getContext()
        .getSystemService(Context.AUDIO_SERVICE);
    if (isOn) {
      // One receiver is registered under two filters, so the single unregisterReceiver call in the
      // off branch or in resetSourceMode removes both.
      headsetPlug = new HeadsetPlugReceiver();
      AVDEngine
          .instance()
          .getContext()
          .registerReceiver(headsetPlug,
              new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
      AVDEngine
          .instance()
          .getContext()
          .registerReceiver(
              headsetPlug,
              new IntentFilter(
                  BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    } else {
      if (null != headsetPlug) {
        AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
      }
    }

    autoRoute = isOn;
    // Routing is recomputed right away with Bluetooth allowed, whether auto routing was just
    // turned on or off.
    audioAutoRoute(true);
  }

  public boolean isHandFree() {
    return isHandFree;
  }

  public void setHandFree(boolean isOn) {
    if (this.isHandFree == isOn) {
      return;
    }
    Tlog.i(TAG, "setHandFree, isOn=" + isOn);
    isHandFree = isOn;

    // The speaker is switched directly here without checking for headsets; audioAutoRoute reads
    // the flag again on the next reroute.
    setSpeakerOn(isOn);
  }

  private void setSpeakerOn(boolean isOn) {
    audioManager.setSpeakerphoneOn(isOn);
  }

  public int getSpeakerVolume() {
    // Maps the voice-call stream to 0–100; for example, level 5 of a maximum of 7 gives 5 * 100 /
    // 7 = 71.43, which rounds to 71.
    return Math.round(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100f
        / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
  }

  public void setSpeakerVolume(int volume) {
    // This is the inverse mapping: 71 * 7 = 497, and 497 / 100f = 4.97 rounds to level 5; flags 0
    // changes the level without showing volume UI.
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
        Math.round(volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 100f), 0);
  }

  /**
   * Priority is Bluetooth, then wired headset, then the built-in earpiece or speaker chosen by
   * hands-free. With useBluetooth false Bluetooth is skipped, which the SCO receiver uses to fall
   * back after an SCO failure.
   */
  private void audioAutoRoute(boolean useBluetooth) {
    if (useBluetooth && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())) {
      Tlog.d(TAG, "audioAutoRoute,isBluetoothScoOn:"
          + audioManager.isBluetoothScoOn() + " isBluetoothA2dpOn:"
          + audioManager.isBluetoothA2dpOn());
      // blue tooth on
      setSpeakerOn(false);
      setRouteBluetooth(true);
    } else if (audioManager.isWiredHeadsetOn()) {
      Tlog.d(TAG, "audioAutoRoute,isWiredHeadsetOn nobt=" + useBluetooth);
      setRouteBluetooth(false);
      setSpeakerOn(false);
    } else {
      Tlog.d(TAG, "audioAutoRoute,phone internal mic and spk nobt="
          + useBluetooth);
      setRouteBluetooth(false);
      setSpeakerOn(isHandFree());
    }
  }

  private void setRouteBluetooth(boolean isOn) {
    if (isBlueTooth == isOn) {
      return;// nothing need to do.
    }

    Tlog.d(TAG, "setRouteBluetooth, isOn=" + isOn);
    // The flag is updated before the SCO calls, so it holds the requested state even when the
    // catch block returns early.
    isBlueTooth = isOn;

    try {
      // SCO is turned off and stopped on both paths, so turning it on always starts from a stopped
      // link.
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
      if (!isOn) {
        return;
      }

      audioManager.startBluetoothSco();
    } catch (NullPointerException e) {
      Tlog.e(TAG, "setRouteBluetooth, isOn=" + isOn + " NullPointerException", e);
      return;
    }

    // SCO audio is enabled only after the connected broadcast arrives; connecting and the stale
    // sticky state delivered at registration wait, any other state reroutes without Bluetooth.
    // This receiver is unregistered on a connect or a failure.
    BroadcastReceiver scoReceiver = new BroadcastReceiver() {

      public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
          return;
        }
        // A missing extra gives -1, which is neither connected nor connecting, so it counts as a
        // failure and rerouting happens without Bluetooth.
        int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == extra) {
          Tlog.d(TAG, "Bluetooth receiver,SCO_AUDIO_STATE_CONNECTED, do use bt. isOn=" + isOn);
          // isOn is always true here, because the off path returns before this receiver is
          // created.
          audioManager.setBluetoothScoOn(isOn);
          AVDEngine.instance().getContext().unregisterReceiver(this);
        } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING != extra) {
          Tlog.d(TAG, "Bluetooth receiver,state=" + extra);
          AVDEngine.instance().getContext().unregisterReceiver(this);
          // Because isBlueTooth is still true, the reroute calls setRouteBluetooth(false), which
          // stops SCO and clears the flag.
          audioAutoRoute(false);// on bluetooth fail
        }
      }
    };
    IntentFilter filterbt = new IntentFilter(
        AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

    AVDEngine.instance().getContext().registerReceiver(scoReceiver, filterbt);
  }

  HeadsetPlugReceiver headsetPlug = null;

  public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) { // wired
                                                                         // headset
        int state = intent.getIntExtra("state", 4);
        Tlog.d(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state=" + state);
        switch (state) {
        case 1:
        case 0:
          audioAutoRoute(true);
          break;
        default:
          break;
        }
      } else if (intent.getAction().equals(
          BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) { // blue tooth
                                                               // headset
        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
        Tlog.d(TAG, "HeadsetPlugReceiver, BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED: state=" + state);
        switch (state) {
        case BluetoothHeadset.STATE_DISCONNECTED:
          // Bluetooth is skipped because the SCO or A2DP flags can still read on right after a
          // disconnect.
          audioAutoRoute(false);
          break;
        case BluetoothHeadset.STATE_CONNECTED:
          // On connect, SCO is requested directly instead of waiting for audioAutoRoute to see
          // Bluetooth as on.
          setSpeakerOn(false);
          setRouteBluetooth(true);
          break;
        default:
          break;
        }
      } else if (intent.getAction().equals(
          BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) { // blue tooth
      }
    }
  }

  /**
   * Only logs whether USB permission was granted for an accessory; it changes no audio routing.
   */
  private class UsbAccessoryPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          UsbAccessory accessory = intent
              .getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

          if (intent.getBooleanExtra(
              UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (accessory != null) {
              Tlog.i(TAG, "UsbAccessoryPlugReceiver, accessory="
                  + accessory.toString());
            }
          } else {
            Tlog.d(TAG,
                "UsbAccessoryPlugReceiver, permission denied for accessory " + accessory);
          }

        }
      }
    }
  }

  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
}
