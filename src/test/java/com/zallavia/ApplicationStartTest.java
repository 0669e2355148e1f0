/*
 * Boots the whole application on the random port the base class sets up and checks, over a real
 * HTTP request, that one mapped endpoint answers 200 with a JSON object.
 */
package com.zallavia;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

class ApplicationStartTest extends IntegrationTestBase {

	@Autowired
	private TestRestTemplate rest;

	/** AuditHistoryController's share-element sample checks no licence: the started program answers it in JSON. */
	@Test
	void startsAndAnswersAMappedEndpointOverHttp() {
		// TestRestTemplate resolves this relative path against the local port the server started
		// on.
		ResponseEntity<String> answer = rest.getForEntity("/cloud/acme/122", String.class);
		assertThat(answer.getStatusCode().value()).isEqualTo(200);
		assertThat(answer.getHeaders().getContentType().toString()).contains("json");
		// Only the surrounding braces are checked, so any JSON object body passes.
		assertThat(answer.getBody()).startsWith("{").endsWith("}");
	}
}
