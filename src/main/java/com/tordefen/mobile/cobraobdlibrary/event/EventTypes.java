/*
 * Declares an empty final class with no constants or methods.
 */
package com.tordefen.mobile.cobraobdlibrary.event;

public final class EventTypes {
	
}
