package com.easemob.redpacketsdk.bean;

/**
 * One red packet.
 */
public class RedPacketInfo {
}
