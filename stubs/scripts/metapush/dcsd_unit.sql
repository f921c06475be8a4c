CREATE TABLE tk_dcsd_unit (fid BIGINT, fnumber VARCHAR(50));
