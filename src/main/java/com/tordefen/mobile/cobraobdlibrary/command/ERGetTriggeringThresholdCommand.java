/*
 * Declares an ERCommand subclass that adds no fields or methods.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

public class ERGetTriggeringThresholdCommand extends ERCommand {
}
