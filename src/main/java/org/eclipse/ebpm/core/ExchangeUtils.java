/*
 * Builds a new exchange with an empty in message for callers to fill.
 */
package org.eclipse.ebpm.core;

import org.eclipse.ebpm.messaging.api.Exchange;
import org.eclipse.ebpm.messaging.api.Message;
import org.eclipse.ebpm.messaging.api.Pattern;

public class ExchangeUtils {

	/** A new exchange from the sender to the target, holding a new empty in message. */
	public static Exchange createExchange(String sender, String target,
			Pattern pattern) {
		return new Exchange(target, pattern, new Message());
	}
}
