package com.rennodor.analoglib;

import com.rennodor.analoglib.config.AnalogLibConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for AnalogLib.
 */
public class AnalogLib {
	/** Mod ID for the analoglib mod. */
	public static final String MOD_ID = "analoglib";
	/** Logger for the analoglib mod. */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * AnalogPlayer version string.
	 */
	public static final String ANALOGPLAYER_VERSION = "1.3.0";

	/**
	 * Initializes the analoglib mod.
	 */
	public static void init() {
		// Config is loaded before the log line, so the message only appears once settings are in
		// place; a throwing load skips it.
		AnalogLibConfig.load();
		LOGGER.info("AnalogLib initialized.");
	}
}
