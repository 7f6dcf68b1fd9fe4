-- The admin console's NLP training groups and files (tenants/{t}/nlp_group, nlp, nlp_file) and the text sessions
-- of the chat/video/email/survey entry (chat|video|email|survey/session, chat|text/session/{id}, cb/{code}).
USE scc_main;

CREATE TABLE IF NOT EXISTS nlp_training_groups (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  name VARCHAR(255) NULL,
  description TEXT NULL,
  campaign_ids TEXT NULL,
  last_modified BIGINT NOT NULL DEFAULT 0
);

-- 05_sync.sql creates the table with what the profiles read; a record's id is a generated text id
ALTER TABLE nlp_training_files
  MODIFY id VARCHAR(64) NOT NULL,
  ADD COLUMN IF NOT EXISTS tenant_id BIGINT NULL,
  ADD COLUMN IF NOT EXISTS user_id VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS filename VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS disk_filename VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS file_size BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS group_ids TEXT NULL,
  ADD COLUMN IF NOT EXISTS upload_complete INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS uploaded_date DATETIME NULL,
  ADD COLUMN IF NOT EXISTS processed_date DATETIME NULL,
  ADD COLUMN IF NOT EXISTS processing_status INT NULL,
  ADD COLUMN IF NOT EXISTS deleted INT NOT NULL DEFAULT 0;

-- id: generated text id; sessionId: the number the consoles and /cb/{code} carry
CREATE TABLE IF NOT EXISTS textsessions (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  sessionId BIGINT NOT NULL,
  sessionType INT NOT NULL,
  creationTime BIGINT NOT NULL DEFAULT 0,
  parameters TEXT NULL,
  tenant VARCHAR(255) NULL,
  profileName VARCHAR(255) NULL,
  groupId BIGINT NOT NULL DEFAULT 0,
  visual INT NOT NULL DEFAULT 0,
  KEY (sessionId)
);

-- Session entry for testdomain (VCC domain 1): campaign 1200 maps to profile 'Web Chat' (its group 1200), VCC
-- group 1201 to group 1201 (the override); the profile has a survey.
INSERT INTO `groups` (id, tenantId, name, five9id) VALUES (1200, 1, 'Chat Team', 1200), (1201, 1, 'Chat Overflow', 1201);
INSERT INTO profiles (id, tenantId, name, groupId, five9ProfileId) VALUES (1200, 1, 'Web Chat', 1200, 1200);
INSERT INTO profilesurvey (id, tenantId, profileId, templateId, templateQuestion, templateThankyouMessage, enableSurvey)
  VALUES (1200, 1, 1200, 7, 'How did we do?', 'Thank you', 1);
