package com.aliyun.migration.teleport.cloud.enums;

/**
 * 访问云端的方式，AK 为直接使用 accessKey 访问，STS 为扮演一个角色访问
 */
public enum CloudAccessType {
    /**
     * Only these two modes exist; their string form is just name().
     */
    AK, STS
}
