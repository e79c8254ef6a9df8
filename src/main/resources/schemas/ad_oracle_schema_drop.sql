
    drop table CHANGEPLAN cascade constraints;

    drop table CHANGES cascade constraints;

    drop table CI_HANDLE cascade constraints;

    drop table CI_REVISION cascade constraints;

    drop table DEPLOYITUSER cascade constraints;

    drop table NAMED_CI_RELATION cascade constraints;

    drop table STEP cascade constraints;

    drop sequence hibernate_sequence;
