-- Stand-in for the Hive table advert.dws_advert_newtrade_df, run by H2 on every connection to
-- the database of synredis.properties beside this file. Only a new table gets these rows: three
-- in the partition of the day before the run, one in another partition.
CREATE SCHEMA IF NOT EXISTS advert;
CREATE TABLE IF NOT EXISTS advert.dws_advert_newtrade_df (
    advert_id BIGINT,
    new_trade VARCHAR(64),
    dt VARCHAR(10)
) AS SELECT * FROM (VALUES
    (1001, 'trade_food', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd')),
    (1002, 'trade_travel', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd')),
    (1003, 'trade_games', FORMATDATETIME(DATEADD(DAY, -1, CURRENT_DATE), 'yyyy-MM-dd')),
    (1004, 'trade_old', '2020-01-01'));
