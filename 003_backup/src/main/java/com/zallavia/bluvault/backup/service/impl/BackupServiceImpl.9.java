package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class BackupServiceImpl implements BackupService {

	private BackUpImageDao backUpImageDao;

	private BackupBatchDao backupBatchDao;

	Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	private static final Object lock = new Object();
	
	/**
	 * Returns {total size in bytes, file count, number of folders that held entries}. For Outlook
	 * and Gmail devices the size stays 0 and only the count is filled in.
	 */
	@Override
	public long[] getLatestRestorableSizeRecursive(int cloudId, String cloudName, Device device, String path,String filesName,String restoreTillTimestamp,boolean restoreDeletedFiles,boolean onlyDeletedFiles) {
		
		String folderPath = "";
		String childPath = "";

		boolean isExchange = false;
		boolean isGmail=false;

		if (!StringUtils.isEmpty(path)) {
			folderPath = PathConversionHelper.getServerCompatiblePath(path, false);

		}
		
		if (!StringUtils.isEmpty(filesName)) {
			childPath = filesName;

		}
		List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();

		long totalSize = 0l;

		// filled from a parallel stream, so the lists must be synchronized
		List<Long> sizesList = Collections.synchronizedList(new ArrayList<Long>());
		List<Long> numberOfFilesList = Collections.synchronizedList(new ArrayList<Long>());
		
		Long totalNumberOfFiles = 0l;

		long[] result = new long[3];
		
		AtomicLong totalNumberOfFilesForExchange = new AtomicLong(0);
		

		// The common ForkJoinPool reads this property only when the pool is first created, so it
		// takes effect only if no parallel stream has run earlier in this JVM.
		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "20");

		if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct()))
			isExchange = true;
		
		if (device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))
			isGmail = true;

		if(isExchange || isGmail)
		getImmediateFolderChildrenForExchange(cloudId, cloudName, device, folderPath, backUpImages,restoreDeletedFiles);
		else
		getImmediateFolderChildren(cloudId, cloudName, device, folderPath, backUpImages);
		
		logger.debug(isGmail+"..After getting all folders recursive final bkpimage size:"+backUpImages.size());

		if (!CollectionUtils.isEmpty(backUpImages)) {
			
			backUpImages.parallelStream().forEach(bkpImage -> {
				
				// When the device path is empty, the file name alone is used, so the path never
				// starts with "/".
				String devicePath = bkpImage.getDevicePath() + "/" + bkpImage.getFileName();
				logger.debug(backUpImages.size()+" backUpImages.parallelStream().forEach(bkpImage ->" + devicePath);

				if (StringUtils.isEmpty(bkpImage.getDevicePath()))
					devicePath = bkpImage.getFileName();

				if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.getProduct()) || device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct())) {
					
					if(device.getOsType().equalsIgnoreCase(Device.TYPE.GMAIL.getProduct()))
					{
						getCountForGmail(cloudId, cloudName, device, bkpImage.getOdItemId(),
								restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
					}else {
					getCountForExchange(cloudId, cloudName, device, devicePath,
							restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
					}
				} else {
					getBackupfilesInRecursive(cloudId, cloudName, 
							device, devicePath, sizesList,restoreTillTimestamp,
							restoreDeletedFiles,numberOfFilesList);

				}
			});

		}

		logger.debug("There is no file to Restore for DeviceUUID .............. " + device.getDeviceUUID());
		// The children above do not cover the starting folder itself, so it is counted separately
		// here, once per call.
		if(isExchange) {
			getCountForExchange(cloudId, cloudName, device, folderPath,
					restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
		}else if(isGmail)
		{
			// Cuts the last occurrence of childPath, and the slash before it, off folderPath to
			// get the parent folder used for the lookup. For example, "Inbox/Work" with "Work"
			// gives "Inbox". A folder named the same as childPath is at the top level, so its
			// parent is "".
			if(!folderPath.equals(childPath))
			{
				String output=folderPath;
				int index= folderPath.lastIndexOf(childPath);
				
				if(index!=-1)
				{
					if (index > 0 && folderPath.charAt(index - 1) == '/') {
					    index--; // Decrement the index to avoid including the slash in the output.
					}
					 output = folderPath.substring(0, index);
					 folderPath=output;
				}
			}
			else
			{
				folderPath="";
			}
			
			logger.debug(folderPath+" pvn..fileName:"+childPath);
			
			BackUpImage backUpImage=backUpImageDao.getBackupImageForFileName(cloudId, cloudName, folderPath, childPath, device.getDeviceUUID(), device.getDestCollection());
			
			if(backUpImage!=null)
			getCountForGmail(cloudId, cloudName, device, backUpImage.getOdItemId(),
					restoreDeletedFiles,totalNumberOfFilesForExchange,restoreTillTimestamp,onlyDeletedFiles);
		}else {
			getBackupfilesInRecursive(cloudId, cloudName, 
					device, folderPath, sizesList,restoreTillTimestamp,
					restoreDeletedFiles,numberOfFilesList);
		}

		logger.debug(totalNumberOfFilesForExchange.get() + " totla no of files.sizeList size@@@@@@@@@@@@@:" + sizesList.size());

		// Summed only after the parallel stream has finished, so no thread is still adding to the
		// lists.
		totalSize = sizesList.stream().collect(Collectors.summingLong(Long::longValue));
		totalNumberOfFiles = numberOfFilesList.stream().collect(Collectors.summingLong(Long::longValue));
		
		// Mail devices never fill numberOfFilesList, so their count comes only from the atomic
		// total.
		if (isExchange || isGmail) {
			totalNumberOfFiles=totalNumberOfFilesForExchange.get();
		}
		logger.debug(totalNumberOfFiles + ":total no of files...totalRestorable size is:" + totalSize);
		logger.debug(sizesList.size() + " :total no of Folders count");
		result[0] = totalSize;
		result[1] = totalNumberOfFiles;
		result[2] = sizesList.size();

		return result;

	}
	
	private void getCountForExchange(int cloudId, String cloudName, Device device, String path,boolean includeDeletedFiles,AtomicLong totalNumberOfFilesForExchange, String restoreTillTimestamp,boolean onlyDeletedFiles) {
		
		long deletedFilesCount=0;
		long totalFiles=0;
		long restoreDataBefore=0;
		// A blank timestamp leaves 0 as the cutoff. Any other value must parse as a long, or
		// NumberFormatException is thrown.
		if(StringUtils.isNotBlank(restoreTillTimestamp))
		 restoreDataBefore=Long.parseLong(restoreTillTimestamp);

		logger.debug("... restore deleted files:"+onlyDeletedFiles);
		
		// The query with false is taken as the deleted count and the query with true as the full
		// count. With 10 total and 3 deleted, the result is 10 when deleted files are included, 7
		// when they are excluded, and 3 when only deleted files are wanted.
		if(onlyDeletedFiles || !includeDeletedFiles)
		 deletedFilesCount = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName,
				path, device, false,restoreDataBefore);
		logger.debug("... restore count:"+deletedFilesCount);
		
		if(!onlyDeletedFiles)
		totalFiles = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(cloudId, cloudName,
				path, device, true,restoreDataBefore);
		
		logger.debug("... restore totalFiles:"+totalFiles);
		
		if(onlyDeletedFiles)
			totalFiles=deletedFilesCount;
		
		if(!onlyDeletedFiles && !includeDeletedFiles)
			totalFiles=totalFiles-deletedFilesCount;
		
		
		// Atomic because calls for sibling folders run at the same time from the parallel stream.
		totalNumberOfFilesForExchange.addAndGet(totalFiles);
		
		logger.debug("... restore totalFiles:"+totalNumberOfFilesForExchange.get());
	}

	private void getCountForGmail(int cloudId, String cloudName, Device device, String path,boolean includeDeletedFiles,AtomicLong totalNumberOfFilesForExchange, String restoreTillTimestamp,boolean onlyDeletedFiles) {
		
		long deletedFilesCount=0;
		long totalFiles=0;
		long restoreDataBefore=0;
		if(StringUtils.isNotBlank(restoreTillTimestamp))
		 restoreDataBefore=Long.parseLong(restoreTillTimestamp);

		logger.debug("... restore deleted files:"+onlyDeletedFiles);
		
		// Same counting rules as getCountForExchange, except that path here holds an item id
		// rather than a folder path.
		if(onlyDeletedFiles || !includeDeletedFiles)
		 deletedFilesCount = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForGmail(cloudId, cloudName,
				path, device, false,restoreDataBefore);
		
		logger.debug("... restore count:"+deletedFilesCount);
		if(!onlyDeletedFiles)
		totalFiles = backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForGmail(cloudId, cloudName,
				path, device, true,restoreDataBefore);
		
		logger.debug("... restore totalFiles:"+totalFiles);
		if(onlyDeletedFiles)
			totalFiles=deletedFilesCount;
			
		if(!onlyDeletedFiles && !includeDeletedFiles)
			totalFiles=totalFiles-deletedFilesCount;
		
			totalNumberOfFilesForExchange.addAndGet(totalFiles);
		
		logger.debug("... restore totalFiles:"+totalNumberOfFilesForExchange.get());
	}

	
	private void getBackupfilesInRecursive(int cloudId, String cloudName, Device device, String devicePath,List<Long> sizeList,String restoreTillTimestamp,boolean includeDeletedFiles,List<Long> totalNumberOfFilesList) {
		
			logger.debug("inside getting all files in recursive manner............devicePath:" + devicePath);
			List<BackUpImage> backUpImagesTemp = backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
					cloudName, devicePath, device, false,restoreTillTimestamp,includeDeletedFiles);

			if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
				// Folders are entries too, but only non-folder entries add to the size and the
				// file count.
				List<Long> sizeListTemp = backUpImagesTemp.parallelStream()
						.filter(bkpimage -> !bkpimage.isFolder())
						.map(bkpimage -> bkpimage.getSize())
						.collect(Collectors.toList());
				
				long totalSize = sizeListTemp.stream().collect(Collectors.summingLong(Long::longValue));

				logger.debug(backUpImagesTemp.size() + " size.." + sizeListTemp.size()
						+ "..totalSize for  a particular folder@@@@@@@@@@@@@:" + totalSize);

				// Exactly one entry is added per folder that returned items, so the list size
				// becomes the folder count in result[2]. A folder with no items adds nothing.
				sizeList.add(totalSize);
				
				totalNumberOfFilesList.add(new Long(backUpImagesTemp.parallelStream().filter(bkpImage -> !bkpImage.isFolder()).collect(Collectors.toList()).size()));
				
				logger.debug(totalNumberOfFilesList.size()+" total number of files..sizeList size after a folder added@@@@@@@@@@@@@:" + sizeList.size());

				backUpImagesTemp = null;
			} else {
				logger.debug("backUpImagesTemp is empty...." + sizeList.size());
			}
		
	}

	@Override
	public int getSuccessFullBackupBatchCount(int cloudId, String cloudName, String deviceUUID) {
		return backupBatchDao.getSuccessFullBackupBatchCount(cloudId, cloudName, deviceUUID);
	}

	/**
	 * Parses MM/dd/yyyy in the default time zone and returns the epoch millis of that day's last
	 * millisecond, 23:59:59.999.
	 */
	public long getEndOfDay(String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;

		try {
			date = sdf.parse(endDate);
		} catch (ParseException e) {
			logger.trace(" ParseException  :" + e);
			logger.error(" ParseException  :" + e.getMessage());
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23); // Set the hour to 23 (11 PM)
		calendar.set(Calendar.MINUTE, 59); // Set minutes to 59
		calendar.set(Calendar.SECOND, 59); // Set seconds to 59
		calendar.set(Calendar.MILLISECOND, 999); // Set milliseconds to 999

		return calendar.getTime().getTime();
	}

	/**
	 * Parses MM/dd/yyyy in the default time zone and returns the epoch millis of midnight at the
	 * start of that day.
	 */
	public long getStartOfDay(String startDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;

		try {
			date = sdf.parse(startDate);
		} catch (ParseException e) {
			logger.trace(" ParseException  :" + e);
			logger.error(" ParseException  :" + e.getMessage());
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date); // Set the given date

		calendar.set(Calendar.HOUR_OF_DAY, 0); // Set the hour to 0 (12 AM)
		calendar.set(Calendar.MINUTE, 0); // Set minutes to 0
		calendar.set(Calendar.SECOND, 0); // Set seconds to 0
		calendar.set(Calendar.MILLISECOND, 0); // Set milliseconds to 0

		return calendar.getTime().getTime();
	}
	
	/**
	 * Case-insensitive exact match of fileName against rwlist entries. A null or empty fileName is
	 * always false, and rwlist is read only when fileName is non-empty.
	 */
	private boolean checkMd5(int cloudId, String fileName, List<String> rwlist) {


		logger.debug("..........md5ofChunk........" +fileName);


			boolean isfileNamesame = false;
			if (StringUtils.isNotEmpty(fileName)) {
				for(String md5Entry:rwlist) {
					if (fileName.equalsIgnoreCase(md5Entry)) {
						isfileNamesame = true;
						break;
					}
				}
			}

			return isfileNamesame;
	}
	
	private void writeIntoFile(int cloudId, String devicePath) {

		    try {
		    	
		    	// The lock is static, so appends from every instance are serialized and lines from
		    	// concurrent threads do not interleave.
		    	synchronized (lock) {
		    		
		        devicePath = devicePath + "\n";
		        String fileName="/zallavia//bkpOverview/restoreablesize.txt";
		          Files.write(Paths.get(fileName), devicePath.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		    	}
			} catch (IOException e) {
	            System.err.println("Error appending to the file: " + e.getMessage());
			}
		      
		   
	}
	
	  /**
	   * Input is Base64 text of GZIP data, and the output is decoded as UTF-8. Null or empty input
	   * is returned unchanged. Malformed Base64 throws IllegalArgumentException, and non-GZIP
	   * bytes throw IOException.
	   */
	  public String decompress(String compressedData) throws IOException {
	        if (compressedData == null || compressedData.isEmpty()) {
	            return compressedData;
	        }

	        byte[] compressedBytes = Base64.getDecoder().decode(compressedData);
	        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedBytes));
	             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
	            byte[] buffer = new byte[1024];
	            int len;
	            while ((len = gis.read(buffer)) != -1) {
	                baos.write(buffer, 0, len);
	            }
	            return new String(baos.toByteArray(), "UTF-8");
	        }
	    }

	@Override
	public BackUpImage getLabelIdsByFileNameAndDeviceUUID(Device device,String fileName, int cloudId) {
		return  backUpImageDao.getLabelIdsByFileNameAndDeviceUUID(device,fileName, cloudId);
	}
	
	@Override
	public BackUpImage getBackupImageByObjId(Device device,String backupImageObjId, int cloudId) {
		return  backUpImageDao.getBackupImageByObjId(device,backupImageObjId,cloudId);
	}

}
