import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    // animStart[state] is the state's first word in frameData, two words a frame: the first holds
    // the duration in bits 10-14 and the body box, the second the attack box.
    public short[] animStart;
    public short[] frameData;
    public byte[] frameCount;
    // motionIndex[state] is the state's 5-byte entry in motionData: velX, velY, accelX, accelY.
    public byte[] motionIndex;
    public byte[] motionData;
    public short[][] boxes;
    public int color;

    /**
     * Reads /sprite<id>.txt: "c RRGGBB" the placeholder colour; "s state frames duration body
     * attack motion" a state (boxes left top right bottom, motion vx vy ax ay); "f state frame
     * duration body attack" a frame of its own. States not listed are one empty frame.
     */
    public Sprite(int id) {
        Vector lines = Game.readLines("/sprite" + id + ".txt");
        Vector frames = new Vector();
        // State numbers must be below 128, the size of this table.
        int[][] states = new int[128][];
        int last = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);

            if (line.startsWith("c ")) {
                color = Integer.parseInt(line.substring(2).trim(), 16);
            } else if (line.startsWith("s ")) {
                int[] values = Game.parseInts(line.substring(2));
                // A second "s" line for the same state replaces the first.
                states[values[0]] = values;
                last = Math.max(last, values[0]);
            } else if (line.startsWith("f ")) {
                frames.addElement(Game.parseInts(line.substring(2)));
            }
        }

        Vector boxList = new Vector();
        Vector motions = new Vector();
        // Box 0 is all zeros. States with no line build their frames from zeros, so they all share
        // it.
        boxList.addElement(new short[4]);
        animStart = new short[last + 1];
        frameCount = new byte[last + 1];
        motionIndex = new byte[last + 1];
        int total = 0;

        for (int s = 0; s <= last; s++) {
            // Word offset, two words a frame. For states of 3 and 2 frames: animStart 0 and 6,
            // total 5, frameData 10 words.
            animStart[s] = (short) (total << 1);
            // A state with no "s" line still gets one frame, so every state up to the highest one
            // listed can be looked up.
            frameCount[s] = (byte) (states[s] == null ? 1 : states[s][1]);
            total += frameCount[s];
        }

        frameData = new short[total << 1];

        for (int s = 0; s <= last; s++) {
            // Fifteen values are read (state, frames, duration, two boxes, motion), so sixteen
            // zeros cover a missing line.
            int[] v = states[s] == null ? new int[16] : states[s];
            // The value is an entry number in motions; its bytes start at five times it. Being a
            // byte, it holds entry numbers up to 127.
            motionIndex[s] = (byte) indexOf(motions, v, 11);

            for (int f = 0; f < frameCount[s]; f++) {
                // Every frame of a state starts with the state's own duration and boxes.
                setFrame(boxList, animStart[s] + (f << 1), v, 2);
            }
        }

        // Runs after all states are laid out, so an "f" line overrides its state's defaults. Its
        // frame must be below that state's frame count, or it writes over the next state's frames.
        for (int i = 0; i < frames.size(); i++) {
            int[] v = (int[]) frames.elementAt(i);
            setFrame(boxList, animStart[v[0]] + (v[1] << 1), v, 2);
        }

        boxes = new short[boxList.size()][];
        boxList.copyInto(boxes);
        // Five bytes an entry, but only four are written; the fifth stays zero.
        motionData = new byte[motions.size() * 5];

        for (int i = 0; i < motions.size(); i++) {
            short[] m = (short[]) motions.elementAt(i);

            for (int k = 0; k < 4; k++) {
                motionData[i * 5 + k] = (byte) m[k];
            }
        }
    }

    // Writes one frame from values[at..]: duration, body box, attack box.
    private void setFrame(Vector boxList, int word, int[] values, int at) {
        // Duration in bits 10-14, body box number in the low 10 bits, so there are at most 1024
        // boxes and durations are 0-31. Duration 3, box 5: 3 << 10 | 5 = 3077.
        frameData[word] = (short) (values[at] << 10 | indexOf(boxList, values, at + 1));
        frameData[word + 1] = (short) indexOf(boxList, values, at + 5);
    }

    // The index of the four values from values[at] in list, added when new.
    private static int indexOf(Vector list, int[] values, int at) {
        // Values are cut to 16 bits, so two boxes that differ only above that share an entry.
        short[] entry = new short[4];

        for (int k = 0; k < 4; k++) {
            entry[k] = (short) values[at + k];
        }

        // Equal boxes share one entry, which keeps box numbers below the 10-bit limit.
        for (int i = 0; i < list.size(); i++) {
            short[] other = (short[]) list.elementAt(i);

            if (other[0] == entry[0] && other[1] == entry[1] && other[2] == entry[2] && other[3] == entry[3]) {
                return i;
            }
        }

        list.addElement(entry);
        return list.size() - 1;
    }

    // Box 1 is the body, box 2 the attack: left, top, right, bottom from the origin, facing right.
    public short[] getBox(int type, int state, int frame) {
        // Type 1 reads the frame's first word, type 2 the second. The mask drops the duration
        // bits.
        return boxes[frameData[animStart[state] + (frame << 1) + type - 1] & 0x3ff];
    }

    // The art is missing: a frame is a plain rectangle of its body box in the sprite's colour.
    public void draw(Graphics g, int state, int frame, int x, int y, boolean flip) {
        short[] body = getBox(1, state, frame);
        g.setColor(color);
        // Flipped, the right edge is mirrored to the left: body -4..8 at x fills from x - 8, still
        // 12 wide.
        g.fillRect(flip ? x - body[2] : x + body[0], y + body[1], body[2] - body[0], body[3] - body[1]);
    }

    /**
     * After this the sprite cannot be looked up or drawn.
     */
    public void release() {
        animStart = null;
        frameData = null;
        frameCount = null;
        motionIndex = null;
        motionData = null;
        boxes = null;
    }
}
