/*
 * Default IConfig whose language code is "pl" unless overridden.
 */
package com.selrotix.config;

abstract class BasicConfig implements IConfig {
	
	@Override
	public String getLang() {
		return "pl";
	}
	
}
