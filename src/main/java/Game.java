/*
 * Runs the game: a thread loop calls tick, repaint and serviceRepaints about every 66 ms, and tick
 * dispatches on gameState between play, dialogue, level loading, menu and end screen. Key events
 * pass through keyBit into Effects bits, and tick clears the one-tick presses at its end.
 * loadLevel reads a level's text resource into TileMap's tiles and Scene's object arrays, loads
 * the sprites that level needs, then calls start, which sets Scene up and switches to play. All of
 * this state is static and shared with Scene, Cutscene and TileMap.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
    // The tables are per object kind, 0 to 44 (44 is the HUD).
    public static byte[] typeSprite = {
            0, 1, 1, 1, 1, 1, -1, 2, 3, 4,
            5, -1, 6, 7, 8, -1, -1, -1, -1, 9,
            -1, 10, 11, -1, 12, 13, 14, 15, 13, 16,
            17, 18, -1, -1, -1, 9, -1, -1, -1, -1,
            -1, -1, -1, -1, 19};
    // The draw order; a negative value is never drawn.
    public static byte[] typeDrawOrder = {
            20, 10, 10, 10, 10, 10, -1, 25, 30, 5,
            5, -1, 30, 5, 30, -1, -1, -1, -1, 5,
            -1, 5, 10, -1, 5, 10, 15, 15, 10, 10,
            10, 10, -1, -1, -1, 5, -1, -1, -1, -1,
            -1, -1, -1, -1, -1};
    // Bit 2: blocks the player and is hit by the hook.
    public static int[] typeMask = {
            0, 2, 2, 2, 2, 2, 0, 0, 0, 0,
            2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 2, 0, 0, 2, 2,
            2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    // Bit 4: the kind probes the tiles.
    public static int[] kindFlags = {
            4, 4, 4, 4, 4, 4, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 4, 0, 0, 0, 4, 0, 0, 4,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Zero for every kind except 0, which the static block sets to 100.
     */
    public static int[] kindEnergy = new int[45];
    // Bit n: sprite n is used by the level (its objects, what they spawn, the player, the HUD).
    public static long[] segmentAnimations = {0x8a5cfL, 0x97b7fL, 0xc814fL, 0x8854fL, 0x8a14fL, 0x885cfL, 0xa054dL};
    /**
     * Sizes sprites and bounds the bit loop in loadLevel, so only bits 0 to 19 of a mask are read.
     */
    public static int animationCount = 20;
    public static Sprite[] sprites = new Sprite[animationCount];
    /**
     * Only entry 1 is filled, by the constructor.
     */
    public static Image[] images = new Image[2];
    public static int levelCount = 7;
    public static int level;
    public static int gameState;
    public static int deathTimer;
    /**
     * loadLevel copies segment into prevSegment before setting it to the new level; -1 means no
     * level has been loaded.
     */
    public static int segment = -1;
    public static int prevSegment = -1;
    public static int stageTicks;
    public static int stageTimer;
    public static int stageState;
    public static short dialogFirst;
    public static short dialogLast;
    public static short dialogSpeaker;
    public static boolean bossDefeated;
    public static boolean stageEnded;
    public static boolean stageCleared;
    /**
     * 0 selects New game and 1 selects Continue.
     */
    public static int menuChoice;
    public static Scene scene;
    // A level file's tile characters; a tile byte is its character's index here.
    public static final String TILES = ".^bcdef|h=#LWmXo";

    static {
        kindEnergy[0] = 100;
    }

    public Game() {
        setFullScreenMode(true);
        // The art is missing: the health bar is a plain red placeholder.
        images[1] = Image.createImage(90, 8);
        Graphics g = images[1].getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 90, 8);
        TileMap.mapBuffered = true;
        // Scene gets this canvas before the first state is set; the menu then hides Continue until
        // Scene.data exists.
        scene = new Scene(this);
        changeState(13);
    }

    public static void changeState(int state) {
        // Every state change clears menuChoice, so a menu entered through here starts on New game.
        gameState = state;
        menuChoice = 0;
    }

    // One update: 6 plays, 14 shows dialogue, 10 loads the next level, 13 is the menu, 16 the end.
    public static void tick() {
        switch (gameState) {
        case 6:
            Scene.update();
            break;
        case 10:
            // Play sets state 10 and this load runs on the next tick; start then switches back to
            // 6.
            loadLevel(level + 1);
            break;
        case 13:
            // Mask 3 is up or down, and either key flips the choice between 0 and 1. This happens
            // only once a level has been loaded, since Continue needs Scene.data.
            if (Effects.pressed(3) && Scene.data != null) {
                menuChoice = 1 - menuChoice;
            }

            if (Effects.pressed(16384)) {
                if (menuChoice == 0) {
                    // A new game releases everything and resets upgradeLevel before level 0 loads.
                    Scene.releaseAll(true);
                    Player.upgradeLevel = 0;
                    loadLevel(0);
                } else {
                    // Continue restores Scene's saved data in mode 0 and restarts play in the
                    // current level without rereading its file.
                    Scene.restore(0);
                    start();
                }
            }
            break;
        case 14:
            if (Effects.pressed(16384)) {
                Cutscene.next();
            }
            break;
        case 16:
            if (Effects.pressed(16384)) {
                changeState(13);
            }
            break;
        default:
            break;
        }

        // A press lasts one tick: pressedKeys is cleared here, while keys keeps held bits until
        // release.
        Effects.pressedKeys = 0;
    }

    /**
     * Reads /level<n>.txt: "columns rows", the rows of tiles (see TILES), then one object a line,
     * 18 shorts each; object 0 is the player. Lines starting with // are comments.
     */
    public static void loadLevel(int n) {
        level = n;
        prevSegment = segment;
        segment = level;
        // Scene's objects are released before the level arrays below are replaced.
        Scene.releaseAll(false);
        Vector lines = readLines("/level" + n + ".txt");

        // The loop walks backward so that removing a line does not shift lines not yet checked.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = (String) lines.elementAt(i);

            if (line.length() == 0 || line.startsWith("//")) {
                lines.removeElementAt(i);
            }
        }

        int[] size = parseInts((String) lines.elementAt(0));
        TileMap.columns = size[0];
        TileMap.rows = size[1];
        // For example, 200 columns of 16-pixel tiles give a map 3200 pixels wide.
        TileMap.mapWidth = size[0] * TileMap.tileWidth;
        TileMap.mapHeight = size[1] * TileMap.tileHeight;
        TileMap.tiles = new byte[size[0] * size[1]];

        for (int row = 0; row < size[1]; row++) {
            String line = (String) lines.elementAt(1 + row);

            for (int col = 0; col < size[0]; col++) {
                // Tile (col, row) is stored at row * columns + col. Each row line needs at least
                // columns characters; extra characters are ignored.
                TileMap.tiles[row * size[0] + col] = (byte) TILES.indexOf(line.charAt(col));
            }
        }

        // For example, 26 lines with a 20-row map give 26 - 1 - 20 = 5 objects.
        int count = lines.size() - 1 - size[1];
        Scene.count = count;
        Scene.data = new short[count * 18];
        Scene.offsets = new short[count];
        Scene.slotIndex = new short[count];
        Scene.visibleMask = new long[count];

        for (int i = 0; i < count; i++) {
            int[] values = parseInts((String) lines.elementAt(1 + size[1] + i));
            // Object i starts at word i * 18, so object 2 starts at 36.
            Scene.offsets[i] = (short) (i * 18);

            for (int k = 0; k < 18; k++) {
                // The values go to Scene.savedAlt, not Scene.data. A line with fewer than 18
                // numbers throws ArrayIndexOutOfBoundsException here.
                Scene.savedAlt[i * 18 + k] = (short) values[k];
            }
        }

        // This runs only after every object has been read into savedAlt.
        Scene.restore(1);

        for (int id = 0; id < animationCount; id++) {
            // A sprite loaded for an earlier level is kept, while one whose frameData was cleared
            // by Sprite.release is read again.
            if ((segmentAnimations[level] & 1L << id) != 0L && (sprites[id] == null || sprites[id].frameData == null)) {
                sprites[id] = new Sprite(id);
            }
        }

        start();
    }

    // Starts play from the data in Scene, with the player's run-in.
    public static void start() {
        Scene.init();
        // deathTimer restarts at 10 on each start, including a Continue.
        deathTimer = 10;

        // Only levels 3 and 5 record a start time in Actor.levelStart.
        if (level == 3 || level == 5) {
            Actor.levelStart = System.currentTimeMillis();
        }

        changeState(6);
    }

    public static Vector readLines(String name) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        try {
            InputStream in = Game.class.getResourceAsStream(name);
            int c;

            // One byte is read at a time, splitting on '\n' and dropping '\r', so both line
            // endings work; each byte becomes one char.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }

            in.close();
        } catch (IOException e) {
            // On IOException the lines read so far are still returned.
            e.printStackTrace();
        }

        // A last line without a final newline is kept. Empty lines are kept too, for the caller to
        // skip.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        return lines;
    }

    // The numbers of a line, separated by spaces.
    public static int[] parseInts(String line) {
        Vector values = new Vector();
        int end = 0;

        // Each pass takes one run of non-space characters and steps past the space after it. For
        // "12 -3  40" the empty run between the two spaces is skipped, giving 12, -3, 40.
        while (end < line.length()) {
            int start = end;

            while (end < line.length() && line.charAt(end) != ' ') {
                end++;
            }

            if (end > start) {
                values.addElement(line.substring(start, end));
            }

            end++;
        }

        int[] numbers = new int[values.size()];

        for (int i = 0; i < numbers.length; i++) {
            // Only spaces separate numbers, so a tab makes parseInt throw NumberFormatException.
            numbers[i] = Integer.parseInt((String) values.elementAt(i));
        }

        return numbers;
    }

    public void run() {
        while (true) {
            long started = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The loop aims for one tick every 66 ms, about 15 a second; a tick that overruns
            // still sleeps 1 ms.
            long wait = 66 - (System.currentTimeMillis() - started);

            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);

        // Play and dialogue both draw the scene, and dialogue adds its box on top.
        if (gameState == 6 || gameState == 14) {
            scene.paint(g);

            if (gameState == 14) {
                Cutscene.paint(g);
            }
            return;
        }

        // Every other state clears the screen to black; state 10 shows only that.
        g.setColor(0x000000);
        g.fillRect(0, 0, TileMap.screenWidth, TileMap.screenHeight);
        g.setColor(0xffffff);

        if (gameState == 16) {
            g.drawString("The end", 120, 140, Graphics.TOP | Graphics.HCENTER);
            g.drawString("5/Fire: menu", 120, 170, Graphics.TOP | Graphics.HCENTER);
        } else if (gameState == 13) {
            g.drawString((menuChoice == 0 ? "> " : "  ") + "New game", 70, 130, Graphics.TOP | Graphics.LEFT);

            // Continue is offered only once Scene.data exists, matching the toggle check in tick.
            if (Scene.data != null) {
                g.drawString((menuChoice == 1 ? "> " : "  ") + "Continue", 70, 160, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        Effects.press(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Effects.release(keyBit(keyCode));
    }

    // Keypad and arrows: Up/2, Down/8, Left/4, Right/6, 1 and 3 the up-left and up-right keys,
    // Fire/5.
    public int keyBit(int keyCode) {
        // Keypad codes are checked first, so 1 and 3 give their own bits rather than whatever game
        // action the device maps them to.
        switch (keyCode) {
        case KEY_NUM1:
            return 32;
        case KEY_NUM3:
            return 64;
        case KEY_NUM2:
            return 1;
        case KEY_NUM8:
            return 2;
        case KEY_NUM4:
            return 4;
        case KEY_NUM6:
            return 8;
        case KEY_NUM5:
            return 16384;
        default:
            break;
        }

        switch (getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16384;
        default:
            // Any other key gives 0, which leaves press and release without effect.
            return 0;
        }
    }
}
