package com.synefen.signature.controller;

import cn.hutool.core.lang.UUID;

import com.synefen.signature.components.JTLZPushComponent;
import com.synefen.signature.util.ftp.FtpUtil;
import com.synefen.signature.util.ftp.ThreadFtpContext;

import java.io.IOException;
import java.util.Collection;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The operator's trigger: issues (or, with isFz, abolishes) the files of the read FTP whose names
 * start with the prefix, up to 60, and answers the names it took.
 */
@RestController
@RequestMapping("/jtlz")
public class JTLZController {
    private final JTLZPushComponent jtlzPushComponent;

    public JTLZController(JTLZPushComponent jtlzPushComponent) {
        this.jtlzPushComponent = jtlzPushComponent;
    }

    @PostMapping("/directly")
    public Collection<String> directly(@RequestParam String prefix,
                                       @RequestParam(defaultValue = "false") boolean isFz) throws IOException {
        Collection<String> names = FtpUtil.getDirectlyFiles(ThreadFtpContext.getFtpConnection(), prefix);
        try {
            jtlzPushComponent.execute(UUID.fastUUID().toString(), names.toArray(new String[0]), isFz);
        } finally {
            // request threads are reused: the next request opens a new writer
            ThreadFtpContext.disConnectFtpWriter();
        }
        return names;
    }
}
