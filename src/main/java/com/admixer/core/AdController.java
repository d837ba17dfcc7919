/*
 * Two-way link between an adapter and an ad object: commands come in through sendCommand, and
 * loader events come in through handleSingleEvent.
 */
package com.admixer.core;

/**
 * An ad object driven by an adapter through sendCommand, and told of its loader's events through
 * handleSingleEvent.
 */
public interface AdController {
	Object sendCommand(int cmd, Object param1, Object param2);

	void handleSingleEvent(int eventType, int intParam, int intParam2, Object objParam);
}
