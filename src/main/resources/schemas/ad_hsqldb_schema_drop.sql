
    alter table CHANGES 
        drop constraint FK_CHANGES_HANDLE;

    alter table CHANGES 
        drop constraint FK_CHANGES_OLD_REVISION;

    alter table CHANGES 
        drop constraint FK_CHANGES_CHANGEPLAN;

    alter table CHANGES 
        drop constraint FK_CHANGES_NEW_REVISION;

    alter table CI_HANDLE 
        drop constraint CI_HANDLE_ACTUAL_REVISION_FK;

    alter table CI_REVISION 
        drop constraint FK_CI_REVISION_HANDLE;

    alter table CI_REVISION 
        drop constraint CI_REVISION_PERMISSION_FK;

    alter table NAMED_CI_RELATION 
        drop constraint FKAB16858FC3187C29;

    alter table NAMED_CI_RELATION 
        drop constraint FKAB16858F2E33E414;

    alter table STEP 
        drop constraint FK_STEP_CHANGEPLAN;

    drop table CHANGEPLAN if exists;

    drop table CHANGES if exists;

    drop table CI_HANDLE if exists;

    drop table CI_REVISION if exists;

    drop table DEPLOYITUSER if exists;

    drop table NAMED_CI_RELATION if exists;

    drop table STEP if exists;
