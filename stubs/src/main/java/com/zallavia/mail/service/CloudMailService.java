package com.zallavia.mail.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.domain.Cloud;

/**
 * STAND-IN for the mail server: instead of sending a mail, writes it as one JSON file into the
 * outbox folder (setting mail.outbox.dir): the cloud, the template (the mail's action), the
 * recipients and all the mail's properties. Files are named mail-<millis>-<uuid>.json.
 */
@Service
public class CloudMailService {

	private static final Logger logger = LogManager.getLogger(CloudMailService.class);

	private final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	@Value("${mail.outbox.dir:${zallavia.data.dir}/outbox}")
	private String outboxDir;

	/** Writes the mail for the cloud into the outbox. */
	public void sendMail(Cloud cloud, EmailProps email) {
		Map<String, Object> mail = new LinkedHashMap<>();
		mail.put("cloudName", cloud.getCloudName());
		mail.put("cloudId", cloud.getCloudId());
		mail.put("template", email.getAction());
		mail.put("recipients", email.getRecipents());
		mail.put("properties", email);
		try {
			Path outbox = Paths.get(outboxDir);
			Files.createDirectories(outbox);
			Path file = outbox.resolve("mail-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
			mapper.writeValue(file.toFile(), mail);
			logger.debug("Mail {} for cloud {} written to {}", email.getAction(), cloud.getCloudName(), file);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not write the mail into the outbox " + outboxDir, e);
		}
	}
}
