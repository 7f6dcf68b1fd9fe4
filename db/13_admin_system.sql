-- The admin console's system jobs (/tenants/system/..., /partitions/{p}/datacenter/{dc}) and the virtual queue
-- (/tenants/{t}/vq/...): seed for this machine. 01_scc_main.sql creates the tables.
-- One VCC data center ('1', location SCL). Resource type 2 is the agent console (primary 1301 in data center
-- 1, backup 1302 outside it), type 20 (Resources.SYNC_RESOURCE_ID) the contact sync (servers 1303, 1304).
-- The two tenants of 09_seed.sql (testdomain: partition 1, othertenant: partition 2) run on the primary agent
-- console; testdomain syncs on 1303, othertenant on 1304. Host names are data only: nothing connects to them.
USE scc_main;

INSERT INTO vccdatacenterinfo (vcc_dc_id, location, zookeeper) VALUES ('1', 'SCL', 'zookeeper1.localhost:2181');
INSERT INTO dbalive (id) VALUES ('SCL');

INSERT INTO resources_type (id, type, resource_id_one, resource_id_two) VALUES
  (2, 'agentconsole', 1301, 1302), (20, 'contactsync', 1303, 1304);
INSERT INTO system_resources (id, host, resource_type, vcc_dc_id) VALUES
  (1301, 'agentconsole1.localhost', 2, '1'), (1302, 'agentconsole2.localhost', 2, NULL),
  (1303, 'sync1.localhost', 20, '1'), (1304, 'sync2.localhost', 20, '1');
INSERT INTO tenant_resources (tenantId, resource_type, resource_id_one, resource_id_two, current_server) VALUES
  (1, 2, 1301, 1302, 1301), (1, 20, 1303, 1304, 1303),
  (2, 2, 1301, 1302, 1301), (2, 20, 1303, 1304, 1304);
INSERT INTO contactsync_resources (tenantid, partitionid, domainid, resource_id_one, resource_id_two, current_server) VALUES
  (1, 1, 1, 1303, 1304, 1303), (2, 2, 2, 1303, 1304, 1304);

-- testdomain's virtual queue user (VirtualQueueResponse: the live user whose email is "virtualqueue"), an
-- agent, and two open items on the queue, one per profile of 06_reports.sql, dated 2024-01-10 UTC
INSERT INTO users (id, tenantId, email, fname, lname) VALUES
  (1300, 1, 'virtualqueue', 'Virtual', 'Queue'), (1301, 1, 'agent13@testdomain.example', 'Agent', 'Thirteen');
INSERT INTO socialitems (id, tenantId, profileId, source, datePublished, startTime, mediatype, workedById) VALUES
  (1300, 1, 1, 'twitter', 1704880800, 1704880800, 1, 1300), (1301, 1, 2, 'email', 1704884400, 1704884400, 2, 1300);
