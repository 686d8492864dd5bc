/*
 * Integer trigonometry on a 36-step circle of 10-degree steps, with results scaled by 1000, plus
 * an inclusive box overlap test and a seeded pseudo-random generator. Angles follow screen axes
 * where y grows downward, so step 9 points up and step 27 points down.
 */
package brivevel;

public final class MathUtil {
    /**
     * Entry i is 1000 * sin(10i degrees); sinOf and cosOf mirror it into all four quadrants.
     */
    static final short[] COS_TABLE = new short[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
    /**
     * These are 1000 * tan of 5, 15, ... 85 degrees, the midpoints between steps, so angleOf
     * rounds to the nearest step.
     */
    static final short[] LEVEL_LIMITS = new short[]{87, 268, 466, 700, 1000, 1428, 2145, 3732, 11430};

    static int seed;

    static byte angleOf(int dx, int dy) {
        if (dx == 0) {
            return (byte)((dy > 0) ? 27 : 9);
        }

        // Example: dx 10, dy -10 gives slope 1000, which passes five limits, so step 5 and a
        // result of 5; dx -10 with the same dy gives 18 - 5 = 13.
        int slope = abs(1000 * dy / dx);
        byte step = 0;

        while(step < 9 && slope >= LEVEL_LIMITS[step]) {
            ++step;
        }

        if (dx > 0 && dy <= 0) {
            return step;
        } else if (dx < 0 && dy <= 0) {
            return (byte)(18 - step);
        } else if (dx < 0 && dy >= 0) {
            return (byte)(18 + step);
        } else {
            return (byte)(36 - step);
        }
    }

    static boolean overlaps(int x1, int y1, int halfWidth1, int halfHeight1, int x2, int y2, int halfWidth2, int halfHeight2) {
        return max(x1 - halfWidth1, x2 - halfWidth2) <= min(x1 + halfWidth1, x2 + halfWidth2) && max(y1 - halfHeight1, y2 - halfHeight2) <= min(y1 + halfHeight1, y2 + halfHeight2);
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int abs(int value) {
        return value > 0 ? value : -value;
    }

    static int randomBelow(int value, int range) {
        if (range <= 0) {
            return 0;
        } else {
            seed = (seed >> 3) + (seed << 3) + (value >> 4) + (value << 4) + value + value / range;
            // Masking with 2^27 - 1 keeps the value non-negative, and the divisor uses only the
            // low 16 bits of range.
            return (seed & 134217727) % (range & '\uffff');
        }
    }

    static short sinOf(byte angle) {
        // Adding 360 maps angles from -360 upward into 0..35; for example, -9 gives 27, so the
        // result is -1000.
        byte index = (byte)((angle + 360) % 36);
        if (index < 0 || index > 35) {
            System.out.println("error in sin " + index);
        }

        if (index <= 9) {
            return COS_TABLE[index];
        } else if (index <= 18) {
            return COS_TABLE[18 - index];
        } else {
            return (short)(index <= 27 ? -COS_TABLE[index - 18] : -COS_TABLE[36 - index]);
        }
    }

    static short cosOf(byte angle) {
        byte index = (byte)((angle + 360) % 36);
        if (index < 0 || index > 35) {
            System.out.println("error in cos " + index);
        }

        if (index <= 9) {
            return COS_TABLE[9 - index];
        } else if (index <= 18) {
            return (short)(-COS_TABLE[index - 9]);
        } else {
            return (short)(index <= 27 ? -COS_TABLE[27 - index] : COS_TABLE[index - 27]);
        }
    }
}
