-- The admin console's communities, clusters, profile create/update (with the profile's mail account), profile
-- NBA file, read offers and business hours: the tables and columns their SQL reads and writes (SCC customer =
-- scc_main locally). Seed: a proactive-chat profile of testdomain for read offers (id 1000).
USE scc_main;

CREATE TABLE IF NOT EXISTS communities (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  thirdParty INT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  modificationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

-- 06_reports.sql creates clusters (id, tenantId, name, deletionTime)
ALTER TABLE clusters
  ADD COLUMN IF NOT EXISTS tag VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS classification VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS creationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS modificationTime BIGINT NOT NULL DEFAULT 0;

ALTER TABLE profiles ADD COLUMN IF NOT EXISTS outEmail INT NOT NULL DEFAULT 0;

-- a profile's mail account and its survey are keyed by a random UUID (ProfileEmailAccountManager.saveEmailAccount,
-- Profiles.saveProfileSurvey)
ALTER TABLE profilesurvey MODIFY id VARCHAR(64) NOT NULL;
ALTER TABLE mailaccounts
  MODIFY id VARCHAR(64) NOT NULL,
  ADD COLUMN IF NOT EXISTS modificationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS lastCheck BIGINT NOT NULL DEFAULT 0;

-- tenants with an NBA file (one row each)
CREATE TABLE IF NOT EXISTS nlp_taggers (
  tenantId BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS nlp_models (
  tenantId BIGINT NOT NULL
);

ALTER TABLE chatprofiles
  ADD COLUMN IF NOT EXISTS enableRoutingAfterBusinessHours INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS autoAbandonTimeout INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableRoutingWhenNoAgentsAreLoggedIn INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS asynchronousMessagesAutoAbandonTimeout INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableRoutingABHAsyncMessages INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS enableRoutingNoAgentsAsyncMessages INT NOT NULL DEFAULT 0;

-- business hours of a tenant (profileId NULL) or of one profile
CREATE TABLE IF NOT EXISTS businesshoursmessages (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  weekdayAfterHoursMessage TEXT NULL,
  weekdayEnableAfterHoursEmail INT NOT NULL DEFAULT 0,
  specialAfterHoursMessage TEXT NULL,
  specialEnableAfterHoursEmail INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS businesshourssettings (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  useGlobalWeekdaySettings INT NOT NULL DEFAULT 0,
  useGlobalWeekdayMessage INT NOT NULL DEFAULT 0,
  useGlobalSpecialSettings INT NOT NULL DEFAULT 0,
  useGlobalSpecialMessage INT NOT NULL DEFAULT 0,
  allDay INT NOT NULL DEFAULT 0,
  timeZone VARCHAR(64) NULL
);

-- scheduleType, dayOfWeek (weekly rows) or fromDate/toDate (special days); times as HH:mm:ss
CREATE TABLE IF NOT EXISTS businesshoursschedules (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  scheduleType INT NULL,
  dayOfWeek INT NULL,
  fromDate DATE NULL,
  toDate DATE NULL,
  fromTime TIME NULL,
  toTime TIME NULL,
  timeZone VARCHAR(64) NULL
);

-- read offers: a testdomain profile with proactive chat on
INSERT INTO profiles (id, tenantId, name, creationTime) VALUES (1000, 1, 'Proactive Web', 1700000000);
INSERT INTO chatprofiles (id, tenantId, welcomeMessage, enableProactiveChat, chatOfferCondition, proactiveChatQuestion,
    proactiveChatTimeSpent, autoAbandonTimeout)
  VALUES (1000, 1, 'Welcome', 1, 'Amount_of_time_spent', 'Can we help you?', 20, 300);
