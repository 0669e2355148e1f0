package com.zallavia.bluvault.sas.helper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.azure.core.http.HttpClient;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.pcbd.domain.BlobCredentials;
import com.zallavia.pcbd.domain.Cloud;

/**
 * The clouds' files in Azure Blob storage. Each cloud has one container, named after the cloud;
 * a blob is named "folder/name" inside it. Clients reach a blob through a signed (SAS) URL that
 * expires after the cloud's noOfMinutesToKeepReports. The storage endpoint, account and key come
 * from the settings azure.storage.endpoint, azure.storage.account and azure.storage.key; every
 * kind of data (product type) is kept in that one account.
 */
@Component
public class BlobStorageHelper {

	private static final Logger logger = LogManager.getLogger(BlobStorageHelper.class);

	private static final int MIN_CONTAINER_NAME_LENGTH = 3;
	private static final int MAX_CONTAINER_NAME_LENGTH = 63;

	/** The blob service address, with the account in the path for the storage emulator. */
	@Value("${azure.storage.endpoint}")
	private String endpoint;

	@Value("${azure.storage.account}")
	private String account;

	@Value("${azure.storage.key}")
	private String key;

	@Autowired
	private CloudSettingsService cloudSettingsService;

	/** One HTTP client shared by every storage client this helper builds. */
	private final HttpClient httpClient = HttpClient.createDefault();

	/**
	 * Puts a blob named path/blobName into the cloud's container (created when missing) and returns
	 * its signed URL, valid for the cloud's noOfMinutesToKeepReports. With isUpload the blob is
	 * left for the client: the URL lets it write the blob (fileSize is the size it announced) and
	 * read it back. Otherwise blobName is a file on this machine: its content is uploaded now, and
	 * the URL downloads it under the file's name.
	 */
	public String uploadreportsToBlob(Cloud cloud, String blobName, String productType, String path,
			boolean isUpload, long fileSize) {
		BlobCredentials credentials = getBlobCredentials(productType);
		String containerName = checkPreConditionForCreateContainer(cloud.getCloudName());
		BlobContainerClient container = containerClient(credentials.getIdentity(), credentials.getCredential(),
				containerName);
		container.createIfNotExists();
		String blobPath = blobPath(path, blobName);
		String fileName = null;
		if (isUpload) {
			logger.debug("upload url for blob " + blobPath + " of " + fileSize + " bytes");
		} else {
			container.getBlobClient(blobPath).uploadFromFile(blobName, true);
			fileName = new File(blobName).getName();
			logger.debug("uploaded " + blobName + " to blob " + blobPath);
		}
		int validForMin = cloudSettingsService.getCloudPropertyElement(cloud.getCloudId())
				.getNoOfMinutesToKeepReports();
		return generateSignedUrl(credentials.getIdentity(), credentials.getCredential(), containerName, blobPath,
				validForMin, fileName, isUpload);
	}

	/** Deletes the blob at path (folder/name) from the cloud's container, if it is there. */
	public void removeFromBlob(Cloud cloud, String path, String cloudName, String productType) {
		BlobCredentials credentials = getBlobCredentials(productType);
		String containerName = checkPreConditionForCreateContainer(cloudName);
		boolean deleted = containerClient(credentials.getIdentity(), credentials.getCredential(), containerName)
				.getBlobClient(blobPath(null, path)).deleteIfExists();
		logger.debug("blob " + path + " of container " + containerName + " deleted: " + deleted);
	}

	/** The storage account (identity) and its key (credential) holding the product type's data. */
	public BlobCredentials getBlobCredentials(String productType) {
		BlobCredentials credentials = new BlobCredentials();
		credentials.setIdentity(account);
		credentials.setCredential(key);
		return credentials;
	}

	/**
	 * The name of the cloud's container, made to meet the storage's rules for a new container: 3 to
	 * 63 lower-case letters, digits and single hyphens, starting and ending with a letter or digit.
	 * Any other run of characters becomes one hyphen; a shorter name is padded with zeros.
	 */
	public String checkPreConditionForCreateContainer(String cloudName) {
		if (StringUtils.isBlank(cloudName)) {
			throw new IllegalArgumentException("A container needs a cloud name");
		}
		String name = cloudName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
		name = StringUtils.strip(name, "-");
		if (name.length() > MAX_CONTAINER_NAME_LENGTH) {
			name = StringUtils.stripEnd(name.substring(0, MAX_CONTAINER_NAME_LENGTH), "-");
		}
		return StringUtils.rightPad(name, MIN_CONTAINER_NAME_LENGTH, '0');
	}

	/**
	 * A signed URL of the blob at blobPath in the container, valid for validForMin minutes from now.
	 * With isUpload it allows creating, writing and reading the blob; otherwise only reading, and a
	 * download is saved under fileName (when given).
	 */
	public String generateSignedUrl(String identity, String credential, String containerName, String blobPath,
			int validForMin, String fileName, boolean isUpload) {
		BlobClient blob = containerClient(identity, credential, containerName).getBlobClient(blobPath(null, blobPath));
		BlobSasPermission permission = new BlobSasPermission().setReadPermission(true);
		if (isUpload) {
			permission.setCreatePermission(true).setWritePermission(true);
		}
		BlobServiceSasSignatureValues values = new BlobServiceSasSignatureValues(
				OffsetDateTime.now().plusMinutes(validForMin), permission);
		if (!isUpload && StringUtils.isNotEmpty(fileName)) {
			values.setContentDisposition(attachment(fileName));
		}
		return blob.getBlobUrl() + "?" + blob.generateSas(values);
	}

	/** Whether url addresses a blob in the cloud's container, as the URLs this helper signs do. */
	public boolean isBlobUrlOfCloud(Cloud cloud, String url) {
		String containerUrl = containerClient(account, key, checkPreConditionForCreateContainer(cloud.getCloudName()))
				.getBlobContainerUrl();
		return url != null && url.startsWith(containerUrl + "/");
	}

	private BlobContainerClient containerClient(String identity, String credential, String containerName) {
		return new BlobServiceClientBuilder().endpoint(endpoint)
				.credential(new StorageSharedKeyCredential(identity, credential)).httpClient(httpClient)
				.buildClient().getBlobContainerClient(containerName);
	}

	/** folder/name with repeated and leading separators dropped. */
	private static String blobPath(String folder, String name) {
		String path = StringUtils.isEmpty(folder) ? name : folder + "/" + name;
		return StringUtils.stripStart(path.replaceAll("/+", "/"), "/");
	}

	/** A Content-Disposition value that saves the download under fileName. */
	private static String attachment(String fileName) {
		if (fileName.matches("[\\x20-\\x7E&&[^\"\\\\]]+")) {
			return "attachment; filename=\"" + fileName + "\"";
		}
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20").replace("*",
				"%2A");
		return "attachment; filename*=UTF-8''" + encoded;
	}
}
