/*
 * Deployment environments, each with a lowercase string value.
 */
package com.aliyun.migration.teleport.cloud.enums;

public enum DeployEnv {
    PROD("prod"), PRE("pre"), LOCAL("local");

    private String value;

    DeployEnv(String value) {
        this.value = value;
    }

    /**
     * Upper-cases before valueOf, so "pre" yields PRE; unknown names throw
     * IllegalArgumentException.
     */
    public static DeployEnv of(String env) {
        return valueOf(env.toUpperCase());
    }

    public String getValue() {
        return value;
    }
}
