/*
 * Declares one call that uploads a file stream, with its backup element, byte size and device, to
 * a given cloud.
 */
package com.zallavia.bluvault.backup.delegate;

import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.pcbd.domain.Device;

import java.io.InputStream;

public interface BackupUploadDelegate {
   
    void uploadFileToBackUp(int cloudId, String cloudName, InputStream fileInMemory,
         BackupElement backUpElement, long fileSize, Device dbDevice);
}
