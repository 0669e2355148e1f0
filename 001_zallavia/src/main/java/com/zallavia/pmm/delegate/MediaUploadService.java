/*
 * Defines a one-method contract for storing an input stream as a media item in a cloud, with the
 * cloud's allowed size in bytes passed along.
 */
package com.zallavia.pmm.delegate;

import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

import java.io.InputStream;

/**
 * As a functional interface, a lambda or method reference can supply the upload.
 */
@FunctionalInterface
public interface MediaUploadService {
    
    void uploadFileAsMedia(int cloudId, String cloudName, Cloud cloud, 
    		InputStream inputStream , MediaElement mediaElement, int mediaType, long cloudSizeAllowedInBytes, Device device);

}
