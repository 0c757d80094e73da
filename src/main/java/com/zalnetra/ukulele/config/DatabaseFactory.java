package com.zalnetra.ukulele.config;

/**
 * Picks the configuration of the store this build is published in.
 */
public class DatabaseFactory {
	private static final DatabaseFactory instance = new DatabaseFactory();
	private final String storeName = "google";

	public static DatabaseFactory getInstance(){
		return instance;
	}

	public static AppConfig create(){
		return new AppConfig(instance.getStoreName());
	}

	public String getStoreName() {
		return storeName;
	}
}
