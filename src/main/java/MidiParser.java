/**
 * Checks a downloaded song's note chart before it is stored: the chart is a Standard MIDI File,
 * and it passes when its header and every track read through to their ends.
 */
public final class MidiParser {

    /**
     * The state is shared and static: one check runs at a time, never from two threads at once.
     */
    private static byte data[];
    private static int pos;

    /**
     * True when data is a whole MIDI file: an "MThd" header of at least 6 bytes, format 0, 1 or 2,
     * then as many "MTrk" chunks as the header counts, each made of delta-timed events (running
     * status allowed) that fill the chunk exactly and end with the end-of-track event.
     */
    public static boolean check(byte data[]) {
        MidiParser.data = data;
        pos = 0;
        try {
            if (readInt(4) != 0x4d546864) { // "MThd"
                return false;
            }
            int headerLength = readInt(4);
            int format = readInt(2);
            int tracks = readInt(2);
            // Format 0 holds exactly one track.
            if (headerLength < 6 || format > 2 || (format == 0 && tracks != 1)) {
                return false;
            }
            // The header's length counts format, tracks and division. Four bytes of it are read;
            // the rest, division included, is skipped.
            pos += headerLength - 4;
            for (int t = 0; t < tracks; t++) {
                if (readInt(4) != 0x4d54726b) { // "MTrk"
                    return false;
                }
                int end = readInt(4);
                end += pos;
                if (end > data.length || !checkTrack(end)) {
                    return false;
                }
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        } finally {
            // The reference to the caller's array is not kept.
            MidiParser.data = null;
        }
    }

    /** Reads the events of a track chunk that ends at end. */
    private static boolean checkTrack(int end) {
        int status = 0;
        while (pos < end) {
            readVarLength();
            // Peeked, not consumed: under running status this is the event's first data byte.
            int b = data[pos] & 0xff;
            if (b >= 0x80) {
                pos++;
                status = b;
            } else if (status == 0 || status >= 0xf0) {
                // A data byte needs a running channel status.
                return false;
            }
            if (status == 0xff) {
                int type = data[pos++] & 0xff;
                int length = readVarLength();
                pos += length;
                if (type == 0x2f) {
                    // The end-of-track event must close the chunk exactly.
                    return pos == end;
                }
            } else if (status == 0xf0 || status == 0xf7) {
                int length = readVarLength();
                pos += length;
            } else if (status >= 0xf0) {
                return false;
            } else {
                int kind = status & 0xf0;
                // The values of the data bytes are not checked.
                pos += (kind == 0xc0 || kind == 0xd0) ? 1 : 2;
            }
        }
        // The track ran out without an end-of-track event.
        return false;
    }

    private static int readVarLength() {
        int value = 0;
        int b;
        int count = 0;
        do {
            // A variable length has at most four bytes; the exception makes check return false.
            if (++count > 4) {
                throw new ArrayIndexOutOfBoundsException();
            }
            b = data[pos++] & 0xff;
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }

    private static int readInt(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (data[pos++] & 0xff);
        }
        return value;
    }
}
