/*
 * Serializable Lombok bean carrying execution runtime settings, with builder, accessors and both
 * constructors.
 */
package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import org.springframework.lang.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExecutionRuntimeProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private String jarOssObject; //oss中保存jar包的地址
    /**
     * Only this field is marked nullable, so readers must handle a missing local jar path.
     */
    @Nullable
    private String jarPath;
    private String cu; //计算单元
    private String imageId; //镜像id
    private String resourceGroupId;  //资源组id
}
