package com.easemob.redpacketsdk.bean;

/**
 * Paging state of a loaded red packet list.
 */
public class PageInfo {
}
