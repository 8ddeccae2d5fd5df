/*
 * Deprecated response wrapper whose app id, error code, timeout and untyped payload are public
 * fields, read and written directly.
 */
package com.belvevex.network.entity;

/**
 * 数据接口返回封装
 *
 */

@Deprecated
public class BaseMessageEntity {

    // 消息节点响应id
    public String AppId;
    // 错误代码
    public int ErrorCode;

    public int Timeout;
    // 数据集
    public Object Data;

}
