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
        for (int f = 0; f < sprite.frameCount[58]; f++) {
            ticks += sprite.frameData[sprite.animStart[58] + (f << 1)] >> 10 & 0x1f;
        }
        p.release(58);
        for (int i = 0; i < ticks; i++) {
            assertTrue(!p.hasFlag(0x08000000));
            p.animate();
        }
        assertTrue(p.hasFlag(0x08000000));
        assertEquals(0, p.frameIndex);

        p.release(58);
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
        p.release(3);
        assertTrue(p.velX > 0);
        p.setFacing(-1);
        p.release(3);
        assertTrue(p.velX < 0);
        p.release(5);
        assertTrue(p.velY < 0);
        assertTrue(p.accelY > 0);
    }
}
