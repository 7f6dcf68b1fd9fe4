-- The local databases: SCC main (the tenants' customer tables sit in it too), VCC main, and one
-- VCC customer database for the test domain. Loaded before the tests; drops and re-creates them.
DROP DATABASE IF EXISTS scc_main;
CREATE DATABASE scc_main CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS vcc_main;
CREATE DATABASE vcc_main CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS vcc_customer;
CREATE DATABASE vcc_customer CHARACTER SET utf8mb4;
