-- Libraries for an outside host: com.syratec.ivr, com.minonix.data, com.syratec.discovery.
-- IVR: profile Support (1) of testdomain has IVR chat on; testdomain's VCC account already has extents.flags bit
-- 41 (chat) from 09_seed.sql, not bit 42 (email). Data: user notifications and the columns that Item.saveItem
-- writes. Discovery: testdomain's primary farm with an integration (SIS) and a social gateway (SGS) cluster in
-- data center 1 (the host names are data only).
USE scc_main;

UPDATE profiles SET enableEW4Chat = 1 WHERE id = 1;

-- times in epoch seconds
CREATE TABLE IF NOT EXISTS usernotifications (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  subject VARCHAR(1024) NULL,
  itemId VARCHAR(64) NULL,
  dueDate BIGINT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  expired INT NOT NULL DEFAULT 0,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

ALTER TABLE socialitems
  ADD COLUMN IF NOT EXISTS gotAuthor INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS NLUTask INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS NLUTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS rulesTask INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS rulesTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS NBATask INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS NBATime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS sentiment DOUBLE NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS lang VARCHAR(64) NULL,
  ADD COLUMN IF NOT EXISTS pictureURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS linkURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS linkCaption VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS iconURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS likeCount BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS description TEXT NULL,
  ADD COLUMN IF NOT EXISTS place VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS videoURL VARCHAR(1024) NULL,
  ADD COLUMN IF NOT EXISTS parentId VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS favorite INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS contentId VARCHAR(255) NULL;

ALTER TABLE socialitemsdata
  ADD COLUMN IF NOT EXISTS tenantId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS socialItemId VARCHAR(255) NULL,
  ADD COLUMN IF NOT EXISTS profileId BIGINT NULL,
  ADD COLUMN IF NOT EXISTS creationTime BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS telligentKnowledged CHAR(1) NULL,
  ADD COLUMN IF NOT EXISTS telligentContainerId VARCHAR(255) NULL;

USE vcc_main;

ALTER TABLE domain
  ADD COLUMN IF NOT EXISTS pdc_text_farm_fk BIGINT NULL,
  ADD COLUMN IF NOT EXISTS bdc_text_farm_fk BIGINT NULL;

CREATE TABLE IF NOT EXISTS farm (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

-- short_name: the service key (SIS, SGS, SNS, SRS)
CREATE TABLE IF NOT EXISTS cluster_role (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  short_name VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS cluster (
  id BIGINT NOT NULL PRIMARY KEY,
  cluster_role_fk BIGINT NOT NULL,
  virtual_host VARCHAR(255) NOT NULL,
  virtual_ip VARCHAR(64) NULL,
  port INT NOT NULL,
  state VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS cluster_member (
  cluster_fk BIGINT NOT NULL,
  data_center_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS farm_cluster (
  farm_fk BIGINT NOT NULL,
  cluster_fk BIGINT NOT NULL
);

INSERT INTO farm (id, name) VALUES (2200, 'testfarm');
UPDATE domain SET pdc_text_farm_fk = 2200 WHERE id = 1;
INSERT INTO cluster_role (id, name, short_name) VALUES (2200, 'Integration Service', 'SIS'), (2201, 'Social Gateway Service', 'SGS');
INSERT INTO cluster (id, cluster_role_fk, virtual_host, virtual_ip, port, state) VALUES
  (2200, 2200, 'sis.testfarm.localhost', '127.0.0.1', 8443, 'enabled'),
  (2201, 2201, 'sgs.testfarm.localhost', '127.0.0.1', 8080, 'enabled');
INSERT INTO cluster_member (cluster_fk, data_center_fk) VALUES (2200, 1), (2201, 1);
INSERT INTO farm_cluster (farm_fk, cluster_fk) VALUES (2200, 2200), (2200, 2201);

-- com.syratec.contact
-- AuthorManagerEx's VCC reads: a domain's contact fields (crm_field_info; data_type 9 = email) and number fields
-- (crm_number_info), and its partition's contact values (partition_<p>_crm_data, partition_<p>_crm_numbers) in
-- the domain's VCC customer database; the SCC read and the upsert use 21_authors.sql's author, contacts and
-- author_docs. Seed: two VCC contacts of testdomain (partition 1): 2201 Mary Major, and 2202 Jane Doe, the VCC
-- contact of testdomain's author Jane Doe (contacts).
USE vcc_customer;

CREATE TABLE IF NOT EXISTS crm_field_info (
  type BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  data_type INT NOT NULL
);

CREATE TABLE IF NOT EXISTS crm_number_info (
  type BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS partition_1_crm_data (
  crm_fk BIGINT NOT NULL,
  type BIGINT NOT NULL,
  data VARCHAR(1024) NULL
);

CREATE TABLE IF NOT EXISTS partition_1_crm_numbers (
  crm_fk BIGINT NOT NULL,
  type BIGINT NOT NULL,
  number VARCHAR(64) NULL
);

INSERT INTO crm_field_info (type, name, data_type) VALUES (1, 'first_name', 1), (2, 'last_name', 1), (3, 'email', 9), (4, 'company', 1);
INSERT INTO crm_number_info (type, name) VALUES (1, 'number1');
INSERT INTO partition_1_crm_data (crm_fk, type, data) VALUES
  (2201, 1, 'Mary'), (2201, 2, 'Major'), (2201, 3, 'mary.major@testdomain.example'), (2201, 4, 'Major Freight'),
  (2202, 1, 'Jane'), (2202, 2, 'Doe'), (2202, 3, 'jane.doe@testdomain.example');
INSERT INTO partition_1_crm_numbers (crm_fk, type, number) VALUES (2201, 1, '4155550101');

USE scc_main;

INSERT INTO contacts (personId, five9domainId, five9Id) VALUES ('a882448d-2de8-4bb6-8386-8c4e214e98df', 1, 2202);
