/*
 * Stand-in for Simple-YAML's exception of the same name (Simple-YAML is not served by the registry
 * here): thrown when a file's content is no YAML mapping.
 */
package org.simpleyaml.exceptions;

public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
