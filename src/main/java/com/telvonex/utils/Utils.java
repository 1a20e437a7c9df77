/*
 * Collects stateless static helpers: English text shaping for labels, float rounding and
 * finiteness checks, bit and time arithmetic, and a weighted random index drawn from libGDX's
 * shared MathUtils generator.
 */
package com.telvonex.utils;

import com.badlogic.gdx.math.MathUtils;

/**
 * Static helpers for text, numbers and randomness.
 */
public final class Utils {

    private Utils() {
    }

    /** A Runnable that does nothing, for places that need an action without effect. */
    public static final Runnable DO_NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    // TEXT

    /**
     * The noun in the singular for a count of one and in the plural otherwise, preceded by the
     * count when withNumber is set: ("Tile", 1, true) gives "1 Tile", ("Laser", 2, false) gives
     * "Lasers".
     */
    public static String amount(String noun, int count, boolean withNumber) {
        // Only a count of exactly one is singular, so zero and negative counts take the plural:
        // ("Tile", 0, true) gives "0 Tiles".
        String n = count == 1 ? noun : plural(noun);
        return withNumber ? count + " " + n : n;
    }

    /** The string with its first character in upper case. */
    public static String capitaliseFirst(String s) {
        if (s == null || s.isEmpty())
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The plural of an English noun: a final "y" becomes "ies" (factory, factories), a final "s"
     * is kept as it is (cages), anything else gets an "s".
     */
    public static String plural(String noun) {
        if (noun.endsWith("y"))
            return noun.substring(0, noun.length() - 1) + "ies";
        if (noun.endsWith("s"))
            return noun;
        return noun + "s";
    }

    /**
     * Puts the separator before every upper case letter except the first character, so
     * ("entityPattern", " ") gives "entity Pattern". The case is kept.
     */
    public static String splitCamelCase(String s, String separator) {
        // The capacity is only a starting size, and the builder grows when more separators are
        // needed; a null s throws here.
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i > 0 && Character.isUpperCase(c))
                sb.append(separator);
            sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces every line break with a space, so "Add\nRoom" gives "Add Room". */
    public static String toSingleLine(String s) {
        // "\r\n" pairs are replaced first, so each pair becomes one space instead of two; a lone
        // \n or \r then becomes a space as well.
        return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Object.toString() without the package: "ClassName@hash", or "null" for null.
     */
    public static String toStringShort(Object o) {
        if (o == null)
            return "null";
        String name = o.getClass().getName();
        // lastIndexOf gives -1 for a class without a package, so substring(0) keeps the whole
        // name; nested classes keep their "Outer$Inner" form.
        return name.substring(name.lastIndexOf('.') + 1) + "@" + Integer.toHexString(o.hashCode());
    }

    // NUMBERS

    /** The value rounded half up to the given number of decimals. NaN and infinities stay as they are. */
    public static float round(float value, int decimals) {
        if (!isFinite(value))
            return value;
        // Example: round(2.345f, 2) multiplies by 100 to about 234.5, Math.round takes that to
        // 235, and dividing gives 2.35. A negative decimals value rounds to tens, hundreds and so
        // on.
        double p = Math.pow(10, decimals);
        return (float) (Math.round(value * p) / p);
    }

    /** Whether the value is neither NaN nor infinite. */
    public static boolean isFinite(float f) {
        return !Float.isNaN(f) && !Float.isInfinite(f);
    }

    /** Whether bit number index (0 is the lowest) of the value is set. */
    public static boolean getBit(int value, int index) {
        return ((value >> index) & 1) != 0;
    }

    /** The time needed to cover the distance at the speed: t = distance / speed. */
    public static float findT(float distance, float speed) {
        // Float division: a zero speed gives infinity, or NaN when the distance is zero too.
        return distance / speed;
    }

    /**
     * A random index of the array, each index chosen with a probability proportional to its
     * weight: {1, 3} gives 0 a quarter of the time and 1 otherwise. An empty array (or one whose
     * weights add up to nothing) gives 0.
     */
    public static int randomizeWithProbability(byte[] weights) {
        int sum = 0;
        for (byte w : weights)
            sum += w;
        if (sum <= 0)
            return 0;
        // r is drawn from 0 to sum-1, and subtracting the weights in order returns the first index
        // where r drops below zero. With {1, 3}, r = 0 gives 0, and r from 1 to 3 gives 1.
        int r = MathUtils.random.nextInt(sum);
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0)
                return i;
        }
        return 0;
    }
}
