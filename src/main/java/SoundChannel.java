import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Despite its name, the game's network client: it runs the requests of the online hub
 * (GameSession) and of the registration/upload screens 200-209 on a worker thread, and hands
 * each answer over on the game thread, when GameApp.update calls deliver() on the finished
 * request.
 *
 * The server's address is the descriptor property HO-SERVER (an http URL). Every request is one
 * HTTP POST whose body is written with DataOutputStream: the command (UTF), the player's name
 * (UTF), then the command's fields. The answer is read with DataInputStream: an int code (0 done,
 * 2 refused), a text (UTF), then the command's fields (see stubs/Server.java).
 *
 * A request made with ui true shows the "connecting" box (isOpen) until its answer is handed
 * over; one made with ui false runs quietly.
 */
public final class SoundChannel
{
	// Request kinds (post's kind). hideNotify posts kind 8192: like any failure without the hub,
	// it leads to screen 201.
	private static final int FORM = 1, REGISTER = 2, UPLOAD = 3, STATUS = 4, PAGE = 5, ITEM = 6,
			DELETE = 7, REPLY = 8, ATTACH = 9, GUITARS = 10, SONGS = 11, PREVIEW = 12,
			MOVE_GUITAR = 13, MOVE_SONG = 14, TRANSFER = 15, BOARD = 16, PROFILE = 17;
	/**
	 * Indexed by request kind; kind 0 is not a request.
	 */
	private static final String[] COMMANDS = {
		"", "form", "register", "upload", "status", "page", "item", "delete", "reply", "attach",
		"guitars", "songs", "preview", "guitar", "song", "transfer", "board", "profile"
	};
	// The record that keeps the registered name between runs.
	private static final String NAME_RECORD = "online-name";

	/** The leaderboard shown last: Object[]{String name, Long points}, best first. */
	public Vector scores = new Vector();
	/** The player's rank (1 is the best) on the leaderboard. */
	public int playerRank;

	private MIDlet midlet;
	private GameApp app;
	// The hub's flags from the server (0x4 no guitars, 0x8 extra guitar list, 0x10 songs); -1
	// until the status has been read.
	private int status = -1;
	/**
	 * A status request is outstanding.
	 */
	private boolean busy;
	/**
	 * True while Connector.open runs, which may wait on the user.
	 */
	private boolean blocked;
	/**
	 * Set by the watchdog, so the worker reports the failure as "timeout".
	 */
	private boolean expired;
	// True while the hub is shown: failures go to its popups, otherwise to screen 201 or the form.
	private boolean active;
	/**
	 * 30 s until setTimeout changes it.
	 */
	private long timeout = 30000L;
	private long deadline;
	private String user = "";
	private String message;
	private String statusText = "";
	private String text;
	private Object[] entries;
	/**
	 * [0] online coins and [1] cash, as the server sent them.
	 */
	private long[] values = new long[2];
	private Sprite avatar;
	private Sprite preview;

	// The worker's queue and the request it runs.
	private Vector queue = new Vector();
	private Object[] running;
	private HttpConnection connection;
	/**
	 * Each request carries the generation it was queued in. dropRequests moves the generation on,
	 * so the worker drops older answers.
	 */
	private int generation;
	/**
	 * The ui requests queued or running and not yet handed over. The "connecting" box shows while
	 * this is above 0.
	 */
	private int uiCount;
	/**
	 * Made with the first request and never ended.
	 */
	private Thread worker;
	/**
	 * The body that begin makes and queue closes. A second begin before queue would replace the
	 * first.
	 */
	private ByteArrayOutputStream buffer;
	// The finished request waiting to be handed over: kind, code, text, answer, request.
	private boolean done;
	private int doneKind;
	private int doneCode;
	private String doneText;
	private byte[] doneReply;
	private Object[] doneRequest;

	public SoundChannel(MIDlet host, GameApp game)
	{
		midlet = host;
		app = game;
	}

	/** Uploads the career's statistics under the player's name; the hub opens afterwards. */
	public final void upload(boolean ui, SessionState state)
	{
		// Set first, so a failed upload goes to the hub's popups and not to screen 201.
		active = true;
		// The statistics are brought up to date before they are written.
		state.recalcStats();
		DataOutputStream out = begin(UPLOAD);
		try {
			out.writeInt(state.funds);
			out.writeLong(state.totalEarned);
			out.writeLong(state.levelsPlayed);
			out.writeLong(state.uploadCount);
			out.writeInt(state.dayIndex);
			out.writeInt(state.stage);
			out.writeLong(state.avgBest);
			out.writeLong(state.unlockMask);
		} catch (IOException e) {
		}
		queue(UPLOAD, ui, out, 0, 0, 0);
	}

	/** true asks the server for the hub's status (flags, balances, folder sizes) again. */
	public final void setBusy(boolean refresh)
	{
		busy = refresh;
		if (refresh) {
			// The request is quiet, but busy keeps the hub from taking keys until the status
			// arrives or fails.
			queue(STATUS, false, begin(STATUS), 0, 0, 0);
		}
	}

	/** The status is being read, or a request made with ui true runs: the hub takes no keys. */
	public final boolean isBusy()
	{
		return busy || (uiCount > 0);
	}

	/** Gives up the running and the queued requests; their answers are dropped. */
	public final synchronized void dropRequests()
	{
		// The running request's answer no longer matches its generation and is dropped.
		generation++;
		queue.removeAllElements();
		running = null;
		uiCount = 0;
		// A finished answer not yet handed over is dropped as well, which frees the worker to go
		// on.
		done = false;
		doneReply = null;
		doneRequest = null;
		message = null;
		if (connection != null) {
			try {
				// Closing makes the worker's blocked read fail, so the worker returns to the queue
				// at once.
				connection.close();
			} catch (IOException e) {
			}
		}
		notifyAll();
	}

	public final int getStatus()
	{
		return status;
	}

	/** 0 closes the channel: requests are given up and the hub must log in again. */
	public final void setMode(int mode)
	{
		dropRequests();
		// Any other mode only gives up the requests.
		if (mode == 0) {
			status = -1;
			busy = false;
			active = false;
		}
	}

	/** Fetches the text of the item at index of folder and opens it. */
	public final void openItem(boolean ui, int folder, int index)
	{
		// The item number is read now. The folder and index travel with the request so the text
		// can be placed.
		MenuItem item = session().slotItem(folder, index);
		DataOutputStream out = begin(ITEM);
		try {
			out.writeInt(item.getItemId());
		} catch (IOException e) {
		}
		queue(ITEM, ui, out, folder, index, 0);
	}

	/** Moves guitar key to where ("Online" or "Handset"). */
	public final void moveGuitar(boolean ui, int key, String where)
	{
		move(MOVE_GUITAR, ui, key, where);
	}

	/** Moves song key to where ("Online" or "Handset"). */
	public final void moveSong(boolean ui, int key, String where)
	{
		move(MOVE_SONG, ui, key, where);
	}

	/** Makes the picture the guitar screens show from the image bytes. */
	public final void showPreview(byte[] data)
	{
		if (preview != null) {
			preview.releaseFrame();
		}
		// The old picture is released before the new one is made.
		preview = Sprite.createFromBytes(decode(data), 32);
	}

	/** Fetches the picture previewKey of guitar key. */
	public final void loadPreview(boolean ui, int key, String previewKey)
	{
		DataOutputStream out = begin(PREVIEW);
		try {
			out.writeInt(key);
			out.writeUTF(previewKey);
		} catch (IOException e) {
		}
		queue(PREVIEW, ui, out, key, 0, 0);
	}

	/** Asks for the two balances to become cash (value 1) and coins (value 0). */
	public final void transfer(boolean ui, long cash, long coins)
	{
		DataOutputStream out = begin(TRANSFER);
		try {
			out.writeLong(cash);
			out.writeLong(coins);
		} catch (IOException e) {
		}
		queue(TRANSFER, ui, out, 0, 0, 0);
	}

	/** Fetches count items of folder from start; openAfter opens the folder's screen. */
	public final void fetchPage(boolean ui, int folder, int start, int count, boolean openAfter)
	{
		DataOutputStream out = begin(PAGE);
		try {
			out.writeInt(folder);
			out.writeInt(start);
			out.writeInt(count);
		} catch (IOException e) {
		}
		queue(PAGE, ui, out, folder, start, openAfter ? 1 : 0);
	}

	/** Profile (screen 7): balances and avatar. */
	public final void fetchProfile(boolean ui)
	{
		queue(PROFILE, ui, begin(PROFILE), 7, 0, 0);
	}

	/** Guitar library (screen 8). */
	public final void fetchGuitars(boolean ui)
	{
		list(ui, 0, 8);
	}

	/** Second guitar list (screen 9). */
	public final void fetchExtraGuitars(boolean ui)
	{
		list(ui, 1, 9);
	}

	/** Top of the leaderboard (screen 11). */
	public final void fetchTopScores()
	{
		board(11);
	}

	/** The leaderboard around the player (screen 12). */
	public final void fetchNearbyScores()
	{
		board(12);
	}

	/** Song library (screen 13). */
	public final void fetchSongs(boolean ui)
	{
		queue(SONGS, ui, begin(SONGS), 13, 0, 0);
	}

	/** 1: cash, 0: online coins, as the server sent them last. */
	public final long getValue(int i)
	{
		return values[i];
	}

	public final Sprite avatar()
	{
		return avatar;
	}

	public final Sprite previewSprite()
	{
		return preview;
	}

	/** A request made with ui true is running or waits to be handed over. */
	public final boolean isOpen()
	{
		return uiCount > 0;
	}

	/** A request has finished and waits for deliver() to hand it over. */
	public final boolean isDone()
	{
		return done;
	}

	/** The worker is opening a connection (a phone may ask the user's leave meanwhile). */
	public final boolean isBlocked()
	{
		return blocked;
	}

	/** The running request is given up when ms pass without its answer. */
	public final void setTimeout(long ms)
	{
		timeout = ms;
		// This also moves the deadline of the request already running.
		deadline = System.currentTimeMillis() + ms;
	}

	/**
	 * Sets the finished request: kind, code (0 done, 1 failed, 2 refused) and text. deliver()
	 * hands it over.
	 */
	public final synchronized void post(int kind, int code, String s)
	{
		// A post while one is waiting replaces it. With no answer set, as when posted from outside
		// the worker, deliver passes it to fail whatever the code.
		doneKind = kind;
		doneCode = code;
		doneText = s;
		done = true;
	}

	/** Ends the finished request: its answer is handed to the session, the career or the app. */
	public final void deliver()
	{
		int kind;
		int code;
		String s;
		byte[] reply;
		Object[] request;
		synchronized (this) {
			if (!done) {
				return;
			}
			kind = doneKind;
			code = doneCode;
			s = doneText;
			reply = doneReply;
			request = doneRequest;
			// Cleared under the lock so the worker can post the next answer.
			doneReply = null;
			doneRequest = null;
			done = false;
			// A post without a request leaves uiCount as it is.
			if ((request != null) && ((Boolean) request[1]).booleanValue() && (uiCount > 0)) {
				uiCount--;
			}
			// The box text stays while another ui request is open.
			if (uiCount == 0) {
				message = null;
			}
			// Wakes the worker that waits on done.
			notifyAll();
		}
		DataInputStream in = null;
		try {
			// The server's code and text replace the transport's 0, so a refusal (2) goes to fail
			// with the server's text.
			if ((code == 0) && (reply != null)) {
				in = new DataInputStream(new ByteArrayInputStream(reply));
				code = in.readInt();
				s = in.readUTF();
			}
			if ((code != 0) || (in == null)) {
				fail(kind, code, s);
				return;
			}
			// Runs outside the lock, on the thread that calls deliver.
			handOver(kind, request, in, s);
		} catch (IOException e) {
			// A short or broken answer fails as code 1 with the exception's text.
			fail(kind, 1, e.toString());
		}
	}

	/** The text the "connecting" box shows; null for the default one. */
	public final String getMessage()
	{
		return message;
	}

	/** A text for the registration screens (a refused form), or null. */
	public final String takeText()
	{
		return text;
	}

	public final void clearText()
	{
		text = null;
	}

	/** false while the registration screens show (204-206); upload() sets it for the hub. */
	public final void setActive(boolean hubShown)
	{
		active = hubShown;
	}

	/** Why the upload could not run (screen 201). */
	public final String getStatusText()
	{
		return statusText;
	}

	/** Starts the registration: asks the server for its form, or whether the player is known. */
	public final void startRegistration()
	{
		active = false;
		text = null;
		byte[] stored = GameApp.readRecord(NAME_RECORD);
		// new String here and getBytes in registered use the same default encoding, so the name
		// reads back as it was written.
		user = (stored == null) ? "" : new String(stored);
		queue(FORM, true, begin(FORM), 0, 0, 0);
	}

	/** The form: [0] title, [1] text, [2] note, then Object[]{key, kind, max length, text}. */
	public final Object[] getEntries()
	{
		return entries;
	}

	/** Sends the form's values (key Integer to String or Integer) for the server to check. */
	public final void send(Hashtable form)
	{
		DataOutputStream out = begin(REGISTER);
		try {
			// The first three entries are title, text and note, not fields.
			out.writeInt(entries.length - 3);
			for (int i = 3; i < entries.length; i++) {
				Integer key = (Integer) ((Object[]) entries[i])[0];
				Object value = form.get(key);
				out.writeInt(key.intValue());
				// A field missing from form is sent as "".
				out.writeUTF(value == null ? "" : value.toString());
			}
		} catch (IOException e) {
		}
		queue(REGISTER, true, out, 0, 0, 0);
	}

	/** Sends reply number reply to the sender to of item item. */
	public final void sendReply(boolean ui, int reply, String to, int item)
	{
		DataOutputStream out = begin(REPLY);
		try {
			out.writeInt(reply);
			out.writeUTF(to);
			out.writeInt(item);
		} catch (IOException e) {
		}
		queue(REPLY, ui, out, 0, 0, 0);
	}

	/** Deletes the item at index of folder on the server (it has left the handset's list). */
	public final void deleteItem(boolean ui, int folder, int index)
	{
		DataOutputStream out = begin(DELETE);
		try {
			out.writeInt(folder);
			out.writeInt(index);
		} catch (IOException e) {
		}
		queue(DELETE, ui, out, folder, index, 0);
	}

	/** Takes the attachment of the item at index of folder. */
	public final void takeAttachment(boolean ui, int folder, int index, int attachment)
	{
		takeItemAttachment(ui, session().slotItem(folder, index).getItemId(), attachment, index);
	}

	/** Takes attachment part of the item numbered item (at index of its folder). */
	public final void takeItemAttachment(boolean ui, int item, int part, int index)
	{
		DataOutputStream out = begin(ATTACH);
		try {
			out.writeInt(item);
			out.writeInt(part);
		} catch (IOException e) {
		}
		// a is the item number, b the part and c the index.
		queue(ATTACH, ui, out, item, part, index);
	}

	/**
	 * The server sends the images as Sprite reads them, so the bytes are handed on as they
	 * are.
	 */
	public static byte[] decode(byte[] data)
	{
		return data;
	}

	private GameSession session()
	{
		return app.session;
	}

	private void list(boolean ui, int which, int screen)
	{
		DataOutputStream out = begin(GUITARS);
		try {
			out.writeInt(which);
		} catch (IOException e) {
		}
		queue(GUITARS, ui, out, screen, 0, 0);
	}

	private void board(int screen)
	{
		DataOutputStream out = begin(BOARD);
		try {
			// 0 asks for the top of the board, 1 for the part around the player.
			out.writeInt(screen == 11 ? 0 : 1);
		} catch (IOException e) {
		}
		// A leaderboard request always shows the "connecting" box.
		queue(BOARD, true, out, screen, 0, 0);
	}

	private void move(int kind, boolean ui, int key, String where)
	{
		DataOutputStream out = begin(kind);
		try {
			out.writeInt(key);
			out.writeUTF(where);
		} catch (IOException e) {
		}
		queue(kind, ui, out, key, 0, 0);
	}

	// A request body: the command and the player's name; the caller writes the fields.
	private DataOutputStream begin(int kind)
	{
		buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			out.writeUTF(COMMANDS[kind]);
			// With no name yet, the session's title is sent as the name and kept.
			if ((user.length() == 0) && (session().title() != null)) {
				user = session().title();
			}
			out.writeUTF(user);
		} catch (IOException e) {
		}
		return out;
	}

	// Queues a request {kind, ui, body, generation, a, b, c} whose body out (from begin) ends
	// here; the worker starts with the first request.
	private synchronized void queue(int kind, boolean ui, DataOutputStream out, int a, int b, int c)
	{
		try {
			out.close();
		} catch (IOException e) {
		}
		if (ui) {
			uiCount++;
			// Only the form requests show text 835. Every ui request sets the text anew.
			message = ((kind == FORM) || (kind == REGISTER)) ? GameCanvas.getText(835) : null;
		}
		queue.addElement(new Object[] {
			new Integer(kind), new Boolean(ui), buffer.toByteArray(), new Integer(generation),
			new Integer(a), new Integer(b), new Integer(c)
		});
		if (worker == null) {
			worker = new Thread() {
				public void run()
				{
					work();
				}
			};
			worker.start();
			// The watchdog checks every 500 ms, so a request is given up as much as 500 ms after
			// its deadline.
			new Timer().schedule(new TimerTask() {
				public void run()
				{
					expire();
				}
			}, 500L, 500L);
		}
		notifyAll();
	}

	// The worker runs the queued requests one at a time; it waits while an answer is not yet
	// handed over. Answers of given-up requests are dropped.
	private void work()
	{
		while (true) {
			Object[] request;
			synchronized (this) {
				while (done || queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				request = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
				running = request;
				expired = false;
				// The deadline counts from the start of this request.
				deadline = System.currentTimeMillis() + timeout;
			}
			byte[] reply = null;
			String failure = null;
			try {
				reply = exchange((byte[]) request[2]);
			} catch (Exception e) {
				// When expired is set the watchdog closed the connection, so the exception's own
				// text is replaced.
				failure = expired ? "timeout" : (e.getMessage() != null) ? e.getMessage() : e.toString();
			}
			synchronized (this) {
				// The answer is dropped when dropRequests ran meanwhile: running is cleared or the
				// generation has moved on.
				if ((running == request) && (((Integer) request[3]).intValue() == generation)) {
					running = null;
					doneReply = reply;
					doneRequest = request;
					// No answer means code 1; on success failure is null.
					post(((Integer) request[0]).intValue(), reply == null ? 1 : 0, failure);
				}
			}
		}
	}

	// One HTTP POST to the descriptor's HO-SERVER; returns the answer's body.
	private byte[] exchange(byte[] body) throws IOException
	{
		HttpConnection c = null;
		try {
			blocked = true;
			c = (HttpConnection) Connector.open(midlet.getAppProperty("HO-SERVER"));
			blocked = false;
			// Published under the lock so that dropRequests and the watchdog can close it.
			synchronized (this) {
				connection = c;
			}
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = c.openOutputStream();
			out.write(body);
			out.close();
			int code = c.getResponseCode();
			// Any status but 200 fails the request with "HTTP" and the code.
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) != -1) {
				answer.write(chunk, 0, n);
			}
			in.close();
			return answer.toByteArray();
		} finally {
			blocked = false;
			synchronized (this) {
				connection = null;
			}
			if (c != null) {
				c.close();
			}
		}
	}

	// Called by the watchdog: a request past its deadline is given up.
	private synchronized void expire()
	{
		// connection is null while Connector.open runs, so the watchdog cannot cut that wait
		// short.
		if ((running != null) && (connection != null) && (System.currentTimeMillis() > deadline)) {
			expired = true;
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	// A request failed (code 1) or the server refused it (2). Without the hub (registration
	// screens, or no status yet) the text goes to the form or to screen 201; the hub shows it in
	// a popup, with a retry for a failed attachment.
	private void fail(int kind, int code, String s)
	{
		statusText = (s == null) ? "" : s;
		// While status is -1 the hub has not read its status, so there is no hub to show a popup.
		if (!active || (status == -1)) {
			if (kind == REGISTER) {
				text = statusText;
				// A failed or refused registration goes back to the form, with the text.
				app.changeState(204);
				return;
			}
			// Closes the channel: queued requests are given up and the hub must log in again.
			setMode(0);
			app.changeState(201);
			return;
		}
		GameSession session = session();
		if (kind == STATUS) {
			busy = false;
		}
		if (kind == TRANSFER) {
			// The transfer screen opens again under the message.
			session.open(10, 2, false, false);
		}
		// Only a failed (code 1) attachment with the item menu open gets the error with its retry.
		// A refusal gets the plain message.
		if ((kind == ATTACH) && (code == 1) && (session.menu != null)) {
			session.showError(statusText);
			return;
		}
		session.showMessage(statusText, GameCanvas.getText(782));
	}

	// Hands a done request's answer (the fields after code and text s) to its reader.
	private void handOver(int kind, Object[] request, DataInputStream in, String s) throws IOException
	{
		GameSession session = session();
		int a = ((Integer) request[4]).intValue();
		int b = ((Integer) request[5]).intValue();
		int c = ((Integer) request[6]).intValue();
		int n;
		switch (kind) {
			case FORM: {
				// true means the server knows the player and sends the name; false means the form
				// follows.
				if (in.readBoolean()) {
					registered(in.readUTF());
					return;
				}
				String title = in.readUTF();
				String about = in.readUTF();
				String note = in.readUTF();
				n = in.readInt();
				entries = new Object[3 + n];
				entries[0] = title;
				entries[1] = about;
				entries[2] = note;
				for (int i = 0; i < n; i++) {
					entries[3 + i] = new Object[] {
						new Integer(in.readInt()), new Integer(in.readInt()), new Integer(in.readInt()),
						in.readUTF()
					};
				}
				app.changeState(204);
				return;
			}
			case REGISTER:
				registered(in.readUTF());
				return;
			case UPLOAD:
				playerRank = in.readInt();
				return;
			case STATUS:
				// The order is flags, coins, cash, then a pair of ints for each folder.
				status = in.readInt();
				values[0] = in.readLong();
				values[1] = in.readLong();
				session.resetPaging();
				n = in.readInt();
				for (int i = 0; i < n; i++) {
					session.setSlotCount(i, in.readInt(), in.readInt());
				}
				busy = false;
				return;
			case PAGE: {
				// a is the folder. An item whose position is not below the folder's size is
				// skipped.
				session.setSlotCount(a, in.readInt(), in.readInt());
				Vector slot = (Vector) session.slots.elementAt(a);
				n = in.readInt();
				for (int i = 0; i < n; i++) {
					int pos = in.readInt();
					MenuItem item = new MenuItem(in.readInt(), in.readInt(), in.readInt(), pos,
							in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
					if (pos < slot.size()) {
						slot.setElementAt(item, pos);
					}
				}
				// c is 1 when the folder's screen was asked to open.
				session.restoreOrCommit(a, c == 1);
				return;
			}
			case ITEM:
				// a and b are the folder and index given to openItem.
				session.setSlotText(a, b, in.readUTF());
				session.openItemMenu();
				return;
			case REPLY:
				session.showMessage(s, GameCanvas.getText(832));
				return;
			case ATTACH:
				values[0] = in.readLong();
				values[1] = in.readLong();
				// A contest's chain starts in the career (ScrollMenu ends a running one first).
				byte[] chain = readBytes(in);
				if (chain.length > 0) {
					app.player.loadChain(in.readUTF(), in.readUTF(), chain);
				}
				session.showMessage(s, GameCanvas.getText(782));
				return;
			case GUITARS: {
				n = in.readInt();
				int[] keys = new int[n];
				String[] names = new String[n];
				String[] texts = new String[n];
				String[] places = new String[n];
				String[] pictures = new String[n];
				for (int i = 0; i < n; i++) {
					keys[i] = in.readInt();
					names[i] = in.readUTF();
					texts[i] = in.readUTF();
					places[i] = in.readUTF();
					pictures[i] = in.readUTF();
				}
				session.guitarKeys = keys;
				session.guitarNames = names;
				session.guitarTexts = texts;
				session.guitarPlaces = places;
				session.guitarPictures = pictures;
				// Pictures are fetched one at a time later, and a null entry is one not fetched
				// yet.
				session.guitarPreviews = new byte[n][];
				session.currentIndex = 0;
				if (preview != null) {
					preview.releaseFrame();
					preview = null;
				}
				session.open(a, 0, true, false);
				if (n > 0) {
					// The first guitar's picture is fetched quietly.
					loadPreview(false, keys[0], pictures[0]);
				}
				return;
			}
			case SONGS: {
				n = in.readInt();
				int[] keys = new int[n];
				String[] names = new String[n];
				String[] places = new String[n];
				for (int i = 0; i < n; i++) {
					keys[i] = in.readInt();
					names[i] = in.readUTF();
					places[i] = in.readUTF();
				}
				session.songKeys = keys;
				session.songNames = names;
				session.songPlaces = places;
				session.currentIndex = 0;
				session.open(a, 0, true, false);
				return;
			}
			case PREVIEW: {
				byte[] image = readBytes(in);
				// The answer is matched by the guitar's key, since the list may have changed
				// meanwhile. An unknown key is dropped.
				int i = find(session.guitarKeys, a);
				if (i >= 0) {
					session.guitarPreviews[i] = image;
					if (i == session.currentIndex) {
						showPreview(image);
					}
				}
				return;
			}
			case MOVE_GUITAR: {
				String where = in.readUTF();
				String key = String.valueOf(a);
				if (where.equals("Handset")) {
					String name = in.readUTF();
					String about = in.readUTF();
					if (!session.addGuitar(key, name, about, readBytes(in))) {
						// The handset could not keep it: it goes back online.
						move(MOVE_GUITAR, false, a, "Online");
						session.showMessage(GameCanvas.getText(850), GameCanvas.getText(782));
						return;
					}
				} else {
					session.removeGuitar(key);
				}
				int i = find(session.guitarKeys, a);
				if (i >= 0) {
					session.guitarPlaces[i] = where;
				}
				return;
			}
			case MOVE_SONG: {
				String where = in.readUTF();
				String key = String.valueOf(a);
				if (where.equals("Handset")) {
					String title = in.readUTF();
					byte[] midi = readBytes(in);
					// After the title the answer holds two byte blocks: the chart, then one more
					// for addMidi.
					if (!session.addMidi(key, title, midi, readBytes(in))) {
						move(MOVE_SONG, false, a, "Online");
						session.showMessage(GameCanvas.getText(455), GameCanvas.getText(782));
						return;
					}
				} else {
					session.removeMidi(key);
				}
				int i = find(session.songKeys, a);
				if (i >= 0) {
					session.songPlaces[i] = where;
				}
				return;
			}
			case TRANSFER:
				values[0] = in.readLong();
				values[1] = in.readLong();
				session.open(10, 2, false, false);
				session.showMessage(s, GameCanvas.getText(807));
				return;
			case BOARD:
				playerRank = in.readInt();
				n = in.readInt();
				scores.removeAllElements();
				for (int i = 0; i < n; i++) {
					scores.addElement(new Object[] { in.readUTF(), new Long(in.readLong()) });
				}
				session.open(a, 0, true, false);
				return;
			case PROFILE:
				values[0] = in.readLong();
				values[1] = in.readLong();
				if (avatar != null) {
					avatar.releaseFrame();
				}
				avatar = Sprite.createFromBytes(decode(readBytes(in)), 32);
				session.open(a, 0, true, false);
				return;
			default:
				return;
		}
	}

	// The form was accepted, or the server knows the player: the name is kept and the upload
	// screen follows.
	private void registered(String name)
	{
		user = name;
		// Kept for the next run; startRegistration reads it back.
		GameApp.writeRecord(NAME_RECORD, name.getBytes());
		session().setTitle(name);
		app.changeState(206);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		// A four-byte length, then that many bytes.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	private static int find(int[] keys, int key)
	{
		// A null list finds nothing.
		for (int i = 0; (keys != null) && (i < keys.length); i++) {
			if (keys[i] == key) {
				return i;
			}
		}
		return -1;
	}
}
