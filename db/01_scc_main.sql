-- SCC main (scc_main): the tables of the admin console's tenant jobs and sign-in. Locally every tenant's
-- customer tables sit in this same database (no tenants_db_connections row). `tenants` and the vault and
-- routing tables are in 03_vault.sql; the admin console's extra `tenants` columns in 04_admin_columns.sql.
USE scc_main;

-- sysadmins have tenantId NULL or -1; accessToken holds a BCrypt hash
CREATE TABLE users (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NULL,
  email VARCHAR(255) NULL,
  externalId VARCHAR(255) NULL,
  five9userid BIGINT NULL,
  fname VARCHAR(255) NULL,
  lname VARCHAR(255) NULL,
  chatName VARCHAR(255) NULL,
  chatWelcomeMessage TEXT NULL,
  chatTerminateMessage TEXT NULL,
  role INT NOT NULL DEFAULT 0,
  URLimage VARCHAR(1024) NULL,
  localFileName VARCHAR(1024) NULL,
  time_zone VARCHAR(64) NULL,
  accessToken VARCHAR(255) NULL,
  creationTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0,
  chatEnabled INT NOT NULL DEFAULT 0,
  emailEnabled INT NOT NULL DEFAULT 0,
  socialEnabled INT NOT NULL DEFAULT 0,
  caseEnabled INT NOT NULL DEFAULT 0,
  maxChat INT NOT NULL DEFAULT 0,
  maxEmail INT NOT NULL DEFAULT 0,
  maxSocial INT NOT NULL DEFAULT 0,
  maxCase INT NOT NULL DEFAULT 0,
  maxSMS INT NOT NULL DEFAULT 0,
  maxOnlineWorkitem INT NOT NULL DEFAULT 0,
  maxOfflineWorkitem INT NOT NULL DEFAULT 0
);

-- password_hash: HashUtils "iterations:salt:hash"
CREATE TABLE user_credentials (
  user_id BIGINT NOT NULL PRIMARY KEY,
  password_hash VARCHAR(255) NOT NULL
);

CREATE TABLE users_lockout (
  tenant_id BIGINT NOT NULL,
  user_id BIGINT NOT NULL,
  lockout_expiration DATETIME NULL,
  lockout_counter INT NULL DEFAULT 0,
  last_lockout_counter_increment_time DATETIME NULL,
  UNIQUE KEY (tenant_id, user_id)
);

-- a new tenant gets the "Abandoned" system disposition
CREATE TABLE dispositions (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  disposition VARCHAR(255) NOT NULL,
  five9id BIGINT NULL,
  isClose INT NOT NULL DEFAULT 0,
  isSystem INT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

-- system resources given to each new tenant (a type is used when both resource ids are > 0)
CREATE TABLE resources_type (
  id INT NOT NULL PRIMARY KEY,
  type VARCHAR(64) NOT NULL,
  resource_id_one INT NOT NULL DEFAULT 0,
  resource_id_two INT NOT NULL DEFAULT 0
);

CREATE TABLE tenant_resources (
  tenantId BIGINT NOT NULL,
  resource_type INT NOT NULL,
  resource_id_one INT NOT NULL,
  resource_id_two INT NOT NULL,
  current_server INT NOT NULL
);

CREATE TABLE system_resources (
  id INT NOT NULL PRIMARY KEY,
  host VARCHAR(255) NOT NULL,
  resource_type INT NOT NULL,
  vcc_dc_id VARCHAR(64) NULL
);

-- contact sync: rows reserved for a partition carry tenantid -1 until a tenant takes them
CREATE TABLE contactsync_resources (
  tenantid BIGINT NOT NULL,
  partitionid BIGINT NOT NULL,
  domainid BIGINT NOT NULL,
  resource_id_one INT NOT NULL,
  resource_id_two INT NOT NULL,
  current_server INT NOT NULL
);

CREATE TABLE contactsync (
  partitionId VARCHAR(64) NOT NULL,
  location VARCHAR(64) NOT NULL,
  PRIMARY KEY (partitionId, location)
);

CREATE TABLE dbalive (
  id VARCHAR(64) NOT NULL PRIMARY KEY
);

CREATE TABLE vccdatacenterinfo (
  vcc_dc_id VARCHAR(64) NOT NULL PRIMARY KEY,
  location VARCHAR(64) NOT NULL,
  zookeeper VARCHAR(1024) NULL
);

-- where new tenant schemas go (none locally: tenants stay in the main database)
CREATE TABLE db_servers_preference (
  preferred_cluster_id BIGINT NOT NULL,
  schema_version VARCHAR(64) NULL
);
