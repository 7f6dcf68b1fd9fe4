/*
 * Implements LoggerI through a single log4j2 logger, formatting messages printf-style only when
 * the level is enabled.
 */
package com.re.common.logger;

import java.util.Arrays;
import java.util.IllegalFormatException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LoggerI over log4j2: one global logger named "com.re.common".
 */
public class Log4jImp implements LoggerI {

	private static final Log4jImp INSTANCE = new Log4jImp();

	private final Logger logger = LogManager.getLogger("com.re.common");

	private Log4jImp() {
	}

	public static LoggerI getInstance() {
		return INSTANCE;
	}

	@Override
	public void debug(String fmt, Object... args) {
		log(Level.DEBUG, null, fmt, args);
	}

	@Override
	public void info(String fmt, Object... args) {
		log(Level.INFO, null, fmt, args);
	}

	@Override
	public void warn(String fmt, Object... args) {
		log(Level.WARN, null, fmt, args);
	}

	@Override
	public void error(String fmt, Object... args) {
		Throwable cause = null;
		// A trailing Throwable becomes the logged cause but stays in args, so a matching %s also
		// prints its text.
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			cause = (Throwable) args[args.length - 1];
		}
		log(Level.ERROR, cause, fmt, args);
	}

	@Override
	public void exception(Throwable t, String fmt, Object... args) {
		log(Level.ERROR, t, fmt, args);
	}

	private void log(Level level, Throwable t, String fmt, Object... args) {
		// The check comes first so that String.format runs only for enabled levels.
		if (!logger.isEnabled(level)) {
			return;
		}
		logger.log(level, format(fmt, args), t);
	}

	static String format(String fmt, Object... args) {
		// Without arguments the text is logged as given, so a literal % needs no escaping.
		if (fmt == null || args == null || args.length == 0) {
			return fmt;
		}
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			// A bad pattern is logged raw, followed by the arguments, rather than losing the
			// message.
			return fmt + " " + Arrays.toString(args);
		}
	}
}
