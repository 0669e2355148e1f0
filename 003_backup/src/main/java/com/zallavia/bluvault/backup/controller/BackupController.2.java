package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.FoldersListElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.element.MailListElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends com.zallavia.bluvault.udc.controller.BaseController {

	private static Logger logger = LogManager.getLogger(BackupController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private AuthorizationService authorizationService1;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private BackupService backupService;

	@Autowired
	CloudConfigRegistry registry;

	/**
	 * This method is used to get the folder names in the current directory
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/name", method = RequestMethod.GET)
	public ModelAndView getChildrenForFolder(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.trace("calling /files/child ...");
		String devicePath = request.getHeader("filePath");
		try {
		List<BackupElement> backupElements = getBackupElements(cloudName, request, response, devicePath);
		if (backupElements == null) {
			return null;
		}
		// Create the backup names list
		List<String> fileNamesList = new ArrayList<>();
		for (BackupElement backupElement : backupElements) {
			if (!backupElement.isFolder()) {
				continue;
			}
			fileNamesList.add(backupElement.getFileName());
		}
		FoldersListElement strList = new FoldersListElement();
		strList.setFolderNames(fileNamesList);
		modelAndView.addObject(strList);
		response.setStatus(200);
		return modelAndView;
		}catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(500);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(400);
		}
		return null;
	}

	/**
	 * This method is used by the getChildren api to get the backup list
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @param devicePath
	 * @return
	 */
	private List<BackupElement> getBackupElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath) {
		List<BackupElement> backupElements = null;
		if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
			// empty hence send 400
			logger.debug(" DEVICEID empty ........");
			response.setStatus(400);
			return null;
		}

		logger.debug("deviceId" + request.getHeader("deviceId"));
		ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		boolean isrestoreDeletedFile = false;
		
		
		logger.debug("Befor checkLicense  ... "+cloudName);
		cl = licenseService.validateLicense(cloudName);
		logger.debug("after checkLicense 1 ... ");
		if (!checkLicense(cl, response)) {
			logger.debug("checkLicense failed ... ");
			return null;
		}
		
		logger.debug("after checkLicense 2  ... ");
		// get isrestoreDeletedFile
		String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
		if (!StringUtils.isEmpty(restoreDeletedFileStr))
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
		logger.debug("...isrestoreDeletedFile..."+  isrestoreDeletedFile);

		cloudName = cl.getCloud().getCloudName();
		cloudId = cl.getCloud().getCloudId();
		token = request.getHeader("token");
		userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug("performAuthorization failed ... ");
			return null;
		}
		logger.debug("before authorizationTokens  ... ");
		AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
				token);

		if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
			logger.debug("checkIfUserIsValid failed ... ");
			return null;
		}
		logger.debug("after validation  ... ");
		backupElements = backupService.getChildren(cloudId, cloudName, devicePath, deviceId,isrestoreDeletedFile);

		return backupElements;
	}

	/**
	 * This method is used by the getChildren api to get the backup list
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @param isrestoreDeletedFile
	 *            (flag is used to indicate whether to get the
	 *            deleted/removed/modified files/folders or to get all filefolders/mails)
	 * @return
	 */
	private List<MailElement> getMailBackupElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, int skipValue, int recordsCount, Device device,
			boolean isrestoreDeletedFile, AtomicInteger nextCur, AtomicInteger prevCur, boolean ltf, boolean incre,
			String prevOperation, boolean isSortDisabled) {
		List<MailElement> mailElements = null;
		 
		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		
		logger.debug("Befor checkLicense  ... "+cloudName);
		cl = licenseService.validateLicense(cloudName);
		logger.debug("after checkLicense 1 ... ");
		if (!checkLicense(cl, response)) {
			logger.debug("checkLicense failed ... ");
			return null;
		}
		
		logger.debug("after checkLicense 2  ... ");
		cloudName = cl.getCloud().getCloudName();
		cloudId = cl.getCloud().getCloudId();
		token = request.getHeader("token");
		userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
			logger.debug("performAuthorization failed ... ");
			return null;
		}
		logger.debug("before authorizationTokens  ... ");
		AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
				token);

		if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
			logger.debug("checkIfUserIsValid failed ... ");
			return null;
		}
		logger.debug("after validation  ... ");
		
		
		mailElements = backupService.getMailChildren(cloudId, cloudName, devicePath, device, skipValue, recordsCount,
				isrestoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);

		return mailElements;
	}

	private synchronized void incrementCrawlLimit() {
		int crawlLimit = getCurrentCrawlLimit();
		crawlLimit = crawlLimit + 1;
		MemoryStore.delete("crawlLimit");
		MemoryStore.add("crawlLimit", Integer.valueOf(crawlLimit));
		logger.debug("@@@INCREMENT Crawl count ............. " + crawlLimit);
	}
	private synchronized void decrementCrawlLimit() {
		int crawlLimit = getCurrentCrawlLimit();
		if (crawlLimit > 0) {
			crawlLimit = crawlLimit - 1;
		}
		MemoryStore.delete("crawlLimit");
		MemoryStore.add("crawlLimit", Integer.valueOf(crawlLimit));
		logger.debug("@@@DECREMENT Crawl count ............. " + crawlLimit);
	}

	/**
	 * This method is used to get the names of files in the current directory
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/child", method = RequestMethod.GET)
	public ModelAndView getFileNamesOfFolder(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /backup/files/child ...");
		String devicePath = request.getHeader("filePath");
		if(StringUtils.isNotEmpty(devicePath))
		 devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		try {
			CloudLicenseTo cl = null;
			String token;
			String userName;
			String azrToken;
			int cloudId;
			cl = licenseService.validateLicense(cloudName);
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			azrToken=request.getHeader("azuretToken");

			if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
				return null;
			}
			List<BackupElement> backupElements = getBackupElements(cloudName, request, response, devicePath);
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(200);
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(400);
		}
		return null;
	}

	@RequestMapping(value = "cloud/{cloudName}/backup/mail/msgs/child", method = RequestMethod.GET)
	public @ResponseBody Object getMailMsgsOfFolder(@PathVariable("cloudName") String cloudName,
			@RequestParam(value = "nextPage", required = false) Integer nextPage,
			@RequestParam(value = "first", required = false) boolean first,
			@RequestParam(value = "last", required = false) boolean last,
			@RequestParam(value = "prev", required = false) boolean prev,
			@RequestParam(value = "next", required = false) boolean next,
			@RequestParam(value = "ltf", required = false) boolean ltf,
			@RequestParam(value = "recordsPerPage", required = false) Integer recordsCountInteger,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		int pageNumber = 0;

		logger.debug(ltf + "....calling /backup/mail/msgs/child ..." + request.getHeader("filePath"));
		String devicePath = request.getHeader("filePath");
		if(StringUtils.isNotEmpty(devicePath))
		 devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		int recordsCount = 0;
		int skipValue;
		Device device;
		try {
			CloudLicenseTo cl = null;
			String token;
			String userName;
			String azrToken;
			int cloudId;
			cl = licenseService.validateLicense(cloudName);
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			azrToken=request.getHeader("azuretToken");

			if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
				return null;
			}
			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)) {
				logger.debug("checkLicense failed ... ");
				return null;
			}

			// get isrestoreDeletedFile
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
			String loggedInUserName = request.getHeader("loggedInUserName");
			if(StringUtils.isNotEmpty(loggedInUserName))
				loggedInUserName = decodeBase64UTFString(loggedInUserName);
			if (!StringUtils.isEmpty(restoreDeletedFileStr))
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
			if (recordsCountInteger != null) {
				recordsCount = recordsCountInteger.intValue();
				recordsCount = 50;
			}
			// get isSortDisabled
			boolean isSortDisabled = false;
			String sortDisabledStr = request.getHeader("sortDisabled");
			logger.debug(request.getParameter("sortDisabled")+"......sortdisabled....."+request.getHeader("sortDisabled"));
			if (!StringUtils.isEmpty(sortDisabledStr))
				isSortDisabled = Boolean.valueOf(sortDisabledStr);

			recordsCount=registry.get(cl.getCloud().getCloudId()).getReportDisplayRecords();
			int pageFileNumber=0;
			if(request.getHeader("pageFileNumber")!=null)
				pageFileNumber = Integer.parseInt(request.getHeader("pageFileNumber"));

			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				// empty hence send 400
				logger.debug(" DEVICEID empty ........");
				response.setStatus(400);
				return null;
			}

			logger.debug("deviceId" + request.getHeader("deviceId"));
			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			device = backupService.getDeviceById(cl.getCloud().getCloudId(), deviceId);

			skipValue = nextPage;
			boolean incre = true;
			
			if(nextPage > 0 && prev) {
				if(ltf)
					incre = false;
			}
			
			logger.debug(ltf + "...nextskipvalue....." + skipValue);
			logger.debug(ltf + "...incre...prev...." + prev+"...."+incre);
			String prevOperation = getCurrentOperation(first,last,prev,next);
			logger.debug(
					ltf + "@@@$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" + first +"@@@"+prev+"@@@"+next+"@@@"+last);
			logger.debug(ltf+"$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"+ skipValue+"...."+nextPage+"....");
			AtomicInteger nextCur = new AtomicInteger();
			nextCur.set(nextPage);
			
			AtomicInteger prevCur = new AtomicInteger();
			prevCur.set(nextPage);
			
			List<MailElement> mailElements = getMailBackupElements(cloudName, request, response, devicePath, skipValue,
					recordsCount, device, isrestoreDeletedFile, nextCur, prevCur, ltf, incre, prevOperation, isSortDisabled);

			if (CollectionUtils.isEmpty(mailElements)) {
				mailElements = new ArrayList<MailElement>();
			}
			MailListElement mailElementList = new MailListElement();
			mailElementList.setMailElementList(mailElements);
			modelAndView.addObject(mailElementList);
			response.setStatus(200);
			response.setHeader("pageFileNumber", ""+pageFileNumber);
			request.getParameterMap();
			logger.debug(mailElements.size() + "after getting mails ..." + device.getDeviceUUID() + "..." + devicePath);

			logger.debug(nextCur.get() + "......valusss.......order..." + ltf + "..." + prevCur.get());

			if(ltf == false) {
				int preval = prevCur.get();
				int nextva = nextCur.get();
				nextCur.set(preval);
				prevCur.set(nextva);
				
			}
			logger.debug(response.getHeader("myPageVal") + "%%%###" + response.getHeader("myPageVal1")
					+ "...end-of calling /backup/mail/msgs/child ...");
			
			String fileName;
			if(StringUtils.isEmpty(devicePath)) {
				devicePath = "root";
			}
			if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())
					|| device.getOsType().equalsIgnoreCase(Device.TYPE.GOOGLEDRIVE.getProduct())) {
				fileName = "root";
				if(StringUtils.isNotEmpty(devicePath)) {
				BackUpImage backUpImage = backupService.getBackupImageByObjId(device,devicePath,cl.getCloud().getCloudId());
				if(backUpImage != null && StringUtils.isNotEmpty(backUpImage.getFileName()))
					fileName = backUpImage.getFileName();
				}

				auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
						"Accessed folder", loggedInUserName,
						new StringBuilder().append(fileName).append(" of asset name: ").append(device.getDeviceName()).toString(), 
						"Portal", System.currentTimeMillis(),
						PCActionTypes.FILE_BACKUP.getActionTypeValue());
			}
			else
			auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(), cloudName,
					"Accessed folder", loggedInUserName,
					new StringBuilder().append(devicePath).append(" of asset name: ").append(device.getDeviceName()).toString(), 
					"Portal", System.currentTimeMillis(),
					PCActionTypes.FILE_BACKUP.getActionTypeValue());
		
			return toJSON(200,getPaginationMetadataElement(recordsCount, pageNumber, request.getRequestURI(), nextCur, prevCur, ltf, prevOperation), mailElementList);

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(400);
		}
		return toJSON(400);
	}

	/**
	 * Picks the paging operation from the request flags; defaults to "first".
	 * 
	 * @return
	 */
	private String getCurrentOperation(boolean isFirst, boolean isLast, boolean isPrev, boolean isNext) {
		String prevOperation ="";
		if(isFirst) {
			prevOperation = "first";
		} else if(isLast) {
			prevOperation = "last";
		} else if(isPrev) {
			prevOperation = "prev";
		} else if(isNext) {
			prevOperation = "next";
		} else {
			prevOperation = "first";
		}
		return prevOperation;
	}

	@RequestMapping(value = "cloud/{cloudName}/backup/mail/msg/", method = RequestMethod.GET)
	public ModelAndView getMessageInfo(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		logger.debug(request.getHeader("backupId") + ".. start of cloud/{cloudName}/backup/mail/msg/..."
				+ request.getHeader("deviceId"));

		CloudLicenseTo cl = null;
		String token;
		String userName;
		int cloudId;
		logger.debug("-----------------trace 1={}", request.getHeader("backupId"));


		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		ObjectId backupId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))
					|| StringUtils.isEmpty(request.getHeader("backupId"))) {
				logger.error("...deviceid or backupId is not sent....");
				response.setStatus(400);
				return null;
			}
			String deviceIdString = request.getHeader("deviceId").toString().trim();
			String backupIdString = request.getHeader("backupId").toString().trim();
			logger.debug("-----------------trace string 1={}", deviceIdString);
			logger.debug("-----------------trace string 1={}", backupIdString);
			backupId = new ObjectId(backupIdString);
			deviceId = new ObjectId(deviceIdString);

			cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			cloudId = cl.getCloud().getCloudId();
			token = request.getHeader("token");
			userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);

			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)) {
				return null;
			}
			Device device = backupService.getDeviceById(cloudId, deviceId);
			MailElement mailElement = backupService.getMailBackUpImageInfo(cloudId, device, backupId);
			if (mailElement == null) {
				response.setStatus(204);
			} else {

				modelAndView.addObject(mailElement);
				response.setStatus(200);

				logger.debug("...end cloud/{cloudName}/backup/mail/msg/ ...." + mailElement.getTaskSubject() + "...."
						+ mailElement.getTaskDueDate());
				logger.debug("...end of calling cloud/{cloudName}/backup/mail/msg/ ...." + mailElement.getBackupId()
						+ "...." + mailElement.getUserName());
			}

			return modelAndView;

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(400);
		}
		return null;
	}
}
