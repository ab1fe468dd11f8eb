package com.aliyun.migration.teleport.cloud.utils;

import java.util.UUID;

public class IdGenerator {

    /**
     * A random UUID without hyphens, safe in an unquoted StarRocks load label.
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
