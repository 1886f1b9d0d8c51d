-- Stand-in of the CAN semantic database (database can_semantic), for tests and local runs only.
-- Read by the gateway's DatasetTableResolver (PHYSICAL_TABLE of a dataset) and CanKeyResolver
-- (CAN platform API keys). Re-loadable: tables are created if absent, then their rows replaced.
CREATE TABLE IF NOT EXISTS public.semantic_dataset (
    id            BIGSERIAL    PRIMARY KEY,
    tenant_id     VARCHAR(128) NOT NULL,
    name          VARCHAR(256) NOT NULL,
    catalog_name  VARCHAR(256),
    schema_name   VARCHAR(256),
    is_deleted    BOOLEAN      NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS public.semantic_accelerate_view_config (
    id          BIGSERIAL    PRIMARY KEY,
    name        VARCHAR(800) NOT NULL,
    view_guid   VARCHAR(256),
    is_deleted  BOOLEAN      NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS public.semantic_api_key (
    api_key     VARCHAR(128) PRIMARY KEY,
    tenant_id   VARCHAR(128) NOT NULL,
    user_id     VARCHAR(128) NOT NULL,
    name        VARCHAR(256),
    is_deleted  BOOLEAN      NOT NULL DEFAULT FALSE
);

DELETE FROM public.semantic_dataset;
DELETE FROM public.semantic_accelerate_view_config;
DELETE FROM public.semantic_api_key;

-- orders → demo__public__orders → view demo_orders (the table of tenant-demo.sql);
-- users has no live view row, so its PHYSICAL_TABLE is empty. One deleted row per table.
INSERT INTO public.semantic_dataset (tenant_id, name, catalog_name, schema_name, is_deleted) VALUES
    ('t1', 'orders', 'demo', 'public', FALSE),
    ('t1', 'users', 'demo', 'public', FALSE),
    ('t1', 'orders_legacy', 'demo', 'public', TRUE);

INSERT INTO public.semantic_accelerate_view_config (name, view_guid, is_deleted) VALUES
    ('demo__public__orders', 'demo_orders', FALSE),
    ('demo__public__users', 'demo_users_dropped', TRUE);

INSERT INTO public.semantic_api_key (api_key, tenant_id, user_id, name, is_deleted) VALUES
    ('can-pk-alice-0001', 't1', 'u1', 'Alice', FALSE),
    ('can-pk-bob-0002', 't1', 'u2', 'Bob', TRUE);
