-- VCC main (vcc_main): the tables of the host lookup that leads from a domain to its VCC customer database
-- (VCCCustomConnectionManager), the tenant-enabled check, and the VCC sign-in (user_main, role). Then the
-- VCC customer database of the test domain (vcc_customer). Vault tables of vcc_main: 03_vault.sql.
USE vcc_main;

-- a VCC "tenant" is a partition; flags bit 0 set = disabled
CREATE TABLE tenant (
  id BIGINT NOT NULL PRIMARY KEY,
  account_fk BIGINT NOT NULL,
  db_name VARCHAR(64) NOT NULL,
  ds_name VARCHAR(64) NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE account (
  id BIGINT NOT NULL PRIMARY KEY,
  contact_fk BIGINT NULL
);

CREATE TABLE contact (
  id BIGINT NOT NULL PRIMARY KEY,
  email VARCHAR(255) NULL
);

-- flags bits 41-43 or 46: the account may use the SCC features
CREATE TABLE extents (
  account_fk BIGINT NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE partition_domains (
  partition_fk BIGINT NOT NULL,
  domain_fk BIGINT NOT NULL
);

CREATE TABLE domain (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  domain_host_fk BIGINT NULL,
  bkp_domain_host_fk BIGINT NULL
);

CREATE TABLE domain_host (
  id BIGINT NOT NULL PRIMARY KEY,
  host_fk BIGINT NOT NULL
);

CREATE TABLE host (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  provider_fk BIGINT NOT NULL
);

CREATE TABLE provider (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  data_center_fk BIGINT NOT NULL
);

CREATE TABLE data_source (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  primary_db_server_fk BIGINT NOT NULL
);

CREATE TABLE primary_db_server (
  db_server_fk BIGINT NOT NULL PRIMARY KEY,
  backup_db_server_fk BIGINT NULL,
  high_availability INT NOT NULL DEFAULT 0
);

CREATE TABLE db_server (
  id BIGINT NOT NULL PRIMARY KEY,
  host VARCHAR(255) NOT NULL,
  port INT NOT NULL,
  data_center_fk BIGINT NOT NULL
);

CREATE TABLE ha_operations (
  id BIGINT NOT NULL PRIMARY KEY,
  timestamp_ms BIGINT NULL,
  ha_operation_type_fk INT NOT NULL
);

CREATE TABLE ha_operation_domains (
  operation_fk BIGINT NOT NULL,
  domain_fk BIGINT NOT NULL
);

CREATE TABLE ha_operation_types (
  ordinal INT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

CREATE TABLE tenant_feature (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

CREATE TABLE partition_tenant_features (
  partition_fk BIGINT NOT NULL,
  tenant_feature_fk BIGINT NOT NULL
);

-- VCC users (password: HashUtils "iterations:salt:hash") and roles, read from the customer database's
-- connection as vcc_main.user_main / vcc_main.role
CREATE TABLE user_main (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NULL,
  partition_fk BIGINT NULL,
  password VARCHAR(255) NULL
);

CREATE TABLE role (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

CREATE TABLE vcc_config (
  property_name VARCHAR(255) NOT NULL PRIMARY KEY,
  property_value VARCHAR(1024) NULL
);

-- VCC customer database of the test domains: flags bit 15 set and bit 0 clear = active
USE vcc_customer;

CREATE TABLE user_cust (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0,
  flags3 BIGINT NOT NULL DEFAULT 0,
  phoenix_migration_state INT NOT NULL DEFAULT 0,
  user_profile_fk BIGINT NULL
);

CREATE TABLE user_roles (
  user_fk BIGINT NOT NULL,
  role_fk BIGINT NOT NULL
);

CREATE TABLE user_profile (
  id BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE user_profile_roles (
  user_profile_fk BIGINT NOT NULL,
  role_fk BIGINT NOT NULL
);
