-- Stand-in of the CIP database (database can_cip), for tests and local runs only.
-- Read by the gateway's CipDatasourceClient (tenant datasources, JDBC config sync) and
-- CipUserLookupService (user names). Re-loadable: tables are created if absent, then their rows replaced.
CREATE TABLE IF NOT EXISTS cip_datasource (
    id                   BIGSERIAL    PRIMARY KEY,
    tenant_id            VARCHAR(128) NOT NULL,
    source_name          VARCHAR(256),
    source_display_name  VARCHAR(256),
    conn_config          TEXT         NOT NULL,
    is_active            BOOLEAN      NOT NULL DEFAULT TRUE
);
CREATE TABLE IF NOT EXISTS cip_user (
    user_id   VARCHAR(128) PRIMARY KEY,
    username  VARCHAR(256) NOT NULL
);

DELETE FROM cip_datasource;
DELETE FROM cip_user;

-- t1: PostgreSQL tenant_demo; t2: MariaDB tenant_demo (user demo/demo); t3: PRESTO (no driver);
-- the inactive t1 row sorts before demo_pg and must be ignored.
INSERT INTO cip_datasource (tenant_id, source_name, source_display_name, conn_config, is_active) VALUES
    ('t1', 'demo_pg', 'Demo PG',
     '{"engineType":"POSTGRESQL","url":"jdbc:postgresql://127.0.0.1:5432/tenant_demo","user":"postgres","password":"postgres"}', TRUE),
    ('t2', 'demo_mysql', 'Demo MySQL',
     '{"engineType":"MYSQL","url":"jdbc:mysql://127.0.0.1:3306/tenant_demo","user":"demo","password":"demo"}', TRUE),
    ('t3', 'demo_presto', 'Demo Presto',
     '{"engineType":"PRESTO","url":"jdbc:presto://127.0.0.1:8080/hive/default","user":"presto","password":""}', TRUE),
    ('t1', 'demo_old', 'Demo Old',
     '{"engineType":"POSTGRESQL","url":"jdbc:postgresql://127.0.0.1:5432/old_demo","user":"postgres","password":"postgres"}', FALSE);

INSERT INTO cip_user (user_id, username) VALUES
    ('u1', 'Alice'),
    ('u2', 'Bob'),
    ('u3', 'Carol');
