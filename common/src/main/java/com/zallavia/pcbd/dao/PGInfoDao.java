package com.zallavia.pcbd.dao;

import org.bson.Document;
import org.springframework.stereotype.Repository;

import com.zallavia.paracloud.element.PGInfoElement;

/**
 * The backup information clients report per table: each report is stored as it came, with the
 * name of its table.
 */
@Repository
public class PGInfoDao extends BaseDao {

	public void savePGInfo(int cloudId, String tableName, PGInfoElement pgInfoElement) {
		Document info = new Document(pgInfoElement.getProperties());
		info.put("tableName", tableName);
		mongoTemplate.insert(info, collection(cloudId, "pgInfo"));
	}
}
