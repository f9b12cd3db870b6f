/*
 * Checks FtpUtil, the pooled read connections and the write connection against the embedded FTP
 * server. Results are read back through the server's home folders on disk. Each test uses its own
 * name prefix (T5 to T8), because all tests in the run share those folders and the listing checks
 * filter by prefix.
 */
package com.synefen.signature.util.ftp;

import static org.assertj.core.api.Assertions.assertThat;

import com.synefen.signature.StubbedTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpTest extends StubbedTest {

    @Test
    void fileCallsStoreReadAndDelete(@TempDir Path local) throws Exception {
        // The upload stores the given text as it is, without decoding it. downloadAsBase64 then
        // encodes the stored bytes once more.
        assertThat(FtpUtil.uploadBase64("/", "T5-a.txt", "aGVsbG8=")).isTrue();
        assertThat(text(readFolder("T5-a.txt"))).isEqualTo("aGVsbG8=");
        assertThat(FtpUtil.downloadAsBase64("/", "T5-a.txt"))
                .isEqualTo(Base64.getEncoder().encodeToString("aGVsbG8=".getBytes()));
        File copy = local.resolve("copy.txt").toFile();
        assertThat(FtpUtil.downloadFile("/", "T5-a.txt", copy)).isTrue();
        assertThat(text(copy.toPath())).isEqualTo("aGVsbG8=");

        FtpConnection ftp = new FtpFactory().getFtp();
        // With an explicit connection, getFileContent leaves the file in place, and disConnect
        // then deletes it.
        assertThat(FtpUtil.getFileContent(ftp, "/", "T5-a.txt")).isEqualTo("aGVsbG8=");
        assertThat(readFolder("T5-a.txt")).exists();
        FtpUtil.disConnect(ftp, "/", "T5-a.txt");
        assertThat(readFolder("T5-a.txt")).doesNotExist();

        Files.createDirectories(readFolder("t5"));
        drop("t5/T5-b.txt", "second");
        // Without a connection argument, getFileContent reads through a pooled client and deletes
        // the file after the read.
        assertThat(FtpUtil.getFileContent("/t5", "T5-b.txt")).isEqualTo("second");
        assertThat(readFolder("t5/T5-b.txt")).doesNotExist();
        // a character whose bytes cross byte 1024 comes back whole
        drop("T5-e.txt", "a".repeat(1023) + "证照");
        // The 1023 ASCII bytes put the three UTF-8 bytes of the first Chinese character at offsets
        // 1023 to 1025.
        assertThat(FtpUtil.getFileContent("/", "T5-e.txt")).isEqualTo("a".repeat(1023) + "证照");

        drop("T5-c.txt", "third");
        assertThat(FtpUtil.delFilename("/", "T5-c.txt")).isTrue();
        assertThat(readFolder("T5-c.txt")).doesNotExist();
    }

    @Test
    void fileCallsRefuseChineseNamesAndExistingLocalFiles(@TempDir Path local) throws Exception {
        // A name with Chinese characters is refused on every call. Upload gives false and writes
        // nothing, downloadAsBase64 gives an empty string and downloadFile gives false.
        assertThat(FtpUtil.uploadBase64("/", "T5-证照.txt", "abc")).isFalse();
        assertThat(readFolder("T5-证照.txt")).doesNotExist();
        drop("T5-证照.txt", "abc");
        assertThat(FtpUtil.downloadAsBase64("/", "T5-证照.txt")).isEmpty();
        assertThat(FtpUtil.downloadFile("/", "T5-证照.txt", local.resolve("cjk").toFile())).isFalse();

        drop("T5-d.txt", "remote");
        Path existing = Files.writeString(local.resolve("existing.txt"), "local");
        // downloadFile does not overwrite an existing local file: it returns false and the local
        // content stays.
        assertThat(FtpUtil.downloadFile("/", "T5-d.txt", existing.toFile())).isFalse();
        assertThat(text(existing)).isEqualTo("local");
    }

    @Test
    void listingsKeepRecentFilesByPrefixNewestNameFirst() throws Exception {
        drop("T6-1", "1");
        drop("T6-3", "3");
        drop("T6-2", "2");
        drop("T6-old", "old");
        drop("IN-t6.bcx", "in");
        // Backdating by 10 × 60 × 1000 ms makes T6-old ten minutes old, so the recent-only listing
        // of filenames leaves it out.
        assertThat(readFolder("T6-old").toFile().setLastModified(System.currentTimeMillis() - 10 * 60 * 1000)).isTrue();

        assertThat(FtpUtil.filenames("/", "T6-")).containsExactlyInAnyOrder("T6-1", "T6-2", "T6-3");
        Files.createDirectories(readFolder("t6"));
        drop("t6/T6-in-folder", "f");
        assertThat(FtpUtil.filenames("/t6", "T6-")).containsExactly("T6-in-folder");
        // Even with an empty prefix, the test expects every listed name to start with IN-.
        assertThat(FtpUtil.filenames("/", "")).contains("IN-t6.bcx").allMatch(name -> name.startsWith("IN-"));

        FtpConnection ftp = ThreadFtpContext.getFtpConnection();
        // getFiles keeps T6-old and sorts names in descending order, so T6-old comes first ('o'
        // sorts after the digits). A limit of 2 keeps the first two names, and 0 keeps all of
        // them.
        assertThat(FtpUtil.getFiles(ftp, "T6-", 2)).containsExactly("T6-old", "T6-3");
        assertThat(FtpUtil.getFiles(ftp, "T6-", 0)).containsExactly("T6-old", "T6-3", "T6-2", "T6-1");

        Files.delete(readFolder("IN-t6.bcx"));
        Files.writeString(writeFolder("T6-reply"), "reply");
        FtpWriteConnection writer = new FtpWriteConnection();
        // The writer lists the write FTP's folder, so only T6-reply matches, not the T6- files on
        // the read side.
        assertThat(writer.fileNames("/", "T6-")).containsExactly("T6-reply");
        writer.disconnect();
    }

    @Test
    void parallelDownloadKeepsInputOrderThenPooledReadsFollowInTurn() throws Exception {
        String[] names = {"T7-c", "T7-a", "T7-b"};
        for (String name : names) {
            drop(name, "content of " + name);
        }
        // The files are read in parallel, each on a new connection, yet the results come back in
        // the order of the names given.
        List<DownloadResult> results = FtpUtil.download("/", names);
        assertThat(results).extracting(DownloadResult::getFileName).containsExactly(names);
        assertThat(results).extracting(DownloadResult::getContent)
                .containsExactly("content of T7-c", "content of T7-a", "content of T7-b");

        // reads in a row on the pooled clients: each gets its own file, not the one before, and deletes it
        for (String name : names) {
            // borrowConnection completes any pending transfer before it lends a client, so each
            // read in turn gets its own file.
            assertThat(FtpUtil.getFileContent("/", name)).isEqualTo("content of " + name);
            assertThat(readFolder(name)).doesNotExist();
        }
    }

    @Test
    void writerCreatesFoldersAndReopensAfterDisconnect() throws Exception {
        // The writer creates the missing folders t8 and t8/sub before storing the file.
        assertThat(FtpWriteUtil.uploadBase64("/t8/sub/", "T8-a.bcx", "first")).isTrue();
        assertThat(text(writeFolder("t8/sub/T8-a.bcx"))).isEqualTo("first");
        // a folder named without a trailing slash is created too
        assertThat(FtpWriteUtil.uploadBase64("/t8/last", "T8-c.bcx", "third")).isTrue();
        assertThat(text(writeFolder("t8/last/T8-c.bcx"))).isEqualTo("third");
        // Once the writer is closed, the next upload opens a new one through ThreadFtpContext.
        ThreadFtpContext.disConnectFtpWriter();
        assertThat(FtpWriteUtil.uploadBase64("/", "T8-b.bcx", "second")).isTrue();
        assertThat(text(writeFolder("T8-b.bcx"))).isEqualTo("second");
        // Closing the writer here keeps this thread from carrying it into another test.
        ThreadFtpContext.disConnectFtpWriter();
    }
}
