-- Vault tables (data keys, key holder, per-tenant settings, encrypted secrets) and the SCC main tables
-- that MasterKeyUpdater reads (tenants and their database routing). Data keys are not seeded: they are
-- wrapped under a master key of the local key store (see README), so they are created through the
-- vault (MainVault/CustomerVault ensureKeyExists) once the key store exists.
USE scc_main;

CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  five9domainId BIGINT NULL,
  five9partitionId BIGINT NULL,
  five9accountId BIGINT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

-- no row for a tenant: its customer tables are in the main database
CREATE TABLE IF NOT EXISTS tenants_db_connections (
  tenant_id BIGINT NOT NULL PRIMARY KEY,
  server_cluster_id BIGINT NULL,
  `schema` VARCHAR(64) NULL
);

CREATE TABLE IF NOT EXISTS db_servers (
  host VARCHAR(255) NOT NULL,
  port INT NOT NULL,
  server_cluster_id BIGINT NOT NULL,
  data_center_id BIGINT NOT NULL
);

-- domain_fk: tenant id, NULL for the main data key; key_ciphertext: base64 of the key wrapped under master_key_name
CREATE TABLE IF NOT EXISTS data_key (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  domain_fk BIGINT NULL,
  key_ciphertext TEXT NOT NULL,
  master_key_name VARCHAR(255) NOT NULL,
  create_time DATETIME NOT NULL,
  update_time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS key_holder (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  data_key_fk BIGINT NULL
);

-- id = tenant id
CREATE TABLE IF NOT EXISTS domain_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  data_key_fk BIGINT NULL
);

CREATE TABLE IF NOT EXISTS secret_vault (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NULL,
  data_key_fk BIGINT NOT NULL,
  iv VARBINARY(16) NOT NULL,
  ciphertext BLOB NOT NULL
);

INSERT IGNORE INTO tenants(id, name, five9domainId, five9partitionId, five9accountId, deletionTime)
  VALUES (1, 'testdomain', 1, 1, 1, 0);

-- VCC main: the cloud client secret is read through CustomerVault on the VCC main connection
USE vcc_main;

CREATE TABLE IF NOT EXISTS domain_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  data_key_fk BIGINT NULL
);

CREATE TABLE IF NOT EXISTS data_key (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  domain_fk BIGINT NULL,
  key_ciphertext TEXT NOT NULL,
  master_key_name VARCHAR(255) NOT NULL,
  create_time DATETIME NOT NULL,
  update_time DATETIME NOT NULL
);

CREATE TABLE IF NOT EXISTS secret_vault (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NULL,
  data_key_fk BIGINT NOT NULL,
  iv VARBINARY(16) NOT NULL,
  ciphertext BLOB NOT NULL
);

-- MasterKeyUpdater requires a non-empty database password (config/masterkeyupdater.properties), so it
-- signs in as this local account rather than as root
CREATE USER IF NOT EXISTS 'masterkeyupdater'@'%' IDENTIFIED BY 'masterkeyupdater';
GRANT SELECT, INSERT, UPDATE, DELETE ON scc_main.* TO 'masterkeyupdater'@'%';
