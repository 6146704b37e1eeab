/*
 * Holds one exchange: the target and pattern are fixed at construction, while the in message can
 * be swapped through setIn.
 */
package org.eclipse.ebpm.messaging.api;

/** A message exchange to a target, with its pattern and in message. */
public class Exchange {

	private final String target;

	private final Pattern pattern;

	private Message in;

	public Exchange(String target, Pattern pattern, Message in) {
		this.target = target;
		this.pattern = pattern;
		this.in = in;
	}

	public String getTarget() {
		return target;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public Message getIn() {
		return in;
	}

	public void setIn(Message in) {
		this.in = in;
	}
}
