
    drop table CHANGEPLAN;

    drop table CHANGES;

    drop table CI_HANDLE;

    drop table CI_REVISION;

    drop table DEPLOYITUSER;

    drop table NAMED_CI_RELATION;

    drop table STEP;
