-- Seed data: the sysadmin login, the test tenants and their VCC domains.
-- Logins (HTTP Basic; the admin console takes the password Base64-encoded inside the Basic credentials):
--   sysadmin      user "-1;;sysadmin@example.com"        password Admin123
--   tenant admin  user "testdomain;;tenantadmin@example.com" password Tenant123 (checked against VCC)
--   sync API      user "syncuser"                        password syncpass (hash in web.xml)
-- Tenants: 1 testdomain (03_vault.sql; VCC domain 1), 2 othertenant (VCC domain 2). VCC domain 3 has no SCC
-- tenant yet: it is free for a tenant created through the API.
USE scc_main;

UPDATE tenants SET email = 'admin@testdomain.example', url = 'http://testdomain.example' WHERE id = 1;
INSERT INTO tenants (id, name, email, url, five9domainId, five9partitionId, five9accountId, deletionTime)
  VALUES (2, 'othertenant', 'admin@othertenant.example', 'http://othertenant.example', 2, 2, 2, 0);

INSERT INTO users (id, tenantId, email, fname, lname, role) VALUES
  (1, -1, 'sysadmin@example.com', 'System', 'Admin', 0),
  (2, 1, 'tenantadmin@example.com', 'Tenant', 'Admin', 0);
INSERT INTO user_credentials (user_id, password_hash) VALUES
  (1, '1000:5eed0001a1b2c3d4:6742ae80409d19e3b9270bc2d538d66b56386930de1143a41741016970bd9111');

USE vcc_main;

INSERT INTO contact (id, email) VALUES (1, 'admin@testdomain.example'), (2, 'admin@othertenant.example'), (3, 'admin@newdomain.example');
INSERT INTO account (id, contact_fk) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO extents (account_fk, flags) VALUES (1, 1 << 41), (2, 1 << 41), (3, 1 << 41);
INSERT INTO tenant (id, account_fk, db_name, ds_name, flags) VALUES
  (1, 1, 'vcc_customer', 'local', 0), (2, 2, 'vcc_customer', 'local', 0), (3, 3, 'vcc_customer', 'local', 0);
INSERT INTO domain (id, name, domain_host_fk, bkp_domain_host_fk) VALUES
  (1, 'testdomain', 1, NULL), (2, 'othertenant', 1, NULL), (3, 'newdomain', 1, NULL);
INSERT INTO partition_domains (partition_fk, domain_fk) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO provider (id, name, data_center_fk) VALUES (1, 'local', 1);
INSERT INTO host (id, name, provider_fk) VALUES (1, 'localhost', 1);
INSERT INTO domain_host (id, host_fk) VALUES (1, 1);
INSERT INTO db_server (id, host, port, data_center_fk) VALUES (1, '127.0.0.1', 3306, 1);
INSERT INTO primary_db_server (db_server_fk, backup_db_server_fk, high_availability) VALUES (1, NULL, 0);
INSERT INTO data_source (name, primary_db_server_fk) VALUES ('local', 1);

INSERT INTO role (id, name) VALUES (1, 'DomainAdmin');
INSERT INTO user_main (id, name, partition_fk, password) VALUES
  (100, 'tenantadmin@example.com', 1, '1000:5eed0002a1b2c3d4:b29450691905efbac48104d70c0621e844e22d0413573495971a472fd3dc446d');

USE vcc_customer;

INSERT INTO user_cust (id, name, flags, phoenix_migration_state, user_profile_fk) VALUES (100, 'tenantadmin@example.com', 1 << 15, 0, NULL);
INSERT INTO user_roles (user_fk, role_fk) VALUES (100, 1);
