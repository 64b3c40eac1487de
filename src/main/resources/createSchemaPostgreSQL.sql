-- Productive schema of the model database (PostgreSQL 15), with the rows every import needs.
-- Load into an empty database:
--   psql -v ON_ERROR_STOP=1 -h 127.0.0.1 -U exam -d exam -f src/main/resources/createSchemaPostgreSQL.sql
-- Objects go into the schema named by the psql variable "schema" (default public, as exam.db.schema),
-- the schema the importer SETs before it runs its SQL. Dates are epoch milliseconds (bigint).
\if :{?schema}
\else
\set schema public
\endif
SET search_path TO :"schema";

-- PostgreSQL has no lo_size; ESql1TmpLoader.READ_BLOBS calls it for the size of a large object.
CREATE FUNCTION lo_size(oid) RETURNS bigint LANGUAGE plpgsql STRICT AS $$
DECLARE
    fd integer;
    sz bigint;
BEGIN
    fd := lo_open($1, 262144); -- INV_READ
    sz := lo_lseek64(fd, 0, 2); -- SEEK_END
    PERFORM lo_close(fd);
    RETURN sz;
END
$$;

-- Change log ids (IdGeneratorUtil for XmChangeLogEntryPO: table XMname has the sequence XMSEQname).
CREATE SEQUENCE xmseqgenchangelog;

-- ================================================================================================
-- Elements, versions, relations, blobs
-- ================================================================================================
CREATE TABLE xmelmt (
    id bigint NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0,
    elementkind smallint,
    uuid varchar(36) NOT NULL UNIQUE,
    domainid bigint -- NULL: outside any model domain; a model domain holds its own id
);

CREATE TABLE xmelmtversion (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv smallint NOT NULL DEFAULT 0,
    elementkind smallint,
    parentid bigint,
    thename varchar(4000) NOT NULL,
    lastwritedate bigint,
    lastwriteby varchar(4000),
    isgeneric boolean,
    isdeprecated boolean,
    confidentiality smallint,
    stereovalser text,
    descrser text,
    stereovalsha1 varchar(4000),
    descrsha1 varchar(4000),
    iconstereotypeid bigint,
    isconflicted boolean DEFAULT false,
    CONSTRAINT iuqelmtversion1pk PRIMARY KEY (elementid, branchid, versionid)
);
CREATE INDEX idxelmtversion1parent ON xmelmtversion (parentid);

CREATE TABLE xmrelation (
    fromelementid bigint NOT NULL,
    frombranchid integer NOT NULL,
    fromversionid integer NOT NULL,
    relationtype smallint NOT NULL,
    toelementid bigint NOT NULL,
    CONSTRAINT pkrelation PRIMARY KEY (fromelementid, frombranchid, fromversionid, relationtype, toelementid)
);

-- content is a large object that belongs to the row.
CREATE TABLE xmsharedblob (
    id bigint NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0,
    nodownload boolean NOT NULL DEFAULT false,
    contentsize bigint,
    content oid,
    contentrawsha1 varchar(4000) UNIQUE,
    contentsha1 varchar(4000)
);

-- ================================================================================================
-- Versioning: branches, version pickers, model configurations, model domains
-- ================================================================================================
CREATE TABLE xmversionbranch (
    id integer NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0,
    thename varchar(4000) NOT NULL
);

-- pickerkind: 'N' non-versioned, 'W' latest (writable), 'P' published, 'D' baseline, ...
-- The id is the picker's element id (XMELMT).
CREATE TABLE xmversionpicker (
    id bigint NOT NULL,
    lockv smallint NOT NULL DEFAULT 0,
    thename varchar(4000),
    pickerkind char(1) NOT NULL,
    lastwritedate bigint,
    lastwriteby varchar(4000),
    targetbranchid integer,
    domainid bigint, -- NULL for the non-versioned picker
    descrser text,
    propser text,
    CONSTRAINT iuqverpick1pk PRIMARY KEY (id)
);

-- The element version a picker holds. isdeleted: NULL while the element is not deleted in the picker.
CREATE TABLE xmversionrelpicker2element (
    pickerid bigint NOT NULL,
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv smallint NOT NULL DEFAULT 0,
    isdeleted smallint,
    PRIMARY KEY (pickerid, elementid)
);
CREATE INDEX idxrelpick2elmt1elmtversion ON xmversionrelpicker2element (elementid, branchid, versionid);

-- A model configuration (configkind 'M'); the id is its element id (XMELMT).
CREATE TABLE xmversionconfig (
    id bigint NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0,
    thename varchar(4000),
    thegroup varchar(4000),
    configkind char(1),
    creationdate bigint,
    creationby varchar(4000),
    lastwritedate bigint,
    lastwriteby varchar(4000),
    descrser text,
    propser text
);

-- childid is based on baseid.
CREATE TABLE xmversionconfigrel (
    childid bigint NOT NULL,
    baseid bigint NOT NULL,
    PRIMARY KEY (childid, baseid)
);

-- One line per model domain of a configuration: the picker used for it, and whether it is writable.
CREATE TABLE xmversionconfigline (
    configid bigint NOT NULL,
    localid smallint NOT NULL,
    lockv smallint DEFAULT 0,
    pickerid bigint NOT NULL,
    iswritable boolean NOT NULL DEFAULT false,
    PRIMARY KEY (configid, localid)
);

-- A model domain; the id is its element id (XMELMT).
CREATE TABLE xmmodeldomain (
    id bigint NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0
);

CREATE TABLE xmmodelreldomain2domain (
    fromelementid bigint NOT NULL,
    frombranchid integer NOT NULL,
    fromversionid integer NOT NULL,
    todomainid bigint NOT NULL,
    pickerid bigint,
    minpickdate bigint,
    maxpickdate bigint,
    maxbranchid integer,
    CONSTRAINT pkreldomain2domain PRIMARY KEY (fromelementid, frombranchid, fromversionid, todomainid)
);

-- ================================================================================================
-- Schema parameters, users, circles, groups, rights, soft locks, change log, problems
-- ================================================================================================
-- The model schema and its parameters (read by IModelAPI.getSchema).
CREATE TABLE xmschema (
    id integer NOT NULL PRIMARY KEY,
    lockv smallint NOT NULL DEFAULT 0,
    thename varchar(4000) NOT NULL,
    versioningactive boolean NOT NULL DEFAULT true
);

-- Users, groups and circles share one id space (XMAUTHRELUSER2ELEMENT.userorgroupid).
-- kind: 'U' user (thename = login), 'G' group, 'C' circle.
CREATE TABLE xmauthuserorgroup (
    id integer NOT NULL PRIMARY KEY,
    kind char(1) NOT NULL,
    thename varchar(4000) NOT NULL,
    fullname varchar(4000),
    UNIQUE (kind, thename)
);

-- A user is a member of groups and circles.
CREATE TABLE xmauthreluser2group (
    userid integer NOT NULL,
    groupid integer NOT NULL,
    PRIMARY KEY (userid, groupid)
);

-- Rights on elements (inherited by the children); authority is the AuthRight literal.
CREATE TABLE xmauthreluser2element (
    elementid bigint NOT NULL,
    authority varchar(20) NOT NULL,
    userorgroupid integer NOT NULL
);
CREATE INDEX idxauthreluser2elmt1elmt ON xmauthreluser2element (elementid);

-- The circles an element (a model domain) is placed in.
CREATE TABLE xmauthrelcircle2element (
    circleid integer NOT NULL,
    elementid bigint NOT NULL,
    PRIMARY KEY (circleid, elementid)
);

-- Soft locks: a user holds the element on a branch.
CREATE TABLE xmsoftlock (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    userid integer NOT NULL,
    lockdate bigint,
    PRIMARY KEY (elementid, branchid)
);

-- Change log entries; changekind 'C' create, 'M' modify; propertiesser is a serialized ChangeLogEntrySO.
CREATE TABLE xmgenchangelog (
    id bigint NOT NULL PRIMARY KEY,
    changekind char(1) NOT NULL,
    elementid bigint NOT NULL,
    branchid integer,
    versionid integer,
    propertiesser text,
    txtimestamp bigint,
    causinguser varchar(4000)
);
CREATE INDEX idxgenchangelog1elmt ON xmgenchangelog (elementid);

-- Problems found in the model, per model configuration and element.
CREATE TABLE xmproblem (
    configid bigint NOT NULL,
    elementid bigint NOT NULL,
    descr varchar(4000)
);
CREATE INDEX idxproblem1configelmt ON xmproblem (configid, elementid);

-- ================================================================================================
-- Element details, one table per kind (key elementid, branchid, versionid of XMELMTVERSION)
-- ================================================================================================
CREATE TABLE xmelmtadmincase (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implas smallint,
    docinreport boolean,
    duration varchar(4000),
    implser text,
    variantsser text,
    steptext text,
    implsha1 varchar(4000),
    variantssha1 varchar(4000),
    CONSTRAINT iuqadmincase1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtattachment (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    contentmayrefer boolean,
    attachtype smallint,
    contentid bigint,
    filetype varchar(4000),
    scriptgroup varchar(4000),
    applicableto varchar(4000),
    CONSTRAINT iuqattach1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtattribute (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    pytype smallint,
    val text,
    CONSTRAINT iuqattr1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtcomposition (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    compser text,
    compsha1 varchar(4000),
    CONSTRAINT iuqcomposition1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtenum (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    pytype smallint,
    CONSTRAINT iuqenumclass1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmteventmapping (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    mappingser text,
    mappingsha1 varchar(4000),
    CONSTRAINT iuqevntmapping1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmteventstatusvar (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    pytype smallint,
    CONSTRAINT iuqevntattr1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtinterface (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    thegroup varchar(4000),
    CONSTRAINT iuqinterface1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtlegacyac (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implas smallint,
    docinreport boolean,
    duration varchar(4000),
    implser text,
    steptext text,
    implsha1 varchar(4000),
    CONSTRAINT iuqlegacyac1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtlegacytc (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implas smallint,
    docinreport boolean,
    duration varchar(4000),
    implprio varchar(4000),
    riskeval varchar(4000),
    tcid varchar(4000),
    tcstate varchar(4000),
    tcshadowstate varchar(4000),
    tcsyncid varchar(4000),
    externbaseline varchar(4000),
    tcversion varchar(4000),
    functionalreq text,
    tcstatecomment text,
    implser text,
    steptext text,
    implsha1 varchar(4000),
    CONSTRAINT iuqlegacytc1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtliteral (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    val varchar(4000),
    CONSTRAINT iuqenumliteral1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtmappingclass (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    aruuid varchar(4000),
    pvuuid varchar(4000),
    isbus boolean,
    islean boolean,
    isrouted boolean,
    bustype smallint,
    busdetail varchar(4000),
    busid varchar(4000),
    CONSTRAINT iuqmappingcls1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtmappingvariable (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    aruuid varchar(4000),
    pvuuid varchar(4000),
    ordinal integer,
    pytype smallint,
    attrtype smallint,
    busdetail varchar(4000),
    busid varchar(4000),
    CONSTRAINT iuqmappingvar1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtopdecl (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    docinreport boolean,
    argsser text,
    steptext text,
    argssha1 varchar(4000),
    CONSTRAINT iuqopdecl1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtoperation (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    implas smallint,
    docinreport boolean,
    argsser text,
    implser text,
    steptext text,
    argssha1 varchar(4000),
    implsha1 varchar(4000),
    CONSTRAINT iuqop1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtpackage (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    syncid varchar(4000),
    externbaseline varchar(4000),
    synccontextser text,
    CONSTRAINT iuqpkg1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtparameter (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    ordinal integer,
    pytype smallint,
    val text,
    CONSTRAINT iuqparam1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtparameterset (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    paramvalser text,
    paramvalsha1 varchar(4000),
    CONSTRAINT iuqparamset1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtparametertable (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    variantsser text,
    variantssha1 varchar(4000),
    CONSTRAINT iuqparamtable1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtplaceholder (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    CONSTRAINT iuqplhol1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtrelationdiagram (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    diagramser text,
    diagramsha1 varchar(4000),
    CONSTRAINT iuqreldgm1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtstereo (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    issystemobject boolean,
    applicableto varchar(4000),
    iconfontcolors text,
    CONSTRAINT iuqstereo1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtsyncconfig (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    generatortype smallint,
    mappingser text,
    CONSTRAINT iuqsyncconfig1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtsysconfig (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    assignmentsser text,
    assignmentssha1 varchar(4000),
    CONSTRAINT iuqsysconfig1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttagdef (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    tagkind smallint,
    val text,
    CONSTRAINT iuqtagdef1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestactivity (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    docinreport boolean,
    implser text,
    steptext text,
    implsha1 varchar(4000),
    CONSTRAINT iuqtestactivity1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestcampaign (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implser text,
    implsha1 varchar(4000),
    CONSTRAINT iuqtestcampaign1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestcase (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implas smallint,
    docinreport boolean,
    duration varchar(4000),
    implprio varchar(4000),
    riskeval varchar(4000),
    tcid varchar(4000),
    tcstate varchar(4000),
    tcshadowstate varchar(4000),
    tcsyncid varchar(4000),
    externbaseline varchar(4000),
    tcversion varchar(4000),
    functionalreq text,
    tcstatecomment text,
    implser text,
    variantsser text,
    steptext text,
    implsha1 varchar(4000),
    variantssha1 varchar(4000),
    CONSTRAINT iuqtestcase1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestcomposition (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    compser text,
    compsha1 varchar(4000),
    CONSTRAINT iuqtestcomposition1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestgroup (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    defaultruns integer,
    implser text,
    implsha1 varchar(4000),
    CONSTRAINT iuqtestgroup1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestsequence (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    docinreport boolean,
    implser text,
    steptext text,
    implsha1 varchar(4000),
    CONSTRAINT iuqtestsequence1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestspectool (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    implser text,
    CONSTRAINT iuqtestspectool1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmttestsuite (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    metaser text,
    metasha1 varchar(4000),
    CONSTRAINT iuqtestsuite1pk PRIMARY KEY (elementid, branchid, versionid)
);

CREATE TABLE xmelmtvariablemapping (
    elementid bigint NOT NULL,
    branchid integer NOT NULL,
    versionid integer NOT NULL,
    lockv2 smallint NOT NULL DEFAULT 0,
    category smallint,
    mappingser text,
    mappingsha1 varchar(4000),
    CONSTRAINT iuqvarmapping1pk PRIMARY KEY (elementid, branchid, versionid)
);

-- ================================================================================================
-- Import tables as ordinary tables. Used only when temporary table data is published
-- (exam.db.publishTemporaryTableData=true; clearImportTablesPostgreSQL.sql empties them). Otherwise
-- createImportTablesPostgreSQL.sql creates temporary tables of the same names for each import, which
-- hide these. They are made from that script's temporary tables, so both stay the same.
-- ================================================================================================
SET client_min_messages TO warning;
\ir createImportTablesPostgreSQL.sql
DO $$
DECLARE
    t name;
BEGIN
    FOR t IN SELECT relname FROM pg_class WHERE relnamespace = pg_my_temp_schema() AND relkind = 'r' LOOP
        EXECUTE format('CREATE TABLE %I.%I (LIKE pg_temp.%I INCLUDING ALL)', current_schema(), t, t);
    END LOOP;
END
$$;

-- ================================================================================================
-- Rows every import needs
-- ================================================================================================
-- The schema parameters.
INSERT INTO xmschema (id, thename, versioningactive) VALUES (1, 'exam', true);

-- The importing user (exam.user) and the circles and group the importer gives rights to.
INSERT INTO xmauthuserorgroup (id, kind, thename, fullname) VALUES
    (1, 'U', 'admin', 'Administrator'),
    (2, 'C', 'everyone', NULL),
    (3, 'C', 'model_officers', NULL),
    (4, 'G', 'model_officers', NULL);
INSERT INTO xmauthreluser2group (userid, groupid) VALUES (1, 2), (1, 3), (1, 4);

-- Branch 1, named 'Main': the target branch of the non-versioned picker.
INSERT INTO xmversionbranch (id, thename) VALUES (1, 'Main');

-- Element 1: the non-versioned picker (kind 9): pickerkind 'N', no domain, target branch 1.
INSERT INTO xmelmt (id, elementkind, uuid, domainid) VALUES (1, 9, 'defa1174-d1c4-3700-0000-000000000000', NULL);
INSERT INTO xmversionpicker (id, thename, pickerkind, lastwritedate, lastwriteby, targetbranchid, domainid)
    VALUES (1, 'NonVersioned', 'N', 0, 'Administrator', 1, NULL);

-- Element 2: the model root package 'Model' (kind 2, no domain), version 1 on branch 1, held by the
-- non-versioned picker. An export names it, by its uuid, as the parent of its top-level elements.
INSERT INTO xmelmt (id, elementkind, uuid, domainid) VALUES (2, 2, 'defa1174-d1c4-3700-0000-000000000001', NULL);
INSERT INTO xmelmtversion (elementid, branchid, versionid, elementkind, parentid, thename, lastwritedate, lastwriteby,
        isgeneric, isdeprecated)
    VALUES (2, 1, 1, 2, NULL, 'Model', 0, 'Administrator', false, false);
INSERT INTO xmelmtpackage (elementid, branchid, versionid) VALUES (2, 1, 1);
INSERT INTO xmversionrelpicker2element (pickerid, elementid, branchid, versionid) VALUES (1, 2, 1, 1);

-- Element 3: the model configuration 'Default' (kind 8). Its one line makes the non-versioned picker writable.
INSERT INTO xmelmt (id, elementkind, uuid, domainid) VALUES (3, 8, 'defa1174-d1c4-3700-0000-000000000002', NULL);
INSERT INTO xmversionconfig (id, thename, thegroup, configkind, creationdate, creationby, lastwritedate, lastwriteby)
    VALUES (3, 'Default', NULL, 'M', 0, 'Administrator', 0, 'Administrator');
INSERT INTO xmversionconfigline (configid, localid, lockv, pickerid, iswritable) VALUES (3, 0, 0, 1, true);

-- Rights on the root package and the configuration (AuthRight literals V visible, R readable, W writable,
-- A admin): everyone sees and reads them, admin and the model_officers circle also write and administrate them.
INSERT INTO xmauthreluser2element (elementid, authority, userorgroupid) VALUES
    (2, 'V', 2), (2, 'R', 2),
    (2, 'V', 1), (2, 'R', 1), (2, 'W', 1), (2, 'A', 1),
    (2, 'V', 3), (2, 'R', 3), (2, 'W', 3), (2, 'A', 3),
    (3, 'V', 2), (3, 'R', 2),
    (3, 'V', 3), (3, 'R', 3), (3, 'W', 3), (3, 'A', 3);
