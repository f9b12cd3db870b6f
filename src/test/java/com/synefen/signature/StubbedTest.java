package com.synefen.signature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;

import stubs.StubServers;

/**
 * Starts, once for all tests, Apache FtpServer and the JTLZ stand-in on the ports that
 * application.properties names, in a new folder, and the service's context with its scheduled
 * task held back, so each test runs the task itself.
 */
@SpringBootTest(properties = "jtlz.task.delay=3600000")
public abstract class StubbedTest {
    private static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("ftp");
            StubServers.start(ROOT, 2121, 8089);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A file in the read FTP user's home folder. */
    protected static Path readFolder(String name) {
        return ROOT.resolve("read").resolve(name);
    }

    /** A file in the write FTP user's home folder. */
    protected static Path writeFolder(String name) {
        return ROOT.resolve("write").resolve(name);
    }

    protected static void drop(String name, String content) throws IOException {
        Files.writeString(readFolder(name), content);
    }

    protected static String text(Path file) throws IOException {
        return Files.readString(file);
    }
}
