-- OAuth2 mail tables: the mail servers offered to a tenant (shared ones have no tenant_id), their protocols
-- (protocol_type as MailProtocolType: -1 SMTP, 1 IMAP, 2 POP3, 3 IMAPS, 4 POP3S, 5 Exchange webmail, 8 Exchange),
-- the messages shown for an authentication type (1 = basic), the OAuth2 client profiles (authorization_url holds
-- {clientId}, {redirectUrl} and {state}), the authorization states handed out and the stored tokens. A token's
-- access and refresh tokens are vault secrets (secret_vault ids), encrypted under the tenant's data key, so they
-- are not seeded here: README says how to store them for token 1400 (the IT does the same).
USE scc_main;

CREATE TABLE IF NOT EXISTS mail_servers (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  host VARCHAR(1024) NOT NULL,
  tenant_id BIGINT NULL
);

CREATE TABLE IF NOT EXISTS mail_servers_protocols (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  server_id BIGINT NOT NULL,
  protocol_type INT NOT NULL,
  oauth_client_profile_id BIGINT NULL
);

CREATE TABLE IF NOT EXISTS mail_servers_protocols_messages (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mail_servers_protocols_id BIGINT NOT NULL,
  authentication_type INT NOT NULL,
  active_from DATETIME NOT NULL,
  active_to DATETIME NOT NULL,
  message VARCHAR(1024) NOT NULL,
  severity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS oauth_client_profiles (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authorization_url VARCHAR(2048) NOT NULL,
  client_id VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS oauth_authorization_states (
  client_profile_id BIGINT NOT NULL,
  tenant_id BIGINT NOT NULL,
  profile_id BIGINT NOT NULL,
  state_value VARCHAR(255) NOT NULL,
  expires DATETIME NOT NULL,
  active TINYINT NOT NULL,
  redirect_url VARCHAR(2048) NULL
);

CREATE TABLE IF NOT EXISTS oauth_tokens (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  profile_id BIGINT NOT NULL,
  creation_time DATETIME NOT NULL,
  client_profile_id BIGINT NOT NULL,
  email VARCHAR(255) NULL,
  username VARCHAR(255) NULL,
  access_token_vault_id BIGINT NULL,
  refresh_token_vault_id BIGINT NULL
);

-- the profile of testdomain that holds the token
INSERT INTO profiles (id, tenantId, name, groupId) VALUES (1400, 1, 'Mailbox', 1);

INSERT INTO oauth_client_profiles (id, authorization_url, client_id) VALUES
  (1400, 'https://login.mail.example/oauth2/authorize?response_type=code&client_id={clientId}&redirect_uri={redirectUrl}&state={state}', 'local-mail-client');

-- a shared server (the local GreenMail) and one of testdomain (the local EWS stand-in)
INSERT INTO mail_servers (id, name, host, tenant_id) VALUES
  (1400, 'Local mail', 'localhost', NULL),
  (1401, 'Local Exchange', 'http://localhost:8481/EWS/Exchange.asmx', 1);
INSERT INTO mail_servers_protocols (id, server_id, protocol_type, oauth_client_profile_id) VALUES
  (1400, 1400, 1, 1400),
  (1401, 1400, 3, 1400),
  (1402, 1400, 2, NULL),
  (1403, 1400, -1, NULL),
  (1404, 1401, 8, 1400);
-- basic authentication on IMAP is being turned off (the older, superseded message is not shown)
INSERT INTO mail_servers_protocols_messages (id, mail_servers_protocols_id, authentication_type, active_from, active_to, message, severity) VALUES
  (1400, 1400, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', 'Basic authentication will be turned off soon.', 1),
  (1401, 1400, 1, '2021-01-01 00:00:00', '2099-12-31 00:00:00', 'Basic authentication will be turned off on 2030-01-01: use OAuth2.', 2);

-- the OAuth2 token of profile Mailbox; its vault ids are set once its secrets are stored (README)
INSERT INTO oauth_tokens (id, tenant_id, profile_id, creation_time, client_profile_id, email, username) VALUES
  (1400, 1, 1400, '2026-01-05 10:00:00', 1400, 'oauth.user@localhost', 'oauth.user@localhost');
