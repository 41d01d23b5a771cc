/*
 * Checks how a Player plays state animations and motion, and how it fares against level objects in
 * short scenarios. Each test starts from Driver.load. It may stop objects from spawning with
 * leaveOut, places the player with teleport, presses keys with hold and advances ticks with run.
 * It then reads Player, Sprite and Scene fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The animation data as Actor plays it.
public class SpriteTest {
    @Test
    public void finishedAnimationSetsTheEndFlagThenLoopsOrHolds() {
        Player p = Driver.load(0);
        Sprite sprite = Game.sprites[p.frameSet];
        int ticks = 0;
        // Sums the tick length of every frame of state 58, so the loops below run exactly one pass
        // of the animation.
        for (int f = 0; f < sprite.frameCount[58]; f++) {
            // Frames sit two words apart from animStart, and bits 10 to 14 of a frame's first word
            // hold its ticks, because >> binds before &; for example, a word of 0x0C00 gives 3.
            ticks += sprite.frameData[sprite.animStart[58] + (f << 1)] >> 10 & 0x1f;
        }
        p.setState(58);
        for (int i = 0; i < ticks; i++) {
            // The flag must stay clear on every tick until the last frame's time is used up.
            assertTrue(!p.hasFlag(0x08000000));
            p.animate();
        }
        assertTrue(p.hasFlag(0x08000000));
        // Without 0x04000000, the finished pass wraps back to frame 0.
        assertEquals(0, p.frameIndex);

        p.setState(58);
        // With 0x04000000 set, the same pass instead stays on the last frame.
        p.setFlag(0x04000000);
        for (int i = 0; i < ticks; i++) {
            p.animate();
        }
        assertTrue(p.hasFlag(0x08000000));
        assertEquals(sprite.frameCount[58] - 1, p.frameIndex);
    }

    @Test
    public void motionComesFromTheStateAndIsMirroredWhenFacingLeft() {
        Player p = Driver.load(0);
        p.setState(3);
        assertTrue(p.velX > 0);
        p.setFacing(-1);
        p.setState(3);
        assertTrue(p.velX < 0);
        p.setState(5);
        assertTrue(p.velY < 0);
        assertTrue(p.accelY > 0);
    }

    // Keeps a level object from ever spawning, as if it had been removed.
    private static void leaveOut(int object) {
        // offsets gives the start of the object's record in Scene.data, and the OR leaves the
        // record's other bits as they were.
        Scene.data[Scene.offsets[object] + 2] |= 2;
    }

    @Test
    public void droppingFromALedgeLandsOnTheFloorBelow() {
        Player p = Driver.load(0);
        // On top of the block, walking off its far edge into a hang.
        Driver.teleport(370, 207);
        Driver.hold(8, 6);
        Driver.run(10);
        assertEquals(16, p.subState);
        Driver.hold(2, 1);
        Driver.run(20);
        assertEquals(287, Driver.y());
        assertEquals(0, p.subState);
    }

    @Test
    public void fullComboOnAGruntEndsInTheThrow() {
        Player p = Driver.load(0);
        int grunt = Driver.find(2, -1);
        leaveOut(Driver.find(1, -1));
        leaveOut(Driver.find(3, -1));
        Driver.teleport(1456, 287);
        Player.comboLevel = Player.comboMax;
        boolean finisher = false;
        boolean thrown = false;
        for (int i = 0; i < 10; i++) {
            Driver.hold(16384, 1);
            Driver.run(2);
            // Both results are ORed over all ten presses, because either state may last only a few
            // ticks; a negative slotIndex means the grunt holds no slot, so its state is not read.
            finisher |= p.state == 66;
            thrown |= Scene.slotIndex[grunt] >= 0 && Scene.slots[Scene.slotIndex[grunt]].state == 29;
        }
        assertTrue(finisher);
        assertTrue(thrown);
    }

    @Test
    public void swingHitsAnEnemyThatOverlapsThePlayerFromBehind() {
        Player p = Driver.load(0);
        int soldier = Driver.find(1, -1);
        leaveOut(Driver.find(2, -1));
        leaveOut(Driver.find(3, -1));
        Driver.enter(soldier);
        Driver.run(1);
        Actor s = Scene.slots[Scene.slotIndex[soldier]];
        int health = s.health;
        // Facing right 2 px past the soldier's origin: it is the target behind, in the swing's reach.
        p.posX = s.posX + (2 << 8);
        assertEquals(1, p.facing());
        Driver.hold(16384, 1);
        Driver.run(6);
        assertEquals(health - 10, s.health);
    }

    @Test
    public void soldierAndPatrollerReachAStandingPlayerFromWhereTheyStop() {
        Player p = Driver.load(0);
        leaveOut(Driver.find(2, -1));
        leaveOut(Driver.find(3, -1));
        Driver.teleport(1330, 287);
        // Stops at the first tick that lowers health, and gives the enemy at most 80 ticks.
        for (int i = 0; i < 80 && p.health == p.maxHealth; i++) {
            Driver.run(1);
        }
        assertTrue(p.health < p.maxHealth);

        // A second load, with argument 1, repeats the check with nothing left out.
        p = Driver.load(1);
        Driver.teleport(420, 287);
        for (int i = 0; i < 80 && p.health == p.maxHealth; i++) {
            Driver.run(1);
        }
        assertTrue(p.health < p.maxHealth);
    }
}
