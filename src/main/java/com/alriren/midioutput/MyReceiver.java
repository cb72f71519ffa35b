package com.alriren.midioutput;

import android.media.midi.MidiReceiver;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class MyReceiver extends MidiReceiver {
    static final String TAG = "MidiOutputManager";

    interface Callback {
        public void callbackMethod(byte[] msg, int offset, int count);
    }


    private Callback mCallback;


    public void setCallback(Callback callback) {
        mCallback = callback;
    }



    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
        mCallback.callbackMethod(msg, offset, count);

        // Only the message starting at offset is read, using its first two bytes. Any further
        // bytes within count are ignored.
        int i = offset;
        // A status byte has its high bit set; its upper nibble (masked to 3 bits) gives the
        // message type, where 1 means Note On. The following byte is the note number.
        boolean isStatusByte = (msg[i++] & 0xFF) >= 128;
        if (isStatusByte) {
            // Example: 0x93 gives (0x93 >> 4) & 7 = 1, a Note On. A Note Off such as 0x83 gives 0
            // and is dropped. Sign extension of the byte leaves the low three bits unchanged.
            int messageType = msg[i-1] >> 4 & 7;
            int number = msg[i++];
            Log.d(TAG, "messageType: " + messageType + ", number:" + number);

            if(1 == messageType) {
                UnityPlayer.UnitySendMessage(MidiOutputManager.UNITY_OBJ_NAME, MidiOutputManager.UNITY_FUNC_NAME_NOTEON, String.valueOf(number));
            }
        }
    }
}
