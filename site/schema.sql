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
-- the attachment objects of the archive: encapsulated PDF, or secondary captures (CONVTYPE WSD/SD) with their frames
ALTER TABLE object ADD COLUMN IF NOT EXISTS SERIESIUID varchar(64) NOT NULL DEFAULT '';
ALTER TABLE object ADD COLUMN IF NOT EXISTS SERIESNUM int NOT NULL DEFAULT 0;
ALTER TABLE object ADD COLUMN IF NOT EXISTS IMNUMBER int NOT NULL DEFAULT 0;
ALTER TABLE object ADD COLUMN IF NOT EXISTS FNAME varchar(255) NOT NULL DEFAULT '';
ALTER TABLE object ADD COLUMN IF NOT EXISTS NOOFFRAMES int NOT NULL DEFAULT 0;
ALTER TABLE object ADD COLUMN IF NOT EXISTS ICOLUMNS int NOT NULL DEFAULT 0;
ALTER TABLE object ADD COLUMN IF NOT EXISTS IROWS int NOT NULL DEFAULT 0;
ALTER TABLE object ADD COLUMN IF NOT EXISTS CONVTYPE varchar(8) NOT NULL DEFAULT '';
ALTER TABLE object ADD COLUMN IF NOT EXISTS DOCTYPE varchar(64) NOT NULL DEFAULT '';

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

-- a field's type (IMType.getTypeFor) and DICOM tag; a field with a tag may be edited, unless it is a UID
ALTER TABLE fields ADD COLUMN IF NOT EXISTS TYPE varchar(8) NOT NULL DEFAULT '';
ALTER TABLE fields ADD COLUMN IF NOT EXISTS DICOMTAG varchar(32) NOT NULL DEFAULT '';

INSERT IGNORE INTO tables VALUES (2, 'study');
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME, TYPE, DICOMTAG) VALUES
  ('SYUI', 2, 'STYIUID', 'UI', ''), ('SSUI', 2, 'IF(SRCSTUDY=\'\',STYIUID,SRCSTUDY)', 'UI', ''), ('RSRC', 2, 'RSRC', 'LO', ''),
  ('PANM', 2, 'PATNAME', 'PN', '0010,0010'), ('PAID', 2, 'PATID', 'LO', '0010,0020'),
  ('STDT', 2, 'STYDATE,STYTIME', 'DA_TM', '0008,0020_0008,0030'), ('MODS', 2, 'MODALITY', 'CS', ''),
  ('SDES', 2, 'STYDESC', 'LO', '0008,1030'), ('PRIO', 2, 'PRIORITY', 'pr', '0040,1003'),
  ('STAT', 2, 'MAINST', 'STAT', ''), ('CHGD', 2, 'CHANGED', 'CHGD', ''), ('NIMG', 2, 'NUMIMG', 'Number', '');

-- the document types of attachments: DOCTYPEUID is kept with each file, ID is what the user and group rights refer to;
-- BEHAVIOR Scheduler: a file of the order, Study or Image: an object of the archive; SERIESNO: its first series number (hex);
-- ACC1..ACC8: the access (yes, no, hidden; default: the next rule decides) on each screen of AttachmentManager.LOCATION
CREATE TABLE IF NOT EXISTS doctype (
  ID int NOT NULL PRIMARY KEY,
  DOCTYPEUID varchar(64) NOT NULL UNIQUE,
  DOCTYPENAME varchar(64) NOT NULL,
  BEHAVIOR varchar(16) NOT NULL DEFAULT 'Scheduler',
  Doctype_D varchar(3) NOT NULL DEFAULT 'no',
  SERIESNO varchar(8) NOT NULL DEFAULT '1',
  ACC1 varchar(8) NOT NULL DEFAULT 'yes', ACC2 varchar(8) NOT NULL DEFAULT 'yes', ACC3 varchar(8) NOT NULL DEFAULT 'yes',
  ACC4 varchar(8) NOT NULL DEFAULT 'yes', ACC5 varchar(8) NOT NULL DEFAULT 'yes', ACC6 varchar(8) NOT NULL DEFAULT 'yes',
  ACC7 varchar(8) NOT NULL DEFAULT 'yes', ACC8 varchar(8) NOT NULL DEFAULT 'yes',
  MODEDIT varchar(3), MODDEF varchar(16), DATEEDIT varchar(3), DATEDEF varchar(16), HUBEDIT varchar(3), HUBDEF varchar(64)
);

CREATE TABLE IF NOT EXISTS doctypeuser (
  DOCTYPEID int NOT NULL,
  USERID varchar(64) NOT NULL,
  ACC1 varchar(8) NOT NULL DEFAULT 'default', ACC2 varchar(8) NOT NULL DEFAULT 'default', ACC3 varchar(8) NOT NULL DEFAULT 'default',
  ACC4 varchar(8) NOT NULL DEFAULT 'default', ACC5 varchar(8) NOT NULL DEFAULT 'default', ACC6 varchar(8) NOT NULL DEFAULT 'default',
  ACC7 varchar(8) NOT NULL DEFAULT 'default', ACC8 varchar(8) NOT NULL DEFAULT 'default',
  PRIMARY KEY (DOCTYPEID, USERID)
);

CREATE TABLE IF NOT EXISTS doctypegroup (
  DOCTYPEID int NOT NULL,
  GROUPID varchar(64) NOT NULL,
  ACC1 varchar(8) NOT NULL DEFAULT 'default', ACC2 varchar(8) NOT NULL DEFAULT 'default', ACC3 varchar(8) NOT NULL DEFAULT 'default',
  ACC4 varchar(8) NOT NULL DEFAULT 'default', ACC5 varchar(8) NOT NULL DEFAULT 'default', ACC6 varchar(8) NOT NULL DEFAULT 'default',
  ACC7 varchar(8) NOT NULL DEFAULT 'default', ACC8 varchar(8) NOT NULL DEFAULT 'default',
  PRIMARY KEY (DOCTYPEID, GROUPID)
);

-- the scheduler's orders: when each is planned
CREATE TABLE IF NOT EXISTS schedulerorder (
  ORDERID varchar(64) NOT NULL PRIMARY KEY,
  SCHSTARTDATE varchar(8) NOT NULL DEFAULT '',
  SCHSTARTTIME varchar(6) NOT NULL DEFAULT ''
);

INSERT IGNORE INTO tables VALUES (70, 'doctype'), (71, 'doctypeuser'), (72, 'doctypegroup'), (73, 'object');
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME) VALUES ('DTID', 70, 'ID'), ('DTUI', 70, 'DOCTYPEUID'), ('DTNA', 70, 'DOCTYPENAME'), ('DTBE', 70, 'BEHAVIOR'),
  ('DTSN', 70, 'SERIESNO'), ('DTA1', 70, 'ACC1'), ('DTA2', 70, 'ACC2'), ('DTA3', 70, 'ACC3'), ('DTA4', 70, 'ACC4'), ('DTA5', 70, 'ACC5'),
  ('DTA6', 70, 'ACC6'), ('DTA7', 70, 'ACC7'), ('DTA8', 70, 'ACC8'), ('DTME', 70, 'MODEDIT'), ('DTMD', 70, 'MODDEF'),
  ('DTSE', 70, 'DATEEDIT'), ('DTSD', 70, 'DATEDEF'), ('DTTE', 70, 'HUBEDIT'), ('DTTD', 70, 'HUBDEF'),
  ('DUDT', 71, 'DOCTYPEID'), ('DUNA', 71, 'USERID'), ('DUA1', 71, 'ACC1'), ('DUA2', 71, 'ACC2'), ('DUA3', 71, 'ACC3'),
  ('DUA4', 71, 'ACC4'), ('DUA5', 71, 'ACC5'), ('DUA6', 71, 'ACC6'), ('DUA7', 71, 'ACC7'), ('DUA8', 71, 'ACC8'),
  ('DGDT', 72, 'DOCTYPEID'), ('DGNA', 72, 'GROUPID'), ('DGAC', 72, 'ACC1'), ('DGA2', 72, 'ACC2'), ('DGA3', 72, 'ACC3'),
  ('DGA4', 72, 'ACC4'), ('DGA5', 72, 'ACC5'), ('DGA6', 72, 'ACC6'), ('DGA7', 72, 'ACC7'), ('DGA8', 72, 'ACC8'),
  ('SRUI', 73, 'SERIESIUID'), ('SRNM', 73, 'SERIESNUM');

-- the document types of a fresh install ("0" is the type of a file stored without one)
INSERT IGNORE INTO doctype SET ID=0, DOCTYPEUID='0', DOCTYPENAME='Other';
INSERT IGNORE INTO doctype SET ID=1, DOCTYPEUID='1', DOCTYPENAME='Scanned document';
INSERT IGNORE INTO doctype SET ID=2, DOCTYPEUID='2', DOCTYPENAME='Referral letter';
INSERT IGNORE INTO doctype SET ID=3, DOCTYPEUID='3', DOCTYPENAME='Study document', BEHAVIOR='Study', SERIESNO='64';

-- the attachments of the studies: NUMOFATT the scheduler's documents of the order, NUMOFPACS those for the archive (setAttachmentNum)
ALTER TABLE study ADD COLUMN IF NOT EXISTS ORDERNUM varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS NUMOFATT int NOT NULL DEFAULT 0;
ALTER TABLE study ADD COLUMN IF NOT EXISTS NUMOFPACS int NOT NULL DEFAULT 0;
ALTER TABLE study ADD COLUMN IF NOT EXISTS SRCSTUDY varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS THEDATE varchar(8) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS THETIME varchar(6) NOT NULL DEFAULT '';

INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME, TYPE, DICOMTAG) VALUES ('ATNO', 2, 'NUMOFATT', 'ATNM', '');
-- the columns the reports read: the order a study's report goes into (PSTYIUID), its first object, and the names they know
ALTER TABLE study ADD COLUMN IF NOT EXISTS PSTYIUID varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS MINSOPIUID varchar(64) NOT NULL DEFAULT '';
ALTER TABLE study ADD COLUMN IF NOT EXISTS NUMOFIMG int AS (NUMIMG) VIRTUAL;
ALTER TABLE study ADD COLUMN IF NOT EXISTS PNAME varchar(255) AS (PATNAME) VIRTUAL;

-- the study attributes a report object carries: the DICOM tag and VR of a field (MODFLAG not empty: left out of reports)
ALTER TABLE fields ADD COLUMN IF NOT EXISTS VR varchar(4) NOT NULL DEFAULT '';
ALTER TABLE fields ADD COLUMN IF NOT EXISTS MODFLAG varchar(8) NOT NULL DEFAULT '';
UPDATE fields SET DICOMTAG=IF(DICOMTAG='', COALESCE(ELT(FIELD(COLID, 'SYUI', 'MODS'), '0020,000d', '0008,0060'), ''), DICOMTAG),
  VR=ELT(FIELD(COLID, 'SYUI', 'PANM', 'PAID', 'SDES', 'MODS'), 'UI', 'PN', 'LO', 'LO', 'CS')
  WHERE COLID IN ('SYUI', 'PANM', 'PAID', 'SDES', 'MODS');

-- the scheduler's orders (SchedulerInterface.getOrderNum counts them by the day they were made, yyyyMMdd)
CREATE TABLE IF NOT EXISTS orders (
  ORDERDATE varchar(8) NOT NULL DEFAULT ''
);

-- an order group: the studies whose reports go into one order's study (PSYU), ONUM of them (0 for a study of none)
ALTER TABLE fields MODIFY DBNAME varchar(255) NOT NULL;
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME, TYPE, DICOMTAG) VALUES ('PSYU', 2, 'PSTYIUID', 'UI', ''),
  ('ONUM', 2, '(SELECT COUNT(*) FROM study g WHERE g.PSTYIUID=NULLIF(study.PSTYIUID,\'\'))', 'Number', '');

-- a field the archive keeps in a custom field (CUSTOMFIELD; for a date and time "dateField_timeField") rather than a DICOM tag:
-- the planned date and time of an order study
ALTER TABLE fields ADD COLUMN IF NOT EXISTS CUSTOMFIELD varchar(64) NOT NULL DEFAULT '';
INSERT IGNORE INTO fields (COLID, TABLEID, DBNAME, TYPE, CUSTOMFIELD) VALUES ('SCDT', 2, 'THEDATE,THETIME', 'DA_TM', 'ScheduledDate_ScheduledTime');
