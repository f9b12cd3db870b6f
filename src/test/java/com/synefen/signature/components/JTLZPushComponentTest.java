package com.synefen.signature.components;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.synefen.signature.StubbedTest;
import com.synefen.signature.controller.JTLZController;
import com.synefen.signature.task.JTLZTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class JTLZPushComponentTest extends StubbedTest {
    @Autowired
    private JTLZTask jtlzTask;
    @Autowired
    private JTLZController jtlzController;
    @Autowired
    private JTLZPushComponent jtlzPushComponent;
    @Autowired
    private JTLZComponent jtlzComponent;

    private static String request(String certificateNumber) {
        return "{\"data\":{\"service_item_code\":\"S-1\",\"service_item_name\":\"证照\",\"operator\":\"op\","
                + "\"data_fields\":{\"ZZHM\":\"" + certificateNumber + "\"}}}";
    }

    private static String ackCode(String reply) {
        return JSON.parseObject(reply).getString("ack_code");
    }

    /** The batch files on the write FTP whose names end with the suffix and that name the reply. */
    private static List<Path> batches(String suffix, String replyName) throws IOException {
        try (Stream<Path> files = Files.list(writeFolder(""))) {
            // Batch files are matched on their content as well as their name, because batch files
            // from other tests share the folder and the suffix.
            return files.filter(file -> file.getFileName().toString().startsWith("BATCH-OUT-JTLZ--"))
                    .filter(file -> file.getFileName().toString().endsWith(suffix))
                    .filter(file -> {
                        try {
                            return text(file).contains(replyName);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .toList();
        }
    }

    @Test
    void indexBatchIssuesEachListedFile() throws Exception {
        drop("IN-j1-x-ITEMJ1-1.bcx", request("J1-1"));
        drop("IN-j1-x-ITEMJ1-2.bcx", request("J1-2"));
        drop("IN-j1-x-ITEMJ1-3.bcx", "");
        // The list has empty entries from the leading and doubled commas, a data file that is
        // empty (-3) and a name with no file at all (-4). Only -1 and -2 are expected to get
        // replies and batch entries.
        drop("INJTLZ-j1.bcx", ",IN-j1-x-ITEMJ1-1.bcx,,IN-j1-x-ITEMJ1-2.bcx,IN-j1-x-ITEMJ1-3.bcx,IN-j1-x-ITEMJ1-4.bcx");
        drop("INJTLZ-j1-empty.bcx", "");

        jtlzTask.signatureJTLZ();

        assertThat(ackCode(text(writeFolder("OUT-j1-x-ITEMJ1-1.bcx")))).isEqualTo("SUCCESS");
        assertThat(ackCode(text(writeFolder("OUT-j1-x-ITEMJ1-2.bcx")))).isEqualTo("SUCCESS");
        assertThat(writeFolder("OUT-j1-x-ITEMJ1-3.bcx")).doesNotExist();
        assertThat(writeFolder("OUT-j1-x-ITEMJ1-4.bcx")).doesNotExist();
        // The batch name ends with an underscore plus the index file name, as in
        // BATCH-OUT-JTLZ--<digits>_INJTLZ-j1.bcx.
        List<Path> batch = batches("_INJTLZ-j1.bcx", "OUT-j1-x-ITEMJ1-1.bcx");
        assertThat(batch).hasSize(1);
        assertThat(JSON.parseArray(text(batch.get(0)))).extracting(entry -> ((JSONObject) entry).getString("fileName"))
                .containsExactlyInAnyOrder("OUT-j1-x-ITEMJ1-1.bcx", "OUT-j1-x-ITEMJ1-2.bcx");
        // An empty reply name matches any content, so this asserts that the empty index produced
        // no batch file at all.
        assertThat(batches("_INJTLZ-j1-empty.bcx", "")).isEmpty();
        // Both index files and the two issued data files are gone from the read FTP afterwards;
        // the empty -3 file is not part of this check.
        for (String name : List.of("INJTLZ-j1.bcx", "INJTLZ-j1-empty.bcx", "IN-j1-x-ITEMJ1-1.bcx", "IN-j1-x-ITEMJ1-2.bcx")) {
            assertThat(readFolder(name)).doesNotExist();
        }
    }

    @Test
    void duplicateCertificateIsAbolishedAndIssuedAgain() throws Exception {
        assertThat(ackCode(jtlzComponent.license_issue("ITEMJ2", request("J2-1")))).isEqualTo("SUCCESS");
        drop("IN-j2-x-ITEMJ2-1.bcx", request("J2-1"));

        // Calls the array form that the controller uses, with isFz false.
        jtlzPushComponent.execute("trace", new String[]{"IN-j2-x-ITEMJ2-1.bcx"}, false);

        assertThat(ackCode(text(writeFolder("OUT-j2-x-ITEMJ2-1.bcx")))).isEqualTo("SUCCESS");
    }

    @Test
    void directIssueGivesFailureRepliesForEmptyAndBadFiles() throws Exception {
        drop("IN-j3-x-ITEMJ3-1.bcx", request("J3-1"));
        drop("IN-j3-x-ITEMJ3-2.bcx", "");
        // This name lacks the -x-ITEM shape of the others. Despite its valid content, the test
        // expects a failure reply with code 12409, the same code as for the empty file.
        drop("IN-j3-bad.bcx", request("J3-3"));

        // All three prefixed names are returned, including the two that fail.
        assertThat(jtlzController.directly("IN-j3-", false)).hasSize(3);

        assertThat(ackCode(text(writeFolder("OUT-j3-x-ITEMJ3-1.bcx")))).isEqualTo("SUCCESS");
        for (String failed : List.of("OUT-j3-x-ITEMJ3-2.bcx", "OUT-j3-bad.bcx")) {
            JSONObject reply = JSON.parseObject(text(writeFolder(failed)));
            assertThat(reply.getString("ack_code")).isEqualTo("FAILURE");
            assertThat(reply.getJSONArray("errors").getJSONObject(0).getString("code")).isEqualTo("12409");
        }
        List<Path> batch = batches(".bcx", "OUT-j3-bad.bcx");
        assertThat(batch).hasSize(1);
        // A direct run puts _directly- and twelve digits where a task run puts the index name.
        assertThat(batch.get(0).getFileName().toString()).matches("BATCH-OUT-JTLZ--\\d+_directly-\\d{12}\\.bcx");
        JSONArray entries = JSON.parseArray(text(batch.get(0)));
        // Failed replies are batch entries too, so the batch holds all three.
        assertThat(entries).hasSize(3);
        assertThat(readFolder("IN-j3-x-ITEMJ3-1.bcx")).doesNotExist();
    }

    @Test
    void directAbolishUploadsTheReplyWithoutBatchEntry() throws Exception {
        assertThat(ackCode(jtlzComponent.license_issue("ITEMJ4", request("J4-1")))).isEqualTo("SUCCESS");
        drop("IN-j4-x-ITEMJ4-1.bcx", "{\"data\":{\"service_item_code\":\"S-1\",\"id_code\":\"J4-1\",\"operator\":\"op\"}}");

        assertThat(jtlzController.directly("IN-j4-", true)).containsExactly("IN-j4-x-ITEMJ4-1.bcx");

        assertThat(ackCode(text(writeFolder("OUT-j4-x-ITEMJ4-1.bcx")))).isEqualTo("SUCCESS");
        // Abolishing uploads only the reply, so no batch file mentions any OUT-j4- name.
        assertThat(batches(".bcx", "OUT-j4-")).isEmpty();
    }
}
