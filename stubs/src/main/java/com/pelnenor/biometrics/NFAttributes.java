/*
 * Stand-in for the pelnenor SDK's NFAttributes: what a capture found of a finger. NDMPelnofen
 * writes none.
 */
package com.pelnenor.biometrics;

public class NFAttributes {
}
