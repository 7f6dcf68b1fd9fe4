package com.re.common.logger;

/**
 * The project's logger: printf-style messages (%s, %d), formatted only when arguments are given.
 */
public interface LoggerI {

	void debug(String fmt, Object... args);

	void info(String fmt, Object... args);

	void warn(String fmt, Object... args);

	void error(String fmt, Object... args);

	/**
	 * Logs t as the cause; error only takes a cause found as its last argument.
	 */
	void exception(Throwable t, String fmt, Object... args);
}
