/*
 * Drives the media upload, validation, registration, listing, rename, delete and WebDAV jobs
 * through MediaService and MediaUploadService, checking both the stored record and the files on
 * disk. Helpers build a Cloud, a Device and MediaElement descriptions like those a phone sends,
 * and each test uses its own cloud id, so its folders sit under their own name below DATA_DIR.
 * today() finds a stored file by joining the cloud folder, a kind (media, thumbnails or upload),
 * the media type and the subpath PathGenerator gives for media files. code() checks failures by
 * returning the response code of the ParacloudMediaException a call throws.
 */
package com.zallavia.media;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.IntegrationTestBase;
import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.paracloud.element.MediaListElement;
import com.zallavia.paracloud.element.MediaValidationElement;
import com.zallavia.paracloud.element.response.MediaListResponseElement;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MediaImage;
import com.zallavia.pmm.delegate.MediaUploadService;
import com.zallavia.pmm.exception.ParacloudMediaException;
import com.zallavia.pmm.service.MediaService;

/**
 * The media drive jobs (M1-M9), through the services MediaController calls behind its licence
 * check, on the MongoDB stand-in and the media folders under the mount point.
 */
class MediaDriveJobsTest extends IntegrationTestBase {

	/**
	 * This is 2^30 = 1,073,741,824 bytes of allowed space, far above any image built here, so
	 * uploads that use it pass the space check that the 507 case in the refusal test trips.
	 */
	private static final long PLENTY = 1L << 30;

	@Autowired
	private MediaService mediaService;
	@Autowired
	private MediaUploadService mediaUploadService;

	/**
	 * The name is "media" plus the id, so 400 gives "media400". This name is the folder below
	 * mount and temp, so tests with different ids get different folders.
	 */
	private static Cloud cloud(int cloudId) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName("media" + cloudId);
		return cloud;
	}

	/**
	 * The UUID comes from the cloud id, so 400 gives "dev-400". The user "alice" and the name
	 * "phone" are what the tests expect to find on stored records. Because the temp path depends
	 * only on the cloud, a Device built again for the same cloud points at the same temp folder,
	 * and the first test relies on that.
	 */
	private static Device device(Cloud cloud, String osType) {
		Device device = new Device();
		device.setDeviceUUID("dev-" + cloud.getCloudId());
		device.setDeviceName("phone");
		device.setUserName("alice");
		device.setOsType(osType);
		device.setDeviceTempPath(DATA_DIR.resolve("temp/" + cloud.getCloudName()).toString());
		return device;
	}

	/**
	 * For example, cloud 400 and kind "media" give DATA_DIR/mount/media400/media.
	 */
	private static Path folder(Cloud cloud, String kind) {
		return DATA_DIR.resolve("mount").resolve(cloud.getCloudName()).resolve(kind);
	}

	/**
	 * Builds the full path, for example mount/media400/thumbnails/picture/<subpath>/sunset.png.
	 * Thumbnails use the same layout as media, with only the kind changed.
	 */
	private static Path today(Cloud cloud, String kind, String mediaType, String name) {
		return folder(cloud, kind).resolve(mediaType).resolve(PathGenerator.getFsPathForMediaFiles()).resolve(name);
	}

	/**
	 * Draws a solid 300x150 image. The 2:1 shape lets the first test check that a 200-wide
	 * thumbnail is 100 high, and each colour gives different bytes and so a different MD5.
	 */
	private static byte[] png(Color color) throws IOException {
		BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 300, 150);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The extension is the text after the last dot, so "sunset.png" gives "png". Size is the byte
	 * count as text. The checksum is passed in separately so tests can send one that does not
	 * match, and mediaType may be null for the registration path.
	 */
	private static MediaElement element(String name, byte[] bytes, String md5, String mediaType) {
		MediaElement element = new MediaElement();
		element.setFileName(name);
		element.setFileCompletePath("/sdcard/DCIM/" + name);
		element.setExtension(name.substring(name.lastIndexOf('.') + 1));
		element.setMd5checksum(md5);
		element.setSize(String.valueOf(bytes.length));
		element.setLastModifiedTimestamp(1000L);
		element.setMediaType(mediaType);
		return element;
	}

	/** Uploads as MediaController.uploadMediaFile does (media type argument 0). */
	private void upload(Cloud cloud, Device device, String name, byte[] bytes, String md5, String mediaType,
			long allowed) {
		// Each call wraps the bytes in a new stream. allowed is compared against the file size: in
		// the refusal test, one byte less than the length gives 507.
		mediaUploadService.uploadFileAsMedia(cloud.getCloudId(), cloud.getCloudName(), cloud,
				new ByteArrayInputStream(bytes), element(name, bytes, md5, mediaType), 0, allowed, device);
	}

	/**
	 * The plain case: an Android device, the true MD5, type picture and PLENTY of space.
	 */
	private void upload(Cloud cloud, String name, byte[] bytes) {
		upload(cloud, device(cloud, "Android"), name, bytes, DigestUtils.md5Hex(bytes), "picture", PLENTY);
	}

	/**
	 * The tests treat a null result as "no record under this name".
	 */
	private MediaImage record(Cloud cloud, String name) {
		return mediaService.readFromMediaTable(cloud.getCloudId(), cloud.getCloudName(), name);
	}

	/**
	 * A call that returns normally fails the test here, so a missing refusal cannot pass. Other
	 * exception types are not caught and propagate.
	 */
	private static int code(Runnable call) {
		try {
			call.run();
		} catch (ParacloudMediaException e) {
			return e.getResponseCode();
		}
		throw new AssertionError("no ParacloudMediaException");
	}

	@Test
	void uploadStoresRecordFileAndThumbnail() throws IOException {
		Cloud cloud = cloud(400);
		byte[] bytes = png(Color.RED);
		upload(cloud, "sunset.png", bytes);

		MediaImage image = record(cloud, "sunset.png");
		assertThat(image.getMd5Checksum()).isEqualTo(DigestUtils.md5Hex(bytes));
		assertThat(image.getMediaType()).isEqualTo("picture");
		assertThat(image.getExtension()).isEqualTo("png");
		assertThat(image.getFileSystemPath()).isEqualTo(PathGenerator.getFsPathForMediaFiles());
		assertThat(image.getUserName()).isEqualTo("alice");
		assertThat(image.getDevice().getDeviceName()).isEqualTo("phone");
		assertThat(Files.readAllBytes(today(cloud, "media", "picture", "sunset.png"))).isEqualTo(bytes);
		// After a successful upload, the device's temp media folder holds no leftover copy.
		assertThat(new File(device(cloud, "Android").getDeviceTempPath(), "media").list()).isEmpty();
		BufferedImage thumbnail = ImageIO.read(today(cloud, "thumbnails", "picture", "sunset.png").toFile());
		// The 300x150 source is scaled to 200 wide, and keeping the 2:1 ratio gives 100 high.
		assertThat(thumbnail.getWidth()).isEqualTo(200);
		assertThat(thumbnail.getHeight()).isEqualTo(100);
	}

	@Test
	void reuploadSkipsUnchangedContentAndNumbersChangedContent() throws IOException {
		Cloud cloud = cloud(401);
		byte[] first = png(Color.RED);
		byte[] second = png(Color.GREEN);
		byte[] third = png(Color.BLUE);
		upload(cloud, "cat.png", first);
		// Sending the same bytes under the same name again must not create a numbered copy.
		upload(cloud, "cat.png", first);
		assertThat(record(cloud, "cat(1).png")).isNull();

		// Changed content under a taken name gets the next free suffix, so GREEN becomes
		// cat(1).png and BLUE becomes cat(2).png. The original record keeps the RED checksum.
		upload(cloud, "cat.png", second);
		upload(cloud, "cat.png", third);
		assertThat(record(cloud, "cat(1).png").getMd5Checksum()).isEqualTo(DigestUtils.md5Hex(second));
		assertThat(record(cloud, "cat(2).png").getMd5Checksum()).isEqualTo(DigestUtils.md5Hex(third));
		assertThat(record(cloud, "cat.png").getMd5Checksum()).isEqualTo(DigestUtils.md5Hex(first));
		assertThat(Files.readAllBytes(today(cloud, "media", "picture", "cat(1).png"))).isEqualTo(second);
		assertThat(Files.readAllBytes(today(cloud, "media", "picture", "cat(2).png"))).isEqualTo(third);
		assertThat(today(cloud, "thumbnails", "picture", "cat(2).png")).exists();
	}

	@Test
	void uploadRefusesBadChecksumMissingSpaceAndFolders() throws IOException {
		Cloud cloud = cloud(402);
		Device device = device(cloud, "Android");
		byte[] bytes = png(Color.RED);

		// The declared MD5 is that of the text "other", so it does not match the bytes and the
		// upload is refused with 500.
		assertThat(code(() -> upload(cloud, device, "bad.png", bytes, DigestUtils.md5Hex("other"), "picture",
				PLENTY))).isEqualTo(500);
		// Allowing one byte fewer than the file needs gives 507.
		assertThat(code(() -> upload(cloud, device, "big.png", bytes, DigestUtils.md5Hex(bytes), "picture",
				bytes.length - 1))).isEqualTo(507);
		MediaElement folder = element("album.png", bytes, DigestUtils.md5Hex(bytes), "picture");
		folder.setFolder(true);
		// A folder element is refused with 400 before the null stream is ever read.
		assertThat(code(() -> mediaUploadService.uploadFileAsMedia(cloud.getCloudId(), cloud.getCloudName(), cloud,
				null, folder, 0, PLENTY, device))).isEqualTo(400);

		assertThat(record(cloud, "bad.png")).isNull();
		assertThat(record(cloud, "big.png")).isNull();
		// None of the refusals leaves a record or a temp copy, and the cloud's media folder is
		// never created.
		assertThat(new File(device.getDeviceTempPath(), "media/bad.png")).doesNotExist();
		assertThat(folder(cloud, "media")).doesNotExist();
	}

	@Test
	void validateListNamesOnlyFilesStoredWithTheSameChecksum() throws IOException {
		Cloud cloud = cloud(403);
		byte[] red = png(Color.RED);
		byte[] blue = png(Color.BLUE);
		upload(cloud, "red.png", red);
		upload(cloud, "blue.png", blue);

		MediaListElement list = new MediaListElement();
		// blue.png is described with red's checksum, so it differs from its stored file. new.png
		// has no record, so only red.png matches both name and checksum.
		list.setMediaFileElementList(List.of(element("red.png", red, DigestUtils.md5Hex(red), "picture"),
				element("blue.png", red, DigestUtils.md5Hex(red), "picture"),
				element("new.png", blue, DigestUtils.md5Hex(blue), "picture")));
		MediaValidationElement body = new MediaValidationElement();
		body.setFilesToAddList(list);
		Device device = device(cloud, "Windows 10");
		MediaListResponseElement answer = mediaService.validateMediaFiles(cloud.getCloudId(), cloud.getCloudName(),
				device.getDeviceUUID(), body, false, device);

		assertThat(answer.getFilesNotToAddList().getMediaFileElementList()).extracting(MediaElement::getFileName)
				.containsExactly("red.png");
		// Validating for a device with no OS type is refused with 500.
		device.setOsType(null);
		assertThat(code(() -> mediaService.validateMediaFiles(cloud.getCloudId(), cloud.getCloudName(), "x", body,
				false, device))).isEqualTo(500);
	}

	@Test
	void registerFromDefaultUploadFolderTakesTypeFromExtension() throws IOException {
		Cloud cloud = cloud(404);
		byte[] bytes = png(Color.RED);
		// Registration picks files up from the cloud's upload folder instead of from a stream.
		Path uploads = Files.createDirectories(folder(cloud, "upload"));
		Files.write(uploads.resolve("portal.png"), bytes);
		Files.write(uploads.resolve("song.wav"), new byte[] { 1, 2, 3 });

		// The media type is null, so it comes from the extension: png gives picture and wav gives
		// music.
		mediaService.uploadMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element("portal.png", bytes, DigestUtils.md5Hex(bytes), null));
		// song.wav is registered even though its declared checksum "md5" does not match its bytes.
		mediaService.uploadMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element("song.wav", bytes, "md5", null));

		// The file is moved out of the upload folder into media, and a thumbnail is made for the
		// picture only.
		assertThat(uploads.resolve("portal.png")).doesNotExist();
		assertThat(Files.readAllBytes(today(cloud, "media", "picture", "portal.png"))).isEqualTo(bytes);
		assertThat(today(cloud, "thumbnails", "picture", "portal.png")).exists();
		assertThat(today(cloud, "media", "music", "song.wav")).exists();
		MediaImage image = record(cloud, "portal.png");
		assertThat(image.getMediaType()).isEqualTo("picture");
		assertThat(image.getExtension()).isEqualTo("png");
		// A file registered this way has no device on its record.
		assertThat(image.getDevice()).isNull();
		assertThat(record(cloud, "song.wav").getMediaType()).isEqualTo("music");
	}

	@Test
	void recordsWithoutDeviceAreDescribedListedAndValidated() throws IOException {
		Cloud cloud = cloud(405);
		byte[] bytes = png(Color.RED);
		Files.write(Files.createDirectories(folder(cloud, "upload")).resolve("portal.png"), bytes);
		mediaService.uploadMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element("portal.png", bytes, DigestUtils.md5Hex(bytes), null));

		// With no device on the record, the owner device is null, yet the file is still described,
		// listed and found as already stored.
		assertThat(mediaService.getElementForFile(cloud.getCloudId(), cloud.getCloudName(), "portal.png")
				.getFileDeviceOwner()).isNull();
		assertThat(mediaService.getAllMediaImagesBytype(cloud.getCloudId(), cloud.getCloudName(), "picture"))
				.extracting(MediaElement::getFileName).containsExactly("portal.png");
		MediaListElement list = new MediaListElement();
		list.setMediaFileElementList(List.of(element("portal.png", bytes, DigestUtils.md5Hex(bytes), "picture")));
		MediaValidationElement body = new MediaValidationElement();
		body.setFilesToAddList(list);
		assertThat(mediaService.validateMediaFiles(cloud.getCloudId(), cloud.getCloudName(), "x", body, false,
				device(cloud, "Android")).getFilesNotToAddList().getMediaFileElementList()).hasSize(1);
	}

	@Test
	void fileInfoDescribesTheStoredFile() throws IOException {
		Cloud cloud = cloud(406);
		byte[] bytes = png(Color.RED);
		upload(cloud, "info.png", bytes);

		MediaElement info = mediaService.getElementForFile(cloud.getCloudId(), cloud.getCloudName(), "info.png");
		assertThat(info.getMd5checksum()).isEqualTo(DigestUtils.md5Hex(bytes));
		assertThat(info.getFileCompletePath()).isEqualTo("/sdcard/DCIM/info.png");
		// The thumbnail path is the media subpath plus "/" plus the file name. The client data
		// equals the user name.
		assertThat(info.getThumbnailPath()).isEqualTo(PathGenerator.getFsPathForMediaFiles() + "/info.png");
		assertThat(info.getFileUserOwner()).isEqualTo("alice");
		assertThat(info.getFileDeviceOwner()).isEqualTo("phone");
		assertThat(info.getClientData()).isEqualTo("alice");
		assertThat(info.isExists()).isTrue();
	}

	@Test
	void listByMediaTypeGivesOnlyThatType() throws IOException {
		Cloud cloud = cloud(407);
		byte[] bytes = png(Color.RED);
		upload(cloud, "one.png", bytes);
		upload(cloud, device(cloud, "Android"), "clip.mp4", new byte[] { 7 }, DigestUtils.md5Hex(new byte[] { 7 }),
				"video", PLENTY);

		assertThat(mediaService.getAllMediaImagesBytype(cloud.getCloudId(), cloud.getCloudName(), "picture"))
				.extracting(MediaElement::getFileName).containsExactly("one.png");
		assertThat(mediaService.getAllMediaImagesBytype(cloud.getCloudId(), cloud.getCloudName(), "video"))
				.extracting(MediaElement::getFileName).containsExactly("clip.mp4");
		// A type with no uploads gives an empty list.
		assertThat(mediaService.getAllMediaImagesBytype(cloud.getCloudId(), cloud.getCloudName(), "music")).isEmpty();
	}

	@Test
	void renameMovesRecordFileAndThumbnailUnlessTheNameIsTaken() throws IOException {
		Cloud cloud = cloud(408);
		upload(cloud, "old.png", png(Color.RED));
		upload(cloud, "taken.png", png(Color.BLUE));
		MediaElement source = new MediaElement();
		source.setFileName("old.png");

		// The rename also records "bob" as the user on the renamed record.
		mediaService.renameMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud, source, "new.png", "bob");
		assertThat(record(cloud, "old.png")).isNull();
		assertThat(record(cloud, "new.png").getUserName()).isEqualTo("bob");
		assertThat(today(cloud, "media", "picture", "old.png")).doesNotExist();
		assertThat(today(cloud, "media", "picture", "new.png")).exists();
		assertThat(today(cloud, "thumbnails", "picture", "old.png")).doesNotExist();
		assertThat(today(cloud, "thumbnails", "picture", "new.png")).exists();

		source.setFileName("new.png");
		// The target name is held by taken.png, so the rename is refused with 500 and the file
		// keeps its current name.
		assertThat(code(() -> mediaService.renameMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud, source,
				"taken.png", "bob"))).isEqualTo(500);
		assertThat(today(cloud, "media", "picture", "new.png")).exists();
		source.setFileName("missing.png");
		// A source with no record is refused with 400.
		assertThat(code(() -> mediaService.renameMediaFile(cloud.getCloudId(), cloud.getCloudName(), cloud, source,
				"other.png", "bob"))).isEqualTo(400);
	}

	@Test
	void deleteRemovesRecordFileAndThumbnail() throws IOException {
		Cloud cloud = cloud(409);
		upload(cloud, "gone.png", png(Color.RED));
		MediaElement element = new MediaElement();
		element.setFileName("gone.png");

		mediaService.deleteFilePermanently(cloud.getCloudId(), cloud.getCloudName(), cloud, element);
		assertThat(record(cloud, "gone.png")).isNull();
		assertThat(today(cloud, "media", "picture", "gone.png")).doesNotExist();
		assertThat(today(cloud, "thumbnails", "picture", "gone.png")).doesNotExist();
		// Deleting again finds no record and is refused with 400.
		assertThat(code(() -> mediaService.deleteFilePermanently(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element))).isEqualTo(400);
	}

	@Test
	void webDavStatusFollowsTheSwitch() {
		Cloud cloud = cloud(410);
		// A cloud whose switch was never set reports false.
		assertThat(mediaService.getWebDAVStatus(cloud.getCloudId(), cloud.getCloudName())).isFalse();

		// Enabling with a user and password returns 0, and disabling works with null credentials.
		assertThat(mediaService.changeWebDAVStatus(cloud.getCloudId(), cloud.getCloudName(), "admin", "pw", "enable"))
				.isZero();
		assertThat(mediaService.getWebDAVStatus(cloud.getCloudId(), cloud.getCloudName())).isTrue();
		assertThat(mediaService.changeWebDAVStatus(cloud.getCloudId(), cloud.getCloudName(), null, null, "disable"))
				.isZero();
		assertThat(mediaService.getWebDAVStatus(cloud.getCloudId(), cloud.getCloudName())).isFalse();
		// Enabling with a blank user name returns 1.
		assertThat(mediaService.changeWebDAVStatus(cloud.getCloudId(), cloud.getCloudName(), "", "pw", "enable"))
				.isEqualTo(1);
	}
}
