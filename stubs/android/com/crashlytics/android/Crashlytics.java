/*
 * Stand-in for the Crashlytics kit that Fabric.with takes.
 */
package com.crashlytics.android;

public class Crashlytics {
}
