package com.renvanex.gateway.jdbc.cip;

/**
 * Outcome of reading a tenant's JDBC settings from CIP. syncError is set when nothing could be
 * read; otherwise supported and unsupportedReason come from EngineTypeMapper.
 */
public record CipSyncResult(String engineType, String url, String user, String password, boolean supported,
                            String unsupportedReason, String syncError) {
}
