-- Libraries for an outside host: com.syratec.ivr, com.minonix.data, com.syratec.discovery (issue 22).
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
