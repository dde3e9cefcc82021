-- The table that com.talvalix.core.Reporter writes a row per timed request into, and reads back.
CREATE DATABASE IF NOT EXISTS learn DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS learn.ptdata (
	version VARCHAR(50),
	module VARCHAR(50),
	function VARCHAR(50),
	thread VARCHAR(100),
	duration INT,
	result VARCHAR(20),
	size INT,
	runtime VARCHAR(19)
) DEFAULT CHARSET=utf8mb4;
