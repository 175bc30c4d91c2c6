/*
 * Shared item constants: the count of equip types, item type codes (TYPE_NULL is -1, TYPE_MONEY is
 * 99, apart from 0 to 4) and 0xRRGGBB colors.
 */
package com.tordetix.fit;

public class GameItem {
	public static final byte EQUIP_TYPE_TOTAL = 9;

	public static final byte TYPE_NULL = -1;
	public static final byte TYPE_BASIC = 0;
	public static final byte TYPE_TASK = 1;
	public static final byte TYPE_EXTEND = 2;
	public static final byte TYPE_EQUIP = 3;
	public static final byte TYPE_PET = 4;
	public static final byte TYPE_MONEY = 99;

	public static final int CLR_GREEN = 0x70E970;
	public static final int CLR_BLUE = 0x6FBBF9;
	public static final int CLR_RED = 0xFF7777;
}
