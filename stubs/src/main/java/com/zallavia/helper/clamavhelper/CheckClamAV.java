package com.zallavia.helper.clamavhelper;

import java.nio.charset.StandardCharsets;

import com.zallavia.paracloud.constant.CloudConfigRegistry;

/**
 * STAND-IN for the ClamAV antivirus daemon: always available, and a file is infected when its
 * bytes hold the EICAR antivirus test string (the standard harmless test "virus").
 */
public final class CheckClamAV {

	private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
			.getBytes(StandardCharsets.US_ASCII);

	private CheckClamAV() {
	}

	/** Whether the antivirus can scan: the stand-in always can. */
	public static boolean isclamAVAvaiable() {
		return true;
	}

	/** Whether the cloud's file bytes hold the EICAR test string. */
	public static boolean isFileInfected(int cloudId, byte[] data, CloudConfigRegistry registry) {
		if (data == null) {
			return false;
		}
		for (int start = 0; start <= data.length - EICAR.length; start++) {
			int i = 0;
			while (i < EICAR.length && data[start + i] == EICAR[i]) {
				i++;
			}
			if (i == EICAR.length) {
				return true;
			}
		}
		return false;
	}
}
