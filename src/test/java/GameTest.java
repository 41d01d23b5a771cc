/*
 * Drives Game through Driver in four cases: a new game from the menu, level exits leading up to
 * the end screen, continuing from a checkpoint after a death, and the countdown on levels 3 and 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Game's menu, level loader and states.
public class GameTest {
    @Test
    public void newGameLoadsLevelZeroWithThePlayerOnTheFloor() {
        Game.changeState(13);
        Driver.hold(16384, 1);
        assertEquals(6, Game.gameState);
        assertEquals(0, Game.level);
        Driver.run(15);
        // After the run-in, the player rests idle at y 287.
        assertEquals(287, Driver.y());
        assertEquals(0, Scene.player.subState);
        assertTrue(Actor.solidNear);
    }

    @Test
    public void exitLoadsTheNextLevelAndTheLastOneEndsTheGame() {
        Driver.load(0);
        // Kind 7 in state 22 is the exit. Entering it sets state 10, and the next tick loads level
        // 1.
        Driver.enter(Driver.find(7, 22));
        Driver.run(1);
        assertEquals(10, Game.gameState);
        Driver.run(1);
        assertEquals(1, Game.level);
        assertEquals(6, Game.gameState);

        Driver.load(Game.levelCount - 1);
        int exit = Driver.find(7, 22);
        Driver.enter(exit);
        Driver.run(1);
        assertEquals(6, Game.gameState);
        // The last level's exit waits until word 15 is set to 1; then the end screen appears.
        Scene.data[Scene.offsets[exit] + 15] = 1;
        Driver.run(1);
        assertEquals(16, Game.gameState);
        Driver.hold(16384, 1);
        assertEquals(13, Game.gameState);
    }

    @Test
    public void continuingAfterADeathRestoresTheCheckpoint() {
        Player p = Driver.load(0);
        // Kind 7 in state 19 is the checkpoint, which saves the run on entry.
        int checkpoint = Driver.find(7, 19);
        Driver.enter(checkpoint);
        Driver.run(1);
        int savedX = Driver.x();
        Driver.teleport(600, 287);
        // Damage equal to the current health kills; up to 200 ticks let the death play out to the
        // menu.
        p.hurt(p, p.health);
        for (int i = 0; i < 200 && Game.gameState == 6; i++) {
            Driver.run(1);
        }
        assertEquals(13, Game.gameState);
        // Down flips the menu to Continue before Fire is pressed.
        Driver.hold(2, 1);
        Driver.hold(16384, 1);
        assertEquals(6, Game.gameState);
        assertEquals(0, Game.level);
        assertEquals(savedX, Driver.x());
        assertEquals(p.maxHealth, p.health);
        assertTrue(Scene.slotIndex[checkpoint] < 0);
    }

    @Test
    public void timedLevelsStartTheCountdownThatEndsTheRun() {
        Player p = Driver.load(3);
        assertTrue(Actor.levelStart > 0);
        // Moving the start 600001 ms back runs the time out on the next tick, giving subState 12
        // and resetting levelStart to 0.
        Actor.levelStart -= 600001L;
        Driver.run(1);
        assertEquals(12, p.subState);
        assertEquals(0, Actor.levelStart);
        p = Driver.load(5);
        assertTrue(Actor.levelStart > 0);
        // Time that runs out while the player is hurt ends the run once a hit can be taken.
        Actor.spawn(27, 0, p.posX, p.posY - (20 << 8), false);
        Driver.run(1);
        Actor.levelStart -= 600001L;
        Driver.run(1);
        assertTrue(Actor.levelStart > 0);
        for (int i = 0; i < 30 && p.subState != 12; i++) {
            // The blinking that ends invulnerability counts down in paint.
            p.invulnerable = false;
            Driver.run(1);
        }
        assertEquals(12, p.subState);
    }
}
