package com.synefen.signature.task;

import cn.hutool.core.lang.UUID;

import com.synefen.signature.components.JTLZPushComponent;
import com.synefen.signature.util.ftp.FtpUtil;
import com.synefen.signature.util.ftp.ThreadFtpContext;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("jtlzTask")
public class JTLZTask {
    private final JTLZPushComponent jtlzPushComponent;

    public JTLZTask(JTLZPushComponent jtlzPushComponent) {
        this.jtlzPushComponent = jtlzPushComponent;
    }

    /**
     * Runs every index file found on the read FTP, up to 20 a time; the pause between runs is
     * jtlz.task.delay milliseconds, and the first run waits for it too.
     */
    @Scheduled(initialDelayString = "${jtlz.task.delay}", fixedDelayString = "${jtlz.task.delay}")
    public void signatureJTLZ() {
        String traceId = UUID.fastUUID().toString();
        for (String indexName : FtpUtil.getFtpMetaFiles(ThreadFtpContext.getFtpConnection())) {
            jtlzPushComponent.execute(traceId, indexName);
        }
    }
}
