-- Stand-in of a tenant's query database (database tenant_demo), for tests and local runs only;
-- loaded on PostgreSQL and on MariaDB. Its rows equal the "orders" rows of stubs/can-data.json, so the
-- gateway's SQL query job and metric query job give the same numbers. Re-loadable (drop and create).
DROP TABLE IF EXISTS demo_orders;
CREATE TABLE demo_orders (
    order_id    INT            NOT NULL PRIMARY KEY,
    order_date  DATE           NOT NULL,
    province    VARCHAR(32)    NOT NULL,
    channel     VARCHAR(16)    NOT NULL,
    user_id     VARCHAR(16)    NOT NULL,
    amount      DECIMAL(12,2)  NOT NULL
);
INSERT INTO demo_orders (order_id, order_date, province, channel, user_id, amount) VALUES
 (1, '2024-01-01', 'Zhejiang', 'app', 'c1', 120.50),
 (2, '2024-01-01', 'Jiangsu', 'web', 'c2', 80.00),
 (3, '2024-01-02', 'Zhejiang', 'web', 'c3', 45.00),
 (4, '2024-01-02', 'Guangdong', 'app', 'c1', 200.00),
 (5, '2024-01-03', 'Jiangsu', 'app', 'c4', 60.25),
 (6, '2024-01-03', 'Guangdong', 'web', 'c5', 150.00),
 (7, '2024-01-04', 'Zhejiang', 'app', 'c2', 99.90),
 (8, '2024-01-04', 'Shanghai', 'mini', 'c3', 35.00),
 (9, '2024-01-05', 'Jiangsu', 'app', 'c5', 110.00),
 (10, '2024-01-05', 'Guangdong', 'mini', 'c4', 75.50),
 (11, '2024-01-06', 'Shanghai', 'app', 'c1', 58.00),
 (12, '2024-01-06', 'Zhejiang', 'web', 'c6', 130.00);
