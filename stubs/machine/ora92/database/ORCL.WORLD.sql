-- Stand-in Oracle 9.2 database ORCL.WORLD: the dictionary views the collector reads, and the
-- accounts that SQL*Plus' logon checks (standin_accounts). File paths are relative to the
-- collector's working folder.
CREATE TABLE standin_accounts (username VARCHAR2(30) PRIMARY KEY, password VARCHAR2(30), expired CHAR(1));
INSERT INTO standin_accounts VALUES ('TSCM_USER', 'tscm2026', 'N');
INSERT INTO standin_accounts VALUES ('SYSTEM', 'manager9', 'N');

CREATE TABLE v$database (name VARCHAR2(9), log_mode VARCHAR2(12));
INSERT INTO v$database VALUES ('ORCL', 'ARCHIVELOG');

CREATE TABLE v$parameter (name VARCHAR2(64), value VARCHAR2(512));
INSERT INTO v$parameter VALUES ('db_name', 'ORCL');
INSERT INTO v$parameter VALUES ('audit_trail', 'DB');
INSERT INTO v$parameter VALUES ('remote_login_passwordfile', 'EXCLUSIVE');
INSERT INTO v$parameter VALUES ('o7_dictionary_accessibility', 'FALSE');
INSERT INTO v$parameter VALUES ('log_archive_start', 'TRUE');
INSERT INTO v$parameter VALUES ('log_archive_dest_1', 'LOCATION=arch/ORCL');
INSERT INTO v$parameter VALUES ('log_archive_dest_state_1', 'enable');
INSERT INTO v$parameter VALUES ('log_archive_dest_2', NULL);
INSERT INTO v$parameter VALUES ('log_archive_dest_3', 'SERVICE=standby');
INSERT INTO v$parameter VALUES ('log_archive_format', 'ARC%S.%T');
INSERT INTO v$parameter VALUES ('ifile', 'oradata/ORCL/ifile.ora');
INSERT INTO v$parameter VALUES ('utl_file_dir', 'utl/ORCL');

CREATE TABLE v$controlfile (status VARCHAR2(7), name VARCHAR2(513));
INSERT INTO v$controlfile VALUES (NULL, 'oradata/ORCL/control01.ctl');
INSERT INTO v$controlfile VALUES (NULL, 'oradata/ORCL/control02.ctl');

CREATE TABLE v$datafile (file# NUMBER, name VARCHAR2(513));
INSERT INTO v$datafile VALUES (1, 'oradata/ORCL/system01.dbf');
INSERT INTO v$datafile VALUES (2, 'oradata/ORCL/undotbs01.dbf');
INSERT INTO v$datafile VALUES (3, 'oradata/ORCL/users01.dbf');

CREATE TABLE v$logfile (group# NUMBER, member VARCHAR2(513));
INSERT INTO v$logfile VALUES (1, 'oradata/ORCL/redo01.log');
INSERT INTO v$logfile VALUES (2, 'oradata/ORCL/redo02.log');

CREATE TABLE v$pwfile_users (username VARCHAR2(30), sysdba VARCHAR2(5), sysoper VARCHAR2(5));
INSERT INTO v$pwfile_users VALUES ('SYS', 'TRUE', 'TRUE');
INSERT INTO v$pwfile_users VALUES ('BACKUP_ADMIN', 'FALSE', 'TRUE');

CREATE TABLE dba_users (username VARCHAR2(30), password VARCHAR2(30), profile VARCHAR2(30));
INSERT INTO dba_users VALUES ('SYS', 'D474F2563400C897', 'DEFAULT');
INSERT INTO dba_users VALUES ('SYSTEM', '2D594E86F93B17A1', 'DEFAULT');
INSERT INTO dba_users VALUES ('SCOTT', 'F80092FBCFFD6A10', 'DEFAULT');
INSERT INTO dba_users VALUES ('HR', '4C3B12F69C1FC498', 'DEFAULT');
INSERT INTO dba_users VALUES ('MILLER', '0123456789ABCDEF', 'DEFAULT');
INSERT INTO dba_users VALUES ('RMAN', 'E72AC83CAEC25C83', 'DEFAULT');
INSERT INTO dba_users VALUES ('OPS$WINADMIN', 'EXTERNAL', 'SECURE');
INSERT INTO dba_users VALUES ('APPUSER', '9A7C1B2D3E4F5061', 'SECURE');
INSERT INTO dba_users VALUES ('TSCM_USER', '71E2B3C4D5E6F708', 'DEFAULT');

CREATE TABLE dba_profiles (profile VARCHAR2(30), resource_name VARCHAR2(32), resource_type VARCHAR2(8), limit VARCHAR2(40));
INSERT INTO dba_profiles VALUES ('DEFAULT', 'COMPOSITE_LIMIT', 'KERNEL', 'UNLIMITED');
INSERT INTO dba_profiles VALUES ('DEFAULT', 'IDLE_TIME', 'KERNEL', 'UNLIMITED');
INSERT INTO dba_profiles VALUES ('DEFAULT', 'FAILED_LOGIN_ATTEMPTS', 'PASSWORD', 'UNLIMITED');
INSERT INTO dba_profiles VALUES ('DEFAULT', 'PASSWORD_LIFE_TIME', 'PASSWORD', 'UNLIMITED');
INSERT INTO dba_profiles VALUES ('SECURE', 'IDLE_TIME', 'KERNEL', '30');
INSERT INTO dba_profiles VALUES ('SECURE', 'FAILED_LOGIN_ATTEMPTS', 'PASSWORD', '5');
INSERT INTO dba_profiles VALUES ('SECURE', 'PASSWORD_VERIFY_FUNCTION', 'PASSWORD', 'VERIFY_FUNCTION');

CREATE TABLE dba_sys_privs (grantee VARCHAR2(30), privilege VARCHAR2(40), admin_option VARCHAR2(3));
INSERT INTO dba_sys_privs VALUES ('DBA', 'SELECT ANY TABLE', 'YES');
INSERT INTO dba_sys_privs VALUES ('TSCM_USER', 'CREATE SESSION', 'NO');
INSERT INTO dba_sys_privs VALUES ('APPUSER', 'UNLIMITED TABLESPACE', 'NO');

CREATE TABLE dba_role_privs (grantee VARCHAR2(30), granted_role VARCHAR2(30), admin_option VARCHAR2(3), default_role VARCHAR2(3));
INSERT INTO dba_role_privs VALUES ('SYS', 'DBA', 'YES', 'YES');
INSERT INTO dba_role_privs VALUES ('TSCM_USER', 'SELECT_CATALOG_ROLE', 'NO', 'YES');
INSERT INTO dba_role_privs VALUES ('APPUSER', 'SECURE_ROLE', 'NO', 'NO');

CREATE TABLE dba_roles (role VARCHAR2(30), password_required VARCHAR2(8));
INSERT INTO dba_roles VALUES ('CONNECT', 'NO');
INSERT INTO dba_roles VALUES ('DBA', 'NO');
INSERT INTO dba_roles VALUES ('SECURE_ROLE', 'YES');

CREATE TABLE dba_tab_privs (grantee VARCHAR2(30), owner VARCHAR2(30), table_name VARCHAR2(30), grantor VARCHAR2(30), privilege VARCHAR2(40));
INSERT INTO dba_tab_privs VALUES ('PUBLIC', 'SYS', 'UTL_FILE', 'SYS', 'EXECUTE');
INSERT INTO dba_tab_privs VALUES ('APPUSER', 'HR', 'EMPLOYEES', 'HR', 'SELECT');
INSERT INTO dba_tab_privs VALUES ('APPUSER', 'HR', 'EMPLOYEES', 'HR', 'UPDATE');

CREATE TABLE dba_col_privs (grantee VARCHAR2(30), owner VARCHAR2(30), table_name VARCHAR2(30), column_name VARCHAR2(30), grantor VARCHAR2(30), privilege VARCHAR2(40));
INSERT INTO dba_col_privs VALUES ('APPUSER', 'HR', 'EMPLOYEES', 'SALARY', 'HR', 'UPDATE');
INSERT INTO dba_col_privs VALUES ('APPUSER', 'HR', 'EMPLOYEES', 'BONUS', 'HR', 'UPDATE');

CREATE TABLE dba_stmt_audit_opts (user_name VARCHAR2(30), proxy_name VARCHAR2(30), audit_option VARCHAR2(40), success VARCHAR2(10), failure VARCHAR2(10));
INSERT INTO dba_stmt_audit_opts VALUES (NULL, NULL, 'CREATE SESSION', 'BY ACCESS', 'BY ACCESS');
INSERT INTO dba_stmt_audit_opts VALUES ('APPUSER', NULL, 'SELECT TABLE', 'BY SESSION', 'NOT SET');

CREATE TABLE dba_objects (owner VARCHAR2(30), object_name VARCHAR2(128), object_type VARCHAR2(18));
INSERT INTO dba_objects VALUES ('SYS', 'DUAL', 'TABLE');
INSERT INTO dba_objects VALUES ('HR', 'EMPLOYEES', 'TABLE');
INSERT INTO dba_objects VALUES ('SYS', 'UTL_FILE', 'PACKAGE');

CREATE TABLE dba_synonyms (owner VARCHAR2(30), synonym_name VARCHAR2(30), table_owner VARCHAR2(30), table_name VARCHAR2(30), db_link VARCHAR2(128));
INSERT INTO dba_synonyms VALUES ('PUBLIC', 'DUAL', 'SYS', 'DUAL', NULL);
INSERT INTO dba_synonyms VALUES ('APPUSER', 'EMP', 'HR', 'EMPLOYEES', NULL);
INSERT INTO dba_synonyms VALUES ('PUBLIC', 'OLD_REPORT', 'SCOTT', 'REPORT_V', NULL);
INSERT INTO dba_synonyms VALUES ('PUBLIC', 'REMOTE_EMP', 'SCOTT', 'EMP', 'REMOTE.WORLD');

CREATE TABLE dba_tablespaces (tablespace_name VARCHAR2(30), contents VARCHAR2(9));
INSERT INTO dba_tablespaces VALUES ('SYSTEM', 'PERMANENT');
INSERT INTO dba_tablespaces VALUES ('UNDOTBS', 'UNDO');
INSERT INTO dba_tablespaces VALUES ('USERS', 'PERMANENT');
INSERT INTO dba_tablespaces VALUES ('TEMP', 'TEMPORARY');

CREATE TABLE dba_data_files (file_name VARCHAR2(513), file_id NUMBER, tablespace_name VARCHAR2(30), bytes NUMBER);
INSERT INTO dba_data_files VALUES ('oradata/ORCL/system01.dbf', 1, 'SYSTEM', 419430400);
INSERT INTO dba_data_files VALUES ('oradata/ORCL/undotbs01.dbf', 2, 'UNDOTBS', 209715200);
INSERT INTO dba_data_files VALUES ('oradata/ORCL/users01.dbf', 3, 'USERS', 26214400);

CREATE TABLE dba_temp_files (file_name VARCHAR2(513), file_id NUMBER, tablespace_name VARCHAR2(30), bytes NUMBER);
INSERT INTO dba_temp_files VALUES ('oradata/ORCL/temp01.dbf', 1, 'TEMP', 41943040);

CREATE TABLE dba_rollback_segs (segment_name VARCHAR2(30), tablespace_name VARCHAR2(30));
INSERT INTO dba_rollback_segs VALUES ('SYSTEM', 'SYSTEM');
INSERT INTO dba_rollback_segs VALUES ('_SYSSMU1$', 'UNDOTBS');

CREATE SCHEMA system;
CREATE TABLE system.sqlplus_product_profile (product VARCHAR2(30), userid VARCHAR2(30), attribute VARCHAR2(240), scope VARCHAR2(240), char_value VARCHAR2(240));
INSERT INTO system.sqlplus_product_profile VALUES ('SQL*Plus', 'APPUSER', 'HOST', NULL, 'DISABLED');
INSERT INTO system.sqlplus_product_profile VALUES ('SQL*Plus', 'PUBLIC', 'SPOOL', NULL, 'DISABLED');
