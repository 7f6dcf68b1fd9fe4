-- The admin console's reference lists (media types, listeners, time zones), the conversation topics that the
-- topic detection writes for a tenant, and the agents' active logins that a Five9 user delete clears.
USE scc_main;

-- media types the profile code and the reports refer to by number: 1000 chat, 1010 chat of the video
-- route (/video/session), 2000 email
CREATE TABLE IF NOT EXISTS mediatypes (
  id INT NOT NULL PRIMARY KEY,
  type VARCHAR(64) NOT NULL,
  icon VARCHAR(1024) NULL,
  url VARCHAR(1024) NULL
);

-- listener 1 is the one a new Five9 profile gets its media types under
CREATE TABLE IF NOT EXISTS listenerssupported (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  icon VARCHAR(1024) NULL,
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS listenersmedia (
  listenerId INT NOT NULL,
  mediaTypeId INT NOT NULL,
  PRIMARY KEY (listenerId, mediaTypeId)
);

CREATE TABLE IF NOT EXISTS time_zones (
  id INT NOT NULL PRIMARY KEY,
  time_zone VARCHAR(64) NOT NULL,
  zone_data VARCHAR(255) NULL
);

-- topPhrases: "word:weight|word:weight"
CREATE TABLE IF NOT EXISTS detectedclusters (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  topPhrases TEXT NULL,
  clusterName VARCHAR(255) NULL,
  topicDate DATE NULL
);

CREATE TABLE IF NOT EXISTS activelogins (
  userId BIGINT NOT NULL,
  tenantId BIGINT NOT NULL
);

INSERT INTO mediatypes (id, type, icon, url) VALUES
  (1000, 'Chat', 'chat.png', ''), (1010, 'Video', 'video.png', ''), (2000, 'Email', 'email.png', '');
INSERT INTO listenerssupported (id, name, icon, deletionTime) VALUES (1, 'Five9', 'five9.png', 0);
INSERT INTO listenersmedia (listenerId, mediaTypeId) VALUES (1, 1000), (1, 1010), (1, 2000);

INSERT INTO time_zones (id, time_zone, zone_data) VALUES
  (1100, 'UTC', '(UTC+00:00) Coordinated Universal Time'),
  (1101, 'America/New_York', '(UTC-05:00) Eastern Time (US & Canada)'),
  (1102, 'America/Los_Angeles', '(UTC-08:00) Pacific Time (US & Canada)'),
  (1103, 'Europe/London', '(UTC+00:00) London'),
  (1104, 'Europe/Berlin', '(UTC+01:00) Berlin');

-- testdomain (tenant 1)
INSERT INTO detectedclusters (id, tenantId, topPhrases, clusterName, topicDate) VALUES
  (1100, 1, 'refund:1.5|price:0.8', 'Refunds', '2024-03-04'),
  (1101, 1, 'delivery:1.2|late:0.9|parcel:0.4', 'Late delivery', '2024-03-05'),
  (1102, 1, 'password:1.1|login:0.7', 'Sign-in', '2024-03-06');
