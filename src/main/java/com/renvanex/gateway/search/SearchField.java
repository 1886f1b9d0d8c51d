package com.renvanex.gateway.search;

/** 倒排索引字段。权重由 {@link Bm25fParams} 配置。 */
public enum SearchField {
    /** 名称 */
    NAME,
    /** 别名 */
    ALIAS,
    /** 描述 */
    DESC,
    /** 示例文本 */
    SAMPLE
}
