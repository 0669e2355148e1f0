package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeletedUser;

/**
 * The records of removed users, kept as they were when removed.
 */
@Repository
public class DeletedUserDao extends BaseDao {

	/** Saves by id (the removed user's), so a later save for the same user rewrites it. */
	public void saveDeletedUser(int cloudId, String cloudName, DeletedUser deletedUser) {
		mongoTemplate.save(deletedUser, collection(cloudId, "deletedUser"));
	}
}
