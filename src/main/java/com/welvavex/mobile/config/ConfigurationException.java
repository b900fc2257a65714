package com.welvavex.mobile.config;

/**
 * The configuration could not be loaded.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
