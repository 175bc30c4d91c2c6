package com.tordetix.resource;

import com.tordetix.engine.PipAnimateSet;

/**
 * @brief 脸数据
 */
class Face {
	int id;							// 脸id
	PipAnimateSet walk;				// 行走的CTN
	PipAnimateSet battle;			// 战斗的CTN
	/**
	 * When false, battle may be null and must be loaded before use.
	 */
	boolean wholeFlag;				// battle动画是否已读入
}
