/*
 * Handler contract whose preAccept hook returns true unless an implementation overrides it.
 */
package com.aliyun.migration.teleport.cloud.client;

public interface MessageHandler<T> {

    int handle();

    default boolean preAccept() {
        return true;
    }

    void accept(T t);
}
