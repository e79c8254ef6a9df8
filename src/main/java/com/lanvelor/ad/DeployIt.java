/*
 * Starts the application: it sets process-wide log4j and security-context settings, logs release
 * details, prints a banner for non-enterprise editions, then dispatches on the first argument to
 * the server, the command line interpreter or setup, handing each the remaining arguments. With
 * -server and no configuration file, setup runs first and the server starts once Setup.main
 * returns. A missing or unknown first argument logs the accepted options and exits with status 1.
 */
package com.lanvelor.ad;

import com.lanvelor.ad.cli.Interpreter;
import com.lanvelor.ad.setup.Setup;

import java.io.File;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.security.context.SecurityContextHolder;

/**
 * General class for starting DeployIt application.
 * 
 */
public class DeployIt {
	private static final String UNKNOWN_FIRST_ARGUMENT = "Please supply one of the following arguments: -server, -cli, -setup";

	/**
	 * Application Main method.
	 * 
	 * @param args
	 *            The application arguments (none, one or more).
	 */
	public static void main(String[] args) {
		// Must come before the first Logger lookup, since log4j reads log4j.configuration when it
		// initialises.
		File log4jConfiguration = new File("log4j.properties");
		if (log4jConfiguration.exists())
			System.setProperty("log4j.configuration", "file:" + log4jConfiguration.getName());

		// Threads created after this inherit the creating thread's security context.
		SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
		Logger logger = Logger.getLogger(DeployIt.class);

		// Forces INFO for this logger whatever the loaded configuration says, so the version lines
		// get through.
		logger.setLevel(Level.INFO);

		ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
		logger.info("Deployit version " + releaseInfo.getVersion() + " (build " + releaseInfo.getBuild() + " at "
				+ releaseInfo.getDate() + ")");
		logger.info("(c) 2008-2010 acmesoft.example");
		if (!releaseInfo.isEnterpriseEdition()) {
			System.out
					.println("__________                                           .__    ___________   .___.__   __  .__               ");	
			System.out
					.println("\\______   \\  ____ _______ ______ ____   ____ _____   |  |   \\_   _____/ __| _/|__|_/  |_|__| ____   ____  ");
			System.out
					.println(" |     ___/_/ __ \\\\_  __ |  ___//  _ \\ /    \\\\__  \\  |  |    |    __)_ / __ | |  |\\   __\\  |/  _ \\ /    \\ ");
			System.out
					.println(" |    |    \\  ___/ |  | \\|___ \\(  <_> )   |  \\/ __ \\_|  |__  |        | /_/ | |  | |  | |  (  <_> )   |  \\");
			System.out
					.println(" |____|     \\___  >|__| /____  >\\____/|___|  (____  /|____/ /_______  |____ | |__| |__| |__|\\____/|___|  /");
			System.out
					.println("                \\/           \\/            \\/     \\/                \\/     \\/                          \\/ ");
		}

		// This exits the process, so args[0] below is only read when there is at least one
		// argument.
		if (args.length == 0) {
			reportUnknownArgument(logger);
		}

		// Used only to test whether the file exists; nothing is loaded here.
		DeployItConfiguration configuration = new DeployItConfiguration();

		if (args[0].equals("-server")) {
			if (!configuration.exists()) {
				logger.error("Configuration not found...");
				startSetup(args, logger);
			}

			startServer(args, logger);
		} else if (args[0].equals("-cli")) {
			startCli(args, logger);
		} else if (args[0].equals("-setup")) {
			startSetup(args, logger);
		} else {
			reportUnknownArgument(logger);
		}
	}

	private static void startServer(String[] args, Logger logger) {
		logger.info("Starting server...");
		// For "-server a b", Server.main gets ["a", "b"]; the cast holds because subarray keeps
		// the input's component type.
		Server.main((String[]) ArrayUtils.subarray(args, 1, args.length));
	}

	private static void startCli(String[] args, Logger logger) {
		logger.info("Starting the command line interpreter...");
		Interpreter.main((String[]) ArrayUtils.subarray(args, 1, args.length));
	}

	private static void startSetup(String[] args, Logger logger) {
		logger.info("Starting setup...");
		Setup.main((String[]) ArrayUtils.subarray(args, 1, args.length));
	}

	private static void reportUnknownArgument(Logger logger) {
		logger.error(UNKNOWN_FIRST_ARGUMENT);
		System.exit(1);
	}
}
