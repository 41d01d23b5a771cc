/*
 * Writes tile values straight into TileMap.tiles, moves the player with Driver, and checks the
 * resulting position and state. Tiles are stored row by row, so row r, column c sits at r *
 * columns + c, in 16-pixel cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The tiles against the player's moves, read through the keys.
public class TileMapTest {
    @Test
    public void runningIntoAWallStopsAtIt() {
        Driver.load(0);
        Driver.teleport(200, 287);
        int start = Driver.x();
        Driver.hold(8, 40);
        // The wall starts at x 320; the body reaches 8 px right of the origin.
        assertEquals(311, Driver.x());
        assertTrue(Driver.x() > start);
    }

    @Test
    public void jumpRisesAndLandsOnTheFloor() {
        Driver.load(0);
        Driver.hold(1, 1);
        Driver.run(8);
        assertTrue(Driver.y() < 287 - 40);
        Driver.run(25);
        assertEquals(287, Driver.y());
        assertEquals(0, Scene.player.subState);
    }

    @Test
    public void oneWayFloorIsPassedFromBelowAndStoodOnFromAbove() {
        Driver.load(0);
        for (int col = 2; col < 9; col++) {
            TileMap.tiles[15 * TileMap.columns + col] = 9;
        }
        Driver.hold(1, 1);
        Driver.run(40);
        // Row 15's top edge is 15 * 16 = 240, so a player standing on it has an origin at 239.
        assertEquals(15 * 16 - 1, Driver.y());
        assertEquals(0, Scene.player.subState);
    }

    @Test
    public void killingFloorEndsTheRun() {
        Driver.load(0);
        int col = Driver.x() / 16;
        // Sets three tiles of row 18, centred on the player's column.
        TileMap.tiles[18 * TileMap.columns + col - 1] = 14;
        TileMap.tiles[18 * TileMap.columns + col] = 14;
        TileMap.tiles[18 * TileMap.columns + col + 1] = 14;
        Driver.run(1);
        assertEquals(13, Game.gameState);
    }
}
