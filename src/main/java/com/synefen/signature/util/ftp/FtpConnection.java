/*
 * Wraps file work on one FTP server (storing, fetching to a local file, as Base64 or as UTF-8
 * text, listing recent or prefixed names, deleting) around a single static pool of five clients
 * built from FileModeConfig. Each operation borrows a client, uses it and returns it in a finally
 * block, while directory preparation through setWorkingDirectory and createDirectory borrows and
 * returns its own clients. Paths and names are re-encoded from GBK bytes into ISO-8859-1 strings
 * before they reach a command, and names with CJK ideographs are refused early. getFileContent
 * alone serialises its reads on a static lock and runs them through RetryUtil, using
 * getMatchFileNames to decide whether a missing stream is worth another attempt.
 */
package com.synefen.signature.util.ftp;

import com.synefen.backend.core.exceptions.SaasRetryableException;
import com.synefen.backend.core.utils.RetryUtil;
import com.synefen.signature.config.FileModeConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class FtpConnection {

    private static final Logger log = LoggerFactory.getLogger(FtpConnection.class);

    /**
     * Shared by every instance and built once when the class loads, so host, port and credentials
     * are read from FileModeConfig at that moment and later changes to the configuration do not
     * reach the pool.
     */
    private static FtpClientPool ftpClientPool = new FtpClientPool(5, FileModeConfig.getHost(), FileModeConfig.getPort(), FileModeConfig.getUserName(), FileModeConfig.getPassword());

    /**
     * 从连接池获取连接
     * @return
     */
    private FTPClient getFtp() {
        return ftpClientPool.borrowConnection();
    }

    /**
     * The null guard covers a borrow that threw before the caller's variable was assigned, so
     * finally blocks can always call this.
     */
    private void returnFtp(FTPClient client) {
        if (client != null) {
            ftpClientPool.returnConnection(client);
        }
    }

    /**
     * Logs in again with the FileModeConfig settings; an IOException from the handshake becomes an
     * unchecked RuntimeException, so callers need no throws clause.
     */
    protected static void reconnect(FTPClient ftpClient) {
        try {
            initConnect(ftpClient, FileModeConfig.getHost(), FileModeConfig.getPort(), FileModeConfig.getUserName(), FileModeConfig.getPassword());
        } catch (IOException e) {
            log.error("ftp connect exception:host={};username={}", FileModeConfig.getHost(), FileModeConfig.getUserName(),
                    e);
            throw new RuntimeException("failed to connect ftp", e);
        }
    }

    /**
     * 初始化连接，把连接放到参数中
     * @param host
     * @param port
     * @param user
     * @param password
     * @throws IOException
     */
    private static void initConnect(FTPClient ftpClient, String host, int port, String user, String password) throws IOException {
        try {
            if (!ftpClient.isConnected()) {
                // An already connected client skips the connect, so the reply code read below is
                // then the one from the last command on that connection.
                ftpClient.connect(host, port);
            }
        }
        catch (UnknownHostException ex) {
            throw new IOException("Can't find FTP server '" + host + "'");
        }
        // Passive mode is only a local setting and takes effect on the next data transfer, so it
        // can be set before login.
        ftpClient.enterLocalPassiveMode();
        int reply = ftpClient.getReplyCode();

        // Positive completion means a 2xx reply; anything else aborts before credentials are sent.
        if (!FTPReply.isPositiveCompletion(reply)) {
            disconnect();
            throw new IOException("Can't connect to server '" + host + "'");
        }
        if (!ftpClient.login(user, password)) {
            disconnect();
            throw new IOException("Can't login to server '" + host + "'");
        }
    }

    /**
     * 以流的方式上传文件
     * @param path    存到ftp的路径，可为filename，也可以为path+filename
     * @param base64Content  base64二进制流文件内容
     * @return
     * @throws IOException
     */
    public boolean uploadBase64(String path, String ftpFileName, String base64Content) throws IOException {

        boolean is = false;
        // 文件为空的情况
        if( base64Content == null || base64Content.isEmpty()) {
            // Null and empty content are rejected before any client is borrowed, so nothing is
            // written on the server.
            throw new IOException("Can't upload. The base64 content is empty.");
        }

        // A null file name throws NullPointerException here, before any FTP work.
        conv(path, ftpFileName);

        // A name containing a CJK ideograph returns false without borrowing a client or touching
        // the server.
        if (hasChineseUsingRegex(ftpFileName)) {
            return is;
        }

        //首先进入到该文件夹下
        if (StringUtils.isNotEmpty(path)) {
            // Each GBK byte becomes one Latin-1 character, so the FTP control channel, which
            // writes ISO-8859-1 by default, sends the GBK bytes unchanged.
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            setWorkingDirectory(path);
        }

        ftpFileName = new String(ftpFileName.getBytes("GBK"), "iso-8859-1");

        //这里获取byte数据
        byte[] decodedBytes =  base64Content.getBytes();
        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();

            // The remote path is built as path plus "/" plus name with backslashes turned to
            // slashes, so "\\out" and "a.txt" give "/out/a.txt"; any exception from the store is
            // logged and the method returns false.
            try (InputStream in = new ByteArrayInputStream(decodedBytes);){
                String filePath = path + "/" + ftpFileName;
                filePath = filePath.replace("\\", "/");
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                //指定存放上传文件的目录和名字，其中目录需要在创建好后，才能从本地上传成功
                is = ftpClient.storeFile(filePath, in);
            }catch (Exception e) {
                log.error("failed to uploadBase64 file", e);
            }
        }finally {
            // The client goes back to the pool whether the store succeeded, failed or threw.
            returnFtp(ftpClient);
        }
        return is;
    }

    /**
     * path 必须为目录， ftpFileName 必须为文件名
     * @param path
     * @param ftpFileName
     */
    private static void conv(String path, String ftpFileName) {

        // A slash is prefixed when missing, so "out" and "a.txt" give the path string "out/a.txt",
        // whose parent and file name are then split apart again.
        ftpFileName = ftpFileName.startsWith("/") ? ftpFileName : "/" + ftpFileName;

        Path sourcePath = Paths.get(path + ftpFileName);

        if (sourcePath.getParent() != null) {
            path = sourcePath.getParent().toAbsolutePath().toString();
        }

        ftpFileName = sourcePath.getFileName().toString();
    }

    public static boolean hasChineseUsingRegex(String str) {
        // Matches any character in the CJK Unified Ideographs range U+4E00 to U+9FA5 anywhere in
        // the string.
        return str.matches(".*[\u4E00-\u9FA5]+.*");
    }

    /**
     * 下载指定目录的文件至本地
     * @param path 存到ftp的路径，可为filename，也可以为path+filename
     * @param ftpFileName  文件名,必须包含路径：目录和完整文件名
     * @param localFile  本地保存路径+文件名
     * @return
     * @throws IOException
     */
    public boolean download(String path, String ftpFileName, File localFile) throws IOException {
        boolean is = false;

        // The existing-file check comes first, so nothing is fetched or overwritten locally;
        // FileOutputStream creates the file before the transfer, so after a failed retrieve the
        // empty file stays and a repeat call stops here.
        if (localFile.exists()) {
            throw new IOException("Can't download '" + localFile.getAbsolutePath() + "'. This file already exists.");
        }

        // A null file name throws NullPointerException here.
        conv(path, ftpFileName);

        if (hasChineseUsingRegex(ftpFileName)) {
            return is;
        }

        System.err.println("=======>获取ftp目录下指定文件转存,ftp路径："+path+"，文件名："+ftpFileName+"<=======");
        if (StringUtils.isNotEmpty(path)) {
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            System.err.println("=======>获取ftp目录下指定文件转存,节点：101<=======");
            setWorkingDirectory(path);
        }

        ftpFileName = new String(ftpFileName.getBytes("GBK"), "iso-8859-1");

        System.err.println("=======>获取ftp目录下指定文件转存,节点：102<=======");
        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();

            // retrieveFile writes straight into the local file; exceptions are printed and logged,
            // and the method then returns false.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localFile));) {
                String filePath = path + "/" + ftpFileName;
                filePath = filePath.replace("\\", "/");
                System.err.println("=======>获取ftp目录下指定文件,实际路径："+filePath+"<=======");
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                is = ftpClient.retrieveFile(filePath, out);
            } catch (Exception e) {
                System.err.println("=======>获取ftp目录下指定文件转存,节点：103<=======");
                e.printStackTrace();
                log.error("failed to download file", e);
            }

            System.err.println("=======>获取ftp目录下指定文件转存,节点：104<=======");
        } finally {
            returnFtp(ftpClient);
        }
        return is;
    }

    /**
     * 下载指定目录的文件并返回Base64内容
     * @param path 存到ftp的路径，可为filename，也可以为path+filename
     * @param ftpFileName  文件名,必须包含路径：目录和完整文件名
     * @return
     * @throws IOException
     */
    public String downloadAsBase64(String path, String ftpFileName) throws IOException {

        conv(path, ftpFileName);

        if (hasChineseUsingRegex(ftpFileName)) {
            return "";
        }


        if (StringUtils.isNotEmpty(path)) {
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            setWorkingDirectory(path);
        }

        ftpFileName = new String(ftpFileName.getBytes("GBK"), "iso-8859-1");
        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 OutputStream out = new BufferedOutputStream(baos)){
                String filePath = path + "/" + ftpFileName;
                filePath = filePath.replace("\\", "/");
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                // A false reply is turned into an IOException, which the catch below rewraps with
                // only its message.
                boolean is = ftpClient.retrieveFile(filePath, out);
                if (!is) {
                    throw new IOException("Failed to retrieve file: " + filePath);
                }
                // The buffered stream holds the last bytes until flushed, so toByteArray would
                // otherwise miss the tail of the file.
                out.flush();
                byte[] fileBytes = baos.toByteArray();
                return Base64.getEncoder().encodeToString(fileBytes);
            } catch (Exception e) {
                throw new IOException("Error while downloading file: " + e.getMessage());
            }
        } finally {
            returnFtp(ftpClient);
        }
    }

    /**
     * Static, so getFileContent calls on every instance take turns borrowing and reading, and one
     * read at a time runs across the whole class.
     */
    private static Object _staticInstanceLock = new Object();

    /**
     * 获取文件内容
     *
     * @param path         存到ftp的路径，可为filename，也可以为path+filename
     * @param ftpFileName  文件名,必须包含路径：目录和完整文件名
     * @return
     * @throws IOException
     */
    public String getFileContent(String path, String ftpFileName) throws IOException {
        conv(path, ftpFileName);

        if (StringUtils.isNotEmpty(path)) {
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            setWorkingDirectory(path);
        }

        ftpFileName = new String(ftpFileName.getBytes("GBK"), "iso-8859-1");
        StringBuilder content = new StringBuilder();
        // The name gets a leading slash so that joining it to the directory yields, for example,
        // "/out" plus "/a.txt" = "/out/a.txt".
        ftpFileName = ftpFileName.startsWith("/") ? ftpFileName : "/" + ftpFileName;

        if (hasChineseUsingRegex(ftpFileName)) {
            // 不应该发生这里来了
            log.error("[BAD-ERROR]--the file does not match expected:{}", ftpFileName);
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String remoteFile =  path + ftpFileName;
        sb.append(String.format("org-remote-file=%s;", remoteFile));
        // With a blank path the leading slash is dropped, so "" and "/a.txt" give the relative
        // "a.txt", resolved against the server's current directory; sb keeps both forms for the
        // log track.
        if (StringUtils.isBlank(path) && ftpFileName.startsWith("/")) {
            ftpFileName = ftpFileName.substring(1);
            remoteFile = path + ftpFileName;
            sb.append(String.format("re-org-remote-file=%s;", remoteFile));
        }

        InputStream inputStream = null;
        try {
            String finalRemoteFile = remoteFile;
            AtomicInteger retryCount = new AtomicInteger(0);
            // The lambda may run more than once; retryCount counts the runs that got no stream, so
            // a later success is logged with how many attempts failed.
            inputStream = RetryUtil.execute(() -> {
                InputStream is = null;
                // The whole file is copied into memory inside the lock, so the pooled client is
                // free again before the content is decoded.
                synchronized (_staticInstanceLock){
                    FTPClient selectedFtpClient = null;
                    try {
                        selectedFtpClient = getFtp();
                        is = selectedFtpClient.retrieveFileStream(finalRemoteFile);
                        if (is != null) {
                            // The transfer is read to its end and completed before the client
                            // goes back to the pool, so the next borrower finds no reply pending.
                            try (InputStream data = is) {
                                is = new ByteArrayInputStream(data.readAllBytes());
                            }
                            selectedFtpClient.completePendingCommand();
                        }
                    } finally {
                        returnFtp(selectedFtpClient);
                    }
                }

                if (is == null) {
                    retryCount.incrementAndGet();

                    // A null stream is retried only when a listing finds at least one name that
                    // starts with the file's name. With no match the null passes through and the
                    // method returns an empty string.
                    Collection<String> matchedFiles = getMatchFileNames(FilenameUtils.getName(finalRemoteFile), 10);

                    // 可重试的异常
                    if (!CollectionUtils.isEmpty(matchedFiles)) {
                        throw new SaasRetryableException(String.format("can not read remoteFile=%s;", finalRemoteFile));
                    }
                }

                if (retryCount.get() > 0) {
                    log.error("After retry success to get content with retryCount={};file={}", retryCount, finalRemoteFile);
                }

                return is;
            });

            // A null result means no stream and no listed name with that prefix, reported as an
            // empty string with "EMPTY" in the track.
            if (inputStream == null) {
                sb.append("EMPTY;");
                return "";
            }

            try (InputStream in = new BufferedInputStream(inputStream);) {
                // decoded in one piece, so no character is split between two reads
                content.append(new String(in.readAllBytes(), "UTF-8"));
                sb.append("OK");
                log.warn("Success to read content:{}", sb);
            } catch (Exception e) {
                log.error("failed to read content(remoteFile={}, track={})",  remoteFile, sb, e);
                throw new RuntimeException(String.format("getFileContent exception:path=%s;fileName=%s;track=%s", path, ftpFileName, sb), e);
            }

            return content.toString();
        }finally {
            if (inputStream != null) {
                // Closes the in-memory stream on every path, including the empty and error
                // returns.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * 获取的最近5分钟所有的文件列表
     * @param path 存到ftp的路径，可为xx.txt，也可以为/xx/yy/xx.txt
     * @return 文件列表
     * @throws IOException
     */
    public List<String> fileNames(String path, String keyword) throws IOException {
        // An empty or null keyword falls back to the prefix "IN-".
        if (StringUtils.isEmpty(keyword)) {
            keyword = "IN-";
        }
        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();

            System.err.println("=======>获取ftp目录下所有文件业务,ftp路径："+path+",关键字："+keyword+"<=======");
            if (StringUtils.isNotEmpty(path)) {
                System.err.println("=======>获取ftp目录下所有文件业务节点：001.1<=======");
                path = new String(path.getBytes("GBK"), "iso-8859-1");
                setWorkingDirectory(path);
                System.err.println("=======>获取ftp目录下所有文件业务节点：001<=======");
            }
            System.err.println("=======>获取ftp目录下所有文件业务节点：002<=======");
            List<String> recentFiles = new ArrayList<>();
            // The path is listed by name, since the working directory was set on another borrow.
            FTPFile[] files = ftpClient.listFiles(StringUtils.isNotEmpty(path) ? path : null);
            System.err.println("=======>获取ftp目录下所有文件业务节点：003<=======");
            long currentTime = System.currentTimeMillis();
            // Only entries whose adjusted time is at or after now minus 300,000 ms are kept.
            long fiveMinutesAgo = currentTime - 5 * 60 * 1000; // 5 minutes

            System.err.println("=======>获取ftp目录下所有文件的数量："+files.length+"<=======");

            for (FTPFile file : files) {
                System.err.println("=======>获取ftp目录下所有文件的名称.filename："+file.getName()+"<=======");
                // The zone's offset at the epoch is added to the server timestamp; in a zone eight
                // hours ahead of UTC that adds 28,800,000 ms before the comparison.
                Long fileTime = file.getTimestamp().getTimeInMillis()+file.getTimestamp().getTimeZone().getOffset(0);
                // Directories and links are skipped through isFile, and the name must start with
                // the keyword, so with "IN-" the name "in-1.txt" is not matched.
                if (file.isFile() && fileTime >= fiveMinutesAgo && file.getName().startsWith(keyword)) {
                    System.err.println("=======>获取ftp目录下所有文件业务有效文件名："+file.getName()+"<=======");
                    recentFiles.add(file.getName());
                }
            }
            System.err.println("=======>获取ftp目录下所有最近5分钟内生成的文件的数量："+recentFiles.size()+"<=======");
            return recentFiles;
        }finally {
            returnFtp(ftpClient);
        }
    }

    /**
     * 删除文件
     * @param path 存到ftp的路径，可为xx.txt，也可以为/xx/yy/xx.txt
     * @param filename
     * @return
     * @throws IOException
     */
    public boolean deleteFile(String path, String filename) throws IOException {

        // Missing directories along the path are created on the server before the delete is
        // attempted.
        if (StringUtils.isNotEmpty(path)) {
            path = new String(path.getBytes("GBK"), "iso-8859-1");
            setWorkingDirectory(path);
        }

        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();
            // The name is joined to the path, since the working directory was set on another
            // borrow; false means the server refused the delete.
            return ftpClient.deleteFile(StringUtils.isNotEmpty(path) ? path + "/" + filename : filename);
        }finally {
            returnFtp(ftpClient);
        }
    }

    /**
     * 释放连接
     * @throws IOException
     */
    public static void disconnect() throws IOException {
        // 由于使用的连接池，所以，不需要在每次关闭资源
    }

    /**
     * 改变工作目录
     * @param dir
     * @return
     */
    private boolean setWorkingDirectory(String dir) {
        try {
            // An empty directory name or a failed makeDirectory returns false before a client is
            // borrowed for the change.
            if(!createDirectory(dir)){
                return false;
            }
            FTPClient ftpClient = null;
            try {
                ftpClient = getFtp();

                // The change applies only to the client borrowed here, which then goes back to the
                // pool.
                return ftpClient.changeWorkingDirectory(dir);
            }finally {
                returnFtp(ftpClient);
            }
        } catch (IOException e) {
            // IOException from the directory walk is printed and reported as false rather than
            // thrown.
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 检查是否连接
     * @return
     */
    public boolean isConnected() {
        // 因为最终都会通过FtpClientPool放回到连接池中，所以，不会有 未连接的情况
        return true;
    }

    /**
     * 判断该目录是否存在，不存在就穿件
     * @throws IOException
     */
    private boolean createDirectory(String remote) throws IOException {
        // An empty or null name is reported as a failure, so setWorkingDirectory also returns
        // false.
        if (StringUtils.isEmpty(remote)) {
            return false;
        }
        // A missing final slash is added, so "/a/b/c" gives "/a/b/c/" and "a", "b" and "c" are made.
        String directory = remote.endsWith("/") ? remote : remote + "/";

        FTPClient ftpClient = null;
        try {
            ftpClient = getFtp();

            // 如果远程目录不存在，则递归创建远程服务器目录
            if (!directory.equalsIgnoreCase("/") && !ftpClient.changeWorkingDirectory(directory)) {
                int start = 0;
                int end = 0;
                // An absolute path first resets to the root, so the walk does not start from
                // wherever the pooled client was left.
                if (directory.startsWith("/")) {
                    start = 1;
                    ftpClient.changeWorkingDirectory("/");
                } else {
                    start = 0;
                }
                end = directory.indexOf("/", start);

                // Each segment is entered relatively right after it is checked or made, so the
                // walk descends one level per pass from the root, or for a relative path from the
                // current directory. For "/a/b/", start and end go 1,2 then 3,4,
                // and the loop stops when end becomes -1.
                do {
                    String subDirectory = remote.substring(start, end);
                    if (!ftpClient.changeWorkingDirectory(subDirectory)) {
                        if (!ftpClient.makeDirectory(subDirectory)) {
                            log.error("mack directory error :/" + subDirectory);
                            return false;
                        }

                        ftpClient.changeWorkingDirectory(subDirectory);
                    }

                    // A doubled slash such as "/a//b/" makes end equal start, so the loop stops
                    // there and "b" is not created.
                    start = end + 1;
                    end = directory.indexOf("/", start);
                    // 检查所有目录是否创建完毕
                } while (end > start);
            }
        } finally {
            returnFtp(ftpClient);
        }
        return true;
    }

    /**
     * 获取meta未处理的文件名
     *
     * @param prefix
     * @param limit
     * @return
     */
    public Collection<String> getMetaFileNames(String prefix, int limit) {
        Collection<String> fileNames = new ArrayList<>();
        Exception lastException = null;
        StringBuilder trace = new StringBuilder();

        // A limit of zero or below is replaced by 20.
        if (limit < 1) {
            limit = 20;
        }

        boolean successInGetPendingFiles = false;
        try {
            // Any exception from the listing is caught here, so callers always get a collection,
            // empty on failure.
            fileNames = getMatchFileNames(prefix, limit);
        } catch (Exception ex) {
            lastException = ex;
            successInGetPendingFiles = false;
        } finally {
            // Written at error level on every call, success included, with the exception attached
            // when one occurred.
            log.error("[IMPORTANT-{}] getMetaFileNames(fileNames.length={},successInGetPendingFiles={}): trace={}"
                    , lastException == null ? "SUCCESS" : "ERROR"
                    , fileNames.size()
                    , successInGetPendingFiles
                    , trace
                    , lastException);
        }

        return fileNames;
    }

    /**
     * @param prefix
     * @param limit
     * @return
     * @throws IOException
     */
    private Collection<String> getMatchFileNames(String prefix, int limit) throws IOException
    {
        // Filled inside the lambda and returned directly, so the method's result does not depend
        // on what RetryUtil.execute returns.
        Collection<String> fileNames = new ArrayList<>();

        RetryUtil.execute(() -> {
            String[] fnames = null;
            // listNames runs with no argument, so it lists the current directory of whichever
            // pooled client is borrowed.
            FTPClient ftpClient = getFtp();
            try {
                fnames = ftpClient.listNames();
            } catch (Exception ex) {
                throw new SaasRetryableException("failed to fetch listNames", ex);
            } finally {
                returnFtp(ftpClient);
            }

            Collection<String> matchedNames = new ArrayList<>();
            if (fnames != null) {
                // Names are filtered by prefix, sorted in descending order and cut to limit; with
                // "IN-1", "IN-3" and "OUT-2", prefix "IN-" and limit 1 the result is ["IN-3"].
                matchedNames = Arrays.stream(fnames)
                        .filter(name -> name.startsWith(prefix))
                        .sorted(Comparator.reverseOrder()).limit(limit).collect(Collectors.toList());

                log.error("listNames = size={};content={}", fnames.length, Arrays.stream(fnames).findFirst().orElse(null));
            }

            // Reached only after the listing succeeded, since a failed listing throws before this
            // line, so names are added once per successful attempt.
            fileNames.addAll(matchedNames);

            return  matchedNames;
        });


        // A null listing from the server leaves this collection empty.
        return fileNames;
    }
}
