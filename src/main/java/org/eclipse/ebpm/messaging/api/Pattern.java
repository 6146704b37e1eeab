/*
 * The two patterns decide whether an answer is expected.
 */
package org.eclipse.ebpm.messaging.api;

/** The message exchange pattern: a one-way request, or a request that waits for an answer. */
public enum Pattern {
	InOnly, InOut
}
