/*
 * Tests the snowboard MIDlet's Game canvas by reading and writing its private fields through
 * reflection, and by painting frames onto an offscreen 176 by 208 image in place of the host's
 * repaints. Before each test the "snowx" record store is deleted and relaunch builds a fresh
 * MIDlet. Most tests then walk the menus with press, which sends a key press, a frame, a release
 * and another frame. frameCount lets clock checks allow for the countdown losing one unit per 40
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator, in name order: its launch, then each thing a player does,
 * then the rules these rest on. The launch test watches the MIDlet that the host started; the
 * others step a fresh MIDlet one painted frame at a time, with the host's keys, data files and
 * record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Snowboard7650Test
{
	private static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

	/**
	 * Wall-clock time just before the host starts, so the launch test can measure how long the
	 * logo lasted.
	 */
	private static long hostStart;
	/**
	 * The MIDlet the host created and runs; only the launch test uses it, and the other tests use
	 * the fresh MIDlets from relaunch.
	 */
	private static Snowboard7650 hosted;

	/**
	 * Game of the current MIDlet; every reflection helper below reads or writes this instance, and
	 * relaunch replaces it.
	 */
	private Snowboard7650.Game game;
	private Image screenImage;
	private Graphics screen;
	/**
	 * Frames painted since startLevel zeroed it; relaunch does not reset it.
	 */
	private int frameCount;

	@BeforeClass
	public static void startHost()
	{
		hostStart = System.currentTimeMillis();
		// The system class loader makes the host load the same Snowboard7650 class the test
		// compiles against, so the cast on the next line holds.
		Headless.main(new String[] { "--appclassloader", "system", "Snowboard7650" });
		hosted = (Snowboard7650)MIDletBridge.getCurrentMIDlet();
	}

	@Before
	public void launchWithoutRecords() throws Exception
	{
		try
		{
			// Deleting fails when no store exists yet; the failure is ignored so every test starts
			// from the game's built-in defaults.
			RecordStore.deleteRecordStore("snowx");
		}
		catch (Exception e) {}
		relaunch();
	}

	@Test
	public void launchShowsLogoTitleAndTablesAndRunsPaced() throws Exception
	{
		// Uses the hosted MIDlet's Game, not the one from @Before, because only this one is driven
		// by the host's own loop.
		game = gameOf(hosted);
		assertEquals("logo", 0, get("state"));

		// Polls for up to 10 s after hostStart for the logo state to end.
		while (get("state") == 0 && System.currentTimeMillis() - hostStart < 10000)
		{
			Thread.sleep(20);
		}

		assertTrue("logo shows 3 s", System.currentTimeMillis() - hostStart >= 3000);
		assertEquals("title", 1, get("state"));
		assertEquals("tricks.bin loaded", 4, ints("trickData")[0]);
		assertTrue("obsoff.bin loaded", ints("obstacleOffsets")[0] > 0);

		// 10 s into the title the next difficulty's table is due
		set("stateStart", (int)System.currentTimeMillis() - 10001);
		// Gives the host loop time to paint and notice the backdated start.
		Thread.sleep(300);
		assertEquals("Normal's table", 1, get("displayedLevel"));

		hostPress(FIRE);
		assertEquals("menu", 2, get("state"));

		// The host's run loop paces a run: one time unit is 40 frames of 40 ms
		hostPress(FIRE);
		// The second FIRE picks Play (state 5) and the third starts the first difficulty (state
		// 6).
		hostPress(FIRE);
		assertEquals(6, get("state"));

		// Index 7 is the time left. The first wait ends on a unit boundary, so the second wait
		// times one whole unit: 40 frames of 40 ms is 1600 ms, inside the 1500 to 3000 window.
		int time = player()[7];

		while (player()[7] == time)
		{
			Thread.sleep(10);
		}

		long start = System.currentTimeMillis();

		while (player()[7] == time - 1)
		{
			Thread.sleep(10);
		}

		long took = System.currentTimeMillis() - start;
		assertTrue(took + " ms a time unit", took >= 1500 && took < 3000);

		// A resume calls startApp again: still one run loop
		hosted.startApp();
		Thread.sleep(100);
		// Counts live threads whose stack passes through Game.run.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive()
			&& Arrays.toString(thread.getStackTrace()).contains("Snowboard7650$Game.run")).count());
	}

	@Test
	public void playMenuMovesAndExitEndsTheMidlet()
	{
		title();
		press(FIRE);
		assertEquals(2, get("state"));
		// Five DOWN presses from item 0 stop at 3, so the selection is clamped rather than
		// wrapped.
		press(DOWN, 5);
		assertEquals("stops at Exit", 3, get("selection"));
		press(UP);
		assertEquals(2, get("selection"));
		press(DOWN);
		press(FIRE);
		assertNull(MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void playOptionsToggleSoundAndBackSavesIt() throws Exception
	{
		title();
		press(FIRE);
		// Item 1 of the menu opens Options (state 3), where FIRE flips sound from 1 to 0.
		press(DOWN);
		press(FIRE);
		assertEquals(3, get("state"));
		press(FIRE);
		assertEquals("Sound Off", 0, get("optionFlags"));
		press(DOWN);
		press(FIRE);
		assertEquals(2, get("state"));
		// Byte 0 of the saved record holds optionFlags.
		assertEquals(0, savedRecord()[0]);

		relaunch();
		assertEquals("read back", 0, get("optionFlags"));
	}

	@Test
	public void playAboutWrapsToTheScreenAndScrolls()
	{
		title();
		press(FIRE);
		press(DOWN, 2);
		press(FIRE);
		assertEquals(4, get("state"));

		// Rebuilds the About text from the wrapped lines, so the check covers both that each line
		// fits the 176-pixel width and that wrapping drops or adds no characters.
		int lines = get("lineWrapNum");
		int[] wrap = ints("lineWrap");
		char[][] chars = (char[][])value("lineChars");
		Font font = (Font)value("plainFont");
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < lines; i++)
		{
			if (wrap[i] > 0)
			{
				String line = new String(chars[i], 0, wrap[i]);
				assertTrue(line + " fits", font.stringWidth(line.trim()) <= 176);
				text.append(line);
			}
		}

		assertEquals(((String)value("aboutText")).replace("\n", ""), text.toString());

		// Forty DOWN presses reach the scroll limit.
		press(DOWN, 40);
		int last = get("selection");
		assertTrue("scrolled", last > 0);
		// Lines are 14 px apart below a 24 px top. For example, 20 lines scrolled to 10 give 10 *
		// 14 + 24 = 164, within 188.
		assertTrue("last lines stay on screen", (lines - last) * 14 + 24 <= 188);
		press(UP);
		assertEquals(last - 1, get("selection"));
		press(FIRE);
		assertEquals(2, get("state"));
	}

	@Test
	public void playLockedDifficultyCannotBeChosen() throws Exception
	{
		title();
		press(FIRE);
		press(FIRE);
		assertEquals(5, get("state"));
		// The default lockMask 4|8 locks difficulties 2 and 3, so DOWN stops at 1.
		press(DOWN, 3);
		assertEquals("Difficult is locked", 1, get("selection"));
		press(FIRE);
		assertEquals(6, get("state"));
		assertEquals(1, get("level"));
		// finishX is compared in the game's shifted units, 1776 shifted left by 11.
		assertEquals("level2.map's finish", 1776 << 11, get("finishX"));

		// 1095 entries of 4 bytes are 4380 bytes, which need at least 44 capped reads. The last
		// entry starts with -1, as the hand-built map below ends.
		byte[] map = readInParts("level4.map", 1095 * 4);
		assertEquals("whole map from a stream that reads in parts", -1, map[1094 * 4]);
	}

	@Test
	public void playRunPassesTheOpeningGateAndRamp() throws Exception
	{
		startLevel(0);
		press(UP);
		frames(40);
		// Holding LEFT for three frames makes the lateral position, index 1, negative.
		game.keyPressed(game.getKeyCode(LEFT));
		frames(3);
		game.keyReleased(game.getKeyCode(LEFT));
		assertTrue("steered left", player()[1] < 0);

		// Index 2 is distance and index 5 is score: passing between the flags scores 10. A
		// negative height at index 10 means airborne.
		runUntil(() -> player()[2] >= 200 << 8, 400);
		assertEquals("between the flags", 10, player()[5]);
		assertTrue("launched by the ramp", player()[10] < 0);
		assertTrue("map entries came into view", get("mapIndex") > 4);
		assertEquals("time counts down", 160 - frameCount / 40, player()[7]);

		// A type above 3 in the first view draws as type 1
		field(Snowboard7650.Game.class, "loadedMap").set(game, new byte[] { 0, 1, 0, 0, 16, 2, 0, 6, -1, 0, 0, 0 });
		game.startGame();
		frames(1);
		assertEquals(1, ints("obstacles")[127]);
	}

	@Test
	public void playTrickScoresOnLanding()
	{
		startLevel(0);
		// airborne puts the rider in state 3; two UP presses enter trick mode, state 4.
		airborne(-5000);
		press(UP, 2);
		assertEquals("trick mode", 4, player()[0]);
		assertEquals("INDY", 0, get("currentTrick"));

		runUntil(() -> player()[0] == 0, 60);
		assertEquals(100, player()[5]);
		// 162 is the starting 160 plus 2, which assumes landing comes before 40 frames have
		// passed.
		assertEquals("2 units per trick", 162, player()[7]);
	}

	@Test
	public void playPauseStopsTheClockAndExitsToTitle()
	{
		startLevel(0);
		press(UP);
		frames(20);
		press(FIRE);
		assertEquals(1, get("paused"));

		int time = player()[7];
		int distance = player()[2];
		// While paused, 200 frames must move neither the clock nor the distance.
		frames(200);
		assertEquals(time, player()[7]);
		assertEquals(distance, player()[2]);

		press(FIRE);
		assertEquals("Continue", 0, get("paused"));
		frames(1);
		assertTrue(player()[2] > distance);

		// Pause again, then the second pause item leads back to the title.
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(1, get("state"));
	}

	@Test
	public void playFinishingUnlocksTheNextLevel() throws Exception
	{
		startLevel(1);
		finishAhead();
		runUntil(() -> get("state") == 1, 300);
		// Finishing difficulty 1 clears bit 4 from 4|8, leaving 8. That value is saved in byte 1
		// of the record.
		assertEquals("Difficult unlocked", 8, get("lockMask"));
		assertEquals(8, savedRecord()[1]);

		relaunch();
		startLevel(2);
		assertEquals(2, get("level"));
		assertEquals(6, get("state"));
	}

	@Test
	public void playHighScoreAsksForANameAndKeepsIt() throws Exception
	{
		startLevel(0);
		finishAhead();
		// A score of 960 is enough to reach name entry, state 8.
		player()[5] = 960;
		runUntil(() -> get("state") == 8, 300);

		press(DOWN);
		press(RIGHT);
		press(FIRE);
		press(DOWN, 2);
		press(RIGHT, 8);
		press(FIRE);
		assertEquals(1, get("state"));
		// The indices are [difficulty][place]: 960 takes place 1 and moves the old place-1 name
		// down to place 2.
		assertEquals("B", names()[0][1]);
		assertEquals(960, ints2("hiScores")[0][1]);
		assertEquals("pushed down", "Lena", names()[0][2]);

		// The table shows the four places a score can take, and nothing below them
		set("stateStart", get("stateStart") - 5001);
		frames(1);
		int[] belowFourth = new int[176 * 100];
		// Place 5 would start at y = 10 + 16 * 5 = 90; the 100 rows from there down to 190 must
		// all be white.
		screenImage.getRGB(belowFourth, 0, 176, 0, 10 + 16 * 5, 176, 100);

		for (int i = 0; i < belowFourth.length; i++)
		{
			assertEquals("blank below place 4", 0xffffff, belowFourth[i] & 0xffffff);
		}

		relaunch();
		assertEquals("B", names()[0][1]);
		assertEquals(960, ints2("hiScores")[0][1]);
	}

	@Test
	public void ruleMissingRecordKeepsDefaultsAndASavedOneIsReadBack() throws Exception
	{
		assertEquals(1, get("optionFlags"));
		assertEquals(4 | 8, get("lockMask"));
		assertEquals(1000, ints2("hiScores")[3][0]);

		set("optionFlags", 0);
		set("lockMask", 0);
		// Saving a high score also writes the current option flags and lock mask, so all three
		// read back after relaunch. The old 1000 moves down to place 1.
		game.addHiScore(3, 2000, "ZED");
		relaunch();
		assertEquals(0, get("optionFlags"));
		assertEquals(0, get("lockMask"));
		assertEquals("ZED", names()[3][0]);
		assertEquals(2000, ints2("hiScores")[3][0]);
		assertEquals(1000, ints2("hiScores")[3][1]);
	}

	@Test
	public void ruleObstaclesOutsideFlagsScoreNothingAndATreeCrashes() throws Exception
	{
		startLevel(0);
		// Lateral offset 8192 keeps the rider outside the opening gate.
		player()[1] = 8192;
		press(UP);
		runUntil(() -> player()[2] >= 200 << 8, 400);
		assertEquals("passed outside the gate", 0, player()[5]);
		// The gate entry at 28 + 3 becomes -1 once the gate is passed.
		assertEquals("gate retired", -1, ints("gateEdges")[28 + 3]);

		relaunch();
		startLevel(0);
		// Sets speed, then writes a type-1 obstacle into the next slot and moves obstacleIndex
		// back one slot of 4 ints, so the next frames meet it.
		player()[4] = 3072;
		int slot = get("obstacleIndex");
		int[] obstacles = ints("obstacles");
		obstacles[slot] = -1;
		obstacles[slot + 1] = 0;
		obstacles[slot + 2] = 44 << 8;
		obstacles[slot + 3] = 1;
		set("obstacleIndex", slot - 4);
		frames(2);
		assertEquals("crashed", 1, player()[0]);

		runUntil(() -> player()[0] == 0, 200);
		assertEquals("stopped", 0, player()[4]);
		press(UP);
		frames(5);
		assertTrue("rides again", player()[4] > 0);
	}

	@Test
	public void ruleChainedTricksBankOnLandingAndARepeatScoresHalf()
	{
		startLevel(0);
		// The greater height leaves room for two tricks. The repeated trick adds 50 to the first
		// 100, and each trick adds 2 time units.
		airborne(-12000);
		press(UP, 2);
		press(UP, 2);
		runUntil(() -> player()[0] == 0, 80);
		assertEquals(100 + 50, player()[5]);
		assertEquals(160 + 4 - frameCount / 40, player()[7]);
	}

	@Test
	public void ruleTouchingGroundMidTrickCrashes()
	{
		startLevel(0);
		// Jumping from this low height lands while still in trick mode, so the rider crashes
		// (state 1) and scores nothing.
		airborne(-1000);
		press(UP, 2);
		assertEquals(4, player()[0]);
		runUntil(() -> player()[10] == 0, 30);
		frames(1);
		assertEquals(1, player()[0]);
		assertEquals(0, player()[5]);
	}

	@Test
	public void ruleRunningOutOfTimeEndsAtTitleWithoutName()
	{
		startLevel(0);
		player()[5] = 5000;
		player()[7] = 0;
		// With the time at 0, state 7 must come within one 40-frame unit. Afterwards the 5000
		// points are not entered, so place 0 keeps the default 1000.
		runUntil(() -> player()[0] == 7, 41);
		runUntil(() -> get("state") != 6, 200);
		frames(1);
		assertEquals(1, get("state"));
		assertEquals(1000, ints2("hiScores")[0][0]);
	}

	@Test
	public void ruleNameEntryDeletesCapsAtEightAndEnds()
	{
		title();
		set("finalScore", 920);
		game.setState(8);
		// This key path reaches the delete item, which leaves an empty name unchanged.
		press(DOWN, 3);
		press(RIGHT, 8);
		press(FIRE);
		assertEquals("delete on empty", 0, get("nameLength"));

		press(UP, 3);
		press(RIGHT, 2);
		// Nine presses on one letter stop at 8. One delete then leaves seven letters before the
		// end item finishes entry.
		press(FIRE, 9);
		assertEquals("capped", 8, get("nameLength"));
		press(DOWN, 2);
		press(RIGHT, 8);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(1, get("state"));
		assertEquals("AAAAAAA", names()[0][2]);
		assertEquals(920, ints2("hiScores")[0][2]);
	}

	private void relaunch() throws Exception
	{
		game = gameOf(new Snowboard7650());
		screenImage = Image.createImage(176, 208);
		screen = screenImage.getGraphics();
	}

	/**
	 * ReadByteArray of a game whose classes are loaded anew, with resource streams that hand out
	 * at most 100 bytes a read, as a jar's may.
	 */
	private static byte[] readInParts(String path, int length) throws Exception
	{
		// Defines the game's classes itself from the parent's class files, so resource reads made
		// through those classes go to the capped getResourceAsStream below.
		ClassLoader parts = new ClassLoader(Snowboard7650Test.class.getClassLoader())
		{
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				if (!name.equals("Snowboard7650") && !name.startsWith("Snowboard7650$"))
				{
					return super.loadClass(name, resolve);
				}
				// A class already defined here is returned as is, because defining the same name
				// twice in one loader is an error.
				Class loaded = findLoadedClass(name);

				try
				{
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
					return loaded != null ? loaded : defineClass(name, code, 0, code.length);
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name)
			{
				return new FilterInputStream(super.getResourceAsStream(name))
				{
					public int read(byte[] buffer, int offset, int length) throws IOException
					{
						// Caps every bulk read at 100 bytes, so ReadByteArray has to loop until it
						// has the full length.
						return super.read(buffer, offset, Math.min(length, 100));
					}
				};
			}
		};
		Object midlet = parts.loadClass("Snowboard7650").newInstance();
		Object partsGame = field(midlet.getClass(), "game").get(midlet);
		Method read = partsGame.getClass().getMethod("ReadByteArray", String.class, int.class);
		read.setAccessible(true);
		return (byte[])read.invoke(partsGame, path, length);
	}

	private static Snowboard7650.Game gameOf(Snowboard7650 midlet) throws Exception
	{
		return (Snowboard7650.Game)field(Snowboard7650.class, "game").get(midlet);
	}

	/**
	 * Turns any reflection failure into an AssertionError, so the test fails with the cause
	 * attached.
	 */
	private static Field field(Class type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private Object value(String name)
	{
		try
		{
			return field(Snowboard7650.Game.class, name).get(game);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * The unboxing cast fails for any field that is not an int.
	 */
	private int get(String name)
	{
		return (Integer)value(name);
	}

	private void set(String name, int value)
	{
		try
		{
			field(Snowboard7650.Game.class, name).setInt(game, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private int[] ints(String name)
	{
		return (int[])value(name);
	}

	private int[][] ints2(String name)
	{
		return (int[][])value(name);
	}

	private String[][] names()
	{
		return (String[][])value("hiScoreNames");
	}

	private int[] player()
	{
		return ints("playerState");
	}

	private byte[] savedRecord() throws Exception
	{
		// Opens without creating, so this throws if nothing has been saved; it returns the first
		// record the enumeration yields.
		RecordStore store = RecordStore.openRecordStore("snowx", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return record;
	}

	private void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			game.paint(screen);
			frameCount++;
		}
	}

	/**
	 * Stops as soon as the condition holds, and fails if it is still false after limit frames.
	 */
	private void runUntil(BooleanSupplier condition, int limit)
	{
		for (int i = 0; i < limit && !condition.getAsBoolean(); i++)
		{
			frames(1);
		}
		assertTrue("reached within " + limit + " frames", condition.getAsBoolean());
	}

	private void press(int action)
	{
		int code = game.getKeyCode(action);
		game.keyPressed(code);
		// The frame between press and release lets the game see the key held for one step.
		frames(1);
		game.keyReleased(code);
		frames(1);
	}

	/** A key press on the host's own run loop. */
	private void hostPress(int action) throws Exception
	{
		game.keyPressed(game.getKeyCode(action));
		// The sleeps let the host loop paint while the key is held and after it is released.
		Thread.sleep(200);
		game.keyReleased(game.getKeyCode(action));
		Thread.sleep(100);
	}

	private void press(int action, int times)
	{
		for (int i = 0; i < times; i++)
		{
			press(action);
		}
	}

	/** Skips the 3-second logo. */
	private void title()
	{
		set("stateStart", get("stateStart") - 3001);
		// One frame lets the game see that 3 s have passed and switch to the title.
		frames(1);
	}

	/** From the logo to a new run on a difficulty, through the menus. */
	private void startLevel(int level)
	{
		title();
		press(FIRE);
		press(FIRE);
		press(DOWN, level);
		press(FIRE);
		// Zeroed so clock checks count only the frames of the run itself.
		frameCount = 0;
	}

	private void airborne(int height)
	{
		player()[0] = 3;
		// State 3 is the in-air state the trick tests start from; the negative value is the height
		// above ground.
		player()[10] = height;
	}

	/** Moves the finish just ahead of a rider at top speed. */
	private void finishAhead()
	{
		// Gives the rider top speed so the finish at 20 << 8 is reached in a few frames.
		player()[4] = get("maxSpeed");
		set("finishX", 20 << 8);
	}
}
