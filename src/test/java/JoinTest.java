/*
 * Checks rules that span Player, Scene and the camera on loaded levels. Turning mirrors both
 * hitboxes, and a player with no floor steps toward open ground. Objects spawn only when the view
 * reaches them, the camera step is capped on a diagonal, and an enemy hit applies damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The three files joined as one program, and the slips mended in them.
public class JoinTest {
    @Test
    public void turnMirrorsBodyAndAttackBoxes() {
        Player p = Driver.load(0);
        p.setState(58);
        p.animate();
        p.animate();
        short[] before = (short[]) p.hitbox.clone();
        // The second frame of state 58 has an attack box whose left edge is below its right edge.
        assertTrue(before[4] < before[6]);
        p.turnAround();
        // Each left edge becomes minus the old right edge, so a box from -5 to 7 becomes -7 to 5.
        assertEquals(-before[2], p.hitbox[0]);
        assertEquals(-before[0], p.hitbox[2]);
        assertEquals(-before[6], p.hitbox[4]);
        assertEquals(-before[4], p.hitbox[6]);
    }

    @Test
    public void playerWithNoFloorStepsTowardTheOpenSideOfItsRow() {
        Player p = Driver.load(0);
        Driver.teleport(71, 287);
        // These are the floor tiles in row 18 at columns 3 and 4, under x 71 and the column to its
        // left.
        TileMap.tiles[18 * TileMap.columns + 3] = 0;
        TileMap.tiles[18 * TileMap.columns + 4] = 0;
        Driver.run(1);
        assertEquals(6, p.subState);
        assertEquals(9, p.state);
        // The player ends in subState 6 and state 9 at x 55, 16 pixels to the left.
        assertEquals(55, Driver.x());
    }

    @Test
    public void objectBelowTheFirstRowOfATallMapSpawnsInView() {
        Driver.load(3);
        int deepest = 1;
        for (int i = 1; i < Scene.count; i++) {
            // The object with the largest word 11 is taken as the deepest, and it must lie past
            // 256.
            if (Scene.data[Scene.offsets[i] + 11] > Scene.data[Scene.offsets[deepest] + 11]) {
                deepest = i;
            }
        }
        assertTrue(Scene.data[Scene.offsets[deepest] + 11] > 256);
        Driver.enter(deepest);
        Scene.update();
        assertTrue(Scene.slotIndex[deepest] >= 0);
    }

    @Test
    public void objectLinkedWithoutRepositioningSpawnsInView() {
        Driver.load(0);
        int exit = Driver.find(7, 22);
        // The last bounds read are the start's, far from the exit.
        Scene.readBounds(0, Actor.rectA);
        // Linking without moving the player leaves the object unspawned until the player stands in
        // it.
        Scene.player.getLinked(exit, false);
        Scene.update();
        assertTrue(Scene.slotIndex[exit] < 0);
        Driver.enter(exit);
        Scene.update();
        assertTrue(Scene.slotIndex[exit] >= 0);
    }

    @Test
    public void cameraStepIsLimitedOnAnEqualDiagonal() {
        Driver.load(0);
        // A 2000-pixel map keeps the edges from clamping. For the target given, each axis moves by
        // half of maxStep.
        TileMap.mapWidth = 2000;
        TileMap.mapHeight = 2000;
        Scene.cameraX = 0;
        Scene.cameraY = 0;
        Scene.setCameraTarget(320, 360);
        Scene.updateCamera(true);
        assertEquals(Scene.maxStep / 2, Scene.cameraX);
        assertEquals(Scene.maxStep / 2, Scene.cameraY);
    }

    @Test
    public void objectInViewAtACheckpointSpawnsAgainAfterLeavingTheView() {
        Driver.load(0);
        int checkpoint = Driver.find(7, 19);
        // Kind 13 is the bar, which must spawn again when the player returns to it after the
        // checkpoint.
        int bar = Driver.find(13, -1);
        Driver.enter(checkpoint);
        Driver.run(1);
        assertTrue(Scene.slotIndex[checkpoint] < 0);
        Driver.teleport(80, 287);
        Driver.run(1);
        assertTrue(Scene.slotIndex[bar] < 0);
        Driver.enter(bar);
        Driver.run(1);
        assertTrue(Scene.slotIndex[bar] >= 0);
    }

    @Test
    public void enemyHitRunsThePlayersDamageRules() {
        Player p = Driver.load(0);
        Actor.spawn(27, 0, p.posX, p.posY - (20 << 8), false);
        Driver.run(1);
        assertTrue(p.invulnerable);
        assertEquals(Player.flashDuration, Player.flashTimer);
        // One hit takes 10 health, starts the flash and invulnerability, and sets state 26.
        assertEquals(p.maxHealth - 10, p.health);
        assertEquals(26, p.state);
    }
}
