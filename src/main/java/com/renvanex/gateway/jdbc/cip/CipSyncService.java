package com.renvanex.gateway.jdbc.cip;

import com.renvanex.gateway.can.service.DatabaseConfigManager;
import com.renvanex.gateway.jdbc.repository.JdbcConfigRepository;
import com.renvanex.gateway.jdbc.service.JdbcConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Copies a tenant's JDBC settings from its active CIP datasource into jdbc_configs.
 */
@Service
public class CipSyncService {

    private static final Logger log = LoggerFactory.getLogger(CipSyncService.class);

    private final CipDatasourceClient cipDatasourceClient;
    private final EngineTypeMapper mapper;
    private final JdbcConfigManager jdbcConfigManager;
    private final JdbcConfigRepository jdbcConfigRepository;
    private final DatabaseConfigManager dbConfigManager;

    public CipSyncService(CipDatasourceClient cipDatasourceClient, EngineTypeMapper mapper,
                          JdbcConfigManager jdbcConfigManager, JdbcConfigRepository jdbcConfigRepository,
                          DatabaseConfigManager dbConfigManager) {
        this.cipDatasourceClient = cipDatasourceClient;
        this.mapper = mapper;
        this.jdbcConfigManager = jdbcConfigManager;
        this.jdbcConfigRepository = jdbcConfigRepository;
        this.dbConfigManager = dbConfigManager;
    }

    /**
     * Reads the settings without saving them. CIP trouble is reported in syncError.
     */
    public CipSyncResult syncFromCip(String tenantId) {
        if (dbConfigManager.getCipDataSource() == null) {
            return failed("CIP database is not configured");
        }
        CipDatasourceConfig ds = cipDatasourceClient.findByTenant(tenantId);
        if (ds == null) {
            return failed("no active CIP datasource for tenant " + tenantId);
        }
        EngineTypeMapper.Rewrite rewritten = mapper.rewrite(ds.url(), ds.engineType(), null);
        return new CipSyncResult(ds.engineType(), ds.url(), ds.user(), ds.password(),
                rewritten.supported(), rewritten.unsupportedReason(), null);
    }

    /**
     * Saves a supported result through JdbcConfigManager, keeping the existing limits. Otherwise
     * only the lastSyncError of an existing row is updated; a tenant without a row gets the
     * unsupported CIP values saved with that lastSyncError. Writes nothing when CIP is not
     * configured or has no datasource for the tenant.
     */
    public CipSyncResult syncFromCipAndPersist(String tenantId) {
        if (dbConfigManager.getCipDataSource() == null) {
            return failed("CIP database is not configured");
        }
        CipSyncResult result = syncFromCip(tenantId);
        Map<String, Object> existing = jdbcConfigRepository.findByTenantId(tenantId);
        // With no row yet (a new tenant), an unsupported engine is saved as well, so that its
        // lastSyncError below has a row to be recorded on.
        if (result.supported() || (existing == null && result.syncError() == null)) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("engineType", result.engineType());
            body.put("url", result.url());
            body.put("username", result.user());
            body.put("password", result.password());
            if (existing != null) {
                body.put("maxPoolSize", existing.get("maxPoolSize"));
                body.put("maxRows", existing.get("maxRows"));
                body.put("queryTimeoutSeconds", existing.get("queryTimeoutSeconds"));
            }
            jdbcConfigManager.saveConfig(tenantId, body);
            if (result.supported()) {
                log.info("Synced JDBC config from CIP for tenant {}: engineType={}", tenantId, result.engineType());
                return result;
            }
            existing = jdbcConfigRepository.findByTenantId(tenantId);
        }
        if (existing != null) {
            // saveConfig would clear lastSyncError, so the row is written through the repository.
            Map<String, Object> row = new LinkedHashMap<>(existing);
            row.put("lastSyncError",
                    result.unsupportedReason() != null ? result.unsupportedReason() : result.syncError());
            jdbcConfigRepository.save(tenantId, row);
            log.warn("CIP sync for tenant {} not applied: {}", tenantId, row.get("lastSyncError"));
        }
        return result;
    }

    private static CipSyncResult failed(String syncError) {
        return new CipSyncResult(null, null, null, null, false, null, syncError);
    }
}
