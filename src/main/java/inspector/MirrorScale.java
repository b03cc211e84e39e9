/*
 * Immutable pair of horizontal and vertical scale factors with value equality.
 */
package inspector;

final class MirrorScale {
    private final float scaleX;
    private final float scaleY;

    public MirrorScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final float getScaleX() {
        return this.scaleX;
    }

    public final float getScaleY() {
        return this.scaleY;
    }

    @Override
    public String toString() {
        return "MirrorScale(x=" + this.scaleX + ", y=" + this.scaleY + ")";
    }

    @Override
    public int hashCode() {
        // Combines both floats with the 31 multiplier. It stays consistent with equals because
        // Float.hashCode and Float.compare both work on the float's bit representation.
        int result = Float.hashCode(this.scaleX);
        result = result * 31 + Float.hashCode(this.scaleY);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MirrorScale)) {
            return false;
        } else {
            MirrorScale that = (MirrorScale)other;
            // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==.
            if (Float.compare(this.scaleX, that.scaleX) != 0) {
                return false;
            } else {
                return Float.compare(this.scaleY, that.scaleY) == 0;
            }
        }
    }
}
