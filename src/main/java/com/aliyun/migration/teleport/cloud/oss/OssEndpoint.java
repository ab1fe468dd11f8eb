/*
 * Resolves the OSS connection settings (region, internal and public endpoint hosts, data bucket
 * and artifact bucket) for a region and deployment environment. The static factory of joins the
 * region and the environment's value into a key, looks it up in a fixed table of five preset
 * instances, and otherwise builds names from host and bucket patterns. Presets are shared static
 * objects, so calling a setter on one that of returned changes what every later caller receives
 * for that key.
 */
package com.aliyun.migration.teleport.cloud.oss;

import com.aliyun.migration.teleport.cloud.enums.DeployEnv;

import java.util.Map;

/**
 * @description OSS config related constants/properties.
 */
public class OssEndpoint {

    private String region;
    private String vpcEndpoint;
    private String publicEndpoint;
    private String bucket;
    private String artifactBucket;

    /**
     * Unlike the other presets, this one uses the same bucket for both data and artifacts.
     */
    private static final OssEndpoint cn_hangzhou_local = new OssEndpoint("cn-hangzhou",
            "oss-cn-hangzhou-internal.aliyuncs.com",
            "oss-cn-hangzhou.aliyuncs.com",
            "lhm-waixi-qx-test",
            "lhm-waixi-qx-test");

    private static final OssEndpoint cn_hangzhou_pre = new OssEndpoint("cn-hangzhou",
            "oss-cn-hangzhou-internal.aliyuncs.com",
            "oss-cn-hangzhou.aliyuncs.com",
            "lhm-pre-cn-hangzhou",
            "lhm-pre-cn-hangzhou-artifacts");

    private static final OssEndpoint cn_hangzhou_prod = new OssEndpoint("cn-hangzhou",
            "oss-cn-hangzhou-internal.aliyuncs.com",
            "oss-cn-hangzhou.aliyuncs.com",
            "lhm-prod-cn-hangzhou",
            "lhm-prod-cn-hangzhou-artifacts");

    private static final OssEndpoint ap_southeast_1_pre = new OssEndpoint("ap-southeast-1",
            "oss-ap-southeast-1-internal.aliyuncs.com",
            "oss-ap-southeast-1.aliyuncs.com",
            "lhm-pre-southeast",
            "lhm-pre-southeast-artifacts");

    private static final OssEndpoint ap_southeast_1_prod = new OssEndpoint("ap-southeast-1",
            "oss-ap-southeast-1-internal.aliyuncs.com",
            "oss-ap-southeast-1.aliyuncs.com",
            "lhm-prod-southeast",
            "lhm-prod-southeast-artifacts");

    /**
     * Keys have the form region + "." + env value, matching the key built in of. Map.of gives an
     * immutable map and fails at class load on a duplicate key.
     */
    private static final Map<String, OssEndpoint> endpoints =
            Map.of(
                    "cn-hangzhou.local", cn_hangzhou_local,
                    "cn-hangzhou.pre", cn_hangzhou_pre,
                    "cn-hangzhou.prod", cn_hangzhou_prod,
                    "ap-southeast-1.pre", ap_southeast_1_pre,
                    "ap-southeast-1.prod", ap_southeast_1_prod
            );

    /**
     * Private, so callers get instances only through of: either a shared preset or a fresh one
     * from buildDefaultEndpoint.
     */
    private OssEndpoint(String region, String vpcEndpoint,
                        String publicEndpoint, String bucket, String artifactBucket) {
        this.region = region;
        this.vpcEndpoint = vpcEndpoint;
        this.publicEndpoint = publicEndpoint;
        this.bucket = bucket;
        this.artifactBucket = artifactBucket;
    }

    /**
     * For example, region "cn-hangzhou" with an env whose value is "prod" gives key
     * "cn-hangzhou.prod", which returns the preset. A null env throws NullPointerException here,
     * while a null region just produces a key starting with "null." that falls through to the
     * default.
     */
    public static OssEndpoint of(String region, DeployEnv env) {
        String key = String.format("%s.%s", region, env.getValue());
        OssEndpoint endpoint = endpoints.get(key);
        if (endpoint == null) {
            // No preset matched, so a new instance is built on each call rather than cached.
            return buildDefaultEndpoint(region, env);
        } else {
            return endpoint;
        }
    }

    /**
     * For example, region "eu-central-1" with env value "pre" gives hosts
     * "oss-eu-central-1-internal.aliyuncs.com" and "oss-eu-central-1.aliyuncs.com", and buckets
     * "lhm-pre-eu-central-1" and "lhm-pre-eu-central-1-artifacts".
     */
    private static OssEndpoint buildDefaultEndpoint(String region, DeployEnv env) {
        return new OssEndpoint(region, String.format("oss-%s-internal.aliyuncs.com", region),
                String.format("oss-%s.aliyuncs.com", region),
                String.format("lhm-%s-%s", env.getValue(), region),
                String.format("lhm-%s-%s-artifacts", env.getValue(), region));
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setVpcEndpoint(String vpcEndpoint) {
        this.vpcEndpoint = vpcEndpoint;
    }

    public String getVpcEndpoint() {
        return vpcEndpoint;
    }

    public void setPublicEndpoint(String publicEndpoint) {
        this.publicEndpoint = publicEndpoint;
    }

    public String getPublicEndpoint() {
        return publicEndpoint;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public void setArtifactBucket(String artifactBucket) {
        this.artifactBucket = artifactBucket;
    }

    public String getArtifactBucket() {
        return artifactBucket;
    }

}
