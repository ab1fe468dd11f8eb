/*
 * Fixed set of agent connection states, each pairing a string code with a Chinese display
 * description. Callers read them through getValue and getDesc, since the enum offers no lookup by
 * code.
 */
package com.aliyun.migration.teleport.cloud.enums;

public enum AgentConnectionStatusEnum {
    NOT_STARTED("Not_Started", "申请license成功，需要手动刷新页面"),
    ONLINE("Online", "在线"),
    OFFLINE("Offline", "离线"),
    STARTED("Started", "已启动(网络未连接)"),
    INSTALLING("Installing", "安装中"),
    STOPPED("Stopped", "停止"),
    INSTALL_FAILED("Install_Failed", "安装失败")

    ;

    private String value;

    private String desc;

    AgentConnectionStatusEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
