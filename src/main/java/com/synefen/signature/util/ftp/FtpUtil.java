/*
 * Wraps FTP transfers as static calls that each build their own connection through FtpFactory and
 * turn an IOException into a logged default: false, an empty string or an empty list. The batch
 * download hands each file name to a fixed thread pool of DownloadTask jobs and collects the
 * results in input order. getFileContent reads one file with up to five attempts and removes it
 * from the server once it has been read. The overloads that take an FtpConnection let a caller
 * read, list by prefix, and then delete and disconnect as separate steps.
 */
package com.synefen.signature.util.ftp;

import com.synefen.signature.config.FileModeConfig;
import com.synefen.signature.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpUtil {


    private static final Logger logger = LoggerFactory.getLogger(FtpUtil.class);


    /**
     * Synchronized on the class, so only one batch runs at a time, and each batch builds and shuts
     * down its own pool sized by FileModeConfig.threadPoolSize. Results keep the order of
     * listFileName, and a task that fails or is not done within 15 seconds of its own get is left
     * out. The waits run one after another, so later futures have also had the earlier waits to
     * finish. If any failure message contains a broken-pipe SocketException, null is returned
     * instead of the partial list, so callers must check for null.
     */
    public static synchronized List<DownloadResult> download(String ftpPath, String[] listFileName) {
        String brokenPipeMessage = "";
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(FileModeConfig.threadPoolSize);
        List<Future<DownloadResult>> results = new ArrayList<>();
        for (String fileName : listFileName) {
            DownloadTask task = new DownloadTask(null, null, ftpPath, fileName);
            results.add(newFixedThreadPool.submit(task));
        }
        List<DownloadResult> listResults = new ArrayList<DownloadResult>();
        for (Future<DownloadResult> result : results) {
            try {
                DownloadResult downloadResult = result.get(15, TimeUnit.SECONDS);
                System.err.println("=======>    FTP download DownloadResult：" + StringUtils.isNotEmpty(downloadResult.getContent()) + "   <=======");
                listResults.add(downloadResult);
            } catch (Exception e) {
                // Only the first broken-pipe message is kept; it serves only as a flag for the
                // null return below.
                if (StringUtils.isEmpty(brokenPipeMessage) && StringUtils.contains(e.getMessage(), "SocketException: Broken pipe")) {
                    brokenPipeMessage = e.getMessage();
                }
                System.err.println("=======>线程池下载ftp异常：" + e.getMessage() + "<=======");
            }
        }
        // shutdown accepts no new tasks but lets running ones finish, so a timed-out task keeps
        // running in the background.
        newFixedThreadPool.shutdown();
        if (StringUtils.isNotEmpty(brokenPipeMessage))
            listResults = null;
        return listResults;
    }

    public static boolean uploadBase64(String ftpPath, String ftpFileName, String base64Content) {
        boolean result = false;
        try {
            FtpFactory factory = new FtpFactory();
            FtpConnection ftp = factory.getFtp();
            result = ftp.uploadBase64(ftpPath, ftpFileName, base64Content);
        } catch (IOException e) {
            System.err.println("=======>上传base64文件失败ftp异常：" + e.getMessage() + "<=======");
        }
        return result;
    }

    public static boolean downloadFile(String path, String filename, File dstFile) {
        boolean result = false;
        try {
            FtpFactory factory = new FtpFactory();
            FtpConnection ftp = factory.getFtp();
            result = ftp.download(path, filename, dstFile);
        } catch (IOException e) {
            System.err.println("=======>下载文件失败ftp异常：" + e.getMessage() + "<=======");
        }
        return result;
    }

    public static String downloadAsBase64(String path, String filename) {
        String result = "";
        try {
            FtpFactory factory = new FtpFactory();
            FtpConnection ftp = factory.getFtp();
            result = ftp.downloadAsBase64(path, filename);
        } catch (IOException e) {
            System.err.println("=======>下载文件输出base64失败ftp异常：" + e.getMessage() + "<=======");
        }
        return result;
    }

    public static List<String> filenames(String path, String keyword) {
        try {
            FtpFactory factory = new FtpFactory();
            FtpConnection ftp = factory.getFtp();
            return ftp.fileNames(path, keyword);
        } catch (IOException e) {
            System.err.println("=======>获取ftp目录下所有最近5分钟内生成的文件的文件名：" + e.getMessage() + "<=======");
            return new ArrayList<String>();
        }
    }


    public static boolean delFilename(String path, String filename) {
        try {
            FtpFactory factory = new FtpFactory();
            FtpConnection ftp = factory.getFtp();
            return ftp.deleteFile(path, filename);
        } catch (IOException e) {
            logger.error("delete the ftp file:path={},filename={}",path,filename,e);
            return false;
        }
    }

    /**
     * Tries the read up to five times on one FtpConnection and returns on the first success. A
     * successful return still runs finally with lastException null, so the file is deleted and the
     * shared static connection is closed. Failed attempts disconnect but keep the file. After five
     * failures the empty string is returned.
     */
    public static String getFileContent(String path, String ftpFileName) {
        FtpConnection ftp = new FtpConnection();
        String result = "";
        Exception lastException;
        for (int i = 0; i < 5; i ++) {
            // Reset on each attempt so that finally sees only this attempt's outcome.
            lastException = null;
            try {
                return ftp.getFileContent(path, ftpFileName);
            } catch (SocketException ex) {
                logger.error("SECURITY-ERROR-getFileContent-IO: get ftp file(path={},fileName={})exception", path, ftpFileName, ex);
                // A failed read keeps the file for the next attempt; a socket failure pauses
                // 300 ms first.
                lastException = ex;
                ThreadUtil.sleep(300);
            } catch (Exception e) {
                logger.error("SECURITY-ERROR-getFileContent: get ftp file(path={},fileName={})exception", path, ftpFileName, e);
                lastException = e;
            } finally {
                if (lastException == null) {
                    try {
                        ftp.deleteFile(path, ftpFileName);
                    } catch (Exception ex) {
                        logger.error("failed to delete file:path={};fileName={}", path, ftpFileName);
                    }
                }
                try {
                    FtpConnection.disconnect();
                } catch (IOException e) {
                    logger.error("disconnect ftp exception", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads once, neither deletes nor disconnects, and rethrows any failure as a RuntimeException
     * with the cause attached.
     */
    public static String getFileContent(FtpConnection ftp, String path, String ftpFileName) {
        try {
            return ftp.getFileContent(path, ftpFileName);
        } catch (Exception e) {
            logger.error("fail to get ftp file(path={},fileName={}) with exception", path, ftpFileName, e);
            throw new RuntimeException("failed to get fileContent", e);
        }
    }

    /**
     * Deletes before disconnecting; if the delete throws an IOException, the disconnect is skipped
     * and the error is only logged.
     */
    public static void disConnect(FtpConnection ftp, String path, String ftpFileName) {
        try {
            ftp.deleteFile(path, ftpFileName);
            FtpConnection.disconnect();
        } catch (IOException e) {
            logger.error("获取ftp文件发生异常",e);
        }
    }

    /**
     * Lists up to 20 names that start with the INJTLZ- prefix.
     */
    public static Collection<String> getFtpMetaFiles(FtpConnection ftp) {
        return getFiles(ftp, "INJTLZ-", 20);
    }

    /**
     * Same lookup as getFiles, with the limit fixed at 60.
     */
    public static Collection<String> getDirectlyFiles(FtpConnection ftp,String filePrefix) {
        return ftp.getMetaFileNames(filePrefix,60);
    }

    public static Collection<String> getFiles(FtpConnection ftp, String filePrefix, int limit) {
        return ftp.getMetaFileNames(filePrefix, limit);
    }
}
