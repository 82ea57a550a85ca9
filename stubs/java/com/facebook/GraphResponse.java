// Stand-in for com.facebook.GraphResponse (Facebook SDK 4.x, not served here): handed to Graph callbacks, carries nothing.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
