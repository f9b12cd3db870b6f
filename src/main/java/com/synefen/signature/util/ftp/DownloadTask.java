package com.synefen.signature.util.ftp;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Reads one file of the read FTP through a new connection. The only caller, FtpUtil.download,
 * passes no connection and no latch, so those two arguments are not kept. Exceptions of the read
 * are thrown unchanged.
 */
public class DownloadTask implements Callable<DownloadResult> {
    private final String path;
    private final String fileName;

    public DownloadTask(FtpConnection ftp, CountDownLatch latch, String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public DownloadResult call() throws Exception {
        return new DownloadResult(fileName, new FtpConnection().getFileContent(path, fileName));
    }
}
