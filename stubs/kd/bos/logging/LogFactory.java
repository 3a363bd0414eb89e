/*
 * Replacement for the platform's log factory: a Log over java.util.logging per class.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		return new Log(Logger.getLogger(cls.getName()));
	}
}
