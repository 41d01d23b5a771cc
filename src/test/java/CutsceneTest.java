/*
 * Walking into a level 0 dialogue trigger enters state 14 at the trigger's first line, and each
 * Fire shows one line until play resumes. Re-entering the spent trigger does not start the
 * dialogue again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// A dialogue trigger stops play, shows its lines, then play goes on.
public class CutsceneTest {
    @Test
    public void triggerShowsItsLinesOnceThenPlayGoesOn() {
        Driver.load(0);
        int trigger = Driver.find(32, -1);
        Driver.hold(8, 30);
        assertEquals(14, Game.gameState);
        // Word 14 of the trigger's data is the first line shown.
        assertEquals(Scene.data[Scene.offsets[trigger] + 14], Cutscene.line);
        int lines = Game.dialogLast - Game.dialogFirst + 1;
        for (int i = 0; i < lines; i++) {
            assertEquals(14, Game.gameState);
            Driver.hold(16384, 1);
        }
        assertEquals(6, Game.gameState);
        // Word 17 of the trigger is 0 once its lines are done.
        assertEquals(0, Scene.data[Scene.offsets[trigger] + 17]);
        Driver.enter(trigger);
        Driver.run(2);
        assertEquals(6, Game.gameState);
    }
}
