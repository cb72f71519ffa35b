package com.alriren.midioutput;

import android.app.Activity;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Connects an Android MIDI device to Unity. It opens one output port of a device and passes what
 * that port sends to the Unity object UNITY_OBJ_NAME through UnitySendMessage.
 */
public class MidiOutputManager {
    static MidiOutputManager I;

    static final String TAG = "MidiOutputManager";
    static final String UNITY_OBJ_NAME = "MidiInput";
    static final String UNITY_FUNC_NAME = "CallFromNative";
    static final String UNITY_FUNC_NAME_CONNECTED = "OnDeviceConnected";
    static final String UNITY_FUNC_NAME_DISCONNECTED = "OnDeviceDisconnected";
    static final String UNITY_FUNC_NAME_NOTEON = "OnNoteOn";
    static final String UNITY_FUNC_NAME_NOTEOFF = "OnNoteOff";


    // Create a MIDI Manager
    MidiManager mMidiManager;
    MyReceiver myReceiver = new MyReceiver();
    MyReceiver.Callback callback = new MyReceiver.Callback() {
        @Override
        public void callbackMethod(byte[] buffer, int offset, int count) {
            String str = MidiPrinter.formatMessage(buffer, offset, count);
            UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME, UNITY_FUNC_NAME, str);
            Log.d(TAG, str);
        }
    };

    MidiDeviceInfo mDeviceInfo;
    MidiDevice  mOpenDevice;
    int mInputPortNumber;
    int mOutPortNumber;
    MidiOutputPort mOutputPort;


    /**
     * May be called more than once. The manager, the receiver callback and the device callback are
     * set up only on the first call and the first after release, while every call rescans the
     * attached devices and reopens the first with an output port. Unity receives
     * "init" before any of this.
     */
    public static void init(Activity activity) {
        Log.d(TAG, "init");

        UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME, UNITY_FUNC_NAME, "init");

        if(I == null) {
            I = new MidiOutputManager();
            I.myReceiver.setCallback(I.callback);
            I.mMidiManager = (MidiManager)activity.getSystemService(Context.MIDI_SERVICE);
            // Device added and removed events arrive on the main thread.
            I.mMidiManager.registerDeviceCallback(I.mDeviceCallback, new Handler(Looper.getMainLooper()));
        }
        I.CheckMidiDevice();
    }

    MidiManager.DeviceCallback mDeviceCallback = new MidiManager.DeviceCallback() {
        // Opens every newly added device, without the output port count check that CheckMidiDevice
        // applies.
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            super.onDeviceAdded(info);
            Log.d(TAG, "onDeviceAdded: " + info);
            mDeviceInfo = info;
            MidiPortOpen(mDeviceInfo);
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            super.onDeviceRemoved(info);
            Log.d(TAG, "onDeviceRemoved: " + info);
            // Unity is told; if it was the open device, its port and the device are closed.
            if(mOpenDevice != null && info.equals(mOpenDevice.getInfo()))
                MidiPortClose();
            UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME, UNITY_FUNC_NAME_DISCONNECTED, "onDeviceRemoved");
        }
    };

    /**
     * Does nothing unless an output port is open. Afterwards init sets everything up again.
     */
    public static void release(){
        Log.d(TAG, "release");
        if(I != null && I.mOutputPort != null){
            I.mMidiManager.unregisterDeviceCallback(I.mDeviceCallback);
            I.MidiPortClose();
            I = null;
        }
    }

    /**
     * Disconnects the receiver and closes the open output port and device, if any.
     */
    void MidiPortClose() {
        try {
            if(mOutputPort != null) {
                mOutputPort.disconnect(myReceiver);
                mOutputPort.close();
            }
            if(mOpenDevice != null)
                mOpenDevice.close();
        } catch (IOException e) {
            Log.e(TAG, "could not close " + mOpenDevice, e);
        }
        mOutputPort = null;
        mOpenDevice = null;
    }


    /**
     * Opens at most one device, the first that reports an output port. With no such device,
     * nothing is opened.
     */
    void CheckMidiDevice() {
        Log.d(TAG, "CheckMidiDevice!");
        MidiDeviceInfo[] infos = mMidiManager.getDevices();
        if(infos.length != 0)
        {
            for (int i = 0; i < infos.length; i++) {
                // Find the first device with at least one output port and open it.
                MidiDeviceInfo info = infos[i];
                int numOutputs = info.getOutputPortCount();
                if(numOutputs > 0){
                    Log.d(TAG, "MidiPortOpen!");
                    MidiPortOpen(info);
                    break;
                }
            }
        }
    }

    void MidiPortOpen(final MidiDeviceInfo info) {

        // Get info and extract manufacturer
        Bundle properties = info.getProperties();
        String manufacturer = properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
        Log.d(TAG, "manufacturer: " + manufacturer);

        // Record the input and output port numbers of the device
        MidiDeviceInfo.PortInfo[] ports = info.getPorts();
        MidiDeviceInfo.PortInfo port = ports[0];
        String portName = port.getName();
        // If a device has several ports of one type, the last one listed is kept.
        for (int i = 0; i < ports.length; i++) {
            if (MidiDeviceInfo.PortInfo.TYPE_INPUT == ports[i].getType()) {
                Log.d(TAG, "InputPort number: " + ports[i].getPortNumber());
                mInputPortNumber = ports[i].getPortNumber();
            }else if(MidiDeviceInfo.PortInfo.TYPE_OUTPUT == ports[i].getType()){
                Log.d(TAG, "OutputPort number: " + ports[i].getPortNumber());
                mOutPortNumber = ports[i].getPortNumber();
            }
        }

        // Finally open it
        mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice midiDevice) {
                // With a null handler, openDevice reports here on the main thread. A null device
                // means opening failed.
                if (midiDevice == null) {
                    Log.e(TAG, "could not open " + info);
                } else {
                    // Only one device is kept open, so the one opened before is closed first.
                    MidiPortClose();
                    mOpenDevice = midiDevice;
                    // An output port carries data from the device to the app, so the recorded
                    // output port number is used here.
                    mOutputPort = mOpenDevice.openOutputPort(mOutPortNumber);
                    if(mOutputPort == null) {
                        Log.e(TAG, "could not open output port on " + info);
                    }else {
                        Log.d(TAG, "Success!? output port open");
                        UnityPlayer.UnitySendMessage(UNITY_OBJ_NAME, UNITY_FUNC_NAME_CONNECTED, "connect");
                        mOutputPort.connect(myReceiver);
                    }
                }
            }
        }, null);
    }
}
