/*
 * Replacement for the platform's node information: the cluster name is the clusterName system
 * property.
 */
package kd.bos.instance;

public class Instance {

	public static String getClusterName() {
		return System.getProperty("clusterName");
	}
}
