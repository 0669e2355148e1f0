package com.zallavia.bluvault.udc.service;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

import jakarta.servlet.http.HttpServletResponse;

/**
 * The mini clouds of a cloud (shared folders under "ZallaVia", each with an owner) and who may use
 * them. A user may use a mini cloud when an access mapping (UserCloudAccessControl) links the two;
 * the owner always holds one. Also writes the list of mini clouds as an Excel (.xls) sheet.
 */
@Service
public class MiniCloudAccessControlService {

	private static final String EXCEL_CONTENT_TYPE = "application/vnd.ms-excel";
	private static final String EXCEL_SHEET_NAME = "Mini Clouds";
	private static final String[] EXCEL_HEADERS = { "Mini Cloud Name", "Owner", "Created On", "Users With Access" };
	private static final String EXCEL_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	@Autowired
	private MiniCloudDao miniCloudDao;

	@Autowired
	private UserMiniCloudMappingDao userMiniCloudMappingDao;

	@Autowired
	private UserDao userDao;

	/** Every mini cloud of the cloud. */
	public MiniCloudElementList getAllMiniClouds(int cloudId, String cloudName) {
		return toElementList(miniCloudDao.getAllMiniCloud(cloudId, cloudName));
	}

	/**
	 * The mini clouds a sync client is told about: every mini cloud of the cloud (a deleted mini
	 * cloud loses its record).
	 */
	public MiniCloudElementList getAllActiveMiniCloudsForSync(int cloudId) {
		return toElementList(miniCloudDao.getAllMiniCloud(cloudId, ""));
	}

	/** The mini clouds the user (by id) has access to; none for a null id. */
	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName, ObjectId userId) {
		List<MiniCloud> miniClouds = new ArrayList<>();
		if (userId != null) {
			for (UserCloudAccessControl access : userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId,
					cloudName, userId)) {
				MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, access.getMiniCloudFK());
				if (miniCloud != null) {
					miniClouds.add(miniCloud);
				}
			}
		}
		return toElementList(miniClouds);
	}

	/** The mini clouds the user (by name) has access to; none for an unknown user. */
	public MiniCloudElementList getAllMiniCloudsForUser(int cloudId, String cloudName, String userName) {
		User user = userDao.getUserByName(cloudId, userName);
		ObjectId userId = user == null ? null : user.getUserId();
		return getAllMiniCloudsForUser(cloudId, cloudName, userId);
	}

	/** The mini cloud of the name (ignoring case), or null. */
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		return miniCloudDao.getMiniCloudByName(cloudId, "", miniCloudName);
	}

	/** Whether a mini cloud of the name exists. */
	public Boolean isMiniCloud(int cloudId, String cloudName, String miniCloudName) {
		return miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName) != null;
	}

	/**
	 * Whether the user may work in the top folder of the name under "ZallaVia": always for a folder
	 * that is no mini cloud (the user's own), otherwise only with an access mapping.
	 */
	public boolean validateMiniCloudOperationAccessForUser(int cloudId, String cloudName, User user,
			String miniCloudName) {
		MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName);
		if (miniCloud == null) {
			return true;
		}
		ObjectId userId = user.getUserId();
		if (userId == null) {
			User storedUser = userDao.getUserByName(cloudId, user.getUserName());
			if (storedUser == null) {
				return false;
			}
			userId = storedUser.getUserId();
		}
		return userMiniCloudMappingDao.getMiniCloudByName(cloudId, cloudName, userId, miniCloud.getId()) != null;
	}

	/**
	 * Creates the mini cloud named by the element, owned by the element's owner or else by the
	 * creating user, and gives the owner access. Uploads into it are allowed. Returns null, creating
	 * nothing, when the name is empty or taken (ignoring case) or the owner is no user of the cloud.
	 */
	public MiniCloud createMiniCloud(int cloudId, String userName, String cloudName,
			MiniCloudElement miniCloudElement) {
		String miniCloudName = miniCloudElement.getMiniCloudName();
		if (StringUtils.isBlank(miniCloudName)
				|| miniCloudDao.getMiniCloudByName(cloudId, cloudName, miniCloudName) != null) {
			return null;
		}
		String ownerName = StringUtils.isNotEmpty(miniCloudElement.getOwner()) ? miniCloudElement.getOwner() : userName;
		User owner = userDao.getUserByName(cloudId, ownerName);
		if (owner == null) {
			return null;
		}
		MiniCloud miniCloud = new MiniCloud();
		miniCloud.setMiniCloudName(miniCloudName);
		miniCloud.setOwner(owner.getUserName());
		miniCloud.setAllowUpload(true);
		miniCloud.setCreationTimeStamp(miniCloudElement.getCreationTimeStamp());
		miniCloudDao.saveMiniCloud(cloudId, cloudName, miniCloud);
		addAccess(cloudId, cloudName, owner.getUserId(), miniCloud.getId());
		return miniCloud;
	}

	/**
	 * Updates the mini cloud the element names (by id, or else by name): its owner becomes the
	 * element's owner, when one is given.
	 *
	 * @throws BaseException when there is no such mini cloud or the new owner is no user of the cloud
	 */
	public void updateMiniCloud(int cloudId, MiniCloudElement miniCloudElement, String userName) {
		MiniCloud miniCloud = null;
		if (miniCloudElement.getId() != null && ObjectId.isValid(miniCloudElement.getId())) {
			miniCloud = miniCloudDao.getMiniCloudByID(cloudId, "", new ObjectId(miniCloudElement.getId()));
		}
		if (miniCloud == null) {
			miniCloud = getMiniCloudByName(cloudId, miniCloudElement.getMiniCloudName());
		}
		if (miniCloud == null) {
			throw new BaseException("Mini cloud not found.");
		}
		if (StringUtils.isNotEmpty(miniCloudElement.getOwner())) {
			changeOwner(cloudId, miniCloud, miniCloudElement.getOwner());
		}
	}

	/**
	 * Makes the user the owner of the named mini cloud and gives them access; the former owner keeps
	 * their access. Nothing happens for an unknown mini cloud.
	 *
	 * @throws BaseException when the new owner is no user of the cloud
	 */
	public void updateOwnershipForMC(int cloudId, String newOwner, String miniCloudName) {
		MiniCloud miniCloud = getMiniCloudByName(cloudId, miniCloudName);
		if (miniCloud == null) {
			return;
		}
		changeOwner(cloudId, miniCloud, newOwner);
	}

	/** Removes every access mapping of the mini cloud. */
	public void deleteUserAccessForMinicloud(int cloudId, ObjectId miniCloudId) {
		for (UserCloudAccessControl access : userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId, "",
				miniCloudId)) {
			userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(cloudId, "", access);
		}
	}

	/**
	 * Sets who has access to the named mini cloud: exactly the named users (unknown names are
	 * skipped) and its owner. Mappings of other users are removed; nothing happens for an unknown
	 * mini cloud.
	 */
	public void createAccessControlMapping(int cloudId, List<String> userNames, String miniCloudName) {
		MiniCloud miniCloud = getMiniCloudByName(cloudId, miniCloudName);
		if (miniCloud == null) {
			return;
		}
		List<String> names = new ArrayList<>(userNames);
		names.add(miniCloud.getOwner());
		Set<ObjectId> userIds = new LinkedHashSet<>();
		for (String name : names) {
			if (StringUtils.isBlank(name)) {
				continue;
			}
			User user = userDao.getUserByName(cloudId, name.trim());
			if (user != null) {
				userIds.add(user.getUserId());
			}
		}
		// Mappings of users who keep access stay (one each); the rest go.
		for (UserCloudAccessControl access : userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId, "",
				miniCloud.getId())) {
			if (!userIds.remove(access.getUserFK())) {
				userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(cloudId, "", access);
			}
		}
		for (ObjectId userId : userIds) {
			addAccess(cloudId, "", userId, miniCloud.getId());
		}
	}

	/** The users with access to the named mini cloud; none for an unknown mini cloud. */
	public List<User> getAllUserForMiniCloud(int cloudId, String cloudName, String miniCloudName) {
		MiniCloud miniCloud = getMiniCloudByName(cloudId, miniCloudName);
		if (miniCloud == null) {
			return new ArrayList<>();
		}
		Set<ObjectId> userIds = new LinkedHashSet<>();
		for (UserCloudAccessControl access : userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId,
				cloudName, miniCloud.getId())) {
			userIds.add(access.getUserFK());
		}
		if (userIds.isEmpty()) {
			return new ArrayList<>();
		}
		return userDao.getUsersByIds(cloudId, userIds);
	}

	/**
	 * Writes the mini clouds as an Excel (.xls) attachment to the response: one row each with its
	 * name, owner, creation time and the users with access. False, writing nothing, for a null list.
	 */
	public boolean createExcelForMiniClouds(int cloudId, MiniCloudElementList miniCloudElementList, Cloud cloud,
			HttpServletResponse response) throws IOException {
		if (miniCloudElementList == null) {
			return false;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(EXCEL_DATE_FORMAT);
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(EXCEL_SHEET_NAME);
			HSSFFont headerFont = workbook.createFont();
			headerFont.setBold(true);
			HSSFCellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			HSSFRow headerRow = sheet.createRow(0);
			for (int column = 0; column < EXCEL_HEADERS.length; column++) {
				HSSFCell cell = headerRow.createCell(column);
				cell.setCellValue(EXCEL_HEADERS[column]);
				cell.setCellStyle(headerStyle);
			}
			int rowNumber = 1;
			for (MiniCloudElement miniCloud : miniCloudElementList.getMiniClouds()) {
				List<String> userNames = new ArrayList<>();
				for (User user : getAllUserForMiniCloud(cloudId, cloud.getCloudName(), miniCloud.getMiniCloudName())) {
					userNames.add(user.getUserName());
				}
				HSSFRow row = sheet.createRow(rowNumber++);
				row.createCell(0).setCellValue(miniCloud.getMiniCloudName());
				row.createCell(1).setCellValue(StringUtils.defaultString(miniCloud.getOwner()));
				row.createCell(2).setCellValue(miniCloud.getCreationTimeStamp() > 0
						? dateFormat.format(new Date(miniCloud.getCreationTimeStamp()))
						: "");
				row.createCell(3).setCellValue(String.join(", ", userNames));
			}
			for (int column = 0; column < EXCEL_HEADERS.length; column++) {
				sheet.autoSizeColumn(column);
			}
			response.setContentType(EXCEL_CONTENT_TYPE);
			response.setHeader("Content-Disposition",
					"attachment; filename=\"" + cloud.getCloudName() + "_MiniClouds.xls\"");
			workbook.write(response.getOutputStream());
		}
		return true;
	}

	/** Makes the user the owner and gives them access, unless they have it. */
	private void changeOwner(int cloudId, MiniCloud miniCloud, String newOwner) {
		User owner = userDao.getUserByName(cloudId, newOwner);
		if (owner == null) {
			throw new BaseException("User not found.");
		}
		miniCloud.setOwner(owner.getUserName());
		miniCloudDao.saveMiniCloud(cloudId, "", miniCloud);
		if (userMiniCloudMappingDao.getMiniCloudByName(cloudId, "", owner.getUserId(), miniCloud.getId()) == null) {
			addAccess(cloudId, "", owner.getUserId(), miniCloud.getId());
		}
	}

	private void addAccess(int cloudId, String cloudName, ObjectId userId, ObjectId miniCloudId) {
		UserCloudAccessControl access = new UserCloudAccessControl();
		access.setUserFK(userId);
		access.setMiniCloudFK(miniCloudId);
		userMiniCloudMappingDao.saveUserCloudAccessControlMapping(cloudId, cloudName, access);
	}

	private static MiniCloudElementList toElementList(List<MiniCloud> miniClouds) {
		List<MiniCloudElement> elements = new ArrayList<>();
		for (MiniCloud miniCloud : miniClouds) {
			MiniCloudElement element = new MiniCloudElement();
			element.setId(miniCloud.getId() == null ? null : miniCloud.getId().toString());
			element.setMiniCloudName(miniCloud.getMiniCloudName());
			element.setOwner(miniCloud.getOwner());
			element.setCreationTimeStamp(miniCloud.getCreationTimeStamp());
			elements.add(element);
		}
		MiniCloudElementList elementList = new MiniCloudElementList();
		elementList.setMiniClouds(elements);
		return elementList;
	}
}
