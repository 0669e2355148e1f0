package com.zallavia.sync.sas;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.sync.service.SyncDownloadService;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.User;

/**
 * The sync jobs through Azure Blob SAS URLs (upload URL, portal upload, portal download),
 * against Azurite and the MongoDB stand-in. The licence refuses over HTTP, so each job is tested
 * through the program's classes its controller calls behind the check; what only the controllers
 * do (the ids they derive, the antivirus and versioning steps of the upload) is not reached.
 */
class SyncSasJobsTest extends IntegrationTestBase {

	private static final String SYNCUPLOAD = ContainerNames.TYPE.SYNCUPLOAD.getProductType();

	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	@Autowired
	private ResourceSyncService resourceSyncService;
	@Autowired
	private SyncDownloadService syncDownloadService;
	@Autowired
	private UserDao userDao;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	private SharedFileImageDao sharedFileImageDao;

	private final HttpClient http = HttpClient.newHttpClient();

	// ---- seeding (the licence server's record has no writer in the program)

	private Cloud cloud(int cloudId, String cloudName) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName);
		mongoTemplate.save(cloud, "cloud");
		return cloud;
	}

	private User user(Cloud cloud, String userName) {
		User user = new User();
		user.setUserName(userName);
		userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
		return user;
	}

	/** A sync record of the user's file at the path, its content in the blob at fSPath. */
	private BackUpImage record(Cloud cloud, String userName, String path, String name, String status, String fSPath) {
		BackUpImage image = new BackUpImage();
		image.setUserName(userName);
		image.setDevicePath(path);
		image.setFileName(name);
		image.setStatus(status);
		image.setPresent(true);
		image.setfSPath(fSPath);
		syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), image, null, null);
		return image;
	}

	/** The upload URL of a new blob, with the client's PUT of the content through it. */
	private String uploaded(Cloud cloud, String path, String name, String content) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		String url = blobStorageHelper.uploadreportsToBlob(cloud, name, SYNCUPLOAD, path, true, bytes.length);
		assertThat(put(url, bytes)).isEqualTo(201);
		return url;
	}

	private int put(String url, byte[] body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("x-ms-blob-type", "BlockBlob")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	private HttpResponse<String> get(String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	// ---- tests

	/** Upload URL: BlobStorageHelper.uploadreportsToBlob, as GenerateSASurlController calls it. */
	@Test
	void uploadUrlNamesTheBlobInTheCloudsContainerAndTakesTheFile() throws Exception {
		Cloud cloud = cloud(801, "Sync_SAS.801");

		String url = uploaded(cloud, "device/batch", "item", "quarterly numbers");

		assertThat(URLDecoder.decode(url, StandardCharsets.UTF_8))
				.startsWith(BLOB_ENDPOINT + "/sync-sas-801/device/batch/item?");
		assertThat(get(url).body()).isEqualTo("quarterly numbers");
	}

	/**
	 * Portal upload: SyncUploadController removes the blob of an infected upload, and those of versions over the
	 * policy, by the path the upload URL named it with (BlobStorageHelper.removeFromBlob); it counts a path's
	 * live versions (SyncBackUpImageDAO.getCountOfVersionsForFile) to decide which versions go.
	 */
	@Test
	void removesAnUploadedBlobByItsPathAndCountsOnlyTheLiveVersions() throws Exception {
		Cloud cloud = cloud(802, "sas802");
		String infected = uploaded(cloud, "device/batch-1", "item", "infected");
		String kept = uploaded(cloud, "device/batch-2", "item", "clean");

		blobStorageHelper.removeFromBlob(cloud, "device/batch-1/item", cloud.getCloudName(), SYNCUPLOAD);

		assertThat(get(infected).statusCode()).isEqualTo(404);
		assertThat(get(kept).body()).isEqualTo("clean");

		User bob = user(cloud, "bob");
		for (String status : new String[] { "ADDED", "MODIFIED", "DELETED", "RESTORED" }) {
			record(cloud, "bob", "docs", "plan.txt", status, null);
		}
		record(cloud, "carol", "docs", "plan.txt", "ADDED", null);
		BackUpImage upload = new BackUpImage();
		upload.setDevicePath("docs");
		upload.setFileName("plan.txt");
		assertThat(syncBackUpImageDAO.getCountOfVersionsForFile(802, upload, bob, null)).isEqualTo(2);
	}

	/**
	 * Portal download: SyncDownloadController finds the record by id for its owner only
	 * (ResourceSyncService.getSyncFileForId), or in share mode the link by its four keys in the
	 * cloud (SharedFileImageDao), then hands out a read-only download URL (SyncDownloadService).
	 */
	@Test
	void downloadUrlServesTheRecordsBytesReadOnlyToItsOwnerOrByTheShareLinksKeys() throws Exception {
		Cloud cloud = cloud(804, "sas804");
		User dave = user(cloud, "dave");
		User erin = user(cloud, "erin");
		uploaded(cloud, "device/batch", "item", "minutes of the meeting");
		String id = record(cloud, "dave", "team/notes", "minutes.txt", "ADDED", "device/batch/item").getId()
				.toHexString();

		assertThat(resourceSyncService.getSyncFileForId(804, id, erin, null)).isNull();
		assertThat(resourceSyncService.getSyncFileForId(804, new ObjectId().toHexString(), dave, null)).isNull();
		BackUpImage image = resourceSyncService.getSyncFileForId(804, id, dave, null);
		String url = syncDownloadService.getsignedurl(cloud, image);

		HttpResponse<String> download = get(url);
		assertThat(download.body()).isEqualTo("minutes of the meeting");
		assertThat(download.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=\"minutes.txt\"");
		assertThat(put(url, "overwritten".getBytes(StandardCharsets.UTF_8))).isEqualTo(403);

		// share mode: the link of this cloud with all four keys, in place of a token
		SharedFileImage link = new SharedFileImage();
		link.setCloudName("sas804");
		link.setKey12("k12");
		link.setKey14("k14");
		link.setKey18("k18");
		link.setKey20("k20");
		mongoTemplate.save(link, "sharedFileImage");
		assertThat(sharedFileImageDao.getSharedFileImage("sas804", "k12", "k14", "k18", "k20")).isNotNull();
		assertThat(sharedFileImageDao.getSharedFileImage("sas801", "k12", "k14", "k18", "k20")).isNull();
		assertThat(sharedFileImageDao.getSharedFileImage("sas804", "k12", "k14", "k18", "other")).isNull();
	}
}
