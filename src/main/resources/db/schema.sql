create table t_hrcs_roledimension (fid bigint primary key, froleid varchar(36), fbucafuncid bigint, fdimensionid bigint);
create table t_hrcs_dimensionprop (fentryid bigint primary key, fid bigint, fentitytypeid varchar(100), fpropkey varchar(100));
create table t_hrcs_activitynodeconf (
    fid bigint not null primary key,
    fnodenumber varchar(100),
    fsetting varchar
);
