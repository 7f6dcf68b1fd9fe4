-- The keyword reports (220 detail, 221 trend) and the reports' portal-token and JWT logins.
-- The keyword reports find items in Solr (solr/: core "keywords", loaded from solr/testdomain-items.json, which
-- holds the same texts as below) and read the items here.
USE scc_main;

-- the texts of testdomain's four seed items (06_reports.sql)
INSERT INTO socialitemsdata (id, fullData) VALUES
  (1, 'My internet bill doubled this month, please check the billing.'),
  (2, 'Thanks for the quick fix, the internet is fast again!'),
  (3, 'Setting up the new router was easy.'),
  (4, 'Billing question: why was I charged twice for November?')
  ON DUPLICATE KEY UPDATE fullData = VALUES(fullData);

-- their authors' accounts (socialitems.personId); an item without an author gets one
UPDATE socialitems SET personId = 1600 + id WHERE tenantId = 1 AND id BETWEEN 1 AND 4 AND personId IS NULL;
INSERT IGNORE INTO authoraccounts (id, fullname)
  SELECT personId, CONCAT('@customer', id) FROM socialitems WHERE tenantId = 1 AND id BETWEEN 1 AND 4;

-- the source tag (the attribute id that the keyword reports look for) of item 4
INSERT INTO attributesvalues (attvalueId, attId, tenantId, attributeValue)
  VALUES ('web-form', 'bf83b068-d0a1-4d91-9332-4f2ef7710fde', 1, 'Web Form');
INSERT INTO itemsAttributes (itemId, attributeId, attributeValue)
  VALUES (4, 'bf83b068-d0a1-4d91-9332-4f2ef7710fde', 'web-form');

-- Portal-token login (user "testdomain;-;-reportsadmin@example.com", password = a launch id of the portal):
-- Five9Users.verifyPortalToken reads these from the VCC customer catalog; the first four are vcc_main's.
USE vcc_customer;

CREATE OR REPLACE VIEW user_main AS SELECT * FROM vcc_main.user_main;
CREATE OR REPLACE VIEW tenant AS SELECT * FROM vcc_main.tenant;
CREATE OR REPLACE VIEW partition_domains AS SELECT * FROM vcc_main.partition_domains;
CREATE OR REPLACE VIEW domain AS SELECT * FROM vcc_main.domain;

-- the portal's launch records: a user opened the named application with this id
CREATE TABLE IF NOT EXISTS user_launch (
  id BIGINT NOT NULL PRIMARY KEY,
  user_fk BIGINT NOT NULL,
  software_name VARCHAR(64) NOT NULL
);

-- reportsadmin (06_reports.sql) launched the reports: launch id 1600
INSERT INTO user_launch (id, user_fk, software_name) VALUES (1600, 300, 'reportsAndDashboard');

-- JWT login (Authorization: Bearer): the sign-in issuer, here the stand-in stubs/signin/SignInIssuer.java
USE vcc_main;

INSERT INTO vcc_config (property_name, property_value) VALUES ('com.syratec.auth.phoenix.issuer', 'http://localhost:8981');
