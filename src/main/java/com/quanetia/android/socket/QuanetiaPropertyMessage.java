/*
 * Builds the byte message for a property request from a command and a key.
 */
package com.quanetia.android.socket;

/**
 * A request to the zk_prop property service: the command (1 reads a property) and the property's
 * key, sent as the command (4 bytes little-endian), the key's length (4 bytes little-endian) and
 * the key.
 */
public class QuanetiaPropertyMessage {
	private int cmd;
	private byte[] propertyKey = new byte[0];

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public int getCmd() {
		return cmd;
	}

	public void setPropertyKey(byte[] propertyKey) {
		// Copying the key keeps later changes to the caller's array out of the message; null
		// becomes an empty key.
		this.propertyKey = propertyKey == null ? new byte[0] : propertyKey.clone();
	}

	public byte[] getQuanetiaMessage() {
		byte[] message = new byte[8 + propertyKey.length];
		for (int i = 0; i < 4; i++) {
			// Shifting by 0, 8, 16 and 24 bits writes the low byte first, so cmd 1 with a 5-byte
			// key gives 01 00 00 00 05 00 00 00.
			message[i] = (byte) (cmd >> (8 * i));
			message[4 + i] = (byte) (propertyKey.length >> (8 * i));
		}
		System.arraycopy(propertyKey, 0, message, 8, propertyKey.length);
		return message;
	}
}
