/*
 * Serializable data holder describing one image entry: its jar type, path, object name, version,
 * image id, tenant id, and integer active and official flags. Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 镜像类型
     */
    private String jarType;

    /**
     * 镜像路径
     */
    private String jarPath;

    /**
     * 镜像名称
     */
    private String jarObjectName;

    /**
     * 镜像版本
     */
    private String jarVersion;

    /**
     * imageId
     */
    private String imageId;

    /**
     * 是否使用
     */
    private Integer isActive;

    /**
     * 是否官方版本
     */
    private Integer isOfficial;

    /**
     * 租户id
     */
    private String tenantId;

}
