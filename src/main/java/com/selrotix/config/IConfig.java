/*
 * Configuration contract; declares only a language-code getter.
 */
package com.selrotix.config;

public interface IConfig {

	public String getLang();

}
