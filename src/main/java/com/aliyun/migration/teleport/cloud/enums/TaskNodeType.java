/*
 * DataWorks node types, each mapped to the type string that getType returns.
 */
package com.aliyun.migration.teleport.cloud.enums;

/**
 * dataworks上支持的节点类型
 */
public enum TaskNodeType {
    SHELL("DIDE_SHELL"),
    ODPS_SPARK("ODPS_SPARK");
    private String type;
    TaskNodeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
