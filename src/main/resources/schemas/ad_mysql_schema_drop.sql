
    alter table CHANGES 
        drop 
        foreign key FK_CHANGES_HANDLE;

    alter table CHANGES 
        drop 
        foreign key FK_CHANGES_OLD_REVISION;

    alter table CHANGES 
        drop 
        foreign key FK_CHANGES_CHANGEPLAN;

    alter table CHANGES 
        drop 
        foreign key FK_CHANGES_NEW_REVISION;

    alter table CI_HANDLE 
        drop 
        foreign key CI_HANDLE_ACTUAL_REVISION_FK;

    alter table CI_REVISION 
        drop 
        foreign key FK_CI_REVISION_HANDLE;

    alter table CI_REVISION 
        drop 
        foreign key CI_REVISION_PERMISSION_FK;

    alter table NAMED_CI_RELATION 
        drop 
        foreign key FKAB16858FC3187C29;

    alter table NAMED_CI_RELATION 
        drop 
        foreign key FKAB16858F2E33E414;

    alter table STEP 
        drop 
        foreign key FK_STEP_CHANGEPLAN;

    drop table if exists CHANGEPLAN;

    drop table if exists CHANGES;

    drop table if exists CI_HANDLE;

    drop table if exists CI_REVISION;

    drop table if exists DEPLOYITUSER;

    drop table if exists NAMED_CI_RELATION;

    drop table if exists STEP;
