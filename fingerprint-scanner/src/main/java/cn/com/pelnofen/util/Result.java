/*
 * Immutable outcome of a scanner call: a status code, an optional payload, and two extra values
 * that the two-argument constructor sets to zero.
 */
package cn.com.pelnofen.util;

public final class Result {
    public final int error;
    public final Object data;
    public final int arg1;
    public final double arg2;

    public Result(int error, Object data) {
        this.error = error;
        this.data = data;
        this.arg1 = 0;
        this.arg2 = 0;
    }

    public Result(int error, int arg1, double arg2, Object data) {
        this.error = error;
        this.data = data;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
