/*
 * Holds the write FTP's connection settings and three timeouts in static fields. Spring sets them
 * through the instance setters when it creates this bean, and code outside Spring then reads them
 * through the getters or the public fields. Until the bean exists, each value is null or zero.
 */
package com.synefen.signature.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The write FTP, where replies and batch files go. Spring fills the static fields from
 * application.properties.
 */
@Component
public class FileWriteConfig {
    private static String host;
    private static int port;
    private static String userName;
    private static String password;
    private static String filePath;
    /**
     * The three timeouts are public and read directly, with no getters. Each stays zero until its
     * setter runs.
     */
    public static int defaultTimeoutSecond;
    public static int connectTimeoutSecond;
    public static int dataTimeoutSecond;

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

    @Value("${ftp.write.host}")
    public void setHost(String value) {
        host = value;
    }

    @Value("${ftp.write.port}")
    public void setPort(int value) {
        port = value;
    }

    @Value("${ftp.write.user-name}")
    public void setUserName(String value) {
        userName = value;
    }

    @Value("${ftp.write.password}")
    public void setPassword(String value) {
        password = value;
    }

    @Value("${ftp.write.file-path}")
    public void setFilePath(String value) {
        filePath = value;
    }

    /**
     * Each int property must convert to an int, or the context fails to start.
     */
    @Value("${ftp.write.default-timeout-second}")
    public void setDefaultTimeoutSecond(int value) {
        defaultTimeoutSecond = value;
    }

    @Value("${ftp.write.connect-timeout-second}")
    public void setConnectTimeoutSecond(int value) {
        connectTimeoutSecond = value;
    }

    @Value("${ftp.write.data-timeout-second}")
    public void setDataTimeoutSecond(int value) {
        dataTimeoutSecond = value;
    }
}
