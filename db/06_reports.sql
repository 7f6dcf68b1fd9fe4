-- The reports REST API (com.renbelio.HFNReports.Reports, /HFNReports/*): the report catalogue, the tenants'
-- social items, profiles, groups, clusters, attributes and the report source tables (SCC customer = scc_main
-- locally), the VCC "Reporting" role that domain admins need, and seed rows for testdomain (tenant 1).
-- Times are epoch seconds.
USE scc_main;

CREATE TABLE IF NOT EXISTS adminreports (
  id BIGINT NOT NULL PRIMARY KEY,
  templateId INT NOT NULL DEFAULT 0,
  name VARCHAR(255) NULL,
  sectionName VARCHAR(255) NULL,
  jsFileName VARCHAR(255) NULL,
  filterDateStart INT NOT NULL DEFAULT 0,
  filterDateEnd INT NOT NULL DEFAULT 0,
  filterDataIntervals INT NOT NULL DEFAULT 0,
  filterGroupId INT NOT NULL DEFAULT 0,
  filterProfileId INT NOT NULL DEFAULT 0,
  filterClusterId INT NOT NULL DEFAULT 0,
  filterAttributes INT NOT NULL DEFAULT 0,
  filterANI INT NOT NULL DEFAULT 0,
  filterKeywords INT NOT NULL DEFAULT 0,
  filterMedia INT NOT NULL DEFAULT 0,
  filterProfiles INT NOT NULL DEFAULT 0,
  filterGroups INT NOT NULL DEFAULT 0,
  filterClusters INT NOT NULL DEFAULT 0,
  dashboardEnabled INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS socialitems (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  personId BIGINT NULL,
  authorId BIGINT NULL,
  author VARCHAR(255) NULL,
  authorAccount VARCHAR(255) NULL,
  socialItemId VARCHAR(255) NULL,
  url VARCHAR(1024) NULL,
  title VARCHAR(1024) NULL,
  publicationId VARCHAR(255) NULL,
  datePublished BIGINT NOT NULL DEFAULT 0,
  mediatype INT NOT NULL DEFAULT 0,
  source VARCHAR(255) NULL,
  influenceScore DOUBLE NOT NULL DEFAULT 0,
  relevancy DOUBLE NOT NULL DEFAULT 0,
  startTime BIGINT NOT NULL DEFAULT 0,
  assignedTime BIGINT NOT NULL DEFAULT 0,
  resDate BIGINT NOT NULL DEFAULT 0,
  workedById BIGINT NOT NULL DEFAULT 0,
  wasResponded INT NOT NULL DEFAULT 0,
  dispositionId BIGINT NOT NULL DEFAULT 0,
  dispositionTime BIGINT NOT NULL DEFAULT 0,
  lastDispositionId BIGINT NOT NULL DEFAULT 0,
  retweet INT NOT NULL DEFAULT 0,
  topicThreadId VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS socialitemsdata (
  id BIGINT NOT NULL PRIMARY KEY,
  fullData MEDIUMTEXT NULL,
  replyData MEDIUMTEXT NULL
);

-- sentiment: > 0 positive, 0 neutral, < 0 negative; the manual values win over the scores
CREATE TABLE IF NOT EXISTS socialitemstags (
  socialitemId BIGINT NOT NULL PRIMARY KEY,
  manualSentiment INT NULL,
  sentimentScore DOUBLE NULL,
  manualSpam INT NULL,
  spamScore DOUBLE NULL,
  manualIssue BIGINT NULL,
  autoIssue BIGINT NULL
);

CREATE TABLE IF NOT EXISTS socialitems_ext (
  socialitems_id BIGINT NOT NULL PRIMARY KEY,
  dispositionId BIGINT NULL
);

CREATE TABLE IF NOT EXISTS itemsAttributes (
  itemId BIGINT NOT NULL,
  attributeId VARCHAR(255) NOT NULL,
  attributeValue VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS itemsdispositions (
  id BIGINT NOT NULL,
  tenantId BIGINT NOT NULL,
  dispositionId BIGINT NOT NULL,
  updateTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS profiles (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  groupId BIGINT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS profilesSLA (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  profileName VARCHAR(255) NULL,
  profileSLA BIGINT NOT NULL DEFAULT 0,
  profilePercentage BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `groups` (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS groupusers (
  groupId BIGINT NOT NULL,
  userId BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS clusters (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS attributes (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  attId VARCHAR(255) NOT NULL,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS attributesvalues (
  attvalueId VARCHAR(255) NOT NULL,
  attId VARCHAR(255) NOT NULL,
  tenantId BIGINT NOT NULL,
  attributeValue VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS author (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NULL,
  firstName VARCHAR(255) NULL,
  influenceScore DOUBLE NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS authoraccounts (
  id BIGINT NOT NULL PRIMARY KEY,
  fullname VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS automatedrules (
  itemId BIGINT NOT NULL,
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  postTag VARCHAR(255) NULL,
  priority INT NOT NULL DEFAULT 0,
  ctime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS agentnextaction (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NULL,
  guvnor VARCHAR(255) NULL,
  ctime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS firstresponse (
  id BIGINT NOT NULL PRIMARY KEY,
  replyTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tenantworkinghours (
  tenantId BIGINT NOT NULL,
  day INT NOT NULL,
  startHour INT NOT NULL DEFAULT 0,
  startMin INT NOT NULL DEFAULT 0,
  endHour INT NOT NULL DEFAULT 0,
  endMin INT NOT NULL DEFAULT 0,
  day2 INT NULL,
  startHour2 INT NULL,
  startMin2 INT NULL,
  endHour2 INT NULL,
  endMin2 INT NULL
);

CREATE TABLE IF NOT EXISTS tenantholidays (
  tenantId BIGINT NOT NULL,
  holidayTime BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS surveyresults (
  tenantId BIGINT NOT NULL,
  profileId BIGINT NOT NULL,
  fromMedia INT NOT NULL DEFAULT 0,
  score INT NOT NULL DEFAULT 0,
  templateId INT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS topsourcesdisplay (
  tenantId BIGINT NOT NULL,
  source VARCHAR(255) NOT NULL,
  displaySource VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS volumeReports (
  tenantId BIGINT NOT NULL,
  interactionId BIGINT NOT NULL,
  profileId BIGINT NULL,
  clusterId BIGINT NULL,
  mediaType INT NOT NULL DEFAULT 0,
  source VARCHAR(255) NULL,
  datePublished BIGINT NOT NULL DEFAULT 0,
  startTime BIGINT NOT NULL DEFAULT 0,
  manualSentiment INT NULL,
  sentimentScore DOUBLE NULL,
  manualSPAM INT NULL,
  SPAMScore DOUBLE NULL
);

USE vcc_main;

-- a domain admin signs in to the reports with the Reporting role (read through the main catalog)
CREATE TABLE IF NOT EXISTS user_roles (
  user_fk BIGINT NOT NULL,
  role_fk BIGINT NOT NULL
);

-- Seed: the reports' domain admin of testdomain (password Reports123; user_cust flags3 bit 18 =
-- CAN_VIEW_DASHBOARDS) and testdomain's report data.
INSERT INTO role (id, name) VALUES (50, 'Reporting');
INSERT INTO user_main (id, name, partition_fk, password) VALUES
  (300, 'reportsadmin@example.com', 1, '1000:5eed0006a1b2c3d4:56b788d025a68442a681ec83ead8e11255da95733bf4bd74a6f745cbfdd32ddb');
INSERT INTO user_roles (user_fk, role_fk) VALUES (300, 50);
INSERT INTO vcc_customer.user_cust (id, name, flags, flags3) VALUES (300, 'reportsadmin@example.com', 1 << 15, 1 << 18);

USE scc_main;

INSERT INTO users (id, tenantId, email, fname, lname) VALUES (300, 1, 'reportsadmin@example.com', 'Reports', 'Admin');
INSERT INTO adminreports (id, templateId, name, sectionName, jsFileName, filterDateEnd, filterDataIntervals, filterProfileId, filterClusterId)
  VALUES (1, 1, 'Volume Trend', 'Volume', 'volumeTrend.js', 1, 1, 1, 1);
INSERT INTO `groups` (id, tenantId, name) VALUES (1, 1, 'Support Team');
INSERT INTO groupusers (groupId, userId) VALUES (1, 300);
INSERT INTO profiles (id, tenantId, name, groupId) VALUES (1, 1, 'Support', 1), (2, 1, 'Sales', 1);
INSERT INTO clusters (id, tenantId, name) VALUES (1, 1, 'Billing');
INSERT INTO attributes (id, attId, tenantId, name) VALUES (1, 'region', 1, 'Region');
INSERT INTO attributesvalues (attvalueId, attId, tenantId, attributeValue) VALUES ('north', 'region', 1, 'North'), ('south', 'region', 1, 'South');
-- four items on 2023-11-14 (UTC): two positive, one neutral, one negative
INSERT INTO socialitems (id, tenantId, profileId, source, datePublished, startTime, mediatype) VALUES
  (1, 1, 1, 'twitter', 1699956000, 1699956000, 1), (2, 1, 1, 'twitter', 1699959600, 1699959600, 1),
  (3, 1, 2, 'facebook', 1699963200, 1699963200, 1), (4, 1, 2, 'email', 1699966800, 1699966800, 2);
INSERT INTO socialitemstags (socialitemId, manualSentiment, sentimentScore, spamScore, autoIssue) VALUES
  (1, NULL, 0.8, 0.1, 1), (2, 1, NULL, 0.1, 1), (3, NULL, 0, 0.1, NULL), (4, -1, NULL, 0.9, 1);
-- items 1 and 2 were answered by reportsadmin (user 300) after 10 and 20 minutes (profile Support's SLA is
-- 15 minutes); items 1-3 are in the volume table too
UPDATE socialitems SET workedById = 300, assignedTime = startTime + 300, resDate = startTime + 600, wasResponded = 1 WHERE id = 1;
UPDATE socialitems SET workedById = 300, assignedTime = startTime + 120, resDate = startTime + 1200, wasResponded = 1 WHERE id = 2;
INSERT INTO firstresponse (id, replyTime) VALUES (1, 1699956600), (2, 1699960500);
-- authors (top voices): Ann wrote items 1 and 2, Bob items 3 and 4 (4 is spam); items 1 and 3 are retweets
INSERT INTO author (id, name, firstName, influenceScore) VALUES (1500, 'Ann Smith', 'Ann', 90), (1501, 'Bob Jones', 'Bob', 40);
UPDATE socialitems SET personId = 1500 WHERE id IN (1, 2);
UPDATE socialitems SET personId = 1501 WHERE id IN (3, 4);
UPDATE socialitems SET retweet = 1 WHERE id IN (1, 3);
-- dispositions: item 1 Resolved; item 2 Escalated, overridden to Resolved in socialitems_ext; item 3 Escalated,
-- not responded; item 4 none. The history has three changes on the day and one in 2020.
INSERT INTO dispositions (id, tenantId, disposition, isClose) VALUES (1501, 1, 'Resolved', 1), (1502, 1, 'Escalated', 0);
UPDATE socialitems SET dispositionId = 1501, dispositionTime = startTime + 600 WHERE id = 1;
UPDATE socialitems SET dispositionId = 1502, dispositionTime = startTime + 1200 WHERE id = 2;
UPDATE socialitems SET dispositionId = 1502, dispositionTime = startTime + 600 WHERE id = 3;
INSERT INTO socialitems_ext (socialitems_id, dispositionId) VALUES (2, 1501);
INSERT INTO itemsdispositions (id, tenantId, dispositionId, updateTime) VALUES
  (1, 1, 1502, 1699956300), (1, 1, 1501, 1699956600), (3, 1, 1502, 1699963800), (2, 1, 1501, 1600000000);
-- next best actions and automated rules (priority 3 = high); one of each in 2020
INSERT INTO agentnextaction (tenantId, profileId, guvnor, ctime) VALUES
  (1, 1, 'Call back', 1699956000), (1, 2, 'Call back', 1699959600), (1, 1, 'Send offer', 1699963200), (1, 1, 'Send offer', 1600000000);
INSERT INTO automatedrules (itemId, tenantId, profileId, postTag, priority, ctime) VALUES
  (1, 1, 1, 'urgent', 3, 1699956000), (4, 1, 2, 'urgent', 3, 1699966800), (2, 1, 1, 'billing', 1, 1699959600), (3, 1, 2, 'billing', 3, 1600000000);
INSERT INTO itemsAttributes (itemId, attributeId, attributeValue) VALUES (1, 'region', 'north');
INSERT INTO volumeReports (tenantId, interactionId, profileId, clusterId, mediaType, source, datePublished, startTime, manualSentiment, sentimentScore, manualSPAM, SPAMScore) VALUES
  (1, 1, 1, 1, 1, 'twitter', 1699956000, 1699956000, -2, 1, 0, 0.1), (1, 2, 1, 1, 1, 'twitter', 1699959600, 1699959600, 1, 1, 0, 0.1),
  (1, 3, 2, 0, 1, 'facebook', 1699963200, 1699963200, -2, 0, 1, 0.9);
INSERT INTO profilesSLA (tenantId, profileId, profileName, profileSLA, profilePercentage) VALUES (1, 1, 'Support', 900, 80);
INSERT INTO surveyresults (tenantId, profileId, fromMedia, score, templateId, creationTime) VALUES
  (1, 1, 1, 100, 1, 1699956000), (1, 1, 2, 75, 1, 1699959600), (1, 2, 1, 20, 1, 1699963200);
-- channel feedback and recommendation (template 2, one deleted) and rate (template 3) surveys
INSERT INTO surveyresults (tenantId, profileId, fromMedia, score, templateId, creationTime, deletionTime) VALUES
  (1, 1, 1, 100, 2, 1699956000, 0), (1, 2, 3, 50, 2, 1699963200, 0), (1, 1, 2, 80, 2, 1699959600, 1700000000),
  (1, 1, 1, 25, 3, 1699956000, 0), (1, 2, 1, 0, 3, 1699959600, 0);
INSERT INTO tenantworkinghours (tenantId, day, startHour, startMin, endHour, endMin) VALUES (1, 2, 8, 0, 18, 0);
