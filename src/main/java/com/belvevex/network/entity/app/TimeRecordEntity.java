package com.belvevex.network.entity.app;

/**
 * Row of the deprecated time record screen; it carries no data.
 */
public class TimeRecordEntity {
}
