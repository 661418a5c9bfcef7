--liquibase formatted sql

--changeset ls:1
create table role (id bigint not null primary key, name varchar(255), description varchar(255), permissions varchar(2048));
create table roi_calculator (id bigint not null primary key, dev_count integer, hourly_wage integer, redeploy_time integer,
  redeploys_per_hour integer, currency varchar(255));
create table ldap_domain (id bigint not null primary key, name varchar(255), url varchar(1024), base_dn varchar(1024),
  username varchar(1024), password varchar(255), user_dn varchar(1024), group_dn varchar(1024), user_attribute varchar(1024),
  group_attribute varchar(1024), member_attribute varchar(1024), default_role_id bigint references role (id));
create table ldap_group_role (id bigint not null primary key, role_id bigint references role (id),
  domain_id bigint references ldap_domain (id), group_id varchar(1024), group_name varchar(1024));
create table license_server_user (id bigint not null primary key, email varchar(255), password varchar(255),
  role_id bigint references role (id), domain_id bigint references ldap_domain (id), created_at timestamp default current_timestamp,
  token varchar(255), roi_calculator_id bigint references roi_calculator (id), days_before_expir_for_notif integer,
  last_notified_at timestamp);
create table license (id bigint not null primary key, uid varchar(255), licensee varchar(255), licensee_email varchar(255),
  organization varchar(255), seats integer not null, uploaded_at timestamp, valid_from timestamp, valid_until timestamp,
  type varchar(255), product varchar(255), evaluation boolean not null, raw_license blob, order_id varchar(255));
create table access_group (id bigint not null primary key, name varchar(254), auth_token varchar(255), subnet_mask varchar(1024),
  is_active boolean not null, is_deleted boolean not null, license_type integer, is_total_token boolean not null,
  created_at timestamp default current_timestamp);
create table access_token (id bigint not null primary key, group_id bigint not null references access_group (id),
  product varchar(255), is_active boolean not null, max_users integer, created_at timestamp);
create table access_token_url (id bigint not null primary key, group_id bigint not null references access_group (id),
  auth_token varchar(255), created_at timestamp, expired_at timestamp, reason varchar(1024));
create table rebel_user (id bigint not null primary key, email varchar(255), is_active boolean not null, created_at timestamp,
  deleted_at timestamp, renamed_to varchar(255));
create table rebel_client (id bigint not null primary key, installation_guid varchar(255) unique, ip varchar(255),
  username varchar(255), version varchar(255), rebel_user_id bigint references rebel_user (id), state integer,
  product varchar(255), last_active_at timestamp);
create table access_token_rebel_client (id bigint auto_increment primary key,
  access_token_id bigint not null references access_token (id), rebel_client_id bigint not null references rebel_client (id),
  unique (access_token_id, rebel_client_id));
create table rebel_client_confirmation (id bigint not null primary key, confirmation_token varchar(255), created_at timestamp,
  activated_at timestamp, rebel_client_id bigint references rebel_client (id));
create table lease (id bigint not null primary key, rebel_id bigint references rebel_client (id),
  token_id bigint references access_token (id), license_type integer, created_at timestamp, updated_at timestamp,
  redeployed_at timestamp, time_difference bigint not null, valid_from timestamp, valid_until timestamp,
  offline boolean not null, expired boolean not null);
create table seat_reservation (id bigint not null primary key, rebel_user_id bigint references rebel_user (id),
  rebel_client_id bigint references rebel_client (id), access_token_id bigint references access_token (id),
  is_active boolean not null, reserved_at timestamp, updated_at timestamp);
create table statistics (id bigint not null primary key, rebel_id bigint references rebel_client (id),
  token_id bigint references access_token (id), created_at timestamp, redeploys bigint not null, duration bigint not null);
create table seats_sample (id bigint not null primary key, created_at timestamp, value integer not null,
  token_id bigint references access_token (id), interval integer not null);
create table redeploys_sample (id bigint not null primary key, created_at timestamp, value integer not null,
  token_id bigint references access_token (id), interval integer not null);
create table event (id bigint not null primary key, type varchar(255), description clob,
  user_id bigint references license_server_user (id) on delete set null, created_at timestamp);
create table setting (id bigint not null primary key, name varchar(255) not null unique, value varchar(4096));


create sequence role_seq;
create sequence roi_calculator_seq;
create sequence ldap_domain_seq;
create sequence ldap_group_role_seq;
create sequence license_server_user_seq;
create sequence license_seq;
create sequence access_group_seq;
create sequence access_token_seq;
create sequence access_token_url_seq;
create sequence rebel_user_seq;
create sequence rebel_client_seq;
create sequence rebel_client_confirmation_seq;
create sequence lease_seq;
create sequence seat_reservation_seq;
create sequence statistics_seq;
create sequence seats_sample_seq;
create sequence redeploys_sample_seq;
create sequence event_seq;
create sequence setting_seq;
