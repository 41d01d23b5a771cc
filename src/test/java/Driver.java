// Plays the game without a display: loads levels, presses keys and runs Game's updates.
public class Driver {
    // Loads the level and lets the player's run-in finish.
    static Player load(int level) {
        Game.loadLevel(level);
        run(12);
        return Scene.player;
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Game.tick();
        }
    }

    static void hold(int keys, int ticks) {
        Effects.press(keys);
        run(ticks);
        // Keys are released after the ticks, so each hold is a separate press.
        Effects.release(keys);
    }

    // Puts the player at (x, y) in pixels, with the camera on it.
    static void teleport(int x, int y) {
        // Positions are 8.8 fixed point: pixel 287 is 73472.
        Scene.player.posX = x << 8;
        Scene.player.posY = y << 8;
        // The camera moves with the player, so objects near the new spot can spawn.
        Scene.setCameraTarget(x, y);
        Scene.updateCamera(false);
    }

    // The index of the first object of the kind (and state, unless -1) in the level's data.
    static int find(int kind, int state) {
        for (int i = 0; i < Scene.count; i++) {
            // Field 0 of an object is its kind, field 7 its state.
            if (Scene.data[Scene.offsets[i]] == kind && (state < 0 || Scene.data[Scene.offsets[i] + 7] == state)) {
                return i;
            }
        }
        return -1;
    }

    // Puts the player in the middle of the object's area, on its bottom.
    static void enter(int object) {
        Scene.readBounds(object, Actor.rectB);
        // Bounds 100 to 140 with bottom 287 give (120, 287).
        teleport((Actor.rectB[0] + Actor.rectB[2]) / 2, Actor.rectB[3]);
    }

    static int x() {
        // An arithmetic shift, so negative positions round down.
        return Scene.player.posX >> 8;
    }

    static int y() {
        return Scene.player.posY >> 8;
    }
}
