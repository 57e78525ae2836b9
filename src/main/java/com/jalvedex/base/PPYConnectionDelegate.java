package com.jalvedex.base;

/**
 * Told by PapayaThread about the game-server link: a new session id after login, the link coming
 * up and the link going down.
 */
public interface PPYConnectionDelegate {
	/**
	 * The ids held before and after the update.
	 */
	void onSessionIdUpdated(String oldId, String currentId);

	void onConnectionEstablished();

	void onConnectionLost();
}
