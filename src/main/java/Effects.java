public class Effects {
    // Key bits: 1 up, 2 down, 4 left, 8 right, 32 up-left, 64 up-right, 16384 action.
    public static int inputDir;
    public static int keys;
    /**
     * Game.tick clears pressedKeys after each update, so pressed sees a key in one tick only,
     * while held lasts until release.
     */
    public static int pressedKeys;

    public static boolean pressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean held(int mask) {
        return (keys & mask) != 0;
    }

    public static void press(int bit) {
        keys |= bit;
        pressedKeys |= bit;

        // The up keys (1, 32 and 64) give the direction of a jump from a rope or bar.
        if ((bit & 97) != 0) {
            inputDir = bit;
        }
    }

    public static void release(int bit) {
        // pressedKeys keeps the bit, so a press released within the same tick still counts.
        keys &= ~bit;
    }
}
