/*
 * Lazily creates one shared DevConfig; removeInstance makes getConfig build a new one.
 */
package com.selrotix.config;

public class ConfigFactory {

	private static IConfig instance = null;

	public static IConfig getConfig(){
		if (instance == null){
			instance = new DevConfig();
		}		
		return instance;
	}

	public static void removeInstance(){
		instance = null;
	}
}
