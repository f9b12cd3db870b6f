/*
 * Pairs a file name with the text read for it; DownloadTask builds one for each file it reads.
 */
package com.synefen.signature.util.ftp;

public class DownloadResult {
    private final String fileName;
    private final String content;

    public DownloadResult(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }
}
