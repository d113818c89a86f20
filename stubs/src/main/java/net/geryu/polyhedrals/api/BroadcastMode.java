// Part of the Polyhedrals API replacement (stubs/): who Polyhedrals itself tells about a throw.
package net.geryu.polyhedrals.api;

public enum BroadcastMode { NONE, SELF, ALL }
