/*
 * Declares the media operations offered for a cloud, each keyed by a cloud id and most also by
 * cloud name. Callers can validate and list media, upload, rename or permanently delete files,
 * read or save media-table records, and query or change a per-user WebDAV setting.
 */
package com.zallavia.pmm.service;

import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.paracloud.element.MediaValidationElement;
import com.zallavia.paracloud.element.response.MediaListResponseElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MediaImage;

import java.io.IOException;
import java.util.List;

public interface MediaService {

  MediaListResponseElement validateMediaFiles(int cloudId, String cloudName, 
      String mediaType, MediaValidationElement mediaValidationElement, 
      boolean fromFirstPage, Device device);

  /**
   * Takes the new WebDAV setting as a String and returns an int, whose values are left to the
   * implementation.
   */
  int changeWebDAVStatus(int cloudId, String cloudName, String userName, String device, 
      String webDav);

  boolean getWebDAVStatus(int cloudId, String userName);

  void deleteFilePermanently(int cloudId, String cloudName, 
      Cloud cloud, MediaElement fileElement);

  /**
   * Of the two upload overloads, only this one takes a temp file path, device, extension and media
   * type; both may throw IOException.
   */
  void uploadMediaFile(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement, String tempFilePath, Device device,
			String extension, String mediaType) throws IOException;
  
  void uploadMediaFile(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement) throws IOException;

  void renameMediaFile(int cloudId, String cloudName, Cloud cloud, 
      MediaElement mediaElement, String fileCompletePath, String oldFileName);

  MediaImage readFromMediaTable(int cloudId, String cloudName, String fileName);

  void saveToDatabase(int cloudId, String cloudName, MediaImage mediaImage);

  List<MediaElement> getAllMediaImagesBytype(int cloudId, String cloudName, String mediaType);

  MediaElement getElementForFile(int cloudId, String cloudName, String fileName);

}
