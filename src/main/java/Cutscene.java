import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static. Game paints this box over the frozen scene while in state 14.
 */
public class Cutscene {
    // /dialogue.txt holds the lines and /speakers.txt the speakers' names, one a line.
    public static Vector lines;
    public static Vector speakers;
    public static int line;

    // Shows lines Game.dialogFirst to Game.dialogLast, spoken by Game.dialogSpeaker.
    public static void begin() {
        // Both files load on the first cutscene only and are kept for every later one.
        if (lines == null) {
            lines = Game.readLines("/dialogue.txt");
            speakers = Game.readLines("/speakers.txt");
        }

        line = Game.dialogFirst;
    }

    // Fire shows the next line; after the last, play goes on.
    public static void next() {
        // The line never passes dialogLast while it is painted, because the state changes first.
        line++;

        if (line > Game.dialogLast) {
            Game.changeState(6);
        }
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
        g.setColor(0x000000);
        g.fillRect(4, 236, 232, 80);
        g.setColor(0xffffff);
        g.drawRect(4, 236, 231, 79);
        g.drawString((String) speakers.elementAt(Game.dialogSpeaker), 10, 242, Graphics.TOP | Graphics.LEFT);
        g.drawString((String) lines.elementAt(line), 10, 266, Graphics.TOP | Graphics.LEFT);
        g.drawString("5/Fire", 230, 312, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
