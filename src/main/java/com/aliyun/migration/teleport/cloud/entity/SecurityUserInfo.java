package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * Temporary credentials issued by STS for an account.
 */
@Data
public class SecurityUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    private String accessKeyId;
    private String accessKeySecret;
    private String sessionToken;
    // ISO-8601 time as STS gives it
    private String expireTime;
}
