stand-in Oracle file ORCL/control02.ctl
