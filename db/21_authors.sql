-- Authors (com.minonix.authorManager, 003_com): the database path ("85": AuthorManager.getAuthor(Long, ...),
-- searchAuthors85, assignAuthorId85, AuthorAccount), the worker (AuthorManagerThread, AuthorManagerSCCDataBaseConnection)
-- and com.syratec.contact's SCC read and document upsert. Author ids are the code's UUID strings, so author.id,
-- authoraccounts.id (the author's id: one row per account type) and socialitems.personId hold text.
USE scc_main;

ALTER TABLE author
  MODIFY id VARCHAR(64) NOT NULL,
  MODIFY influenceScore DOUBLE NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS tenantId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS middleName VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS lastName VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS email VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS enterpriseScore INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS spamScore INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS gender VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS birthday BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS timezone VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS locale VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS locationName VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS bio TEXT NULL,
  ADD COLUMN IF NOT EXISTS personId VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS deletionTime BIGINT NOT NULL DEFAULT 0;

ALTER TABLE authoraccounts
  DROP PRIMARY KEY,
  MODIFY id VARCHAR(64) NOT NULL,
  ADD COLUMN IF NOT EXISTS tenantId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS type VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS user VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS imageURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS profileURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS updateTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS personId VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS relation INT NULL;

ALTER TABLE socialitems MODIFY personId VARCHAR(64) NULL;

-- the tenant's profiles load their social data through Solr (the worker's "freedom" path) when loadSocialIn90 > 0
ALTER TABLE profiles ADD COLUMN IF NOT EXISTS loadSocialIn90 INT NOT NULL DEFAULT 0;

-- an author's VCC contact id (five9Id) in the VCC domain
CREATE TABLE IF NOT EXISTS contacts (
  personId VARCHAR(64) NOT NULL,
  five9domainId BIGINT NOT NULL,
  five9Id BIGINT NOT NULL
);

-- an author's document (Author.toContactJSON); times in epoch milliseconds
CREATE TABLE IF NOT EXISTS author_docs (
  author_id VARCHAR(64) NOT NULL,
  tenant_id BIGINT NOT NULL,
  author_doc MEDIUMTEXT NOT NULL,
  creation_time BIGINT NOT NULL,
  modification_time BIGINT NOT NULL,
  deletion_time BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenant_id, author_id)
);

-- the VCC field id of a contact field of a domain (the tenant's email field; "113" when none)
CREATE TABLE IF NOT EXISTS vcccontactsids (
  domainId BIGINT NOT NULL,
  fieldName VARCHAR(255) NOT NULL,
  fieldId VARCHAR(64) NOT NULL
);

-- testdomain's two authors (the same two as in the local SolrCloud, solr/cloud/authors-104356.json): Alex Tester
-- with the Twitter account test_handle_id, and Jane Doe
INSERT INTO author (id, tenantId, name, firstName, middleName, lastName, email, influenceScore, gender, timezone, locale, personId) VALUES
  ('6f1c2b9e-0d4a-4c7e-9b35-8e2f1a7c4d10', 1, 'Alex Tester', 'Alex', '', 'Tester', 'alex.tester@testdomain.example', 10, 'unknown', 'UTC', 'en_US', '6f1c2b9e-0d4a-4c7e-9b35-8e2f1a7c4d10'),
  ('a882448d-2de8-4bb6-8386-8c4e214e98df', 1, 'Jane Doe', 'Jane', '', 'Doe', 'jane.doe@testdomain.example', 20, 'female', 'America/New_York', 'en_US', 'a882448d-2de8-4bb6-8386-8c4e214e98df');
INSERT INTO authoraccounts (id, tenantId, type, user, fullname, profileURL, updateTime, personId) VALUES
  ('6f1c2b9e-0d4a-4c7e-9b35-8e2f1a7c4d10', 1, 'Twitter', 'test_handle_id', 'test_handle_id', 'https://www.twitter.com/test_handle_id', 1700000000, '6f1c2b9e-0d4a-4c7e-9b35-8e2f1a7c4d10');

-- othertenant loads its social data through Solr (testdomain does not)
INSERT INTO profiles (id, tenantId, name, loadSocialIn90) VALUES (2100, 2, 'Social', 1);
