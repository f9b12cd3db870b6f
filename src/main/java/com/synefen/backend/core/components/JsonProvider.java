package com.synefen.backend.core.components;

import com.alibaba.fastjson.JSON;

import org.springframework.stereotype.Component;

@Component
public class JsonProvider {

    /**
     * Parses json into the given type; nested objects of a Map come back as JSONObject.
     */
    public <T> T getData(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
