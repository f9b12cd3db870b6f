package com.synefen.signature.util.ftp;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Reads one file of the read FTP through the given connection, or a new one when it is null, and
 * counts the latch down when one is given. Exceptions of the read are thrown unchanged.
 */
public class DownloadTask implements Callable<DownloadResult> {
    private final FtpConnection ftp;
    private final CountDownLatch latch;
    private final String path;
    private final String fileName;

    public DownloadTask(FtpConnection ftp, CountDownLatch latch, String path, String fileName) {
        this.ftp = ftp;
        this.latch = latch;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public DownloadResult call() throws Exception {
        try {
            FtpConnection connection = ftp == null ? new FtpConnection() : ftp;
            return new DownloadResult(fileName, connection.getFileContent(path, fileName));
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
