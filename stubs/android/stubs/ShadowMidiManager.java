// Stand-in for Android's MIDI service and the MIDI devices attached to it, which Robolectric lacks:
// a Robolectric shadow of MidiManager over virtual devices that the example or a test attaches and
// detaches while running. Its nested shadows of MidiDevice and MidiOutputPort connect receivers to
// the output ports opened on a device, until a port is closed. Name all three in @Config(shadows).
package stubs;

import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(MidiManager.class)
public class ShadowMidiManager {
    private static final List<Device> devices = new ArrayList<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private static int nextId;

    /** A virtual device: what it sends reaches the receivers connected to its open output ports. */
    public static class Device {
        public final MidiDeviceInfo info;
        private final List<ShadowMidiOutputPort> openPorts = new ArrayList<>();

        Device(MidiDeviceInfo info) {
            this.info = info;
        }

        public void send(int... message) throws IOException {
            byte[] bytes = new byte[message.length];
            for (int i = 0; i < message.length; i++) {
                bytes[i] = (byte) message[i];
            }
            for (ShadowMidiOutputPort port : new ArrayList<>(openPorts)) {
                for (MidiReceiver receiver : new ArrayList<>(port.receivers)) {
                    receiver.send(bytes, 0, bytes.length);
                }
            }
        }
    }

    /** Gives the activity a MIDI service. */
    public static void install(Activity activity) {
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService(Context.MIDI_SERVICE, new MidiManager(null));
    }

    public static Device attach(String manufacturer, int inputPorts, int outputPorts) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        Device device = new Device(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, ++nextId, inputPorts,
                outputPorts, names("in", inputPorts), names("out", outputPorts), properties, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN));
        devices.add(device);
        tellCallbacks(callback -> callback.onDeviceAdded(device.info));
        return device;
    }

    public static void detach(Device device) {
        devices.remove(device);
        tellCallbacks(callback -> callback.onDeviceRemoved(device.info));
    }

    private static void tellCallbacks(Consumer<MidiManager.DeviceCallback> event) {
        for (Map.Entry<MidiManager.DeviceCallback, Handler> entry : callbacks.entrySet()) {
            entry.getValue().post(() -> event.accept(entry.getKey()));
        }
    }

    /** Android answers on the main thread when no handler is given. */
    private static Handler orMainThread(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public static void reset() {
        devices.clear();
        callbacks.clear();
    }

    private static String[] names(String prefix, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = prefix + i;
        }
        return names;
    }

    private static Device find(MidiDeviceInfo info) {
        for (Device device : devices) {
            if (device.info.equals(info)) {
                return device;
            }
        }
        return null;
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = devices.get(i).info;
        }
        return infos;
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, orMainThread(handler));
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    /** Answers on the handler, or on the main thread when it is null; null for a detached device. */
    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener,
            Handler handler) {
        Device device = find(info);
        MidiDevice opened = null;
        if (device != null) {
            opened = Shadow.newInstanceOf(MidiDevice.class);
            ReflectionHelpers.setField(opened, "mDeviceInfo", info);
            ((ShadowMidiDevice) Shadow.extract(opened)).device = device;
        }
        MidiDevice result = opened;
        orMainThread(handler).post(() -> listener.onDeviceOpened(result));
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        Device device;

        /** Null when the device has no output port of that number. */
        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            if (portNumber < 0 || portNumber >= device.info.getOutputPortCount()) {
                return null;
            }
            MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
            ShadowMidiOutputPort shadow = Shadow.extract(port);
            shadow.device = device;
            device.openPorts.add(shadow);
            return port;
        }

        /** A virtual device holds no connection of its own; its ports close one by one. */
        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        Device device;
        private final List<MidiReceiver> receivers = new ArrayList<>();

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            receivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            receivers.remove(receiver);
        }

        @Implementation
        protected void close() {
            device.openPorts.remove(this);
        }
    }
}
