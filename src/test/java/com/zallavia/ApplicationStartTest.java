package com.zallavia;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.ResponseEntity;

class ApplicationStartTest extends IntegrationTestBase {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Test
	void startsAndAnswersOverHttpWithTheDatabaseReachable() {
		ResponseEntity<String> answer = rest.getForEntity("/no-such-page", String.class);
		assertThat(answer.getStatusCode().value()).isEqualTo(404);
		assertThat(mongoTemplate.getDb().getName()).isEqualTo("zallavia");
		mongoTemplate.getDb().createCollection("startcheck");
		assertThat(mongoTemplate.collectionExists("startcheck")).isTrue();
	}
}
