/*
 * Minimal handle for an API request, which a caller sends by calling enqueue.
 */
package com.cyrarex.Buildium.api;

public interface ApiRequest {
	void enqueue();
}
