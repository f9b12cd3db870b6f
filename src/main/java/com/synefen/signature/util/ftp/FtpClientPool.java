package com.synefen.signature.util.ftp;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Logged-in FTP clients of the read FTP, kept for reuse. Nothing connects until the first borrow;
 * clients connect through FtpConnection.reconnect, which reads the same FileModeConfig values that
 * are passed here.
 */
public class FtpClientPool {
    private final int size;
    private final LinkedBlockingDeque<FTPClient> idle = new LinkedBlockingDeque<>();

    public FtpClientPool(int size, String host, int port, String userName, String password) {
        this.size = size;
    }

    /**
     * Lends the most recently returned client, so the working directory set on one borrow is
     * there on the next. A transfer that a failed read left pending is completed first, and a
     * client whose connection has gone is connected and logged in again.
     */
    public FTPClient borrowConnection() {
        FTPClient client = idle.pollFirst();
        if (client == null) {
            client = new FTPClient();
        }
        try {
            if (FTPReply.isPositivePreliminary(client.getReplyCode())) {
                client.completePendingCommand();
            }
            if (client.isConnected() && client.sendNoOp()) {
                return client;
            }
        } catch (IOException e) {
            // the connection is broken; it is made anew below
        }
        close(client);
        FtpConnection.reconnect(client);
        return client;
    }

    /**
     * Keeps the client for the next borrow, or closes it when size clients are kept already.
     */
    public void returnConnection(FTPClient client) {
        if (idle.size() < size) {
            idle.offerFirst(client);
        } else {
            close(client);
        }
    }

    private static void close(FTPClient client) {
        try {
            client.disconnect();
        } catch (IOException e) {
            // nothing more to close
        }
    }
}
