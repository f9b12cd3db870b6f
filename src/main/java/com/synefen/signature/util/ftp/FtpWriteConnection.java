/*
 * Holds one FTP session for writing, opened in the constructor with timeouts and credentials from
 * FileWriteConfig. Uploads reject names that contain CJK ideographs and create each missing
 * segment of the target directory. They then store the content in binary mode, reconnecting first
 * if the socket has dropped. fileNames lists a directory and keeps only recent files whose names
 * start with a keyword. The is_connected flag is set after login, gates directory changes and is
 * cleared by disconnect.
 */
package com.synefen.signature.util.ftp;

import com.synefen.signature.config.FileWriteConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpWriteConnection {

    private static final Logger logger = LoggerFactory.getLogger(FtpWriteConnection.class);

    /**
     * One client per instance carries the control connection and the working directory across
     * calls, so a directory change in one call affects the next.
     */
    private FTPClient ftp = new FTPClient();
    private boolean is_connected = false;

    /**
     * Config timeouts are in seconds and are multiplied by 1000 because FTPClient takes
     * milliseconds. A failed connect or login is logged rather than thrown, which leaves
     * is_connected false.
     */
    public FtpWriteConnection() {
        this.is_connected = false;
        this.ftp.setDefaultTimeout(FileWriteConfig.defaultTimeoutSecond * 1000);
        this.ftp.setConnectTimeout(FileWriteConfig.connectTimeoutSecond * 1000);
        this.ftp.setDataTimeout(FileWriteConfig.dataTimeoutSecond * 1000);
        try {
            initConnect(FileWriteConfig.getHost(), FileWriteConfig.getPort(), FileWriteConfig.getUserName(), FileWriteConfig.getPassword());
        } catch (IOException e) {
            logger.error("FtpWriteConnection 初始化发生异常", e);
        }
    }


    /**
     * Skips connect when the socket is already open, but always re-enters passive mode, checks the
     * last reply code and logs in. An unknown host becomes an IOException. A negative reply or a
     * rejected login closes the socket before throwing.
     */
    private void initConnect(String host, int port, String user, String password) throws IOException {
        try {
            if (!this.ftp.isConnected()) {
                this.ftp.connect(host, port);
            }
        } catch (UnknownHostException ex) {
            throw new IOException("Can't find FTP server '" + host + "'");
        }
        this.ftp.enterLocalPassiveMode();
        int reply = this.ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            disconnect();
            throw new IOException("Can't connect to server '" + host + "'");
        }
        if (!this.ftp.login(user, password)) {
            this.is_connected = false;
            disconnect();
            throw new IOException("Can't login to server '" + host + "'");
        }
        this.is_connected = true;
    }

    /**
     * 判断是否包含中文
     */
    public static boolean hasChineseUsingRegex(String str) {
        // Matches when any character falls in U+4E00 to U+9FA5: "报告.pdf" matches and "report.pdf"
        // does not.
        return str.matches(".*[\u4e00-\u9fa5]+.*");
    }

    /**
     * Throws only for null or empty content. It returns false when the name contains CJK or when
     * storeFile fails or throws. The stored bytes are the string's own bytes in the platform
     * default charset.
     */
    public boolean uploadBase64(String path, String ftpFileName, String base64Content) throws IOException {
        boolean is = false;
        // 文件的base64字符串为空则抛出异常
        if (base64Content == null || base64Content.isEmpty()) {
            logger.error("fail to upload out file({}) with base64Content empty", ftpFileName);
            throw new IOException("Can't upload. The base64 content is empty.");
        }

        // 拆解文件名与路径
        conv(path, ftpFileName);

        // 若文件名中包含了中文则掩耳盗铃一刀切
        if (FtpWriteConnection.hasChineseUsingRegex(ftpFileName)) {
            logger.error("fail to upload out file({}) with hasChineseUsingRegex", ftpFileName);
            return false;
        }

        // 若路径不为空则设置路径
        if (StringUtils.isNotEmpty(path)) {
            // Reading the GBK bytes back as ISO-8859-1 lets FTPClient, whose control channel
            // defaults to ISO-8859-1, pass those GBK bytes through unchanged.
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            setWorkingDirectory(path);
        }
        // 保证文件编码不异常
        ftpFileName = new String(ftpFileName.getBytes("GBK"), "iso-8859-1");

        byte[] decodedBytes = base64Content.getBytes();
        // The constructor may have failed to connect, or the server may have dropped the socket,
        // so the session is reopened before storing.
        if (!ftp.isConnected()) {
            this.initConnect(FileWriteConfig.getHost(), FileWriteConfig.getPort(), FileWriteConfig.getUserName(), FileWriteConfig.getPassword());
        }

        try (InputStream in = new ByteArrayInputStream(decodedBytes)) {
            String filePath = path + "/" + ftpFileName;
            // Turns backslashes into forward slashes: path "dir\sub" with "a.txt" becomes
            // "dir/sub/a.txt".
            filePath = filePath.replace("\\", "/");
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            is = ftp.storeFile(filePath, in);
            logger.error("success to upload out file(rt:{}-size={}byte):{}", is, decodedBytes.length, ftpFileName);
        } catch (Exception e) {
            logger.error("fail to upload out file uploadBase64 exception:{}-{}", path, ftpFileName, e);
        }
        return is;
    }


    /**
     * 装换文件名与文件路径
     */
    private static void conv(String path, String ftpFileName) {
        ftpFileName = ftpFileName.startsWith("/") ? ftpFileName : "/" + ftpFileName;
        Path sourcePath = Paths.get(path + ftpFileName);
        if (sourcePath.getParent() != null) {
            path = sourcePath.getParent().toAbsolutePath().toString();
        }
        ftpFileName = sourcePath.getFileName().toString();
    }

    /**
     * Lists the current directory, after changing to path when one is given. It keeps plain files
     * that start with keyword ("IN-" when keyword is empty) and whose adjusted timestamp is at
     * most five minutes old. Each step is added to a trace that finally logs even when listing
     * throws.
     */
    public List<String> fileNames(String path, String keyword) throws IOException {
        if (StringUtils.isEmpty(keyword)) {
            keyword = "IN-";
        }
        StringBuilder sb = new StringBuilder();
        try {
            if (StringUtils.isNotEmpty(path)) {
                path = new String(path.getBytes("GBK"), "iso-8859-1");
                sb.append("=======>获取ftp目录下所有文件业务节点：001<=======");
                setWorkingDirectory(path);
            }
            sb.append("=======>获取ftp目录下所有文件业务,ftp路径：" + path + ",关键字：" + keyword + "<=======");
            List<String> recentFiles = new ArrayList<>();
            FTPFile[] files = ftp.listFiles();
            sb.append(String.format("=======>获取ftp目录下所有文件业务节点：003<=======:获取ftp目录下所有文件的数量 size=%s", files.length));
            long currentTime = System.currentTimeMillis();
            // 5 * 60 * 1000 = 300000 ms, so at current time T a file passes when its adjusted time
            // is at least T - 300000.
            long fiveMinutesAgo = currentTime - (5 * 60 * 1000);

            for (FTPFile file : files) {
                // Adds the time zone's offset at the epoch to the listed time; a UTC+8 zone adds
                // 28800000 ms, and UTC adds nothing.
                Long fileTime = file.getTimestamp().getTimeInMillis() + file.getTimestamp().getTimeZone().getOffset(0);
                if (file.isFile() && fileTime >= fiveMinutesAgo && file.getName().startsWith(keyword)) {
                    sb.append(String.format("=======>获取ftp目录下所有文件业务有效文件名：%s<=======", file.getName()));
                    recentFiles.add(file.getName());
                } else {
                    sb.append(String.format("=======>获取ftp目录下所有文件业务有效文件名-->不符合：%s<=======", file.getName()));
                }
            }
            sb.append(String.format("=======>获取ftp目录下所有最近5分钟内生成的文件的数量：%s<=======", recentFiles.size()));
            return recentFiles;
        } finally {
            logger.error("fileNames 跟踪信息:{}", sb);
        }
    }

    /**
     * Acts only while the socket is open. Logout errors are logged, and errors from closing the
     * socket are ignored, so the flag is cleared whenever a connection existed.
     */
    public void disconnect() throws IOException {
        if (this.ftp.isConnected()) {
            try {
                this.ftp.logout();
            } catch (IOException ex) {
                logger.error("disconnect断开连接发生异常", ex);
            }
            try {
                this.ftp.disconnect();
            } catch (Exception ex) {
            }
            this.is_connected = false;
        }
    }

    /**
     * Returns false without contacting the server when not logged in. Otherwise it creates any
     * missing segments, then changes into dir and returns whether that change succeeded.
     */
    private boolean setWorkingDirectory(String dir) {
        if (!this.is_connected)
            return false;
        try {
            if (!createDirectory(dir))
                return false;
            return this.ftp.changeWorkingDirectory(dir);
        } catch (IOException e) {
            logger.error("setWorkingDirectory断开连接发生异常", e);
            return false;
        }
    }

    public boolean isConnected() {
        return this.is_connected;
    }


    /**
     * Returns false for an empty path and true for the root. A path that can be entered at once
     * creates nothing. Otherwise the session ends inside the path, and false means a makeDirectory
     * call failed.
     */
    private boolean createDirectory(String remote) throws IOException {
        if (StringUtils.isEmpty(remote))
            return false;
        // A missing final "/" is added, so "/a/b/c" yields "/a/b/c/" and every segment is created.
        String directory = remote.endsWith("/") ? remote : remote + "/";
        if (!directory.equalsIgnoreCase("/") &&
                !this.ftp.changeWorkingDirectory(directory)) {
            int start = 0;
            int end = 0;
            if (directory.startsWith("/")) {
                start = 1;
                this.ftp.changeWorkingDirectory("/");
            } else {
                start = 0;
            }
            end = directory.indexOf("/", start);
            // Walks one segment at a time from the root (or, for a relative path, the current
            // directory), creating and entering each one relative to the previous. For "/a/b/" it
            // visits "a" (1..2), then "b" (3..4), and stops when indexOf returns -1.
            do {
                String subDirectory = remote.substring(start, end);
                if (!this.ftp.changeWorkingDirectory(subDirectory)) {
                    if (!this.ftp.makeDirectory(subDirectory)) {
                        logger.error("mack directory error :/" + subDirectory);
                        return false;
                    }
                    this.ftp.changeWorkingDirectory(subDirectory);
                }
                start = end + 1;
                end = directory.indexOf("/", start);
            } while (end > start);
        }
        return true;
    }

}
