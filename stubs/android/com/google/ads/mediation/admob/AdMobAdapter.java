/*
 * Stand-in for the AdMob mediation adapter class, which only keys the network extras of a request.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
