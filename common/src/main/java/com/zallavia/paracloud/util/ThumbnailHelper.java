package com.zallavia.paracloud.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.zallavia.paracloud.constant.CloudConfigRegistry;

/**
 * Writes PNG thumbnails of stored images with the JDK's ImageIO. A thumbnail is kept at its
 * relative path under the cloud's thumbnail folder and fits in 200 by 200 pixels. Files that are
 * not images, or that ImageIO cannot read, get none.
 */
public final class ThumbnailHelper {

	private static final Logger logger = LogManager.getLogger(ThumbnailHelper.class);

	private static final int MAX_SIZE = 200;

	private ThumbnailHelper() {
	}

	/** Makes the thumbnail of the file at sourcePath. */
	public static void createThumbnails(String cloudName, String sourcePath, String thumbnailRelativePath,
			String extension) {
		createThumbnails(cloudName, thumbnailRelativePath, new File(sourcePath), extension);
	}

	/** Makes the thumbnail of the source file. Failures are logged, not thrown. */
	public static void createThumbnails(String cloudName, String thumbnailRelativePath, File source,
			String extension) {
		if (!FileTypeHelper.isImageFile(extension)) {
			return;
		}
		File target = new File(CloudConfigRegistry.getDefaultConfig()
				.getPropertyFileValueZallaviaThumbnailsBasePath(cloudName) + thumbnailRelativePath);
		try {
			BufferedImage image = ImageIO.read(source);
			if (image == null) {
				logger.debug("No image reader for " + source);
				return;
			}
			File parent = target.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				logger.error("Thumbnail folder not created: " + parent);
				return;
			}
			ImageIO.write(scale(image), "png", target);
		} catch (IOException e) {
			logger.error("Thumbnail of " + source + " not created: " + e.getMessage());
		}
	}

	private static BufferedImage scale(BufferedImage image) {
		double factor = Math.min(1.0, Math.min((double) MAX_SIZE / image.getWidth(),
				(double) MAX_SIZE / image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
		int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
		BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = thumbnail.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, null);
		} finally {
			graphics.dispose();
		}
		return thumbnail;
	}
}
