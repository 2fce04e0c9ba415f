-- Stand-in Oracle 8.0.4 database LEGACY.EXAMPLE: the dictionary views the collector reads (8.0 has
-- no dba_temp_files), and the accounts that SQL*Plus' logon checks (standin_accounts). File paths
-- are relative to the collector's working folder.
CREATE TABLE standin_accounts (username VARCHAR2(30) PRIMARY KEY, password VARCHAR2(30), expired CHAR(1));
INSERT INTO standin_accounts VALUES ('TSCM_USER', 'tscm2026', 'N');

CREATE TABLE v$database (name VARCHAR2(9), log_mode VARCHAR2(12));
INSERT INTO v$database VALUES ('LEGACY', 'NOARCHIVELOG');

CREATE TABLE v$parameter (name VARCHAR2(64), value VARCHAR2(512));
INSERT INTO v$parameter VALUES ('db_name', 'LEGACY');
INSERT INTO v$parameter VALUES ('audit_trail', 'NONE');
INSERT INTO v$parameter VALUES ('remote_login_passwordfile', 'SHARED');
INSERT INTO v$parameter VALUES ('log_archive_start', 'FALSE');
INSERT INTO v$parameter VALUES ('log_archive_dest', 'arch/LEGACY/arc');
INSERT INTO v$parameter VALUES ('log_archive_format', '%t_%s.log');
INSERT INTO v$parameter VALUES ('utl_file_dir', 'utl/LEGACY');

CREATE TABLE v$controlfile (status VARCHAR2(7), name VARCHAR2(513));
INSERT INTO v$controlfile VALUES (NULL, 'oradata/LEGACY/ctrl1.ctl');

CREATE TABLE v$datafile (file# NUMBER, name VARCHAR2(513));
INSERT INTO v$datafile VALUES (1, 'oradata/LEGACY/system01.dbf');
INSERT INTO v$datafile VALUES (2, 'oradata/LEGACY/rbs01.dbf');
INSERT INTO v$datafile VALUES (3, 'oradata/LEGACY/temp01.dbf');

CREATE TABLE v$logfile (group# NUMBER, member VARCHAR2(513));
INSERT INTO v$logfile VALUES (1, 'oradata/LEGACY/redo01.log');

CREATE TABLE v$pwfile_users (username VARCHAR2(30), sysdba VARCHAR2(5), sysoper VARCHAR2(5));
INSERT INTO v$pwfile_users VALUES ('INTERNAL', 'TRUE', 'TRUE');

CREATE TABLE dba_users (username VARCHAR2(30), password VARCHAR2(30), profile VARCHAR2(30));
INSERT INTO dba_users VALUES ('SYS', '5638228DAF52805F', 'DEFAULT');
INSERT INTO dba_users VALUES ('SYSTEM', 'D453132A210578E9', 'DEFAULT');
INSERT INTO dba_users VALUES ('DBSNMP', 'E040AA93FBC49A4E', 'DEFAULT');
INSERT INTO dba_users VALUES ('PO8', '7E1F60B9E0A87AFC', 'DEFAULT');
INSERT INTO dba_users VALUES ('TSCM_USER', '3C4D5E6F708192A3', 'DEFAULT');

CREATE TABLE dba_profiles (profile VARCHAR2(30), resource_name VARCHAR2(32), resource_type VARCHAR2(8), limit VARCHAR2(40));
INSERT INTO dba_profiles VALUES ('DEFAULT', 'IDLE_TIME', 'KERNEL', 'UNLIMITED');
INSERT INTO dba_profiles VALUES ('DEFAULT', 'PASSWORD_LIFE_TIME', 'PASSWORD', 'UNLIMITED');

CREATE TABLE dba_sys_privs (grantee VARCHAR2(30), privilege VARCHAR2(40), admin_option VARCHAR2(3));
INSERT INTO dba_sys_privs VALUES ('TSCM_USER', 'CREATE SESSION', 'NO');

CREATE TABLE dba_role_privs (grantee VARCHAR2(30), granted_role VARCHAR2(30), admin_option VARCHAR2(3), default_role VARCHAR2(3));
INSERT INTO dba_role_privs VALUES ('SYSTEM', 'DBA', 'YES', 'YES');

CREATE TABLE dba_roles (role VARCHAR2(30), password_required VARCHAR2(8));
INSERT INTO dba_roles VALUES ('DBA', 'NO');

CREATE TABLE dba_tab_privs (grantee VARCHAR2(30), owner VARCHAR2(30), table_name VARCHAR2(30), grantor VARCHAR2(30), privilege VARCHAR2(40));
INSERT INTO dba_tab_privs VALUES ('PO8', 'SYS', 'UTL_FILE', 'SYS', 'EXECUTE');

CREATE TABLE dba_col_privs (grantee VARCHAR2(30), owner VARCHAR2(30), table_name VARCHAR2(30), column_name VARCHAR2(30), grantor VARCHAR2(30), privilege VARCHAR2(40));
INSERT INTO dba_col_privs VALUES ('PO8', 'SYSTEM', 'ORDERS', 'PRICE', 'SYSTEM', 'SELECT');

CREATE TABLE dba_stmt_audit_opts (user_name VARCHAR2(30), proxy_name VARCHAR2(30), audit_option VARCHAR2(40), success VARCHAR2(10), failure VARCHAR2(10));
INSERT INTO dba_stmt_audit_opts VALUES ('PO8', NULL, 'DELETE TABLE', 'BY ACCESS', 'BY ACCESS');

CREATE TABLE dba_objects (owner VARCHAR2(30), object_name VARCHAR2(128), object_type VARCHAR2(18));
INSERT INTO dba_objects VALUES ('SYS', 'DUAL', 'TABLE');

CREATE TABLE dba_synonyms (owner VARCHAR2(30), synonym_name VARCHAR2(30), table_owner VARCHAR2(30), table_name VARCHAR2(30), db_link VARCHAR2(128));
INSERT INTO dba_synonyms VALUES ('PUBLIC', 'DUAL', 'SYS', 'DUAL', NULL);
INSERT INTO dba_synonyms VALUES ('PO8', 'ORDERS_OLD', 'SYSTEM', 'ORDERS_1998', NULL);

CREATE TABLE dba_tablespaces (tablespace_name VARCHAR2(30), contents VARCHAR2(9));
INSERT INTO dba_tablespaces VALUES ('SYSTEM', 'PERMANENT');
INSERT INTO dba_tablespaces VALUES ('RBS', 'PERMANENT');
INSERT INTO dba_tablespaces VALUES ('TEMP', 'TEMPORARY');

CREATE TABLE dba_data_files (file_name VARCHAR2(513), file_id NUMBER, tablespace_name VARCHAR2(30), bytes NUMBER);
INSERT INTO dba_data_files VALUES ('oradata/LEGACY/system01.dbf', 1, 'SYSTEM', 104857600);
INSERT INTO dba_data_files VALUES ('oradata/LEGACY/rbs01.dbf', 2, 'RBS', 52428800);
INSERT INTO dba_data_files VALUES ('oradata/LEGACY/temp01.dbf', 3, 'TEMP', 20971520);

CREATE TABLE dba_rollback_segs (segment_name VARCHAR2(30), tablespace_name VARCHAR2(30));
INSERT INTO dba_rollback_segs VALUES ('SYSTEM', 'SYSTEM');
INSERT INTO dba_rollback_segs VALUES ('RB1', 'RBS');

CREATE SCHEMA system;
CREATE TABLE system.sqlplus_product_profile (product VARCHAR2(30), userid VARCHAR2(30), attribute VARCHAR2(240), scope VARCHAR2(240), char_value VARCHAR2(240));
