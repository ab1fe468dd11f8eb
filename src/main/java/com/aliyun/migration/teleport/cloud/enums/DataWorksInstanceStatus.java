/*
 * DataWorks instance states, each with a Chinese description, ranging from waiting and checking
 * phases to the two outcomes Success and Failure; isCompleted tells a caller whether an instance
 * has finished.
 */
package com.aliyun.migration.teleport.cloud.enums;

/**
 * DataWorks 实例状态枚举
 *
 */
public enum  DataWorksInstanceStatus {
    /**
     * 未运行
     */
    NotRun("未运行"),
    /**
     * 运行中
     */
    Running("运行中"),
    /**
     * 等待 TriggerTime 到来
     */
    WaitTime("等待 TriggerTime 到来"),
    /**
     * 分支条件检验
     */
    CheckingCondition("分支条件检验"),
    /**
     * 等待资源
     */
    WaitResource("等待资源"),
    /**
     * 执行失败
     */
    Failure("执行失败"),
    /**
     * 执行成功
     */
    Success("执行成功"),
    /**
     * 下发给数据质量校验
     */
    Checking("下发给数据质量校验"),
    /**
     * 等待外部触发，触发式节点会在等待时间后变成等待触发
     */
    WaitTrigger("等待外部触发，触发式节点会在等待时间后变成等待触发");

    private String description;

    DataWorksInstanceStatus(String description) {
        this.description = description;
    }

    /**
     * Only an exact, case-sensitive Success or Failure counts as completed; WaitResource,
     * Checking, lowercase "success" and null all return false, unlike the case-insensitive deploy
     * check.
     */
    public static boolean isCompleted(String status) {
        return Success.name().equals(status) || Failure.name().equals(status);
    }

    public String getDescription() {
        return description;
    }
}
