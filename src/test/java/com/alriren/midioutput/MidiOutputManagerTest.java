/*
 * Checks which messages MidiOutputManager sends to Unity as virtual MIDI devices come and go. Each
 * test attaches devices through ShadowMidiManager, calls init or release, and compares the
 * recorded UnityPlayer.messages with an expected list. ShadowMidiManager posts device-open answers
 * and added or removed callbacks to the main looper, so tests idle before asserting on them.
 * Device.send hands bytes straight to connected receivers, so assertions on forwarded notes follow
 * send with no idle.
 */
package com.alriren.midioutput;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowMidiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiManager.ShadowMidiDevice.class,
        ShadowMidiManager.ShadowMidiOutputPort.class})
public class MidiOutputManagerTest {
    // Expected once for every init call, as the fourth test shows with two in a row.
    private static final String INIT = "MidiInput.CallFromNative(init)";
    private static final String CONNECTED = "MidiInput.OnDeviceConnected(connect)";

    private Activity activity;

    @Before
    public void setUp() {
        MidiOutputManager.I = null;
        // ShadowMidiManager keeps devices and callbacks in static fields, so without this reset a
        // callback from an earlier test would still receive this test's device events.
        ShadowMidiManager.reset();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come after the activity is built, since it sets the MIDI service on that activity's
        // base context.
        ShadowMidiManager.install(activity);
    }

    // Runs every task posted to the main looper, which is where openDevice answers and device
    // callbacks land when no handler is given.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initOpensFirstDeviceWithOutputAndPassesItsMessages() throws Exception {
        // The arguments are manufacturer, input ports, output ports; this device has no output,
        // and only one CONNECTED is expected, so init is expected to pass it over for Keys.
        ShadowMidiManager.attach("NoOutput", 1, 0);
        ShadowMidiManager.Device keyboard = ShadowMidiManager.attach("Keys", 1, 1);

        MidiOutputManager.init(activity);
        idle();
        assertEquals(List.of(INIT, CONNECTED), UnityPlayer.messages);

        UnityPlayer.messages.clear();
        // 0x93 is a MIDI note-on with low nibble 3, and 0x3C is 60, so Unity gets the hex text "93
        // 3C 64" and OnNoteOn(60). The note-off 0x83 gets only the hex text.
        keyboard.send(0x93, 0x3C, 0x64);
        keyboard.send(0x83, 0x3C, 0x00);
        assertEquals(List.of("MidiInput.CallFromNative(93 3C 64)", "MidiInput.OnNoteOn(60)",
                "MidiInput.CallFromNative(83 3C 00)"), UnityPlayer.messages);
    }

    @Test
    public void devicesPluggedInAndOutWhileRunningAreReported() {
        MidiOutputManager.init(activity);
        idle();
        // Attached after init, so only the callback registered by init can report it; the idle
        // delivers the posted onDeviceAdded.
        ShadowMidiManager.Device keyboard = ShadowMidiManager.attach("Keys", 0, 1);
        idle();
        ShadowMidiManager.detach(keyboard);
        idle();

        assertEquals(List.of(INIT, CONNECTED, "MidiInput.OnDeviceDisconnected(onDeviceRemoved)"),
                UnityPlayer.messages);
    }

    @Test
    public void releaseStopsNotesAndDeviceEvents() throws Exception {
        ShadowMidiManager.Device keyboard = ShadowMidiManager.attach("Keys", 0, 1);
        MidiOutputManager.init(activity);
        idle();

        // Nothing may reach Unity afterwards: neither the sent note nor the posted callback for
        // Other.
        MidiOutputManager.release();
        UnityPlayer.messages.clear();
        keyboard.send(0x93, 0x3C, 0x64);
        ShadowMidiManager.attach("Other", 0, 1);
        idle();
        assertEquals(List.of(), UnityPlayer.messages);

        // Keys and Other are still attached, so re-init is expected to open one of them (the first
        // CONNECTED), and the Third callback gives the second.
        MidiOutputManager.init(activity);
        ShadowMidiManager.attach("Third", 0, 1);
        idle();
        assertEquals(List.of(INIT, CONNECTED, CONNECTED), UnityPlayer.messages);
    }

    @Test
    public void initWithoutDeviceOpensNothingAndRegistersOnce() throws Exception {
        MidiOutputManager.init(activity);
        idle();
        assertEquals(List.of(INIT), UnityPlayer.messages);

        // Two inits in a row are expected to give only one CONNECTED when Keys appears.
        MidiOutputManager.init(activity);
        ShadowMidiManager.Device keyboard = ShadowMidiManager.attach("Keys", 0, 1);
        idle();
        assertEquals(List.of(INIT, INIT, CONNECTED), UnityPlayer.messages);

        // A third init with Keys already open must still forward the note-off just once.
        MidiOutputManager.init(activity);
        idle();
        UnityPlayer.messages.clear();
        keyboard.send(0x83, 0x3C, 0x00);
        assertEquals(List.of("MidiInput.CallFromNative(83 3C 00)"), UnityPlayer.messages);
    }
}
