package com.renvanex.gateway.dimension.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.Test;

/** Match types, normalisation, LIKE escaping and order of the value cache, through the resolve endpoint. */
class DimensionValueRepositoryTest extends GatewayTestSupport {

    @Test
    void matchTypesNormaliseTheTermAndEscapeLikeWildcards() {
        syncedTenant("t1");
        Resp r = userCall("t1", "GET", "/api/metrics/dimensions/resolve?metrics=order_cnt&value="
                + enc("ＺＨＥＪＩＡＮＧ,we,ejian,an,2024_01,%"), null);
        assertThat(r.status()).isEqualTo(200);
        assertThat(r.body())
                .contains("## ＺＨＥＪＩＡＮＧ\n- province(省份): Zhejiang [EXACT]\n")
                .contains("## we\n- channel(渠道): web [PREFIX]\n")
                .contains("## ejian\n- province(省份): Zhejiang [CONTAINS]\n")
                // same match type: shorter values first, then by value
                .contains("## an\n- province(省份): Jiangsu [CONTAINS], Shanghai [CONTAINS], Zhejiang [CONTAINS], Guangdong [CONTAINS]\n")
                .contains("## 2024_01\n- 未匹配到任何维度值\n")
                .endsWith("## %\n- 未匹配到任何维度值");
    }
}
