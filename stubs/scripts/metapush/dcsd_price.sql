CREATE TABLE t_dcsd_price (fid BIGINT NOT NULL, fprice DECIMAL(23, 10));
