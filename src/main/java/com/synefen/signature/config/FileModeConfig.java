/*
 * Holds the read FTP's connection settings and a thread-pool size in static fields. Spring fills
 * them through the instance setters when it creates this bean, and static getters then hand them
 * to code that is not managed by Spring. Until the bean exists, every value is null or zero.
 */
package com.synefen.signature.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The read FTP, where index and data files arrive. Spring fills the static fields from
 * application.properties, so the FTP classes can read them without being beans.
 */
@Component
public class FileModeConfig {
    private static String host;
    private static int port;
    private static String userName;
    private static String password;
    private static String filePath;
    /**
     * Read directly as a public field, since it has no getter. It is zero until its setter runs.
     */
    public static int threadPoolSize;

    public static String getHost() {
        return host;
    }

    public static int getPort() {
        return port;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static String getFilePath() {
        return filePath;
    }

    @Value("${ftp.read.host}")
    public void setHost(String value) {
        host = value;
    }

    /**
     * A property that does not convert to an int makes the bean, and so the context, fail to
     * start.
     */
    @Value("${ftp.read.port}")
    public void setPort(int value) {
        port = value;
    }

    @Value("${ftp.read.user-name}")
    public void setUserName(String value) {
        userName = value;
    }

    @Value("${ftp.read.password}")
    public void setPassword(String value) {
        password = value;
    }

    @Value("${ftp.read.file-path}")
    public void setFilePath(String value) {
        filePath = value;
    }

    @Value("${ftp.read.thread-pool-size}")
    public void setThreadPoolSize(int value) {
        threadPoolSize = value;
    }
}
