/*
 * Deprecated response wrapper with private payload, app id, error code and loop timeout fields and
 * no accessors.
 */
package com.belvevex.network.entity;

/**
 * 数据接口返回封装
 *
 */

@Deprecated
public class BaseLoopMessageEntity {

    private String data;
    private String AppId;
    private int ErrorCode;
    private int TimeoutLoop;


}
