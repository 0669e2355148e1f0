package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.MailAttachmentElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MailPreview;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Builds mail, calendar and file-search views from stored backup images; storage access goes
 * through the two DAOs.
 */
public class BackupServiceImpl implements BackupService {
	
	private BackUpImageDao backUpImageDao;
	
	private BackupBatchDao backupBatchDao;

	Logger logger = LogManager.getLogger(BackupServiceImpl.class);
	
	@Autowired
	CloudConfigRegistry registry;
	

	
	/**
	 * Converts calendar backup images to mail elements, then sorts them by folder path, year,
	 * month and sent date.
	 */
	private List<MailElement> getCalendarElementsFromBackupImg(List<BackUpImage> backUpImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = new ArrayList<>();
		for (BackUpImage b : backUpImages) {
			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			mailElement.setFileCompletePath(b.getDevicePath());
			String body = "";
			try {
				if (!org.apache.commons.lang3.StringUtils.isEmpty(b.getBodyContent())) {
				 // A body shorter than 10 characters makes substring throw, and the catch below
				 // then leaves the preview as the empty string set above.
				 body =  b.getBodyContent().substring(0, 10);
				}
				
			}catch(Exception e) {
				logger.error("..unable to get first 10 char...");
			}
			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setEventStartTimeStamp(b.getEventStartTimeStamp());
			mailElement.setEventEndTimeStamp(b.getEventEndTimeStamp());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			if (mailElement.isHasAttachments()) {
			}
			mailElement.setAttachments(listAttached);
			try {
				if (b.getSentDate() != null) {
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");
					// Mail sent today shows only its time, as "HH:mm"; anything older shows
					// "MM/dd/yyyy". The choice depends on the server's clock at conversion time.
					if (DateUtils.isSameDay(new Date(), b.getSentDate())) {
						df2 = new SimpleDateFormat("HH:mm");
					}

					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}
			backupElements.add(mailElement);

		}
		 List<String> monthOrder = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
		// Orders by path segment first, so items in the same folder group together and a parent
		// path sorts before its deeper children.
		backupElements.sort((entry1, entry2) -> {
        logger.debug(entry2.getFileCompletePath() +"..............."+entry1.getFileCompletePath());
         String[] deviceParts1 = entry1.getFileCompletePath().split("/");
         String[] deviceParts2 = entry2.getFileCompletePath().split("/");
		 // Segments are compared as plain strings, one position at a time. For example, "/a/b" and
		 // "/a/c" differ at the third segment, and "b" sorts before "c".
		 for (int i = 0; i < Math.min(deviceParts1.length, deviceParts2.length); i++) {
			int comparison = deviceParts1[i].compareTo(deviceParts2[i]);
			if (comparison != 0) {
				return comparison;
			}
		 }
		  if (deviceParts1.length != deviceParts2.length) {
			return Integer.compare(deviceParts1.length, deviceParts2.length);
		 }
        // Names that parse as int are ordered by value, so "9" comes before "10", which string
        // order would reverse.
        if (isNumeric(entry1.getFileName())&&isNumeric(entry2.getFileName())) {
            int year1 = Integer.parseInt(entry1.getFileName());
            int year2 = Integer.parseInt(entry2.getFileName());
            return Integer.compare(year1, year2);
        }
		// Month names are ordered by calendar position rather than alphabetically, so "Feb" comes
		// before "Jan" is avoided and "Jan" comes first.
		if (monthOrder.contains(entry1.getFileName())&&monthOrder.contains(entry2.getFileName())) {
            int month1 = monthOrder.indexOf(entry1.getFileName());
            int month2 = monthOrder.indexOf(entry2.getFileName());
            return Integer.compare(month1, month2);
        }
        // Operands are swapped, giving descending order on the formatted sentDate text set in the
        // loop above.
        int dateComparison = entry2.getSentDate().compareTo(entry1.getSentDate());
        if (dateComparison != 0) {
            return dateComparison;
        }
        // Last tie-break is the plain file name in ascending order.
        return entry1.getFileName().compareTo(entry2.getFileName());
    });
		
		return backupElements;
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for null and for values beyond int range,
	 * so those return false.
	 */
	private static boolean isNumeric(String str) {
    	try {
    		Integer.parseInt(str);
        	return true;
    	} catch (NumberFormatException e) {
    		return false;
    	}
	}
	
	/**
	 * Same conversion as the calendar variant, but sent date is always "MM/dd/yyyy" and the input
	 * order is kept.
	 */
	private List<MailElement> getMailElementsFromBackupImg(List<BackUpImage> backUpImages, boolean restoreDeletedFile) {
		List<MailElement> backupElements = new ArrayList<>();
		for (BackUpImage b : backUpImages) {
			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			String body = "";
			try {
				if (!org.apache.commons.lang3.StringUtils.isEmpty(b.getBodyContent())) {
				 body =  b.getBodyContent().substring(0, 10);
				}
				
			}catch(Exception e) {
				logger.error("..unable to get first 10 char...");
			}
			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			if (mailElement.isHasAttachments()) {
			}
			mailElement.setAttachments(listAttached);
			try {
				if (b.getSentDate() != null) {
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");

					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}
			backupElements.add(mailElement);

		}
		return backupElements;
	}


	@Override
	public MailElement getMailBackUpImageInfo(int cloudId, Device device, ObjectId backupId){
		// On a multi-tenant cloud, the body comes from the MailPreview matched by md5 when one
		// exists, decompressed here. Otherwise it comes straight from the backup image.
		if(registry.get(cloudId).isMultiTenancy()) {
			BackUpImage backUpImage = backUpImageDao.getMailBackUpImageInfo(cloudId, device, backupId);
			// An id with no stored image yields null rather than an empty element.
			if(backUpImage == null) return null;
			
			MailPreview mailPreview = null;
			if(backUpImage!=null&&backUpImage.getMailPreviewMd5()!=null) {
				mailPreview = backUpImageDao.getMailPreviewByMd5(cloudId, backUpImage.getMailPreviewMd5());
			}
			
			MailElement mailElement = new MailElement();
			if(mailPreview==null){
		        BeanUtils.copyProperties(backUpImage, mailElement);
		        mailElement.setBodyContent(backUpImage.getBodyContent());
		    } else {
		        // Preview properties are copied over the element instead of the image's. Fields
		        // set after this still come from the backup image.
		        BeanUtils.copyProperties(mailPreview, mailElement);
				try {
					String decompressedBody = decompress(mailPreview.getBodyContent());
					mailElement.setBodyContent(decompressedBody);
				} catch (IOException e) {
					// Log and set fallback content if decompression fails
					logger.error("Error decompressing body content for mailPreview ID: {}", mailPreview.getId(), e);
					// A fixed message replaces the body so the rest of the element is still
					// returned.
					mailElement.setBodyContent("Error decompressing body content");
				}
			}
			logger.debug("{}.....backup and device ... {}", device.getId().toString(), backupId);
			mailElement.setBackupId(backUpImage.getId().toString());
			mailElement.setDeviceUUID(backUpImage.getDeviceUUID());
			mailElement.setHasAttachments(backUpImage.isHasAttachments());
			// Attachments are copied only when the image is flagged as having them. If the flag is
			// false, the element gets an empty list, never null.
			List<MailAttachmentElement> listAttached = new ArrayList<>();
			if(mailElement.isHasAttachments()){
				List<MailAttachment> attachments = backUpImage.getAttachments();
				if(!CollectionUtils.isEmpty(attachments)){
					for (MailAttachment attachment: attachments){
						MailAttachmentElement attachmentElement = new MailAttachmentElement();
						BeanUtils.copyProperties(attachment,attachmentElement);
						listAttached.add(attachmentElement);
					}
				}
			}
			mailElement.setAttachments(listAttached);
			// Each date is formatted in its own try, so a missing or failing date leaves only that
			// field unset. Output looks like "dd-MMM-yyyy HH:mm:ss", with the month as a short
			// name.
			try {
				// A new SimpleDateFormat is built per use because instances are not thread-safe.
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setSentDate(df2.format(backUpImage.getSentDate()));

			} catch (Exception e) {
				logger.error("Error setting SentDate: {}", backUpImage.getSentDate(), e);
			}
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskDueDate(df2.format(backUpImage.getTaskDueDate()));
			} catch (Exception e) {
				logger.error("Error setting TaskDueDate: {}", backUpImage.getTaskDueDate(), e);
			}

			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskReminderTime(df2.format(backUpImage.getTaskReminderTime()));
			} catch (Exception e) {
				logger.error("...trying to getTaskReminderTime..." + String.valueOf(backUpImage.getTaskReminderTime()));
			}
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setTaskStartDate(df2.format(backUpImage.getTaskStartDate()));
			} catch (Exception e) {
				logger.error("...trying to setTaskStartDate .." + String.valueOf(backUpImage.getTaskStartDate()));
			}
			mailElement.setTodoCreatedDateTimestamp(backUpImage.getTodoCreatedDateTimestamp());
			mailElement.setTodoDueDateTimestamp(backUpImage.getTodoDueDateTimestamp());
			mailElement.setTodoStartDateTimestamp(backUpImage.getTodoStartDateTimestamp());
			mailElement.setTodoStartDateTimestamp(backUpImage.getTodoReminderDateTimestamp());
			try {
				// The stored value must carry an offset for OffsetDateTime.parse to accept it. The
				// printed day is the local date in that offset, as "MM-dd-yyyy". A value that
				// fails to parse leaves the birthday unset.
				if (!org.apache.commons.lang3.StringUtils.isEmpty(backUpImage.getContactBirthday())) {
					// Parse the contact birthday as an ISO 8601 date

					OffsetDateTime offsetDateTime = OffsetDateTime.parse(backUpImage.getContactBirthday());

					// Define the desired format
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

					// Format the date
					String formattedDate = offsetDateTime.format(formatter);
					mailElement.setContactBirthday(formattedDate);


				}

			}catch (Exception e){
				logger.error("Error setting ContactBirthday: {}", backUpImage.getContactBirthday(), e);
			}
			return mailElement;
		}
		// On a single-tenant cloud, no preview lookup is done; the body and other fields come from
		// the backup image via the property copy.
		BackUpImage backUpImage = backUpImageDao.getMailBackUpImageInfo(cloudId, device, backupId);
		if(backUpImage == null) return null;
		logger.debug(device.getId().toString() + ".....backup and device ... " + backupId);
		MailElement mailElement = new MailElement();
        BeanUtils.copyProperties(backUpImage, mailElement);
		mailElement.setBackupId(backUpImage.getId().toString());
		mailElement.setDeviceUUID(backUpImage.getDeviceUUID());
		mailElement.setHasAttachments(backUpImage.isHasAttachments());
		List<MailAttachmentElement> listAttached = new ArrayList<>();
		if(mailElement.isHasAttachments()){
			List<MailAttachment> attachments = backUpImage.getAttachments();
			if(!CollectionUtils.isEmpty(attachments)){
				for (MailAttachment attachment: attachments){
					MailAttachmentElement attachmentElement = new MailAttachmentElement();
					BeanUtils.copyProperties(attachment,attachmentElement);
					listAttached.add(attachmentElement);
				}
			}
		}
		mailElement.setAttachments(listAttached);
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				mailElement.setSentDate(df2.format(backUpImage.getSentDate()));
		}catch (Exception e) {
			logger.error("...trying to set date..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskDueDate(df2.format(backUpImage.getTaskDueDate()));
		}catch (Exception e) {
			logger.error("...trying to setTaskDueDate..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskReminderTime(df2.format(backUpImage.getTaskReminderTime()));
		}catch (Exception e) {
			logger.error("...trying to getTaskReminderTime..."+String.valueOf(backUpImage.getSentDate()));
		}
		try{
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			mailElement.setTaskStartDate(df2.format(backUpImage.getTaskStartDate()));
		}catch (Exception e) {
			logger.error("...trying to setTaskStartDate .."+String.valueOf(backUpImage.getSentDate()));
		}
		mailElement.setTodoCreatedDateTimestamp(backUpImage.getTodoCreatedDateTimestamp());
		mailElement.setTodoDueDateTimestamp(backUpImage.getTodoDueDateTimestamp());
		mailElement.setTodoStartDateTimestamp(backUpImage.getTodoStartDateTimestamp());
		mailElement.setTodoStartDateTimestamp(backUpImage.getTodoReminderDateTimestamp());
		try {
			if (!org.apache.commons.lang3.StringUtils.isEmpty(backUpImage.getContactBirthday())) {
				// Parse the contact birthday as an ISO 8601 date

				OffsetDateTime offsetDateTime = OffsetDateTime.parse(backUpImage.getContactBirthday());

				// Define the desired format
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

				// Format the date
				String formattedDate = offsetDateTime.format(formatter);
				mailElement.setContactBirthday(formattedDate);


			}

		}catch (Exception e){
			logger.error("...trying to setcontactbirthday .."+String.valueOf(backUpImage.getSentDate()));
		}
		return mailElement;
	}

	
	
	
	@Override
	public long getTotalMails(int cloudId, String devicePath, Device device) {
		return backUpImageDao.getTotalMails(cloudId, devicePath, device);
	}

	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		return backupBatchDao.getLastRestoreBatch(cloudId, deviceUUID);
	}

	@Override
	public void deleteRestoredFilesCollById(int cloudId, String restoreBatchId) {
		logger.debug("...delete restore files of batch id ....:" + restoreBatchId);
		backupBatchDao.deleteRestoredFilesCollById(cloudId, restoreBatchId);
	}

	@Override
	public void saveRestoreDetailsForDelFolders(int cloudId, ObjectId restoreBatchId, String deviceUUID) {
		backupBatchDao.saveRestoreDetailsForDelFolders(cloudId, restoreBatchId, deviceUUID);
	}

	@Override
	public BackUpImage getBackUpImageForId(int cloudId,String backupId,Device device) {
		// new ObjectId throws IllegalArgumentException when backupId is not a valid 24-character
		// hex id.
		return backUpImageDao.getMailBackUpImageInfo(cloudId,device,new  ObjectId(backupId));
	}

	@Override
	public BackUpImage getBackupFileForID(int cloudId, ObjectId bkpId,Device device) {
		return backUpImageDao.getBackupFileForID(cloudId, bkpId,device);
	}

	/**
	 * Returns null for a null or empty search string; otherwise returns a list that may be empty.
	 */
	@Override
	public BackupListElement getFilesForSearchStr(int cloudId,String cloudName, String searchStr, Device device, int recordsCount,
			int pageNumber) {
		BackupListElement backupListElement = new BackupListElement();
		List<BackupElement> backupElements= new ArrayList<>();
		// Both lists are loaded once per call and reused for every result in the page.
		List<String> rwlist = backupBatchDao.getRWSampleList(cloudId);
		List<String> rwFilesList = backupBatchDao.getRWSampleFilesList(cloudId);
		if(searchStr!=null && !"".equals(searchStr)) {
			List<BackUpImage> backUpImages = backUpImageDao.getFilesForSearchStr(cloudId,cloudName,searchStr,device,recordsCount,pageNumber);
			for(BackUpImage backUpImage : backUpImages) {
				// An image is left out when checkMd5 matches either its checksum against the first
				// list or its file name against the second.
				if(backUpImage!=null&&backUpImage.getMd5Checksum()!=null) {
                    boolean isFileSame = checkMd5(cloudId, backUpImage.getMd5Checksum(), rwlist);
                    if(isFileSame) {
                        logger.debug("md5 name is same so skip the file...........");
                        continue;
                    }
                }
				if(backUpImage!=null&&backUpImage.getFileName()!=null) {
                    boolean isFileSame = checkMd5(cloudId, backUpImage.getFileName(), rwFilesList);
                    if(isFileSame) {
                        logger.debug("md5/file name is same so skip the file...........");
                        continue;
                    }
                }
				BackupElement backupElement = new BackupElement();
				backupElement.setFileName(backUpImage.getFileName());
				backupElement.setFileCompletePath(backUpImage.getDevicePath());
				backupElement.setFolder(backUpImage.isFolder());
				backupElement.setLastServerModifiedTime(backUpImage.getLastServerModifiedTime());
				backupElement.setLastClientModifiedTime(backUpImage.getLastClientModifiedTime());
				backupElement.setMd5Checksum(backUpImage.getMd5Checksum());
				backupElement.setStatus(backUpImage.getStatus());
				backupElement.setSize(backUpImage.getSize());
				backupElement.setPresent(backUpImage.isPresent());
				backupElement.setfSPath(backUpImage.getfSPath());
				backupElement.setBackupId(backUpImage.getId().toString());
				backupElement.setFileUserOwner(backUpImage.getUserName());
				// The UUID comes from the requesting device, while the thumbnail path below uses
				// the image's own UUID.
				backupElement.setDeviceUUID(device.getDeviceUUID());
				
				String extension = FilenameUtils.getExtension(backUpImage.getFileName());
				// Only image and video extensions get a thumbnail path. It is built as
				// "/t/backup", separator, device UUID, separator, fSPath.
				if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
					backupElement.setThumbnailPath("/t/backup"+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath());
				}
				backupElements.add(backupElement);
			}
			backupListElement.setFileElementList(backupElements);
			return backupListElement;
		}
		
		return null;		
	}
	
	
}
