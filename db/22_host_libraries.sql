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
