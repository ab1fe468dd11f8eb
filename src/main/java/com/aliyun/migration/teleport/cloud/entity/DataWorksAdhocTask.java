/*
 * Holds the inputs for one ad-hoc DataWorks task run: workspace, script, resource group, image,
 * task identity and owner, plus optional run data such as extra arguments, outputs and
 * dependencies. Lombok generates the accessors, equals/hashCode, toString, both constructors and a
 * builder. The @NotNull marks take effect only when a Jakarta Validation validator checks the
 * object.
 */
package com.aliyun.migration.teleport.cloud.entity;

import com.aliyun.migration.teleport.cloud.enums.TaskNodeType;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * The builder goes through the all-args constructor, so any field not set on the builder stays
 * null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DataWorksAdhocTask implements Serializable {
    /**
     * A fixed version id means Java serialization does not derive one from the class's fields.
     */
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * 工作空间ID
     */
    @NotNull
    private Long projectId;
    /**
     * 任务脚本
     */
    @NotNull
    private String script;
    /**
     * 资源组ID
     */
    @NotNull
    private String resourceGroupId;
    /**
     * 镜像ID
     */
    @NotNull
    private String image;
    /**
     * 节点cu配置
     */
    private String cu;
    /**
     * 任务的uuid
     */
    @NotNull
    private String taskUid;
    /**
     * 任务名
     */
    @NotNull
    private String taskName;
    /**
     * 任务类型
     */
    private String taskType;
    /**
     * 稽核批次id
     */
    private String dataCheckBatchToken;
    /**
     * 任务所有者id
     */
    @NotNull
    private String owner;
    /**
     * 占位业务日期
     */
    private Long bizDate;

    /**
     * 用户id
     */
    private String uid;

    /**
     * 原始工作流 id
     */
    private Long workflowInstanceId;

    /**
     * extra, 执行时的补充参数
     */
    private List<String> extra;

    /**
     * 输出参数
     */
    private List<String> outputs;


    /**
     * 依赖的节点
     */
    private List<String> dependencies;

    /**
     * 节点类型
     */
    private TaskNodeType nodeType;
}
