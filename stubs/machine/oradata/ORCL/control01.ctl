stand-in Oracle file ORCL/control01.ctl
