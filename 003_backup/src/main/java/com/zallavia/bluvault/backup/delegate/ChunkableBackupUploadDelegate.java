/*
 * Contract for chunked backup uploads: each chunk arrives as an InputStream with its descriptor,
 * file size and chunk size, and a separate per-device call merges the chunks.
 */
package com.zallavia.bluvault.backup.delegate;

import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.ChunkFileElement;
import com.zallavia.pcbd.domain.Device;

import java.io.InputStream;

public interface ChunkableBackupUploadDelegate {

	String uploadChunkableFileToBackUp(int tenantId, String tenantName, InputStream stream,
			ChunkFileElement chunkFileElement, long fileSize, long chunkSize, Device device);
	
	public void mergeAllChunksAndUploadFileToBackUp(int tenantId, String tenantName, BackupElement backupElement, Device device);

}
