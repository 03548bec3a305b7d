/*
 * Stand-in for the pelnenor SDK's NPixelFormat.
 */
package com.pelnenor.images;

public enum NPixelFormat {
	GRAYSCALE_8U(1);

	final int bytesPerPixel;

	NPixelFormat(int bytesPerPixel) {
		this.bytesPerPixel = bytesPerPixel;
	}
}
