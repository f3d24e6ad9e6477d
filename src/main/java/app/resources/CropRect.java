/*
 * A serializable crop rectangle with four public float edges, plus value equality and a matching
 * hash.
 */
package app.resources;

import java.io.Serializable;

public class CropRect implements Serializable {
    public float left, top, right, bottom;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CropRect cropRect = (CropRect) o;

        // Comparing with != makes 0.0f equal -0.0f, and a NaN edge makes two separate rects
        // unequal even with identical fields.
        if (left != cropRect.left) return false;
        if (top != cropRect.top) return false;
        if (right != cropRect.right) return false;
        if (bottom != cropRect.bottom) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For -0.0f, the test -0.0f != +0.0f is false, so both zeros hash to 0, which keeps the
        // hash consistent with equals.
        int result = (left != +0.0f ? Float.floatToIntBits(left) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits(top) : 0);
        result = 31 * result + (right != +0.0f ? Float.floatToIntBits(right) : 0);
        result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits(bottom) : 0);
        return result;
    }
}
