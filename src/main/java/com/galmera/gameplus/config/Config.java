package com.galmera.gameplus.config;

/**
 * GHome backend settings.
 */
public class Config {

	/**
	 * GHome backend address; login, order, ticket and product requests go under it.
	 */
	public static String DOMAIN = "http://ghome.example";
}
