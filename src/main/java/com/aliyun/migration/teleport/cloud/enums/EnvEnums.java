/*
 * Names the process environment variables that hold cloud credentials, endpoints, bucket and role
 * ARNs. Each constant's name is itself the variable name read through System.getenv, and desc is
 * only a Chinese label for it.
 */
package com.aliyun.migration.teleport.cloud.enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 环境变量配置
 */
public enum EnvEnums {
    /**
     * OSS访问的ak
     */
    LHM_OSS_AK("OSS访问的AK"),
    /**
     * oss访问的sk
     */
    LHM_OSS_SK("OSS访问的SK"),

    LHM_OSS_ENDPOINT("OSS的endpoint"),

    LHM_OSS_BUCKET("OSS的bucket"),
    /**
     * DataWorks访问的ak
     */
    LHM_DW_AK("DataWorks访问的AK"),
    /**
     * dw访问的sk
     */
    LHM_DW_SK("DataWorks访问的SK"),

    LHM_STS_UID("STS主账号ID"),
    /**
     * sts访问的AK(已废弃)
     */
    @Deprecated(since = "v1.4.0")
    LHM_STS_AK("STS访问的AK"),
    /**
     * sts访问的sk（已废弃）
     */
    @Deprecated(since = "v1.4.0")
    LHM_STS_SK("STS访问的SK"),
    /**
     * sts扮演的角色名
     */
    LHM_STS_ROLE("STS扮演的角色名"),
    /**
     * mns访问的ak
     */
    LHM_MNS_AK("MNS访问的AK"),
    /**
     * mns访问的sk
     */
    LHM_MNS_SK("MNS访问的SK"),
    /**
     * mns零信任扮演角色的arn
     */
    LHM_MNS_AKLESS_ARN("MNS零信任扮演角色的arn"),

    LHM_STS_AKLESS_ARN("STS零信任扮演角色的arn"),

    LHM_SLR_AK("SLR访问的AK"),
    LHM_SLR_SK("SLR访问的SK"),
    LHM_SLR_AKLESS_ARN("SLR零信任扮演角色的arn"),
    ;
    private static final Logger log = LoggerFactory.getLogger(EnvEnums.class);

    private String desc;

    EnvEnums(String desc) {
        this.desc = desc;
    }

    /**
     * Falls back to defaultValue when the variable is unset, empty or whitespace-only, since
     * StringUtils.hasText rejects all three; for example LHM_OSS_BUCKET set to "  " returns the
     * default.
     */
    public static String getValue(EnvEnums env, String defaultValue) {
        String envValue = getValue(env);
        return StringUtils.hasText(envValue) ? envValue : defaultValue;
    }

    /**
     * Reads the variable named exactly as the constant, for example LHM_DW_AK, returning null when
     * it is not set.
     */
    public static String getValue(EnvEnums env) {
        return System.getenv(env.name());
    }

    public String getDesc() {
        return desc;
    }
}
