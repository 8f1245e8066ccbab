/*
 * Drives the NFC link to the meter and keeps two flags, isConnected and isRegistered, that gate
 * every exchange. Each exchange sends a command and ignores its reply. It then makes up to RETRY
 * attempts of a polling command followed by the read command, and the read's reply is the result.
 * connect must come first, and register must succeed before data exchanges run; release clears
 * registration and close shuts the link. Failures are logged and turned into default results
 * instead of exceptions.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NfcTransViCommunication {

    /**
     * Cleared on any transceive failure or exhausted retries, and checked before each exchange.
     */
    private boolean isConnected = false;
    /**
     * Set only when the second register step gets a reply. Cleared at the start of every register
     * attempt and by release.
     */
    private boolean isRegistered = false;

    /**
     * Keeps the command builder for the polling and read commands that every later exchange sends.
     * An IOException leaves isConnected false.
     */
    void connect(Tag tag, BloodGlucoseCmd bgc) {
        this.bgc = bgc;
        isConnected = false;
        techF = NfcF.get(tag);
        try {
            techF.connect();
            isConnected = true;
        } catch (IOException e) {
            isConnected = false;
            Log.d(TAG,"Error:techF.connect()");
        }
    }

    byte[] transViRegisterComm(byte[] cmd) {
        // Returned unchanged, all zeros, whenever no read reply arrives.
        byte[] res = new byte[205];
        int counter = 0;
        isRegistered = false;

        // Without a link, returns the zeroed default and leaves isRegistered false.
        if (!isConnected) return res;

        // Register (1st)
        if (techF.isConnected()) {
            try {
                techF.transceive(cmd);
            } catch (IOException e) {
                isConnected = false;
                Log.d(TAG,"Error:transViRegisterComm techF.transceive(cmd)");
            }
        } else {
            // 通信が失敗！
            isConnected = false;
        }

        if (!isConnected) return res;

        // A polling IOException just retries, and a read IOException stops the loop at once. A tag
        // reporting disconnected clears isConnected but still retries.
        for (counter=0; counter<RETRY; counter++) {
            try {
                // Polling
                techF.transceive(bgc.getPollingCmd());
                if (techF.isConnected()) {
                    try {
                        // Register (2nd)
                        res = techF.transceive(bgc.getReadCmd());
                        isRegistered = true;
                        break;
                    } catch (IOException e) {
                        // 無線通信エラーのため例外処理
                        isConnected = false;
                        Log.d(TAG,"Error:transViRegisterComm techF.transceive(protocol.getReadCmd())");
                        break;
                    }
                } else {
                    // 通信が失敗！
                    isConnected = false;
                    continue;
                }
            } catch (IOException e) {
                // 通信に失敗継続。もう一回実行！
                continue;
            }
        }
        // counter reaches RETRY only when no attempt broke out, meaning all ten polls failed or
        // found the tag disconnected.
        if (counter == RETRY) {
            isConnected = false;
            Log.d(TAG, "Error:transViRegisterComm RETRY fail");
        }

        return res;
    }

    /**
     * Single-reply exchange, used for the clock write. It needs both flags and, unlike register,
     * never changes isRegistered.
     */
    byte[] transViComm(byte[] cmd) {
        byte[] res = new byte[205];
        int counter = 0;

        if (!isConnected || !isRegistered) return res;

        // Write Clock
        if (techF.isConnected()) {
            try {
                techF.transceive(cmd);
            } catch (IOException e) {
                isConnected = false;
                Log.d(TAG,"Error:transViComm techF.transceive(cmd)");
            }
        } else {
            // 通信が失敗！
            isConnected = false;
        }

        if (!isConnected || !isRegistered) return res;

        for (counter=0; counter<RETRY; counter++) {
            try {
                // Polling
                techF.transceive(bgc.getPollingCmd());
                if (techF.isConnected()) {
                    try {
                        // 実データ読み出し
                        res = techF.transceive(bgc.getReadCmd());
                        break;
                    } catch (IOException e) {
                        // 無線通信エラーのため例外処理
                        isConnected = false;
                        Log.d(TAG,"Error:transViComm techF.transceive(protocol.getReadCmd())");
                        break;
                    }
                } else {
                    // 通信が失敗！
                    isConnected = false;
                    continue;
                }
            } catch (IOException e) {
                // 通信に失敗継続。もう一回実行！
                continue;
            }
        }
        if (counter == RETRY) {
            isConnected = false;
            Log.d(TAG, "Error:transViComm RETRY fail");
        }

        return res;
    }

    /**
     * Multi-block read: the first pass sends cmd, and each later pass sends ack_cmd unless it is
     * null. Every pass then polls and reads one reply into the list. Looping continues while the
     * native isNext reports more blocks, and stops on any failure, returning what was gathered. If
     * a flag is false at the start, the list is empty.
     */
    List<byte[]> transViComm(byte[] cmd, byte[] ack_cmd) {
        List<byte[]> list = new ArrayList<>();
        int counter = 0;
        boolean is_next = true;
        boolean is_first = true;
        byte[] res = null;

        while (is_next && isConnected && isRegistered) {
            if (techF.isConnected()) {
                try {
                    if (is_first) techF.transceive(cmd);
                    if (!is_first && ack_cmd != null) techF.transceive(ack_cmd);
                } catch (IOException e) {
                    isConnected = false;
                    Log.d(TAG, "Error:transViComm techF.transceive(cmd)/techF.transceive(ack)");
                    is_next = false;
                }
            } else {
                isConnected = false;
                is_next = false;
            }

            if (!isConnected || !isRegistered ) break;

            for (counter=0; counter<RETRY; counter++) {
                try {
                    // Polling
                    techF.transceive(bgc.getPollingCmd());
                    if (techF.isConnected()) {
                        try {
                            // 実データ読み出し
                            res = techF.transceive(bgc.getReadCmd());
                            list.add(res);
                            if (res != null) {
                                is_first = false;
                                // For example, three blocks give three passes, sending cmd, ack
                                // and ack, each followed by a poll and a read, so the list holds
                                // three replies.
                                is_next = BloodGlucoseMeter.isNext(res);
                            } else {
                                isConnected = false;
                                is_next = false;
                            }
                            break;
                        } catch (IOException e) {
                            // 無線通信エラーのため例外処理
                            isConnected = false;
                            is_next = false;
                            Log.d(TAG, "Error:transViComm techF.transceive(protocol.getReadCmd())");
                            break;
                        }
                    } else {
                        // 通信が失敗！
                        isConnected = false;
                        continue;
                    }
                } catch (IOException e) {
                    // 通信に失敗継続。もう一回実行！
                    continue;
                }
            }
            if (counter == RETRY) {
                isConnected = false;
                is_next = false;
                Log.d(TAG, "Error:transViComm RETRY fail");
            }
        }

        return list;
    }

    /**
     * Sends release only when registered. Its poll-and-read loop is more lenient than the others:
     * a read IOException or a disconnected poll leaves isConnected set, and only exhausted retries
     * clear it.
     */
    byte[] transViReleaseComm(byte[] cmd) {
        byte[] res = new byte[205];
        int counter = 0;
        if (isRegistered) {
            // Release
            if (techF.isConnected()) {
                try {
                    techF.transceive(cmd);
                } catch (IOException e) {
                    isConnected = false;
                    Log.d(TAG, "Error:transViReleaseComm techF.transceive(cmd)");
                }
            }
        }

        if (isRegistered && isConnected) {
            for (counter=0; counter<RETRY; counter++) {
                try {
                    // Polling
                    techF.transceive(bgc.getPollingCmd());
                    if (techF.isConnected()) {
                        try {
                            // 実データ読み出し
                            res = techF.transceive(bgc.getReadCmd());
                            break;
                        } catch (IOException e) {
                            // 無線通信エラーのため例外処理
                            Log.d(TAG, "Error:transViReleaseComm techF.transceive(protocol.getReadCmd())");
                            break;
                        }
                    } else {
                        // 通信が失敗！
                        continue;
                    }
                } catch (IOException e) {
                    // 通信に失敗継続。もう一回実行！
                    continue;
                }
            }
            if (counter == RETRY) {
                isConnected = false;
                Log.d(TAG, "Error:transViReleaseComm RETRY fail");
            }
        }
        // Registration always ends here, even if the release was never sent or failed, so later
        // data exchanges return defaults until a new register succeeds.
        isRegistered = false;
        return res;
    }

    /**
     * isConnected is cleared only when close succeeds; a failing close is logged and leaves the
     * flag as it was.
     */
    void close() {
        try {
            techF.close();
            isConnected = false;
        } catch (IOException e) {
            Log.d(TAG,"Error:techF.close()");
        }
    }

    private NfcF techF;
    private BloodGlucoseCmd bgc;
    /**
     * Each exchange's poll-and-read loop makes at most this many attempts.
     */
    private final static int RETRY = 10; //ポーリングを10回に設定
    private final static String TAG = "NfcTransViCommunication";

}
