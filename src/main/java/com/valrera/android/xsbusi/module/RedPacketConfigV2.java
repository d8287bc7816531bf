package com.valrera.android.xsbusi.module;

/**
 * Config of RedPacketServiceV3; it reads no values of its own yet.
 */
public class RedPacketConfigV2 {
}
