/*
 * Resolves user ids to user names against the CIP cip_user table. The input is cleaned first, then
 * queried in fixed-size chunks over one borrowed connection. Any failure drops the names gathered
 * so far and returns an empty map, so a caller gets either every name found or none.
 */
package com.renvanex.gateway.jdbc.cip;

import com.renvanex.gateway.can.service.DatabaseConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Looks up user names in the CIP database (table cip_user).
 */
@Service
public class CipUserLookupService {

    private static final Logger log = LoggerFactory.getLogger(CipUserLookupService.class);
    /**
     * Caps the number of bind parameters in one IN query: 1,200 ids run as three queries of 500,
     * 500 and 200.
     */
    private static final int CHUNK_SIZE = 500;

    private final DatabaseConfigManager dbConfigManager;

    public CipUserLookupService(DatabaseConfigManager dbConfigManager) {
        this.dbConfigManager = dbConfigManager;
    }

    /**
     * Returns user id → user name for the ids found. Blank ids are skipped; empty input, no CIP
     * pool or a query failure give an empty map.
     */
    public Map<String, String> findUsernamesByUserIds(List<String> userIds) {
        if (userIds == null) return Collections.emptyMap();
        // Drops null ids, blank ids and duplicates while keeping first-seen order, so each id is
        // bound only once.
        List<String> ids = userIds.stream().filter(id -> id != null && !id.isBlank()).distinct().toList();
        if (ids.isEmpty()) return Collections.emptyMap();

        Connection conn = dbConfigManager.getCipConnection();
        if (conn == null) return Collections.emptyMap();

        Map<String, String> result = new HashMap<>();
        // The connection is closed after the last chunk, or on the first failure.
        try (conn) {
            for (int from = 0; from < ids.size(); from += CHUNK_SIZE) {
                List<String> chunk = ids.subList(from, Math.min(from + CHUNK_SIZE, ids.size()));
                String sql = "SELECT user_id, username FROM cip_user WHERE user_id IN ("
                        + String.join(",", Collections.nCopies(chunk.size(), "?")) + ")";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    for (int i = 0; i < chunk.size(); i++) {
                        stmt.setString(i + 1, chunk.get(i));
                    }
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // An id with no cip_user row simply has no entry in the map.
                            result.put(rs.getString("user_id"), rs.getString("username"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to look up CIP user names: {}", e.getMessage());
            return Collections.emptyMap();
        }
        return result;
    }
}
