package com.renvanex.gateway.can.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.renvanex.gateway.GatewayTestSupport;

import org.junit.jupiter.api.Test;

/** J27/J43: dataset summaries written by the LLM after a sync, built from the columns without it. */
class DatasetSummaryBuilderTest extends GatewayTestSupport {

    private String syncAndList() {
        assertThat(adminCall("POST", M + "/tenants/t1/sync", null).json().path("success").asBoolean()).isTrue();
        return userCall("t1", "GET", "/api/dataset/list", null).body();
    }

    @Test
    void datasetListShowsTheLlmSummaryOrTheColumnFallback() {
        syncedTenant("t1");
        try {
            configureLlm();
            assertThat(syncAndList())
                    .contains("orders,订单明细,订单明细：含 6 个字段（订单ID、下单日期、省份、渠道、用户ID）,demo_orders");

            adminCall("DELETE", M + "/llm-config", null);
            assertThat(syncAndList()).contains("orders,订单明细,\"订单明细。字段：订单ID(order_id,DIMENSION,INT)；");
        } finally {
            configureLlm();
        }
    }
}
