package com.synefen.signature.util.ftp;

public class FtpFactory {

    /**
     * A connection to the read FTP; its FTP clients come from FtpConnection's shared pool.
     */
    public FtpConnection getFtp() {
        return new FtpConnection();
    }
}
