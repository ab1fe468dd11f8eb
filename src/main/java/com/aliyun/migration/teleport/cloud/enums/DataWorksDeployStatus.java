/*
 * DataWorks deploy states, each with a Chinese description; isCompleted lets a poller decide when
 * to stop waiting.
 */
package com.aliyun.migration.teleport.cloud.enums;

/**
 * DataWorks 发布状态枚举
 *
 */
public enum DataWorksDeployStatus {
    /**
     * Init
     */
    Init("初始化"),
    /**
     * Running
     */
    Running("运行中"),
    /**
     * Success
     */
    Success("运行成功"),
    /**
     * Fail
     */
    Fail("运行失败"),
    /**
     * Termination
     */
    Termination("被终止"),
    /**
     * Cancel
     */
    Cancel("被取消");

    private String description;

    DataWorksDeployStatus(String description) {
        this.description = description;
    }

    /**
     * Any status other than Init or Running counts as completed, compared case-insensitively, so
     * "success", an unknown string and even null all return true.
     */
    public static boolean isCompleted(String status) {
        return !Init.name().equalsIgnoreCase(status) && !Running.name().equalsIgnoreCase(status);
    }

    public String getDescription() {
        return description;
    }
}
