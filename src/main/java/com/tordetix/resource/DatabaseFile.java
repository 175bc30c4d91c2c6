package com.tordetix.resource;

/**
 * @brief 数据库文件项
 */
class DatabaseFile {
	String name;		// 名字
	byte dbId;			// 数据库id
	int recordId;		// 在数据中的索引
	int size;			// 在数据库中的大小
	int version;		// 版本号
	int hitCount;		// 请求次数
	boolean needUpdate;	// 是否通知更新资源版本
	
	/**
	 * 比较数据库项的优先级
	 * @param otherFile 需要比较的项
	 * @return 返回比较结果
	 * 			<br/>-1 这个项的请求次数较多，或次数相同而大小较小
	 * 			<br/>0 请求次数和大小都相同
	 * 			<br/>1 这个项的请求次数较少，或次数相同而大小较大
	 */
	public int compare(DatabaseFile otherFile) {
		int comp = 1;
		
		// Orders by hit count, highest first, then by size, smallest first, so sorting puts the
		// most requested small files ahead.
		if (hitCount < otherFile.hitCount)
			comp = 1;
		else if (hitCount > otherFile.hitCount)
			comp = -1;
		else {
			if (size > otherFile.size)
				comp = 1;
			else if (size < otherFile.size)
				comp = -1;
			else
				comp = 0;
		}
		return comp;
	}
}
