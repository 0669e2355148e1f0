package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.MiniCloud;

/**
 * The mini clouds (shared folders under "ZallaVia") of a cloud, in its "miniCloud" collection. Names
 * are matched without regard to case, as the callers match paths against them.
 */
@Repository
public class MiniCloudDao extends BaseDao {

	private static final String MINI_CLOUD = "miniCloud";

	/** The mini cloud of the name, or null. */
	public MiniCloud getMiniCloudByName(int cloudId, String cloudName, String miniCloudName) {
		return mongoTemplate.findOne(new Query(named(miniCloudName)), MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/** Every mini cloud of the name. */
	public List<MiniCloud> getMiniCloudByName(int cloudId, String miniCloudName) {
		return mongoTemplate.find(new Query(named(miniCloudName)), MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/** The mini cloud with the id, or null. */
	public MiniCloud getMiniCloudByID(int cloudId, String cloudName, ObjectId id) {
		return mongoTemplate.findById(id, MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/** All the cloud's mini clouds. */
	public List<MiniCloud> getAllMiniCloud(int cloudId, String cloudName) {
		return mongoTemplate.findAll(MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/** Removes the mini cloud. */
	public void deleteMiniCloud(int cloudId, String cloudName, MiniCloud miniCloud) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(miniCloud.getId())), MiniCloud.class,
				collection(cloudId, MINI_CLOUD));
	}

	/** Saves the mini cloud; a new one gets its id set. */
	public void saveMiniCloud(int cloudId, String cloudName, MiniCloud miniCloud) {
		mongoTemplate.save(miniCloud, collection(cloudId, MINI_CLOUD));
	}

	private static Criteria named(String miniCloudName) {
		if (miniCloudName == null) {
			return Criteria.where("miniCloudName").is(null);
		}
		return Criteria.where("miniCloudName").regex("^" + Pattern.quote(miniCloudName) + "$", "i");
	}
}
