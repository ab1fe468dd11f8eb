package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * Form-upload credentials for a browser: a signed post policy limited to one directory.
 */
@Data
public class TeleportOssAccountVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ak;
    private String securityToken;
    private String endpoint;
    private String bucket;
    private String policy;
    private String signature;
    // epoch seconds
    private Long expire;
    private String dir;
}
