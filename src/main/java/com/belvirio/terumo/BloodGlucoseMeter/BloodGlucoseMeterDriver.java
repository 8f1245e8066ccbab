/*
 * Runs whole read sessions against a meter over NFC. Each public method checks the tag ID through
 * native calls, then connects, registers, exchanges commands, releases and closes, and turns
 * parsed records into BloodGlucose objects. The command builder and the channel are created fresh
 * on each call, so the packet sequence restarts with every session. Only an unsupported device
 * raises an exception; radio failures are logged inside the channel and surface as zeroed buffers
 * or empty lists. read and readDataAndHistory also set the meter clock, but readHistory does not.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import android.nfc.Tag;

import java.util.List;

public class BloodGlucoseMeterDriver {

    public BloodGlucose read(Tag tag) throws DeviceNotSupportedError {
        BloodGlucose bg = new BloodGlucose();
        byte[] idm = tag.getId();
        BloodGlucoseCmd bgc = new BloodGlucoseCmd(idm);
        BloodGlucoseMeter bgm = new BloodGlucoseMeter(idm);
        // Both checks run on the tag ID alone, before any radio traffic.
        if (!bgm.isTerumo()) {
            throw new DeviceNotSupportedError("非泰尔茂设备");
        }
        if (!bgm.isGlucoseMeter()) {
            throw new DeviceNotSupportedError("不支持该设备");
        }
        BloodGlucoseMeterData data = new BloodGlucoseMeterData();
        NfcTransViCommunication bg_transvi = new NfcTransViCommunication();
        // The connect result is not checked here; if connecting failed, later calls see the
        // channel's flag and return defaults.
        bg_transvi.connect(tag, bgc);
        byte[] resRegister = bg_transvi.transViRegisterComm(bgc.getRegisterCmd());
        // If registering failed, the response is the channel's 205-byte zeroed default, and it is
        // still passed to the parser.
        bgm.parseRegisterRes(data, resRegister);

        // Copies value, marking, error, time and device ID from the parsed register response;
        // getTime turns the Calendar into a Date.
        bg.value = data.getValue();
        bg.marking = data.getMarking();
        bg.error = data.getError();
        bg.date = data.getDate().getTime();
        bg.deviceId = data.getDeviceId();

        // 時計の同期
        bg_transvi.transViComm(bgc.getWriteClockCmd());

        // 接続解除
        bg_transvi.transViReleaseComm(bgc.getReleaseCmd());

        // TransVi closeの実行
        bg_transvi.close();

        return bg;
    }

    public BloodGlucose[] readHistory(Tag tag) throws DeviceNotSupportedError {
        BloodGlucose[] history = new BloodGlucose[0];
        byte[] idm = tag.getId();
        BloodGlucoseCmd bgc = new BloodGlucoseCmd(idm);
        BloodGlucoseMeter bgm = new BloodGlucoseMeter(idm);
        if (!bgm.isTerumo()) {
            throw new DeviceNotSupportedError("非泰尔茂设备");
        }
        if (!bgm.isGlucoseMeter()) {
            throw new DeviceNotSupportedError("不支持该设备");
        }
        NfcTransViCommunication bg_transvi = new NfcTransViCommunication();
        bg_transvi.connect(tag, bgc);
        // The register reply is not parsed here, but the call is still required: the read-all
        // exchange runs only once the channel is registered.
        bg_transvi.transViRegisterComm(bgc.getRegisterCmd());
        // Java evaluates arguments left to right, so the read-all command advances the sequence
        // before the acknowledge is built with that same number.
        List<byte[]> listResReadAllData = bg_transvi.transViComm(bgc.getReadAllDataCmd(), bgc.getAckRequestCmd());
        // 接続解除
        bg_transvi.transViReleaseComm(bgc.getReleaseCmd());
        // TransVi closeの実行
        bg_transvi.close();
        // Parsing runs after close, on the buffered replies; with no replies the empty array is
        // returned.
        if (listResReadAllData.size() > 0) {
            // Each reply gets 192 bytes of room in the joined buffer.
            byte[] resReadAllData = new byte[listResReadAllData.size() * 192];
            int num = bgm.countAndConcatenate(listResReadAllData, resReadAllData);
            BloodGlucoseMeterData[] data = new BloodGlucoseMeterData[num];
            bgm.initializer(data);
            bgm.parseReadAllDataRes(data, resReadAllData);

            history = new BloodGlucose[num];
            for (int i=0; i<num; i++) {
                BloodGlucose bg = new BloodGlucose();
                // History entries carry only record number, value and time.
                bg.dataNum = data[i].getDataNum();
                bg.value = data[i].getValue();
                bg.date = data[i].getDate().getTime();
                history[i] = bg;
            }
        }
        return history;
    }

    public BloodGlucoseInfo readDataAndHistory(Tag tag) throws DeviceNotSupportedError {
        BloodGlucoseInfo bg_info = new BloodGlucoseInfo();
        BloodGlucose bg = new BloodGlucose();
        BloodGlucose[] history = new BloodGlucose[0];
        byte[] idm = tag.getId();
        BloodGlucoseCmd bgc = new BloodGlucoseCmd(idm);
        BloodGlucoseMeter bgm = new BloodGlucoseMeter(idm);
        if (!bgm.isTerumo()) {
            throw new DeviceNotSupportedError("非泰尔茂设备");
        }
        if (!bgm.isGlucoseMeter()) {
            throw new DeviceNotSupportedError("不支持该设备");
        }

        BloodGlucoseMeterData data = new BloodGlucoseMeterData();
        NfcTransViCommunication bg_transvi = new NfcTransViCommunication();

        bg_transvi.connect(tag, bgc);

        byte[] resRegister = bg_transvi.transViRegisterComm(bgc.getRegisterCmd());
        bgm.parseRegisterRes(data, resRegister);

        bg.value = data.getValue();
        bg.marking = data.getMarking();
        bg.error = data.getError();
        bg.date = data.getDate().getTime();
        bg.deviceId = data.getDeviceId();

        // The sequence for this session is register 0, then read-all 1 with its acknowledge also
        // 1, then clock 2, then release 3.
        List<byte[]> listResReadAllData = bg_transvi.transViComm(bgc.getReadAllDataCmd(), bgc.getAckRequestCmd());
        // 時計の同期
        bg_transvi.transViComm(bgc.getWriteClockCmd());
        // 接続解除
        bg_transvi.transViReleaseComm(bgc.getReleaseCmd());
        // TransVi closeの実行
        bg_transvi.close();

        if (listResReadAllData.size() > 0) {
            byte[] resReadAllData = new byte[listResReadAllData.size() * 192];
            int num = bgm.countAndConcatenate(listResReadAllData, resReadAllData);
            BloodGlucoseMeterData[] bgm_data = new BloodGlucoseMeterData[num];
            bgm.initializer(bgm_data);
            bgm.parseReadAllDataRes(bgm_data, resReadAllData);

            history = new BloodGlucose[num];
            for (int i=0; i<num; i++) {
                BloodGlucose bg_data = new BloodGlucose();
                bg_data.dataNum = bgm_data[i].getDataNum();
                bg_data.value = bgm_data[i].getValue();
                bg_data.date = bgm_data[i].getDate().getTime();
                history[i] = bg_data;
            }
        }
        bg_info.bg = bg;
        // With no records, history stays null here, while readHistory returns an empty array.
        if (history.length > 0) bg_info.history = history;
        return bg_info;
    }
}
