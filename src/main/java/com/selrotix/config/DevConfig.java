/*
 * Configuration whose language code is "tr" instead of the default.
 */
package com.selrotix.config;

public class DevConfig extends BasicConfig implements IConfig {
	
	@Override
	public String getLang() {
		return "tr";
	}
}
