/*
 * Plays each of the seven levels through Driver and checks that every level starts on a floor.
 * Dialogue triggers of kinds 32 to 34 start the escort, timed and boss rules. Ropes and poles
 * behave at their ends, a pit edge is safe, the envoy survives the roof gunners, and checkpoints
 * save on entry. The shared reachTrigger walks the player into a trigger and presses Fire each
 * tick until the dialogue ends.
 */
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
            // Ten more ticks must leave y unchanged with subState 0.
            assertEquals(y, Driver.y());
            assertEquals(0, p.subState);
            // Making the player active and committing refreshes Actor.solidNear before it is
            // checked.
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
        // Kind 31 is the escort, and level 2's kind 32 trigger sets goalByDistance.
        int escort = Driver.find(31, -1);
        reachTrigger(32);
        assertTrue(Actor.goalByDistance);
        Driver.run(60);
        assertTrue(Player.arenaLocked);
        // After 60 ticks the arena is locked, the escort is in state 1, and at least one slot in
        // the list has the escort as its partner.
        assertEquals(1, Scene.slots[Scene.slotIndex[escort]].state);
        int sent = 0;
        // Walks the slot list from Scene.head through nextSlot until it reaches -1.
        for (int slot = Scene.head; slot >= 0; slot = Scene.nextSlot[slot]) {
            if (Scene.slots[slot].partner == Scene.slots[Scene.slotIndex[escort]]) {
                sent++;
            }
        }
        assertTrue(sent > 0);
        // One tick after a teleport to x 2700, the player is at x 2816 or further right.
        Driver.teleport(2700, 287);
        Driver.run(1);
        assertTrue(Driver.x() >= 2816);
    }

    @Test
    public void timedLevelsStopTheirCountdownAtTheirTriggers() {
        Driver.load(3);
        assertTrue(Actor.levelStart > 0);
        // Kinds 33 and 34 are the triggers of levels 3 and 5. Each sets goalByHeight and clears
        // levelStart.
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
        // Kind 30 is the boss; it waits in subState 13 until the kind 32 trigger sets goalByTime.
        int boss = Driver.find(30, -1);
        Actor warden = Scene.slots[Scene.slotIndex[boss]];
        assertEquals(13, warden.subState);
        reachTrigger(32);
        assertTrue(Actor.goalByTime);
        // Up to 40 ticks are allowed for the arena to lock. The boss then stands at y 288, left of
        // x 384.
        for (int i = 0; i < 40 && !Player.arenaLocked; i++) {
            Driver.run(1);
        }
        assertTrue(Player.arenaLocked);
        assertEquals(288, warden.posY >> 8);
        assertTrue(warden.posX >> 8 < 384);
    }

    @Test
    public void droppingFromAHorizontalRopeFallsClearOfIt() {
        // Only levels 0 and 6 are run, since the step of 6 skips the rest.
        for (int level = 0; level < Game.levelCount; level += 6) {
            Player p = Driver.load(level);
            int rope = Scene.offsets[Driver.find(21, 0)];
            // The player is placed 16 pixels left of the rope's word 8 and 47 below its word 9;
            // three ticks later it hangs in subState 34.
            Driver.teleport(Scene.data[rope + 8] - 16, Scene.data[rope + 9] + 47);
            Driver.run(3);
            assertEquals(34, p.subState);
            // Down lets go, and for 20 ticks the player must not catch the rope again.
            Driver.hold(2, 1);
            for (int i = 0; i < 20; i++) {
                Driver.run(1);
                assertTrue(p.subState != 34);
            }
        }
    }

    @Test
    public void poleLetsGoAtItsFootAndLeadsUpToThePlatform() {
        Player p = Driver.load(0);
        // Kind 21 in state 1 is the pole. An up-right jump from 24 pixels to its left reaches it,
        // giving subState 20.
        int pole = Scene.offsets[Driver.find(21, 1)];
        Driver.teleport(Scene.data[pole + 8] - 24, 287);
        Driver.hold(64, 1);
        Driver.run(8);
        assertEquals(20, p.subState);
        // Holding Down for 30 ticks slides the player to the foot, where it lets go and stands at
        // y 287.
        Driver.hold(2, 30);
        Driver.run(10);
        assertEquals(0, p.subState);
        assertEquals(287, Driver.y());
        Driver.teleport(Scene.data[pole + 8] - 24, 287);
        Driver.hold(64, 1);
        Driver.run(8);
        // Climbing for 45 ticks and then jumping up-right lands the player on the platform.
        Driver.hold(1, 45);
        Driver.run(2);
        Driver.hold(64, 1);
        Driver.run(25);
        assertEquals(0, p.subState);
        // On the platform, row 8.
        assertEquals(127, Driver.y());
    }

    @Test
    public void stoppingAtAPitEdgeIsSafe() {
        Player p = Driver.load(0);
        Driver.teleport(400, 287);
        // Walks right for 21 ticks from x 400 and then waits 200 ticks; the player must stay on
        // the floor with full health.
        Driver.hold(8, 21);
        Driver.run(200);
        assertEquals(0, p.subState);
        assertEquals(287, Driver.y());
        assertEquals(p.maxHealth, p.health);
    }

    @Test
    public void beatingTheRoofGunnersKeepsTheEnvoyAlive() {
        Driver.load(2);
        int escort = Driver.find(31, -1);
        reachTrigger(32);
        // A jump under the roof's one-way floor pulls the player onto it.
        Driver.hold(4, 18);
        Driver.hold(32, 1);
        Driver.run(22);
        assertEquals(191, Driver.y());
        Driver.hold(8, 14);
        Actor envoy = Scene.slots[Scene.slotIndex[escort]];
        int beaten = 0;
        // Each round presses Fire and runs another tick. A gunner counts as beaten when the
        // envoy's secondChild goes from set to null within that round.
        for (int i = 0; i < 150; i++) {
            Actor gunner = envoy.secondChild;
            Driver.hold(16384, 1);
            Driver.run(1);
            if (gunner != null && envoy.secondChild == null) {
                beaten++;
            }
        }
        assertTrue(beaten >= 3);
        assertEquals(100, envoy.health);
    }

    @Test
    public void checkpointsSaveAsSoonAsThePlayerEnters() {
        // Level 0 is skipped here. Entering a checkpoint despawns it and copies its word 8 into
        // the player's saved word 8.
        for (int level = 1; level < Game.levelCount; level++) {
            Driver.load(level);
            int checkpoint = Driver.find(7, 19);
            Driver.enter(checkpoint);
            Driver.run(1);
            assertTrue(Scene.slotIndex[checkpoint] < 0);
            assertEquals(Scene.data[Scene.offsets[checkpoint] + 8], Scene.savedData[Scene.offsets[0] + 8]);
        }
    }

    @Test
    public void triggersFireWhateverTheirSlotHeldBefore() {
        for (int level = 0; level < Game.levelCount; level++) {
            // A slot keeps the frame tick of the actor that held it last.
            for (int slot = 0; slot < Scene.MAX_OBJECT_NUM; slot++) {
                Scene.slots[slot].frameTick = 1;
            }
            Driver.load(level);
            // Each trigger kind present in the level must still open its dialogue.
            for (int kind = 32; kind <= 34; kind++) {
                if (Driver.find(kind, -1) >= 0) {
                    reachTrigger(kind);
                }
            }
        }
    }
}
