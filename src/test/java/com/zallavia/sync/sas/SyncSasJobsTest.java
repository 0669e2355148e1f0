package com.zallavia.sync.sas;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.element.BluKryptElement;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.sync.service.SyncDownloadService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SharedFileImageHistory;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * The sync jobs through Azure Blob SAS URLs (S1 upload URL, S2 portal upload, S3 portal download),
 * against Azurite and the MongoDB stand-in. The licence refuses over HTTP, so each job runs the
 * calls its controller makes behind the check, in the controller's order.
 */
class SyncSasJobsTest extends IntegrationTestBase {

	private static final String SYNCUPLOAD = ContainerNames.TYPE.SYNCUPLOAD.getProductType();
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	@Autowired
	private CloudSettingsService cloudSettingsService;
	@Autowired
	private ResourceSyncService resourceSyncService;
	@Autowired
	private SyncDownloadService syncDownloadService;
	@Autowired
	private AuditHistoryService auditHistoryService;
	@Autowired
	private UserDao userDao;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	private FileRevisionDao fileRevisionDao;
	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;
	@Autowired
	private SharedFileImageDao sharedFileImageDao;
	@Autowired
	private CloudConfigRegistry registry;
	@Autowired
	private TestRestTemplate rest;

	private final HttpClient http = HttpClient.newHttpClient();

	/** What S1 hands back to the client: the signed URL and the ids it names the blob with. */
	private record UploadUrl(String signedUrl, String deviceUUID, String batchId, String odItemId) {
	}

	/** What S2 answers: the HTTP status and, on success, the syncRevisionId header (the record's id). */
	private record Upload(int status, String syncRevisionId) {
	}

	// ---- seeding (the sign-in and licence servers' records have no writer in the program)

	private Cloud cloud(int cloudId, String cloudName) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName);
		cloud.setVersioningEnabled(1);
		CloudCustomisableDetails avPlugin = new CloudCustomisableDetails();
		avPlugin.setName("AV Scan Enabled");
		cloud.getCloudCustomisableDetails().add(avPlugin);
		mongoTemplate.save(cloud, "cloud");
		return cloud;
	}

	private User user(int cloudId, String cloudName, String userName, int sizeAllowedGb, int maxVersions) {
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName("sync-" + userName);
		policy.setEnableAVScan(true);
		policy.setUserSizeAllowed(sizeAllowedGb);
		policy.setMaxVersions(maxVersions);
		mongoTemplate.save(policy, "syncPolicy_" + cloudId);
		User user = new User();
		user.setUserId(new ObjectId());
		user.setUserName(userName);
		user.setEmailId(userName + "@example.com");
		user.setActive(true);
		user.setSyncEnabled(true);
		user.setSyncPolicyName(policy.getPolicyName());
		userDao.saveUser(cloudId, cloudName, user);
		return user;
	}

	private String token(int cloudId, User user) {
		AuthorizationTokens tokens = new AuthorizationTokens();
		tokens.setToken(new ObjectId().toHexString());
		tokens.setUser(user);
		mongoTemplate.save(tokens, "authorizationTokens_" + cloudId);
		return tokens.getToken();
	}

	// ---- the jobs, in their controllers' order

	/** S1 (GenerateSASurlController.getUrlForBrandingItems after the licence check), a new file. */
	private UploadUrl uploadUrl(Cloud cloud, String token, String clientDevice, String fileName, long size) {
		User currentUser = authorizationService
				.getTokenDetailsForToken(cloud.getCloudId(), cloud.getCloudName(), token).getUser();
		String deviceUUID = MD5Generator.generateMD5OfString(currentUser.getUserName() + clientDevice);
		String odItemId = MD5Generator.generateMD5OfString(deviceUUID + fileName);
		String batchId = new ObjectId().toHexString();
		String url = blobStorageHelper.uploadreportsToBlob(cloud, odItemId, SYNCUPLOAD, deviceUUID + "/" + batchId,
				true, size);
		return new UploadUrl(url, deviceUUID, batchId, odItemId);
	}

	/**
	 * S2 (SyncUploadController.uploadPortalFileLatest after the licence check) for a file outside
	 * the mini clouds: storage check, antivirus scan of the blob read through the URL, the sync
	 * record (a new version when the path holds one, dropping versions over the policy's limit),
	 * file info, overview and audit.
	 */
	private Upload portalUpload(Cloud cloud, BluKryptElement element, List<String> removedBlobs) throws Exception {
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		double sizeInMb = element.getFileSize() / 1024.0 / 1024.0;
		if (resourceSyncService.isSyncUserStorageLimitReached(cloudId, sizeInMb, element.getUserName(), cloudName)) {
			return new Upload(449, null);
		}
		User user = userDao.getUserByName(cloudId, element.getUserName());
		SyncPolicy syncPolicy = resourceSyncService.getSyncPolicyForUser(cloudId, element.getUserName());
		if (sizeInMb <= cloudSettingsService.getCloudPropertyElement(cloudId).getMaxSizeAllowedForscanInMB()
				&& syncPolicy.isEnableAVScan() && CheckClamAV.isclamAVAvaiable()
				&& CheckClamAV.isFileInfected(cloudId, get(element.getFileTmpPath()).body(), registry)) {
			blobStorageHelper.removeFromBlob(cloud, fsPath(element), cloudName, SYNCUPLOAD);
			auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId, cloudName, "Failed to upload",
					element.getUserName(), element.getFileName(), "PORTAL", System.currentTimeMillis(),
					element.getFileCompletePath(), PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue(),
					" Infected file detected ");
			return new Upload(451, null);
		}
		String md5 = MD5Generator.generateMD5OfString(element.getFileName());
		BackUpImage image = new BackUpImage();
		image.setUserName(element.getUserName());
		image.setFileName(element.getFileName());
		image.setDevicePath(element.getFileCompletePath());
		image.setPresent(true);
		image.setSizeInBytes(element.getFileSize());
		image.setSize((long) Math.ceil(element.getFileSize() / 1024.0));
		image.setLastServerModifiedTime(System.currentTimeMillis());
		image.setMd5Checksum(md5);
		image.setDeviceUUID(element.getDeviceUUID());
		image.setfSPath(fsPath(element));
		image.setOdItemId(element.getOdItemId());
		image.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
		UserSyncOverView storage = user.getUserSyncOverView();
		BackUpImage existing = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, element.getUserName(),
				cloudName, image.getDevicePath(), image.getFileName(), user, null);
		if (existing != null && cloud.getVersioningEnabled() != 0 && syncPolicy.getMaxVersions() > 0) {
			image.setStatus(CPHelperConstant.REVISION_STATUS.MODIFIED.toString());
			long versions = syncBackUpImageDAO.getCountOfVersionsForFile(cloudId, image, user, null);
			List<BackUpImage> oldestFirst = syncBackUpImageDAO.getVersions(cloudId, cloudName,
					element.getUserName(), image.getFileName(), image.getDevicePath(), user, null);
			for (int i = oldestFirst.size() - 1; i >= 0 && versions >= syncPolicy.getMaxVersions(); i--, versions--) {
				BackUpImage oldest = oldestFirst.get(i);
				syncBackUpImageDAO.deleteBackUpImageRevision(cloudId, oldest, user, null);
				storage.setStorageUtilized(storage.getStorageUtilized() - oldest.getSize());
				blobStorageHelper.removeFromBlob(cloud, oldest.getfSPath(), cloudName, SYNCUPLOAD);
				removedBlobs.add(oldest.getfSPath());
			}
		}
		storage.setStorageUtilized(storage.getStorageUtilized() + image.getSize());
		userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, storage);
		syncBackUpImageDAO.saveToBackUpImageDB(cloudId, image, user, null);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(image.getId());
		fileInfo.setFileName(element.getFileName());
		fileInfo.setFilePath(element.getFileCompletePath());
		fileInfo.setUserName(element.getUserName());
		fileInfo.setSize(element.getFileSize());
		fileInfo.setMd5(md5);
		fileInfo.setChunks(List.of(md5));
		fileInfo.setSync(true);
		assertThat(resourceSyncService.saveFileInfoForSync(cloudName, element.getGatewayName(), fileInfo)).isTrue();
		resourceSyncService.saveSyncOverview(cloudId, image.getSize(), 0, 0, 0);
		auditHistoryService.saveStatisticToDatabaseForMC(cloudId, cloudName, "uploaded", element.getUserName(),
				element.getFileName(), "PORTAL", System.currentTimeMillis(), element.getFileCompletePath(),
				PCActionTypes.FILE_UPLOAD.getActionTypeValue(), null);
		return new Upload(200, image.getId().toHexString());
	}

	/** The body S2 receives after the client PUT the file through the S1 URL. */
	private static BluKryptElement uploaded(UploadUrl url, String userName, String path, String name, long size) {
		BluKryptElement element = new BluKryptElement();
		element.setUserName(userName);
		element.setFileName(name);
		element.setFileCompletePath(path);
		element.setFileSize(size);
		element.setFileTmpPath(url.signedUrl());
		element.setDeviceUUID(url.deviceUUID());
		element.setBatchId(url.batchId());
		element.setOdItemId(url.odItemId());
		return element;
	}

	/** Where the uploaded blob lies: deviceUUID/batchId/odItemId, as both controllers name it. */
	private static String fsPath(BluKryptElement element) {
		return element.getDeviceUUID() + "/" + element.getBatchId() + "/" + element.getOdItemId();
	}

	private int put(String url, byte[] body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("x-ms-blob-type", "BlockBlob")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	private HttpResponse<byte[]> get(String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** S1, the client's PUT, then S2; returns the new sync record's id. */
	private String putAndRegister(Cloud cloud, String token, String userName, String path, String name,
			byte[] content) throws Exception {
		UploadUrl url = uploadUrl(cloud, token, "laptop", name, content.length);
		assertThat(put(url.signedUrl(), content)).isEqualTo(201);
		Upload upload = portalUpload(cloud, uploaded(url, userName, path, name, content.length), new ArrayList<>());
		assertThat(upload.status()).isEqualTo(200);
		return upload.syncRevisionId();
	}

	// ---- tests

	@Test
	void s1UploadUrlTakesTheFileAndReadsItBack() throws Exception {
		Cloud cloud = cloud(801, "Sync_SAS.801");
		String token = token(801, user(801, cloud.getCloudName(), "alice", 5, 0));
		byte[] content = "quarterly numbers".getBytes(StandardCharsets.UTF_8);

		UploadUrl url = uploadUrl(cloud, token, "laptop", "report.txt", content.length);

		assertThat(url.odItemId()).isEqualTo(MD5Generator.generateMD5OfString(url.deviceUUID() + "report.txt"));
		assertThat(URLDecoder.decode(url.signedUrl(), StandardCharsets.UTF_8)).startsWith(
				BLOB_ENDPOINT + "/sync-sas-801/" + url.deviceUUID() + "/" + url.batchId() + "/"
						+ url.odItemId() + "?");
		assertThat(put(url.signedUrl(), content)).isEqualTo(201);
		assertThat(get(url.signedUrl()).body()).isEqualTo(content);
	}

	@Test
	void s2PortalUploadRecordsTheFileAndKeepsThePolicysVersions() throws Exception {
		Cloud cloud = cloud(802, "sas802");
		String token = token(802, user(802, "sas802", "bob", 5, 1));
		byte[] first = "version one".getBytes(StandardCharsets.UTF_8);
		UploadUrl url = uploadUrl(cloud, token, "laptop", "plan.txt", first.length);
		assertThat(put(url.signedUrl(), first)).isEqualTo(201);

		Upload upload = portalUpload(cloud, uploaded(url, "bob", "docs", "plan.txt", first.length), new ArrayList<>());

		assertThat(upload.status()).isEqualTo(200);
		User bob = userDao.getUserByName(802, "bob");
		BackUpImage image = resourceSyncService.getSyncFileForId(802, upload.syncRevisionId(), bob, null);
		assertThat(image.getStatus()).isEqualTo("ADDED");
		assertThat(image.getfSPath()).isEqualTo(url.deviceUUID() + "/" + url.batchId() + "/" + url.odItemId());
		FileInfo fileInfo = mongoTemplate.findById(image.getId(), FileInfo.class, "fileInfo");
		assertThat(fileInfo.getFilePath()).isEqualTo("docs");
		assertThat(fileInfo.getSize()).isEqualTo(first.length);
		assertThat(bob.getUserSyncOverView().getStorageUtilized()).isEqualTo(1);
		SyncOverView overview = fileRevisionDao.getSyncOverview(802);
		assertThat(overview.getTotalSizeUploaded()).isEqualTo(1);
		assertThat(overview.getTotalSizeDownloaded()).isZero();
		assertThat(auditHistoryService.getAllAuditHistory(802, "sas802", 0, 10, "bob", "PORTAL",
				new AuditHistoryResponse())).extracting(AuditHistoryElement::getActionOnObject)
				.containsExactly("docs/plan.txt");

		// the same path again: a new version; the policy keeps one, so the old record and blob go
		UploadUrl second = uploadUrl(cloud, token, "laptop", "plan.txt", 11);
		assertThat(put(second.signedUrl(), "version two".getBytes(StandardCharsets.UTF_8))).isEqualTo(201);
		List<String> removed = new ArrayList<>();
		assertThat(portalUpload(cloud, uploaded(second, "bob", "docs", "plan.txt", 11), removed).status())
				.isEqualTo(200);

		assertThat(removed).containsExactly(image.getfSPath());
		assertThat(get(url.signedUrl()).statusCode()).isEqualTo(404);
		assertThat(get(second.signedUrl()).statusCode()).isEqualTo(200);
		List<BackUpImage> versions = syncBackUpImageDAO.getVersions(802, "sas802", "bob", "plan.txt", "docs", bob,
				null);
		assertThat(versions).extracting(BackUpImage::getStatus).containsExactly("MODIFIED");
		assertThat(fileRevisionDao.getSyncOverview(802).getTotalSizeUploaded()).isEqualTo(2);
		assertThat(userDao.getUserByName(802, "bob").getUserSyncOverView().getStorageUtilized()).isEqualTo(1);
	}

	@Test
	void s2RefusesAnInfectedFileAndRemovesItsBlobAndAFileOverTheUsersLimit() throws Exception {
		Cloud cloud = cloud(803, "sas803");
		String token = token(803, user(803, "sas803", "carol", 1, 0));
		byte[] eicar = EICAR.getBytes(StandardCharsets.US_ASCII);
		UploadUrl url = uploadUrl(cloud, token, "laptop", "eicar.com", eicar.length);
		assertThat(put(url.signedUrl(), eicar)).isEqualTo(201);

		assertThat(portalUpload(cloud, uploaded(url, "carol", "downloads", "eicar.com", eicar.length),
				new ArrayList<>()).status()).isEqualTo(451);

		assertThat(get(url.signedUrl()).statusCode()).isEqualTo(404);
		assertThat(syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(803, "carol", "sas803", "downloads",
				"eicar.com", null, null)).isNull();
		List<AuditHistoryElement> failed = auditHistoryService.getAuditHistoryForSyncFailedFiles(803, "sas803", 0,
				10, "carol", "PORTAL", new AuditHistoryResponse());
		assertThat(failed).extracting(AuditHistoryElement::getActionOnObject).containsExactly("downloads/eicar.com");
		assertThat(fileRevisionDao.getSyncOverview(803)).isNull();

		// the policy allows 1 GB: a file that would pass it is refused before any scan (449)
		BluKryptElement big = uploaded(url, "carol", "images", "disk.img", 1025L * 1024 * 1024);
		assertThat(portalUpload(cloud, big, new ArrayList<>()).status()).isEqualTo(449);
	}

	@Test
	void s3DownloadUrlServesTheUploadedBytesReadOnlyAndOnlyToTheOwner() throws Exception {
		Cloud cloud = cloud(804, "sas804");
		User dave = user(804, "sas804", "dave", 5, 0);
		String token = token(804, dave);
		user(804, "sas804", "erin", 5, 0);
		byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
		String revisionId = putAndRegister(cloud, token, "dave", "team/notes", "minutes.txt", content);

		// SyncDownloadController.downloadFileForPortal, normal mode
		assertThat(authorizationService.getTokenDetailsForToken(804, "sas804", token).getUser().getUserName())
				.isEqualTo("dave");
		User user = userDao.getUserInfoByName(804, "dave");
		BackUpImage image = resourceSyncService.getSyncFileForId(804, revisionId, user, null);
		String url = syncDownloadService.getsignedurl(licenseService.validateLicense("sas804").getCloud(), image);
		resourceSyncService.saveSyncOverview(804, 0, (long) Math.ceil(image.getSize()), 0, 1);

		HttpResponse<byte[]> download = get(url);
		assertThat(download.body()).isEqualTo(content);
		assertThat(download.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"minutes.txt\"");
		assertThat(put(url, "overwritten".getBytes(StandardCharsets.UTF_8))).isEqualTo(403);
		SyncOverView overview = fileRevisionDao.getSyncOverview(804);
		assertThat(overview.getTotalSizeUploaded()).isEqualTo(1);
		assertThat(overview.getTotalSizeDownloaded()).isEqualTo(1);
		assertThat(overview.getTotalFilesDownloaded()).isEqualTo(1);
		// another user's id finds nothing (404)
		assertThat(resourceSyncService.getSyncFileForId(804, revisionId,
				userDao.getUserInfoByName(804, "erin"), null)).isNull();
	}

	@Test
	void s3ShareModeFindsTheLinkByItsKeysAndChecksTheOneTimePassword() throws Exception {
		Cloud cloud = cloud(805, "sas805");
		String token = token(805, user(805, "sas805", "frank", 5, 0));
		byte[] content = "shared budget".getBytes(StandardCharsets.UTF_8);
		String revisionId = putAndRegister(cloud, token, "frank", "finance", "budget.xls", content);
		SharedFileImage link = new SharedFileImage();
		link.setCloudName("sas805");
		link.setUserName("frank");
		link.setDevicePath("finance");
		link.setFileName("budget.xls");
		link.setKey12("k12");
		link.setKey14("k14");
		link.setKey18("k18");
		link.setKey20("k20");
		link.setPasswordHash("hash");
		mongoTemplate.save(link, "sharedFileImage");
		OTPValidation otp = new OTPValidation();
		otp.setUniqueId("frank@example.com");
		otp.setToken("424242");
		otp.setModifiedTime(System.currentTimeMillis());
		mongoTemplate.save(otp, "otpValidation_805");

		// share mode: the link's keys (of this cloud only) and its password instead of a token
		SharedFileImage found = sharedFileImageDao.getSharedFileImage("sas805", "k12", "k14", "k18", "k20");
		assertThat(found.getPasswordHash()).isEqualTo("hash");
		assertThat(sharedFileImageDao.getSharedFileImage("sas801", "k12", "k14", "k18", "k20")).isNull();
		assertThat(sharedFileImageDao.getSharedFileImage("sas805", "k12", "k14", "k18", "other")).isNull();
		// the OTP is looked up by the e-mail of the user named in userId
		String uniqueId = userDao.getUserInfoByName(805, "frank").getEmailId();
		OTPValidation issued = authorizationService.getOTPForUniqueId(805, uniqueId);
		assertThat(issued.getToken()).isEqualTo("424242");
		assertThat(issued.getModifiedTime() + 5 * 60 * 1000).isGreaterThan(System.currentTimeMillis());
		assertThat(authorizationService.getOTPForUniqueId(805, "nobody@example.com")).isNull();

		User user = userDao.getUserInfoByName(805, "frank");
		BackUpImage image = resourceSyncService.getSyncFileForId(805, revisionId, user, null);
		String url = syncDownloadService.getsignedurl(cloud, image);
		assertThat(get(url).body()).isEqualTo(content);
		SharedFileImageHistory history = new SharedFileImageHistory();
		history.setCloudName("sas805");
		history.setDevicePath(image.getDevicePath());
		history.setFileName(image.getFileName());
		history.setAccessType("Downloaded file ");
		history.setAccessTimeStamp(System.currentTimeMillis());
		sharedFileImageDao.saveShareAH(history);
		assertThat(mongoTemplate.findAll(SharedFileImageHistory.class, "sharedFileImageHistory"))
				.anyMatch(h -> "sas805".equals(h.getCloudName()) && "budget.xls".equals(h.getFileName()));
	}
}
