/*
 * Stand-in for the pelnenor SDK's NImage: an image of the host, its pixels and resolutions.
 */
package com.pelnenor.images;

import com.pelnenor.lang.NObject;

import java.nio.ByteBuffer;

public final class NImage extends NObject {

	private final int width;
	private final int height;
	private final byte[] pixels;
	private float horzResolution;
	private float vertResolution;

	private NImage(int width, int height, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * Copies height rows of width pixels, srcStride bytes apart in data, into an image whose rows
	 * are stride bytes apart (0: no more than the pixels take).
	 */
	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int stride, int srcStride,
			ByteBuffer data) {
		int rowSize = width * pixelFormat.bytesPerPixel;
		if (stride == 0) {
			stride = rowSize;
		}
		byte[] pixels = new byte[stride * height];
		for (int row = 0; row < height; row++) {
			data.get(row * srcStride, pixels, row * stride, rowSize);
		}
		return new NImage(width, height, pixels);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ByteBuffer getPixels() {
		return ByteBuffer.wrap(pixels).asReadOnlyBuffer();
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}
}
