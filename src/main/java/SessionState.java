/*
 * Holds one player's session: the economy values, the clock and day count, debt, per-slot stats
 * and records, unlock flags, a ten-entry ranking list and a small interpreter for event scripts.
 * init builds a fresh game, and readState and writeState move every field through a stream in one
 * fixed order, with extra blocks only while GameCanvas.connected is set. advanceTurn is the
 * per-step driver. It evaluates chain and event conditions, starts or resumes scripts, and
 * produces hints and day rollovers. It then reports what to show through resultCode, which
 * getMessage turns into text. Scripts read and change state through getVar and runScript, and
 * evalMode chooses whether they use the eval* variables of chain evaluation or the ordinary event
 * variables.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SessionState {

	/**
	 * Owner used for shared session data (owned guitars and songs, song keys and names) and for
	 * handing values such as bonusHp, pendingCommand and the stat changes back to the interface.
	 */
	GameApp app;

	/**
	 * At most eight characters; init shortens longer names and writeState stores exactly eight
	 * character slots.
	 */
	private String  name;

	int		kind;

	/**
	 * funds is in whole units. rating, demand and price hold ten times their shown value, because
	 * formatTens divides by 10. The add methods clamp price to 10..10000 and rating and demand to
	 * 0..10000.
	 */
	int		funds, rating, demand, price;

	/**
	 * Daily values added up by tickRound and reset to zero on each seventh day after the weekly
	 * payout.
	 */
	private int			ratingSum, demandSum, priceSum;
	/**
	 * Lifetime totals. The add methods raise them only for positive deltas, while addDebt adds
	 * every amount to totalDebt.
	 */
	long	totalEarned, totalDebt, totalPrice, totalDemand, totalRating;

	/**
	 * bestScore starts at 101; rebalanceList only lowers it, and scripts may set it through id
	 * 123.
	 */
	int		debt = 0, debtDays = 0, weekCounter = 0, bestScore = 101;
	/**
	 * focusSlot -1 means nothing is focused. A linkTarget of 0 means undecided, -1 and -2 are the
	 * two miss results of applyOutcome, and a positive value is the number of closeItem calls
	 * before the link clears.
	 */
	int		focusSlot = -1, linkTarget, linkLevel;
	private int		linkCounter;
	boolean	linkMode = false;
	private int     baseMultiplier = 1;
	int		awards;

	/**
	 * Indexed by linkLevel - 1 in closeItem and stored as the payout percentage of a record, so
	 * linkLevel must be 1 to 5 by then.
	 */
	public static final int STEP_VALUES[] = { 5, 10, 20, 35, 50 };

	int		stage;
	/**
	 * multiplier is never set on its own; setTransportLevel derives it from transportLevel.
	 */
	int		transportLevel = 0, multiplier = 1;
	int		trackIndex, dayIndex, hours, minutes;
	/**
	 * Script variables reached through ids 130 to 149 in getVar and runScript.
	 */
	int		vars[];
	int		cursorSlot;
	public int	lastScore;
	/**
	 * These counters, like the gains below, are saved only while connected.
	 */
	long	levelsPlayed, uploadCount, sumTwo, maxResult, linkHits;
	private long	starTotal;
	/**
	 * Gains since the last loadChain, which resets them. Scripts read them through ids 125 to 128.
	 */
	private int		earnedGain, priceGain, demandGain, ratingGain;

	/**
	 * Flags that advanceTurn consumes: levelDone leads to result 2, and tickPending, showWeek,
	 * holdFlag and reviewFlag are also saved.
	 */
	boolean	levelDone = false, tickPending = false, showWeek = false;
	private boolean	weekEnded = false, actionPending = false;
	boolean	holdFlag = false, reviewFlag = false;
	boolean	triggerFlag = false;
	/**
	 * lastEvent is a code for the most recent action. Condition opcode 9 matches it against an id
	 * minus 209, and lastCount holds that action's amount.
	 */
	private int		lastEvent, choice;
	int		lastCount;
	private int		lastValue, lastArg, lastAux;
	/**
	 * Range used by script variable 115 outside evalMode; evalMin and evalMax play that role in
	 * evalMode.
	 */
	private int		rangeMin, rangeMax;
	int		pickedId;
	/**
	 * Values placed into texts by getFormattedText and readable by scripts as ids 117 and 118.
	 */
	private int		valueU, valueV;

	/**
	 * Index into GameApp.scriptData of the running multi-record event, or -1 when none is running.
	 */
	int		activeEvent;
	/**
	 * Records of the active event, split by toEventTable. Element 0 of each record is its type: 2
	 * runs at start, 3 runs after a choice, 4 holds conditions and 5 is the script the conditions
	 * lead to.
	 */
	private short	events[][];
	private int		eventCount;
	private boolean	showMessage, showChoice, endGame;
	private boolean	pendingChoice;
	private int		choiceEvent;
	/**
	 * While positive, pickNextEvent skips scripts whose header has a kind above 0. startEvent sets
	 * it to 1, ending an event sets it to a random value from balanceParams[2] and [3], and
	 * tickRound counts it down.
	 */
	private int		cooldown;
	private String	messageText;

	/**
	 * Set by text opcodes 190 and 195, saved only when not null, and cleared when an event ends.
	 */
	String	headline, subline;

	/**
	 * Interpreter state. script is the record being run, scriptPos is where runScript resumes
	 * after a message, and scriptOwner is the event or chain that opcode 10 ends, or -1 for none.
	 */
	private int		scriptOwner;
	private short	script[];
	private int		scriptPos;
	private boolean	scriptRunning;
	/**
	 * True while chain records are evaluated, so scripts use the eval* variables and a scale of 10
	 * instead of 100.
	 */
	private boolean	evalMode = true;

	/**
	 * slotSource maps each of the five slots either to its own index, for built-in stats, or to -1
	 * - i for owned song i. slotNames holds that song's key, baseStats keeps the built-in stats,
	 * and statsByName keeps the stats of each song key packed into three ints.
	 */
	int		slotSource[];
	private	String	slotNames[];
	private int		baseStats[][];
	private Hashtable	statsByName;
	/**
	 * loadStatus is 0 with no chains, 1 while loaded chains run and 2 once every chain is done.
	 * resetChains sets extraId to -1.
	 */
	int		loadStatus, extraId;
	String	titleText, hintText;

	/**
	 * Loaded chains in the same record layout as script data. A chainDone entry is 0 while the
	 * chain is pending and -1 once opcode 10 ends it.
	 */
	private int		chainCount;
	private short	chains[][];
	private int chainDone[];
	int		activeChain;
	private short	activeEvents[][];
	private int		activeEventCount;

	/**
	 * recalcStats fills these as fixed-point values with ten fractional bits; tickRound adds each
	 * weekly payout to bonusTotal.
	 */
	long  activeStages, activeStageCount, avgBest, avgValue, bonusTotal, avgTwo, avgStars;

	/**
	 * Bit i is set when flags[i] is 1, for the first 20 flags.
	 */
	long unlockMask;

	private int		evalMin, evalMax, evalPick, evalU, evalV;

	/**
	 * Columns per slot: 0 unlocked, 1 best stars, 2 set by applyLeftover, 3 set by applyHalfLoss,
	 * 4 sum of added values, 5 number of additions and 6 their rounded mean.
	 */
	int		stats[][];
	/**
	 * Columns per slot: 0 the slot or -1 when empty, 1 the day closed, 2 a level, 3 a capacity, 4
	 * the last weekly share and 5 a payout percentage.
	 */
	private int		slotRecords[][];

	/**
	 * Starts with -1 in every entry, and 1 means on. Entries 20 to 23 are written by setSlot and
	 * marked for owned guitars.
	 */
	public short	flags[];
	/**
	 * Up to four item types, packed at the front, with 0 for an empty place.
	 */
	private int		equipped[];
	/**
	 * One entry per script. pickNextEvent considers only zero entries, and since tickRound counts
	 * down only positive values, -1 keeps a script out for good.
	 */
	int		eventDelay[];
	/**
	 * Use counters per slot checked by tryUse and zeroed by clearTries.
	 */
	int		tries[];

	/**
	 * Ten list entries held as parallel arrays. A slot value of i + 1 keeps entry i through the
	 * next rebalanceList, and 0 marks it for replacement.
	 */
	String itemNames[] = new String[10];
	String itemDetails[] = new String[10];
	int itemSlots[] = new int[10];

	/**
	 * The gates and attribute codes are read in advanceTurn, where the column picked for the
	 * attribute also sets the sub-text id offset.
	 */
	private int hintTable[][] = {
		{ 1, 0x02e4, 10, 11, -12 },
		{ 0, 0x02e8, 10, 11, 12, 13 },
		{ 0, 0x02ed, -10, -11, -12, -13 },
		{ 3, 0x02f2, 10, 12, 13 },
		{ 3, 0x02f6, -10, -11, -12 },
		{ 2, 0x02fa, -11, 12, -13 },
		{ 0, 0x02fe, -10, 11, 13, -13 }
	};

	/**
	 * What advanceTurn found, for getMessage: 0 nothing, 1 new day, 2 level end, 3 message, 4
	 * choice, 5 hint, 6 end signal and 7 weekly notice.
	 */
	int resultCode;
	/**
	 * Set to 1 only when readState finishes without an IOException.
	 */
	int valid;
	/**
	 * bestScore at the last weekly rebalance, so message 7 can tell whether it changed.
	 */
	private int lastBest;
	/**
	 * hintStep 0 means no hint. 1, 2 and 3 pick which of the three hint texts getMessage returns.
	 */
	private int hintStep, hintTextId, hintSubTextId;
	private String hintMessage;

	/**
	 * Only stores the owner. The arrays stay null until init or readState runs.
	 */
	SessionState( GameApp owner )
	{
		this.app = owner;
	}

	/**
	 * The order of steps matters. stats and flags must exist before the connected block copies
	 * them, rebalanceList needs the item arrays and slotRecords, and setStage and recalcStats need
	 * stats.
	 */
	final void init( String playerName, int playerKind )
	{
		int nameLength = playerName.length();
		// Longer names keep seven characters plus the last one, so "Alexander" becomes "Alexandr".
		if ( nameLength <= 8 )
		{
			this.name = playerName;
		} else {
			this.name = playerName.substring( 0, 7 ) + playerName.charAt( nameLength - 1 );
		}
		this.kind = playerKind;
		this.cursorSlot = 0;
		this.funds = GameApp.balanceParams[0];
		// Times ten because rating is kept in tenths.
		this.rating = GameApp.balanceParams[1] * 10;
		this.price = 10;
		this.demand = 10;
		this.stage = 0;
		this.totalPrice = this.price;
		this.totalDemand = this.demand;
		this.totalRating = this.rating;
		this.awards = -1;
		this.vars = new int[ 20 ];
		this.stats = new int[ 5 ][ 7 ];
		// Slot 0 starts unlocked, and setStage unlocks the others.
		this.stats[ 0 ][ 0 ] = 1;
		this.slotRecords = new int[ 5 ][ 6 ];
		for ( int i = 0; i < 5; i++ )
		{
			// -1 in column 0 marks an empty record, which rebalanceList and tickRound skip.
			this.slotRecords[ i ][ 0 ] = -1;
		}
		this.flags = new short[ 24 ];
		for ( int i = 0; i < 24; i++ )
		{
			this.flags[ i ] = -1;
		}
		// The initial flags overwrite the front of the -1 fill. Entries past their length stay -1,
		// and more than 24 initial flags would make arraycopy throw.
		System.arraycopy( GameApp.initialFlags, 0, this.flags, 0, GameApp.initialFlags.length );
		this.equipped = new int[ 4 ];
		if ( GameCanvas.connected )
		{
			// Every slot starts on its built-in stats, and baseStats receives a copy to return to
			// later.
			this.slotSource = new int[ 5 ];
			this.slotNames = new String[ 5 ];
			this.baseStats = new int[ 5 ][ 7 ];
			this.statsByName = new Hashtable( 50 );
			for ( int i = 0; i < 5; i++ )
			{
				this.slotSource[ i ] = i;
				System.arraycopy( this.stats[ i ], 0, this.baseStats[ i ], 0, 7 );
			}
			for ( int i = 0; i < 4; i++ )
			{
				// Flags 20 to 23 turn on for owned guitars 0 to 3.
				if ( this.app.session.hasGuitar[ i ] )
				{
					this.flags[ i + 20 ] = 1;
				}
			}
			resetChains();
		}
		// One delay per script, all zero, so every script is eligible from the first turn.
		this.eventDelay = new int[ GameApp.scriptCount ];
		this.tries = new int[ 16 ];
		// The clock starts at 02:30 on day 0.
		this.hours = 2;
		this.dayIndex = 0;
		this.minutes = 30;
		this.activeEvent = -1;
		this.cooldown = 0;
		this.trackIndex = 0;
		this.linkTarget = 0;
		this.linkLevel = 0;
		this.linkCounter = 0;
		this.focusSlot = -1;
		this.debt = 0;
		this.debtDays = 0;
		this.weekCounter = 0;
		this.bestScore = 101;
		for ( int i = 0; i < 10; i++ )
		{
			// A coin from randomRange picks one of the two name and detail forms, and the same
			// flag drives both so each entry's name and detail match.
			boolean isKind = GameApp.randomRange( 0, 2 ) == 0;
			this.itemNames[ i ] = randomName( isKind );
			this.itemDetails[ i ] = randomDetail( isKind );
			this.itemSlots[ i ] = 0;
		}
		// Applies the ranking rules and shuffle to the random entries just made.
		rebalanceList();
		setStage( this.stage );
		if ( GameCanvas.connected )
		{
			recalcStats();
		}
	}

	/**
	 * Reads fields in exactly the order writeState writes them, including the blocks that exist
	 * only when connected. An IOException stops reading and leaves the fields read so far in
	 * place, with valid still 0.
	 */
	final void readState( DataInputStream in )
	{
		try
		{
			// The name is stored as a length plus exactly eight characters, and only the first
			// nameLength are kept.
			int nameLength = in.readInt();
			char nameChars[] = new char[ nameLength ];
			for ( int i = 0; i < 8; i++ )
			{
				char c = in.readChar();
				if ( i < nameLength )
				{
					nameChars[ i ] = c;
				}
			}
			this.name = new String( nameChars );
			this.kind = in.readByte();
			this.funds = in.readInt();
			this.rating = in.readInt();
			this.demand = in.readInt();
			this.price = in.readInt();
			this.ratingSum = in.readInt();
			this.demandSum = in.readInt();
			this.priceSum = in.readInt();
			this.totalEarned = in.readLong();
			this.totalDebt = in.readLong();
			this.totalPrice = in.readLong();
			this.totalDemand = in.readLong();
			this.totalRating = in.readLong();
			this.stage = in.readByte();
			this.transportLevel = in.readByte();
			// Called again so that multiplier, which is not saved, is recomputed from the level.
			setTransportLevel( this.transportLevel );
			this.debt = in.readInt();
			this.debtDays = in.readByte();
			this.weekCounter = in.readInt();
			this.bestScore = in.readInt();
			this.awards = in.readInt();
			this.focusSlot = in.readInt();
			this.linkMode = in.readBoolean();
			this.linkTarget = in.readByte();
			this.linkLevel = in.readByte();
			this.linkCounter = in.readByte();
			if ( GameCanvas.connected )
			{
				this.levelsPlayed = in.readLong();
				this.uploadCount = in.readLong();
				this.sumTwo = in.readLong();
				this.starTotal = in.readLong();
				this.maxResult = in.readLong();
				this.linkHits = in.readLong();
				this.earnedGain = in.readInt();
				this.priceGain = in.readInt();
				this.demandGain = in.readInt();
				this.ratingGain = in.readInt();
			}
			this.trackIndex = in.readInt();
			this.dayIndex = in.readShort();
			this.hours = in.readByte();
			this.minutes = in.readByte();
			this.cursorSlot = in.readByte();
			this.levelDone = in.readBoolean();
			this.tickPending = in.readBoolean();
			this.showWeek = in.readBoolean();
			this.weekEnded = in.readBoolean();
			this.actionPending = in.readBoolean();
			this.holdFlag = in.readBoolean();
			this.reviewFlag = in.readBoolean();
			this.triggerFlag = in.readBoolean();
			this.lastEvent = in.readInt();
			this.lastCount = in.readInt();
			this.lastValue = in.readInt();
			this.lastArg = in.readInt();
			this.lastAux = in.readInt();
			this.rangeMin = in.readInt();
			this.rangeMax = in.readInt();
			this.pickedId = in.readInt();
			this.valueU = in.readInt();
			this.valueV = in.readInt();
			this.vars = new int[ 20 ];
			for ( int i = 0; i < 20; i++ )
			{
				this.vars[ i ] = in.readInt();
			}
			this.tries = new int[ 16 ];
			for ( int i = 0; i < 16; i++ )
			{
				this.tries[ i ] = in.readInt();
			}
			// When connected the stream holds baseStats, and readBorrowedSlots rebuilds stats from
			// it below. Otherwise it holds stats directly.
			if ( GameCanvas.connected )
			{
				this.baseStats = new int[ 5 ][ 7 ];
				for ( int i = 0; i < 5; i++ )
				{
					for ( int j = 0; j < 7; j++ )
					{
						this.baseStats[ i ][ j ] = in.readInt();
					}
				}
			} else {
				this.stats = new int[ 5 ][ 7 ];
				for ( int i = 0; i < 5; i++ )
				{
					for ( int j = 0; j < 7; j++ )
					{
						this.stats[ i ][ j ] = in.readInt();
					}
				}
			}
			this.slotRecords = new int[ 5 ][ 6 ];
			for ( int i = 0; i < 5; i++ )
			{
				for ( int j = 0; j < 6; j++ )
				{
					this.slotRecords[ i ][ j ] = in.readInt();
				}
			}
			// These arrays carry their own length, so their size comes from the stream rather than
			// from the fresh-game sizes in init.
			int flagCount = in.readInt();
			this.flags = new short[ flagCount ];
			for ( int i = 0; i < flagCount; i++ )
			{
				this.flags[ i ] = in.readShort();
			}
			int equipCount = in.readInt();
			this.equipped = new int[ equipCount ];
			for ( int i = 0; i < equipCount; i++ )
			{
				this.equipped[ i ] = in.readInt();
			}
			int trackCount = in.readInt();
			this.eventDelay = new int[ trackCount ];
			for ( int i = 0; i < trackCount; i++ )
			{
				this.eventDelay[ i ] = in.readInt();
			}
			this.activeEvent = in.readInt();
			this.cooldown = in.readInt();
			// Each optional string is preceded by a presence flag written by writeState.
			if ( in.readBoolean() )
			{
				this.subline = in.readUTF();
			}
			if ( in.readBoolean() )
			{
				this.headline = in.readUTF();
			}
			if ( GameCanvas.connected )
			{
				this.loadStatus = in.readShort();
				this.extraId = in.readInt();
				// Chain data exists only when loadStatus is above 0; otherwise no chain is active.
				if ( this.loadStatus > 0 )
				{
					this.chainCount = in.readShort();
					this.chains = new short[ this.chainCount ][];
					this.chainDone = new int[ this.chainCount ];
					for ( int i = 0; i < this.chainCount; i++ )
					{
						// done is read before the length, in the order writeState writes them.
						int done = in.readShort();
						int len = in.readShort();
						this.chains[ i ] = new short[ len ];
						for ( int j = 0; j < len; j++ )
						{
							this.chains[ i ][ j ] = in.readShort();
						}
						this.chainDone[ i ] = done;
					}
					this.titleText = in.readUTF();
					this.hintText = in.readUTF();
					this.activeChain = in.readInt();
					this.evalMin = in.readInt();
					this.evalMax = in.readInt();
					this.evalPick = in.readInt();
					this.evalU = in.readInt();
					this.evalV = in.readInt();
				} else {
					this.activeChain = -1;
				}
				// Must follow the baseStats read, since built-in slots copy their stats from
				// there.
				readBorrowedSlots( in );
			}
			for ( int i = 0; i < 10; i++ )
			{
				this.itemSlots[ i ] = in.readInt();
				this.itemNames[ i ] = in.readUTF();
				this.itemDetails[ i ] = in.readUTF();
			}
			// The averages and unlockMask are not saved, so they are recomputed from what was
			// read.
			if ( GameCanvas.connected )
			{
				recalcStats();
			}
			// Reached only when every read succeeded.
			this.valid = 1;
		} catch ( IOException e )
		{
		}
	}

	final void writeState( DataOutputStream out )
	{
		try
		{
			// Unused places stay zero, so a short name still fills eight character slots.
			char nameChars[] = new char[ 8 ];
			int nameLength = Math.min( this.name.length(), 8 );
			this.name.getChars( 0, nameLength, nameChars, 0 );
			out.writeInt( nameLength );
			for ( int i = 0; i < 8; i++ )
			{
				out.writeChar( nameChars[ i ] );
			}
			out.writeByte( this.kind );
			out.writeInt( this.funds );
			out.writeInt( this.rating );
			out.writeInt( this.demand );
			out.writeInt( this.price );
			out.writeInt( this.ratingSum );
			out.writeInt( this.demandSum );
			out.writeInt( this.priceSum );
			out.writeLong( this.totalEarned );
			out.writeLong( this.totalDebt );
			out.writeLong( this.totalPrice );
			out.writeLong( this.totalDemand );
			out.writeLong( this.totalRating );
			out.writeByte( this.stage );
			out.writeByte( this.transportLevel );
			out.writeInt( this.debt );
			out.writeByte( this.debtDays );
			out.writeInt( this.weekCounter );
			out.writeInt( this.bestScore );
			out.writeInt( this.awards );
			out.writeInt( this.focusSlot );
			out.writeBoolean( this.linkMode );
			out.writeByte( this.linkTarget );
			out.writeByte( this.linkLevel );
			out.writeByte( this.linkCounter );
			if ( GameCanvas.connected )
			{
				out.writeLong( this.levelsPlayed );
				out.writeLong( this.uploadCount );
				out.writeLong( this.sumTwo );
				out.writeLong( this.starTotal );
				out.writeLong( this.maxResult );
				out.writeLong( this.linkHits );
				out.writeInt( this.earnedGain );
				out.writeInt( this.priceGain );
				out.writeInt( this.demandGain );
				out.writeInt( this.ratingGain );
			}
			out.writeInt( this.trackIndex );
			out.writeShort( this.dayIndex );
			out.writeByte( this.hours );
			out.writeByte( this.minutes );
			out.writeByte( this.cursorSlot );
			out.writeBoolean( this.levelDone );
			out.writeBoolean( this.tickPending );
			out.writeBoolean( this.showWeek );
			out.writeBoolean( this.weekEnded );
			out.writeBoolean( this.actionPending );
			out.writeBoolean( this.holdFlag );
			out.writeBoolean( this.reviewFlag );
			out.writeBoolean( this.triggerFlag );
			out.writeInt( this.lastEvent );
			out.writeInt( this.lastCount );
			out.writeInt( this.lastValue );
			out.writeInt( this.lastArg );
			out.writeInt( this.lastAux );
			out.writeInt( this.rangeMin );
			out.writeInt( this.rangeMax );
			out.writeInt( this.pickedId );
			out.writeInt( this.valueU );
			out.writeInt( this.valueV );
			for ( int i = 0; i < 20; i++ )
			{
				out.writeInt( this.vars[ i ] );
			}
			for ( int i = 0; i < 16; i++ )
			{
				out.writeInt( this.tries[ i ] );
			}
			if ( GameCanvas.connected )
			{
				// storeStats first saves song stats into statsByName and built-in stats into
				// baseStats. Each slot then writes its current unlock column and baseStats columns
				// 1 to 6, so song stats travel only in the name table.
				storeStats();
				for ( int i = 0; i < 5; i++ )
				{
					out.writeInt( this.stats[ i ][ 0 ] );
					for ( int j = 1; j < 7; j++ )
					{
						out.writeInt( this.baseStats[ i ][ j ] );
					}
				}
			} else {
				for ( int i = 0; i < 5; i++ )
				{
					for ( int j = 0; j < 7; j++ )
					{
						out.writeInt( this.stats[ i ][ j ] );
					}
				}
			}
			for ( int i = 0; i < 5; i++ )
			{
				for ( int j = 0; j < 6; j++ )
				{
					out.writeInt( this.slotRecords[ i ][ j ] );
				}
			}
			int flagCount = this.flags.length;
			out.writeInt( flagCount );
			for ( int i = 0; i < flagCount; i++ )
			{
				out.writeShort( this.flags[ i ] );
			}
			int equipCount = this.equipped.length;
			out.writeInt( equipCount );
			for ( int i = 0; i < equipCount; i++ )
			{
				out.writeInt( this.equipped[ i ] );
			}
			int trackCount = this.eventDelay.length;
			out.writeInt( trackCount );
			for ( int i = 0; i < trackCount; i++ )
			{
				out.writeInt( this.eventDelay[ i ] );
			}
			out.writeInt( this.activeEvent );
			out.writeInt( this.cooldown );
			if ( this.subline != null )
			{
				out.writeBoolean( true );
				out.writeUTF( this.subline );
			} else {
				out.writeBoolean( false );
			}
			if ( this.headline != null )
			{
				out.writeBoolean( true );
				out.writeUTF( this.headline );
			} else {
				out.writeBoolean( false );
			}
			if ( GameCanvas.connected )
			{
				out.writeShort( this.loadStatus );
				out.writeInt( this.extraId );
				if ( this.loadStatus > 0 )
				{
					out.writeShort( this.chainCount );
					for ( int i = 0; i < this.chainCount; i++ )
					{
						out.writeShort( this.chainDone[ i ] );
						int len = this.chains[ i ].length;
						out.writeShort( len );
						for ( int j = 0; j < len; j++ )
						{
							out.writeShort( this.chains[ i ][ j ] );
						}
					}
					out.writeUTF( this.titleText );
					out.writeUTF( this.hintText );
					out.writeInt( this.activeChain );
					out.writeInt( this.evalMin );
					out.writeInt( this.evalMax );
					out.writeInt( this.evalPick );
					out.writeInt( this.evalU );
					out.writeInt( this.evalV );
				}
				// Mirrors readBorrowedSlots: each source byte, with a name if it is negative, then the
				// name table with three ints per key.
				for ( int i = 0; i < 5; i++ )
				{
					out.writeByte( this.slotSource[ i ] );
					if ( this.slotSource[ i ] < 0 )
					{
						out.writeUTF( this.slotNames[ i ] );
					}
				}
				// The key order of the Hashtable does not matter, because readBorrowedSlots
				// rebuilds the map by key.
				out.writeInt( this.statsByName.size() );
				Enumeration keys = this.statsByName.keys();
				while ( keys.hasMoreElements() )
				{
					String key = (String)keys.nextElement();
					int vals[] = (int[])this.statsByName.get( key );
					out.writeUTF( key );
					for ( int i = 0; i < 3; i++ )
					{
						out.writeInt( vals[ i ] );
					}
				}
			}
			for ( int i = 0; i < 10; i++ )
			{
				out.writeInt( this.itemSlots[ i ] );
				out.writeUTF( this.itemNames[ i ] );
				out.writeUTF( this.itemDetails[ i ] );
			}
			// storeStats may have moved slots back to built-in stats or reloaded them, so the
			// averages are recomputed.
			if ( GameCanvas.connected )
			{
				recalcStats();
			}
		} catch ( IOException e )
		{
		}
	}

	final int getPriceTier()
	{
		// For example, a price of 250 gives tier 2, and 50 gives 1 because of the floor.
		int tier = this.price / 100;
		if ( tier < 1 )
		{
			tier = 1;
		}
		return tier;
	}

	final int getPriceTens()
	{
		return this.price / 10;
	}

	final String getPriceText()
	{
		return formatTens( this.price );
	}

	final int getRatingTier()
	{
		// Unlike getPriceTier this has no floor, so ratings below 100 give 0.
		return this.rating / 100;
	}

	final int getRatingTens()
	{
		return this.rating / 10;
	}

	final String getRatingText()
	{
		return formatTens( this.rating );
	}

	final int getDemandTier()
	{
		return this.demand / 100;
	}

	final int getDemandTens()
	{
		return this.demand / 10;
	}

	final String getDemandText()
	{
		return formatTens( this.demand );
	}

	static String formatTens( int value )
	{
		// Shows a tenths value in whole units: 455 becomes "45".
		return new StringBuffer().append( "" ).append( value / 10 ).toString();
	}

	final String getClockText()
	{
		return new StringBuffer().append( padNumber( this.hours, 2 ) ).append( ":" ).append( padNumber( this.minutes, 2 ) ).toString();
	}

	static String padNumber( int value, int width )
	{
		// Four zeros go in front and the last width characters are kept, so (7, 2) gives "07" and
		// (123, 2) gives "23".
		String digits = new StringBuffer().append( "0000" ).append( value ).toString();
		int start = digits.length();
		return digits.substring( start - width, start );
	}

	final int getSelectedSlot()
	{
		// Link mode hides the focused slot.
		if ( this.linkMode )
		{
			return -1;
		}
		return this.focusSlot;
	}

	final String getItemName( int slot )
	{
		// The parameter is replaced by the slot's source. A negative source such as -3 names owned
		// song 2, and any other source picks a text entry offset by 130.
		if ( GameCanvas.connected && ( slot = this.slotSource[ slot ] ) < 0 )
		{
			return this.app.session.slotSongNames[ -1 - slot ];
		}
		return GameCanvas.getText( slot + 130 );
	}

	final boolean isEquipped( int slot )
	{
		// Type 0 always counts as equipped.
		if ( slot == 0 )
		{
			return true;
		}
		for ( int i = 0; i < 4; i++ )
		{
			if ( this.equipped[ i ] == slot )
			{
				return true;
			}
		}
		return false;
	}

	private void addPrice( int delta )
	{
		// Only positive deltas go into the totals, counted before clamping, so a rise capped at
		// 10000 still adds its full amount. The add methods below follow the same pattern.
		this.price += delta;
		if ( delta > 0 )
		{
			this.totalPrice += delta;
			this.priceGain += delta;
		}
		if ( this.price > 10000 )
		{
			this.price = 10000;
		}
		if ( this.price < 10 )
		{
			this.price = 10;
		}
	}

	private void addRating( int delta )
	{
		this.rating += delta;
		if ( delta > 0 )
		{
			this.totalRating += delta;
			this.ratingGain += delta;
		}
		if ( this.rating > 10000 )
		{
			this.rating = 10000;
		}
		if ( this.rating < 0 )
		{
			this.rating = 0;
		}
	}

	private void addDemand( int delta )
	{
		this.demand += delta;
		if ( delta > 0 )
		{
			this.totalDemand += delta;
			this.demandGain += delta;
		}
		if ( this.demand > 10000 )
		{
			this.demand = 10000;
		}
		if ( this.demand < 0 )
		{
			this.demand = 0;
		}
	}

	final void addFunds( int delta )
	{
		// funds has no clamp and can go below zero.
		this.funds += delta;
		if ( delta > 0 )
		{
			this.totalEarned += delta;
			this.earnedGain += delta;
		}
	}

	private String randomName( boolean useKind )
	{
		if ( useKind )
		{
			// useKind picks from a run of ten text entries. Otherwise a category text is followed
			// by " #" and a number.
			return GameCanvas.getText( GameApp.randomRange( 0, 10 ) + 0x165 );
		}
		int category = GameApp.randomRange( 0, 6 );
		int id = GameApp.randomRange( 0, 15 );
		return new StringBuffer().append( GameCanvas.getText( category + 0x16f ) ).append( " #" ).append( id + 1 ).toString();
	}

	private String randomDetail( boolean useKind )
	{
		if ( useKind )
		{
			int randomForm = GameApp.randomRange( 0, 10 );
			int headWord = GameApp.randomRange( 0, 6 );
			int middleWord = GameApp.randomRange( 0, 6 );
			// flavour above 1 builds a three-word form. 0 and 1 join the head word and middle word
			// with one of two linking texts.
			int flavour = randomForm;
			// these languages always use the long form
			if ( GameCanvas.languageCodes[ GameCanvas.langIndex ].compareTo( "fr-FR" ) == 0
					|| GameCanvas.languageCodes[ GameCanvas.langIndex ].compareTo( "de-DE" ) == 0
					|| GameCanvas.languageCodes[ GameCanvas.langIndex ].compareTo( "it-IT" ) == 0 )
			{
				flavour = 2;
			}
			StringBuffer sb = new StringBuffer( GameCanvas.getText( headWord + 0x145 ) );
			if ( flavour > 1 )
			{
				sb.append( ' ' );
				sb.append( GameCanvas.getText( middleWord + 0x14b ) );
				sb.append( ' ' );
				sb.append( GameCanvas.getText( GameApp.randomRange( 0, 6 ) + 0x151 ) );
			} else {
				if ( flavour == 0 )
				{
					sb.append( GameCanvas.getText( 0x163 ) );
				} else {
					sb.append( GameCanvas.getText( 0x164 ) );
				}
				sb.append( GameCanvas.getText( middleWord + 0x14b ) );
			}
			return sb.toString();
		}
		// The other form is two words plus a number from 20 upward, left out for de-DE.
		int verb = GameApp.randomRange( 0, 6 );
		int noun = GameApp.randomRange( 0, 6 );
		int num = GameApp.randomRange( 0, 80 ) + 20;
		StringBuffer sb = new StringBuffer( GameCanvas.getText( verb + 0x157 ) );
		sb.append( ' ' );
		sb.append( GameCanvas.getText( noun + 0x15d ) );
		if ( GameCanvas.languageCodes[ GameCanvas.langIndex ].compareTo( "de-DE" ) != 0 )
		{
			sb.append( " #" );
			sb.append( num );
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the ten-entry ranking list. The player's existing entries are kept, and a random
	 * number of other entries survive. Each closed slot record gets a score, player entries
	 * scoring above 10 are dropped, and slots at 10 or below without an entry are queued. Tied
	 * ranks are then separated, empty entries are filled, the list is shuffled, and player entries
	 * move to the position given by their rank.
	 */
	private void rebalanceList()
	{
		int pinned = 0;
		int pinnedSlots[] = new int[ 5 ];
		int rank[] = new int[ 5 ];
		String mine = GameApp.PLAYER_NAMES[ this.kind ];
		int freeSlots;
		// Entries named for the player are kept. pinnedSlots maps each slot whose name matches the
		// entry's detail to the entry index plus one.
		for ( int i = 0; i < 10; i++ )
		{
			if ( this.itemNames[ i ].compareTo( mine ) == 0 )
			{
				this.itemSlots[ i ] = i + 1;
				pinned++;
				for ( int j = 0; j < 5; j++ )
				{
					if ( this.itemDetails[ i ].compareTo( getItemName( j ) ) == 0 )
					{
						pinnedSlots[ j ] = i + 1;
						break;
					}
				}
			} else {
				this.itemSlots[ i ] = 0;
			}
		}
		// How many other entries may survive: up to 5, or 10 minus the pinned count once more than
		// five are pinned.
		if ( pinned <= 5 )
		{
			freeSlots = 5;
		} else {
			freeSlots = 10 - pinned;
		}
		int howMany = GameApp.randomRange( 0, freeSlots );
		for ( int i = 0; i < howMany; i++ )
		{
			int attempts = 0;
			int item = GameApp.randomRange( 0, 10 );
			// Retries up to 20 times to find an entry that is not kept yet, and gives up quietly
			// after that.
			while ( this.itemSlots[ item ] != 0 )
			{
				attempts++;
				if ( attempts >= 20 )
				{
					item = -1;
					break;
				}
				item = GameApp.randomRange( 0, 10 );
			}
			if ( item >= 0 )
			{
				this.itemSlots[ item ] = item + 1;
			}
		}
		int freeList[] = new int[ 5 ];
		int freeCount = 0;
		for ( int i = 0; i < 5; i++ )
		{
			int record[];
			if ( ( record = this.slotRecords[ i ] )[ 0 ] != -1 )
			{
				// A lower score ranks better. With dayIndex 30 and a record closed on day 10, days
				// is 120. Price tier 2, demand 500 and rating 300 give 10, and columns 3 and 2
				// plus the mean give 6 + 4 + 2. The profit is 10 * 12 / 40 = 3, so the score is
				// 117, floored at 1.
				int days = 100 + this.dayIndex - record[ 1 ];
				int profitScore = ( getPriceTier() + ( this.demand / 100 ) + ( this.rating / 100 ) ) * ( record[ 3 ] + record[ 2 ] + this.stats[ i ][ 6 ] ) / 40;
				int score = days - profitScore;
				if ( score < 1 )
				{
					score = 1;
				}
				rank[ i ] = score;
				if ( score < this.bestScore )
				{
					this.bestScore = score;
				}
				// A score above 10 drops the slot's existing entry. A score of 10 or below with no
				// entry queues the slot for one of the emptied places.
				if ( score > 10 && pinnedSlots[ i ] > 0 )
				{
					this.itemSlots[ pinnedSlots[ i ] - 1 ] = 0;
				}
				if ( score <= 10 && pinnedSlots[ i ] == 0 )
				{
					freeList[ freeCount ] = i;
					freeCount++;
				}
			}
		}
		// Separates ties for ranks 1 to 9. Among slots sharing a rank, the one with the larger
		// last share, column 4, keeps it, and equal shares favour the later slot. The losers move
		// to the next rank and compete again there, while slots without a record keep rank 0 and
		// never match.
		for ( int tier = 1; tier < 10; tier++ )
		{
			int winner = -1;
			for ( int i = 0; i < 5; i++ )
			{
				if ( rank[ i ] == tier )
				{
					if ( winner == -1 )
					{
						winner = i;
					} else {
						if ( this.slotRecords[ winner ][ 4 ] > this.slotRecords[ i ][ 4 ] )
						{
							rank[ i ] = tier + 1;
						} else {
							rank[ winner ] = tier + 1;
							winner = i;
						}
					}
				}
			}
		}
		// Queued slots fill empty entries first, taken from the end of freeList. Any entry still
		// empty gets a random name and detail.
		for ( int i = 0; i < 10; i++ )
		{
			if ( this.itemSlots[ i ] == 0 )
			{
				if ( freeCount > 0 )
				{
					freeCount--;
					this.itemNames[ i ] = mine;
					this.itemDetails[ i ] = getItemName( freeList[ freeCount ] );
				} else {
					boolean isKind = GameApp.randomRange( 0, 2 ) == 0;
					this.itemNames[ i ] = randomName( isKind );
					this.itemDetails[ i ] = randomDetail( isKind );
				}
			}
		}
		// Swaps each place with a random place at or after it, so every entry can move.
		for ( int i = 0; i < 9; i++ )
		{
			int j = i + GameApp.randomRange( 0, 10 - i );
			int swapSlot;
			String swapDetail;
			String swapName;
			swapSlot = this.itemSlots[ j ];
			swapDetail = this.itemDetails[ j ];
			swapName = this.itemNames[ j ];
			this.itemSlots[ j ] = this.itemSlots[ i ];
			this.itemDetails[ j ] = this.itemDetails[ i ];
			this.itemNames[ j ] = this.itemNames[ i ];
			this.itemSlots[ i ] = swapSlot;
			this.itemDetails[ i ] = swapDetail;
			this.itemNames[ i ] = swapName;
		}
		// move the player's own entries to the position given by their rank
		for ( int i = 0; i < 10; i++ )
		{
			if ( this.itemNames[ i ].compareTo( mine ) == 0 )
			{
				String detail = this.itemDetails[ i ];
				for ( int j = 0; j < 5; j++ )
				{
					if ( detail.compareTo( getItemName( j ) ) == 0 && rank[ j ] != i + 1 )
					{
						// This works out to rank[j] - 1, the place matching the rank. i-- then
						// re-checks whatever entry was swapped into place i.
						int swapInto = i + rank[ j ] - 1 - i;
						int swapSlot = this.itemSlots[ swapInto ];
						String swapDetail = this.itemDetails[ swapInto ];
						String swapName = this.itemNames[ swapInto ];
						this.itemSlots[ swapInto ] = this.itemSlots[ i ];
						this.itemDetails[ swapInto ] = this.itemDetails[ i ];
						this.itemNames[ swapInto ] = this.itemNames[ i ];
						this.itemSlots[ i ] = swapSlot;
						this.itemDetails[ i ] = swapDetail;
						this.itemNames[ i ] = swapName;
						i--;
						break;
					}
				}
			}
		}
	}

	final void setCursorSlot( int slot )
	{
		this.cursorSlot = slot;
	}

	/**
	 * Removing an item shifts the later ones left so the array stays packed, and refunds half the
	 * price in nodeTable[type][3], so 300 gives back 150. Adding uses the first empty place at
	 * full price. With all four places taken nothing changes and nothing is charged.
	 */
	final void toggleEquipped( int itemType )
	{
		this.lastEvent = 0x0e;
		if ( isEquipped( itemType ) )
		{
			for ( int i = 0; i < 4; i++ )
			{
				if ( this.equipped[ i ] == itemType )
				{
					if ( i == this.equipped.length - 1 )
					{
						this.equipped[ i ] = 0;
					} else {
						System.arraycopy( this.equipped, i + 1, this.equipped, i + 1 - 1, 4 - i - 1 );
						this.equipped[ 3 ] = 0;
					}
					addFunds( GameApp.nodeTable[ itemType ][ 3 ] >> 1 );
					return;
				}
			}
		} else {
			for ( int i = 0; i < 4; i++ )
			{
				if ( this.equipped[ i ] == 0 )
				{
					this.equipped[ i ] = itemType;
					addFunds( -GameApp.nodeTable[ itemType ][ 3 ] );
					return;
				}
			}
		}
	}

	final void payDebt()
	{
		// Pays the whole debt at once, so funds can go negative.
		addFunds( -this.debt );
		this.debt = 0;
		this.debtDays = 0;
		this.lastEvent = 0x10;
	}

	/**
	 * Once 10000 is reached the amount is rounded down to whole thousands, so 12345 becomes 12000.
	 * totalDebt still adds the full amount.
	 */
	final void addDebt( int amount )
	{
		this.debt += amount;
		this.totalDebt += amount;
		// The day count starts at 1 when debt first appears, and prepareTick raises it afterwards.
		if ( this.debt > 0 && this.debtDays == 0 )
		{
			this.debtDays = 1;
		}
		if ( this.debt >= 10000 )
		{
			this.debt = this.debt / 1000 * 1000;
		}
	}

	/**
	 * Levels outside 0..3 leave both transportLevel and multiplier unchanged. The multipliers are 1,
	 * 4, 6 and 12.
	 */
	private void setTransportLevel( int level )
	{
		if ( level >= 0 && level < 4 )
		{
			this.transportLevel = level;
			if ( this.transportLevel == 0 )
			{
				this.multiplier = 1;
				return;
			}
			if ( this.transportLevel == 1 )
			{
				this.multiplier = 4;
				return;
			}
			if ( this.transportLevel == 2 )
			{
				this.multiplier = 6;
				return;
			}
			if ( this.transportLevel == 3 )
			{
				this.multiplier = 12;
				return;
			}
		}
	}

	final void setLastEvent( int code )
	{
		this.lastEvent = code;
	}

	final void setChoice( int value )
	{
		this.choice = value;
	}

	final void applyPenalty( int stat, int penalty )
	{
		// Demand rises by stat. Funds fall by penalty times balanceParams[13] times the price
		// tier, divided by 100 and rounded up: 5 * 20 * 3 = 300 costs 3, and 301 costs 4.
		this.lastEvent = 3;
		this.lastCount = stat;
		this.lastArg = penalty;
		addDemand( stat );
		int priceTier;
		if ( ( priceTier = getPriceTier() ) < 1 )
		{
			priceTier = 1;
		}
		int scaled = penalty * GameApp.balanceParams[ 13 ] * priceTier;
		addFunds( -( ( scaled + 99 ) / 100 ) );
	}

	final void applyReward( int percent, int amount )
	{
		this.lastEvent = 2;
		this.lastCount = percent;
		addFunds( amount );
		// Adds the percent in tenths to the rating, so 5 adds 50.
		addRating( percent * 100 / 10 );
		// Each picked slot gets a fifth of the percent, so 75 adds 3.
		addToStats( percent / 20 );
	}

	/**
	 * Ends the level, setting the clock to 04:30. In link mode with no target set, it decides the
	 * link from the unit capacities, where a capacity is nodeTable[..][3] - 6.
	 */
	final void applyOutcome( int pay, int percent, int stars, int priceMod )
	{
		this.lastEvent = 4;
		this.lastCount = percent;
		this.lastValue = stars;
		addFunds( pay );
		addPrice( priceMod );
		this.levelDone = true;
		this.hours = 4;
		this.minutes = 30;
		this.actionPending = true;
		// Awards grow only once enabled (0 or more), and only on a five-star result, by the
		// current unit's capacity, which is nodeTable[..][3] - 6.
		if ( this.awards >= 0 && stars == 5 )
		{
			this.awards += GameApp.nodeTable[ this.trackIndex ][ 3 ] - 7 + 1;
		}
		this.levelsPlayed++;
		this.starTotal += stars;
		if ( pay > this.maxResult )
		{
			this.maxResult = pay;
		}
		addToStats( stars );
		if ( this.linkMode )
		{
			if ( this.linkTarget != 0 )
			{
				return;
			}
			int curCap = GameApp.nodeTable[ this.trackIndex ][ 3 ] - 7 + 1;
			int tgtCap = GameApp.nodeTable[ this.focusSlot ][ 3 ] - 7 + 1;
			// A hit needs the current capacity plus the stars to reach twice the target capacity.
			// For example, caps of 8 and 4 with 1 star give 9 >= 8, a target of 6, which is clamped
			// to 4, and a level of 2.
			if ( curCap + stars >= tgtCap << 1 )
			{
				this.linkHits++;
				this.linkTarget = curCap + tgtCap >> 1;
				this.linkLevel = stars + tgtCap >> 1;
				this.linkCounter = 0;
				if ( this.linkTarget > tgtCap )
				{
					this.linkTarget = tgtCap;
				}
				if ( this.linkLevel > tgtCap )
				{
					this.linkLevel = tgtCap;
				}
			} else if ( curCap >= tgtCap ) {
				// -2 means the current capacity already meets the target but the stars fell short.
				// -1 means it is lower.
				this.linkTarget = -2;
			} else {
				this.linkTarget = -1;
			}
		}
	}

	/**
	 * For each slot chosen in GameApp.choice, adds to the sum and count and stores the rounded
	 * mean (sum + count / 2) / count. A sum of 7 over 2 gives 4.
	 */
	private void addToStats( int value )
	{
		int count = GameApp.pickCount;
		for ( int i = 0; i < count; i++ )
		{
			int slot = GameApp.choice[ i ];
			this.stats[ slot ][ 4 ] += value;
			this.stats[ slot ][ 5 ]++;
			this.stats[ slot ][ 6 ] = ( this.stats[ slot ][ 4 ] + ( this.stats[ slot ][ 5 ] >> 1 ) ) / this.stats[ slot ][ 5 ];
		}
	}

	final void setLastScore( int value )
	{
		this.lastScore = value;
	}

	final void recordBest( int stars, int slot )
	{
		this.lastEvent = 1;
		this.lastCount = stars;
		this.lastValue = stars;
		// Keeps the highest star count for the slot.
		if ( stars > this.stats[ slot ][ 1 ] )
		{
			this.stats[ slot ][ 1 ] = stars;
		}
	}

	final void applySpecial( int mode, int percent )
	{
		// Other modes only record the percent, without setting lastEvent.
		this.lastCount = percent;
		switch ( mode )
		{
		  case 3:
		  case 4:
			this.lastEvent = 5;
			// Applies only when mode is 3 or 4. Demand rises by percent times 20 and rating falls
			// by half that amount.
			int demandRise = percent * 100 / 5;
			addDemand( demandRise );
			addRating( -demandRise / 2 );
		}
	}

	final void applyLeftover( int stage, int points )
	{
		// Costs 1000 per point above 6 and stores the smaller of those points and the slot's best.
		// With points 9 and best 5 that is 3000 and 3.
		points -= 6;
		addFunds( points * -1000 );
		int bonus;
		if ( ( bonus = this.stats[ stage ][ 1 ] ) > points )
		{
			bonus = points;
		}
		this.stats[ stage ][ 2 ] = bonus;
		this.lastEvent = 7;
		this.lastCount = bonus;
	}

	final void applyHalfLoss( int stage, int points )
	{
		// Costs 2000 per point above 6 and stores the mean of the best and those points. With best
		// 5 and points 9 that is (5 + 3) / 2 = 4.
		points -= 6;
		addFunds( points * -2000 );
		int penalty;
		penalty = ( this.stats[ stage ][ 1 ] + points ) / 2;
		this.stats[ stage ][ 3 ] = penalty;
		this.lastEvent = 8;
		this.lastCount = penalty;
	}

	/**
	 * Closes the first chosen slot into a record. Column 3 of its stats moves into the record and
	 * is then cleared, and the capacity comes from the focused node. The share starts at 0, and
	 * the payout percentage comes from linkLevel. The link clears once linkCounter reaches
	 * linkTarget.
	 */
	final void closeItem()
	{
		this.lastEvent = 6;
		this.lastCount = 7;
		int slot = GameApp.choice[ 0 ];
		this.slotRecords[ slot ][ 0 ] = slot;
		this.slotRecords[ slot ][ 1 ] = this.dayIndex;
		this.slotRecords[ slot ][ 2 ] = this.stats[ slot ][ 3 ];
		int capacity = GameApp.nodeTable[ this.focusSlot ][ 3 ];
		capacity -= 6;
		this.slotRecords[ slot ][ 3 ] = capacity;
		this.slotRecords[ slot ][ 4 ] = 0;
		this.slotRecords[ slot ][ 5 ] = STEP_VALUES[ this.linkLevel - 1 ];
		this.stats[ slot ][ 3 ] = 0;
		this.linkCounter++;
		if ( this.linkCounter == this.linkTarget )
		{
			this.linkTarget = 0;
			this.linkLevel = 0;
			this.linkCounter = 0;
			this.focusSlot = -1;
		}
	}

	/**
	 * Stage 0 locks slots 1 to 4 and resets transport. Stages 1 to 4 unlock their own slot without
	 * locking others, and any other value is only stored.
	 */
	final void setStage( int stage )
	{
		this.stage = stage;
		if ( this.stage == 0 )
		{
			setTransportLevel( 0 );
			this.stats[ 1 ][ 0 ] = 0;
			this.stats[ 2 ][ 0 ] = 0;
			this.stats[ 3 ][ 0 ] = 0;
			this.stats[ 4 ][ 0 ] = 0;
			return;
		}
		if ( this.stage == 1 )
		{
			this.stats[ 1 ][ 0 ] = 1;
			return;
		}
		if ( this.stage == 2 )
		{
			this.stats[ 2 ][ 0 ] = 1;
			return;
		}
		if ( this.stage == 3 )
		{
			this.stats[ 3 ][ 0 ] = 1;
			return;
		}
		if ( this.stage == 4 )
		{
			this.stats[ 4 ][ 0 ] = 1;
			return;
		}
	}

	/**
	 * Reads what writeState's connected tail wrote. Built-in slots copy their stats from
	 * baseStats, while song slots keep their unlock column and load the rest from the name table.
	 */
	private void readBorrowedSlots( DataInputStream in ) throws IOException
	{
		this.slotSource = new int[ 5 ];
		this.slotNames = new String[ 5 ];
		this.stats = new int[ 5 ][ 7 ];
		for ( int i = 0; i < 5; i++ )
		{
			this.slotSource[ i ] = in.readByte();
			if ( this.slotSource[ i ] < 0 )
			{
				this.slotNames[ i ] = in.readUTF();
			}
		}
		this.statsByName = new Hashtable( 50 );
		int cnt = in.readInt();
		for ( int i = 0; i < cnt; i++ )
		{
			int vals[] = new int[ 3 ];
			String key = in.readUTF();
			for ( int j = 0; j < 3; j++ )
			{
				vals[ j ] = in.readInt();
			}
			this.statsByName.put( key, vals );
		}
		for ( int i = 0; i < 5; i++ )
		{
			if ( this.slotSource[ i ] >= 0 )
			{
				System.arraycopy( this.baseStats[ i ], 0, this.stats[ i ], 0, 7 );
			} else {
				this.stats[ i ][ 0 ] = this.baseStats[ i ][ 0 ];
				loadStatsFromTable( i );
			}
		}
	}

	/**
	 * saved[0] holds columns 1 to 3 in 8-bit fields, so 5 + (3 << 8) + (4 << 16) unpacks to 5, 3
	 * and 4. saved[1] and saved[2] are the sum and count, and the mean is recomputed. An unknown
	 * key gives zeros, and column 0 is left alone.
	 */
	private void loadStatsFromTable( int slot )
	{
		String key = this.slotNames[ slot ];
		int defaults[] = new int[ 7 ];
		int saved[];
		if ( ( saved = (int[])this.statsByName.get( key ) ) != null )
		{
			defaults[ 1 ] = saved[ 0 ] & 0xff;
			defaults[ 2 ] = saved[ 0 ] >> 8 & 0xff;
			defaults[ 3 ] = saved[ 0 ] >> 16 & 0xff;
			defaults[ 4 ] = saved[ 1 ];
			defaults[ 5 ] = saved[ 2 ];
			if ( defaults[ 5 ] > 0 )
			{
				defaults[ 6 ] = ( defaults[ 4 ] + ( defaults[ 5 ] >> 1 ) ) / defaults[ 5 ];
			}
		}
		System.arraycopy( defaults, 1, this.stats[ slot ], 1, 6 );
	}

	/**
	 * Packs each song slot's stats into statsByName under its key. A song that is no longer owned
	 * sends the slot back to its built-in stats, and a changed key reloads the stats under the new
	 * key. Built-in slots are copied into baseStats.
	 */
	final void storeStats()
	{
		for ( int i = 0; i < 5; i++ )
		{
			if ( this.slotSource[ i ] < 0 )
			{
				int vals[];
				( vals = new int[ 3 ] )[ 0 ] = this.stats[ i ][ 1 ] + ( this.stats[ i ][ 2 ] << 8 )
						+ ( this.stats[ i ][ 3 ] << 16 );
				vals[ 1 ] = this.stats[ i ][ 4 ];
				vals[ 2 ] = this.stats[ i ][ 5 ];
				this.statsByName.put( this.slotNames[ i ], vals );
				int slot = -1 - this.slotSource[ i ];
				if ( !this.app.session.hasSong[ slot ] )
				{
					this.slotSource[ i ] = i;
					this.slotNames[ i ] = null;
					System.arraycopy( this.baseStats[ i ], 0, this.stats[ i ], 0, 7 );
				} else if ( !this.slotNames[ i ].equals( this.app.session.slotSongKeys[ slot ] ) ) {
					this.slotNames[ i ] = this.app.session.slotSongKeys[ slot ];
					loadStatsFromTable( i );
				}
			} else {
				System.arraycopy( this.stats[ i ], 0, this.baseStats[ i ], 0, 7 );
			}
		}
	}

	/**
	 * A non-negative id selects built-in stats, and -1 - i selects owned song i and loads its
	 * saved stats.
	 */
	final void setSlotSource( int slot, int id )
	{
		this.slotSource[ slot ] = id;
		if ( this.slotSource[ slot ] >= 0 )
		{
			this.slotNames[ slot ] = null;
			System.arraycopy( this.baseStats[ slot ], 0, this.stats[ slot ], 0, 7 );
		} else {
			this.slotNames[ slot ] = this.app.session.slotSongKeys[ -1 - id ];
			loadStatsFromTable( slot );
		}
	}

	/**
	 * Returns null when the main slot is locked or no owned song is free. Otherwise the main slot
	 * comes first, then -1 - i for each owned song not assigned to another slot. The copy loop
	 * keeps that order, so with main 2 and free songs 0 and 3 the result is {2, -1, -4}.
	 */
	final int[] buildChain( int mainStage )
	{
		if ( this.stats[ mainStage ][ 0 ] == 0 )
		{
			return null;
		}
		int found[] = new int[ 5 ];
		int n = 0;
		found[ n++ ] = mainStage;
		for ( int i = 0; i < 4; i++ )
		{
			if ( this.app.session.hasSong[ i ] )
			{
				String name = this.app.session.slotSongKeys[ i ];
				boolean used = false;
				for ( int j = 0; j < 5; j++ )
				{
					if ( j != mainStage && name.equals( this.slotNames[ j ] ) )
					{
						used = true;
					}
				}
				if ( !used )
				{
					found[ n++ ] = -1 - i;
				}
			}
		}
		if ( n < 2 )
		{
			return null;
		}
		int chain[] = new int[ n ];
		int out = 0;
		for ( int i = 0; i < n; i++ )
		{
			chain[ i ] = found[ out++ ];
			if ( out >= n )
			{
				out = 0;
			}
		}
		return chain;
	}

	final void addTime( int minutes )
	{
		// Carries whole hours out of the minutes. Passing 24 wraps the hour and ends the level, so
		// 23:50 plus 20 gives 00:10.
		this.minutes += minutes;
		while ( this.minutes >= 60 )
		{
			this.minutes -= 60;
			this.hours++;
		}
		if ( this.hours >= 24 )
		{
			this.hours -= 24;
			this.levelDone = true;
		}
		// Once the level is done, a clock past 4:30, or at an hour above 5, is held at 04:30.
		if ( this.levelDone && ( this.hours > 5 || this.hours == 4 && this.minutes > 30 ) )
		{
			this.hours = 4;
			this.minutes = 30;
		}
	}

	/**
	 * Debt grows by a quarter at each tick, so 1000 becomes 1250. debtDays counts
	 * those ticks.
	 */
	final void prepareTick()
	{
		this.tickPending = false;
		// weekEnded makes the next advanceTurn start a new day.
		this.weekEnded = true;
		if ( this.debt > 0 )
		{
			addDebt( this.debt >> 2 );
			this.debtDays++;
		}
	}

	/**
	 * Converts the debt into whole days, rounding up. For example, 2500 gives 3 days and
	 * rating +3. Each day runs one tickRound.
	 */
	final void settleDebt()
	{
		this.debt = ( this.debt + 999 ) / 1000;
		int beforePrice = this.price;
		addRating( this.debt );
		this.weekCounter += this.debt;
		for ( int i = 0; i < this.debt; i++ )
		{
			tickRound();
			this.dayIndex++;
		}
		// Price moves back halfway toward its value before the days ran: 500 falling to 400 gets
		// 50 back, ending at 450.
		addPrice( beforePrice - this.price >> 1 );
		// weekCounter adds up across calls. With weekCounter 5 and dayIndex 10 the sum is 3 + 5 >
		// 7, so the list is rebuilt; with dayIndex 12 it is 0 + 5, so it is not.
		if ( this.weekCounter >= 7
				|| ( this.dayIndex - this.weekCounter ) % 7 + this.weekCounter > 7 )
		{
			rebalanceList();
		}
		this.debt = 0;
		this.debtDays = 0;
	}

	private void tickRound()
	{
		// The sums cover seven daily values, so dividing by 700 gives the weekly average in
		// hundreds: a price of 1000 each day gives 10.
		this.priceSum += this.price;
		this.ratingSum += this.rating;
		this.demandSum += this.demand;
		if ( this.dayIndex % 7 == 0 )
		{
			int revenue;
			// Three averages of 10 give 1000 / 1000 = 1, and the result is at least 1.
			if ( ( revenue = ( this.priceSum / 700 ) * ( this.ratingSum / 700 )
					* ( this.demandSum / 700 ) / 1000 ) < 1 )
			{
				revenue = 1;
			}
			int payout;
			payout = 0;
			for ( int i = 0; i < 5; i++ )
			{
				int record[];
				if ( ( record = this.slotRecords[ i ] )[ 0 ] != -1 )
				{
					int recordedLevel;
					if ( ( recordedLevel = record[ 2 ] ) < 1 )
					{
						recordedLevel = 1;
					}
					int mean;
					if ( ( mean = this.stats[ i ][ 6 ] ) < 1 )
					{
						mean = 1;
					}
					int weekly;
					int share;
					// A record's weekly value is revenue times capacity, level and mean, moved by
					// a random few percent. The funds gain is that share times 5 times the
					// record's percentage over 100.
					share = ( weekly = revenue * record[ 3 ] * recordedLevel * mean )
							* ( 100 + GameApp.randomRange( 0, 5 ) - 3 ) / 100;
					this.slotRecords[ i ][ 4 ] = share;
					int gain = share * 5 * record[ 5 ] / 100;
					addFunds( gain );
					this.bonusTotal += gain;
				}
			}
			this.priceSum = 0;
			this.ratingSum = 0;
			this.demandSum = 0;
		}
		// Price and demand move by a random percentage between the balanceParams bounds. addPrice
		// and addDemand with 0 only clamp the result and leave the totals alone.
		this.price = this.price * GameApp.randomRange( GameApp.balanceParams[ 8 ], GameApp.balanceParams[ 9 ] + 1 ) / 100;
		addPrice( 0 );
		this.demand = this.demand * GameApp.randomRange( GameApp.balanceParams[ 10 ], GameApp.balanceParams[ 11 ] + 1 ) / 100;
		addDemand( 0 );
		for ( int i = 0; i < GameApp.scriptCount; i++ )
		{
			if ( this.eventDelay[ i ] > 0 )
			{
				this.eventDelay[ i ]--;
			}
		}
		if ( this.cooldown > 0 )
		{
			this.cooldown--;
		}
	}

	final int getRate()
	{
		// 1000 * 2000 / 20000 gives 100.
		return this.price * this.demand / 20000;
	}

	final void clearTries()
	{
		for ( int i = 0; i < 16; i++ )
		{
			this.tries[ i ] = 0;
		}
	}

	final boolean tryUse( int slot )
	{
		// The first three uses return true and later ones false. Every call still counts.
		int prev;
		prev = this.tries[ slot ];
		this.tries[ slot ] = prev + 1;
		if ( prev < 3 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the interface must show something, with the kind in resultCode. The order
	 * is chain evaluation, resuming a script, a pending message or end signal, a hint, the day
	 * rollover, the active event's conditions, picking a new event, the message and end checks
	 * again, chain completion and finally level end.
	 */
	final boolean advanceTurn()
	{
		// Chain records run in evalMode, so their scripts touch only eval* variables and scale
		// values by 10. A condition record of type 4 that passes starts the next type-5 record.
		if ( GameCanvas.connected && !this.scriptRunning && this.loadStatus == 1 )
		{
			this.evalMode = true;
			if ( this.activeChain >= 0 )
			{
				for ( int i = 0; i < this.activeEventCount; i++ )
				{
					if ( this.activeEvents[ i ][ 0 ] == 4
							&& checkConditions( this.activeEvents[ i ], 1, this.activeEvents[ i ].length - 1 ) )
					{
						for ( int j = i; j < this.activeEventCount; j++ )
						{
							if ( this.activeEvents[ j ][ 0 ] == 5 )
							{
								startScript( this.activeChain, this.activeEvents[ j ] );
								break;
							}
						}
					}
				}
			}
			pickChain( false );
		}
		this.evalMode = false;
		// A suspended script resumes only when its message or end signal has been handled.
		if ( !this.showMessage && !this.endGame && this.scriptRunning )
		{
			runScript();
		}
		if ( this.showMessage )
		{
			if ( this.pendingChoice && this.showChoice )
			{
				this.resultCode = 4;
			} else {
				this.resultCode = 3;
			}
			return true;
		}
		if ( this.endGame )
		{
			this.resultCode = 6;
			this.endGame = false;
			return true;
		}
		boolean showHint = false;
		hint:
		{
			// Hints run only after a script sets triggerFlag. hintStep then goes 1, 2, 3 over
			// three calls and back to 0, giving three messages per hint.
			if ( this.triggerFlag )
			{
				if ( this.hintStep == 0 )
				{
					if ( !this.actionPending )
					{
						break hint;
					}
					this.actionPending = false;
					// A hint needs a stage of at least 1 and a draw from randomRange(0, 100) below
					// balanceParams[4].
					if ( this.stage < 1 || GameApp.randomRange( 0, 100 ) >= GameApp.balanceParams[ 4 ] )
					{
						break hint;
					}
					// Each hintTable row is a gate, a base text id, then attribute codes. A
					// negative code means a decrease. Gate 1 needs unit type 3, gate 2 needs type
					// 1, 5 or 6, and other gates always pass.
					int k = GameApp.randomRange( 0, this.hintTable.length );
					int e[] = this.hintTable[ k ];
					switch ( e[ 0 ] )
					{
					  case 1:
						if ( GameApp.nodeTable[ this.trackIndex ][ 0 ] == 3 )
						{
							break;
						} else {
							break hint;
						}
					  case 2:
						if ( GameApp.nodeTable[ this.trackIndex ][ 0 ] != 1
								&& GameApp.nodeTable[ this.trackIndex ][ 0 ] != 6
								&& GameApp.nodeTable[ this.trackIndex ][ 0 ] != 5 )
						{
							break hint;
						}
						break;
					}
					this.hintTextId = e[ 1 ];
					// sub picks one attribute column, and the sub-text id is the base plus sub +
					// 1. In the row {3, base, 10, 12, 13}, sub 1 picks attribute 12 and text base
					// + 2.
					int sub = GameApp.randomRange( 0, e.length - 2 );
					this.hintSubTextId = this.hintTextId + sub + 1;
					int attr = e[ sub + 2 ];
					int sign = 1;
					if ( attr < 0 )
					{
						sign = -1;
						attr = -attr;
					}
					// The magnitude grows with the current value: rating 3000 and a draw of 4 give
					// 4 * 30 = 120. That is shown as "12", and funds are shown through
					// formatAmount.
					int mag = GameApp.randomRange( 3, 5 );
					switch ( attr )
					{
					  case 10:
						this.hintMessage = GameCanvas.getText( 0xb6 );
						mag *= this.price / 200;
						addPrice( mag * sign );
						break;
					  case 11:
						this.hintMessage = GameCanvas.getText( 0xb7 );
						mag *= this.rating / 100;
						addRating( mag * sign );
						break;
					  case 12:
						this.hintMessage = GameCanvas.getText( 0xb8 );
						mag *= this.demand / 100;
						addDemand( mag * sign );
						break;
					  case 13:
						this.hintMessage = GameCanvas.getText( 0xb9 );
						mag *= this.funds / 100;
						addFunds( mag * sign );
						break;
					}
					if ( sign > 0 )
					{
						this.hintMessage = new StringBuffer().append( this.hintMessage ).append( GameCanvas.getText( 0xbb ) ).toString();
					} else {
						this.hintMessage = new StringBuffer().append( this.hintMessage ).append( GameCanvas.getText( 0xbc ) ).toString();
					}
					if ( attr == 13 )
					{
						this.hintMessage = new StringBuffer().append( this.hintMessage ).append( this.app.formatAmount( mag, 0 ) ).toString();
					} else {
						this.hintMessage = new StringBuffer().append( this.hintMessage ).append( formatTens( mag ) ).toString();
					}
					this.hintStep = 1;
				} else {
					this.hintStep++;
					if ( this.hintStep >= 4 )
					{
						this.hintStep = 0;
					}
				}
				if ( this.hintStep > 0 )
				{
					showHint = true;
				}
			}
		}
		if ( showHint )
		{
			this.resultCode = 5;
			return true;
		}
		// Day 0 starts at 12:00 without a tick, and later days run tickRound and start at 08:00.
		// Every seventh day stores the funds before the tick and the best score for message 7,
		// then rebuilds the list.
		if ( this.weekEnded )
		{
			this.minutes = 0;
			if ( this.dayIndex > 0 )
			{
				int fundsBefore = this.funds;
				tickRound();
				if ( this.dayIndex % 7 == 0 )
				{
					this.app.pendingNotice = true;
					this.app.bonusHp = fundsBefore;
					this.lastBest = this.bestScore;
					rebalanceList();
				}
				this.hours = 8;
			} else {
				this.hours = 12;
				this.app.dayArc = GameApp.toRotationDegrees( 0, ( this.hours - 8 ) * 60 + this.minutes );
			}
			this.dayIndex++;
			this.weekEnded = false;
			this.actionPending = true;
			this.lastEvent = 20;
			// The first rollover returns nothing, so play on day 1 starts at once.
			if ( this.dayIndex > 1 )
			{
				if ( this.app.pendingNotice )
				{
					this.app.pendingNotice = false;
					this.resultCode = 7;
					this.app.pendingCommand = 524;
				} else {
					this.resultCode = 1;
				}
				return true;
			}
		}
		if ( this.activeEvent >= 0 )
		{
			// Conditions of the active event work like those of chains, but with ordinary
			// variables.
			for ( int i = 0; i < this.eventCount; i++ )
			{
				if ( this.events[ i ][ 0 ] == 4 
						&& checkConditions( this.events[ i ], 1, this.events[ i ].length - 1 ) )
				{
					for ( int j = i; j < this.eventCount; j++ )
					{
						if ( this.events[ j ][ 0 ] == 5 )
						{
							startScript( this.activeEvent, this.events[ j ] );
							break;
						}
					}
				}
			}
		}
		if ( !this.scriptRunning )
		{
			pickNextEvent();
		}
		if ( this.showMessage )
		{
			if ( this.pendingChoice && this.showChoice )
			{
				this.resultCode = 4;
			} else {
				this.resultCode = 3;
			}
			return true;
		}
		if ( this.endGame )
		{
			this.resultCode = 6;
			this.endGame = false;
			return true;
		}
		if ( GameCanvas.connected && !this.scriptRunning && this.loadStatus == 1 )
		{
			// Loaded chains count as finished once every chainDone entry is -1.
			boolean allDone = true;
			for ( int i = 0; i < this.chainCount; i++ )
			{
				if ( this.chainDone[ i ] != -1 )
				{
					allDone = false;
				}
			}
			if ( allDone )
			{
				this.loadStatus = 2;
				this.resultCode = 3;
				this.showMessage = true;
				this.messageText = GameCanvas.getText( 814 );
				return true;
			}
		}
		// A finished level is reported once, and showWeek is left set.
		if ( this.levelDone )
		{
			this.levelDone = false;
			this.showWeek = true;
			this.resultCode = 2;
			return true;
		}
		this.resultCode = 0;
		return false;
	}

	final String getMessage()
	{
		// Codes 3 and 4 clear their flags, so each message is returned once. Code 7 adds the best
		// score and the funds change when they differ. Code 5 follows hintStep.
		switch ( this.resultCode )
		{
		  case 1:
			return new StringBuffer().append( GameCanvas.getText( 0x198 ) ).append( getClockText() ).toString();
		  case 2:
			return new StringBuffer().append( GameCanvas.getText( 0x199 ) ).append( this.dayIndex ).toString();
		  case 3:
			this.showMessage = false;
			return this.messageText;
		  case 7:
			String text = GameCanvas.getText( 0x19a );
			if ( this.lastBest != this.bestScore )
			{
				text = new StringBuffer().append( text ).append( "\n" ).append( GameCanvas.getText( 0x19c ) ).append( this.bestScore ).toString();
			}
			if ( this.app.bonusHp != this.funds )
			{
				text = new StringBuffer().append( text ).append( "\n" ).append( GameCanvas.getText( 0x19b ) ).append( this.app.formatAmount( this.funds - this.app.bonusHp, 0 ) ).toString();
			}
			return text;
		  case 4:
			this.pendingChoice = false;
			this.showChoice = false;
			this.showMessage = false;
			return this.messageText;
		  case 5:
			switch ( this.hintStep )
			{
			  case 1:
				return GameCanvas.getText( this.hintTextId );
			  case 2:
				return GameCanvas.getText( this.hintSubTextId );
			  default:
				return this.hintMessage;
			}
		}
		return "";
	}

	/**
	 * data is read as big-endian shorts: a chain count, then a length and that many values per
	 * chain. Returns true and sets loadStatus to 1 only when pickChain starts a chain right away.
	 */
	final boolean loadChain( String title, String hint, byte data[] )
	{
		this.titleText = title;
		this.hintText = hint;
		short vals[] = toShorts( data );
		int idx = 0;
		this.evalMode = true;
		this.earnedGain = 0;
		this.priceGain = 0;
		demandGain = 0;
		ratingGain = 0;
		idx++;
		this.chainCount = vals[ 0 ];
		this.chains = new short[ this.chainCount ][];
		this.chainDone = new int[ this.chainCount ];
		for ( int i = 0; i < this.chainCount; i++ )
		{
			short len = vals[ idx++ ];
			this.chains[ i ] = new short[ len ];
			for ( int j = 0; j < len; j++ )
			{
				this.chains[ i ][ j ] = vals[ idx++ ];
			}
			this.chainDone[ i ] = 0;
		}
		if ( pickChain( true ) )
		{
			this.loadStatus = 1;
			return true;
		}
		return false;
	}

	final void resetChains()
	{
		this.loadStatus = 0;
		this.chains = null;
		this.extraId = -1;
		this.activeChain = -1;
	}

	final int getLoadStatus()
	{
		return this.loadStatus;
	}

	final void loadOverride( byte data[] )
	{
		this.evalMode = true;
		short vals[];
		short section[];
		// Needs more than three shorts. The first type-2 record found from the count at index 3
		// runs with owner -1, so opcode 10 in it ends nothing.
		if ( ( vals = toShorts( data ) ).length > 3 && ( section = findSection( vals, 3 ) ) != null )
		{
			startScript( -1, section );
		}
	}

	private static short[] toShorts( byte data[] )
	{
		short result[] = new short[ data.length / 2 ];
		for ( int i = 0; i < result.length; i++ )
		{
			// Bytes 0x01 and 0x02 give 258, and an odd last byte is dropped.
			result[ i ] = (short)( ( data[ i << 1 ] << 8 & 0xff00 ) | ( data[ 1 + i * 2 ] & 0xff ) );
		}
		return result;
	}

	final void setSlot( int slot, int value )
	{
		int pos = slot + 20;
		this.flags[ pos ] = (short)value;
		// Only a negative value clears the cursor, and only when it points at this flag's
		// position.
		if ( pos == this.cursorSlot && value < 0 )
		{
			this.cursorSlot = 0;
		}
	}

	/**
	 * Scans the scripts whose delay is 0. The header's low byte is a block count; above 0 it means
	 * a multi-record event, allowed only with no active event. The high byte is a kind; above 0 it
	 * waits for the cooldown. e[1] is the record count, and e[2] and e[3] are the length and type
	 * of the first record, which must be type 1 and whose body, from e[4], is the condition list.
	 */
	private boolean pickNextEvent()
	{
		int bestId = -1;
		int bestType = 0;
		int candidates = 0;
		for ( int i = 0; i < GameApp.scriptCount; i++ )
		{
			if ( this.eventDelay[ i ] != 0 )
			{
				continue;
			}
			short e[] = GameApp.scriptData[ i ];
			short header;
			int kind;
			int block;
			if ( ( block = ( header = e[ 0 ] ) & 0xff ) <= 0 || this.activeEvent < 0 )
			{
				if ( ( kind = header >> 8 ) <= 0 || this.cooldown <= 0 )
				{
					short condCount = e[ 2 ];
					short pri = e[ 3 ];
					if ( pri == 1 && checkConditions( e, 4, condCount - 1 ) )
					{
						// Kind 0 wins at once. Among other candidates, each later one replaces the
						// pick when randomRange(0, candidates + 1) returns 0.
						if ( kind == 0 )
						{
							bestId = i;
							bestType = block;
							break;
						}
						int coin;
						if ( ( coin = GameApp.randomRange( 0, candidates + 1 ) ) == 0 )
						{
							bestId = i;
							bestType = block;
						}
						candidates++;
					}
				}
			}
		}
		if ( bestId >= 0 )
		{
			// A multi-record script becomes the active event. Any other runs its first type-2
			// record as a one-off script.
			if ( bestType > 0 )
			{
				startEvent( bestId );
				return true;
			}
			short section[];
			if ( ( section = findSection( GameApp.scriptData[ bestId ], 1 ) ) != null )
			{
				startScript( bestId, section );
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Splits the event into records and runs every type-2 record right away. A type-3 record
	 * leaves a choice pending for resetEventFlags.
	 */
	private void startEvent( int eventId )
	{
		this.activeEvent = eventId;
		this.pendingChoice = false;
		this.showMessage = false;
		this.showChoice = false;
		this.endGame = false;
		this.cooldown = 1;
		setEvents( GameApp.scriptData[ eventId ] );
		for ( int i = 0; i < this.eventCount; i++ )
		{
			short type;
			if ( ( type = this.events[ i ][ 0 ] ) == 2 )
			{
				startScript( eventId, this.events[ i ] );
			} else if ( type == 3 ) {
				this.pendingChoice = true;
				this.choiceEvent = eventId;
			}
		}
	}

	/**
	 * Takes the first pending chain that passes, with no random pick. A chain whose first record
	 * is not type 1 starts without checks when it has blocks. skipWeek, used by loadChain, passes
	 * over chains with no blocks.
	 */
	private boolean pickChain( boolean skipWeek )
	{
		int bestId, bestType;
		bestId = -1;
		bestType = 0;
		for ( int i = 0; i < this.chainCount; i++ )
		{
			if ( this.chainDone[ i ] != 0 )
			{
				continue;
			}
			short e[];
			short header;
			int block;
			if ( ( block = ( header = ( e = this.chains[ i ] )[ 0 ] ) & 0xff ) <= 0 || this.activeChain < 0 )
			{
				if ( !skipWeek || block != 0 )
				{
					short condCount = e[ 2 ];
					short pri = e[ 3 ];
					if ( pri != 1 )
					{
						if ( block > 0 )
						{
							bestId = i;
							bestType = block;
							break;
						}
					} else if ( checkConditions( e, 4, condCount - 1 ) ) {
						bestId = i;
						bestType = block;
						break;
					}
				}
			}
		}
		if ( bestId >= 0 )
		{
			if ( bestType > 0 )
			{
				this.activeChain = bestId;
				loadActiveChain();
				for ( int i = 0; i < this.activeEventCount; i++ )
				{
					short type;
					if ( ( type = this.activeEvents[ i ][ 0 ] ) == 2 )
					{
						startScript( bestId, this.activeEvents[ i ] );
					}
				}
				return true;
			}
			short section[];
			if ( ( section = findSection( this.chains[ bestId ], 1 ) ) != null )
			{
				startScript( bestId, section );
				return true;
			}
			return true;
		}
		return false;
	}

	final void loadActiveChain()
	{
		this.activeEvents = toEventTable( this.chains[ this.activeChain ] );
		this.activeEventCount = this.activeEvents.length;
	}

	/**
	 * Runs after the player answers a choice. Type-3 records may test the choice with condition
	 * opcode 13.
	 */
	final void resetEventFlags()
	{
		this.showMessage = false;
		this.showChoice = false;
		this.pendingChoice = false;
		for ( int i = 0; i < this.eventCount; i++ )
		{
			short type;
			if ( ( type = this.events[ i ][ 0 ] ) == 3 )
			{
				startScript( this.choiceEvent, this.events[ i ] );
			}
		}
	}

	/**
	 * Reads opcodes from idx over end values and returns false at the first failed test. Opcode 14
	 * assigns values instead of testing. An unknown opcode skips one value only, so any operands
	 * after it are read as opcodes.
	 */
	private boolean checkConditions( short data[], int idx, int end )
	{
		int pos;
		pos = idx;
		while ( pos < idx + end )
		{
			switch ( data[ pos++ ] )
			{
			  case 6:
			  {
				int varId = data[ pos++ ];
				int lhs = getVar( varId );
				int op = data[ pos++ ];
				int exprLen = data[ pos++ ];
				int rhs = evalExpr( data, pos, exprLen );
				pos += exprLen;
				if ( !compareValues( lhs, op, rhs ) )
				{
					return false;
				}
				continue;
			  }
			  case 7:
			  {
				int op = data[ pos++ ];
				int slot = data[ pos++ ];
				// 206 needs the flag on (1) and 207 needs it not on; other ops pass.
				int state = this.flags[ slot ];
				switch ( op )
				{
				  case 206:
					if ( state != 1 )
					{
						return false;
					}
					continue;
				  case 207:
					if ( state == 1 )
					{
						return false;
					}
					continue;
				  default:
					continue;
				}
			  }
			  case 9:
			  {
				int statId = data[ pos++ ];
				int op = 0;
				int value = 0;
				if ( statId <= 218 )
				{
					op = data[ pos++ ];
					int exprLen = data[ pos++ ];
					value = evalExpr( data, pos, exprLen );
					pos += exprLen;
				}
				// An id of 212 needs lastEvent 3. Ids above 218 check only the event, without
				// reading a comparison.
				int want = statId + 1 - 210;
				if ( this.lastEvent != want )
				{
					return false;
				}
				if ( statId <= 218 )
				{
					if ( !compareValues( this.lastCount, op, value ) )
					{
						return false;
					}
				}
				continue;
			  }
			  case 12:
			  {
				int cnt = data[ pos++ ];
				boolean hit = false;
				for ( int i = 0; i < cnt; i++ )
				{
					int tid = data[ pos++ ];
					// 16500 stands for the currently picked track
					if ( tid == 16500 )
					{
						if ( this.trackIndex == this.pickedId )
						{
							hit = true;
						}
						continue;
					}
					if ( this.trackIndex == tid )
					{
						hit = true;
					}
				}
				if ( !hit )
				{
					return false;
				}
				continue;
			  }
			  case 13:
			  {
				int opt = data[ pos++ ];
				// An option of 211 needs choice 2.
				int want = opt + 1 - 210;
				if ( this.choice != want )
				{
					return false;
				}
				continue;
			  }
			  case 14:
			  {
				int field = data[ pos++ ];
				int exprLen = data[ pos++ ];
				if ( this.evalMode )
				{
					if ( field == 116 )
					{
						// Option 116 copies one of the listed values at random instead of
						// evaluating an expression.
						this.evalPick = data[ pos + GameApp.randomRange( 0, exprLen ) ];
						pos += exprLen;
						continue;
					}
					int value = evalExpr( data, pos, exprLen );
					pos += exprLen;
					switch ( field )
					{
					  case 117:
						this.evalU = value;
						continue;
					  case 118:
						this.evalV = value;
						continue;
					  case 119:
						this.evalMin = value;
						continue;
					  case 120:
						this.evalMax = value;
						continue;
					  default:
						continue;
					}
				}
				if ( field == 116 )
				{
					this.pickedId = data[ pos + GameApp.randomRange( 0, exprLen ) ];
					pos += exprLen;
					continue;
				}
				{
					int value = evalExpr( data, pos, exprLen );
					pos += exprLen;
					switch ( field )
					{
					  case 117:
						this.valueU = value;
						continue;
					  case 118:
						this.valueV = value;
						continue;
					  case 119:
						this.rangeMin = value;
						continue;
					  case 120:
						this.rangeMax = value;
						continue;
					  default:
						continue;
					}
				}
			  }
			  default:
				continue;
			}
		}
		return true;
	}

	private static boolean compareValues( int lhs, int op, int rhs )
	{
		// An unknown operator code gives false.
		switch ( op )
		{
		  case 171:
			if ( lhs < rhs )
			{
				return true;
			}
			return false;
		  case 170:
			if ( lhs > rhs )
			{
				return true;
			}
			return false;
		  case 172:
			if ( lhs == rhs )
			{
				return true;
			}
			return false;
		  case 173:
			if ( lhs != rhs )
			{
				return true;
			}
			return false;
		  case 175:
			if ( lhs <= rhs )
			{
				return true;
			}
			return false;
		  case 174:
			if ( lhs >= rhs )
			{
				return true;
			}
			return false;
		}
		return false;
	}

	private void startScript( int ownerId, short data[] )
	{
		this.scriptOwner = ownerId;
		this.script = data;
		// Starts at 1 to skip the record's type.
		this.scriptPos = 1;
		this.scriptRunning = true;
		runScript();
	}

	/**
	 * Runs from scriptPos until the record ends or a message or end signal suspends it. Reaching
	 * the end clears the script and then starts any event queued by opcode 10.
	 */
	private void runScript()
	{
		int exitEvent;
		if ( this.script == null )
		{
			return;
		}
		exitEvent = -1;
		int i;
		int end = this.script.length;
		i = this.scriptPos;
		while ( i < end )
		{
			switch ( this.script[ i++ ] )
			{
			  case 6:
			  {
				int statId;
				int value = getVar( statId = this.script[ i++ ] );
				int mod = this.script[ i++ ];
				int exprLen = this.script[ i++ ];
				int rhs = evalExpr( this.script, i, exprLen );
				i += exprLen;
				// 180 adds, 181 subtracts and 182 sets. Any other code writes back the value as
				// read, which getVar has already scaled down.
				switch ( mod )
				{
				  case 180:
					value += rhs;
					break;
				  case 181:
					value -= rhs;
					break;
				  case 182:
					value = rhs;
					break;
				}
				int scale = ( this.evalMode ? 10 : 100 );
				switch ( statId )
				{
				  case 100:
					int delta;
					delta = value - this.funds;
					addFunds( delta );
					// bonusHp receives the funds change made by this assignment.
					this.app.bonusHp = delta;
					break;
				  case 101:
					this.app.ratingChange = this.rating / 10;
					// Sets rating to value times the scale, so a value of 45 outside evalMode makes
					// 4500. The amount is applied as a delta through addRating, so clamping and
					// the gain totals still apply. ratingChange ends up holding the change
					// after clamping, in tens.
					addRating( value * scale - this.rating );
					this.app.ratingChange = this.rating / 10 - this.app.ratingChange;
					break;
				  case 102:
					this.app.demandChange = this.demand / 10;
					addDemand( value * scale - this.demand );
					this.app.demandChange = this.demand / 10 - this.app.demandChange;
					break;
				  case 103:
					this.app.priceChange = this.price / 10;
					addPrice( value * scale - this.price );
					this.app.priceChange = this.price / 10 - this.app.priceChange;
					break;
				  case 104:
					setStage( value );
					// Besides the stage, this sets the layout preset and hands effect and command
					// values to the owner.
					GameApp.setLayoutPreset( value );
					this.app.effectState[ 0 ] = 9;
					this.app.pendingCommand = 1087;
					break;
				  case 105:
					this.dayIndex = value;
					break;
				  case 106:
					this.hours = value;
					break;
				  case 107:
					setTransportLevel( value );
					break;
				  case 109:
					// Applied as a delta so that totalDebt and debtDays stay consistent with
					// a normal debt change.
					addDebt( value - this.debt );
					break;
				  case 110:
					this.awards = value;
					break;
				  case 122:
					// Only the low bit is kept.
					this.kind = value & 1;
					break;
				  case 123:
					this.bestScore = value;
					break;
				  case 121:
					this.weekCounter = value;
					break;
				  case 111:
				  case 112:
				  case 113:
				  case 114:
				  case 115:
				  case 116:
				  case 119:
				  case 120:
				  case 124:
				  case 125:
				  case 126:
				  case 127:
				  case 128:
				  case 129:
					// These read-only ids are ignored. Ids from 130 onward go to vars.
					break;
				  default:
					this.vars[ statId - 130 ] = value;
					break;
				}
				break;
			  }
			  case 7:
			  {
				int op = this.script[ i++ ];
				int flag = this.script[ i++ ];
				switch ( op )
				{
				  case 180:
					// The unlock sound comes from the flag's entry in guitarSprites.
					this.flags[ flag ] = 1;
					GameApp.pendingSound = 26 + GameApp.guitarSprites[ flag ] - 45;
					break;
				  case 181:
					// Clears the flag only when it is on, so -1 stays unset.
					if ( this.flags[ flag ] == 1 )
					{
						this.flags[ flag ] = 0;
					}
					break;
				}
				break;
			  }
			  case 8:
			  {
				switch ( this.script[ i++ ] )
				{
				  case 208:
					this.triggerFlag = true;
					break;
				  case 211:
					this.holdFlag = true;
					break;
				  case 212:
					this.reviewFlag = true;
					break;
				}
				break;
			  }
			  case 10:
			  {
				int op = this.script[ i++ ];
				int arg = this.script[ i++ ];
				// Owner -1, used by loadOverride, ends nothing. In evalMode the owning chain is
				// marked done, and its records are dropped if it is the active chain. Otherwise
				// the event ends with new cooldown and cleared texts, or the owning script is shut
				// out with delay -1.
				if ( this.scriptOwner >= 0 )
				{
					if ( this.evalMode )
					{
						if ( this.scriptOwner == this.activeChain )
						{
							for ( int j = 0; j < this.activeEventCount; j++ )
							{
								this.activeEvents[ j ] = null;
							}
							this.activeEvents = null;
							this.activeEventCount = 0;
							this.chainDone[ this.scriptOwner ] = -1;
							this.activeChain = -1;
							this.evalPick = -1;
						} else {
							this.chainDone[ this.scriptOwner ] = -1;
						}
					} else {
						if ( this.activeEvent == this.scriptOwner )
						{
							if ( this.activeEvent >= 0 )
							{
								for ( int j = 0; j < this.eventCount; j++ )
								{
									this.events[ j ] = null;
								}
								this.events = null;
								this.eventCount = 0;
								this.eventDelay[ this.activeEvent ] = -1;
								this.activeEvent = -1;
								this.showMessage = false;
								this.endGame = false;
								this.pickedId = -1;
								this.headline = this.messageText = this.subline = null;
								this.cooldown = GameApp.randomRange( GameApp.balanceParams[ 2 ], GameApp.balanceParams[ 3 ] + 1 );
							}
						} else {
							this.eventDelay[ this.scriptOwner ] = -1;
						}
						// 201 replaces that -1 with a delay of arg days. 202 queues event arg to
						// start after the script finishes.
						switch ( op )
						{
						  case 201:
							this.eventDelay[ this.scriptOwner ] = arg;
							break;
						  case 202:
							exitEvent = arg;
							break;
						}
					}
				}
				break;
			  }
			  case 11:
			  {
				int op = this.script[ i++ ];
				int ref = this.script[ i++ ];
				int soundId = 0;
				if ( op == 193 )
				{
					// The sound index sits above the low ten bits: a ref of 2053 gives sound 2 and
					// text 5.
					soundId = ref >> 10;
					ref &= 0x3ff;
				}
				String text = "";
				if ( op != 196 )
				{
					text = getFormattedText( ref );
				}
				// showing a message or ending suspends the script; it resumes at scriptPos
				switch ( op )
				{
				  case 190:
					this.headline = text;
					break;
				  case 195:
					this.subline = text;
					break;
				  case 192:
					this.showChoice = true;
					// falls through
				  case 191:
					this.showMessage = true;
					this.messageText = text;
					this.scriptPos = i;
					return;
				  case 193:
					this.showMessage = true;
					this.messageText = text;
					GameApp.pendingSound = GameApp.soundIds[ soundId ];
					this.scriptPos = i;
					return;
				  case 196:
					this.endGame = true;
					this.scriptPos = i;
					return;
				}
				break;
			  }
			  case 14:
			  {
				int field = this.script[ i++ ];
				int exprLen = this.script[ i++ ];
				// Same assignments as condition opcode 14, here applied as script steps.
				if ( this.evalMode )
				{
					if ( field == 116 )
					{
						int idx = GameApp.randomRange( 0, exprLen );
						this.evalPick = this.script[ i + idx ];
						i += exprLen;
					} else {
						int value = evalExpr( this.script, i, exprLen );
						i += exprLen;
						switch ( field )
						{
						  case 117:
							this.evalU = value;
							break;
						  case 118:
							this.evalV = value;
							break;
						  case 119:
							this.evalMin = value;
							break;
						  case 120:
							this.evalMax = value;
							break;
						}
					}
				} else {
					if ( field == 116 )
					{
						int idx = GameApp.randomRange( 0, exprLen );
						this.pickedId = this.script[ i + idx ];
						i += exprLen;
					} else {
						int value = evalExpr( this.script, i, exprLen );
						i += exprLen;
						switch ( field )
						{
						  case 117:
							this.valueU = value;
							break;
						  case 118:
							this.valueV = value;
							break;
						  case 119:
							this.rangeMin = value;
							break;
						  case 120:
							this.rangeMax = value;
							break;
						}
					}
				}
				break;
			  }
			}
		}
		this.scriptRunning = false;
		this.script = null;
		if ( exitEvent >= 0 )
		{
			startEvent( exitEvent );
		}
	}

	/**
	 * Reads an expression of len tokens that alternate value, operator, value and so on. Operators
	 * apply strictly left to right with no precedence, so 2 + 3 * 4 gives 20. The first value is
	 * added to 0 because operator starts at the add code 185.
	 */
	private int evalExpr( short data[], int start, int len )
	{
		int cur;
		int operator;
		int val = 0;
		cur = 0;
		operator = 185;
		boolean atOperator = false;
		int i = 0;
		// tokens alternate between values and operators
		while ( i < len )
		{
			if ( atOperator )
			{
				operator = data[ i + start ];
			} else {
				short tok;
				// The top two bits choose the form. 01 reads a variable as an absolute value. 10
				// is a signed 14-bit literal, so 0x8005 gives 5 and 0xBFFF gives -1. 11 joins the
				// next token into a signed 30-bit literal.
				int form = ( tok = data[ i + start ] ) & 0xc000;
				int payload = tok & 0x3fff;
				switch ( form )
				{
				  case 16384:
					val = getVar( payload );
					if ( val < 0 )
					{
						val = -val;
					}
					break;
				  case 32768:
					val = payload;
					if ( ( payload & 0x2000 ) != 0 )
					{
						val |= 0xffffe000;
					}
					break;
				  case 49152:
					val = ( payload << 16 ) + ( data[ start + i + 1 ] & 0xffff );
					i++;
					if ( ( val & 0x20000000 ) != 0 )
					{
						val |= 0xe0000000;
					}
					break;
				  // Form 00 keeps the value of the previous token.
				  default:
					break;
				}
				// An operator code other than 185 to 188 leaves the running result unchanged.
				switch ( operator )
				{
				  case 185:
					cur += val;
					break;
				  case 186:
					cur -= val;
					break;
				  case 187:
					cur *= val;
					break;
				  case 188:
					cur /= val;
					break;
				}
			}
			atOperator = !atOperator;
			i++;
		}
		return cur;
	}

	/**
	 * rating, demand, price and their gains come back divided by the scale: a rating of 4500 reads
	 * as 45 normally and 450 in evalMode. 115 draws a random value from the current range.
	 */
	private int getVar( int id )
	{
		int result;
		int scale = ( this.evalMode ? 10 : 100 );
		int div = 1;
		switch ( id )
		{
		  case 100:
			result = this.funds;
			break;
		  case 101:
			result = this.rating;
			div = scale;
			break;
		  case 102:
			result = this.demand;
			div = scale;
			break;
		  case 103:
			result = this.price;
			div = scale;
			break;
		  case 104:
			result = this.stage;
			break;
		  case 105:
			result = this.dayIndex;
			break;
		  case 106:
			result = this.hours;
			break;
		  case 107:
			result = this.transportLevel;
			break;
		  case 109:
			result = this.debt;
			break;
		  case 110:
			result = this.awards;
			break;
		  case 111:
			result = this.lastCount;
			break;
		  case 112:
			result = this.lastValue;
			break;
		  case 113:
			result = this.lastArg;
			break;
		  case 114:
			result = this.lastAux;
			break;
		  case 115:
			result = this.evalMode 
					? GameApp.randomRange( this.evalMin, this.evalMax ) 
					: GameApp.randomRange( this.rangeMin, this.rangeMax );
			break;
		  case 116:
			result = this.evalMode ? this.evalPick : this.pickedId;
			break;
		  case 117:
			result = this.evalMode ? this.evalU : this.valueU;
			break;
		  case 118:
			result = this.evalMode ? this.evalV : this.valueV;
			break;
		  case 119:
			result = this.evalMode ? this.evalMin : this.rangeMin;
			break;
		  case 120:
			result = this.evalMode ? this.evalMax : this.rangeMax;
			break;
		  case 121:
			result = this.weekCounter;
			break;
		  case 122:
			result = this.kind;
			break;
		  case 123:
			result = this.bestScore;
			break;
		  case 124:
			result = this.baseMultiplier;
			break;
		  case 125:
			result = this.earnedGain;
			break;
		  case 126:
			result = this.ratingGain;
			div = scale;
			break;
		  case 127:
			result = this.demandGain;
			div = scale;
			break;
		  case 128:
			result = this.priceGain;
			div = scale;
			break;
		  default:
			result = this.vars[ id - 130 ];
			break;
		}
		if ( div != 1 )
		{
			result /= div;
		}
		return result;
	}

	/**
	 * Takes the text at index + 596. ^S and ^T insert valueV and valueU. ^D inserts the day of
	 * pickedId with a label, placed after the number for fr-FR. ^L inserts the label text of
	 * pickedId's node, and any other letter just drops the two characters.
	 */
	private String getFormattedText( int index )
	{
		String text;
		text = GameCanvas.getText( index + 596 );
		int ofs;
		// '^' followed by a code letter is replaced with a value
		while ( ( ofs = text.indexOf( '^' ) ) >= 0 )
		{
			String chunk;
			chunk = text.substring( 0, ofs++ );
			switch ( text.charAt( ofs++ ) )
			{
			  case 83:
				chunk = new StringBuffer().append( chunk ).append( this.valueV ).toString();
				break;
			  case 84:
				chunk = new StringBuffer().append( chunk ).append( this.valueU ).toString();
				break;
			  case 68:
				int day = GameApp.dayOf( this.pickedId );
				if ( GameCanvas.languageCodes[ GameCanvas.langIndex ].compareTo( "fr-FR" ) == 0 )
				{
					chunk = new StringBuffer().append( chunk ).append( day ).append( GameCanvas.getText( 0x13f ) ).toString();
					break;
				}
				chunk = new StringBuffer().append( chunk ).append( GameCanvas.getText( 0x13f ) ).append( day ).toString();
				break;
			  case 76:
				int labelId = GameApp.nodeTable[ this.pickedId ][ 1 ] - 456 + 530;
				chunk = new StringBuffer().append( chunk ).append( GameCanvas.getText( labelId ) ).toString();
				break;
			}
			if ( ofs < text.length() )
			{
				text = new StringBuffer().append( chunk ).append( text.substring( ofs ) ).toString();
			} else {
				text = chunk;
			}
		}
		return text;
	}

	final void setEvents( short data[] )
	{
		this.events = toEventTable( data );
		this.eventCount = this.events.length;
	}

	/**
	 * Skips the header at data[0], reads the record count from data[1], then copies each
	 * length-prefixed record, whose first value is its type.
	 */
	private static short[][] toEventTable( short data[] )
	{
		int idx = 1;
		idx++;
		short table[][];
		short cnt;
		table = new short[ cnt = data[ 1 ] ][];
		for ( int i = 0; i < cnt; i++ )
		{
			short len = data[ idx++ ];
			table[ i ] = new short[ len ];
			System.arraycopy( data, idx, table[ i ], 0, len );
			idx += len;
		}
		return table;
	}

	/**
	 * Reads the record count at data[countIndex]. It returns a copy of the first record whose type
	 * is 2, or null if there is none.
	 */
	private static short[] findSection( short data[], int countIndex )
	{
		int idx = countIndex;
		short cnt = data[ idx++ ];
		for ( int i = 0; i < cnt; i++ )
		{
			short len = data[ idx++ ];
			short type;
			if ( ( type = data[ idx ] ) == 2 )
			{
				short res[] = new short[ len ];
				System.arraycopy( data, idx, res, 0, len );
				return res;
			}
			idx += len;
		}
		return null;
	}

	/**
	 * Counts only slots with a best above 0. Bests of 4 and 5 over two slots give 9 * 1024 / 2 =
	 * 4608, which is 4.5 in fixed point. An average keeps its old value when its divisor is 0.
	 */
	public final void recalcStats()
	{
		this.activeStages = 0L;
		this.activeStageCount = 0L;
		int bestTotal = 0;
		int sumTotal = 0;
		int countTotal = 0;
		for ( int i = 0; i < 5; i++ )
		{
			if ( this.stats[ i ][ 1 ] > 0 )
			{
				this.activeStageCount++;
				bestTotal += this.stats[ i ][ 1 ];
				sumTotal += this.stats[ i ][ 4 ];
				countTotal += this.stats[ i ][ 5 ];
			}
		}
		if ( this.activeStageCount > 0 )
		{
			this.avgBest = ( bestTotal << 10 ) / this.activeStageCount;
		}
		if ( countTotal > 0 )
		{
			this.avgValue = ( sumTotal << 10 ) / countTotal;
		}
		if ( this.levelsPlayed > 0 )
		{
			this.avgTwo = ( this.sumTwo << 10 ) / this.levelsPlayed;
			this.avgStars = ( this.starTotal << 10 ) / this.levelsPlayed;
		}
		this.unlockMask = 0L;
		for ( int i = 0; i < 20; i++ )
		{
			if ( this.flags[ i ] == 1 )
			{
				this.unlockMask |= (long)( 1 << i );
			}
		}
	}
}
