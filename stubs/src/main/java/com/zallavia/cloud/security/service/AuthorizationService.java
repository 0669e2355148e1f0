package com.zallavia.cloud.security.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.OTPValidation;

/**
 * STAND-IN for the sign-in service. A token is valid when an AuthorizationTokens record of the
 * cloud ("authorizationTokens_<cloudId>") holds it; one-time passwords are the OTPValidation
 * records of the cloud ("otpValidation_<cloudId>"), found by uniqueId (the user's e-mail or name).
 * The sign-in service writes these records; runs and tests store them directly.
 */
@Service
public class AuthorizationService {

	/** validateToken: the token is valid. */
	private static final int TOKEN_VALID = 0;
	/** validateToken: no record holds the token. */
	private static final int TOKEN_UNAUTHORIZED = 1;

	@Autowired
	private MongoTemplate mongoTemplate;

	/** 0 when a record of the cloud holds the token, else 1 (unauthorized). */
	public int validateToken(int cloudId, String cloudName, String token) {
		return getTokenDetailsForToken(cloudId, cloudName, token) != null ? TOKEN_VALID : TOKEN_UNAUTHORIZED;
	}

	/** The cloud's record holding the token (with its user), or null for an unknown or empty token. */
	public AuthorizationTokens getTokenDetailsForToken(int cloudId, String cloudName, String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		return mongoTemplate.findOne(new Query(Criteria.where("token").is(token)), AuthorizationTokens.class,
				"authorizationTokens_" + cloudId);
	}

	/** The newest one-time password issued to the user (e-mail or user name), or null. */
	public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId) {
		if (uniqueId == null) {
			return null;
		}
		Query query = new Query(Criteria.where("uniqueId").is(uniqueId))
				.with(Sort.by(Sort.Direction.DESC, "modifiedTime"));
		return mongoTemplate.findOne(query, OTPValidation.class, "otpValidation_" + cloudId);
	}
}
