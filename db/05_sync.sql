-- The VCC-to-admin-console sync (com.dalvetec.pro.Main, config/sync.properties): its database account, the
-- VCC tables and columns it reads (tracking tables, users, settings, groups, profiles, DNIS, cloud
-- configuration), the SCC main tables and columns that the admin console's sync routes read and write, and
-- a testdomain user, group and profile waiting in the VCC tracking tables. No domain has a cloud environment
-- (domain.cloud_env_fk NULL), so a cycle calls no cloud service.
CREATE USER IF NOT EXISTS 'usersync'@'%' IDENTIFIED BY 'usersync';
CREATE USER IF NOT EXISTS 'usersync'@'localhost' IDENTIFIED BY 'usersync';
GRANT SELECT, INSERT, UPDATE ON scc_main.* TO 'usersync'@'%';
GRANT SELECT, UPDATE ON vcc_main.* TO 'usersync'@'%';
GRANT SELECT, UPDATE ON vcc_customer.* TO 'usersync'@'%';
GRANT SELECT, INSERT, UPDATE ON scc_main.* TO 'usersync'@'localhost';
GRANT SELECT, UPDATE ON vcc_main.* TO 'usersync'@'localhost';
GRANT SELECT, UPDATE ON vcc_customer.* TO 'usersync'@'localhost';

USE scc_main;

-- when the sync last pushed a partition's configuration (01_scc_main.sql creates the table)
ALTER TABLE contactsync ADD COLUMN IF NOT EXISTS sccConfigSyncedTime BIGINT NOT NULL DEFAULT 0;

-- What the admin console's sync routes (/tenants/{name}/users_five9, groups_five9, user_group_five9,
-- userProfile_groups_five9, profiles_five9) read and write: profiles, groups and their members, the users'
-- ACD filter. 06_reports.sql creates plain `profiles`/`groups`/`groupusers` too (IF NOT EXISTS both ways).
CREATE TABLE IF NOT EXISTS profiles (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  groupId BIGINT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);
ALTER TABLE profiles
  ADD COLUMN IF NOT EXISTS five9ProfileId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS five9domainId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS five9partitionId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS externalId VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS period INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS rulesFileName VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS nbaFileName VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS creationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS modificationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS chatStarvation INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS emailStarvation INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS socialStarvation INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS chatAutoAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS emailAutoAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS socialAutoAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS chatTimeToAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS emailTimeToAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS socialTimeToAccept INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableEW4Chat INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableEW4Email INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableEW4Case INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS vccDispositionOnly INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS profileConsolesBaseURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS avatarName VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS avatarUrl VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS ASenable INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS ASbackToQueueTimeInMinutesForChat INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS ASbackToQueueTimeInMinutesForEmail INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS ASbackToQueueTimeInMinutesForSocial INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS AShistoricalAgeForAgentMatchInDays INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableRNChat INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS rn_appId VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS rn_chat_endpoint VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS rn_chat_username VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS rn_chat_password VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS rn_chat_password_vault_id BIGINT NULL;

CREATE TABLE IF NOT EXISTS `groups` (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);
ALTER TABLE `groups`
  ADD COLUMN IF NOT EXISTS five9id BIGINT NULL,
  ADD COLUMN IF NOT EXISTS creationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS modificationTime BIGINT NOT NULL DEFAULT 0;

CREATE TABLE IF NOT EXISTS groupusers (
  groupId BIGINT NOT NULL,
  userId BIGINT NOT NULL
);

-- one row per user (id = users.id): ACD type per channel (1 regular, 2 intelligent routing)
CREATE TABLE IF NOT EXISTS usersfilter (
  id BIGINT NOT NULL PRIMARY KEY,
  profileId BIGINT NULL,
  clusterId BIGINT NULL,
  dispositionId BIGINT NULL,
  priority INT NOT NULL DEFAULT 0,
  isFIFO INT NOT NULL DEFAULT 0,
  isSentiment INT NOT NULL DEFAULT 0,
  isSpam INT NOT NULL DEFAULT 0,
  daterangeStart BIGINT NOT NULL DEFAULT 0,
  daterangeEnd BIGINT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  chatACDtype INT NOT NULL DEFAULT 1,
  emailACDtype INT NOT NULL DEFAULT 1,
  socialACDtype INT NOT NULL DEFAULT 1,
  caseACDtype INT NOT NULL DEFAULT 1,
  smsACDtype INT NOT NULL DEFAULT 1,
  onlineWorkitemACDtype INT NOT NULL DEFAULT 1,
  offlineWorkitemACDtype INT NOT NULL DEFAULT 1
);

-- read while a synced profile is echoed back (attributes, data-protection rules, NLP training file)
CREATE TABLE IF NOT EXISTS profilesattributes (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  attributeId VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS redaction_rules (
  ruleId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  ruleName VARCHAR(255) NOT NULL,
  regEx VARCHAR(1024) NOT NULL,
  maskingChar VARCHAR(8) NULL
);

CREATE TABLE IF NOT EXISTS profiles_x_redaction_rules (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  ruleId BIGINT NOT NULL,
  is_system INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS usersassistance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  assist VARCHAR(255) NOT NULL,
  response TEXT NULL,
  isRichText INT NOT NULL DEFAULT 0,
  isRichControls INT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS profileuserassist (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  assistId BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS profiledispositions (
  profileId BIGINT NOT NULL,
  dispositionId BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS profileslistenersmedia (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  listenerId BIGINT NOT NULL,
  mediaTypeId INT NOT NULL,
  isActive INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS profilesurvey (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  templateId INT NOT NULL DEFAULT 0,
  templateQuestion TEXT NULL,
  templateThankyouMessage TEXT NULL,
  enableSurvey INT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

-- chat settings of a profile (id = profiles.id) and the SMS opt-out texts (profile 0, tenant 0: defaults)
CREATE TABLE IF NOT EXISTS chatprofiles (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  welcomeMessage TEXT NULL,
  waitMessage TEXT NULL,
  terminateMessage TEXT NULL,
  chatbotTimeoutMessage TEXT NULL,
  transferMessage TEXT NULL,
  dynamicWaitMessage TEXT NULL,
  noServiceMessage TEXT NULL,
  enableProactiveChat INT NOT NULL DEFAULT 0,
  consecutivePagesOnly INT NOT NULL DEFAULT 0,
  chatOfferCondition VARCHAR(255) NULL,
  proactiveChatQuestion TEXT NULL,
  proactiveChatTimeSpent INT NOT NULL DEFAULT 0,
  proactiveChatHoverDuration INT NOT NULL DEFAULT 0,
  proactiveChatNumberOfPages INT NOT NULL DEFAULT 0,
  proactiveChatOfferTimeout INT NOT NULL DEFAULT 0,
  proactiveChatNumberOfOffer INT NOT NULL DEFAULT 0,
  proactiveEstimatedWaitTime INT NOT NULL DEFAULT 0,
  enableChatRequeue INT NOT NULL DEFAULT 0,
  chatRequeueIdleTime INT NOT NULL DEFAULT 0,
  sendChatToCustomer INT NOT NULL DEFAULT 0,
  enableCustomerRequestChatTranscript INT NOT NULL DEFAULT 0,
  sendChatEmailAddresses TEXT NULL,
  enablePreviewChat INT NOT NULL DEFAULT 0,
  previewContactEditAllowed INT NOT NULL DEFAULT 0,
  previewAutoAccept INT NOT NULL DEFAULT 0,
  previewAutoEngage INT NOT NULL DEFAULT 0,
  autoEngageMessage TEXT NULL,
  emailRequired INT NOT NULL DEFAULT 0,
  enableComfortMessage INT NOT NULL DEFAULT 0,
  comfortMessage TEXT NULL,
  comfortMessageTimeOut INT NOT NULL DEFAULT 0,
  enableAutoClose INT NOT NULL DEFAULT 0,
  customerIdleTimeout INT NOT NULL DEFAULT 0,
  autoCloseWarnMessage TEXT NULL,
  autoCloseMessage TEXT NULL,
  enableChatBot INT NOT NULL DEFAULT 0,
  enable_sms INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS chatsmsoptoutoptions (
  tenant_id BIGINT NOT NULL,
  profile_id BIGINT NOT NULL,
  sms_optout_instruction TEXT NULL,
  sms_optout_keyword VARCHAR(64) NULL,
  sms_optout_instruction_frequency INT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenant_id, profile_id)
);

-- a profile's mail account (read back with the profile)
CREATE TABLE IF NOT EXISTS mailaccounts (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  accountType INT NOT NULL DEFAULT 0,
  host VARCHAR(255) NULL,
  port INT NOT NULL DEFAULT 0,
  username VARCHAR(255) NULL,
  usernameVaultId BIGINT NULL,
  password VARCHAR(1024) NULL,
  passwordVaultId BIGINT NULL,
  smtpHost VARCHAR(255) NULL,
  smtpPort INT NOT NULL DEFAULT 0,
  smtpusername VARCHAR(255) NULL,
  smtpusernameVaultId BIGINT NULL,
  smtppassword VARCHAR(1024) NULL,
  smtppasswordVaultId BIGINT NULL,
  replyEmailAddress VARCHAR(255) NULL,
  enableEmail INT NOT NULL DEFAULT 0,
  enableSaveProcessedEmail INT NOT NULL DEFAULT 0,
  enableAutoPushback INT NOT NULL DEFAULT 0,
  autoPushbackInterval INT NOT NULL DEFAULT 0,
  autoPushback4LoggedinUsers INT NOT NULL DEFAULT 0,
  smtpOutbound INT NOT NULL DEFAULT 0,
  enableReplyToHeader INT NOT NULL DEFAULT 0,
  emailAddressOutbound VARCHAR(255) NULL,
  incomingTokenId BIGINT NULL,
  outgoingTokenId BIGINT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS nlp_training_files (
  id BIGINT NOT NULL PRIMARY KEY,
  validation_status INT NOT NULL DEFAULT 0,
  parsing_errors TEXT NULL
);

USE vcc_main;

ALTER TABLE domain ADD COLUMN IF NOT EXISTS cloud_env_fk BIGINT NULL;
ALTER TABLE user_main
  ADD COLUMN IF NOT EXISTS first_name VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS last_name VARCHAR(255) NULL;

-- cloud SMS/messaging environments (service_type_fk 2: messaging); the client secret is in secret_vault
CREATE TABLE IF NOT EXISTS cloud_auth_type (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS cloud_env (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  service_uri VARCHAR(1024) NULL,
  auth_uri VARCHAR(1024) NULL,
  cloud_auth_type_fk BIGINT NULL,
  entity_version BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS cloud_service (
  id BIGINT NOT NULL PRIMARY KEY,
  cloud_env_fk BIGINT NOT NULL,
  service_type_fk INT NOT NULL,
  client_id VARCHAR(255) NULL,
  client_secret_fk BIGINT NULL,
  entity_version BIGINT NOT NULL DEFAULT 0
);

-- DNIS: flags bit 21 = SMS setting changed; e164number replaces the DNIS name
CREATE TABLE IF NOT EXISTS dnis (
  id BIGINT NOT NULL PRIMARY KEY,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS dnis_info (
  dnis_fk BIGINT NOT NULL PRIMARY KEY,
  e164number VARCHAR(32) NULL
);

-- VCC customer database of the test domains
USE vcc_customer;

-- change tracking: one row per changed object; the sync sets ts = -99 once it is pushed
CREATE TABLE IF NOT EXISTS scc_tracking_tables (
  id BIGINT NOT NULL PRIMARY KEY,
  table_name VARCHAR(64) NOT NULL,
  has_id_pk INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS scc_tracking (
  object_fk BIGINT NOT NULL,
  table_fk BIGINT NOT NULL,
  deleted INT NOT NULL DEFAULT 0,
  ts BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_group_users_scc_tracking (
  user_group_fk BIGINT NULL,
  ts BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_profile_user_groups_scc_tracking (
  user_profile_fk BIGINT NOT NULL,
  user_group_fk BIGINT NOT NULL,
  deleted INT NOT NULL DEFAULT 0,
  ts BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS pd_campaign_dnis_scc_tracking (
  pd_campaign_fk BIGINT NOT NULL,
  dnis_fk BIGINT NOT NULL,
  deleted INT NOT NULL DEFAULT 0,
  ts BIGINT NOT NULL
);

ALTER TABLE user_cust
  ADD COLUMN IF NOT EXISTS domain_fk BIGINT NULL,
  ADD COLUMN IF NOT EXISTS email VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS scc_user_settings_fk BIGINT NULL,
  ADD COLUMN IF NOT EXISTS avatar_res_fk BIGINT NULL;
ALTER TABLE user_profile ADD COLUMN IF NOT EXISTS scc_user_settings_fk BIGINT NULL;

-- flags: bit 0 enabled, bit 1 intelligent routing
CREATE TABLE IF NOT EXISTS scc_user_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  max_chats INT NOT NULL DEFAULT 0,
  max_emails INT NOT NULL DEFAULT 0,
  max_socials INT NOT NULL DEFAULT 0,
  max_cases INT NOT NULL DEFAULT 0,
  chat_flags INT NOT NULL DEFAULT 0,
  social_flags INT NOT NULL DEFAULT 0,
  email_flags INT NOT NULL DEFAULT 0,
  case_flags INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS custom_resource (
  id BIGINT NOT NULL PRIMARY KEY,
  domain_fk BIGINT NOT NULL,
  filename VARCHAR(255) NOT NULL
);

-- settings: XML, e.g. <settings><date_timezone value="UTC"/></settings>
CREATE TABLE IF NOT EXISTS domain_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  settings TEXT NULL
);

CREATE TABLE IF NOT EXISTS user_group (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1024) NULL
);

CREATE TABLE IF NOT EXISTS domain_user_groups (
  domain_fk BIGINT NOT NULL,
  user_group_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_group_users (
  user_group_fk BIGINT NOT NULL,
  user_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_profile_user_groups (
  user_profile_fk BIGINT NOT NULL,
  user_group_fk BIGINT NOT NULL
);

-- profiles are campaigns; flags bit 19 = inbound
CREATE TABLE IF NOT EXISTS pd_campaign (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  domain_fk BIGINT NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0,
  sms_dnis_fk BIGINT NULL
);

CREATE TABLE IF NOT EXISTS dnis (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  partition_fk BIGINT NOT NULL,
  sms INT NOT NULL DEFAULT 0,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS pd_campaign_dnis (
  pd_campaign_fk BIGINT NOT NULL,
  dnis_fk BIGINT NOT NULL
);

-- Seed: agent 200 of testdomain (partition 1, domain 1) with its settings, in group 10 and with profile
-- (campaign) 20, each waiting in the tracking tables; a cycle pushes them to the admin console.
INSERT INTO scc_tracking_tables (id, table_name, has_id_pk) VALUES
  (1, 'pd_campaign', 1), (2, 'user_group', 1), (3, 'user_cust', 1), (4, 'scc_user_settings', 1),
  (5, 'user_profile', 1), (6, 'custom_resource', 1), (11, 'pd_disposition', 1);
INSERT INTO domain_settings (id, settings) VALUES (1, '<settings><date_timezone value="UTC"/></settings>');
INSERT INTO scc_user_settings (id, max_chats, max_emails, max_socials, max_cases, chat_flags, social_flags, email_flags, case_flags)
  VALUES (200, 3, 2, 1, 1, 1, 0, 3, 0);
INSERT INTO user_cust (id, name, flags, domain_fk, email, scc_user_settings_fk) VALUES
  (200, 'agent1@testdomain.example', 1 << 15, 1, 'agent1@testdomain.example', 200);
INSERT INTO user_group (id, name, description) VALUES (10, 'Care Team', 'customer care agents');
INSERT INTO domain_user_groups (domain_fk, user_group_fk) VALUES (1, 10);
INSERT INTO user_group_users (user_group_fk, user_fk) VALUES (10, 200);
INSERT INTO pd_campaign (id, name, domain_fk, flags) VALUES (20, 'Inbound Care', 1, 1 << 19);
INSERT INTO scc_tracking (object_fk, table_fk, deleted, ts) VALUES (20, 1, 0, 1000), (10, 2, 0, 1001), (200, 3, 0, 1002);
INSERT INTO user_group_users_scc_tracking (user_group_fk, ts) VALUES (10, 1003);

USE vcc_main;

INSERT INTO role (id, name) VALUES (2, 'DomainSupervisor');
INSERT INTO user_main (id, name, partition_fk, first_name, last_name) VALUES
  (200, 'agent1@testdomain.example', 1, 'Agent', 'One');
