/*
 * A STAND-IN for the game's online service, for trying and testing the game's network client
 * (SoundChannel) on one machine. It is not the real service: it listens on the loopback address
 * only, holds its own small data (stubs/online.txt: inbox items, guitars, songs, two balances, a
 * leaderboard, registered names) in memory, and makes blank placeholder pictures and MIDI.
 *
 *   java stubs/Server.java [PORT [DATA_FILE]]     (from the repository root; default 8421 and
 *                                                  stubs/online.txt)
 *
 * Exchange: one HTTP POST to http://localhost:PORT/online per request. The body, in
 * DataOutputStream form: UTF command, UTF player name, then the command's fields. The answer:
 * int code (0 done, 2 refused), UTF text, then the answer's fields (only when done):
 *
 *   form                          -> boolean known; known: UTF name; else UTF title, UTF text,
 *                                    UTF note, int n, n x (int key, int kind, int max, UTF label)
 *   register  int n, n x (int key, UTF value)            -> UTF name
 *   upload    int funds, long earned, long levels, long uploads, int day, int stage, long best,
 *             long unlocked                              -> int rank
 *   status                        -> int flags, long coins, long cash, int 3, 3 x (int size, int new)
 *   page      int folder, int start, int count
 *                                 -> int size, int new, int n, n x (int position, int id,
 *                                    int attachment, int attachment, UTF kind, UTF sender,
 *                                    UTF detail, UTF attachment text, UTF NEW|READ)
 *   item      int id              -> UTF text (the item becomes READ)
 *   delete    int folder, int index
 *   reply     int number, UTF to, int id
 *   attach    int id, int attachment                     -> long coins, long cash, int length,
 *                                    contest chain (SessionState.loadChain's data); a contest:
 *                                    UTF title, UTF hint
 *   guitars   int list            -> int n, n x (int key, UTF name, UTF text, UTF place, UTF picture)
 *   songs                         -> int n, n x (int key, UTF title, UTF place)
 *   preview   int key, UTF picture                       -> int length, picture bytes
 *   guitar    int key, UTF place  -> UTF place; Handset: UTF name, UTF text, int length, picture
 *   song      int key, UTF place  -> UTF place; Handset: UTF title, int length, MIDI, int length,
 *                                    chart (a Standard MIDI File, lane l = note 60 + l)
 *   transfer  long cash, long coins                      -> long coins, long cash
 *   board     int 0 top | 1 around the player            -> int rank, int n, n x (UTF name, long)
 *   profile                       -> long coins, long cash, int length, avatar picture
 *
 * Pictures are in the game's sprite-chunk form (the one Sprite.createFromBytes reads): a
 * palette count byte, the 15-bit colours (little-endian), then one sprite record as
 * data/sprites.py writes it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

/**
 * Loads the data file into memory with load, which also makes the three folders and sorts the
 * board, before main starts an HTTP server on the loopback address that passes each exchange to
 * handle. handle answers 405 to anything but POST, reads the command and player name, and calls
 * run while holding this object's lock, so commands read and change the balances, folders,
 * guitars, songs and board one at a time. A Refused gives code 2 with its message and none of
 * run's fields; an IOException or RuntimeException clears the answer and gives code 2 with "Bad
 * request". Each POST answer is sent with HTTP status 200.
 */
public class Server {

    static final int HANDSET_LIMIT = 4;

    static class Item {
        int id;
        String state, kind, sender, detail, text, attachment;
    }

    static class Guitar {
        int key, list, colour;
        String place, name, text;
    }

    static class Song {
        int key, bpm;
        String place, title;
        List<String> steps = new ArrayList<>();
    }

    static class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    int flags;
    long coins, cash;
    final Set<String> accounts = new LinkedHashSet<>();
    final List<Object[]> board = new ArrayList<>();
    final List<List<Item>> folders = new ArrayList<>();
    final List<Guitar> guitars = new ArrayList<>();
    final List<Song> songs = new ArrayList<>();
    final List<String> replies = new ArrayList<>();
    int nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8421;
        String file = args.length > 1 ? args[1] : "stubs/online.txt";
        Server server = new Server();
        server.load(file);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/online", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.start();
        System.out.println("stand-in online service on http://localhost:" + port + "/online");
    }

    void load(String file) throws IOException {
        for (int i = 0; i < 3; i++) {
            folders.add(new ArrayList<>());
        }
        Song song = null;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String body = line.split("#", 2)[0].trim();
            if (body.isEmpty()) {
                continue;
            }
            String[] bars = body.split("\\|", -1);
            String[] w = bars[0].trim().split("\\s+");
            switch (w[0]) {
                case "status":
                    flags = Integer.parseInt(w[1]);
                    break;
                case "balance":
                    coins = Long.parseLong(w[1]);
                    cash = Long.parseLong(w[2]);
                    break;
                case "account":
                    accounts.add(w[1]);
                    break;
                case "board":
                    board.add(new Object[] {w[1], Long.parseLong(w[2])});
                    break;
                case "item": {
                    Item item = new Item();
                    item.id = nextId++;
                    item.state = w[2];
                    item.kind = w[3];
                    item.sender = bars[1].trim();
                    item.detail = bars[2].trim();
                    item.text = bars[3].trim();
                    item.attachment = bars[4].trim();
                    folders.get(Integer.parseInt(w[1])).add(item);
                    break;
                }
                case "guitar": {
                    Guitar g = new Guitar();
                    g.key = Integer.parseInt(w[1]);
                    g.list = Integer.parseInt(w[2]);
                    g.place = w[3];
                    g.colour = Integer.parseInt(w[4], 16);
                    g.name = bars[1].trim();
                    g.text = bars[2].trim();
                    guitars.add(g);
                    break;
                }
                case "song":
                    song = new Song();
                    song.key = Integer.parseInt(w[1]);
                    song.place = w[2];
                    song.bpm = Integer.parseInt(w[3]);
                    song.title = bars[1].trim();
                    songs.add(song);
                    break;
                default:
                    song.steps.addAll(Arrays.asList(w));
                    break;
            }
        }
        sortBoard();
    }

    void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        String command = "?";
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            command = in.readUTF();
            String user = in.readUTF();
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            String text;
            synchronized (this) {
                text = run(command, user, in, new DataOutputStream(fields));
            }
            out.writeInt(0);
            out.writeUTF(text);
            out.write(fields.toByteArray());
        } catch (Refused r) {
            out.writeInt(2);
            out.writeUTF(r.getMessage());
        } catch (IOException | RuntimeException e) {
            answer.reset();
            out.writeInt(2);
            out.writeUTF("Bad request: " + e);
        }
        System.out.println(command + " -> " + answer.size() + " bytes");
        byte[] bytes = answer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Runs one command; writes the answer's fields to out and returns its text.
    String run(String command, String user, DataInputStream in, DataOutputStream out) throws IOException, Refused {
        switch (command) {
            case "form":
                if (accounts.contains(user)) {
                    out.writeBoolean(true);
                    out.writeUTF(user);
                    return "";
                }
                out.writeBoolean(false);
                out.writeUTF("REGISTER");
                out.writeUTF("Choose your online name: 3 to 8 letters or digits.");
                out.writeUTF("");
                out.writeInt(1);
                writeField(out, 1, 0, 8, "NAME");
                return "";
            case "register": {
                Map<Integer, String> form = new HashMap<>();
                for (int n = in.readInt(); n > 0; n--) {
                    int key = in.readInt();
                    form.put(key, in.readUTF().trim());
                }
                String name = form.getOrDefault(1, "").toUpperCase();
                if (!name.matches("[A-Z0-9]{3,8}")) {
                    throw new Refused("The name must have 3 to 8 letters or digits.");
                }
                if (accounts.contains(name) || rankOf(name) > 0) {
                    throw new Refused("The name " + name + " is taken.");
                }
                accounts.add(name);
                out.writeUTF(name);
                return "Welcome, " + name + ".";
            }
            case "upload": {
                known(user);
                int funds = in.readInt();
                long earned = in.readLong();
                long levels = in.readLong();
                long uploads = in.readLong();
                int day = in.readInt();
                int stage = in.readInt();
                System.out.println("  upload: funds " + funds + ", earned " + earned + ", levels " + levels + ", uploads "
                        + uploads + ", day " + day + ", stage " + stage + ", best " + in.readLong() + ", unlocked "
                        + Long.toBinaryString(in.readLong()));
                long score = Math.max(0, funds);
                int rank = rankOf(user);
                if (rank > 0) {
                    board.get(rank - 1)[1] = score;
                } else {
                    board.add(new Object[] {user, score});
                }
                sortBoard();
                out.writeInt(rankOf(user));
                return "Uploaded.";
            }
            case "status":
                known(user);
                out.writeInt(flags);
                out.writeLong(coins);
                out.writeLong(cash);
                out.writeInt(folders.size());
                for (List<Item> folder : folders) {
                    out.writeInt(folder.size());
                    out.writeInt(countNew(folder));
                }
                return "";
            case "page": {
                known(user);
                List<Item> folder = folder(in.readInt());
                int start = in.readInt();
                int count = in.readInt();
                if (start < 0 || count < 0) {
                    throw new Refused("No such page.");
                }
                int end = Math.min(folder.size(), start + count);
                out.writeInt(folder.size());
                out.writeInt(countNew(folder));
                out.writeInt(Math.max(0, end - start));
                for (int i = start; i < end; i++) {
                    Item item = folder.get(i);
                    int attachment = item.attachment.isEmpty() ? 0 : item.id;
                    out.writeInt(i);
                    out.writeInt(item.id);
                    out.writeInt(attachment);
                    out.writeInt(attachment);
                    out.writeUTF(item.kind);
                    out.writeUTF(item.sender);
                    out.writeUTF(item.detail);
                    out.writeUTF(item.attachment);
                    out.writeUTF(item.state);
                }
                return "";
            }
            case "item": {
                known(user);
                Item item = item(in.readInt());
                item.state = "READ";
                out.writeUTF(item.text);
                return "";
            }
            case "delete": {
                known(user);
                List<Item> folder = folder(in.readInt());
                int index = in.readInt();
                if (index < 0 || index >= folder.size()) {
                    throw new Refused("No such item.");
                }
                folder.remove(index);
                return "Deleted.";
            }
            case "reply": {
                known(user);
                int number = in.readInt();
                String to = in.readUTF();
                Item item = item(in.readInt());
                if (!item.kind.equals("USER_TYPE") || !item.sender.equals(to)) {
                    throw new Refused("This item takes no reply.");
                }
                replies.add(user + " -> " + to + ": " + number);
                return "Reply " + number + " sent to " + to + ".";
            }
            case "attach": {
                known(user);
                Item item = item(in.readInt());
                int attachment = in.readInt();
                if (item.attachment.isEmpty() || attachment != item.id) {
                    throw new Refused("There is nothing to take.");
                }
                String[] what = item.attachment.split("\\s+");
                String text;
                ByteArrayOutputStream chain = new ByteArrayOutputStream();
                switch (what[0]) {
                    case "coins":
                        coins += Long.parseLong(what[1]);
                        text = what[1] + " coins added.";
                        break;
                    case "guitar": {
                        Guitar g = guitar(Integer.parseInt(what[1]));
                        g.place = "Online";
                        text = g.name + " is in your library.";
                        break;
                    }
                    case "contest": {
                        // One chain: a count of 1, its length, its values.
                        DataOutputStream values = new DataOutputStream(chain);
                        values.writeShort(1);
                        values.writeShort(what.length - 1);
                        for (int i = 1; i < what.length; i++) {
                            values.writeShort(Integer.parseInt(what[i]));
                        }
                        text = item.detail + " has started.";
                        break;
                    }
                    default: {
                        Song s = song(Integer.parseInt(what[1]));
                        s.place = "Online";
                        text = s.title + " is in your library.";
                        break;
                    }
                }
                item.attachment = "";
                out.writeLong(coins);
                out.writeLong(cash);
                writeBytes(out, chain.toByteArray());
                if (chain.size() > 0) {
                    out.writeUTF(item.detail);
                    out.writeUTF(item.text);
                }
                return text;
            }
            case "guitars": {
                known(user);
                int list = in.readInt();
                List<Guitar> shown = new ArrayList<>();
                for (Guitar g : guitars) {
                    if (g.list == list && !g.place.equals("Hidden")) {
                        shown.add(g);
                    }
                }
                out.writeInt(shown.size());
                for (Guitar g : shown) {
                    out.writeInt(g.key);
                    out.writeUTF(g.name);
                    out.writeUTF(g.text);
                    out.writeUTF(g.place);
                    out.writeUTF("picture-" + g.key);
                }
                return "";
            }
            case "songs": {
                known(user);
                List<Song> shown = new ArrayList<>();
                for (Song s : songs) {
                    if (!s.place.equals("Hidden")) {
                        shown.add(s);
                    }
                }
                out.writeInt(shown.size());
                for (Song s : shown) {
                    out.writeInt(s.key);
                    out.writeUTF(s.title);
                    out.writeUTF(s.place);
                }
                return "";
            }
            case "preview": {
                known(user);
                Guitar g = guitar(in.readInt());
                if (!in.readUTF().equals("picture-" + g.key)) {
                    throw new Refused("No such picture.");
                }
                writeBytes(out, guitarPicture(g.colour));
                return "";
            }
            case "guitar": {
                known(user);
                Guitar g = guitar(in.readInt());
                String place = place(in.readUTF());
                if (g.place.equals("Hidden")) {
                    throw new Refused("This guitar is not in your library.");
                }
                if (place.equals("Handset") && !g.place.equals("Handset")
                        && onHandset(guitars) >= HANDSET_LIMIT) {
                    throw new Refused("The handset holds at most " + HANDSET_LIMIT + " guitars.");
                }
                g.place = place;
                out.writeUTF(place);
                if (place.equals("Handset")) {
                    out.writeUTF(g.name);
                    out.writeUTF(g.text);
                    writeBytes(out, guitarPicture(g.colour));
                }
                return g.name + ": " + place + ".";
            }
            case "song": {
                known(user);
                Song s = song(in.readInt());
                String place = place(in.readUTF());
                if (s.place.equals("Hidden")) {
                    throw new Refused("This song is not in your library.");
                }
                if (place.equals("Handset") && !s.place.equals("Handset")
                        && onHandset(songs) >= HANDSET_LIMIT) {
                    throw new Refused("The handset holds at most " + HANDSET_LIMIT + " songs.");
                }
                s.place = place;
                out.writeUTF(place);
                if (place.equals("Handset")) {
                    out.writeUTF(s.title);
                    writeBytes(out, midi(s, false));
                    writeBytes(out, midi(s, true));
                }
                return s.title + ": " + place + ".";
            }
            case "transfer": {
                known(user);
                long newCash = in.readLong();
                long newCoins = in.readLong();
                if (newCash < 0 || newCoins < 0 || newCash + newCoins != cash + coins) {
                    throw new Refused("The transfer does not fit the balances.");
                }
                long moved = newCash - cash;
                cash = newCash;
                coins = newCoins;
                out.writeLong(coins);
                out.writeLong(cash);
                return moved >= 0 ? moved + " coins moved to cash." : -moved + " cash moved to coins.";
            }
            case "board": {
                known(user);
                int around = in.readInt();
                int rank = rankOf(user);
                int from = 0;
                if (around == 1) {
                    from = Math.max(0, Math.min(rank - 1 - 12, board.size() - 25));
                }
                int to = Math.min(board.size(), from + 25);
                out.writeInt(rank);
                out.writeInt(to - from);
                for (int i = from; i < to; i++) {
                    out.writeUTF((String) board.get(i)[0]);
                    out.writeLong((Long) board.get(i)[1]);
                }
                return "";
            }
            case "profile":
                known(user);
                out.writeLong(coins);
                out.writeLong(cash);
                writeBytes(out, sprite(1, 32, 32, 0x40a0e0, 0, 0));
                return "";
            default:
                throw new Refused("Unknown command " + command + ".");
        }
    }

    void known(String user) throws Refused {
        if (!accounts.contains(user)) {
            throw new Refused("Unknown player " + user + ".");
        }
    }

    List<Item> folder(int i) throws Refused {
        if (i < 0 || i >= folders.size()) {
            throw new Refused("No such folder.");
        }
        return folders.get(i);
    }

    Item item(int id) throws Refused {
        for (List<Item> folder : folders) {
            for (Item item : folder) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        throw new Refused("No such item.");
    }

    Guitar guitar(int key) throws Refused {
        for (Guitar g : guitars) {
            if (g.key == key) {
                return g;
            }
        }
        throw new Refused("No such guitar.");
    }

    Song song(int key) throws Refused {
        for (Song s : songs) {
            if (s.key == key) {
                return s;
            }
        }
        throw new Refused("No such song.");
    }

    static String place(String place) throws Refused {
        if (!place.equals("Online") && !place.equals("Handset")) {
            throw new Refused("No such place.");
        }
        return place;
    }

    static int countNew(List<Item> folder) {
        int n = 0;
        for (Item item : folder) {
            if (item.state.contains("NEW")) {
                n++;
            }
        }
        return n;
    }

    static int onHandset(List<?> things) {
        int n = 0;
        for (Object x : things) {
            if ((x instanceof Guitar ? ((Guitar) x).place : ((Song) x).place).equals("Handset")) {
                n++;
            }
        }
        return n;
    }

    int rankOf(String name) {
        for (int i = 0; i < board.size(); i++) {
            if (((String) board.get(i)[0]).equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    void sortBoard() {
        board.sort(new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) b[1], (Long) a[1]);
            }
        });
    }

    static void writeField(DataOutputStream out, int key, int kind, int max, String label) throws IOException {
        out.writeInt(key);
        out.writeInt(kind);
        out.writeInt(max);
        out.writeUTF(label);
    }

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    // A guitar's picture: 19 views of 16x38, like the game's own guitars (sprites 45-48).
    static byte[] guitarPicture(int colour) {
        return sprite(19, 16, 38, colour, -8, -20);
    }

    // A blank sprite chunk: one colour, frames of w x h filled with it, one anchor.
    static byte[] sprite(int frames, int w, int h, int colour, int ax, int ay) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        int c15 = (colour >> 19 & 31) | (colour >> 11 & 31) << 5 | (colour >> 3 & 31) << 10;
        out.write(c15 & 255);
        out.write(c15 >> 8);
        byte[] frame = rle(w * h);
        out.write(0x18);
        out.write(0x05);
        out.write(frames & 255);
        out.write(frames >> 8);
        out.write(ax);
        out.write(ay);
        for (int f = 0; f < frames; f++) {
            out.write(w);
            out.write(h);
            out.write(0);
            out.write(frame.length & 255);
            out.write(frame.length >> 8);
        }
        for (int f = 0; f < frames; f++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    // n pixels of colour 1, run-length coded as data/sprites.py does (header k: k + 2 copies).
    static byte[] rle(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (n >= 2) {
            int run = Math.min(n, 129);
            out.write(run - 2);
            out.write(1);
            n -= run;
        }
        if (n == 1) {
            out.write(128);
            out.write(1);
        }
        return out.toByteArray();
    }

    // The song as a Standard MIDI File, format 0: the chart has a note-on/off per 'x' (lane l is
    // note 60 + l), the music is the same length without notes (a blank placeholder).
    static byte[] midi(Song s, boolean chart) {
        final int division = 96, step = division / 2;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int tempo = 60000000 / s.bpm;
        track.write(0);
        track.write(new byte[] {(byte) 0xff, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 0, 6);
        int tick = 0;
        if (chart) {
            for (int i = 0; i < s.steps.size(); i++) {
                String token = s.steps.get(i);
                for (int pass = 0; pass < 2; pass++) {
                    int at = pass == 0 ? i * step : (i + 1) * step - 1;
                    for (int lane = 0; lane < token.length(); lane++) {
                        if (token.charAt(lane) == 'x') {
                            varLength(track, at - tick);
                            tick = at;
                            track.write(0x90);
                            track.write(60 + lane);
                            track.write(pass == 0 ? 100 : 0);
                        }
                    }
                }
            }
        }
        varLength(track, s.steps.size() * step - tick);
        track.write(new byte[] {(byte) 0xff, 0x2f, 0}, 0, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            data.writeBytes("MThd");
            data.writeInt(6);
            data.writeShort(0);
            data.writeShort(1);
            data.writeShort(division);
            data.writeBytes("MTrk");
            data.writeInt(track.size());
            data.write(track.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static void varLength(ByteArrayOutputStream out, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >> shift) & 0x7f) | 0x80);
        }
        out.write(value & 0x7f);
    }
}
