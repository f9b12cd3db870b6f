package com.synefen.signature.util.ftp;

import java.io.IOException;

/**
 * The FTP connections of the current thread: one to the read FTP, and one writer to the write FTP
 * that stays open between uploads until disConnectFtpWriter closes it.
 */
public class ThreadFtpContext {
    private static final ThreadLocal<FtpConnection> FTP_CONNECTION = ThreadLocal.withInitial(FtpConnection::new);
    private static final ThreadLocal<FtpWriteConnection> FTP_WRITER = new ThreadLocal<>();

    public static FtpConnection getFtpConnection() {
        return FTP_CONNECTION.get();
    }

    static FtpWriteConnection getFtpWriteConnection() {
        FtpWriteConnection writer = FTP_WRITER.get();
        if (writer == null) {
            writer = new FtpWriteConnection();
            FTP_WRITER.set(writer);
        }
        return writer;
    }

    public static void disConnectFtpWriter() throws IOException {
        FtpWriteConnection writer = FTP_WRITER.get();
        FTP_WRITER.remove();
        if (writer != null) {
            writer.disconnect();
        }
    }
}
