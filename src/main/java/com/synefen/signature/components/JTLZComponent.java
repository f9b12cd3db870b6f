package com.synefen.signature.components;

import cn.hutool.http.HttpUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The JTLZ electronic-certificate service over HTTP: each call posts the content for an item code
 * and returns the reply body.
 */
@Component
public class JTLZComponent {
    private final String url;

    public JTLZComponent(@Value("${jtlz.url}") String url) {
        this.url = url;
    }

    public String license_issue(String item_code, String content) {
        return HttpUtil.post(url + "/license_issue?item_code=" + item_code, content);
    }

    public String license_issue_fz(String item_code, String content) {
        return HttpUtil.post(url + "/license_issue_fz?item_code=" + item_code, content);
    }
}
