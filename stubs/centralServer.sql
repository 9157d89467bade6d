-- Stand-in for the application's central-server database: only the licence table that Checker
-- reads, with one sample licence whose warranty ends before the release date in stubs/MANIFEST.MF.
create table cslicense (idcslicense serial primary key, license oid not null);
insert into cslicense (license) values (lo_from_bytea(0, convert_to(
	'<license><id>1001</id><warranty-to>2024-05-31</warranty-to></license>', 'UTF8')));
