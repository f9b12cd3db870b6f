/*
 * Runs a signature job over files read from FTP. Each input file's content is sent to the license
 * service, and the service's reply is uploaded under the same name with "IN-" replaced by "OUT-".
 * One entry point reads a comma-separated index file, processes each listed file, then deletes the
 * index and closes the thread's FTP connections. The other takes the file names directly, can
 * route them to the fz service instead, and writes failure replies for empty or failing files.
 * Both entry points gather the reply records in a set and upload them together as one JSON batch
 * file named with a shared counter.
 */
package com.synefen.signature.components;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSONObject;
import com.synefen.backend.core.components.JsonProvider;
import com.synefen.backend.core.edis.JTLZResponseValueEDI;
import com.synefen.signature.config.FileModeConfig;
import com.synefen.signature.config.FileWriteConfig;
import com.synefen.signature.util.ftp.FtpConnection;
import com.synefen.signature.util.ftp.FtpUtil;
import com.synefen.signature.util.ftp.FtpWriteUtil;
import com.synefen.signature.util.ftp.ThreadFtpContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * Spring singleton, so one instance and its collaborators are shared by every thread that calls
 * either execute method.
 */
@Component
public class JTLZPushComponent {
    private final static Logger logger = LoggerFactory.getLogger(JTLZPushComponent.class);
    /**
     * Static and atomic, so batch file numbers stay distinct across threads and across both
     * execute methods within one JVM. The count starts again at 1 after a restart.
     */
    private static AtomicInteger IncrementStep = new AtomicInteger(0);
    private final JTLZComponent jtlzComponent;
    /**
     * Used only in jtlzServer, to parse the original request when a duplicate-license reply
     * triggers the fz call.
     */
    private final JsonProvider jsonProvider;

    public JTLZPushComponent(
            JTLZComponent jtlzComponent,
            JsonProvider jsonProvider) {
        this.jtlzComponent = jtlzComponent;
        this.jsonProvider = jsonProvider;
    }

    /**
     * Processes the files named in the index file readFtpName. The finally block always logs
     * timing, uploads any collected replies as a batch, deletes the index and disconnects. This
     * happens even when the index is empty or unreadable.
     */
    public void execute(String traceId, String readFtpName) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The thread-bound connection is used only for the first index read and the index delete.
        // Per-file reads go through FtpUtil without it.
        FtpConnection ftp = ThreadFtpContext.getFtpConnection();
        String[] list = null;
        Exception metaException = null;
        Exception subException = null;
        Collection<JTLZResponseValueEDI> jtlzEdis = new HashSet<>();
        String fileContent = null;
        try {
            try {
                fileContent = FtpUtil.getFileContent(ftp,
                        FileModeConfig.getFilePath(),
                        readFtpName);
            } catch (Exception ex) {
                logger.error("RETRY-Failed to obtain ftp content :{}", readFtpName, ex);
                // Fallback read without the thread connection. If this also throws, the outer
                // catch records it as metaException and no files are processed.
                fileContent = FtpUtil.getFileContent(FileModeConfig.getFilePath(), readFtpName);
            }

            if (StringUtils.isEmpty(fileContent)) {
                // Returning here still runs the finally block, so an empty index file is deleted
                // and the connections are closed.
                return;
            }

            try {
                // For example "IN-a,,IN-b" yields three entries, and the empty middle one is
                // logged and skipped below. Trailing commas produce no entries because split drops
                // trailing empty strings.
                list = fileContent.split(",");

                for (String filename : list) {
                    if (!org.springframework.util.StringUtils.hasLength(filename)) {
                        logger.error("unexpected filename={}", filename);
                        continue;
                    }

                    JTLZResponseValueEDI ediValue = null;
                    StopWatch subStopWatch = new StopWatch();
                    subStopWatch.start();
                    Exception lastException = null;

                    try {
                        String content = FtpUtil.getFileContent(FileModeConfig.getFilePath(), filename);

                        // An empty file produces no reply file and no batch entry in this path,
                        // unlike the direct execute, which writes a failure reply.
                        if (!StringUtils.isEmpty(content)) {
                            ediValue = jtlzServer(filename, content, false);
                            logger.error("success with {}->", filename, ediValue.getFileName());
                        }
                    } catch (Exception e) {
                        // Catching per file keeps one failing file from stopping the rest of the
                        // list.
                        lastException = e;
                    } finally {
                        // Only files that produced a reply record are added to the batch.
                        if (ediValue != null) {
                            jtlzEdis.add(ediValue);
                        }

                        subStopWatch.stop();
                        logger.error("{}-{} ====>filename: {} cost {} seconds jtlzTask.signatureJTLZ.jtlzServer,{}",
                                traceId,
                                readFtpName,
                                filename,
                                subStopWatch.getTotalTimeSeconds(),
                                lastException == null ? "success" : "failed",
                                lastException);
                    }
                }
            } catch (Exception ex) {
                // Set only by errors outside the per-file try, such as a failure while splitting.
                // It decides the SUCCESS/ERROR word in the summary log.
                subException = ex;
            }
        } catch (Exception ex) {
            metaException = ex;
            logger.error("metaException-ERROR {}", readFtpName, ex);
        } finally {
            stopWatch.stop();
            logger.error("{}-({}) Done for signatureJTLZ cost {} seconds {}.list.size=({}) jtlzTask.signatureJTLZ.noFile({},{}).readFtpName：{}; ",
                    traceId,
                    subException == null ? "SUCCESS" : "ERROR",
                    stopWatch.getTotalTimeSeconds(),
                    readFtpName,
                    list == null ? 0 : list.length,
                    FileModeConfig.getUserName(),
                    FileModeConfig.getFilePath(),
                    readFtpName,
                    subException);
            // The batch is uploaded only when at least one file produced a record. Upload errors
            // are logged and do not stop the delete below.
            if (!CollectionUtils.isEmpty(jtlzEdis)) {
                Exception lastException = null;
                StringBuilder trace = new StringBuilder();

                try {
                    String batchContent = JSONObject.toJSONString(jtlzEdis);
                    // With counter 7 and index "IDX.bcx" this gives "BATCH-OUT-JTLZ--7_IDX.bcx".
                    // The prefix already ends in a dash, so the format adds a second one.
                    String fileName = String.format("%s-%s_%s%s",
                            "BATCH-OUT-JTLZ-",
                            IncrementStep.incrementAndGet(),
                            readFtpName.replace(".bcx", ""),
                            ".bcx");
                    trace.append(String.format("filename=%s;", fileName));
                    boolean rt = FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), fileName, batchContent);
                    trace.append(String.format("rt=%s", rt));
                } catch (Exception ex) {
                    lastException = ex;
                } finally {
                    logger.error("{}-Done-IMPORTANT for batch file(jtlzEdis={},track={}, fileName={})",
                            lastException == null ? "SUCCESS" : "ERROR",
                            jtlzEdis.size(),
                            trace,
                            readFtpName,
                            lastException);
                }
            }

            StringBuilder sb = new StringBuilder();

            try {
                sb.append("begin to delete filename=" + readFtpName);

                try {
                    // The index is deleted whether or not processing succeeded, so the same index
                    // is not picked up again.
                    ftp.deleteFile(FileModeConfig.getFilePath(), readFtpName);
                } catch (Exception ee) {
                    Exception tryException = null;

                    try {
                        // Fallback delete without the thread connection. Its outcome is only
                        // logged.
                        FtpUtil.delFilename(FileModeConfig.getFilePath(),
                                readFtpName);
                    } catch (Exception e2) {
                        tryException = e2;
                    } finally {
                        logger.error("({})RETRY-Failed to delete ftp",
                                tryException == null ? "SUCCESS" : "ERROR",
                                readFtpName);
                    }
                }

                sb.append("step2;");
                logger.error("readFtpName-success:{}",
                        readFtpName,
                        metaException);
            } catch (Exception ex) {
                logger.error("readFtpName-failed to delete filename={};step={};exception={}",
                        readFtpName,
                        sb,
                        ex.getMessage());
            }

            try {
                try {
                    // The static disconnect is attempted first, and its failure is ignored so the
                    // writer disconnect below still runs.
                    FtpConnection.disconnect();
                } catch (Exception e1) {
                }
                ThreadFtpContext.disConnectFtpWriter();
            } catch (Exception ex) {
                logger.error("ThreadFtpContext disconnect", ex);
            }
        }
    }

    /**
     * Processes the given file names directly. With isFz the content goes to license_issue_fz and
     * no batch record is kept. Otherwise license_issue is called. This variant neither deletes
     * anything nor closes FTP connections.
     */
    public void execute(String traceId, String[] list, boolean isFz) {
        Collection<JTLZResponseValueEDI> jtlzEdis = new HashSet<>();
        Exception subException = null;
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        try {
            // A null list makes the loop throw. The outer catch stores that in subException, and
            // the summary log shows "EMPTY".
            for (String filename : list) {
                if (!org.springframework.util.StringUtils.hasLength(filename)) {
                    logger.error("directly-execute unexpected filename={}", filename);
                    continue;
                }

                JTLZResponseValueEDI ediValue = null;
                StopWatch subStopWatch = new StopWatch();
                subStopWatch.start();
                Exception lastException = null;

                try {
                    String content = FtpUtil.getFileContent(FileModeConfig.getFilePath(), filename);

                    if (StringUtils.isEmpty(content)) {
                        // An empty or missing file still gets a failure reply file and a batch
                        // record.
                        ediValue = jtlzNullRet(filename, true);
                    } else if (isFz) {
                        jtlzFzServer(filename, content);
                    } else {
                        ediValue = jtlzServer(filename, content, true);
                    }

                    // On the fz branch ediValue stays null, so the log shows null and nothing is
                    // added to the batch.
                    logger.error("directly-execute success with {}->", filename, ediValue == null ? null : ediValue.getFileName());
                } catch (Exception e) {
                    lastException = e;
                    // Builds a failure reply from the exception message. If this upload itself
                    // throws, the exception escapes the loop, the remaining files are skipped, and
                    // the outer catch records it.
                    ediValue = jtlzErrRet(filename, e.getMessage(), true);
                } finally {
                    if (ediValue != null) {
                        jtlzEdis.add(ediValue);
                    }

                    subStopWatch.stop();
                    logger.error("{}-{} ====>directly-execute: {} cost {} seconds jtlzTask.signatureJTLZ.jtlzServer,{}",
                            traceId,
                            list == null ? "EMPTY" : list.length,
                            filename,
                            subStopWatch.getTotalTimeSeconds(),
                            lastException == null ? "success" : "failed",
                            lastException);
                }
            }
        } catch (Exception ex) {
            subException = ex;
        } finally {
            stopWatch.stop();
            logger.error("{}-Done for directly-execute process files cost {} seconds size=({})",
                    subException == null ? "SUCCESS" : "ERROR",
                    stopWatch.getTotalTimeSeconds(),
                    list == null ? "EMPTY" : list.length,
                    subException);
            if (!CollectionUtils.isEmpty(jtlzEdis)) {
                Exception lastException = null;
                StringBuilder trace = new StringBuilder();
                // There is no index file here, so a "directly-" name with a minute timestamp
                // stands in for it. With counter 3 the batch file is
                // "BATCH-OUT-JTLZ--3_directly-<yyyyMMddHHmm>.bcx".
                String readFtpName = String.format("directly-%s", DateUtil.format(DateUtil.date(), "yyyyMMddHHmm"));

                try {
                    String batchContent = JSONObject.toJSONString(jtlzEdis);
                    String fileName = String.format("%s-%s_%s%s",
                            "BATCH-OUT-JTLZ-",
                            IncrementStep.incrementAndGet(),
                            readFtpName,
                            ".bcx");
                    trace.append(String.format("filename=%s;", fileName));
                    boolean rt = FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), fileName, batchContent);
                    trace.append(String.format("rt=%s", rt));
                } catch (Exception ex) {
                    lastException = ex;
                } finally {
                    logger.error("{}-Done-IMPORTANT for batch file(jtlzEdis={},track={}, fileName={})-{}",
                            lastException == null ? "SUCCESS" : "ERROR",
                            jtlzEdis.size(),
                            trace,
                            readFtpName,
                            lastException);
                }
            }
        }
    }

    /**
     * Writes a fixed FAILURE reply with error code 12409 for an empty or unreadable input and
     * returns its record. A null or empty filename returns null, and no file is written.
     */
    private JTLZResponseValueEDI jtlzNullRet(String filename, boolean outputFile) {
        if (StringUtils.isEmpty(filename)) {
            return null;
        }

        // String.replace changes every "IN-" in the name, not only the prefix.
        String outFilename = filename.replace("IN-", "OUT-");
        String result = "{\"ack_code\":\"FAILURE\",\"errors\":[{\"code\":\"12409\"," + "\"severity\":\"ERROR\"," +
                "\"message\":\"文件不存在或内容为空或异常\",\"innerCode\":\"\"}]," +
                "\"sign\":null," +
                "\"sign_method\":null," +
                "\"timestamp\":null," +
                "\"correlation_id\":null," +
                "\"response_id\":\"a40e028c-d566-44fc-a2fa-ee4b8df715dc\"," +
                "\"data\":null}";
        boolean rt = FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), outFilename, result);

        return JTLZResponseValueEDI.create(outFilename, result, rt);
    }

    /**
     * Same failure reply as jtlzNullRet, but carries the given message.
     */
    private JTLZResponseValueEDI jtlzErrRet(String filename, String msg, boolean outputFile) {
        if (StringUtils.isEmpty(filename)) {
            return null;
        }

        String outFilename = filename.replace("IN-", "OUT-");
        String result = "{\"ack_code\":\"FAILURE\",\"errors\":[{\"code\":\"12409\"," + "\"severity\":\"ERROR\"," +
                "\"message\":" + JSONObject.toJSONString(String.valueOf(msg)) + ",\"innerCode\":\"\"}]," +
                "\"sign\":null," +
                "\"sign_method\":null," +
                "\"timestamp\":null," +
                "\"correlation_id\":null," +
                "\"response_id\":\"a40e028c-d566-44fc-a2fa-ee4b8df715dc\"," +
                "\"data\":null}";
        boolean rt = FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), outFilename, result);

        return JTLZResponseValueEDI.create(outFilename, result, rt);
    }

    /**
     * Issues a license for one file and uploads the service reply as the OUT- file. A
     * duplicate-license reply first triggers an fz call built from the request, and license_issue
     * is then called again. An empty filename returns null without calling the service.
     */
    protected JTLZResponseValueEDI jtlzServer(String filename, String content, boolean outputFile) {
        if (StringUtils.isEmpty(filename)) {
            return null;
        }

        String outFilename = filename.replace("IN-", "OUT-");
        // For "IN-A-B-CODE-1.bcx" the parts are IN, A, B, CODE, 1.bcx, so item_code is CODE. A
        // name with fewer than three dashes throws ArrayIndexOutOfBoundsException to the caller.
        String[] arr = filename.split("-");
        // the item code is the fourth dash-separated part of the file name
        String item_code = arr[3];
        String result = jtlzComponent.license_issue(item_code, content);

        // Reached only when the reply text contains the service's duplicate-license message.
        if (!StringUtils.isEmpty(result) && result.contains("重复的电子证照")) {
            StringBuilder trace = new StringBuilder();
            Exception lastException = null;

            try {
                // Each trace step records whether the value just read was null. When the block
                // fails, the last step logged shows where it stopped.
                trace.append("step0;");
                Map map = jsonProvider.getData(content, Map.class);
                trace.append(String.format("step1;=%s;", map == null));
                // Assumes jsonProvider yields nested objects as JSONObject. Otherwise the cast
                // throws and the catch below logs it.
                JSONObject dataObject = (JSONObject) map.get("data");
                trace.append(String.format("step2;=%s;", dataObject == null));
                //构建 license_issue_fz 的请求体；

                JSONObject feizhiMap = new JSONObject();
                feizhiMap.put("service_item_code", dataObject.get("service_item_code"));
                feizhiMap.put("service_item_name", dataObject.get("service_item_name"));
                // A fresh random business number is used for every fz request.
                feizhiMap.put("biz_num", UUID.randomUUID().toString());
                trace.append(String.format("step3;=%s;", dataObject == null));
                JSONObject data_fields = dataObject.getJSONObject("data_fields");
                trace.append(String.format("step4;=%s;", data_fields == null));
                // The id_code for the fz request comes from data.data_fields.ZZHM in the original
                // request.
                String ZZHM = data_fields.getString("ZZHM");
                trace.append(String.format("step5;=%s;", ZZHM == null));
                feizhiMap.put("id_code", ZZHM);
                feizhiMap.put("operator", dataObject.get("operator"));
                trace.append("step6;");
                JSONObject data = new JSONObject();
                data.put("data", feizhiMap);
                String body = data.toJSONString();
                result = jtlzComponent.license_issue_fz(item_code, body);
                trace.append("step7;");
            } catch (Exception ex) {
                // Any failure in building or sending the fz request is only logged. The retry
                // below still runs.
                lastException = ex;
            } finally {
                logger.error("{}-Ignore-retry to license_issue_fz before license={};trace={}",
                        filename,
                        result,
                        trace,
                        lastException);
            }

            // The reply from this second issue call, not the fz reply, is what gets uploaded.
            result = jtlzComponent.license_issue(item_code, content);
        }

        boolean rt = FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), outFilename, result);

        return JTLZResponseValueEDI.create(outFilename, result, rt);
    }

    /**
     * Sends the file content unchanged to license_issue_fz and uploads the reply as the OUT- file.
     * It returns nothing, and it uses the same item-code rule as jtlzServer.
     */
    protected void jtlzFzServer(String filename, String content) {
        String outFilename = filename.replace("IN-", "OUT-");
        String[] arr = filename.split("-");
        // the item code is the fourth dash-separated part of the file name
        String item_code = arr[3];
        String result = jtlzComponent.license_issue_fz(item_code, content);
        FtpWriteUtil.uploadBase64(FileWriteConfig.getFilePath(), outFilename, result);
    }
}
