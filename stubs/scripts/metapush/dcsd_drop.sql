DROP TABLE t_dcsd_price;
