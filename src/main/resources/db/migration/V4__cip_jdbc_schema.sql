CREATE TABLE jdbc_configs (
    tenant_id              VARCHAR(128)   NOT NULL PRIMARY KEY,
    engine_type            VARCHAR(64),
    url                    VARCHAR(2048),
    username               VARCHAR(256),
    password               VARCHAR(1024),
    max_pool_size          INTEGER        NOT NULL DEFAULT 5,
    max_rows               INTEGER        NOT NULL DEFAULT 1000,
    query_timeout_seconds  INTEGER        NOT NULL DEFAULT 30,
    last_sync_error        TEXT,
    created_at             BIGINT         NOT NULL,
    updated_at             BIGINT         NOT NULL
);
