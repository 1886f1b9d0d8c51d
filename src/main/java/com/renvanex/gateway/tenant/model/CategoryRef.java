package com.renvanex.gateway.tenant.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 分类引用：兼容纯 string 与 {@code { id, name }} 两种形式。<p>
 *
 * 纯 string 形式解析为 {@code name=原值, id=null}；序列化时为 null 的字段不输出。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record CategoryRef(String id, String name) {
}
