/*
 * Runs a snowboarding game as a MIDlet on a full-screen canvas: the rider goes down a slope drawn
 * in pseudo-3D, dodging obstacles, jumping, chaining key-combination tricks and passing between
 * flag pairs against a countdown, with a four-place high score table per difficulty kept in a
 * record store. startApp shows the Game canvas and starts one thread whose run loop sleeps
 * frameDelay ms and then forces a paint; paint calls Update, which draws and advances whichever
 * screen state is current. keyPressed and keyReleased only set or clear inputKeys, and Update
 * turns that into newly pressed keys by comparing with lastInput at the end of each frame.
 * loadResources runs once, after the logo has shown for three seconds, so images and depth tables
 * exist before later states use them, and a level's map is loaded in state 10 before startGame
 * reads it in state 6.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds the single Game canvas and the thread that drives its frames.
 */
public class Snowboard7650 extends MIDlet
{
	/**
	 * Built as the MIDlet is constructed, so the Game constructor (sounds, logo, stored settings)
	 * has finished before startApp first shows it.
	 */
	private Game game = new Game();
	Thread runner;

	public Snowboard7650()
	{
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(game);
		// A resume calls startApp again; the run loop started first goes on.
		if (runner == null)
		{
			runner = new Thread(game);
			runner.start();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
	}

	public void setNameBox()
	{
	}

	/**
	 * Acts as both the canvas and the frame loop; game data lives in its fields, read and changed
	 * by Update and the helpers it calls, while the key callbacks only write inputKeys.
	 */
	class Game extends FullCanvas implements Runnable
	{
		/**
		 * Kept so the menu's Exit entry can call notifyDestroyed on the enclosing MIDlet.
		 */
		private final Snowboard7650 midlet;

		//////////////////////////////////////

		private boolean initialized = false;

		//Depth projection tables
		private int[] rowDepths =
		{
			249, 235, 223, 212, 202, 193, 185, 178, 171, 164,
			158, 152, 147, 142, 138, 134, 130, 126, 122, 119,
			116, 113, 110, 107, 105, 102, 100, 97, 95, 93,
			91, 89, 88, 86, 84, 82, 81, 79, 78, 77, // 40
			75, 74, 73, 71, 70, 69, 68, 67, 66, 65,
			64, 63, 62, 61, 60, 60, 59, 58, 57, 56,
			56, 55, 54, 54, 53, 52, 52, 51, 50, 50,
			49, 49, 48, 48, 47, 47, 46, 46, 45, 45,
			44, 44, 43, 43, 42, 42, 42, 41, 41, 40,
			40, 40, 39, 39, 39, 38, 38, 38, 37, 37
		};

		/**
		 * Descending thresholds for 740/depth; the index of the first one the value reaches
		 * becomes scaleIndex, choosing one of 8 sprite sizes per obstacle type.
		 */
		private int scaleSizes[] =
		{
			16, 14, 12, 10, 8, 6, 4, 3
		};
		/////////////////////////////////////////////

		//Constants
		private static final int SCREEN_WIDTH = 176;
		private static final int SCREEN_HEIGHT = 208;
		/**
		 * Both fonts use this monospaced face, bold, in medium and large sizes.
		 */
		private static final int FONT_FACE = Font.FACE_MONOSPACE;
		private static final int MARGIN = 8;
		private static final int FRAME_SIZE = 6;

		//Images
		private Image playerSprites;
		/**
		 * Drawn in cells 37 to 39 of the name entry grid; picking those cells adds a space,
		 * deletes the last character, or submits the name.
		 */
		public Image[] char_images = new Image[3];
		/**
		 * One sheet holding every obstacle frame; obstacleOffsets gives each frame's size and
		 * place in it.
		 */
		private Image obstacleSprites;

		private Image background;

		/**
		 * Screen-sized off-screen image; setState(8) draws the name entry grid into it once and
		 * state 8 copies it to the screen each frame.
		 */
		private Image backBuffer;

		//Game Variables

		//Level
		private String difficultyNames[] =
		{
			"Easy", "Normal", "Difficult", "Extreme"
		};
		/**
		 * Rows are difficulty levels 0 to 3; only the first four entries of each row are read from
		 * storage, saved, ranked or drawn.
		 */
		private String hiScoreNames[][] =
		{
			{
				"Toby", "Lena", "Oscar", "Ivy", "Marlow", "Gwen", "Hugo", "Nora", "Felix", "Quinn"
			}, {
				"Toby", "Lena", "Oscar", "Ivy", "Marlow", "Gwen", "Hugo", "Nora", "Felix", "Quinn"
			}, {
				"Toby", "Lena", "Oscar", "Ivy", "Marlow", "Gwen", "Hugo", "Nora", "Felix", "Quinn"
			}, {
				"Toby", "Lena", "Oscar", "Ivy", "Marlow", "Gwen", "Hugo", "Nora", "Felix", "Quinn"
			}
		};
		/**
		 * Saved in two bytes, low byte first, so stored values range from 0 to 65535.
		 */
		private int hiScores[][] =
		{
			{
				1000, 950, 900, 850, 800, 750, 700, 650, 600, 550
			}, {
				1000, 950, 900, 850, 800, 750, 700, 650, 600, 550
			}, {
				1000, 950, 900, 850, 800, 750, 700, 650, 600, 550
			}, {
				1000, 950, 900, 850, 800, 750, 700, 650, 600, 550
			}
		};

		/**
		 * 128 ints, four per frame for 32 frames: width, height, and the x and y of the frame
		 * inside obstacleSprites. The frame for type t at scale index s starts at (t * 8 + s) * 4.
		 */
		private int[] obstacleOffsets;
		/**
		 * Same four-value layout for 29 rider frames, picked by playerState[3].
		 */
		private int[] playerOffsets;
		/**
		 * Ten 7 by 10 pixel tiles, one per digit, used by drawNDigitNumber.
		 */
		private Image[] digitImages;
		/**
		 * Drawn centred near the top while the rider is in the time-up mode 7.
		 */
		private Image trickTexts;
		/**
		 * 48 ints, eight per trick: entries from 0 hold the key bits of its combination ended by
		 * -1, entry 4 is how far current input has matched, entry 5 the first animation frame,
		 * entry 6 the number of frames, and entry 7 the points.
		 */
		private int trickData[];
		/**
		 * Indexed by the same trick number as trickData, for the popup text.
		 */
		private String trickNames[] =
		{
			"INDY", "NOSE GRAB", "TAIL GRAB", "METHOD", "SPIN", "FLIP"
		};
		/**
		 * Order matches the cases in state 2: 0 picks difficulty, 1 options, 2 about, 3 exits.
		 */
		private String menuItems[] =
		{
			"Start", "Options", "About", "Exit"
		};
		private String optionItems[] =
		{
			"Sound On", "Back"
		};
		/**
		 * Wrapped into lineChars by wrapText each time the about screen opens; each '\n' also
		 * produces a blank line.
		 */
		private String aboutText =
			"The aim of the game is to Snowboard down the slope while avoiding the obstacles and performing tricks off the jumps.\nPoints are awarded for passing between the red flags and the tricks themselves.\nThe tricks are performed by pressing a combination of keys. To get you started try pressing up and then up again while in the air.\nDeveloped by Northgate Pixel Works. Copyright 2002. V1.0";

		/**
		 * Frames left to show the trick name or landing score popup; counts down only while not
		 * paused.
		 */
		private int trickTimer;

		/**
		 * level is the chosen difficulty 0 to 3 and picks the map, top speed, start time and high
		 * score row; displayedLevel is the row the title screen shows, cycling through all four.
		 */
		private int level, displayedLevel;
		/**
		 * Four bytes per record: record 0 holds the finish distance in bytes 0 and 1; each later
		 * record holds a lateral position in byte 0 (16 is the centre line, 255 ends the map), a
		 * distance in units of 8 in bytes 1 and 2, low byte first, and type plus one in byte 3.
		 */
		private byte[] loadedMap;
		private byte[] currentMap;

		private byte[] spareBytes = new byte[2];
		private int spareIntA, spareIntB;

		private int state;
		/**
		 * Time in ms, cut to int, when the current logo or title phase began; only differences of
		 * such values are used.
		 */
		private int stateStart;
		private int frameCounter;
		/**
		 * Milliseconds slept between frames, and also the number of frames per tick of the
		 * countdown; at 40, a tick takes 40 frames, about 1.6 s plus drawing time.
		 */
		private int frameDelay;
		private int slotA;
		private int slotB;
		/**
		 * Last trick started, so an immediate repeat scores half.
		 */
		private int lastTrick;
		/**
		 * Trick matched during another trick's animation, started when that one ends; -1 for none.
		 */
		private int nextTrick;
		/**
		 * Trick whose name the popup shows; -1 switches the popup to the landing score.
		 */
		private int currentTrick;
		private int slotC;
		private int slotD;
		/**
		 * Cursor shared by every screen: menu row, first about line shown, pause choice, or name
		 * grid cell 0 to 39.
		 */
		private int selection;
		private int nameLength;
		private int maxSpeed;
		/**
		 * Trick count and points gathered during one airborne spell, paid out on landing.
		 */
		private int trickCount;
		private int trickPoints;
		/**
		 * Distance at which the level ends, in the same units as playerState[2].
		 */
		private int finishX;
		private int mapIndex;
		/**
		 * Look-ahead edge up to which records were spawned; spawning is skipped in a frame where
		 * it has not moved.
		 */
		private int mapEnd;
		/**
		 * Distance of the next unread record in whole units, or Integer.MAX_VALUE once the end
		 * marker is read, which stops every spawn loop.
		 */
		private int nextObstacleX;
		/**
		 * Next obstacle slot to fill; slots go down by 4 and wrap from 0 to 124.
		 */
		private int obstacleIndex;
		/**
		 * 1 while the first flag of a pair is recorded and waiting for its partner.
		 */
		private int gateOpen;
		/**
		 * Read and write positions in gateEdges, each moving down by 4 and wrapping from 0 to 28.
		 */
		private int gateRead;
		private int gateWrite;

		// 0 mode, 1 x, 2 distance, 3 frame, 4 speed, 5 score, 6 timer, 7 time left,
		// 9 acceleration, 10 height, 11 step, 12 vertical speed, 13 last trick frame,
		// 14 idle input count, 17 trick points
		private int playerState[];
		/**
		 * Screen row of the ground for each whole depth; stored as bytes, so readers mask with
		 * 0xff.
		 */
		private byte groundY[];
		//Sprite scale per depth
		private byte scaleIndex[];

		/**
		 * Set once the finish is passed; stops the countdown and, in state 7, unlocks the next
		 * level.
		 */
		private int levelDone;

		/**
		 * 32 slots of four ints: a -1 marker, lateral position, depth times 256 (0 means free),
		 * and type.
		 */
		private int obstacles[];
		/**
		 * 8 gates of four ints: first flag's lateral position and distance, then the second
		 * flag's; a negative entry 3 marks the gate empty, so half-built gates are never tested.
		 */
		private int gateEdges[];

		/**
		 * Bit 0 turns sound on; saved with the high scores.
		 */
		private int optionFlags;
		// A set bit marks a locked difficulty level
		private int lockMask;
		/**
		 * 1 while the pause box is shown; rider physics, obstacle motion and the countdown stop.
		 */
		private int paused;
		private int lastInput;
		/**
		 * Key bit set by keyPressed: 1 left, 2 right, 4 up, 8 down, 16 fire; 0 after any release.
		 */
		private int inputKeys;

		private int startValue;
		private int finalScore;

		private Font plainFont;
		private Font titleFont;

		/**
		 * Three ASCII digits of the last landing score and a terminator.
		 */
		private char scoreChars[] = new char[4];
		private char nameChars[];

		/**
		 * One entry per wrapped line: its character count, or -1 for a blank line; lineWrapNum is
		 * how many entries are filled.
		 */
		public int lineWrap[];
		public int lineWrapNum;
		private char lineChars[][];

		/**
		 * Played only while bit 0 of optionFlags is set.
		 */
		private Sound trickSound;
		private Sound flagSound;

		//Load Images
		private void loadResources()
		{
			// Every load here shares one try, so the first failing load skips the rest of this
			// block; the arrays and tables built after the catch are made either way.
			try
			{
				// Replaces the logo shown in state 0 with the picture state 1 draws.
				titleImage = Image.createImage("/title.png");
				backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
				lineChars = new char[40][64];
				lineWrap = new int[40];
				nameChars = new char[12];

				char_images[0] = Image.createImage("/chr-spc.png");
				char_images[1] = Image.createImage("/chr-del.png");
				char_images[2] = Image.createImage("/chr-ret.png");

				playerSprites = Image.createImage("/playarr.png");
				obstacleSprites = Image.createImage("/obsarr.png");

				background = Image.createImage("/bg.png");

				// 512 bytes, read as 128 little-endian ints.
				obstacleOffsets = toIntArray(ReadByteArray("obsoff.bin", 32 * 4 * 4), 32 * 4 * 4);
				playerOffsets = toIntArray(ReadByteArray("playoff.bin", 29 * 4 * 4), 29 * 4 * 4);

				digitImages = new Image[10];
				Image numbers = Image.createImage("/numbers.png");

				for (int i = 0; i < 10; i++)
				{
					// Each tile copies a 7-pixel slice of the strip, shifted left by 7 times the
					// digit, onto a light grey fill.
					digitImages[i] = Image.createImage(7, 10);
					Graphics digitGraphics = digitImages[i].getGraphics();
					digitGraphics.setColor(0xd0d0d0);
					digitGraphics.fillRect(0, 0, 7, 10);
					digitGraphics.drawImage(numbers, -i * 7, 0, Graphics.TOP | Graphics.LEFT);
				}

				trickTexts = Image.createImage("/texts.png");
				// 192 bytes, read as 48 ints.
				trickData = toIntArray(ReadByteArray("tricks.bin", 4 * 8 * 6), 4 * 8 * 6);
			}
			catch (Exception e) {}

			obstacles = new int[32 * 4];
			gateEdges = new int[8 * 4];
			playerState = new int[18];
			// groundY and scaleIndex are indexed by whole depth, an obstacle's depth shifted right
			// by 8.
			groundY = new byte[500];
			scaleIndex = new byte[500];

			int i;

			// Defaults before the table loop: depths below 50 get -48, which reads as row 208, the
			// bottom edge, once masked, and the rest get the horizon row 108. The loop then
			// overwrites depths 38 to 249, so 37 and below stay at 208 and 250 to 499 stay at the
			// horizon.
			for (i = 0; i < 50; i++)
			{
				groundY[i] =  - 48;
			}

			for (i = 50; i < 500; i++)
			{
				groundY[i] = 108;
			}

			// Each pass maps the depths between two neighbouring rowDepths entries to one screen
			// row, 108 plus the entry index. For example, i=0 gives depths 249 down to 236 on row
			// 108, and i=97 gives depth 38 on row 205. Rows above 127 wrap negative in the byte,
			// so readers mask with 0xff.
			for (i = 0; i < 99; i++)
			{
				for (int j = rowDepths[i]; j > rowDepths[i + 1]; j--)
				{
					groundY[j] = (byte)(i + 108);
				}
			}

			// Picks a sprite scale per depth from 740/depth: the first scaleSizes entry not
			// above it. For example, depth 50 gives 14 and index 1, depth 92 gives 8 and index 4,
			// and any value of 3 or less gives 7.
			for (i = 0; i < 500; i++)
			{
				int value;

				// Depth 0 would divide by zero, so it takes 16, giving index 0.
				if (i > 0)
				{
					value = 740 / i;
				}
				else
				{
					value = 16;
				}

				if (value >= 3)
				{
					for (int j = 0; j < 8; j++)
					{
						if (value >= scaleSizes[j])
						{
							scaleIndex[i] = (byte)j;
							break;
						}
					}
				}
				else
				{
					scaleIndex[i] = 7;
				}
			}
		}

		private void loadLevel()
		{
			try
			{
				// A level outside 0 to 3 leaves loadedMap as it was. Each size is the record count
				// times 4 bytes.
				switch (level)
				{
					case 0:
						loadedMap = ReadByteArray("level1.map", 387 * 4);
						break;
					case 1:
						loadedMap = ReadByteArray("level2.map", 607 * 4);
						break;
					case 2:
						loadedMap = ReadByteArray("level3.map", 1009 * 4);
						break;
					case 3:
						loadedMap = ReadByteArray("level4.map", 1095 * 4);
						break;
				}
			}
			catch (Exception e) {}
		}

		private int loadHiScores()
		{
			RecordStore hiScoreStore;
			RecordEnumeration records = null;
			byte[] tempBytes;
			int i, j, k, count;

			// Opening without create makes a missing store throw, so the constructor's defaults
			// stay and 0 is returned.
			try
			{
				//Open the store
				hiScoreStore = RecordStore.openRecordStore("snowx", false);

				//Read the data!
				tempBytes = new byte[258];
				records = hiScoreStore.enumerateRecords(null, null, false);
				// Reads the record listed first; saveHiScores keeps the store at one record.
				hiScoreStore.getRecord(records.nextRecordId(), tempBytes, 0);

				//Close the store
				hiScoreStore.closeRecordStore();

				//Unpack the settings and scores
				optionFlags = tempBytes[0]&0xff;
				// Byte 0 holds optionFlags and byte 1 lockMask; the rest is 4 levels of 4 entries
				// of 16 bytes.
				lockMask = tempBytes[1]&0xff;

				byte[] nameData = new byte[16];

				for (j = 0; j < 4; j++)
				{
					for (i = 0; i < 4; i++)
					{
						count = 0;

						for (k = 0; k < 14; k++)
						{
							// Each entry is 14 name bytes padded with zeros and two score bytes,
							// low first. Level 1, entry 2 starts at 1 * 64 + 2 * 16 + 2 = 98: name
							// in 98 to 111, score in 112 and 113.
							if (tempBytes[j * 4 * 16 + i * 16 + k + 2] != 0)
							{
								nameData[k] = tempBytes[j * 4 * 16 + i * 16 + k + 2];
								count ++;
							}
						}

						hiScoreNames[j][i] = new String(nameData, 0, count);
						hiScores[j][i] = tempBytes[j * 4 * 16 + i * 16 + 2 + 14]&0xff | (tempBytes[j * 4 * 16 + i * 16 + 2 + 15]&0xff) << 8;
					}
				}

				return 1;
			}
			catch (Exception e)
			{
				return 0;
			}
		}

		private void saveHiScores()
		{
			RecordStore hiScoreStore;
			byte[] tempBytes;
			int i, j, k, count;

			System.gc();

			tempBytes = new byte[258];

			// Same layout loadHiScores reads, 258 bytes in all.
			tempBytes[0] = (byte)optionFlags;
			tempBytes[1] = (byte)lockMask;

			for (j = 0; j < 4; j++)
			{
				for (i = 0; i < 4; i++)
				{
					count = hiScoreNames[j][i].length();

					// Names are cut to 14 bytes and the rest of the field zero-padded.
					byte[] tempNameBytes = hiScoreNames[j][i].getBytes();

					for (k = 0; k < 14; k++)
					{
						if (k < count)
						{
							tempBytes[j * 4 * 16 + i * 16 + k + 2] = tempNameBytes[k];
						}
						else
						{
							tempBytes[j * 4 * 16 + i * 16 + k + 2] = 0;
						}
					}

					//Save high score
					tempBytes[j * 4 * 16 + i * 16 + 2 + 14] = (byte)(hiScores[j][i] & 255);
					tempBytes[j * 4 * 16 + i * 16 + 2 + 15] = (byte)((hiScores[j][i] >> 8) & 255);
				}
			}

			//Delete the record store if it exists
			try
			{
				// The store is deleted and made again with one record, so loadHiScores finds the
				// data as the first record; a missing store only throws here, which is ignored.
				RecordStore.deleteRecordStore("snowx");
			}
			catch (Exception e)
			{
			}

			//Try and open the record store
			try
			{
				hiScoreStore = RecordStore.openRecordStore("snowx", true);
				// Any failure here is dropped, leaving nothing saved.
				hiScoreStore.addRecord(tempBytes, 0, 258);

				//Close the store
				hiScoreStore.closeRecordStore();
			}
			catch (Exception e) {}
		}

		/**
		 * Four places per level are checked, saved and shown.
		 */
		public boolean checkHiScore(int difficultyLevel, int score)
		{
			int i;

			for (i = 0; i < 4; i++)
			{
				// Strictly greater, so a tie with fourth place does not qualify.
				if (score > hiScores[difficultyLevel][i])
				{
					return true;
				}
			}

			return false;
		}

		public void addHiScore(int difficultyLevel, int score, String name)
		{
			int i, j;

			// Takes the first place the score beats, moves the lower ones down and drops the old
			// fourth. With 1000, 950, 900, 850 and a score of 920, place 2 is taken, 900 moves to
			// place 3 and 850 is dropped. Saves at once.
			for (i = 0; i < 4; i++)
			{
				if (score > hiScores[difficultyLevel][i])
				{
					for (j = 3; j > i; j--)
					{
						hiScoreNames[difficultyLevel][j] = hiScoreNames[difficultyLevel][j - 1];
						hiScores[difficultyLevel][j] = hiScores[difficultyLevel][j - 1];
					}

					hiScoreNames[difficultyLevel][i] = name;
					hiScores[difficultyLevel][i] = score;

					saveHiScores();

					break;
				}
			}
		}

		public void drawHiScore(Graphics g)
		{
			int i;

			g.setFont(titleFont);
			g.setColor(0x000000);
			g.drawString(difficultyNames[displayedLevel], SCREEN_WIDTH/2, 0, Graphics.HCENTER | Graphics.TOP);

			// Places 1 to 4 are drawn at y 26, 42, 58 and 74, rank right-aligned at 22 and score
			// right-aligned at 174.
			for (i = 1; i < 5; i++)
			{
				g.drawString(String.valueOf(i), 22, 10 + 16 * i, Graphics.RIGHT | Graphics.TOP);
				g.drawString(hiScoreNames[displayedLevel][i - 1], 24, 10 + 16 * i, Graphics.LEFT | Graphics.TOP);
				g.drawString(String.valueOf(hiScores[displayedLevel][i - 1]), 174, 10 + 16 * i, Graphics.RIGHT | Graphics.TOP);
			}
		}

		public void startGame()
		{
			// Shares the array; the map is not copied.
			currentMap = loadedMap;

			for (int i = 0; i < 18; i++)
			{
				playerState[i] = 0;
			}

			playerState[7] = 240;

			slotA =  - 1;
			slotB =  - 1;
			slotC =  - 1;
			slotD =  - 1;
			lastTrick =  - 1;

			paused = 0;

			// 3072 on Easy up to 6144 on Extreme.
			maxSpeed = 3072 + (level * 1024);

			obstacleIndex =  - 1;

			levelDone = 0;
			frameCounter = 0;

			initObstacles(currentMap);

			// With frameDelay 40: 40960 / 40 / 6 = 170, so Easy starts with 160 ticks, Normal 148,
			// Difficult 136, Extreme 124.
			int baseTime = 40960 / frameDelay / 6;

			switch (level)
			{
				case 0:
					playerState[7] = baseTime + 10 - 20;
					break;
				case 1:
					playerState[7] = baseTime + 8 - 30;
					break;
				case 2:
					playerState[7] = baseTime + 6 - 40;
					break;
				case 3:
					playerState[7] = baseTime + 4 - 50;
					break;
			}
		}

		public void endGame()
		{
		}

		void initObstacles(byte[] loadedMap)
		{
			int i;

			// Empties all 8 gates by marking entry 3 negative.
			for (i = 28; i >= 0; i -= 4)
			{
				gateEdges[i + 3] =  - 1;
			}

			// Frees all 32 obstacle slots; a zero depth also ends the draw loop's walk.
			for (i = 124; i >= 0; i -= 4)
			{
				obstacles[i + 2] = 0;
			}

			// With the rider at distance 0, everything within the look-ahead depth is placed
			// before play starts.
			int gameScreenEdge = rowDepths[0];

			obstacleIndex = 124;

			gateWrite = 28;
			gateRead = 28;

			// Two bytes, low first, shifted by 11: 8 per map unit and 256 for the fraction. A
			// stored 100 gives 204800.
			finishX = ((loadedMap[0]&0xff) | ((loadedMap[1]&0xff) << 8)) << 11;

			mapIndex = 1;
			gateOpen = 0;

			if ((loadedMap[mapIndex * 4 + 0]&0xff) == 255)
			{
				nextObstacleX = Integer.MAX_VALUE;
			}
			else
			{
				nextObstacleX = ((loadedMap[mapIndex * 4 + 1]&0xff) | ((loadedMap[mapIndex * 4 + 2]&0xff) << 8)) << 3;
			}

			for (int x = 0; x < gameScreenEdge; x++)
			{
				// A while, so several records at one distance are all placed; records must come in
				// ascending distance order, since each is taken only when the scan reaches its
				// exact distance.
				while (x == nextObstacleX)
				{
					obstacles[obstacleIndex + 0] =  - 1;
					// Byte 0 minus 16, negated and scaled by 512: 16 puts it on the centre line
					// and 20 gives -2048.
					obstacles[obstacleIndex + 1] =  - (loadedMap[mapIndex * 4 + 0] - 16) * 512;
					obstacles[obstacleIndex + 2] = nextObstacleX << 8;
					obstacles[obstacleIndex + 3] = loadedMap[mapIndex * 4 + 3] - 1;

					// Types above 3 are drawn as type 1, as in the spawns during a run.
					if (obstacles[obstacleIndex + 3] > 3)
					{
						obstacles[obstacleIndex + 3] = 1;
					}

					// Consecutive type-3 records pair into a gate. The second closes it only if it
					// lies less than 32768 (128 whole units) past the first, and the write slot
					// moves only then; either way the next type-3 record starts a new pair.
					if (obstacles[obstacleIndex + 3] == 3)
					{
						if (gateOpen == 0)
						{
							gateEdges[gateWrite + 0] = obstacles[obstacleIndex + 1];
							gateEdges[gateWrite + 1] = nextObstacleX << 8;

							gateOpen = 1;
						}
						else
						{
							if (((nextObstacleX << 8) - gateEdges[gateWrite + 1]) < 32768)
							{
								gateEdges[gateWrite + 2] = obstacles[obstacleIndex + 1];
								gateEdges[gateWrite + 3] = nextObstacleX << 8;

								gateWrite -= 4;

								if (gateWrite < 0)
								{
									gateWrite = 28;
								}
							}
							gateOpen = 0;
						}
					}

					obstacleIndex -= 4;

					if (obstacleIndex < 0)
					{
						obstacleIndex = 124;
					}

					mapIndex++;

					if ((loadedMap[mapIndex * 4 + 0]&0xff) == 255)
					{
						nextObstacleX = Integer.MAX_VALUE;
					}
					else
					{
						nextObstacleX = ((loadedMap[mapIndex * 4 + 1]&0xff) | ((loadedMap[mapIndex * 4 + 2]&0xff) << 8)) << 3;
					}
				}
			}

			// Matches the first frame's look-ahead edge, so that frame spawns nothing twice.
			mapEnd = gameScreenEdge;
		}

		public void drawNDigitNumber(Graphics g, int x, int y, int number, int digits)
		{
			// Draws right to left from the last place, padding with zeros: 42 in four digits at x
			// 65 draws 2 at 86, 4 at 79 and 0 at 72 and 65.
			int newX = x + ((digits - 1) * 7);

			for (int i = 0; i < digits; i++)
			{
				int digit = number % 10;

				g.drawImage(digitImages[digit], newX, y, Graphics.TOP | Graphics.LEFT);

				number = number / 10;

				newX -= 7;
			}
		}

		private byte[] trickSoundData = { 2, 74, 58, -128, 64, 1, 81, -51, -88, -125, 84, 57, 68, -111, -95, 58, 22, 64, 0 };

		private byte[] flagSoundData = { 2, 74, 58, -128, 64, 0, -79, -51, -88, -125, -108, 0, 0 };
		private Image titleImage;

		public Game()
		{
			midlet = Snowboard7650.this;

			System.gc();

			Runtime.getRuntime().freeMemory();

			// Each sound is built and then initialised from the same tone data.
			trickSound = new Sound(trickSoundData, Sound.FORMAT_TONE);
			flagSound = new Sound(flagSoundData, Sound.FORMAT_TONE);

			trickSound.init(trickSoundData, Sound.FORMAT_TONE);
			flagSound.init(flagSoundData, Sound.FORMAT_TONE);

			//Load the title screen
			try
			{
				// Only the logo is loaded here; the rest waits for loadResources at the end of
				// state 0.
				titleImage = Image.createImage("/logo.png");
			}
			catch (Exception e) {}

			plainFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			titleFont = Font.getFont(FONT_FACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

			mapEnd = 0;
			startValue = 49;

			frameDelay = 40;

			optionFlags = 1;

			// Difficult (bit 4) and Extreme (bit 8) start locked; a stored mask from loadHiScores
			// replaces this.
			lockMask = 4 | 8;

			System.gc();

			Runtime.getRuntime().freeMemory();

			loadHiScores();

			// Records the start time for the three-second logo; initialized is set last so paint
			// draws nothing earlier.
			setState(0);
			initialized = true;
		}

		public byte[] ReadByteArray(String path, int length)
		{
			InputStream anInputStream = null;
			byte[] aByteArray = null;

			try
			{
				// A path without a leading slash is resolved against the class's package; this
				// file declares none, so it is the resource root.
				anInputStream = this.getClass().getResourceAsStream(path);
				// The array is made at full length before reading, so a short stream leaves zeros
				// at the end, and a missing resource (null stream) is caught and still returns the
				// zero-filled array.
				aByteArray = new byte[length];
				int count = 0;
				int read;

				// A stream may hand out fewer bytes than asked for in one read.
				while (count < length && (read = anInputStream.read(aByteArray, count, length - count)) > 0)
				{
					count += read;
				}
				anInputStream.close();
			}
			catch (Exception e)
			{
				System.out.println("Byte Array not found!\n" + e);
			}
			return aByteArray;
		}

		private int[] toIntArray(byte[] source, int length)
		{
			int[] result = new int[length >> 2];
			int i = 0;
			int j = 0;

			while (i < length >> 2)
			{
				// Four bytes, low first, per int: bytes 10, 1, 0, 0 give 266.
				result[i] = source[j]&0xff | ((source[j + 1]&0xff) << 8) | ((source[j + 2]&0xff) << 16) | ((source[j + 3]&0xff) << 24);

				i++;
				j += 4;
			}
			return result;
		}

		/**
		 * Fills lineChars and lineWrap with line lengths. A '\n' ends the line and adds a -1 entry
		 * for a blank line. Wider than SCREEN_WIDTH breaks after the last space, and the scan
		 * restarts there. Limits are 40 lines of 64 characters.
		 */
		private void wrapText(String text)
		{
			int num_lines = 0;
			int line_pos = 0;
			int wrap_pos =  - 1;
			int line_len = 0;
			int pos = 0;

			while (pos < text.length())
			{
				// Remembers the last space on the current line as the break point.
				if (text.charAt(pos) == ' ')
				{
					wrap_pos = pos;
				}

				if (text.charAt(pos) == '\n')
				{
					// line_len then marks the index of the first character after the '\n', where
					// the next line starts.
					lineWrap[num_lines] = line_pos;
					num_lines++;
					lineWrap[num_lines] =  - 1;
					num_lines++;

					line_pos = 0;
					line_len = pos + 1;
					wrap_pos =  - 1;
				}
				else
				{
					line_pos++;
					// Column is the offset from the line's first character.
					lineChars[num_lines][pos - line_len] = text.charAt(pos);

					if (plainFont.charsWidth(lineChars[num_lines], 0, pos - line_len + 1) > SCREEN_WIDTH)
					{
						if (wrap_pos ==  - 1)
						{
							// With no space on the line, the break falls after the character that
							// overflowed, so that character stays on the full line.
							wrap_pos = line_len + line_pos - 1;
						}

						lineWrap[num_lines] = wrap_pos - line_len + 1;
						line_len = wrap_pos + 1;
						line_pos = 0;
						num_lines++;
						// Rewinds to the break; the pos++ below resumes right after it, re-copying
						// the carried-over characters into the new line.
						pos = wrap_pos;
						wrap_pos =  - 1;
					}
				}
				pos++;
			}

			// Text after the last break becomes the final line.
			if (text.length() - line_len > 0)
			{
				lineWrap[num_lines] = text.length() - line_len;
				num_lines++;
			}

			lineWrapNum = num_lines;
		}

		// States: 0 logo, 1 title and hi scores, 2 menu, 3 options, 4 about, 5 difficulty,
		// 6 playing, 7 game over, 8 name entry, 9 back to title, 10 level loading
		public void setState(int newState)
		{
			state = newState;

			switch (newState)
			{
				case 0:
					// Cast to int; subtracting two such values still gives the right difference.
					stateStart = (int)System.currentTimeMillis();
					break;
				case 1:
					// The title cycle begins with the table of the last played level.
					displayedLevel = level;
					stateStart = (int)System.currentTimeMillis();
					endGame();
					break;
				case 2:
					selection = 0;
					break;
				case 3:
					selection = 0;
					break;
				case 4:
					// Wrapped once on entry; selection then counts lines scrolled.
					wrapText(aboutText);
					selection = 0;
					break;
				case 6:
					startGame();
					break;
				case 8:
				{
					selection = 0;
					nameLength = 0;

					//Draw the character grid into the back buffer
					Graphics bufferGraphics = backBuffer.getGraphics();
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					bufferGraphics.setFont(titleFont);
					bufferGraphics.setColor(0x000000);
					bufferGraphics.drawString("Enter Name", SCREEN_WIDTH/2, 0, Graphics.HCENTER | Graphics.TOP);
					bufferGraphics.setFont(plainFont);

					for (int row = 0; row < 4; row++)
					{
						for (int column = 0; column < 10; column++)
						{
							// Cells 0 to 9 show '0' to '9', 10 to 35 show 'A' to 'Z' (55 + 10 is
							// 'A'), 36 a dot and 37 to 39 the three images; cell c sits at x 16 +
							// 16 * (c % 10), y 40 + 24 * (c / 10).
							int cell = row * 10 + column;

							if (cell < 10)
							{
								bufferGraphics.drawChar((char)(48 + cell), 16 + column * 16, 40 + row * 24, Graphics.HCENTER | Graphics.TOP);
							}
							else if (cell < 36)
							{
								bufferGraphics.drawChar((char)(55 + cell), 16 + column * 16, 40 + row * 24, Graphics.HCENTER | Graphics.TOP);
							}
							else if (cell == 36)
							{
								bufferGraphics.drawChar('.', 16 + column * 16, 40 + row * 24, Graphics.HCENTER | Graphics.TOP);
							}
							else if (cell > 36)
							{
								bufferGraphics.drawImage(char_images[cell - 37], 16 + column * 16, 40 + row * 24 - 4, Graphics.HCENTER | Graphics.TOP);
							}
						}
					}
					break;
				}
			}
		}

		private int findTrickInput(int key)
		{
			// Any new key resets the idle count used to drop half-typed combinations.
			playerState[14] = 0;

			for (int i = 0; i < 6; i++)
			{
				// A trick advances when the key equals the entry at its progress, else it starts
				// over; a wrong key is not rechecked as a fresh first key. For a combination
				// stored as 4, 4, -1, two Up presses reach -1 on the second press.
				if (trickData[i * 8 + trickData[i * 8 + 4]] == key)
				{
					trickData[i * 8 + 4]++;
				}
				else
				{
					trickData[i * 8 + 4] = 0;
				}

				// The lowest-numbered completed trick wins and the loop stops, so later tricks'
				// progress is left untouched this call.
				if (trickData[i * 8 + trickData[i * 8 + 4]] ==  - 1)
				{
					trickData[i * 8 + 4] = 0;

					return i;
				}
			}

			return  - 1;
		}

		private void startTrick(int trick)
		{
			currentTrick = trick;

			// The name shows for 30 frames; the animation steps one frame every 3 frames from
			// entry 5 up to entry 5 plus entry 6.
			trickTimer = 30;
			playerState[6] = 3;
			playerState[3] = trickData[trick * 8 + 5];
			playerState[0] = 4;
			playerState[13] = trickData[trick * 8 + 5] + trickData[trick * 8 + 6];
			playerState[17] = trickData[trick * 8 + 7];

			//Repeating the same trick scores half
			if (lastTrick == currentTrick)
			{
				// Halves by shifting: 25 points become 12.
				playerState[17] = playerState[17] >> 1;
			}

			lastTrick = currentTrick;
			nextTrick =  - 1;

			if ((optionFlags & 1) != 0)
			{
				trickSound.play(1);
			}
		}

		private void clearTrickInput()
		{
			for (int i = 0; i < 6; i++)
			{
				trickData[i * 8 + 4] = 0;
			}
		}

		public void Update(Graphics g)
		{
			//Keys newly pressed since the last frame
			int newKeys = inputKeys & ~lastInput;

			if (state == 0)
			{
				g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				// The blocking asset load runs inside this paint, after three seconds of logo.
				if ((int)System.currentTimeMillis() - stateStart > 3000)
				{
					loadResources();
					setState(1);
				}
			}
			else if (state == 1)
			{
				int elapsed = (int)System.currentTimeMillis() - stateStart;

				// Each 10-second cycle shows the picture for 5 s and one table for 5 s, then moves
				// to the next level's table, wrapping after 3 through the &3.
				if (elapsed < 5000)
				{
					g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					drawHiScore(g);

					if (elapsed > 10000)
					{
						stateStart = (int)System.currentTimeMillis();
						displayedLevel++;
						displayedLevel &= 3;
					}
				}

				if ((newKeys & 16) != 0)
				{
					setState(2);
				}
			}
			else if (state == 2)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xffffff);
				g.drawString("Menu", SCREEN_WIDTH/2, 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x000000);

				for (int i = 0; i < 4; i++)
				{
					if (i == selection)
					{
						g.setColor(0xff0000);
					}
					else
					{
						g.setColor(0x000000);
					}

					g.drawString(menuItems[i], SCREEN_WIDTH/2, i * 20 + 24, Graphics.HCENTER | Graphics.TOP);
				}

				if ((newKeys & 4) != 0 && selection > 0)
				{
					selection--;
				}

				if ((newKeys & 8) != 0 && selection < 3)
				{
					selection++;
				}

				if ((newKeys & 16) != 0)
				{
					switch (selection)
					{
						case 0:
							setState(5);
							break;
						case 1:
							setState(3);
							break;
						case 2:
							setState(4);
							break;
						case 3:
							midlet.notifyDestroyed();
							break;
					}
				}
			}
			else if (state == 3)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xffffff);
				g.drawString("Options", SCREEN_WIDTH/2, 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x000000);

				for (int i = 0; i < 2; i++)
				{
					if (i == selection)
					{
						g.setColor(0xff0000);
					}
					else
					{
						g.setColor(0x000000);
					}

					if (i == 0)
					{
						if ((optionFlags & 1) != 0)
						{
							g.drawString("Sound On", SCREEN_WIDTH/2, i * 20 + 24, Graphics.HCENTER | Graphics.TOP);
						}
						else
						{
							g.drawString("Sound Off", SCREEN_WIDTH/2, i * 20 + 24, Graphics.HCENTER | Graphics.TOP);
						}
					}
					else
					{
						g.drawString("Back", SCREEN_WIDTH/2, i * 20 + 24, Graphics.HCENTER | Graphics.TOP);
					}
				}

				if ((newKeys & 4) != 0 && selection > 0)
				{
					selection--;
				}

				if ((newKeys & 8) != 0 && selection < 1)
				{
					selection++;
				}

				if ((newKeys & 16) != 0)
				{
					switch (selection)
					{
						case 0:
							optionFlags ^= 1;
							break;
						case 1:
							// Settings share the high score record, so leaving options rewrites
							// it.
							saveHiScores();
							setState(2);
							break;
					}
				}
			}
			else if (state == 4)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xffffff);
				g.drawString("About", SCREEN_WIDTH/2, 1, Graphics.HCENTER | Graphics.TOP);
				g.setFont(plainFont);
				g.setColor(0x000000);

				int charCount = 0;

				for (int i = 0; i < selection; i++)
				{
					if (lineWrap[i] ==  - 1)
					{
						charCount++;
					}
					else
					{
						charCount += lineWrap[i];
					}
				}

				// Draws lines from the scroll position 14 pixels apart from y 24, stopping once a
				// line lands past the bottom edge; blank entries take a row but draw nothing.
				for (int i = selection; i < lineWrapNum; i++)
				{
					if (lineWrap[i] < 0)
					{
						charCount++;
					}
					else
					{
						if (lineWrap[i] > 0)
						{
							g.drawChars(lineChars[i], 0, lineWrap[i], 0, (i - selection) * 14 + 24, Graphics.LEFT | Graphics.TOP);
						}

						charCount += lineWrap[i];
					}

					if ((i - selection) * 14 + 24 > SCREEN_HEIGHT)
					{
						break;
					}
				}

				if ((newKeys & 4) != 0 && selection > 0)
				{
					selection--;
				}

				// Scrolling stops when 11 lines remain: 12 * 14 + 24 = 192 still passes the test
				// against 188, while 11 lines give 178.
				if ((newKeys & 8) != 0 && (lineWrapNum - selection) * 14 + 24 > 188)
				{
					selection++;
				}

				if ((newKeys & 16) != 0)
				{
					setState(2);
				}
			}
			else if (state == 5)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setFont(titleFont);
				g.setColor(0x000000);
				g.fillRect(0, 0, SCREEN_WIDTH, 18);
				g.setColor(0xffffff);
				g.drawString("Difficulty", SCREEN_WIDTH/2, 1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x000000);

				for (int i = 0; i < 4; i++)
				{
					// A locked level is grey even under the cursor.
					if ((lockMask & 1 << i) != 0)
					{
						g.setColor(0xa0a0a0);
					}
					else if (i == selection)
					{
						g.setColor(0xff0000);
					}
					else
					{
						g.setColor(0x000000);
					}

					g.drawString(difficultyNames[i], SCREEN_WIDTH/2, i * 20 + 24, Graphics.HCENTER | Graphics.TOP);
				}

				// Each of the two highest levels that is locked shortens the cursor's range by
				// one; with the default mask the cursor stops at Normal.
				int lastLevel = 3;

				if ((lockMask & 8) != 0)
				{
					lastLevel--;
				}

				if ((lockMask & 4) != 0)
				{
					lastLevel--;
				}

				if ((newKeys & 4) != 0 && selection > 0)
				{
					selection--;
				}

				if ((newKeys & 8) != 0 && selection < lastLevel)
				{
					selection++;
				}

				level = selection;

				if ((newKeys & 16) != 0 && (lockMask & 1 << level) == 0)
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					// State 10 loads the map on the next frame, then starts play.
					setState(10);
				}
			}
			else if (state == 6)
			{
				// Previous position, kept for the flag crossing test and for placing newly spawned
				// obstacles.
				int oldX = playerState[1];
				int oldDistance = playerState[2];

				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setGrayScale(255);
				// White ground from the horizon row 108 to the bottom.
				g.fillRect(0, 108, SCREEN_WIDTH, 100);

				//Count down the time left
				if (paused == 0 && levelDone == 0)
				{
					frameCounter++;

					if (frameCounter >= frameDelay)
					{
						frameCounter = 0;

						// When time reaches 0, mode 7 holds for frameDelay * 4 frames (160 at 40
						// ms) before returning to the title; the mode check keeps that count from
						// restarting.
						if (playerState[7] > 0)
						{
							playerState[7]--;
						}
						else if (playerState[0] != 7)
						{
							playerState[6] = frameDelay * 4;
							playerState[0] = 7;
						}
					}
				}

				drawNDigitNumber(g, 138, 0, playerState[7], 3);
				drawNDigitNumber(g, 65, 0, playerState[5], 4);

				// inputKeys is cleared so the pause box, which reads inputKeys rather than
				// newKeys, does not see this same press and close at once.
				if ((newKeys & 16) != 0 && paused == 0)
				{
					inputKeys = 0;
					paused ^= 1;
					selection = 0;
				}

				if (paused == 0)
				{
					if (playerState[0] == 0)
					{
						playerState[3] = 0;

						// Holding left or right steers by a quarter of the forward step and picks
						// the leaning frame.
						if ((inputKeys & 1) != 0)
						{
							playerState[1] -= playerState[11] >> 2;
							playerState[3] = 2;
						}
						else if ((inputKeys & 2) != 0)
						{
							playerState[1] += playerState[11] >> 2;
							playerState[3] = 1;
						}

						// A new Up press jumps when moving on the ground; otherwise, stopped or
						// airborne, it sets the push to 64, which stays until mode 1 or 5 changes
						// it.
						if ((newKeys & 4) != 0)
						{
							if (playerState[4] > 0 && playerState[10] == 0)
							{
								playerState[12] =  - 600;
							}
							else
							{
								playerState[9] = 64;
							}
						}

						// Passing the finish wins over take-off; otherwise a height beyond -512
						// starts the airborne mode 3 with a fresh trick tally.
						if (playerState[2] > finishX)
						{
							levelDone = 1;
							playerState[0] = 5;
						}
						else if (playerState[10] <  - 512)
						{
							trickPoints = 0;
							trickCount = 0;
							playerState[0] = 3;
							clearTrickInput();
						}
					}
					else if (playerState[0] == 1)
					{
						// Falling slows the rider by 128 per frame; once on the ground and
						// stopped, mode 2 waits 6 frames before riding again.
						playerState[9] =  - 128;

						if (playerState[12] >= 0 && playerState[10] >=  - 768)
						{
							playerState[3] = 4;
						}
						else
						{
							playerState[3] = 3;
						}

						if (playerState[10] == 0 && playerState[4] == 0)
						{
							playerState[6] = 6;
							playerState[0] = 2;
						}
					}
					else if (playerState[0] == 2)
					{
						playerState[6]--;

						if (playerState[6] == 0)
						{
							playerState[0] = 0;
						}
					}
					else if (playerState[0] == 3)
					{
						if (playerState[10] == 0)
						{
							// Landing pays out the tally: points to the score, two time ticks per
							// trick, and the score popup for 30 frames. scoreChars holds the last
							// three digits, so 75 becomes '0', '7', '5'.
							if (trickCount > 0)
							{
								int points = trickPoints;

								playerState[5] += points;
								playerState[7] += trickCount << 1;
								currentTrick =  - 1;

								scoreChars[0] = (char)(48 + points / 100 % 10);
								scoreChars[1] = (char)(48 + points / 10 % 10);
								scoreChars[2] = (char)(48 + points % 10);
								scoreChars[3] = '\0';

								trickTimer = 30;
							}

							playerState[0] = 0;
						}

						if (newKeys != 0)
						{
							int trick = findTrickInput(newKeys);

							if (trick !=  - 1)
							{
								startTrick(trick);
							}
						}
						else
						{
							playerState[14]++;

							// 16 frames without a new key drop any half-typed combination.
							if (playerState[14] >= 16)
							{
								clearTrickInput();
							}
						}
					}
					else if (playerState[0] == 4)
					{
						if (newKeys != 0)
						{
							playerState[14] = 0;

							int trick = findTrickInput(newKeys);

							if (trick !=  - 1)
							{
								// A combination finished mid-trick is queued, not started.
								nextTrick = trick;
								clearTrickInput();
							}
						}
						else
						{
							playerState[14]++;

							if (playerState[14] >= 6)
							{
								clearTrickInput();
							}
						}

						if (playerState[10] == 0)
						{
							// Touching the ground before the animation ends turns into a fall with
							// a small bounce.
							playerState[0] = 1;
							playerState[12] =  - 400;
						}
						else
						{
							playerState[6]--;

							if (playerState[6] == 0)
							{
								playerState[3]++;
								playerState[6] = 3;

								// With a first frame of 10 and 4 frames, entry 13 is 14, so frames
								// 10 to 13 play 3 frames each, 12 in all, before the points are
								// added.
								if (playerState[3] >= playerState[13])
								{
									trickPoints += playerState[17];
									trickCount++;
									playerState[3] = 0;

									if (nextTrick !=  - 1)
									{
										startTrick(nextTrick);
									}
									else
									{
										playerState[0] = 3;
									}
								}
							}
						}
					}
					else if (playerState[0] == 5)
					{
						// At the finish the rider brakes by 80 per frame and the run ends once
						// stopped.
						playerState[3] = 0;
						playerState[9] =  - 80;

						if (playerState[4] == 0)
						{
							setState(7);
						}
					}
					else if (playerState[0] == 6)
					{
						// After a type-0 obstacle throws the rider up, a new Up press while still
						// below height 2560 adds a stronger lift; above that the rider simply goes
						// airborne.
						if (playerState[10] >  - 2560)
						{
							if ((newKeys & 4) != 0)
							{
								trickPoints = 0;
								trickCount = 0;
								playerState[12] =  - 1600;
								playerState[0] = 3;
								clearTrickInput();
							}
						}
						else
						{
							trickPoints = 0;
							trickCount = 0;
							playerState[0] = 3;
							clearTrickInput();
						}
					}
					else if (playerState[0] == 7)
					{
						playerState[6]--;

						if (playerState[6] == 0)
						{
							setState(9);
						}
					}

					if (playerState[1] <  - 8192)
					{
						playerState[1] =  - 8192;
					}

					if (playerState[1] > 8192)
					{
						playerState[1] = 8192;
					}

					// Half the push is added each frame: a push of 64 adds 32, so reaching 3072
					// from rest takes 96 frames.
					playerState[4] += playerState[9] >> 1;

					if (playerState[4] > maxSpeed)
					{
						playerState[4] = maxSpeed;
					}

					if (playerState[4] < 0)
					{
						playerState[4] = 0;
					}

					// The forward step is a quarter of speed; at 3072 it is 768, three whole depth
					// units per frame.
					playerState[11] = playerState[4] >> 2;
					playerState[2] += playerState[11];
					// Height is negative above the ground; half the vertical speed is added, then
					// gravity 26. A jump of -600 rises until the speed reaches 0 after 24 frames;
					// landing clamps both to 0.
					playerState[10] += playerState[12] >> 1;
					playerState[12] += 26;

					if (playerState[10] > 0)
					{
						playerState[10] = 0;
						playerState[12] = 0;
					}
				}

				//Spawn obstacles that have come into view
				int slot = obstacleIndex;
				// Look-ahead edge: current distance in whole units plus the nearest-row depth 249.
				int screenEdge = (playerState[2] >> 8) + rowDepths[0];

				if (screenEdge != mapEnd)
				{
					while (nextObstacleX <= screenEdge)
					{
						obstacles[slot + 0] =  - 1;
						obstacles[slot + 1] =  - (currentMap[mapIndex * 4 + 0] - 16) * 512;
						// Spawned depths are relative to the player's distance, unlike the
						// absolute ones written by initObstacles, which run at distance 0.
						obstacles[slot + 2] = (nextObstacleX << 8) - oldDistance;
						obstacles[slot + 3] = currentMap[mapIndex * 4 + 3] - 1;

						if (obstacles[slot + 3] > 3)
						{
							obstacles[slot + 3] = 1;
						}

						if (obstacles[slot + 3] == 3)
						{
							if (gateOpen == 0)
							{
								gateEdges[gateWrite + 0] = obstacles[slot + 1];
								gateEdges[gateWrite + 1] = nextObstacleX << 8;

								gateOpen = 1;
							}
							else
							{
								if (((nextObstacleX << 8) - gateEdges[gateWrite + 1]) < 32768)
								{
									gateEdges[gateWrite + 2] = obstacles[slot + 1];
									gateEdges[gateWrite + 3] = nextObstacleX << 8;

									gateWrite -= 4;

									if (gateWrite < 0)
									{
										gateWrite = 28;
									}
								}
								gateOpen = 0;
							}
						}

						slot -= 4;

						if (slot < 0)
						{
							slot = 124;
						}

						mapIndex++;

						if ((currentMap[mapIndex * 4 + 0]&0xff) == 255)
						{
							nextObstacleX = Integer.MAX_VALUE;
						}
						else
						{
							nextObstacleX = ((currentMap[mapIndex * 4 + 1]&0xff) | ((currentMap[mapIndex * 4 + 2]&0xff) << 8)) << 3;
						}
					}

					mapEnd = screenEdge;
				}

				obstacleIndex = slot;

				//Move, collide and draw the obstacles
				for (int n = 0; n < 32; n++)
				{
					// Starting one slot above the next free one, the walk visits the newest,
					// farthest obstacle first and moves to older, nearer ones, so nearer sprites
					// are drawn over farther ones; the first free slot ends it.
					slot += 4;

					if (slot > 124)
					{
						slot = 0;
					}

					if (obstacles[slot + 2] == 0)
					{
						break;
					}

					int oldDepth = obstacles[slot + 2] >> 8;

					if (paused == 0)
					{
						obstacles[slot + 2] -= playerState[11];
					}

					int depth = obstacles[slot + 2] >> 8;
					// Type 2 at scale index 3 gives (16 + 3) * 4 = 76.
					int frame = ((obstacles[slot + 3] << 3) + scaleIndex[depth]) << 2;
					int halfWidth = obstacleOffsets[frame + 0] >> 1;
					// Lateral offset from the rider divided by depth, centred on x 88: an offset
					// of 2048 at depth 64 lands at 120.
					int screenX = (obstacles[slot + 1] - playerState[1]) / depth + 88;

					// A hit happens in the frame an obstacle crosses depth 40 while the screen
					// centre lies strictly inside its half-width, except while falling or
					// recovering. Type 0 throws the rider up unless already more than 2048 high;
					// any other type causes a fall.
					if (oldDepth >= 40 && depth < 40 && screenX - halfWidth < 88 && 88 < screenX + halfWidth && playerState[0] != 1 && playerState[0] != 2)
					{
						if (obstacles[slot + 3] == 0)
						{
							if (playerState[10] >  - 2048)
							{
								playerState[12] =  - 1300;
								playerState[0] = 6;
							}
						}
						else
						{
							playerState[0] = 1;
							playerState[12] =  - 400;
						}
					}

					// Obstacles nearer than depth 37 are freed; the rest are drawn bottom-aligned
					// on their ground row, clipped to their frame of the sheet.
					if (depth < 37)
					{
						obstacles[slot + 2] = 0;
					}
					else
					{
						g.setClip(screenX - halfWidth, (groundY[depth]&0xff) - obstacleOffsets[frame + 1], obstacleOffsets[frame + 0], obstacleOffsets[frame + 1]);
						g.drawImage(obstacleSprites, screenX - halfWidth - obstacleOffsets[frame + 2],
							(groundY[depth]&0xff) - obstacleOffsets[frame + 1] - obstacleOffsets[frame + 3], Graphics.TOP | Graphics.LEFT);
					}
				}

				//Check whether the player passed between the next pair of flags
				if (gateEdges[gateRead + 3] >= 0 && playerState[2] + 10240 >= gateEdges[gateRead + 1])
				{
					// The oldest complete gate is tested once it is within 10240 (40 whole units)
					// of the rider's distance.
					int passed = 0;
					int done = 0;
					int leftX;
					int leftY;
					int rightX;
					int rightY;

					// The flags are ordered by lateral position so left has the smaller one.
					if (gateEdges[gateRead + 2] < gateEdges[gateRead + 0])
					{
						leftX = gateEdges[gateRead + 2] >> 8;
						leftY = gateEdges[gateRead + 3] >> 8;
						rightX = gateEdges[gateRead + 0] >> 8;
						rightY = gateEdges[gateRead + 1] >> 8;
					}
					else
					{
						leftX = gateEdges[gateRead + 0] >> 8;
						leftY = gateEdges[gateRead + 1] >> 8;
						rightX = gateEdges[gateRead + 2] >> 8;
						rightY = gateEdges[gateRead + 3] >> 8;
					}

					int prevX = oldX >> 8;
					// The rider's distance is offset by 40 whole units, the depth at which
					// obstacles are hit, to compare with the gates' absolute distances.
					int prevY = (oldDistance >> 8) + 40;
					int curX = playerState[1] >> 8;
					int curY = (playerState[2] >> 8) + 40;
					int gateDX = rightX - leftX;
					int gateDY = rightY - leftY;

					// Passed when the rider moves from the zero-or-positive side of the
					// left-to-right flag line to the negative side between the two samples, and
					// either sample lies between the flags; it scores 10 points.
					if ((prevX - leftX) * gateDY + (prevY - leftY) *  - gateDX >= 0 && (curX - leftX) * gateDY + (curY - leftY) *  - gateDX < 0
						&& (curX >= leftX && curX < rightX || prevX >= leftX && prevX < rightX))
					{
						if ((optionFlags & 1) != 0)
						{
							flagSound.play(1);
						}

						playerState[5] += 10;
						passed = 1;
						done = 1;
					}

					// An unpassed gate is dropped once the rider's previous distance is past the
					// second flag's.
					if (passed == 0 && gateEdges[gateRead + 3] < oldDistance)
					{
						done = 1;
					}

					if (done != 0)
					{
						// Frees the entry and moves the read slot the same way writes move.
						gateEdges[gateRead + 3] =  - 1;
						gateRead -= 4;

						if (gateRead < 0)
						{
							gateRead = 28;
						}
					}
				}

				//Draw the player
				int playerFrame = playerState[3] << 2;

				// The rider frame is centred on x 88 with its bottom at 208, raised by height /
				// 512 pixels: height -2560 lifts it 5 pixels.
				g.setClip(88 - (playerOffsets[playerFrame + 0] >> 1), SCREEN_HEIGHT - playerOffsets[playerFrame + 1] + (playerState[10] >> 9), playerOffsets[playerFrame + 0],
					playerOffsets[playerFrame + 1]);
				g.drawImage(playerSprites, 88 - (playerOffsets[playerFrame + 0] >> 1) - playerOffsets[playerFrame + 2],
					SCREEN_HEIGHT - playerOffsets[playerFrame + 1] + (playerState[10] >> 9) - playerOffsets[playerFrame + 3], Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

				if (playerState[0] == 7)
				{
					g.drawImage(trickTexts, SCREEN_WIDTH/2, 16, Graphics.HCENTER | Graphics.TOP);
				}
				else if (trickTimer > 0)
				{
					g.setColor(0x000000);
					g.setFont(titleFont);

					if (currentTrick < 0)
					{
						int start;

						// A leading zero is skipped, so 75 shows as "75" while 5 shows as "05";
						// black at +2,+2 then red gives a shadow.
						if (scoreChars[0] == '0')
						{
							start = 1;
						}
						else
						{
							start = 0;
						}

						g.drawChars(scoreChars, start, 3 - start, 90, 34, Graphics.HCENTER | Graphics.TOP);
						g.setColor(0xf00000);
						g.drawChars(scoreChars, start, 3 - start, 88, 32, Graphics.HCENTER | Graphics.TOP);
					}
					else
					{
						g.drawString(trickNames[currentTrick], 90, 34, Graphics.HCENTER | Graphics.TOP);
						g.setColor(0xf00000);
						g.drawString(trickNames[currentTrick], 88, 32, Graphics.HCENTER | Graphics.TOP);
					}

					if (paused == 0)
					{
						trickTimer--;
					}
				}

				if (paused == 1)
				{
					g.setColor(0x000000);

					int y = 60;

					g.fillRoundRect(16, y, 144, 70, 8, 8);
					g.setColor(0xffffff);
					g.drawRoundRect(16, y, 144, 70, 8, 8);
					g.setFont(plainFont);

					y += 8;
					g.drawString("Paused", SCREEN_WIDTH/2, y, Graphics.HCENTER | Graphics.TOP);

					y += 24;

					if (selection == 0)
					{
						g.setColor(0xffff00);
					}
					else
					{
						g.setColor(0xffffff);
					}

					g.drawString("Continue", SCREEN_WIDTH/2, y, Graphics.HCENTER | Graphics.TOP);

					y += 18;

					if (selection == 1)
					{
						g.setColor(0xffff00);
					}
					else
					{
						g.setColor(0xffffff);
					}

					g.drawString("Exit", SCREEN_WIDTH/2, y, Graphics.HCENTER | Graphics.TOP);

					// The pause box reads inputKeys and clears it each frame, so a press acts once
					// however long the key is held.
					if ((inputKeys & 4) != 0 && selection == 1)
					{
						selection = 0;
					}

					if ((inputKeys & 8) != 0 && selection == 0)
					{
						selection = 1;
					}

					if ((inputKeys & 16) != 0 && selection == 0)
					{
						paused = 0;
					}

					if ((inputKeys & 16) != 0 && selection == 1)
					{
						setState(9);
					}

					inputKeys = 0;
				}
			}
			else if (state == 7)
			{
				finalScore = playerState[5];

				//Finishing a level unlocks the next one
				if (levelDone == 1)
				{
					int oldMask = lockMask;

					// Clears the lock bit of the next level; after Extreme it clears bit 16, which
					// no level checks.
					lockMask &= ~(1 << (level + 1));

					if (lockMask != oldMask)
					{
						saveHiScores();
					}
				}

				// A score beating any of the level's top four goes to name entry; anything else
				// returns to the title.
				if (checkHiScore(level, finalScore))
				{
					setState(8);
				}
				else
				{
					setState(1);
				}
			}
			else if (state == 8)
			{
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setFont(plainFont);
				g.setColor(0x000000);

				// Entered characters sit on 8 underlined places 14 pixels apart from x 8.
				for (int i = 0; i < nameLength; i++)
				{
					g.drawChar(nameChars[i], 8 + i * 14 + 7, 160, Graphics.HCENTER | Graphics.TOP);
				}

				for (int i = 0; i < 8; i++)
				{
					g.drawLine(8 + i * 14, 176, 8 + i * 14 + 12, 176);
				}

				int row = selection / 10;

				// Box around the selected cell, matching the grid positions drawn in setState(8).
				g.drawRect(16 + selection % 10 * 16 - 9, 40 + row * 24 - 3, 16, 19);

				// Left and right step through cells 0 to 39 in order, across row ends; up and down
				// move by a row of 10. inputKeys is cleared below, so each press moves once.
				if ((inputKeys & 1) != 0 && selection > 0)
				{
					selection--;
				}

				if ((inputKeys & 2) != 0 && selection < 39)
				{
					selection++;
				}

				if ((inputKeys & 4) != 0 && selection >= 10)
				{
					selection -= 10;
				}

				if ((inputKeys & 8) != 0 && selection < 30)
				{
					selection += 10;
				}

				if ((inputKeys & 16) != 0)
				{
					int cell = selection;

					// Cells 0 to 37 add a character while fewer than 8 are entered; 38 deletes the
					// last one and 39 submits.
					if (nameLength < 8 && cell < 38)
					{
						if (cell < 10)
						{
							nameChars[nameLength] = (char)(48 + cell);
						}
						else if (cell < 36)
						{
							nameChars[nameLength] = (char)(55 + cell);
						}
						else if (cell == 36)
						{
							nameChars[nameLength] = '.';
						}
						else if (cell == 37)
						{
							nameChars[nameLength] = ' ';
						}

						nameLength++;
					}

					if (cell == 38)
					{
						if (nameLength > 0)
						{
							nameLength--;
						}
					}
					else if (cell == 39)
					{
						// checkHiScore already passed for this score, so addHiScore places it and
						// saves.
						addHiScore(level, finalScore, new String(nameChars, 0, nameLength));
						setState(1);
					}
				}

				inputKeys = 0;
			}
			else if (state == 9)
			{
				setState(1);
			}
			else if (state == 10)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				// The map loads while the white screen is shown, then play starts.
				loadLevel();
				setState(6);
			}

			// Screens that clear inputKeys leave 0 here, so the next press always counts as new.
			lastInput = inputKeys;
		}

		/**
		 * Game logic runs once per paint, and one paint is asked for every frameDelay ms.
		 */
		public void run()
		{
			while (true)
			{
				try
				{
					// serviceRepaints waits for paint to finish, so a frame lasts frameDelay plus
					// the time Update takes.
					Thread.sleep(frameDelay);
				}
				catch (Exception e) {}
				repaint();
				serviceRepaints();
			}
		}

		public void paint(Graphics g)
		{
			// Frames before the constructor finishes draw nothing.
			if (initialized)
			{
				Update(g);
			}
		}

		public void keyRepeated(int keyCode) {}

		public void keyReleased(int keyCode)
		{
			// Releasing any key clears all input, since only one key is tracked.
			inputKeys = 0;
		}

		public void keyPressed(int keyCode)
		{
			// -7 is the right soft key. Only one key bit is ever set at a time.
			if (keyCode == getKeyCode(FullCanvas.LEFT) || keyCode == FullCanvas.KEY_NUM4)
			{
				inputKeys = 1;
			}
			else if (keyCode == getKeyCode(FullCanvas.RIGHT) || keyCode == FullCanvas.KEY_NUM6)
			{
				inputKeys = 2;
			}
			else if (keyCode == getKeyCode(FullCanvas.UP) || keyCode == FullCanvas.KEY_NUM2)
			{
				inputKeys = 4;
			}
			else if (keyCode == getKeyCode(FullCanvas.DOWN) || keyCode == FullCanvas.KEY_NUM8)
			{
				inputKeys = 8;
			}
			else if (keyCode == getKeyCode(FullCanvas.FIRE) || keyCode ==  - 7 || keyCode == FullCanvas.KEY_NUM5)
			{
				inputKeys = 16;
			}
		}
	}
}
