/*
 * Holds the MNS connection details for one region. The constructor derives the internal and public
 * endpoint URLs and the queue name, and each setter can overwrite one of those values afterward.
 */
package com.aliyun.migration.teleport.cloud.mns;

import com.aliyun.migration.teleport.cloud.enums.DeployEnv;

public class MnsEndpoint {

    /**
     * region
     */
    private String region;

    /**
     * 服务内网地址
     */
    private String vpcEndpoint;

    /**
     * 服务外网地址
     */
    private String publicEndpoint;

    /**
     * 队列名称
     */
    private String queueName;

    public MnsEndpoint(String region , String uid,DeployEnv env , String namespace){
        this.region = region;
        this.vpcEndpoint = String.format("http://%s.mns.%s-internal.aliyuncs.com" , uid,region);
        this.publicEndpoint = String.format("http://%s.mns.%s.aliyuncs.com" , uid,region);
        this.queueName = String.format("%s-%s-%s",namespace,region,env.getValue());
    }


    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion(){
        return this.region;
    }

    public void setVpcEndpoint(String vpcEndpoint) {
        this.vpcEndpoint = vpcEndpoint;
    }

    public String getVpcEndpoint(){
        return this.vpcEndpoint;
    }

    public void setPublicEndpoint(String publicEndpoint) {
        this.publicEndpoint = publicEndpoint;
    }

    public String getPublicEndpoint(){
        return this.publicEndpoint;
    }

    public void setQueueName(String queueName){
        this.queueName = queueName;
    }
    public String getQueueName(){
        return this.queueName;
    }
}
