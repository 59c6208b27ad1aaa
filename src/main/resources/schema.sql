-- Pegeldaten: tables that SqlZeitreihenRepository writes. Times are MEZ (GMT+1) without zone.

-- Main system
create table w (messtellen_nr bigint not null, zeit timestamp not null, w double precision, primary key (messtellen_nr, zeit));
create table q (messtellen_nr bigint not null, zeit timestamp not null, q double precision, primary key (messtellen_nr, zeit));

-- Redundancy system
create table w_redundanzsystem (messtellen_nr bigint not null, zeit timestamp not null, w double precision, primary key (messtellen_nr, zeit));
create table q_redundanz (messtellen_nr bigint not null, zeit timestamp not null, q double precision, primary key (messtellen_nr, zeit));

-- Checked periods
create table w_pruefung (messtellen_nr bigint not null, von timestamp not null, bis timestamp not null, bemerkung text, pruefer bigint not null, zeit timestamp not null);
create table q_pruefung (messtellen_nr bigint not null, von timestamp not null, bis timestamp not null, bemerkung text, pruefer bigint not null, zeit timestamp not null);

-- Further series (Hilfsganglinien)
create table w_temp_reihen_definition (id bigserial primary key, messtellen_nr bigint not null, name text, beschreibung text, geloescht integer not null default 0);
create table q_temp_reihen_definition (id bigserial primary key, messtellen_nr bigint not null, name text, beschreibung text, geloescht integer not null default 0);
create table w_temp_reihen (reihen_nr bigint not null, zeit timestamp not null, w double precision, primary key (reihen_nr, zeit));
create table q_temp_reihen (reihen_nr bigint not null, zeit timestamp not null, q double precision, primary key (reihen_nr, zeit));
