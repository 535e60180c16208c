// Stand-in for Intel Media for Mobile's Uri (the app only declares a field of this type).
package org.m4m;

public class Uri {
}
