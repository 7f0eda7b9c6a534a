package standin.agora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaCodecInfo;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What Android and the user do around the app in the screen sharing jobs: install a part's
 * manifest components, let time pass, and answer the consent dialog an Activity opens.
 */
public final class AndroidHost {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private AndroidHost() {
    }

    /** Registers the services and activities of a part's AndroidManifest.xml, as installing it would. */
    public static void install(String manifest) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new File(manifest)).getDocumentElement();
        for (String tag : new String[] {"service", "activity"}) {
            NodeList nodes = root.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                ComponentInfo info = tag.equals("service") ? new ServiceInfo() : new ActivityInfo();
                info.name = e.getAttributeNS(ANDROID, "name");
                Class.forName(info.name);
                info.packageName = app.getPackageName();
                info.applicationInfo = app.getApplicationInfo();
                info.exported = Boolean.parseBoolean(e.getAttributeNS(ANDROID, "exported"));
                if (info instanceof ServiceInfo) {
                    if (e.getAttributeNS(ANDROID, "foregroundServiceType").equals("mediaProjection")) {
                        ((ServiceInfo) info).mForegroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                    }
                    shadowOf(app.getPackageManager()).addOrUpdateService((ServiceInfo) info);
                } else {
                    String theme = e.getAttributeNS(ANDROID, "theme");
                    ((ActivityInfo) info).theme = app.getResources().getIdentifier(
                            theme.substring(theme.indexOf('/') + 1), "style", "android");
                    shadowOf(app.getPackageManager()).addOrUpdateActivity((ActivityInfo) info);
                }
            }
        }
    }

    /** The device has an H.264 encoder taking frames from a Surface. */
    public static void textureEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).build())
                .build());
    }

    /**
     * The sound the device plays, as playback capture records it: the system's audio service
     * registers the app's capture policy, and the recorder reads bytes counting up from 0 (mod
     * 256), each read taking a moment.
     */
    public static void playback() {
        Object service = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
                AndroidHost.class.getClassLoader(), new Class<?>[] {IAudioService.class}, (proxy, method, args) ->
                        method.getName().equals("registerAudioPolicy") ? "policy-" + args[1].hashCode()
                                : method.invoke(service, args)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return readInDirectBuffer(ByteBuffer.wrap(data, offset, size), size, blocking);
            }

            @Override
            public synchronized int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    buffer.put((byte) next++);
                }
                return size;
            }
        });
    }

    /** Lets time pass on the main thread, 10 ms at a time, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * Starts the Activity the app asked for, as Android does, and gives the user's answer to the
     * consent dialog it opens: the projection's token when agreed, nothing when refused.
     */
    public static void consent(Class<? extends Activity> activity, SystemProjection agreed) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(activity.getName())) {
            throw new AssertionError("started " + started[0]);
        }
        Activity a = Robolectric.buildActivity(activity, started[0]).setup().get();
        Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(dialog, agreed != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                agreed != null ? agreed.consent() : null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
