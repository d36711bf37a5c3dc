-- the tables of mellevex and the rows of a fresh install; running it again changes nothing

CREATE TABLE IF NOT EXISTS session (
  SID varchar(64) NOT NULL PRIMARY KEY,
  USERID varchar(64) NOT NULL DEFAULT '',
  SIGNSTAT char(1) NOT NULL DEFAULT 'N',
  IPADDR varchar(64) NOT NULL DEFAULT '',
  WSID varchar(255) NOT NULL DEFAULT '',
  SIGNON varchar(19) NOT NULL DEFAULT '',
  SIGNOFF varchar(19) NOT NULL DEFAULT '',
  LASTSEEN varchar(19) NOT NULL DEFAULT '',
  OTHERS varchar(64) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS target (
  ID varchar(64) NOT NULL PRIMARY KEY,
  type char(1) NOT NULL DEFAULT '',
  AE varchar(64) NOT NULL DEFAULT ''
);

-- the users; PASSWD is the SHA-256 of the password
CREATE TABLE IF NOT EXISTS Access (
  ID varchar(64) NOT NULL PRIMARY KEY,
  PASSWD char(64) NOT NULL DEFAULT '',
  RIGHTS varchar(64) NOT NULL DEFAULT '',
  AGROUP varchar(64) NOT NULL DEFAULT '',
  RESTRICTSERVER varchar(64) NOT NULL DEFAULT ''
);
-- the user's name as a DICOM person name (Family^Given), written into the reports the user signs
ALTER TABLE Access ADD COLUMN IF NOT EXISTS UNAME varchar(64) NOT NULL DEFAULT '';

-- the objects (images, reports ...) of the studies
CREATE TABLE IF NOT EXISTS object (
  SOPIUID varchar(64) NOT NULL PRIMARY KEY,
  STYIUID varchar(64) NOT NULL,
  SOPCLUID varchar(64) NOT NULL DEFAULT '',
  OMODALITY varchar(16) NOT NULL DEFAULT '',
  KEY (STYIUID)
);

-- the interpretations of the studies' reports and their status (CREATED, RECORDED, TRANSCRIBED, APPROVED), kept by processreport.sh
CREATE TABLE IF NOT EXISTS report (
  INTSOPIUID varchar(64) NOT NULL PRIMARY KEY,
  STYIUID varchar(64) NOT NULL,
  ISTATUS varchar(16) NOT NULL DEFAULT '',
  KEY (STYIUID)
);

-- the field definitions: a field (COLID) is the column DBNAME of the table TABLEID
CREATE TABLE IF NOT EXISTS tables (
  TABLEID int NOT NULL PRIMARY KEY,
  TABLENAME varchar(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS fields (
  COLID varchar(8) NOT NULL PRIMARY KEY,
  TABLEID int NOT NULL,
  DBNAME varchar(64) NOT NULL
);

INSERT IGNORE INTO tables VALUES (1, 'Access');
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME) VALUES ('AUID', 1, 'ID'), ('ARIG', 1, 'RIGHTS'), ('AGRP', 1, 'AGROUP'), ('ARSV', 1, 'RESTRICTSERVER');

INSERT IGNORE INTO Access SET ID='admin', PASSWD=SHA2('admin', 256), RIGHTS='@126AEGJRTWX', AGROUP='admin';
UPDATE Access SET UNAME='Admin^System' WHERE ID='admin' AND UNAME='';

-- the studies of the archive; RSRC is LOCAL, or the server of a study that is only shown here
CREATE TABLE IF NOT EXISTS study (
  STYIUID varchar(64) NOT NULL PRIMARY KEY,
  SRCSTUDY varchar(64) NOT NULL DEFAULT '',
  RSRC varchar(64) NOT NULL DEFAULT 'LOCAL',
  PATNAME varchar(255) NOT NULL DEFAULT '',
  PATID varchar(64) NOT NULL DEFAULT '',
  STYDATE varchar(8) NOT NULL DEFAULT '',
  STYTIME varchar(16) NOT NULL DEFAULT '',
  MODALITY varchar(64) NOT NULL DEFAULT '',
  STYDESC varchar(255) NOT NULL DEFAULT '',
  PRIORITY varchar(8) NOT NULL DEFAULT '20',
  MAINST int NOT NULL DEFAULT 0,
  CHANGED varchar(8) NOT NULL DEFAULT 'None',
  NUMIMG int NOT NULL DEFAULT 0
);

-- a field's type (IMType.getTypeFor) and DICOM tag; a field with a tag may be edited
ALTER TABLE fields ADD COLUMN IF NOT EXISTS TYPE varchar(8) NOT NULL DEFAULT '';
ALTER TABLE fields ADD COLUMN IF NOT EXISTS DCMTAG varchar(32) NOT NULL DEFAULT '';

INSERT IGNORE INTO tables VALUES (2, 'study');
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME, TYPE, DCMTAG) VALUES
  ('SYUI', 2, 'STYIUID', 'UI', ''), ('SSUI', 2, 'IF(SRCSTUDY=\'\',STYIUID,SRCSTUDY)', 'UI', ''), ('RSRC', 2, 'RSRC', 'LO', ''),
  ('PANM', 2, 'PATNAME', 'PN', '0010,0010'), ('PAID', 2, 'PATID', 'LO', '0010,0020'),
  ('STDT', 2, 'STYDATE,STYTIME', 'DA_TM', '0008,0020_0008,0030'), ('MODS', 2, 'MODALITY', 'CS', ''),
  ('SDES', 2, 'STYDESC', 'LO', '0008,1030'), ('PRIO', 2, 'PRIORITY', 'pr', '0040,1003'),
  ('STAT', 2, 'MAINST', 'STAT', ''), ('CHGD', 2, 'CHANGED', 'CHGD', ''), ('NIMG', 2, 'NUMIMG', 'Number', '');

-- the columns the reports read: the order a study's report goes into (PSTYIUID), its first object, and the names they know
ALTER TABLE study ADD COLUMN IF NOT EXISTS PSTYIUID varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS MINSOPIUID varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS NUMOFIMG int AS (NUMIMG) VIRTUAL;
ALTER TABLE study ADD COLUMN IF NOT EXISTS PNAME varchar(255) AS (PATNAME) VIRTUAL;

-- the study attributes a report object carries: DICOM tag and VR of a field (MODFLAG not empty: left out of reports)
ALTER TABLE fields ADD COLUMN IF NOT EXISTS DICOMTAG varchar(16) NOT NULL DEFAULT '';
ALTER TABLE fields ADD COLUMN IF NOT EXISTS VR varchar(4) NOT NULL DEFAULT '';
ALTER TABLE fields ADD COLUMN IF NOT EXISTS MODFLAG varchar(8) NOT NULL DEFAULT '';
UPDATE fields SET DICOMTAG=ELT(FIELD(COLID, 'SYUI', 'PANM', 'PAID', 'SDES', 'MODS'), '0020,000d', '0010,0010', '0010,0020', '0008,1030', '0008,0060'),
  VR=ELT(FIELD(COLID, 'SYUI', 'PANM', 'PAID', 'SDES', 'MODS'), 'UI', 'PN', 'LO', 'LO', 'CS')
  WHERE COLID IN ('SYUI', 'PANM', 'PAID', 'SDES', 'MODS') AND DICOMTAG='';

-- the scheduler's orders (SchedulerInterface.getOrderNum counts them by the day they were made, yyyyMMdd)
CREATE TABLE IF NOT EXISTS orders (
  ORDERDATE varchar(8) NOT NULL DEFAULT ''
);
