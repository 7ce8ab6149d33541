create table t_hrcs_activitynodeconf (
    fid bigint not null primary key,
    fnodenumber varchar(100),
    fsetting varchar
);
