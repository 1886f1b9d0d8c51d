package com.renvanex.gateway.jdbc.cip;

/**
 * One active cip_datasource row, with engineType, url, user and password taken from its
 * conn_config JSON (null when a key is missing). The password is plain text.
 */
public record CipDatasourceConfig(String tenantId, String sourceName, String sourceDisplayName, String engineType,
                                  String url, String user, String password) {
}
