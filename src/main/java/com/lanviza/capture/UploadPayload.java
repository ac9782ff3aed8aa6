/*
 * Bundles request headers, a body and an HTTP callback as final fields, plus a separate byte
 * payload that can be set and read after construction.
 */
package com.lanviza.capture;

import com.lanviza.library.http.HttpCallback;

import java.util.Map;

public class UploadPayload {
	public final Map<String, String> headers;
	public final byte[] body;
	public final HttpCallback transport;
	private byte[] payload;

	public UploadPayload(Map<String, String> headers, byte[] body, HttpCallback transport) {
		this.headers = headers;
		this.body = body;
		this.transport = transport;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
