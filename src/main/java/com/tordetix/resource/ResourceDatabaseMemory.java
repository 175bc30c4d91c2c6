package com.tordetix.resource;

/** The database kept in memory: built objects, no record store. */
public class ResourceDatabaseMemory extends ResourceDatabaseRMS {
	public ResourceDatabaseMemory(int startId, int noTruncSize, String name, boolean inMemory, boolean autoTruncate,
			boolean countHits) {
		super(startId, noTruncSize, name, inMemory, autoTruncate, countHits);
	}
}
