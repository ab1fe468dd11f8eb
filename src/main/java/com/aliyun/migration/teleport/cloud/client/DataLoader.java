/*
 * Sink loader contract: init takes sink settings, then load handles a value with a uid and a
 * nullable task prefix.
 */
package com.aliyun.migration.teleport.cloud.client;

import com.aliyun.migration.teleport.cloud.entity.SinkProperties;

import org.springframework.lang.Nullable;

public interface DataLoader<T> {

    void init(SinkProperties sinkProperties);

    String load(T t, String uid, @Nullable String taskPrefix);
}
