import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The seven levels and the rules their triggers start.
public class LevelsTest {
    @Test
    public void everyLevelLoadsWithThePlayerStandingOnAFloor() {
        for (int level = 0; level < Game.levelCount; level++) {
            Player p = Driver.load(level);
            int y = Driver.y();
            Driver.run(10);
            assertEquals(y, Driver.y());
            assertEquals(0, p.subState);
            Scene.setActive(p);
            Scene.commitPending(0);
            assertTrue(Actor.solidNear);
        }
    }

    // Enters the level's dialogue trigger and goes through its lines.
    private static void reachTrigger(int kind) {
        Driver.enter(Driver.find(kind, -1));
        Driver.run(1);
        assertEquals(14, Game.gameState);
        while (Game.gameState == 14) {
            Driver.hold(16384, 1);
        }
    }

    @Test
    public void escortArenaLocksAndSendsEnemiesOnceItsTriggerIsReached() {
        Driver.load(2);
        int escort = Driver.find(31, -1);
        reachTrigger(32);
        assertTrue(Actor.goalByDistance);
        Driver.run(60);
        assertTrue(Player.inWater);
        assertEquals(1, Scene.slots[Scene.slotIndex[escort]].state);
        int sent = 0;
        for (int slot = Scene.head; slot >= 0; slot = Scene.nextSlot[slot]) {
            if (Scene.slots[slot].partner == Scene.slots[Scene.slotIndex[escort]]) {
                sent++;
            }
        }
        assertTrue(sent > 0);
        Driver.teleport(2700, 287);
        Driver.run(1);
        assertTrue(Driver.x() >= 2816);
    }

    @Test
    public void timedLevelsStopTheirCountdownAtTheirTriggers() {
        Driver.load(3);
        assertTrue(Actor.levelStart > 0);
        reachTrigger(33);
        assertTrue(Actor.goalByHeight);
        assertEquals(0, Actor.levelStart);

        Driver.load(5);
        assertTrue(Actor.levelStart > 0);
        reachTrigger(34);
        assertTrue(Actor.goalByHeight);
        assertEquals(0, Actor.levelStart);
    }

    @Test
    public void bossEntersTheArenaWhenTheLastLevelsTriggerIsReached() {
        Driver.load(6);
        int boss = Driver.find(30, -1);
        Actor warden = Scene.slots[Scene.slotIndex[boss]];
        assertEquals(13, warden.subState);
        reachTrigger(32);
        assertTrue(Actor.goalByTime);
        for (int i = 0; i < 40 && !Player.inWater; i++) {
            Driver.run(1);
        }
        assertTrue(Player.inWater);
        assertEquals(288, warden.posY >> 8);
        assertTrue(warden.posX >> 8 < 384);
    }
}
