/*
 * Uploads to the write FTP through the calling thread's writer and turns an IOException into a
 * logged false. The writer stays open until ThreadFtpContext.disConnectFtpWriter.
 */
package com.synefen.signature.util.ftp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpWriteUtil {
    private static final Logger logger = LoggerFactory.getLogger(FtpWriteUtil.class);

    /**
     * Uploads through this thread's writer to the write FTP; an IOException gives false.
     */
    public static boolean uploadBase64(String ftpPath, String ftpFileName, String base64Content) {
        try {
            return ThreadFtpContext.getFtpWriteConnection().uploadBase64(ftpPath, ftpFileName, base64Content);
        } catch (IOException e) {
            // The exception goes last so SLF4J logs its stack trace.
            logger.error("failed to upload to the write ftp:path={},filename={}", ftpPath, ftpFileName, e);
            return false;
        }
    }
}
