// Stand-in for the Facebook SDK's HttpMethod: the Graph requests here only read.
package com.facebook;

public enum HttpMethod {
	GET
}
