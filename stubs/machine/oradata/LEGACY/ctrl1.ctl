stand-in Oracle file LEGACY/ctrl1.ctl
