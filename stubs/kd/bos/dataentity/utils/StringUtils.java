/*
 * Replacement for the platform's StringUtils: hands on to commons-lang3.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
