/*
 * Runs a shooting game on a 176 by 176 play field with a 28-pixel status panel underneath. Key
 * presses become bit masks, and each repaint dispatches on the current screen. On the play screen
 * that means one fixed pass of updateLevel, updateObjects, updateActors, the hero's own update and
 * updateEffects, followed by paintMap and paintAll. Stage files supply packed block codes and
 * 121-byte tile blocks, which loadBlock expands into a 33 by 33 grid while spawning map objects
 * from marked cells. applyHit settles every contact between shots, actors, map objects and the
 * hero, and the level reached is kept as one byte in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runs the whole game as a screen state machine driven from paint. gameState[0] picks the screen and
 * gameState[8] is the current level, with 0 as the self-playing demo. bounds[0] collects key bits,
 * which each screen clears once it has acted on them.
 *
 * It keeps two singly linked lists of sprites, each behind a head node: sprites hanging off effectRoot
 * through linked, and actors off actorRoot through linked; a linked list of map objects (projectiles
 * hanging off objectRoot through next); a wrapping back buffer of 16-pixel tiles, and per-frame
 * update and paint passes over all of them.
 */
public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
   final byte stateLoad = 2;
   final byte flagA = 3;
   final byte stateGame = 4;
   /**
    * Screen 6 is gameplay, for real levels and for the demo alike; paint's case label uses this
    * constant, and setScreen(6) starts track 1 looping.
    */
   final byte statePlay = 6;
   final byte stateHelp = 7;
   /**
    * Used only as an index into gameState, never as a screen id; keyPressed, paint, setupHero and
    * updateLevel all read the level through it.
    */
   final byte levelSlot = 8;
   final byte statePause = 9;
   final byte stateScore = 10;
   final byte stateRecord = 11;
   final byte stateNext = 12;
   final byte levelIndex = 13;
   final byte cellSize = 14;
   final byte stateExit = 15;
   private final byte hudRows = 20;
   /**
    * Screen 50 holds the game after hideNotify or a confirm press during a level. Like screen 20,
    * setScreen saves the screen it replaced in gameState[7] and stops the music when entering it.
    */
   private final byte stateHidden = 50;
   private final byte stage = 100;
   private final byte screenLast = 22;
   private final byte stateSetup = 21;
   /**
    * Screen 20 is the six-entry pause menu opened by back during a real level; confirm or back
    * returns through gameState[7].
    */
   private final byte statePauseMenu = 20;
   private final byte stateBoot = 1;
   private final byte stateDone = 6;
   private final byte stateTitle = 2;
   private final byte keyRepeatLimit = 5;
   /**
    * These equal the masks produced for mapped codes 22, 21 and 20: right soft, left soft, fire.
    */
   private final int keyConfirm = 65536;
   /**
    * Converted code 9 maps to this same mask in mapKeyToMask, so that key acts as the left soft
    * key on every screen that tests keyBack.
    */
   private final int keyBack = 131072;
   /**
    * Part of SELECT and SELECT_ALL, so a fire press satisfies any test made with those masks.
    */
   private final int keyFire = 262144;
   // Key masks combining a digit key bit with arrow-key bits
   static final int UP = 4100;
   /**
    * 16640 is 16384 from converted code 6 plus 256 from digit 8 (1 << 8).
    */
   static final int DOWN = 16640;
   /**
    * 8256 is 8192 from converted code 5 plus 64 from digit 6 (1 << 6).
    */
   static final int RIGHT = 8256;
   /**
    * 32784 is 32768 from converted code 2 plus 16 from digit 4 (1 << 4).
    */
   static final int LEFT = 32784;
   /**
    * 327712 is keyFire (262144) plus keyConfirm (65536) plus 32, the digit 5 bit.
    */
   static final int SELECT_ALL = 327712;
   /**
    * 262176 is keyFire plus the digit 5 bit; drawEffects tests it, so holding fire or 5 lets a
    * kind 2 chain run all its frames.
    */
   static final int SELECT = 262176;
   /**
    * The mask mapKeyToMask stores for the star key; 1024 lies above the ten digit bits 1 to 512,
    * so it never clashes with them.
    */
   static final int STAR = 1024;
   private final byte mode = 1;
   private final byte lastKind = 5;
   private final byte boardLimit = 20;
   private int phase = 100;
   private int frameTimer = 176;
   /**
    * Tiles are 16 pixels square, and 33 of them give the 528-pixel map edge that tryMove, tileAt
    * and setTile test against.
    */
   static final int TILE_SIZE = 16;
   static final int retryLimit = 16;
   static final int MAX_WIDTH = 176;
   static final int MAX_HEIGHT = 176;
   static final int MAP_ROWS = 11;
   /**
    * Blocks are 11 by 11 cells stored row-major in 121 bytes, so a cell index is row * MAP_COLS +
    * column; row 2, column 3 is 25.
    */
   static final int MAP_COLS = 11;
   static final int MAX_ACTORS = 20;
   /**
    * Result buffer shared by every getText call; each call clears and refills it, so callers take
    * toString before the next call.
    */
   StringBuffer textBuffer = new StringBuffer();
   /**
    * Help text, read first from the text file and paged on screen 8.
    */
   StringBuffer helpText = new StringBuffer();
   /**
    * Text of the dialog opened by showDialog; paint pages through it while textState[0] is 1.
    */
   StringBuffer dialogText = new StringBuffer();
   /**
    * Name of the hero's weapon shown in the panel. setupHero and the demo rebuild it from
    * weaponType using three fixed strings.
    */
   StringBuffer bulletLabel = new StringBuffer();
   /**
    * Frame countdown for the demo's blinking prompt; paintAll decrements it and resets it to 50.
    */
   int blinkTimer = 10;
   /**
    * Row of the moving colour band on the pause menu; it starts at 166 in initialize.
    */
   int scrollY;
   int selectedRow;
   int lastKey;
   int barColor;
   /**
    * Maps a kind 2 or kind 11 sprite's frame, 0 to 14, to a frameTable row. drawEffects ends those
    * sprites once frame passes 14, so all 15 entries are reached.
    */
   byte[] animFrames = new byte[]{0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 3, 5, 6, 7};  // Animation sequence map frame
   /**
    * Pixel size of each of the six chain pieces drawn from images[5] to images[10]; drawChain uses
    * it to centre a piece and to advance by two thirds of it.
    */
   byte[] pieceSizes = new byte[]{8, 10, 12, 13, 14, 15};  // Animation sequence map frame2
   // Animation frame sequence list
   byte[][] frameTable = new byte[][]{{0, 10, 0}, {0, 20, 1, 2}, {0, 30, 0, 2, 4}, {0, 30, 1, 3, 4}, {0, 36, 0, 2, 4, 5},
         {0, 36, 2, 4, 5}, {16, 40, 3, 4}, {30, 40, 4}};
   /**
    * Rows for drawAltChain, indexed directly by a kind 20 or 21 sprite's frame, 0 to 6. [0] is the
    * starting gap and entries from [2] on are pieces; across the rows the pieces get smaller, and
    * from row 4 the gap grows from 6 to 16.
    */
   byte[][] pathTable = new byte[][]{{0, 16, 5}, {0, 32, 4, 3}, {0, 32, 4, 3, 2}, {0, 32, 3, 2, 1}, {6, 32, 2, 1}, {12, 32, 1, 0},
         {16, 32, 0}};
   /**
    * Unit steps for directions 0 up, 1 right, 2 down and 3 left; kind 3, 7 and 10 sprites multiply
    * them by step.
    */
   int[] dirDx = new int[]{0, 1, 0, -1};  // Direction x
   int[] dirDy = new int[]{-1, 0, 1, 0};  // Direction y
   /**
    * Shared loop counter used by paint, initialize, drawWrappedText, drawHud, rmsInit, loadText
    * and loadImages. A caller must not rely on its value after calling any of them.
    */
   int loopIndex;
   int innerIndex;
   /**
    * Scratch counter: drawTextBox loops on it and rmsRead stores the record count in it.
    */
   int tempIndex;
   int entryCount;
   /**
    * Byte read back by rmsRead, or 1 when the read fails.
    */
   int savedValue;
   int bestScore;
   /**
    * Mask computed by the last mapKeyToMask call; being a field, it survives between calls.
    */
   int keyMask;
   int pressCount;
   long startTime;
   long lastTick;
   long elapsedMs;
   long lastTime;
   Font smallFont;
   Font largeFont;
   /**
    * Mixed-use int table: [4] and [5] are the play width and height, [6] one character cell's
    * width, [7] the font height, [8] and [11] the play centre, [9], [10], [12] and [13] thirds of
    * each axis, [18] the curtain height of screens 11 to 13, and [19] the full screen height
    * including the panel.
    */
   int[] bounds = new int[20];
   /**
    * [1] is screen 4's load step, [4] the screen that pages 7 to 9 return to, [5] the title
    * cursor, [6] the pause cursor, and [7] the screen that screens 20 and 50 return to.
    */
   byte[] gameState = new byte[10];
   /**
    * flags[4] enables music and flags[6] is true only while loadBlock runs; initialize clears all
    * ten.
    */
   boolean[] flags = new boolean[10];
   /**
    * Characters shown by the demo as a blinking prompt; the width of [0] also becomes bounds[6],
    * the cell width for every text box.
    */
   char[] hintText = new char[]{'\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed'};
   /**
    * Set by setScreen and by screens that return to play, so the first frame of a dialog or
    * message box repaints the map once before drawing over it.
    */
   boolean fullRedraw;
   /**
    * Text screens redraw only while this is set and clear it after drawing, so a page stays on
    * screen unchanged between key presses.
    */
   boolean redrawText;
   RecordStore recordStore;
   /**
    * Record image of 10 bytes; only [0], the level, is read back.
    */
   byte[] recordBuffer = new byte[10];
   DataInputStream reader;
   DataOutputStream writer;
   ByteArrayOutputStream outBuffer;
   ByteArrayInputStream dataStream;
   /**
    * Head node of the sprite list; its own fields are never updated or drawn.
    */
   public Sprite effectRoot;
   /**
    * Cursor shared by updateEffects, drawEffects, shiftAll and resetAll; each restarts it from
    * effectRoot.
    */
   public Sprite currentEffect;
   /**
    * updateEffects uses this as the node before currentEffect.
    */
   public Sprite previousEffect;
   public Sprite newEffect;
   /**
    * Head node of the actor list, created by setScreen(15).
    */
   public SpriteState actorRoot;
   /**
    * Cursor into the actor list reused by paint, updateActors, drawActors, applyHit, shiftAll,
    * resetAll and the kind 3 homing search. None of the calls made inside updateActors' own walk
    * move it.
    */
   public SpriteState activeNode;
   public SpriteState previousActor;
   public SpriteState newActor;
   /**
    * Sentinel head of the map object list. Real entries start at objectRoot.next, so the list may be
    * empty but objectRoot is never null.
    */
   public Projectile objectRoot;
   /**
    * Cursor into the object list. applyHit, loadBlock, shiftAll and paintObjects also walk it;
    * none of the calls updateObjects makes during its walk do.
    */
   public Projectile currentObject;
   public Projectile previousObject;
   public Projectile newObject;
   /**
    * Counts sprites in the effectRoot list: incremented per link, decremented per removal.
    */
   int effectCount;
   /**
    * Raised by spawnEnemy, lowered when updateActors unlinks a node, zeroed by resetAll; the demo
    * and level 8 read 0 as no enemies left.
    */
   int actorCount;
   /**
    * Raised by spawnObject, lowered by updateObjects and loadBlock when they unlink, zeroed by
    * resetAll.
    */
   int objectCount;
   /**
    * Smallest squared distance found during a kind 3 sprite's target search.
    */
   int minDistSq;
   int turnCount;
   /**
    * Created in setScreen(15); paint, setupHero, the actor and sprite code and the panel all read
    * and write its fields.
    */
   PlayerController hero;
   /**
    * Tile blocks of the current stage, 121 bytes each. setBlockCell writes into them, so a block
    * loaded again by loadBlock shows the changed cells.
    */
   byte[][] blocks;
   /**
    * Indexed [row][col] up to 32 in both directions: the centre block plus four 11 by 11
    * neighbours. Cells are read with & 255, so byte values up to 255 count as positive tile
    * numbers.
    */
   byte[][] tileGrid = new byte[33][33];
   /**
    * One packed int per block: the low byte picks an entry of blocks and four 6-bit fields name
    * the neighbouring blocks, as loadBlock unpacks them.
    */
   int[] blockCodes;
   /**
    * 3 by 3 scratch marks filled by tileType; only the three cells on the probed side are set.
    */
   byte[][] probeGrid = new byte[3][3];
   /**
    * Value blocksLoaded had at the last level 2 drop, so only one drop happens per block.
    */
   int lastDropAt;
   /**
    * Number of loadBlock calls since loadLevel set it to 0; level 2 reads it to pick the next
    * block and to time drops.
    */
   int blocksLoaded;
   /**
    * Set when the hero comes near an exit object 101 or 102.
    */
   boolean exitReached;
   boolean isLoaded;
   /**
    * Set by the exit check in paint; it stops the updates and leads to screen 13.
    */
   boolean isCleared;
   boolean isFlashing;
   boolean axisPending;
   /**
    * Which of the four neighbours (0 above, 1 right, 2 below, 3 left) the current block has.
    */
   boolean[] canScroll = new boolean[4];
   int widthCache;
   int heightCache;
   /**
    * blockAbove, blockBelow, blockRight and blockLeft hold the neighbour block numbers from the
    * last loadBlock, 0 when absent.
    */
   int blockAbove;
   int blockBelow;
   int blockRight;
   int blockLeft;
   /**
    * Block number given to the last loadBlock, the one occupying the centre of tileGrid.
    */
   int currentBlock;
   byte[][] tileData;
   byte mainFrame;
   byte subFrame;
   int[] frameIndex2;
   /**
    * viewX and viewY act as the scroll position in pixels. They are passed as x and y to
    * paintScrolledMap and added to sprite positions to get map positions.
    */
   int viewX;
   /**
    * loadBlock resets both to 176, 11 tiles, which puts the top-left of the centre block at the
    * top-left of the view.
    */
   int viewY;
   int cursorX;
   int cursorY;
   int targetX;
   int targetY;
   int moveCount;
   int maxMoves;
   int nextX;
   int nextY;
   int probeX;
   int probeY;
   int imageCount;
   /**
    * 33 image slots filled by loadImages in file order; code refers to slots by number, for
    * example 0 for the hero sheet, 18 and 19 for the tile strips and 32 for the picture on screen
    * 3.
    */
   Image[] images = new Image[33];
   /**
    * Progress shown on screen 15; advanceLoading adds 1 to 3 per step and setScreen(15) ends it at
    * 100.
    */
   int loadPercent;
   /**
    * Track the current player was built for; -1 forces the next playMusic to build a new player.
    */
   int currentTrack = -1;
   /**
    * Track that restartMusic plays again after a pause, the sound screen or screen 50.
    */
   int lastTrack = -1;
   /**
    * Replays left after the current play of the track, -1 for endless looping.
    */
   int loopCount = 0;
   Player player;
   /**
    * Dialog and page state: [0] dialog open, [1] offset of the page's first char, [2] chars used
    * on the page, [3] and [4] margins, [5] and [6] pen position, [7] page number, [8] width of the
    * current char.
    */
   int[] textState = new int[15];
   /**
    * Chars shown on each page as recorded by drawWrappedText, for up to 20 pages.
    */
   int[] pageLengths = new int[20];
   char currentChar;
   /**
    * All texts of the text file in one array, located through charOffsets.
    */
   char[] charTable;
   short[] charOffsets;
   char[] lineChars;
   int textCount;
   int charCount;
   /**
    * Seeded from the clock in initialize; randomBelow draws from it.
    */
   Random random;
   /**
    * Time at which the message box opened; paint turns the difference into whole seconds.
    */
   long messageStart;
   StringBuffer messageText = new StringBuffer();
   /**
    * Message box state: [0] open, [1] chars per row, [2] seconds to stay, [3] seconds elapsed, [4]
    * and [5] centre, [6] width, [7] full height, [8] height reached so far, [9] and [10] position
    * of the first character.
    */
   int[] messageBox = new int[11];
   /**
    * 208 by 208 wrapping back buffer of map tiles, 13 tiles each way, created in setScreen(15).
    */
   Image backImage;
   /**
    * Forces paintScrolledMap to repaint every visible tile; loadLevel and loadBlock set it, since
    * they change the whole grid.
    */
   boolean rebuildBuffer = true;
   /**
    * cachedMinX and cachedMaxX hold the first and last tile column currently in the back buffer.
    * cachedMinY and cachedMaxY hold the first and last row.
    */
   int cachedMinX;
   int cachedMaxX;
   int cachedMinY;
   int cachedMaxY;
   /**
    * Both are set to 208 in setScreen(15); paintTileRange and paintScrolledMap take coordinates
    * modulo these.
    */
   int bufferWidth;
   int bufferHeight;
   // PNG file signature
   byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   // PNG IEND chunk
   byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   /**
    * Full-screen mode is requested before and after setup; screen 14 makes the first paint begin
    * loading.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      this.initialize();
      this.setScreen(14);
      this.setFullScreenMode(true);
   }

   /**
    * Clearing currentTrack makes the next playMusic close and rebuild the player instead of
    * reusing it. Screens 50 and 20 are skipped so that setScreen does not overwrite their saved
    * return screen in gameState[7] with their own number.
    */
   protected void hideNotify() {
      if(this.gameState[0] != this.stateHidden && this.gameState[0] != this.statePauseMenu) {
         this.currentTrack = -1;
         this.stopMusic();
         this.setScreen(this.stateHidden);
      }
   }

   protected void showNotify() {
   }

   /**
    * Presses are ORed in, so several keys can wait together in bounds[0] until a screen clears it.
    */
   protected void keyPressed(int keyCode) {
      int converted = Game.minisoyoKeyConvert(keyCode);
      // This is the demo case; the demo driver in paint writes arrow masks into bounds[0] itself,
      // and the AND below also wipes those.
      if(this.gameState[this.levelSlot] == 0 && this.gameState[0] == this.statePlay) {
         this.bounds[0] |= this.mapKeyToMask(converted);
         // In the over state with gameState[8] at zero, only the keyBack bit is kept, so every other
         // key pressed there is dropped.
         this.bounds[0] &= keyBack;
      } else {
         this.bounds[0] |= this.mapKeyToMask(converted);
      }

   }

   /**
    * The converted code is ignored; a release affects the whole mask at once.
    */
   protected void keyReleased(int keyCode) {
      Game.minisoyoKeyConvert(keyCode);
      // Under that same condition a release leaves the mask set, so the keyBack bit persists after
      // the key is let go; in all other states any release clears every held bit at once.
      if(this.gameState[this.levelSlot] != 0 || this.gameState[0] != this.statePlay) {
         this.bounds[0] = 0;
      }

   }

   // Maps a converted key code to its bit in the key mask
   private int mapKeyToMask(int key) {
      // Codes below KEY_POUND (35), apart from 9, are matched by absolute value, so code -1 and
      // code 1 both give 4096.
      if(key < KEY_POUND && key != 9) {
         switch(Math.abs(key)) {
         case 1:
            this.keyMask = 4096;
            break;
         case 2:
            this.keyMask = 32768;
            break;
         case 5:
            this.keyMask = 8192;
            break;
         case 6:
            this.keyMask = 16384;
            break;
         case 20:
            this.keyMask = keyFire;
            break;
         case 21:
            this.keyMask = keyBack;
            break;
         case 22:
            this.keyMask = keyConfirm;
         }
      } else if(key < KEY_NUM0) {
         switch(key) {
         case 9:
            this.keyMask = keyBack;
            break;
         case KEY_POUND:
            this.keyMask = 2048;
            break;
         case KEY_STAR:
            this.keyMask = STAR;
         }
      } else if(key <= KEY_NUM9) {
         this.keyMask = 1 << key - KEY_NUM0;
      }

      // A code that matched no case returns the mask of the previous call, since keyMask is a
      // field.
      return this.keyMask;
   }

   /**
    * Game.repainting stays true until serviceRepaints returns, and serviceRepaints waits for the
    * pending paint to finish; paint also clears the flag on every path.
    */
   public void renderFrame() {
      Game.repainting = true;
      this.repaint();
      this.serviceRepaints();
      Game.repainting = false;
   }

    /**
     * Each call is one frame: the current screen reads and clears pending keys, updates its state
     * and draws, then Game.repainting is cleared.
     */
    protected void paint(Graphics graphics) {
        // gameState[0] holds the current screen, bounds[0] the pending key mask
        switch (gameState[0]) {
            case 4: {
                // Stage loading is spread over three paint calls via gameState[1]: 0 advances, 1
                // loads level gameState[8], 2 enters gameplay. setScreen resets gameState[1] to 0, so
                // each entry to screen 4 starts over.
                switch (gameState[1]) {
                    case 1: {
                        // loadLevel empties the lists, reads the stage file and places the hero
                        // before play begins on the next step.
                        loadLevel(gameState[levelSlot]);
                        gameState[1]++;
                        Game.repainting = false;
                        return;
                    }
                    case 2: {
                        setScreen(statePlay);
                        Game.repainting = false;
                        return;
                    }
                    case 0: {
                        gameState[1]++;
                        Game.repainting = false;
                        return;
                    }
                }
                Game.repainting = false;
                return;
            }
            // Screen 100 ends the application; setScreen(100) has already stopped the player and
            // dropped it.
            case 100: {
                Game.exit();
                break;
            }
            // Title menu: gradient background, picture, sparkle particles, and the selected
            // entry's text, with left and right cycling through six entries.
            case 3: {
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                // Each step paints three rows, so the 88 steps of bounds[11] cover 264 rows, more
                // than the 204-row screen; red and green rise by 1 and blue by 5 per step, capped
                // at 255.
                loopIndex = 0;
                while (loopIndex < this.bounds[11]) {
                    graphics.setColor(loopIndex, loopIndex, Math.min(0xFF, loopIndex * 5));
                    graphics.drawLine(0, loopIndex * 3, this.bounds[4], loopIndex * 3);
                    graphics.drawLine(0, loopIndex * 3 + 1, this.bounds[4], loopIndex * 3 + 1);
                    graphics.drawLine(0, loopIndex * 3 + 2, this.bounds[4], loopIndex * 3 + 2);
                    loopIndex++;
                }
                graphics.drawImage(images[32], bounds[8], 20, Graphics.TOP | Graphics.HCENTER);
                loopIndex = 0;
                // Up to five sparkles are added per frame while fewer than 20 sprites exist, two
                // in three of kind 55. They start above row bounds[13] (117), and the sprite pass
                // ends each once its frame passes 2.
                while (loopIndex < 5) {
                    if (effectCount < 20) {
                        spawnParticle(randomBelow(3) > 0 ? 55 : 56, randomBelow(this.bounds[4]), randomBelow(this.bounds[13]), -1);
                    }
                    loopIndex++;
                }
                // Entry n shows text n, so texts 0 to 5 are the six entry labels.
                drawOutlinedText(graphics, getText(gameState[5]).toString(), this.bounds[8], this.bounds[19] - 25, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x606060);
                if ((this.bounds[0] & LEFT) != 0) {
                    // Adding 5 modulo 6 steps back with wrap: entry 0 goes to 5 and entry 3 to 2.
                    gameState[5] = (byte) ((gameState[5] + 5) % 6);
                    // Two kind 20 particles start at either side of the label, direction 3 on the
                    // left and 1 on the right, one character cell from the centre.
                    spawnParticle(20, this.bounds[8] - this.bounds[6], this.bounds[19] - 20, 3);
                    spawnParticle(20, this.bounds[8] + this.bounds[6], this.bounds[19] - 20, 1);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & RIGHT) != 0) {
                    gameState[5] = (byte) ((gameState[5] + 1) % 6);
                    spawnParticle(20, this.bounds[8] - this.bounds[6], this.bounds[19] - 20, 3);
                    spawnParticle(20, this.bounds[8] + this.bounds[6], this.bounds[19] - 20, 1);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & keyConfirm) != 0) {
                    // resetAll empties every list, the title sparkles included, before the chosen
                    // screen starts.
                    resetAll();
                    switch (gameState[5]) {
                        case 0: {
                            gameState[levelSlot] = 1;
                            setScreen(4);
                            break;
                        }
                        case 1: {
                            // Continue starts from the level saved in the record store;
                            // readSavedValue gives 1 when nothing can be read.
                            gameState[levelSlot] = (byte) readSavedValue();
                            setScreen(4);
                            break;
                        }
                        case 2: {
                            setScreen(7);
                            break;
                        }
                        case 3: {
                            setScreen(8);
                            break;
                        }
                        case 4: {
                            setScreen(9);
                            break;
                        }
                        case 5: {
                            setScreen(100);
                            break;
                        }
                    }
                    this.bounds[0] = 0;
                }
                // Sprites are updated before they are drawn, so particles spawned above take their
                // first step in this frame.
                updateEffects();
                drawEffects(graphics);
                break;
            }
            // Play screen for real levels and for the demo at level 0; it updates and draws one
            // game frame, or shows a message box or dialog over a frozen frame.
            case statePlay: {
                // Confirm in a real level opens screen 50, which waits for another confirm. The
                // demo never sees confirm, because keyPressed keeps only the back bit there.
                if ((this.bounds[0] & keyConfirm) != 0 && gameState[levelSlot] != 0) {
                    this.bounds[1] = 0;
                    this.bounds[0] = 0;
                    setScreen(stateHidden);
                    break;
                }
                // Back from the demo goes straight to the menu; from a real level it opens the
                // pause menu, which records this screen in gameState[7].
                if ((this.bounds[0] & keyBack) != 0) {
                    if (gameState[levelSlot] == 0) {
                        resetAll();
                        setScreen(3);
                    } else {
                        setScreen(statePauseMenu);
                    }
                    this.bounds[1] = 0;
                    this.bounds[0] = 0;
                    break;
                }
                // Nothing updates while a message box or dialog is open or the level is cleared,
                // so the game stands still behind them.
                if (messageBox[0] == 0 && textState[0] == 0 && !isCleared) {
                    if (gameState[levelSlot] == 0) {
                        // demo level: the hero is steered automatically
                        if (exitReached) {
                            // In the demo, reaching the exit or dying loads screen 4 again with
                            // the level still 0, so the demo repeats.
                            setScreen(4);
                            break;
                        }
                        if (hero.state == 5) {
                            setScreen(4);
                            break;
                        }
                        // Frame countdown between demo shots; it is set to 3 after each shot.
                        hero.shootDelay = Math.max(0, hero.shootDelay - 1);
                        if (actorCount == 0) {
                            // With no actors left, the hero is kept within halfWidth of the horizontal
                            // center, by writing the arrow key masks the menus test.
                            if (hero.posX > this.bounds[8] + hero.halfWidth) {
                                this.bounds[0] = LEFT;
                            } else if (hero.posX < this.bounds[8] - hero.halfWidth) {
                                this.bounds[0] = RIGHT;
                            } else {
                                this.bounds[0] = UP;
                            }
                        } else {
                            // The axis with the larger gap picks the direction: 1 or 3 for x, 0 or
                            // 2 for y.
                            if (Math.abs(hero.posX - actorRoot.linked.x) > Math.abs(hero.posY - actorRoot.linked.y)) {
                                hero.direction = hero.extra5 = (byte) (hero.posX - actorRoot.linked.x > 0 ? 3 : 1);
                            } else {
                                hero.direction = hero.extra5 = (byte) (hero.posY - actorRoot.linked.y > 0 ? 0 : 2);
                            }
                            // Squared distance, avoiding a square root. A gap of 40 by 20 gives
                            // 1600 + 400 = 2000, which is not over the limit, so the hero stops
                            // chasing and only lines up within halfWidth on x.
                            if ((hero.posX - actorRoot.linked.x) * (hero.posX - actorRoot.linked.x) + (hero.posY - actorRoot.linked.y) * (hero.posY - actorRoot.linked.y) > 2000) {
                                switch (hero.direction) {
                                    case 0: {
                                        this.bounds[0] = UP;
                                        break;
                                    }
                                    case 1: {
                                        this.bounds[0] = RIGHT;
                                        break;
                                    }
                                    case 2: {
                                        this.bounds[0] = DOWN;
                                        break;
                                    }
                                    case 3: {
                                        this.bounds[0] = LEFT;
                                        break;
                                    }
                                }
                            } else if (Math.abs(hero.posX - actorRoot.linked.x) > hero.halfWidth) {
                                if (hero.posX > actorRoot.linked.x) {
                                    this.bounds[0] = LEFT;
                                } else {
                                    this.bounds[0] = RIGHT;
                                }
                            } else {
                                this.bounds[0] = 0;
                            }
                            // The target's type selects which weapons the demo may use; any other
                            // value keeps the current weapon.
                            switch (actorRoot.linked.type) {
                                case 2: {
                                    hero.weaponType = 1;
                                    break;
                                }
                                case 3: {
                                    hero.weaponType = (byte) (randomBelow(2) + 1);
                                    break;
                                }
                                case 4: 
                                case 5: {
                                    hero.weaponType = (byte) (randomBelow(3) + 1);
                                    break;
                                }
                            }
                            // The label is rebuilt every demo frame from weaponType, using one of
                            // three fixed strings.
                            this.bulletLabel.delete(0, this.bulletLabel.length());
                            this.bulletLabel.append(hero.weaponType == 1 ? "\u666e\u901a\u5b50\u5f39" : (hero.weaponType == 2 ? "\u706b\u7130\u55b7\u5c04" : "\u8ddf\u8e2a\u5f39"));
                            // The demo fires only when shootDelay is 0 and the target lies
                            // strictly within 72 pixels of the play centre on both axes (a 144 by
                            // 144 box around 88, 88). A set fired flag for the chosen weapon skips
                            // the shot.
                            if (hero.shootDelay == 0 && isPointInBox(actorRoot.linked.x, actorRoot.linked.y, this.bounds[8], this.bounds[11], this.bounds[4] - 32, this.bounds[5] - 32)) {
                                switch (hero.weaponType) {
                                    case 1: {
                                        if (hero.fired1) break;
                                        hero.fireShot(-1);
                                        hero.shootDelay = 3;
                                        break;
                                    }
                                    case 2: {
                                        if (hero.fired2) break;
                                        hero.fireShot(-1);
                                        hero.shootDelay = 3;
                                        break;
                                    }
                                    case 3: {
                                        if (hero.fired3) break;
                                        hero.fireShot(-1);
                                        hero.shootDelay = 3;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // In a real level, death leads to screen 12, where the curtain closes and
                        // the level is saved unchanged for a retry.
                        if (hero.state == 5) {
                            setScreen(12);
                            break;
                        }
                        if (exitReached) {
                            // the level is cleared once no blocking actor is left on screen
                            activeNode = actorRoot.linked;
                            isCleared = true;
                            while (activeNode != null) {
                                // Actors of type 8 or 9 keep the level open wherever they are.
                                if (activeNode.type == 8 || activeNode.type == 9) {
                                    isCleared = false;
                                    break;
                                }
                                if (isOverlapping(activeNode.x, activeNode.y, activeNode.width, activeNode.height, this.bounds[8], this.bounds[11], this.bounds[4] - 10, this.bounds[5] - 10)) {
                                    isCleared = false;
                                    break;
                                }
                                activeNode = activeNode.linked;
                            }
                        }
                    }
                    // Objects run before actors, so an enemy spawned by an object in this frame is
                    // moved by updateActors at once: spawnEnemy inserts at the list front, where
                    // that walk starts.
                    updateLevel();
                    updateObjects();
                    updateActors();
                    hero.update();
                    updateEffects();
                    // The map goes down first and paintAll layers objects, actors, hero, sprites
                    // and the panel over it.
                    paintMap(graphics);
                    paintAll(graphics);
                }
                // Timed message box: messageBox[3] is the whole seconds since messageStart. The box
                // closes once that passes messageBox[2] or key bit 0x20 is seen.
                if (messageBox[0] == 1) {
                    // fullRedraw asks for one full redraw; after it only the box is drawn over the
                    // last frame.
                    if (this.fullRedraw) {
                        paintMap(graphics);
                        paintAll(graphics);
                        this.fullRedraw = false;
                    }
                    // Integer division drops part seconds, so a box with messageBox[2] of 3 closes
                    // once 4 whole seconds have passed (4 > 3).
                    this.messageBox[3] = (int)((System.currentTimeMillis() - this.messageStart) / 1000L);
                    // 0x20 is the digit 5 bit, so key 5 closes the box at once.
                    if ((this.bounds[0] & 0x20) != 0) {
                        clearTextBox(this.messageText);
                        this.bounds[0] = 0;
                    } else {
                        if (this.messageBox[3] > this.messageBox[2]) {
                            clearTextBox(this.messageText);
                            break;
                        }
                        drawTextBox(graphics, this.messageText);
                    }
                    break;
                }
                // Dialog mode: the frame behind is repainted once through fullRedraw, then only
                // the text box is redrawn when the page changes.
                if (textState[0] == 1) {
                    if (this.fullRedraw) {
                        paintMap(graphics);
                        paintAll(graphics);
                        this.fullRedraw = false;
                    }
                    if ((this.bounds[0] & 0x20) != 0) {
                        // textState[1] is the character offset into the text and textState[7] the
                        // page, whose length pageLengths holds. A page only advances if text
                        // remains past it; otherwise the dialog closes.
                        if (textState[1] + this.pageLengths[textState[7]] < this.dialogText.length()) {
                            textState[1] += this.pageLengths[textState[7]];
                            textState[7]++;
                            this.redrawText = true;
                        } else {
                            textState[0] = 0;
                            // Closing the last page at level 8 with no enemies left is how that
                            // level ends, on screen 11.
                            if (gameState[levelSlot] == 8 && actorCount == 0) {
                                setScreen(11);
                            }
                        }
                        this.bounds[0] = 0;
                    }
                    if (this.redrawText) {
                        graphics.setFont(this.smallFont);
                        graphics.setClip(0, 0, this.bounds[4], this.bounds[5]);
                        // A hero below the centre line puts the box at y 10; otherwise it starts
                        // at y 98 (bounds[11] + 10), so the box lies in the half without the hero.
                        if (hero.posY > this.bounds[11]) {
                            drawWrappedText(graphics, this.dialogText, 2, 10, this.bounds[4] - 4, 60, 0xFFFFFF, 128);
                        } else {
                            drawWrappedText(graphics, this.dialogText, 2, this.bounds[11] + 10, this.bounds[4] - 4, 60, 0xFFFFFF, 128);
                        }
                        this.redrawText = false;
                    }
                    break;
                }
                // The level just finished is saved, so Continue restarts it until screen 13 saves
                // the next number.
                if (isCleared) {
                    writeSavedValue(gameState[levelSlot]);
                    setScreen(13);
                }
                break;
            }
            // Sound screen: left or right toggles flags[4], and switching it off stops the player
            // at once.
            case 7: {
                if ((this.bounds[0] & LEFT) != 0 || (this.bounds[0] & RIGHT) != 0) {
                    this.flags[4] = !this.flags[4];
                    if (!this.flags[4]) {
                        stopMusic();
                    }
                    this.bounds[0] = 0;
                }
                // Back writes gameState[0] directly, so setScreen's per-screen music does not
                // start; restartMusic plays the last track instead, except on the way back to the
                // pause menu, where music stays stopped.
                if ((this.bounds[0] & keyBack) != 0) {
                    gameState[0] = gameState[4];
                    this.bounds[0] = 0;
                    if (gameState[4] != statePauseMenu) {
                        restartMusic();
                    }
                    break;
                }
                graphics.setColor(0x303030);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setFont(this.smallFont);
                graphics.setColor(0xFFFFFF);
                drawOutlinedText(graphics, getText(10).toString(), this.bounds[4] / 2, 10, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFF00);
                // One of two fixed strings shows the state of flags[4].
                drawOutlinedText(graphics, this.flags[4] ? "\u5f00" : "\u5173", this.bounds[4] / 2, 50, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFF00);
                drawLabel(graphics, 1, getText(9).toString(), false);
                break;
            }
            // Help pages: textState[1] is the offset of the page shown and textState[7] its
            // number.
            case 8: {
                if ((this.bounds[0] & UP) != 0) {
                    // Going back subtracts the length recorded for the previous page. Both values
                    // are clamped at 0, so up on the first page just redraws it.
                    textState[7] = Math.max(textState[7] - 1, 0);
                    textState[1] = Math.max(textState[1] - this.pageLengths[textState[7]], 0);
                    redrawText = true;
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & DOWN) != 0) {
                    // A page advances only if text remains after it; otherwise the same page is
                    // drawn again.
                    if (textState[1] + this.pageLengths[textState[7]] < this.helpText.length()) {
                        textState[1] += this.pageLengths[textState[7]];
                        textState[7]++;
                    }
                    this.redrawText = true;
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & keyBack) != 0) {
                    // Back also closes any dialog, since textState is shared, and asks the screen
                    // returned to for a full redraw.
                    gameState[0] = gameState[4];
                    this.bounds[0] = 0;
                    textState[0] = 0;
                    this.redrawText = true;
                    this.fullRedraw = true;
                    break;
                }
                // The page is drawn once and then stays on screen until a key changes it.
                if (this.redrawText) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                    graphics.setFont(this.smallFont);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(getText(3).toString(), this.bounds[8], 1, Graphics.TOP | Graphics.HCENTER);
                    // The box starts just below the title line and leaves room for the soft key
                    // label: its height is 204 minus two font heights minus 10.
                    drawWrappedText(graphics, this.helpText, 2, this.bounds[7] + 4, this.bounds[4] - 4, this.bounds[19] - this.bounds[7] * 2 - 10, 0xFFFFFF, 128);
                    drawLabel(graphics, 1, getText(9).toString(), false);
                    this.redrawText = false;
                    break;
                }
                break;
            }
            // Fixed information screen of drawn strings; back returns to gameState[4].
            case 9: {
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setFont(this.smallFont);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(this.smallFont);
                graphics.drawString("www.studio.example", this.bounds[4] / 2, 5, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u7248\u672c:1.0.0", this.bounds[4] / 2, 25, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u661f\u8fb0\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 10, 50, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 10, 70, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("http://mbox.publisher.example", 10, 90, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 10, 110, 0);
                graphics.drawString("010-55501234", 10, 130, 0);
                drawLabel(graphics, 1, getText(9).toString(), false);
                if ((this.bounds[0] & keyBack) != 0) {
                    gameState[0] = gameState[4];
                    this.bounds[0] = 0;
                }
                break;
            }
            // Pause menu: a band of colour rows moves down behind six boxed entries.
            case statePauseMenu: {
                graphics.setFont(this.smallFont);
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                // scrollY moves 2 rows per frame up to 214 (bounds[19] + 10), then restarts at -10
                // above the top.
                this.scrollY = Math.min(this.bounds[19] + 10, this.scrollY + 2);
                if (this.scrollY == this.bounds[19] + 10) {
                    this.scrollY = -10;
                }
                loopIndex = 0;
                while (loopIndex < 6) {
                    barColor = 0;
                    // Shift binds after subtraction, so this is ((255 - 50i) << 8) + (255 - 25i):
                    // i 0 gives 0xFFFF and i 5 gives 0x0582. Each of the six colours covers 4 rows
                    // above and 4 rows below scrollY.
                    barColor |= (0xFF - loopIndex * 50 << 8) + (0xFF - loopIndex * 25);
                    graphics.setColor(barColor);
                    innerIndex = 0;
                    while (innerIndex < 4) {
                        graphics.drawLine(0, this.scrollY + loopIndex * 4 + innerIndex, this.bounds[4], this.scrollY + loopIndex * 4 + innerIndex);
                        graphics.drawLine(0, this.scrollY - loopIndex * 4 - innerIndex, this.bounds[4], this.scrollY - loopIndex * 4 - innerIndex);
                        innerIndex++;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 6) {
                    // Boxes are five character cells wide, centred, one text line plus 4 pixels
                    // tall and stacked from y 20; the entry equal to gameState[6] is drawn
                    // focused.
                    drawBox(graphics, this.bounds[8] - this.bounds[6] * 5 / 2, 20 + loopIndex * (this.bounds[7] + 4), this.bounds[6] * 5, this.bounds[7] + 4, loopIndex == gameState[6]);
                    // Entries 2 to 5 share their labels with the title menu (texts 2 to 5);
                    // entries 0 and 1 use texts 6 and 7 below.
                    if (loopIndex > 1) {
                        graphics.setFont(this.smallFont);
                        graphics.setColor(loopIndex == gameState[6] ? 0xFF0000 : 0);
                        graphics.drawString(getText(loopIndex).toString(), this.bounds[8], 20 + loopIndex * (this.bounds[7] + 4) + 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    ++loopIndex;
                }
                graphics.setFont(this.smallFont);
                graphics.setColor(0 == gameState[6] ? 0xFF0000 : 0);
                graphics.drawString(getText(6).toString(), this.bounds[8], 22, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(1 == gameState[6] ? 0xFF0000 : 0);
                graphics.drawString(getText(7).toString(), this.bounds[8], 20 + (this.bounds[7] + 4) + 2, Graphics.TOP | Graphics.HCENTER);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & UP) != 0) {
                    // The cursor wraps both ways and is not reset on entry, so the menu opens on
                    // the previous choice.
                    gameState[6] = (byte) ((gameState[6] + 5) % 6);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & DOWN) != 0) {
                    gameState[6] = (byte) ((gameState[6] + 1) % 6);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & keyConfirm) != 0) {
                    // Music stopped on entering this menu is restarted before any choice, and
                    // fullRedraw forces the next screen to redraw fully.
                    restartMusic();
                    this.fullRedraw = true;
                    switch (gameState[6]) {
                        case 0: {
                            // Resume goes back to the screen recorded in gameState[7] when this menu
                            // opened.
                            gameState[0] = gameState[7];
                            break;
                        }
                        case 1: {
                            setScreen(3);
                            break;
                        }
                        case 2: {
                            setScreen(7);
                            break;
                        }
                        case 3: {
                            setScreen(8);
                            break;
                        }
                        case 4: {
                            setScreen(9);
                            break;
                        }
                        case 5: {
                            setScreen(100);
                            break;
                        }
                    }
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & keyBack) != 0) {
                    restartMusic();
                    gameState[0] = gameState[7];
                    this.bounds[0] = 0;
                }
                break;
            }
            // Hold screen after hideNotify or a confirm press. Only confirm leaves it, restarting
            // the last track and returning to gameState[7] with a full redraw.
            case stateHidden: {
                graphics.setFont(this.smallFont);
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                drawOutlinedText(graphics, getText(13).toString(), this.bounds[8], this.bounds[12], Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x808080);
                drawLabel(graphics, 2, getText(9).toString(), false);
                if ((this.bounds[0] & keyConfirm) != 0) {
                    restartMusic();
                    this.redrawText = true;
                    this.fullRedraw = true;
                    gameState[0] = gameState[7];
                    this.bounds[0] = 0;
                }
                break;
            }
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setColor(65280);
                graphics.setFont(this.smallFont);
                graphics.drawString("\u6570\u636e\u8f7d\u5165" + loadPercent + "%", this.bounds[8], this.bounds[19] - 20, Graphics.TOP | Graphics.HCENTER);
                // setScreen(15) loads synchronously and leaves loadPercent at 100, so the next frame
                // moves on to stage loading.
                if (loadPercent == 100) {
                    setScreen(4);
                    break;
                }
                break;
            }
            // Mission end: the frozen game frame is drawn while black bars close from top and
            // bottom by 8 rows per frame until they meet at row 102, 13 frames; then the closing
            // text waits for confirm or key 5 (0x10020).
            case 11: {
                if (this.bounds[18] != this.bounds[19] / 2) {
                    paintMap(graphics);
                    paintAll(graphics);
                    this.bounds[18] = Math.min(this.bounds[18] + 8, this.bounds[19] / 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[18]);
                    graphics.fillRect(0, this.bounds[19] - this.bounds[18], this.bounds[4], this.bounds[18]);
                } else {
                    drawOutlinedText(graphics, "\u4efb\u52a1\u5b8c\u6210", this.bounds[8], 40, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFF00);
                    drawOutlinedText(graphics, "\u606d\u559c\u4f60\uff01", this.bounds[8], 60, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFF00);
                    drawLabel(graphics, 2, getText(8).toString(), false);
                    if ((this.bounds[0] & 0x10020) != 0) {
                        // resetAll clears the lists before the title, which then fills its own
                        // sparkles.
                        resetAll();
                        setScreen(3);
                    }
                }
                break;
            }
            // Failure: the same curtain, then confirm saves the level unchanged, so Continue
            // retries it.
            case 12: {
                if (this.bounds[18] != this.bounds[19] / 2) {
                    paintMap(graphics);
                    paintAll(graphics);
                    this.bounds[18] = Math.min(this.bounds[18] + 8, this.bounds[19] / 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[18]);
                    graphics.fillRect(0, this.bounds[19] - this.bounds[18], this.bounds[4], this.bounds[18]);
                    break;
                }
                drawOutlinedText(graphics, "\u5931\u8d25", this.bounds[4] / 2, 40, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFF00);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & 0x10020) == 0) break;
                resetAll();
                writeSavedValue(gameState[levelSlot]);
                setScreen(3);
                break;
            }
            // Level clear: after the curtain, confirm raises the level, saves it and loads it
            // through screen 4.
            case 13: {
                if (this.bounds[18] != this.bounds[19] / 2) {
                    paintMap(graphics);
                    paintAll(graphics);
                    this.bounds[18] = Math.min(this.bounds[18] + 8, this.bounds[19] / 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[18]);
                    graphics.fillRect(0, this.bounds[19] - this.bounds[18], this.bounds[4], this.bounds[18]);
                    break;
                }
                drawOutlinedText(graphics, "\u987a\u5229\u8fc7\u5173", this.bounds[4] / 2, 40, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFF00);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & 0x10020) == 0) break;
                gameState[levelSlot]++;
                writeSavedValue(gameState[levelSlot]);
                setScreen(4);
                break;
            }
            // The constructor leaves screen 14, so loading starts on the first paint rather than
            // inside the constructor.
            case 14: {
                setScreen(15);
                break;
            }
        }
        Game.repainting = false;
    }

    /**
     * Fills bounds with the fixed layout used by all drawing code; the play size comes from
     * MAX_WIDTH and MAX_HEIGHT, not from the canvas.
     */
    protected void initialize() {
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.random = new Random(System.currentTimeMillis());
        this.loopIndex = 0;
        // bounds needs at least 20 entries, gameState and flags at least 10.
        while (this.loopIndex < 20) {
            this.bounds[this.loopIndex] = 0;
            ++this.loopIndex;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 10) {
            this.gameState[this.loopIndex] = 0;
            ++this.loopIndex;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 10) {
            this.flags[this.loopIndex] = false;
            ++this.loopIndex;
        }
        this.bounds[4] = MAX_WIDTH;
        this.bounds[5] = MAX_HEIGHT;
        // bounds[6] is the width of hintText[0] in the small font; drawWrappedText, drawLabel and
        // the menus use it as one character cell.
        this.bounds[6] = this.smallFont.charWidth(this.hintText[0]);
        this.bounds[7] = this.smallFont.getHeight();
        this.bounds[8] = this.bounds[4] / 2;
        this.bounds[9] = this.bounds[4] / 3;
        this.bounds[10] = this.bounds[4] * 2 / 3;
        this.bounds[11] = this.bounds[5] / 2;
        this.bounds[12] = this.bounds[5] / 3;
        this.bounds[13] = this.bounds[5] * 2 / 3;
        // 204 is the full height: the 176-row play area plus a 28-row panel that drawHud fills.
        this.bounds[19] = 204;
        this.flags[4] = false;
        this.scrollY = this.bounds[5] - 10;
        this.bulletLabel.append("\u666e\u901a\u5b50\u5f39");
        // 176 is 11 tiles, the first column and row of the centre block in tileGrid; loadBlock
        // sets the same value.
        this.viewX = 176;
        this.viewY = 176;
        this.cursorY = 0;
        this.cursorX = 0;
        elapsedMs = lastTime = System.currentTimeMillis();
    }

    /**
     * Records the screen being left: in gameState[7] when opening the pause menu (20) or screen 50,
     * in gameState[4] otherwise. With two slots, a page opened from the pause menu returns to it,
     * while the pause menu still returns to the game.
     */
    void setScreen(final int screen) {
        if (screen != stateHidden && screen != statePauseMenu) {
            this.gameState[4] = this.gameState[0];
        } else {
            this.gameState[7] = this.gameState[0];
        }
        // Every switch asks for full redraws and restarts screen 4's load steps; at the end
        // pending keys are discarded, so a press made on the old screen is not seen by the new
        // one.
        this.fullRedraw = true;
        this.redrawText = true;
        this.gameState[1] = 0;
        switch (screen) {
            // Help always opens on page 0.
            case 8: {
                textState[1] = 0;
                textState[7] = 0;
                this.redrawText = true;
                break;
            }
            case 7: {
                this.gameState[1] = 0;
                break;
            }
            case stateHidden:
            case statePauseMenu: {
                stopMusic();
                break;
            }
            case 3: {
                // The title starts track 0 looping without end and puts its cursor on entry 0.
                playMusic(0, -1);
                this.gameState[5] = 0;
                break;
            }
            case statePlay: {
                playMusic(1, -1);
                break;
            }
            case 12: {
                // Track 2 plays once on failure, and the curtain bars start at height 0.
                playMusic(2, 1);
                this.bounds[18] = 0;
                break;
            }
            case 100: {
                stopMusic();
                // Without a player, a later playMusic builds a new one.
                player = null;
                break;
            }
            case 11: {
                this.bounds[18] = 0;
                break;
            }
            case 13: {
                this.bounds[18] = 0;
                break;
            }
            case 15: {
                // gameState[0] is set here, before loading, because advanceLoading repaints and
                // paint must already show screen 15's progress.
                this.gameState[0] = (byte) screen;
                // 208 is 13 tiles: a 176-pixel view touches up to 12 columns, and paintScrolledMap
                // paints tileX to tileX + 12, 13 columns and 13 rows, into this buffer.
                bufferHeight = 208;
                bufferWidth = 208;
                backImage = Image.createImage(bufferWidth, bufferHeight);
                loadImages();
                advanceLoading();
                // The three list heads are created here; every list walk expects them to be
                // non-null.
                effectRoot = new Sprite(0);
                advanceLoading();
                actorRoot = new SpriteState(0);
                advanceLoading();
                objectRoot = new Projectile(0);
                advanceLoading();
                hero = new PlayerController(this);
                advanceLoading();
                loadText();
                advanceLoading();
                // Whatever the random steps reached, the bar ends at exactly 100, which screen 15
                // waits for.
                loadPercent = 100;
                effectCount = 0;
                actorCount = 0;
                objectCount = 0;
                // Level 0 makes the first stage that screen 4 loads the self-playing demo.
                this.gameState[levelSlot] = 0;
                break;
            }
        }
        this.bounds[3] = 0;
        this.bounds[2] = 0;
        this.bounds[1] = 0;
        this.bounds[0] = 0;
        this.gameState[0] = (byte) screen;
    }

	/**
	 * rmsRead already turns its own errors into 1; this catch covers anything thrown outside its
	 * handlers.
	 */
	private final int readSavedValue() {
		try {
			return rmsRead(1);
		} catch (Exception e) {
			return 1;
		}
	}

	private final void writeSavedValue(int value) {
		rmsWrite(1, value);
	}

	/**
	 * Opens the store on each call, seeds it when empty, overwrites record recordId with the whole
	 * recordBuffer and closes the store again in finally.
	 */
	private final void rmsWrite(int recordId, int value) {
		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("shenfa", true);
				// rmsInit adds the first record, which gets record id 1, the id readSavedValue and
				// writeSavedValue use.
				while (recordStore.getNumRecords() == 0)
					rmsInit();
			}
			// The cast keeps only the low 8 bits of value.
			recordBuffer[0] = (byte) value;
			recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
		} catch (Exception e) {
			System.out.println("rmsWrite() Error " + e.getMessage());
		} finally {
			try {
				// recordStore is set to null after closing, so the next call opens the store
				// again.
				recordStore.closeRecordStore();
				recordStore = null;
				Thread.yield();
			} catch (Exception e) {
				System.out.println("rms close Error " + e.getMessage());
			}
		}
	}

	/**
	 * Same open, seed and close pattern as rmsWrite. The byte is sign-extended, so a stored value
	 * above 127 reads back negative.
	 */
	private final int rmsRead(int recordId) {
		try {
			recordStore = RecordStore.openRecordStore("shenfa", true);
			tempIndex = recordStore.getNumRecords();
			while (recordStore.getNumRecords() == 0)
				rmsInit();
			// recordBuffer is replaced by the array getRecord returns, and rmsWrite later writes
			// that array back whole.
			recordBuffer = recordStore.getRecord(recordId);
			savedValue = recordBuffer[0];
		} catch (Exception e) {
			System.out.println("rmsread() Error " + e.getMessage());
			savedValue = 1;
		} finally {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
				Thread.yield();
			} catch (Exception e) {
				System.out.println("rms close Error " + e.getMessage());
			}
		}
		return savedValue;
	}

	/**
	 * Builds the first record: bytes 0 to 7 are zeroed and byte 0 is set to 1, so a new store
	 * reads as level 1.
	 */
	private final void rmsInit() {
		try {
			loopIndex = 0;
			while (loopIndex < 8) {
				recordBuffer[loopIndex] = 0;
				loopIndex++;
			}
			recordBuffer[0] = 1;
			recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
		} catch (Exception e) {
			System.out.println("rmsInit() addRecord error! " + e.getMessage());
		}

	}

	/**
	 * Reuses the player when the same track is asked for again; otherwise the old one is stopped
	 * and closed and '/' + track + '.mid' is loaded, for example /1.mid for the play screen.
	 */
	public void playMusic(int track, int loops) {
		try {
			if ((player == null) || (currentTrack != track)) {
				if (player != null) {
					player.stop();
					player.close();
					player = null;
					Thread.sleep(20L);
				}
				player = Manager.createPlayer(
						getClass().getResourceAsStream(
								"/" + track + ".mid"),
						"audio/midi");
				player.addPlayerListener(this);
			}
			// The first play counts as one loop: loops = 3 gives loopCount = 2, so the track plays
			// three times. A negative count loops forever; 0 keeps the previous count and starts
			// nothing.
			if (loops < 0)
				loopCount = -1;
			else if (loops > 0)
				loopCount = (loops - 1);
			// lastTrack is what restartMusic plays after a pause, the sound screen or screen 50.
			currentTrack = track;
			lastTrack = track;
			if ((flags[4]) && (loops != 0)) {
				// This skips a start call on a player that is already playing.
				if (player.getState() != Player.STARTED)
					player.start();
			} else
				stopMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the track again at end of media while loopCount is positive, counting it down, or
	 * forever when negative; at 0 it stays stopped. Errors from start are ignored.
	 */
	public void playerUpdate(Player source, String event,
			Object eventData) {
		try {
			if (event == END_OF_MEDIA)
				if (loopCount > 0) {
					source.start();
					loopCount -= 1;
				} else if (loopCount < 0) {
					source.start();
				}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops without closing, so playMusic can start the same player again.
	 */
	private void stopMusic() {
		if (player != null)
			try {
				player.stop();
			} catch (Exception e) {
			}
	}

	/**
	 * Passes the remaining loopCount: -1 keeps a looping track looping, while the 0 left by a
	 * track meant to play once makes playMusic stop rather than start; the failure track, once
	 * resumed from screen 50, stays silent.
	 */
	private void restartMusic() {
		playMusic(lastTrack, loopCount);
	}

	public void onCommand(Command command, Displayable displayable) {
	}

	/**
	 * Draws a soft key label in a bevelled box at the bottom edge, side 1 in the left corner and
	 * side 2 in the right. The box is one cell wider than the label, 5 cells for a 4-character
	 * label, and the text starts half a cell in.
	 */
	private void drawLabel(Graphics g, int side,
			String label, boolean focused) {
		int j = label.length() + 1;
		switch (side) {
		case 1:
			drawBox(g, 0, bounds[19] - bounds[7] - 4, bounds[6] * j,
					bounds[7] + 4, focused);
			g.setColor(0);
			drawOutlinedText(g, label, bounds[6] / 2,
					bounds[19] - bounds[7] - 2, 0, 16711680, 16776960);
			break;
		case 2:
			drawBox(g, bounds[4] - bounds[6] * j, bounds[19] - bounds[7] - 4,
					bounds[6] * j, bounds[7] + 4, focused);
			g.setColor(0);
			drawOutlinedText(g, label, bounds[4] - bounds[6] * j
					+ bounds[6] / 2, bounds[19] - bounds[7] - 2, 0, 16711680, 16776960);
			break;
		}
	}

	/**
	 * Grey box with a one-pixel bevel: unfocused it has a light top-left and dark bottom-right
	 * edge, focused the edges swap and the fill is darker (0xAAAAAA against 0xBEBEBE).
	 */
	private void drawBox(Graphics g, int x, int y, int width, int height,
			boolean focused) {
		if (focused) {
			g.setColor(11184810);

			g.fillRect(x, y, width, height);
			g.setColor(4210752);

			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.drawRect(x, y, width, height);
			g.setColor(14803425);

			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			g.drawLine(x + width, y, x + width, y + height);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.drawLine(x, y + height, x + width, y + height);
		} else {
			g.setColor(12500670);

			g.fillRect(x, y, width, height);
			g.setColor(14803425);

			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.drawRect(x, y, width, height);
			g.setColor(4210752);

			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
			g.drawLine(x + width, y, x + width, y + height);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.drawLine(x, y + height, x + width, y + height);
		}
	}

	/**
	 * Draws the text eight times in outlineColor, each one pixel off in a different direction,
	 * then once in color on top; it sets smallFont itself, overriding the caller's font.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y,
			int align, int color, int outlineColor) {
		g.setColor(outlineColor);
		g.setFont(smallFont);
		g.drawString(text, x - 1, y - 1, align); // 左上角
		g.drawString(text, x, y - 1, align); // 上
		g.drawString(text, x + 1, y - 1, align); // 右上角
		g.drawString(text, x - 1, y, align); // 左
		g.drawString(text, x + 1, y, align); // 右
		g.drawString(text, x - 1, y + 1, align); // 左下角
		g.drawString(text, x, y + 1, align); // 下
		g.drawString(text, x + 1, y + 1, align); // 右下角
		g.setColor(color);
		g.drawString(text, x, y, align);
	}

	/**
	 * Char-array form of drawOutlinedText, used for hintText.
	 */
	private void drawOutlinedChars(Graphics g, char[] data, int x, int y,
			int align, int color, int outlineColor) {
		g.setFont(smallFont);
		g.setColor(outlineColor);
		g.drawChars(data, 0, data.length, x - 1, y - 1, align); // 左上角
		g.drawChars(data, 0, data.length, x, y - 1, align); // 上
		g.drawChars(data, 0, data.length, x + 1, y - 1, align); // 右上角
		g.drawChars(data, 0, data.length, x - 1, y, align); // 左
		g.drawChars(data, 0, data.length, x + 1, y, align); // 右
		g.drawChars(data, 0, data.length, x - 1, y + 1, align); // 左下角
		g.drawChars(data, 0, data.length, x, y + 1, align); // 下
		g.drawChars(data, 0, data.length, x + 1, y + 1, align); // 右下角
		g.setColor(color);
		g.drawChars(data, 0, data.length, x, y, align);
	}

	// '^' forces a line break, '_' advances by one blank cell
	private void drawWrappedText(Graphics g, StringBuffer buffer, int x, int y,
			int width, int height, int textColor, int outlineColor) {
		// Draws one page of buffer, from char textState[1], inside a rounded box and records how
		// many chars the page took in pageLengths[textState[7]] for the caller's paging.
		// outlineColor -1 skips the fill; textColor is used for the border and the characters.
		if (outlineColor != -1) {
			g.setColor(outlineColor);

			g.fillRoundRect(x, y, width, height, 10, 10);
		}
		g.setColor(textColor);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setFont(smallFont);
		textState[2] = 0;
		// The margins centre the grid of cells: with a 12-pixel cell and width 172, (172 % 12) / 2
		// gives 2.
		textState[3] = ((width % bounds[6]) / 2);
		textState[4] = ((height % bounds[7]) / 2);
		textState[5] = (x + textState[3]);
		textState[6] = (y + textState[4]);
		loopIndex = textState[1];
		while (loopIndex < buffer.length()) {
			currentChar = buffer.charAt(loopIndex);
			textState[8] = smallFont.charWidth(currentChar);
			// A char that fits and is not '^' goes on the current line, and '_' only moves the pen
			// one cell. Chars that do not fit, and '^', break the line instead, unless they are
			// punctuation from the second list, which is drawn past the edge.
			if ((textState[5] <= x + width - textState[8]) && (currentChar != '^')) {
				if (currentChar != '_') {
					// The listed punctuation is dropped when it would open a line, though it still
					// counts as consumed.
					if ((textState[5] != x + textState[3])
							|| ((currentChar != ',') && (currentChar != '。')
									&& (currentChar != '!') && (currentChar != '！') && (currentChar != '，'))) {
						g.drawChar(currentChar, textState[5], textState[6], Graphics.LEFT | Graphics.TOP);
						textState[5] += textState[8];
					}
				} else {
					textState[5] += bounds[6];
				}
				textState[2] += 1;
			} else if ((currentChar != ',') && (currentChar != '，')
					&& (currentChar != '!') && (currentChar != '！')
					&& (currentChar != '.') && (currentChar != '。')
					&& (currentChar != ')')) {
				// A '^' at the very start of a line is taken as a break already made and only
				// consumed.
				if ((currentChar == '^')
						&& (textState[5] == x + textState[3])) {
					textState[2] += 1;
				} else {
					// The page ends if the new line would not fit: its top plus two line heights
					// must stay within the box. The char is not counted, so the next page starts
					// with it.
					if (textState[6] + bounds[7] * 2 > y + height) {
						break;
					}
					textState[5] = (x + textState[3]);
					textState[6] += bounds[7];
					if ((currentChar != '^') && (currentChar != '_')) {
						g.drawChar(currentChar, textState[5], textState[6], Graphics.LEFT | Graphics.TOP);
						textState[5] += textState[8];
						textState[2] += 1;
					} else {
						textState[2] += 1;
					}
				}
			} else {
				// Hanging punctuation stays on the current line even past the right edge.
				g.drawChar(currentChar, textState[5], textState[6], Graphics.LEFT | Graphics.TOP);
				textState[5] += textState[8];
				textState[2] += 1;
			}
			loopIndex += 1;
		}
		// Indexed by page number, so every page needs a slot; there are 20.
		pageLengths[textState[7]] = textState[2];
	}

	/**
	 * Reads /t.dat: a UTF help text, the number of texts, the total char count, then each text as
	 * UTF packed into charTable. A read error is ignored and leaves what was read so far.
	 */
	private void loadText() {
		try {
			reader = new DataInputStream(getClass()
					.getResourceAsStream("/t.dat"));
			helpText.append(reader.readUTF());
			textCount = reader.readInt();
			charCount = reader.readInt();
			// One extra entry holds the end offset of the last line, so line i spans charOffsets[i]
			// to charOffsets[i + 1]. Offsets are shorts, so the total must stay within 32767 chars.
			charOffsets = new short[textCount + 1];
			charTable = new char[charCount];

			for (loopIndex = 0; loopIndex < textCount; loopIndex += 1) {
				lineChars = reader.readUTF().toCharArray();
				// Each text is copied right after the previous one, at the offset the previous
				// step stored.
				System.arraycopy(lineChars, 0, charTable, charOffsets[loopIndex], lineChars.length);

				charOffsets[loopIndex + 1] = (short) (charOffsets[loopIndex] + lineChars.length);
			}
			reader.close();
			reader = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the shared textBuffer holding text index; index must be below textCount, and the
	 * contents change on the next call.
	 */
	private StringBuffer getText(int index) {
		textBuffer.delete(0, textBuffer.length());
		for (int k = charOffsets[index]; k < charOffsets[(index + 1)]; k++) {
			textBuffer.append(charTable[k]);
		}
		return textBuffer;
	}

	private void setText(StringBuffer target, String text) {
		target.delete(0, target.length());
		target.append(text);
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, so the remainder lies in 0 to max -
	 * 1; nextInt of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB, 2147483643. max must be positive.
	 */
	private int randomBelow(int max) {
		return (random.nextInt() << 1 >>> 1) % max;
	}

	/**
	 * Loads text textId into dialogText, starts at page 0 and opens the dialog; paint then stops
	 * all updates until it closes.
	 */
	private void showDialog(int index, int textId) {
		setText(dialogText, getText(textId).toString());
		textState[1] = 0;
		textState[7] = 0;
		textState[0] = 1;
		redrawText = true;
	}

	/**
	 * Closes the message box and empties its text; the size fields [6] to [10] keep their values.
	 */
	private void clearTextBox(StringBuffer text) {
		messageBox[0] = 0;
		text.delete(0, text.length());
		messageBox[3] = (messageBox[2] = messageBox[4] = messageBox[5] = 0);
	}

	/**
	 * The top edge stays at [5] - [7] / 2 while [8] grows by 8 per frame up to [7], so the box
	 * opens downward; a full height of 40 takes 5 frames (8, 16, 24, 32, 40). Char i sits in
	 * column i % [1] and row i / [1].
	 */
	private void drawTextBox(Graphics g, StringBuffer text) {
		g.setColor(13619119);

		messageBox[8] = Math.min(messageBox[7], messageBox[8] + 8);
		g.fillRect(messageBox[4] - messageBox[6] / 2, messageBox[5] - messageBox[7] / 2,
				messageBox[6], messageBox[8]);
		g.setFont(smallFont);
		g.setColor(0);
		g.drawRect(messageBox[4] - messageBox[6] / 2, messageBox[5] - messageBox[7] / 2,
				messageBox[6], messageBox[8]);

		// Text is drawn only once the box is fully open, messageBox[1] chars per row.
		if (messageBox[8] == messageBox[7]) {
			for (tempIndex = 0; tempIndex < text.length(); tempIndex += 1) {
				g.drawChar(text.charAt(tempIndex),
						messageBox[9] + tempIndex % messageBox[1] * bounds[6],
						messageBox[10] + tempIndex / messageBox[1] * bounds[7], 0);
			}
		}
	}

	/**
	 * Reads /stage<level>.dat, for example /stage3.dat: an int count and that many packed block
	 * codes, then an int count and that many 121-byte blocks. Block 0 becomes the centre with its
	 * own objects spawned.
	 */
	void loadLevel(byte level) {
		try {
			// The flag is set, and setupHero runs and the win/lose flags are cleared, even if
			// reading the file fails.
			rebuildBuffer = true;
			resetAll();
			blocksLoaded = 0;
			lastDropAt = 0;

			reader = new DataInputStream(getClass()
					.getResourceAsStream("/stage" + level + ".dat"));

			entryCount = reader.readInt();
			blockCodes = new int[entryCount];
			for (loopIndex = 0; loopIndex < entryCount; loopIndex += 1) {
				blockCodes[loopIndex] = reader.readInt();
			}

			entryCount = reader.readInt();
			// Each block is exactly 11 by 11 cells.
			blocks = new byte[entryCount][121];
			for (loopIndex = 0; loopIndex < entryCount; loopIndex += 1) {
				for (innerIndex = 0; innerIndex < 121; innerIndex += 1)
					blocks[loopIndex][innerIndex] = reader.readByte();
			}
			reader.close();
			reader = null;
			loadBlock(0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setupHero();
		exitReached = false;
		isCleared = false;
	}

	/**
	 * Places the hero for level gameState[8] and restores full health and the first weapon; a
	 * level with no case keeps the previous position.
	 */
	void setupHero() {
		hero.health = 100;
		hero.weaponType = 1;

		bulletLabel.delete(0, bulletLabel.length());
		bulletLabel
				.append(hero.weaponType == 1 ? "普通子弹"
						: hero.weaponType == 2 ? "火焰喷射"
								: "跟踪弹");

		// hurt with hurtTimer 10 starts each level as if just hit; the checks for sprite kinds 9,
		// 10, 11, 20 and 21 and for contact with type 3 actors pass the hero over until hurt
		// clears.
		hero.hurt = true;
		hero.hurtTimer = 10;

		switch (gameState[levelSlot]) {
		case 0:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 1:
			hero.setState(1);
			hero.posX = 25;
			hero.posY = (bounds[5] - 25);
			hero.direction = (hero.extra5 = 0);
			break;
		// Level 2 alone starts in hero state 2, centred horizontally and below the bottom edge at
		// y 176 + bodyHeight.
		case 2:
			hero.setState(2);
			hero.posX = (bounds[4] / 2);
			hero.posY = (bounds[5] + hero.bodyHeight);
			hero.arrived = false;
			break;
		case 3:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 4:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 5:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		// Level 6 starts near the top facing down; level 7 starts at the left edge facing right.
		case 6:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (32 + hero.bodyHeight);
			hero.direction = (hero.extra5 = 2);
			break;
		case 7:
			hero.setState(1);
			hero.posX = hero.bodyWidth;
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 1);
			break;
		case 8:
			hero.setState(1);
			hero.posX = bounds[8];
			hero.posY = (bounds[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
		}
	}

	/**
	 * Per-level scripting run each play frame before objects and actors: level 2 drops enemies and
	 * chains blocks as the view reaches the top, and level 8 opens the closing dialog once no
	 * actors remain.
	 */
	void updateLevel() {
		switch (gameState[levelSlot]) {
		case 2:
			// Spawns at most one drop per blocksLoaded value while 1 < blocksLoaded < 20, at x = 20, 40,
			// 60, 80 or 100 and starting 100 px above.
			if ((blocksLoaded > 1) && (blocksLoaded > lastDropAt) && (blocksLoaded < 20)) {
				spawnEnemy(7, randomBelow(5) * 20 + 20, -100);
				lastDropAt = blocksLoaded;
			}
			// When viewY reaches 0, the next block is blockAbove before count 20, block 3 at
			// exactly 20, and block 4 after that.
			if (viewY == 0) {
				if (blocksLoaded < 20) {
					loadBlock(blockAbove, false);
					break;
				}
				if (blocksLoaded == 20) {
					loadBlock(3, false);
					break;
				}
				loadBlock(4, false);
			}
			break;
		// Once the dialog is open paint stops calling this; closing it at level 8 with no actors
		// leads to screen 11.
		case 8:
			if (actorCount == 0)
				showDialog(1, 24);
			break;
		}
	}

	void clearFrame() {
	}

	/**
	 * Creates an actor of type at (x, y) with that type's size, hit box, speed, image slot and
	 * per-weapon damage, and links it at the list front.
	 */
	void spawnEnemy(int type, int x, int y) {
		newActor = new SpriteState(type);
		// A type with no case keeps the SpriteState defaults, but it is still linked and counted.
		switch (type) {
		case 2:
			newActor.width = (newActor.height = 16);
			newActor.halfWidth = (newActor.halfHeight = 8);
			newActor.x = x;
			newActor.y = y;
			// Hit boxes are a little smaller than the drawn size: 12 against 16 here.
			newActor.hitWidth = (newActor.hitHeight = 12);
			newActor.speed = 2;
			newActor.image = 26;
			// The three damage fields are what this actor loses per hit of each weapon in
			// applyHit: flameDamage for kinds 2 and 21, bulletDamage for kind 1, homingDamage for
			// kind 3.
			newActor.flameDamage = 10;
			newActor.bulletDamage = 30;
			newActor.homingDamage = 50;
			break;
		case 3:
			newActor.width = 20;
			newActor.height = 12;
			newActor.halfWidth = 10;
			newActor.halfHeight = 6;
			newActor.x = x;
			newActor.y = y;
			newActor.hitWidth = 18;
			newActor.hitHeight = 10;
			newActor.speed = 3;
			newActor.image = 27;
			newActor.flameDamage = 100;
			newActor.bulletDamage = 20;
			newActor.homingDamage = 35;
			// At level 8 a type 3 starts in state 20. applyHit and drawActors treat that state as
			// alive, but updateActors acts only on states 1 and 5, so such an actor stays where it
			// was placed.
			if (gameState[levelSlot] == 8)
				newActor.state = 20;
			break;
		case 4:
		case 5:
			newActor.width = (newActor.height = 18);
			newActor.halfWidth = (newActor.halfHeight = 9);
			newActor.x = x;
			newActor.y = y;
			newActor.hitWidth = (newActor.hitHeight = 16);
			newActor.speed = (byte) (type == 4 ? 1 : 3);
			newActor.image = 28;
			// With health 100, a type 4 or 5 dies to five bullets at 20 each or to one homing hit
			// at 100.
			newActor.health = 100;
			newActor.flameDamage = 5;
			newActor.bulletDamage = 20;
			newActor.homingDamage = 100;
			break;
		case 6:
		case 7:
			newActor.width = 27;
			newActor.height = 31;
			newActor.halfWidth = 13;
			newActor.halfHeight = 15;
			newActor.x = x;
			newActor.y = y;
			newActor.hitWidth = 24;
			newActor.hitHeight = 28;
			newActor.facing = 2;
			newActor.speed = 5;
			newActor.image = 29;
			break;
		case 8:
			newActor.width = 54;
			newActor.height = 40;
			newActor.halfWidth = 27;
			newActor.halfHeight = 20;
			newActor.x = x;
			newActor.y = y;
			newActor.hitWidth = 50;
			newActor.hitHeight = 36;
			newActor.speed = 1;
			newActor.image = 31;
			newActor.spread = 11;
			newActor.spreadStep = 1;
			newActor.facing = (newActor.moveDirection = 2);
			// 120 health against 4 per bullet means 30 bullet hits, or 60 flame ticks at 2.
			newActor.health = 120;
			newActor.flameDamage = 2;
			newActor.bulletDamage = 4;
			newActor.homingDamage = 10;
			break;
		case 9:
			newActor.width = (newActor.height = 29);
			newActor.halfWidth = (newActor.halfHeight = 14);
			newActor.x = x;
			newActor.y = y;
			newActor.hitWidth = (newActor.hitHeight = 27);
			newActor.speed = 2;
			newActor.image = 30;
			newActor.facing = (newActor.moveDirection = 3);
			// 150 health means 50 bullets at 3, or 75 flame ticks at 2.
			newActor.health = 150;
			newActor.flameDamage = 2;
			newActor.bulletDamage = 3;
			newActor.homingDamage = 8;
		}
		// linkActor always returns true, so actorCount tracks every spawn.
		if (linkActor(newActor)) {
			actorCount += 1;
		} else
			newActor = null;
	}

	// inserts the new enemy right after the list head
	boolean linkActor(SpriteState value) {
		// actorRoot must be a non-null sentinel; new entries come out in reverse order of
		// creation.
		value.linked = actorRoot.linked;
		actorRoot.linked = value;
		return true;
	}

    // Per-frame update of the active sprite list: timers, enemy movement and attack state machines,
    // and spawning.
    /**
     * Walks the singly linked actor list once per frame. actorRoot is a fixed head that is never
     * updated itself. previousActor always trails activeNode as its predecessor, so a finished node
     * can be unlinked in place. A node set to state 0 during this pass keeps its place until the
     * next call removes it.
     */
    void updateActors() {
        previousActor = actorRoot;
        activeNode = previousActor.linked;
        while (activeNode != null) {
            // State 0 marks a finished node. It is dropped before any timer or behaviour runs.
            // previousActor stays where it is because the predecessor of the next node has not
            // changed.
            if (activeNode.state == 0) {
                // unlink the finished node and continue with its successor
                previousActor.linked = activeNode.linked;
                activeNode = previousActor.linked;
                actorCount = Math.max(0, actorCount - 1);
            } else {
                // hurtTimer counts down by one per frame. hurt is cleared on every frame where
                // the count is 0, so hurt can only stay set while the count is running.
                if (activeNode.hurtTimer > 0) {
                    activeNode.hurtTimer = (byte) Math.max(0, activeNode.hurtTimer - 1);
                }
                if (activeNode.hurtTimer == 0) {
                    activeNode.hurt = false;
                }
                // reloading is forced false once reloadTimer reaches 0, and that is what lets the
                // "if (!reloading)" spawn checks below fire again. Example: reloadTimer set to 20
                // on one frame reaches 0 twenty frames later, and
                // the next shot can go on that same frame.
                if (activeNode.reloadTimer > 0) {
                    activeNode.reloadTimer = Math.max(0, activeNode.reloadTimer - 1);
                }
                if (activeNode.reloadTimer == 0) {
                    activeNode.reloading = false;
                }
                // type picks the behaviour block. The moves give the direction codes: 0 lowers y,
                // 2 raises it, 3 lowers x and 1 raises it.
                switch (activeNode.type) {
                    case 2:
                        switch (activeNode.state) {
                            case 1:
                                if (!activeNode.reloading) {
                                    // spawnSprite returns true when the shot is linked, which
                                    // starts a reload wait of 15 or 20 frames.
                                    activeNode.reloading = spawnSprite(activeNode, 4, activeNode.facing);
                                    if (activeNode.reloading) {
                                        activeNode.reloadTimer = randomBelow(2) * 5 + 15;
                                    }
                                }
                                int dx = activeNode.x - hero.posX;
                                int dy = activeNode.y - hero.posY;
                                // 1600 + 400 is 2000, about 44.7 pixels squared, and the inner
                                // ring 1600 - 600 is 1000, about 31.6 pixels. Beyond the outer
                                // ring the node chases, inside the inner one it backs off, and
                                // between them it lines up with the hero.
                                if (dx * dx + dy * dy > 1600 + 400) {
                                    // step 0 picks a leg along the dominant axis and a target
                                    // coordinate. step 1 keeps moving until within 8 units of
                                    // that target, and the next frame picks again. facing and
                                    // moveDirection are equal here because the node walks toward
                                    // the hero.
                                    switch (activeNode.step) {
                                        case 0:
                                            int ddx = activeNode.x - hero.posX;
                                            int ddy = activeNode.y - hero.posY;
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.facing = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.moveDirection = activeNode.facing;
                                                activeNode.targetX = hero.posX;
                                                activeNode.targetY = activeNode.y;
                                            } else {
                                                activeNode.facing = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.moveDirection = activeNode.facing;
                                                activeNode.targetY = hero.posY;
                                                activeNode.targetX = activeNode.x;
                                            }
                                            activeNode.step++;
                                            break;
                                        case 1:
                                            if ((activeNode.moveDirection == 1 || activeNode.moveDirection == 3) && Math.abs(activeNode.x - activeNode.targetX) < 8) {
                                                activeNode.step = 0;
                                            } else if ((activeNode.moveDirection == 2 || activeNode.moveDirection == 0) && Math.abs(activeNode.y - activeNode.targetY) < 8) {
                                                activeNode.step = 0;
                                            }
                                            break;
                                    }
                                    // moveUnit runs in the same frame in which step 0 picked the
                                    // leg.
                                    moveUnit(activeNode, activeNode.moveDirection);
                                } else if (dx * dx + dy * dy < 1600 - 600) {
                                    // Here moveDirection points away from the hero while facing
                                    // still faces it. step 1 drops back to 0 at once, so the retreat
                                    // direction is recomputed every other frame.
                                    switch (activeNode.step) {
                                        case 0:
                                            int ddx = activeNode.x - hero.posX;
                                            int ddy = activeNode.y - hero.posY;
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.moveDirection = (byte) (ddx > 0 ? 1 : 3);
                                                activeNode.facing = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.targetX = activeNode.x;
                                                activeNode.targetY = activeNode.y;
                                            } else {
                                                activeNode.moveDirection = (byte) (ddy > 0 ? 2 : 0);
                                                activeNode.facing = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.targetY = activeNode.y;
                                                activeNode.targetX = activeNode.x;
                                            }
                                            activeNode.step++;
                                            break;
                                        case 1:
                                            activeNode.step = 0;
                                            break;
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                } else {
                                    // Middle ring: moveDirection follows the shorter axis toward
                                    // the hero's coordinate while facing stays on the longer axis,
                                    // so the node slides into line and keeps pointing at the hero.
                                    switch (activeNode.step) {
                                        case 0:
                                            int ddx = activeNode.x - hero.posX;
                                            int ddy = activeNode.y - hero.posY;
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.moveDirection = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.facing = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.targetY = hero.posY;
                                                activeNode.targetX = activeNode.x;
                                            } else {
                                                activeNode.moveDirection = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.facing = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.targetX = hero.posX;
                                                activeNode.targetY = activeNode.y;
                                            }
                                            activeNode.step++;
                                            break;
                                        case 1:
                                            if ((activeNode.moveDirection == 1 || activeNode.moveDirection == 3) && Math.abs(activeNode.x - activeNode.targetX) < 8) {
                                                activeNode.step = 0;
                                            } else if ((activeNode.moveDirection == 2 || activeNode.moveDirection == 0) && Math.abs(activeNode.y - activeNode.targetY) < 8) {
                                                activeNode.step = 0;
                                            }
                                            break;
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                }
                                break;
                            case 5:
                                // In state 5 the node ends once frame exceeds 2. The chance of
                                // object 37 depends on hero.health. Below 30 the roll is
                                // scaled by gameState[8]. From 30 to 49 the roll is fixed. At 50 and
                                // over, 37 is never spawned. Object 30 is spawned on every such
                                // removal.
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                    if (hero.health < 30) {
                                        // The roll is randomBelow(3 + level) == 3: 1 in 4 at level
                                        // 1 and 1 in 11 at level 8, but never at level 0, where
                                        // the roll stays below 3.
                                        if (randomBelow(3 + gameState[levelSlot]) == 3) {
                                            spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                        }
                                    } else if (hero.health < 50 && randomBelow(20) == 3) {
                                        spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                    }
                                    spawnObject(30, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (activeNode.state) {
                            case 1:
                                // hero.hurt is tested first, so a hero who was just hit takes
                                // no further contact damage here until it is cleared; this method
                                // never clears it. Each hit costs 3 from health, clamped at 0.
                                // Reaching 0 switches the hero to state 5 with phase reset.
                                if (!hero.hurt && isOverlapping(activeNode.x, activeNode.y, activeNode.hitWidth, activeNode.hitHeight, hero.posX, hero.posY, hero.bodyWidth, hero.bodyHeight)) {
                                    hero.hurt = true;
                                    hero.hurtTimer = 4;
                                    hero.health = Math.max(0, hero.health - 3);
                                    if (hero.health == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                // This block always chases. Unlike type 2 it has no distance
                                // rings, and facing is used directly as the move direction.
                                switch (activeNode.step) {
                                    case 0:
                                        int dx = activeNode.x - hero.posX;
                                        int dy = activeNode.y - hero.posY;
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            activeNode.facing = (byte) (dx > 0 ? 3 : 1);
                                            activeNode.targetX = hero.posX;
                                            activeNode.targetY = activeNode.y;
                                        } else {
                                            activeNode.targetY = hero.posY;
                                            activeNode.targetX = activeNode.x;
                                            activeNode.facing = (byte) (dy > 0 ? 0 : 2);
                                        }
                                        activeNode.step++;
                                        break;
                                    case 1:
                                        if ((activeNode.facing == 1 || activeNode.facing == 3) && Math.abs(activeNode.x - activeNode.targetX) < 8) {
                                            activeNode.step = 0;
                                        } else if ((activeNode.facing == 2 || activeNode.facing == 0) && Math.abs(activeNode.y - activeNode.targetY) < 8) {
                                            activeNode.step = 0;
                                        }
                                        break;
                                }
                                moveUnit(activeNode, activeNode.facing);
                                break;
                            case 5:
                                // Same drop rule as type 2, but 1 in 15 in the 30 to 49 band.
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                    if (hero.health < 30) {
                                        if (randomBelow(3 + gameState[levelSlot]) == 3) {
                                            spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                        }
                                    } else if (hero.health < 50 && randomBelow(15) == 3) {
                                        spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                    }
                                    spawnObject(30, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (activeNode.state) {
                            case 1:
                                // Type 4 has three rings: inside 40 pixels (1600) it steps along
                                // the shorter axis away from the hero and fires kind 5; beyond
                                // about 52.9 pixels (2800) it walks toward the hero and fires kind
                                // 6; between them it stands and fires either kind at random.
                                int dx = activeNode.x - hero.posX;
                                int dy = activeNode.y - hero.posY;
                                if (dx * dx + dy * dy < 1600) {
                                    if (!activeNode.reloading) {
                                        activeNode.reloading = spawnSprite(activeNode, 5, activeNode.facing);
                                        if (activeNode.reloading) {
                                            // Reload is 20, 25 or 30 frames.
                                            activeNode.reloadTimer = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.moveDirection = (byte) (dy > 0 ? 2 : 0);
                                        activeNode.facing = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.moveDirection = (byte) (dx > 0 ? 1 : 3);
                                        activeNode.facing = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                } else if (dx * dx + dy * dy > 1600 + 1200) {
                                    if (!activeNode.reloading) {
                                        activeNode.reloading = spawnSprite(activeNode, 6, activeNode.facing);
                                        if (activeNode.reloading) {
                                            activeNode.reloadTimer = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.moveDirection = (byte) (dx > 0 ? 3 : 1);
                                        activeNode.facing = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.moveDirection = (byte) (dy > 0 ? 0 : 2);
                                        activeNode.facing = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                } else {
                                    if (!activeNode.reloading) {
                                        activeNode.reloading = spawnSprite(activeNode, randomBelow(2) + 5, activeNode.facing);
                                        if (activeNode.reloading) {
                                            activeNode.reloadTimer = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                    if (hero.health < 30) {
                                        // Types 4 and 5 test == 0, so the low-health drop also
                                        // works at level 0, 1 in 3 there; the 30 to 49 band is 1
                                        // in 10.
                                        if (randomBelow(3 + gameState[levelSlot]) == 0) {
                                            spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                        }
                                    } else if (hero.health < 50 && randomBelow(10) == 0) {
                                        spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                    }
                                    spawnObject(30, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (activeNode.state) {
                            case 1:
                                // Type 5 fires kind 5 every 20 frames at any range and moves like
                                // type 4 in the near and far rings, but stands still between them;
                                // tryMove passes every type 5 step without checks.
                                int dx = activeNode.x - hero.posX;
                                int dy = activeNode.y - hero.posY;
                                if (!activeNode.reloading) {
                                    activeNode.reloading = spawnSprite(activeNode, 5, activeNode.facing);
                                    if (activeNode.reloading) {
                                        activeNode.reloadTimer = 20;
                                    }
                                }
                                if (dx * dx + dy * dy < 1600) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.moveDirection = (byte) (dy > 0 ? 2 : 0);
                                        activeNode.facing = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.moveDirection = (byte) (dx > 0 ? 1 : 3);
                                        activeNode.facing = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                } else if (dx * dx + dy * dy > 1600 + 1200) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.moveDirection = (byte) (dx > 0 ? 3 : 1);
                                        activeNode.facing = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.moveDirection = (byte) (dy > 0 ? 0 : 2);
                                        activeNode.facing = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.moveDirection);
                                }
                                break;
                            case 5:
                                // Unlike the other removals in this method, type 5 never spawns
                                // object 30.
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                    if (hero.health < 30) {
                                        if (randomBelow(3 + gameState[levelSlot]) == 0) {
                                            spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                        }
                                    } else if (hero.health < 50 && randomBelow(10) == 0) {
                                        spawnObject(37, activeNode.x, activeNode.y, -1, -1, -1, -1);
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (activeNode.state) {
                            case 1:
                                // This is a scripted pass. step 0 moves y by speed each
                                // frame until it is clamped at bounds[12]. The node then waits 5
                                // frames before the first sprite 7. Cases 2 and 3 each last a
                                // single frame.
                                switch (activeNode.step) {
                                    case 0:
                                        // The clamp makes the equality test below end the approach
                                        // exactly at bounds[12], even when speed would step past
                                        // it.
                                        activeNode.y = Math.min(bounds[12], activeNode.y + activeNode.speed);
                                        if (activeNode.y == bounds[12]) {
                                            // countdown 5 is the wait in step 1 before the first
                                            // shot.
                                            activeNode.countdown = 5;
                                            activeNode.step = 1;
                                        }
                                        break;
                                    case 1:
                                        activeNode.countdown = (byte) Math.max(0, activeNode.countdown - 1);
                                        if (activeNode.countdown == 0) {
                                            spawnSprite(activeNode, 7, activeNode.facing);
                                            activeNode.step = 2;
                                        }
                                        break;
                                    case 2:
                                        spawnSprite(activeNode, 7, activeNode.facing);
                                        activeNode.step = 3;
                                        break;
                                    case 3:
                                        if (randomBelow(2) == 0) {
                                            spawnSprite(activeNode, 7, activeNode.facing);
                                        }
                                        activeNode.step = 4;
                                        break;
                                    case 4:
                                        // countdown is already 0 from step 1, so this fires in the
                                        // frame right after step 3.
                                        activeNode.countdown = (byte) Math.max(0, activeNode.countdown - 1);
                                        if (activeNode.countdown == 0) {
                                            if (randomBelow(2) == 0) {
                                                // Up to three aimed shots, with chances 1 in 2, 1 in
                                                // 3 and 1 in 5.
                                                spawnSprite(activeNode, 5, activeNode.facing);
                                            }
                                            if (randomBelow(3) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.facing);
                                            }
                                            if (randomBelow(5) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.facing);
                                            }
                                            activeNode.step = 5;
                                        }
                                        break;
                                    case 5:
                                        // The exit move is not clamped. The node is finished once
                                        // y passes bounds[5] + 30.
                                        activeNode.y = activeNode.y + activeNode.speed;
                                        if (activeNode.y > bounds[5] + 30) {
                                            activeNode.state = 0;
                                        }
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (activeNode.state) {
                            case 1:
                                // The arrival matches type 6. Case 2 resets the wait to 5 frames,
                                // and case 3 then goes straight to the exit at step 5.
                                switch (activeNode.step) {
                                    case 0:
                                        activeNode.y = Math.min(bounds[12], activeNode.y + activeNode.speed);
                                        if (activeNode.y == bounds[12]) {
                                            activeNode.countdown = 5;
                                            activeNode.timeLeft = (byte) randomBelow(10);
                                            spawnSprite(activeNode, 5, activeNode.facing);
                                            // Kind 9 in direction 2 is a downward beam that
                                            // follows this node for its life of 6 updates.
                                            spawnSprite(activeNode, 9, 2);
                                            activeNode.step = 1;
                                        }
                                        break;
                                    case 1:
                                        activeNode.countdown = (byte) Math.max(0, activeNode.countdown - 1);
                                        if (activeNode.countdown == 0) {
                                            if (randomBelow(2) == 0) {
                                                // Kind 8 subtypes 4, 5 and 6 fly down-right, down
                                                // and down-left.
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 5);
                                                spawnSprite(activeNode, 8, 6);
                                            }
                                            activeNode.step = 2;
                                        }
                                        break;
                                    case 2:
                                        if (randomBelow(3) == 0) {
                                            spawnSprite(activeNode, 7, activeNode.facing);
                                        }
                                        if (randomBelow(2) == 0) {
                                            spawnSprite(activeNode, 5, activeNode.facing);
                                        }
                                        activeNode.countdown = 5;
                                        activeNode.step = 3;
                                        break;
                                    case 3:
                                        activeNode.countdown = (byte) Math.max(0, activeNode.countdown - 1);
                                        if (activeNode.countdown == 0) {
                                            if (randomBelow(2) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.facing);
                                            }
                                            activeNode.step = 5;
                                        }
                                        break;
                                    case 5:
                                        activeNode.y = activeNode.y + activeNode.speed;
                                        if (activeNode.y > bounds[5] + 30) {
                                            activeNode.state = 0;
                                        }
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.frame > 2) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 8:
                        switch (activeNode.state) {
                            case 1:
                                // Type 8 enters by raising y until it reaches height / 2,
                                // where it is held; tryMove gates each step. countdown and
                                // reloadTimer are two separate countdowns below. countdown paces
                                // the attack choice, and reloadTimer paces the aimed shot.
                                if (activeNode.y < activeNode.height / 2) {
                                    if (tryMove(activeNode, 2)) {
                                        moveUnit(activeNode, 2);
                                    }
                                } else {
                                    activeNode.y = activeNode.height / 2;
                                }
                                // reloadTimer was already lowered at the top of the loop, so for
                                // this type it drops by 2 per frame and a reload of 25 runs out
                                // after 13 frames; countdown drops by 1 per frame.
                                activeNode.countdown = (byte) Math.max(activeNode.countdown - 1, 0);
                                activeNode.reloadTimer = Math.max(activeNode.reloadTimer - 1, 0);
                                switch (activeNode.step) {
                                    case 0:
                                        // When x equals hero.posX, moveDirection keeps its previous
                                        // value, so the node keeps its last sideways direction.
                                        if (activeNode.x > hero.posX) {
                                            activeNode.moveDirection = 3;
                                        } else if (activeNode.x < hero.posX) {
                                            activeNode.moveDirection = 1;
                                        }
                                        if (tryMove(activeNode, activeNode.moveDirection)) {
                                            moveUnit(activeNode, activeNode.moveDirection);
                                        }
                                        // A new attack is chosen only once the node is in position
                                        // and countdown has run out. Until then, including during
                                        // entry, it fires sprite 5 in direction 2 when within 6
                                        // units of hero.posX. This happens at most once per 25
                                        // frames.
                                        if (activeNode.y == activeNode.height / 2) {
                                            if (activeNode.countdown == 0) {
                                                activeNode.countdown = 20;
                                                activeNode.step = 1;
                                            } else if (Math.abs(activeNode.x - hero.posX) < 6 && activeNode.reloadTimer == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.reloadTimer = 25;
                                            }
                                        } else {
                                            if (Math.abs(activeNode.x - hero.posX) < 6 && activeNode.reloadTimer == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.reloadTimer = 25;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // This is a weighted pick, provided randomBelow(10) yields
                                        // 0 to 9. The odds are 2 in 10 for the triple spread, 2 in
                                        // 10 for sprite 6, 3 in 10 for the twin beam and 1 in 10
                                        // for a single shot. Results 4 and 9 leave step at 1, so
                                        // the pick is retried next frame.
                                        switch (randomBelow(10)) {
                                            case 0:
                                            case 1:
                                                // Subtypes 4, 5 and 6: down-right, down and
                                                // down-left.
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 5);
                                                spawnSprite(activeNode, 8, 6);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 25;
                                                activeNode.step = 0;
                                                break;
                                            case 2:
                                            case 3:
                                                spawnSprite(activeNode, 6, 2);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 25;
                                                activeNode.step = 0;
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                            case 6:
                                            case 7:
                                                // The two beams sit at x - (spread + 2) and
                                                // x + (spread + 2). With spread 11 that is 13
                                                // units either side.
                                                activeNode.beamX = activeNode.x - 8 - activeNode.spread + 6;
                                                activeNode.beamX2 = activeNode.x + 8 + activeNode.spread - 6;
                                                activeNode.beamY = activeNode.y + activeNode.beamOffset;
                                                activeNode.spread = 11;
                                                activeNode.spreadStep = 1;
                                                activeNode.step = 2;
                                                break;
                                            case 8:
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 25;
                                                activeNode.step = 0;
                                                break;
                                            case 9:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        // spread rises from 11 to 19 and falls back in steps of 1,
                                        // widening and then narrowing the gap between the beams.
                                        // Example: 12..19 takes 8 frames and 18..11 another 8. At
                                        // 11 the beam ends through step 3 after 16 frames, with
                                        // the widest gap at 21 units either side.
                                        if (activeNode.spreadStep > 0) {
                                            activeNode.spread = Math.min(19, activeNode.spread + activeNode.spreadStep);
                                        } else if (activeNode.spreadStep < 0) {
                                            activeNode.spread = Math.max(11, activeNode.spread + activeNode.spreadStep);
                                        }
                                        activeNode.beamX = activeNode.x - 8 - activeNode.spread + 6;
                                        activeNode.beamX2 = activeNode.x + 8 + activeNode.spread - 6;
                                        activeNode.beamY = activeNode.y + activeNode.beamOffset;
                                        // Each beam is tested with 2 and bounds[11] as the box
                                        // size, starting bounds[11] past beamY. The else-if plus
                                        // the hurt test allow at most one beam hit per frame.
                                        // A beam hit costs 5 from health, against 3 for
                                        // contact.
                                        if (!hero.hurt && isOverlapping(activeNode.beamX, activeNode.beamY + bounds[11], 2, bounds[11], hero.posX, hero.posY, hero.hitboxW, hero.hitboxH)) {
                                            hero.hurt = true;
                                            hero.hurtTimer = 6;
                                            hero.health = Math.max(0, hero.health - 5);
                                            if (hero.health == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        } else if (!hero.hurt && isOverlapping(activeNode.beamX2, activeNode.beamY + bounds[11], 2, bounds[11], hero.posX, hero.posY, hero.hitboxW, hero.hitboxH)) {
                                            hero.hurt = true;
                                            hero.hurtTimer = 6;
                                            hero.health = Math.max(0, hero.health - 5);
                                            if (hero.health == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        if (activeNode.spread == 11) {
                                            activeNode.spreadStep = 1;
                                            activeNode.step = 3;
                                        } else if (activeNode.spread == 19) {
                                            activeNode.spreadStep = -1;
                                        }
                                        break;
                                    case 3:
                                        activeNode.countdown = 20;
                                        activeNode.reloadTimer = 25;
                                        activeNode.step = 0;
                                        break;
                                }
                                break;
                            case 5:
                                // Death effect: each frame spawns particle 55 at a random point in
                                // the hitWidth-by-hitHeight box around the node, plus particle 56 on
                                // frames where countdown is even. The node ends when countdown
                                // reaches 0; a node entering with countdown 0 still gets one frame.
                                activeNode.countdown = (byte) Math.max(0, activeNode.countdown - 1);
                                spawnParticle(55, activeNode.x - activeNode.hitWidth / 2 + randomBelow(activeNode.hitWidth), activeNode.y - activeNode.hitHeight / 2 + randomBelow(activeNode.hitHeight), 1);
                                if ((activeNode.countdown & 1) == 0) {
                                    spawnParticle(56, activeNode.x - activeNode.hitWidth / 2 + randomBelow(activeNode.hitWidth), activeNode.y - activeNode.hitHeight / 2 + randomBelow(activeNode.hitHeight), 1);
                                }
                                if (activeNode.countdown == 0) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (activeNode.state) {
                            case 1:
                                // Type 9 works like type 8 on the other axis. It enters by
                                // lowering x until x equals bounds[4] - halfWidth, then
                                // tracks hero.posY.
                                if (activeNode.x > bounds[4] - activeNode.halfWidth) {
                                    if (tryMove(activeNode, 3)) {
                                        moveUnit(activeNode, 3);
                                    }
                                } else {
                                    activeNode.x = bounds[4] - activeNode.halfWidth;
                                }
                                activeNode.countdown = (byte) Math.max(activeNode.countdown - 1, 0);
                                activeNode.reloadTimer = Math.max(activeNode.reloadTimer - 1, 0);
                                switch (activeNode.step) {
                                    case 0:
                                        if (activeNode.y > hero.posY) {
                                            activeNode.moveDirection = 0;
                                        } else if (activeNode.y < hero.posY) {
                                            activeNode.moveDirection = 2;
                                        }
                                        if (tryMove(activeNode, activeNode.moveDirection)) {
                                            moveUnit(activeNode, activeNode.moveDirection);
                                        }
                                        // Type 9 counts as in position once x equals 162 (176 -
                                        // 14); then it may pick an attack.
                                        if (activeNode.x == bounds[4] - activeNode.halfWidth) {
                                            if (activeNode.countdown == 0) {
                                                activeNode.countdown = 20;
                                                activeNode.step = 1;
                                            } else if (Math.abs(activeNode.y - hero.posY) < 6 && activeNode.reloadTimer == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.reloadTimer = 25;
                                            }
                                        } else {
                                            if (Math.abs(activeNode.y - hero.posY) < 6 && activeNode.reloadTimer == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.reloadTimer = 25;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // The weights match type 8, but the spreads differ. The
                                        // single shot here resets reloadTimer to 10 instead of 25, so
                                        // the aimed shot becomes available again sooner.
                                        switch (randomBelow(10)) {
                                            case 0:
                                            case 1:
                                                // Kind 8 subtypes 4, 7 and 8 fly down-right, left
                                                // and up-left.
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 7);
                                                spawnSprite(activeNode, 8, 8);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 25;
                                                activeNode.step = 0;
                                                break;
                                            case 2:
                                            case 3:
                                                // Kind 10 shots slide to a row chosen by direction
                                                // (0 to row 44, 2 to row 132, 3 to row 88, from
                                                // bounds[11] of 88) and then travel left.
                                                spawnSprite(activeNode, 10, 0);
                                                spawnSprite(activeNode, 10, 2);
                                                spawnSprite(activeNode, 10, 3);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 25;
                                                activeNode.step = 0;
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                            case 6:
                                            case 7:
                                                activeNode.beamY = activeNode.y;
                                                activeNode.beamY2 = activeNode.y - 4;
                                                // Both beams run left from the node's left edge, 4
                                                // rows apart.
                                                activeNode.beamX = activeNode.x - activeNode.halfWidth;
                                                activeNode.step = 2;
                                                break;
                                            case 8:
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.countdown = 20;
                                                activeNode.reloadTimer = 10;
                                                activeNode.step = 0;
                                                break;
                                            case 9:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        activeNode.beamY = activeNode.y;
                                        activeNode.beamY2 = activeNode.y - 4;
                                        activeNode.beamX = activeNode.x - activeNode.halfWidth;
                                        // The second test also checks hero.hurt, so a frame
                                        // where the first beam hits cannot score a second hit.
                                        if (!hero.hurt && isOverlapping(activeNode.beamX - bounds[8], activeNode.beamY, bounds[4], 2, hero.posX, hero.posY, hero.hitboxW, hero.hitboxH)) {
                                            hero.hurt = true;
                                            hero.hurtTimer = 6;
                                            hero.health = Math.max(0, hero.health - 5);
                                            if (hero.health == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        if (!hero.hurt && isOverlapping(activeNode.beamX - bounds[8], activeNode.beamY2, bounds[4], 2, hero.posX, hero.posY, hero.hitboxW, hero.hitboxH)) {
                                            hero.hurt = true;
                                            hero.hurtTimer = 6;
                                            hero.health = Math.max(0, hero.health - 5);
                                            if (hero.health == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        // The type 9 beam has no width sweep. It stays up until
                                        // the reloadTimer countdown reaches 0, and then case 3 re-arms
                                        // both timers.
                                        if (activeNode.reloadTimer == 0) {
                                            activeNode.step = 3;
                                        }
                                        break;
                                    case 3:
                                        activeNode.countdown = 20;
                                        activeNode.reloadTimer = 25;
                                        activeNode.step = 0;
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.frame > 2) {
                                    // Type 9 shows no explosion; drawActors only advances frame,
                                    // so the node ends once three paints have pushed frame past 2.
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                }
                previousActor = activeNode;
                activeNode = activeNode.linked;
            }
        }
    }

  /**
   * Pushes node right after the head sentinel, so the newest node comes first; effectRoot must be
   * non-null. Always returns true.
   */
  boolean linkEffect(Sprite node) {
    node.linked = this.effectRoot.linked;
    this.effectRoot.linked = node;
    return true;
  }

  /**
   * One logic step for every sprite: kind-specific movement, hit tests through applyHit, and
   * removal of finished or off-screen nodes.
   */
  void updateEffects() {
    this.previousEffect = this.effectRoot;

    this.currentEffect = this.effectRoot.linked;
    // previousEffect trails one node behind currentEffect so a finished node can be unlinked in place.
    // Nodes linked during the walk go in right after the head, behind the cursor, so they are
    // first updated on the next call.
    while (this.currentEffect != null) {
      // effects outside the play area are dropped, except kind 7
      if (!isPointInBox(this.currentEffect.x, this.currentEffect.y, this.bounds[4] / 2, this.bounds[5] / 2, this.bounds[4],
          this.bounds[5]) && this.currentEffect.kind != 7) {
        // Kind 7 is exempt because it leaves through the top edge on purpose and comes back in
        // from y -10.
        this.currentEffect.state = 0;
      }
      // State 0 means finished. The node is unlinked, previousEffect stays as the predecessor, and
      // effectCount drops by one, floored at 0.
      if (this.currentEffect.state == 0) {
        this.previousEffect.linked = this.currentEffect.linked;
        this.currentEffect = this.previousEffect.linked;
        this.effectCount = Math.max(0, this.effectCount - 1);
        continue;
      }

      switch (this.currentEffect.kind) {
        case 1:
        case 4:
        case 5:
        case 8:
          {
            // (originX, originY) is a point on the line and dx:dy is its x:y slope.
            // Dividing by the longer axis keeps the derived step no larger than step. Example:
            // originX 100, originY 50, dx 20, dy 10, step 4, axis 1 moves x from
            // 100 to 104 and sets y = 50 + 4*10/20 = 52. Integer division truncates toward zero.
            if (this.currentEffect.state == 1) {
              // move along the line from (originX, originY), stepping on the longer axis
              if (this.currentEffect.axis == 1) {
                this.currentEffect.x += this.currentEffect.step;
                this.currentEffect.y = this.currentEffect.originY + (this.currentEffect.x - this.currentEffect.originX) * this.currentEffect.dy / this.currentEffect.dx;
              } else {
                this.currentEffect.y += this.currentEffect.step;
                this.currentEffect.x = this.currentEffect.originX + (this.currentEffect.y - this.currentEffect.originY) * this.currentEffect.dx / this.currentEffect.dy;
              }
              // applyHit runs after every move, so the shot is tested on each tick; a hit puts it
              // in state 2, which lasts three ticks before removal.
              applyHit(this.currentEffect);
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.frame = (byte) (this.currentEffect.frame + 1);
              if (this.currentEffect.frame > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }
        case 6:
          {
            // Kind 6 flies along its line like kind 1 but tests nothing on the way; it only bursts
            // on arrival. With hitWidth 6, arrival needs the aim point within 2 pixels on x, and
            // on a stepped x axis a 4-pixel step cannot pass over the five values -2 to 2.
            if (this.currentEffect.state == 1) {
              if (this.currentEffect.axis == 1) {
                this.currentEffect.x += this.currentEffect.step;
                this.currentEffect.y = this.currentEffect.originY + (this.currentEffect.x - this.currentEffect.originX) * this.currentEffect.dy / this.currentEffect.dx;
              } else {
                this.currentEffect.y += this.currentEffect.step;
                this.currentEffect.x = this.currentEffect.originX + (this.currentEffect.y - this.currentEffect.originY) * this.currentEffect.dx / this.currentEffect.dy;
              }
              // bursts when it reaches its target
              if (isPointInBox(this.currentEffect.aimX, this.currentEffect.aimY, this.currentEffect.x, this.currentEffect.y,
                  this.currentEffect.hitWidth, this.currentEffect.hitHeight)) {
                // Here the target point (aimX, aimY) is tested against a hitWidth × hitHeight box at
                // the effect's own position. Kind 7 passes the two the other way round.
                spawnBurst(this.currentEffect.x, this.currentEffect.y);
                this.currentEffect.state = 2;
              }
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.frame = (byte) (this.currentEffect.frame + 1);
              if (this.currentEffect.frame > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }
        case 2:
          {
            if (this.currentEffect.state == 1) {
              // direction: 0 up, 1 right, 2 down, 3 left, the same offsets
              // spawnBurst uses. The hit box runs from the origin out along that direction. Its
              // length is frameTable[animFrames[frame]][1], its thickness is 12, and its center
              // sits half the length ahead. Example: length 40, direction 0, y 100 gives
              // center y 80 and box height 40. frame must index animFrames, and that entry must
              // index frameTable.
              switch (this.currentEffect.direction) {
                case 0: {
                  this.currentEffect.hitHeight = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitWidth = 12;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y - this.currentEffect.hitHeight / 2;
                  break;
                }
                case 1:
                  this.currentEffect.hitWidth = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitHeight = 12;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x + this.currentEffect.hitWidth / 2;
                  break;
                case 2:
                  this.currentEffect.hitHeight = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitWidth = 12;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y + this.currentEffect.hitHeight / 2;
                  break;
                case 3:
                  this.currentEffect.hitWidth = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitHeight = 12;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x - this.currentEffect.hitWidth / 2;
                  break;
              }
              applyHit(this.currentEffect);
            }
            break;
          }
        case 3: // homes in on the nearest active actor
          {
            if (this.currentEffect.state == 1) {
              // Mode 0 slows down while steering; mode 1 speeds up and chases.
              switch (this.currentEffect.mode) {
                case 0: {
                  // actorRoot is a head node and linked is the next link. Only the first actor's
                  // state decides whether there is a target at all.
                  this.activeNode = this.actorRoot.linked;
                  if (this.activeNode == null || this.activeNode.state != 1) {
                    // With no active first actor the effect flies straight at |step| and step
                    // is not reduced, so it keeps going until the bounds check removes it.
                    this.currentEffect.x += Math.abs(this.currentEffect.step) * this.dirDx[this.currentEffect.direction];
                    this.currentEffect.y += Math.abs(this.currentEffect.step) * this.dirDy[this.currentEffect.direction];
                  } else {
                    this.minDistSq = (this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y)
                        * (this.activeNode.y - this.currentEffect.y);
                    this.currentEffect.aimX = this.activeNode.x;
                    this.currentEffect.aimY = this.activeNode.y;
                    while (this.activeNode != null) {
                      if ((this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y) * (this.activeNode.y - this.currentEffect.y) < this.minDistSq) {
                        this.minDistSq = (this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y)
                            * (this.activeNode.y - this.currentEffect.y);
                        this.currentEffect.aimX = this.activeNode.x;
                        this.currentEffect.aimY = this.activeNode.y;
                      }
                      this.activeNode = this.activeNode.linked;
                    }
                    // Slows by 2 per tick, floored at 0. step is a byte.
                    this.currentEffect.step = (byte) Math.max(0, this.currentEffect.step - 2);
                    // Moving vertically (0, 2) nudges x by 2 toward the target; moving
                    // horizontally (1, 3) nudges y. The main axis keeps stepping by step.
                    switch (this.currentEffect.direction) {
                      case 0:
                      case 2:
                        this.currentEffect.x = this.currentEffect.x > this.currentEffect.aimX
                            ? this.currentEffect.x - 2
                            : this.currentEffect.x + 2;
                        this.currentEffect.y = this.currentEffect.y + this.currentEffect.step * this.dirDy[this.currentEffect.direction];
                        break;
                      case 1:
                      case 3:
                        this.currentEffect.x = this.currentEffect.x + this.currentEffect.step * this.dirDx[this.currentEffect.direction];
                        this.currentEffect.y = this.currentEffect.y > this.currentEffect.aimY
                            ? this.currentEffect.y - 2
                            : this.currentEffect.y + 2;
                        break;
                    }
                    // stopped: store the line towards the target and switch to chasing
                    if (this.currentEffect.step == 0) {
                      this.currentEffect.originX = this.currentEffect.x;
                      this.currentEffect.originY = this.currentEffect.y;
                      this.currentEffect.dx = this.currentEffect.x - this.currentEffect.aimX;
                      this.currentEffect.dy = this.currentEffect.y - this.currentEffect.aimY;
                      // dx and dy hold position minus target. axis is 1 when the x
                      // gap is longer, matching the line stepping used by kinds 1, 4, 5, 6 and 8.
                      this.currentEffect.axis = (byte) (Math.abs(this.currentEffect.dx) > Math.abs(this.currentEffect.dy) ? 1 : 0);
                      this.currentEffect.mode = 1;
                    }
                  }
                  break;
                }
                case 1: {
                  // Mode 1 speeds up by 2 per tick to at most 6 and chases the nearest actor on
                  // both axes at once.
                  this.currentEffect.step = (byte) Math.min(6, this.currentEffect.step + 2);
                  this.activeNode = this.actorRoot.linked;
                  if (this.activeNode == null || this.activeNode.state != 1) {
                    this.currentEffect.x += Math.abs(this.currentEffect.step) * this.dirDx[this.currentEffect.direction];
                    this.currentEffect.y += Math.abs(this.currentEffect.step) * this.dirDy[this.currentEffect.direction];
                  } else {
                    this.minDistSq = (this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y)
                        * (this.activeNode.y - this.currentEffect.y);
                    this.currentEffect.aimX = this.activeNode.x;
                    this.currentEffect.aimY = this.activeNode.y;
                    while (this.activeNode != null) {
                      if ((this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y) * (this.activeNode.y - this.currentEffect.y) < this.minDistSq) {
                        this.minDistSq = (this.activeNode.x - this.currentEffect.x) * (this.activeNode.x - this.currentEffect.x) + (this.activeNode.y - this.currentEffect.y)
                            * (this.activeNode.y - this.currentEffect.y);
                        this.currentEffect.aimX = this.activeNode.x;
                        this.currentEffect.aimY = this.activeNode.y;
                      }
                      this.activeNode = this.activeNode.linked;
                    }
                    this.currentEffect.dx = this.currentEffect.x - this.currentEffect.aimX;
                    this.currentEffect.dy = this.currentEffect.y - this.currentEffect.aimY;
                    // A positive gap means the target is left or above, so the step is negative.
                    // Each axis moves at most step and at most the remaining gap, so it lands on
                    // the target instead of overshooting. Example: step 6 with an x gap of 4
                    // moves x by 4 onto the target.
                    this.currentEffect.x += this.currentEffect.dx > 0 ? -Math.min(this.currentEffect.step, Math.abs(this.currentEffect.dx)) : Math.min(this.currentEffect.step, Math.abs(this.currentEffect.dx));
                    this.currentEffect.y += this.currentEffect.dy > 0 ? -Math.min(this.currentEffect.step, Math.abs(this.currentEffect.dy)) : Math.min(this.currentEffect.step, Math.abs(this.currentEffect.dy));
                  }
                  break;
                }
              }
              applyHit(this.currentEffect);
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.frame = (byte) (this.currentEffect.frame + 1);
              if (this.currentEffect.frame > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }

        // Kind 7 rises, leaves through the top, drops onto a random point and then stays there for
        // 15 ticks, 14 of which call applyHit, before its three-tick end.
        case 7:
          {
            switch (this.currentEffect.state) {
              case 1:
                {
                  switch (this.currentEffect.mode) {
                    case 0:
                      this.currentEffect.y = this.currentEffect.y + this.currentEffect.step * this.dirDy[this.currentEffect.direction];
                      // left the top edge: pick a random target and drop in from above
                      if (this.currentEffect.y < 0) {
                        this.currentEffect.direction = 2;
                        // The target lies 15 to 150 pixels in on each axis: 15 + randomBelow(136),
                        // where 136 is 176 - 40.
                        this.currentEffect.aimX = 15 + this.randomBelow(this.bounds[4] - 40);
                        this.currentEffect.aimY = 15 + this.randomBelow(this.bounds[5] - 40);
                        this.currentEffect.hitHeight = 10;
                        this.currentEffect.hitWidth = 13;
                        // x equals the target x, so the drop is straight down at 4 per tick.
                        this.currentEffect.x = this.currentEffect.aimX;
                        this.currentEffect.y = -10;
                        this.currentEffect.step = 4;
                        this.currentEffect.mode = 1;
                      }
                      break;
                    case 1:
                      this.currentEffect.y = this.currentEffect.y + this.currentEffect.step * this.dirDy[this.currentEffect.direction];
                      if (isPointInBox(this.currentEffect.x, this.currentEffect.y, this.currentEffect.aimX, this.currentEffect.aimY,
                          this.currentEffect.hitWidth, this.currentEffect.hitHeight)) {
                        // Landed inside the 13 × 10 box around the target; frame becomes a
                        // countdown from 15.
                        this.currentEffect.frame = 15;
                        this.currentEffect.mode = 2;
                      }
                      break;
                    case 2:
                      this.currentEffect.frame = (byte) Math.max(0, this.currentEffect.frame - 1);
                      if (this.currentEffect.frame > 0) {
                        applyHit(this.currentEffect);
                      } else {
                        this.currentEffect.state = 2;
                      }
                      break;
                  }
                  break;
                }
              case 2:
                {
                  this.currentEffect.frame = (byte) (this.currentEffect.frame + 1);
                  if (this.currentEffect.frame > 2) {
                    this.currentEffect.state = 0;
                  }
                  break;
                }
              default:
                break;
            }
            break;
          }

        case 9: // follows its owner for a limited time
          {
            if (this.currentEffect.state == 1) {
              if (this.currentEffect.owner == null) {
                this.currentEffect.state = 0;
              } else {
                // life is the remaining lifetime; reaching 0 ends the effect, as does a null
                // owner.
                this.currentEffect.life = Math.max(0, this.currentEffect.life - 1);
                if (this.currentEffect.life == 0) {
                  this.currentEffect.state = 0;
                } else {
                  // The box is rebuilt from the owner's position every tick so it follows the
                  // owner; direction picks which side it extends to.
                  this.currentEffect.x = this.currentEffect.owner.x;
                  this.currentEffect.y = this.currentEffect.owner.y;
                  switch (this.currentEffect.direction) {
                    case 0: {
                      this.currentEffect.aimX = this.currentEffect.x;
                      this.currentEffect.aimY = this.currentEffect.y - this.bounds[5];
                      this.currentEffect.hitWidth = 2;
                      this.currentEffect.hitHeight = this.bounds[5];
                      this.currentEffect.originX = this.currentEffect.aimX;
                      this.currentEffect.originY = this.currentEffect.y - this.bounds[11];
                      break;
                    }
                    case 1:
                      this.currentEffect.aimY = this.currentEffect.y;
                      this.currentEffect.aimX = this.currentEffect.x + this.bounds[4];
                      this.currentEffect.hitWidth = this.bounds[4];
                      this.currentEffect.hitHeight = 2;
                      this.currentEffect.originX = this.currentEffect.aimX + this.bounds[8];
                      this.currentEffect.originY = this.currentEffect.y;
                      break;
                    case 2:
                      this.currentEffect.aimX = this.currentEffect.x;
                      this.currentEffect.aimY = this.currentEffect.y + this.bounds[5];
                      this.currentEffect.hitWidth = 2;
                      this.currentEffect.hitHeight = this.bounds[5];
                      this.currentEffect.originX = this.currentEffect.aimX;
                      this.currentEffect.originY = this.currentEffect.y + this.bounds[11];
                      break;
                    case 3:
                      this.currentEffect.aimY = this.currentEffect.y;
                      this.currentEffect.aimX = this.currentEffect.x - this.bounds[4];
                      this.currentEffect.hitWidth = this.bounds[4];
                      this.currentEffect.hitHeight = 2;
                      this.currentEffect.originX = this.currentEffect.aimX - this.bounds[8];
                      this.currentEffect.originY = this.currentEffect.y;
                      break;
                  }
                  applyHit(this.currentEffect);
                }
              }
            }
            break;
          }
        case 10:
          {
            if (this.currentEffect.state == 1) {
              // frame alternates 0, 1 on every tick.
              this.currentEffect.frame = (byte) ((this.currentEffect.frame + 1) & 1);
              switch (this.currentEffect.mode) {
                case 0: {
                  // slide vertically to the row picked by direction
                  switch (this.currentEffect.direction) {
                    case 0: {
                      // Target rows are bounds[11]/2 for direction 0, bounds[11]*3/2 for 2 and
                      // bounds[11] for 3. The min/max clamp stops exactly on the row, which lets
                      // the equality test switch to mode 1. Example: bounds[11] 40, y 55,
                      // step 4, direction 3 goes 51, 47, 43, 40, then mode 1.
                      if (this.currentEffect.y > this.bounds[11] / 2) {
                        this.currentEffect.y = Math.max(this.currentEffect.y - this.currentEffect.step,
                            this.bounds[11] / 2);
                      } else {
                        this.currentEffect.y = Math.min(this.currentEffect.y + this.currentEffect.step,
                            this.bounds[11] / 2);
                      }
                      if (this.currentEffect.y == this.bounds[11] / 2) {
                        this.currentEffect.mode = 1;
                      }
                      break;
                    }
                    case 2:
                      if (this.currentEffect.y > this.bounds[11] * 3 / 2) {
                        this.currentEffect.y = Math.max(this.currentEffect.y - this.currentEffect.step,
                            this.bounds[11] * 3
                                / 2);
                      } else {
                        this.currentEffect.y = Math.min(this.currentEffect.y + this.currentEffect.step,
                            this.bounds[11] * 3
                                / 2);
                      }
                      if (this.currentEffect.y == this.bounds[11] * 3 / 2) {
                        this.currentEffect.mode = 1;
                      }
                      break;
                    case 3:
                      if (this.currentEffect.y > this.bounds[11]) {
                        this.currentEffect.y = Math.max(this.currentEffect.y - this.currentEffect.step,
                            this.bounds[11]);
                      } else {
                        this.currentEffect.y = Math.min(this.currentEffect.y + this.currentEffect.step,
                            this.bounds[11]);
                      }
                      if (this.currentEffect.y == this.bounds[11]) {
                        this.currentEffect.mode = 1;
                      }
                      break;
                  }
                  break;
                }
                case 1:
                  // 开始执行直线运动
                  this.currentEffect.x = this.currentEffect.x + this.currentEffect.step * this.dirDx[3];
                  this.currentEffect.y = this.currentEffect.y + this.currentEffect.step * this.dirDy[3];
                  break;
              }
              applyHit(this.currentEffect);
            }
            break;
          }

        // Kind 11 uses kind 2's beam layout at 8 pixels thick; drawEffects advances its frame and
        // ends it after frame 14.
        case 11:
          {
            if (this.currentEffect.state == 1) {
              switch (this.currentEffect.direction) {
                case 0: {
                  this.currentEffect.hitHeight = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitWidth = 8;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y - this.currentEffect.hitHeight / 2;
                  break;
                }
                case 1:
                  this.currentEffect.hitWidth = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitHeight = 8;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x + this.currentEffect.hitWidth / 2;
                  break;
                case 2:
                  this.currentEffect.hitHeight = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitWidth = 8;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y + this.currentEffect.hitHeight / 2;
                  break;
                case 3:
                  this.currentEffect.hitWidth = this.frameTable[this.animFrames[this.currentEffect.frame]][1];
                  this.currentEffect.hitHeight = 8;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x - this.currentEffect.hitWidth / 2;
                  break;
              }
              applyHit(this.currentEffect);
            }
            break;
          }

        case 12:
          switch (this.currentEffect.state) {
            case 1: {
              applyHit(this.currentEffect);
              break;
            }
            case 2: {
              applyHit(this.currentEffect);
              break;
            }
            default:
              break;
          }
          break;

        case 20:
        case 21:
          {
            // Over frames 0 to 6 the length read from frameTable is 10, 20, 30, 30, 36, 36 and 40.
            if (this.currentEffect.state == 1) {
              // Same beam layout as kind 2, but frame indexes frameTable directly, without
              // animFrames.
              switch (this.currentEffect.direction) {
                case 0: {
                  this.currentEffect.hitHeight = this.frameTable[this.currentEffect.frame][1];
                  this.currentEffect.hitWidth = 12;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y - this.currentEffect.hitHeight / 2;
                  break;
                }
                case 1:
                  this.currentEffect.hitWidth = this.frameTable[this.currentEffect.frame][1];
                  this.currentEffect.hitHeight = 12;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x + this.currentEffect.hitWidth / 2;
                  break;
                case 2:
                  this.currentEffect.hitHeight = this.frameTable[this.currentEffect.frame][1];
                  this.currentEffect.hitWidth = 12;
                  this.currentEffect.aimX = this.currentEffect.x;
                  this.currentEffect.aimY = this.currentEffect.y + this.currentEffect.hitHeight / 2;
                  break;
                case 3:
                  this.currentEffect.hitWidth = this.frameTable[this.currentEffect.frame][1];
                  this.currentEffect.hitHeight = 12;
                  this.currentEffect.aimY = this.currentEffect.y;
                  this.currentEffect.aimX = this.currentEffect.x - this.currentEffect.hitWidth / 2;
                  break;
              }
              applyHit(this.currentEffect);
            }
            break;
          }
        case 55:
        case 56:
          {
            // This method never advances frame for kinds 55 and 56; they are removed once it
            // exceeds 2.
            if (this.currentEffect.frame > 2) {
              this.currentEffect.state = 0;
            }
            break;
          }
      }
      // Advance the predecessor. This is skipped after a removal, so previousEffect always sits right
      // before currentEffect.
      this.previousEffect = this.currentEffect;
      this.currentEffect = this.currentEffect.linked;
    }
  }

  /**
   * Size fields default to 16 and are then overridden per kind. On success the shot is linked at
   * the front of the objectRoot list and counted in objectCount.
   */
  boolean spawnObject(int kind, int x, int y, int cell, int block, int column,
      int row) {
    this.newObject = new Projectile(kind);
    this.newObject.hitWidth = 16;
    this.newObject.boxWidth = 16;
    this.newObject.hitHeight = 16;
    this.newObject.boxHeight = 16;
    this.newObject.x = x;
    this.newObject.y = y;
    this.newObject.frame = 0;
    this.newObject.block = block;
    this.newObject.column = column;
    this.newObject.row = row;
    switch (kind) {
      // Kind 30 is a 32-pixel animation whose frame advances every 20 steps through updateObjects
      // and paintObjects.
      case 30:
        this.newObject.hitWidth = 32;
        this.newObject.boxWidth = 32;
        this.newObject.hitHeight = 32;
        this.newObject.boxHeight = 32;
        this.newObject.countdown = 20;
        break;
      case 31:
      case 37:
      case 55:
      case 56:
      case 99:
      case 100:
        // These kinds keep the 16 defaults and leave status unset here.
        break;
      case 32:
        // period = 30 + 25*r with r from randomBelow(3); r 2 gives 80. countdown is drawn from
        // randomBelow(period).
        this.newObject.period = this.randomBelow(3) * 25 + 30;
        this.newObject.countdown = this.randomBelow(this.newObject.period);
        // cell packs the direction in its low two bits and a 4-bit value above them
        this.newObject.direction = (byte) (cell & 3);
        // Shift binds tighter than &, so this is (cell >> 2) & 0xf. Example: cell 45 gives
        // direction 1 and beamLength 11.
        this.newObject.beamLength = cell >> 2 & 0xf;
        this.newObject.beamOn = false;
        break;
      case 33:
        // Kind 33 toggles every 25, 45 or 65 steps and starts at a random point of its period.
        this.newObject.period = this.randomBelow(3) * 20 + 25;
        this.newObject.countdown = this.randomBelow(this.newObject.period);
        // Kind 33 reads only the direction bits; the higher bits of cell are ignored.
        this.newObject.direction = (byte) (cell & 3);
        this.newObject.beamOn = false;
        break;
      case 34:
        this.newObject.boxWidth = 31;
        this.newObject.hitWidth = 25;
        this.newObject.boxHeight = 37;
        this.newObject.hitHeight = 32;
        this.newObject.status = 20;
        break;
      case 35:
        this.newObject.hitWidth = 22;
        this.newObject.boxWidth = 22;
        this.newObject.hitHeight = 20;
        this.newObject.boxHeight = 20;
        this.newObject.status = 20;
        break;
      case 36:
        this.newObject.boxWidth = 29;
        this.newObject.hitWidth = 25;
        this.newObject.boxHeight = 22;
        this.newObject.hitHeight = 18;
        this.newObject.status = 20;
        break;
      // Kinds 38 to 49 wait in this status 20 until updateObjects finds them near the screen.
      default:
        this.newObject.status = 20;
        break;
    }
    // linkObject always returns true, so every spawn is linked and counted.
    if (linkObject(this.newObject)) {
      this.objectCount += 1;
      return true;
    }
    this.newObject = null;
    return false;
  }

  /**
   * Four kind 20 pieces, one per direction 0 to 3. originX and originY start equal to the position.
   * Each linked piece adds to effectCount.
   */
  void spawnBurst(int centerX, int centerY) {
    // one piece per direction, each starting 8 pixels from the center
    for (int i = 0; i < 4; i++) {
      this.newEffect = new Sprite(20);
      this.newEffect.direction = (byte) i;
      this.newEffect.step = 0;
      this.newEffect.frame = 0;
      // power 3 makes each piece cost the hero 9 health in applyHit (3 × 3), against 3 for a kind
      // 20 particle with power 1.
      this.newEffect.power = 3;
      switch (this.newEffect.direction) {
        case 0:
          this.newEffect.originY = this.newEffect.y = centerY - 8;
          this.newEffect.originX = this.newEffect.x = centerX;
          break;
        case 1:
          this.newEffect.originX = this.newEffect.x = centerX + 8;
          this.newEffect.y = this.newEffect.originY = centerY;
          break;
        case 2:
          this.newEffect.originY = this.newEffect.y = centerY + 8;
          this.newEffect.originX = this.newEffect.x = centerX;
          break;
        case 3:
          this.newEffect.originX = this.newEffect.x = centerX - 8;
          this.newEffect.y = this.newEffect.originY = centerY;
          break;
      }
      if (linkEffect(this.newEffect)) {
        this.effectCount += 1;
      } else {
        this.newEffect = null;
      }
    }
  }

  /**
   * Same four pieces as spawnBurst but kind 21, which applyHit lets damage one actor by its
   * flameDamage as well as the hero; applyHit spawns this ring where a type 31 object is struck.
   */
  void spawnRing(int centerX, int centerY) {
    for (int i = 0; i < 4; i++) {
      this.newEffect = new Sprite(21);
      this.newEffect.direction = (byte) i;
      this.newEffect.step = 0;
      this.newEffect.frame = 0;
      this.newEffect.power = 3;
      switch (this.newEffect.direction) {
        case 0:
          this.newEffect.originY = this.newEffect.y = centerY - 8;
          this.newEffect.originX = this.newEffect.x = centerX;
          break;
        case 1:
          this.newEffect.originX = this.newEffect.x = centerX + 8;
          this.newEffect.y = this.newEffect.originY = centerY;
          break;
        case 2:
          this.newEffect.originY = this.newEffect.y = centerY + 8;
          this.newEffect.originX = this.newEffect.x = centerX;
          break;
        case 3:
          this.newEffect.originX = this.newEffect.x = centerX - 8;
          this.newEffect.y = this.newEffect.originY = centerY;
          break;
      }
      if (linkEffect(this.newEffect)) {
        this.effectCount += 1;
      } else {
        this.newEffect = null;
      }
    }
  }

  /**
   * Only kind 20 (offset 8 toward direction) and kinds 55 and 56 (on the point) get a
   * position here. power is 1, not 3.
   */
  void spawnParticle(int kind, int x, int y, int direction)
  {

    this.newEffect = new Sprite(kind);
    // Kinds 55 and 56 ignore direction; the title passes -1 and the type 8 death effect passes 1.
    this.newEffect.direction = (byte) direction;
    this.newEffect.step = 0;
    this.newEffect.frame = 0;
    this.newEffect.power = 1;
    switch (kind) {
      case 20:
        switch (this.newEffect.direction) {
          case 0:
            this.newEffect.originY = this.newEffect.y = y - 8;
            this.newEffect.originX = this.newEffect.x = x;
            break;
          case 1:
            this.newEffect.originX = this.newEffect.x = x + 8;
            this.newEffect.y = this.newEffect.originY = y;
            break;
          case 2:
            this.newEffect.originY = this.newEffect.y = y + 8;
            this.newEffect.originX = this.newEffect.x = x;
            break;
          case 3:
            this.newEffect.originX = this.newEffect.x = x - 8;
            this.newEffect.y = this.newEffect.originY = y;
            break;
        }
        break;
      case 55:
      case 56:
        this.newEffect.y = this.newEffect.originY = y;
        this.newEffect.originX = this.newEffect.x = x;
        break;

    }
    if (linkEffect(this.newEffect)) {
      this.effectCount += 1;
    } else {
      this.newEffect = null;
    }
  }

  /**
   * Kind 11 beam at the impact point. state is set to 1 so it acts on its first update, and
   * frame 0 selects animFrames[0].
   */
  boolean spawnPulse(int impactX, int impactY, int direction)
  {
    this.newEffect = new Sprite(11);
    this.newEffect.direction = (byte) direction;
    this.newEffect.originX = this.newEffect.x = impactX;
    this.newEffect.originY = this.newEffect.y = impactY;
    this.newEffect.frame = 0;

    this.newEffect.state = 1;
    this.newEffect.hitWidth = 8;
    this.newEffect.hitHeight = 8;
    this.newEffect.power = 1;

    if (linkEffect(this.newEffect)) {
      this.effectCount += 1;
      return true;
    }
    this.newEffect = null;
    return false;
  }

  /**
   * As spawnPulse, but frame starts at the given frame, which must be a valid animFrames index.
   */
  boolean spawnEffect(int impactX, int impactY, int direction, int frame)
  {
    this.newEffect = new Sprite(11);
    this.newEffect.direction = (byte) direction;
    this.newEffect.originX = this.newEffect.x = impactX;
    this.newEffect.originY = this.newEffect.y = impactY;
    this.newEffect.frame = (byte) frame;
    this.newEffect.state = 1;
    this.newEffect.hitWidth = 8;
    this.newEffect.hitHeight = 8;
    this.newEffect.power = 1;

    if (linkEffect(this.newEffect)) {
      this.effectCount += 1;
      return true;
    }
    this.newEffect = null;
    return false;
  }

  /**
   * Same front insertion for map objects, after objectRoot via next.
   */
  boolean linkObject(Projectile shot) {
    shot.next = this.objectRoot.next;
    this.objectRoot.next = shot;
    return true;
  }

    /**
     * One logic step for every map object. previousObject trails one node behind currentObject so an
     * entry can be unlinked in place. An entry whose status is set to 0 here stays linked until the
     * next call, because the removal check runs before the switch.
     */
    void updateObjects() {
        previousObject = objectRoot;
        currentObject = previousObject.next;
        while (currentObject != null) {
            // entries whose state dropped to 0 are unlinked from the list
            if (currentObject.status == 0) {
                // previousObject is deliberately not advanced after an unlink, so it remains the
                // predecessor of the new currentObject.
                previousObject.next = currentObject.next;
                currentObject = previousObject.next;
                objectCount = Math.max(0, objectCount - 1);
            } else {
                // The type picks the behaviour; most kinds below wait in status 20 until in range
                // and then act once.
                switch (currentObject.type) {
                    case 30:
                        // countdown counts down here, while paintObjects bumps frame and reloads
                        // countdown to 20 when it reaches 0. The entry therefore advances one 32-pixel
                        // frame every 20 steps and is dropped once frame passes 2.
                        if (currentObject.status == 1) {
                            currentObject.countdown = Math.max(0, currentObject.countdown - 1);
                            if (currentObject.frame > 2) {
                                currentObject.status = 0;
                            }
                        }
                        break;
                    case 31:
                        if (currentObject.status == 5) {
                            if (currentObject.frame > 2) {
                                currentObject.status = 0;
                            }
                            // Map index is row * 11 + column, so row 2 and column 3 give 25.
                            // The same tile value is then written at the sprite position plus the
                            // scroll offset.
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 7);
                            // Adding the view offset turns screen coordinates back into map
                            // coordinates: a centre-block object in column 13 spawns at x 40 (8 +
                            // 2 × 16), and 40 + 176 = 216 is map column 13.
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 7);
                        }
                        break;
                    case 32:
                        // Toggles beamOn every time countdown runs out, then reloads countdown from period.
                        // If period is 0, countdown stays 0 and beamOn flips on every step.
                        currentObject.countdown = Math.max(0, currentObject.countdown - 1);
                        if (currentObject.countdown == 0) {
                            currentObject.beamOn = !currentObject.beamOn;
                            currentObject.countdown = currentObject.period;
                        }
                        break;
                    case 33:
                        currentObject.countdown = Math.max(0, currentObject.countdown - 1);
                        if (currentObject.countdown == 0) {
                            currentObject.beamOn = !currentObject.beamOn;
                            // A pulse is fired on every toggle, whether beamOn turns on or off.
                            spawnPulse(currentObject.x, currentObject.y, currentObject.direction);
                            currentObject.countdown = currentObject.period;
                        }
                        break;
                    case 34:
                    case 35:
                    case 36:
                        // Activates the entry (status 20 to 1) once it overlaps an area 32 pixels
                        // larger than the screen around bounds[8], bounds[11].
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[8], bounds[11], bounds[4] + 32, bounds[5] + 32)) {
                            currentObject.status = 1;
                        }
                        break;
                    case 38:
                        // Cases 38 to 49 fire once, when the entry touches an area 32 pixels
                        // larger than the screen centred on the screen middle. Even cases write
                        // tile 1 and odd cases tile 6. Setting status to 0 removes the entry on the
                        // next pass, so the bullet is spawned only once.
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(2, currentObject.x, currentObject.y);
                            // Writing a value of 30 or less also stops placeBlock from spawning
                            // this object again when the block is reloaded.
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            currentObject.status = 0;
                        }
                        break;
                    case 39:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(2, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 40:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(3, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            currentObject.status = 0;
                        }
                        break;
                    case 41:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(3, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 42:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(4, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            currentObject.status = 0;
                        }
                        break;
                    case 43:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(4, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 44:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(5, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            currentObject.status = 0;
                        }
                        break;
                    case 45:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(5, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 46:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(6, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            currentObject.status = 0;
                        }
                        break;
                    case 47:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnEnemy(6, currentObject.x, currentObject.y);
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 48:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            // Spawner 48 brings in a type 9, which then enters from the right.
                            spawnEnemy(9, currentObject.x, currentObject.y);
                            // These two cases also clear a canScroll slot when they fire.
                            canScroll[3] = false;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 49:
                        if (currentObject.status == 20 && isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            // The type 8 is placed 25 pixels above the marker.
                            spawnEnemy(8, currentObject.x, currentObject.y - 25);
                            canScroll[2] = false;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            currentObject.status = 0;
                        }
                        break;
                    case 99:
                        // Triggers against the player's screen area. The dialog depends on
                        // gameState[8] and block, but the entry is consumed and its tile written
                        // whether or not a dialog was shown.
                        if (isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[8], bounds[11], bounds[4], bounds[5])) {
                            switch (gameState[levelSlot]) {
                                case 1:
                                    switch (currentObject.block) {
                                        case 1:
                                            showDialog(1, 14);
                                            break;
                                        case 2:
                                            showDialog(1, 15);
                                            break;
                                        case 3:
                                            showDialog(1, 16);
                                            break;
                                        case 8:
                                            showDialog(1, 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    if (currentObject.block == 4) {
                                        showDialog(1, 18);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            currentObject.status = 0;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                        }
                        break;
                    case 100:
                        if (isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, bounds[8], bounds[11], bounds[4], bounds[5])) {
                            switch (gameState[levelSlot]) {
                                case 3:
                                    if (currentObject.block == 1) {
                                        showDialog(1, 19);
                                    }
                                    break;
                                case 4:
                                    if (currentObject.block == 1) {
                                        showDialog(1, 20);
                                    }
                                    break;
                                case 5:
                                    if (currentObject.block == 2) {
                                        showDialog(1, 21);
                                    } else if (currentObject.block == 5) {
                                        showDialog(1, 22);
                                    }
                                    break;
                                case 8:
                                    showDialog(1, 23);
                                    break;
                                default:
                                    break;
                            }
                            currentObject.status = 0;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                        }
                        break;
                    case 101:
                        // Cases 101 and 102 test against the hero position, not the screen, and
                        // set exitReached when touched.
                        if (isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, hero.posX, hero.posY, bounds[4], bounds[5])) {
                            currentObject.status = 0;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 1);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 1);
                            exitReached = true;
                        }
                        break;
                    case 102:
                        if (isOverlapping(currentObject.x, currentObject.y, currentObject.boxWidth, currentObject.boxHeight, hero.posX, hero.posY, bounds[4], bounds[5])) {
                            currentObject.status = 0;
                            setBlockCell(currentObject.block, currentObject.row * MAP_COLS + currentObject.column, 6);
                            setTile(currentObject.x + viewX, currentObject.y + viewY, 6);
                            exitReached = true;
                        }
                        break;
                    default:
                        break;
                }
                previousObject = currentObject;
                currentObject = currentObject.next;
            }
        }
    }

    void paintMap(Graphics graphics) {
        paintScrolledMap(graphics, viewX, viewY);
    }

    /**
     * Draws the map scrolled to pixel (x, y). The end tile is one past the visible span to cover a
     * partly shown tile and is capped at index 32, the grid's last. For example, x = 40 with a
     * 176-pixel view gives columns 2 to 14.
     */
    void paintScrolledMap(Graphics graphics, int x, int y) {
        int tileX = x / TILE_SIZE;
        int endTileX = Math.min(32, tileX + bounds[4] / TILE_SIZE + 1);
        int tileY = y / TILE_SIZE;
        int endTileY = Math.min(32, tileY + bounds[5] / TILE_SIZE + 1);
        Graphics bufferGraphics = backImage.getGraphics();
        // rebuildBuffer forces a full repaint of the visible tile range and reseeds the cached range.
        if (rebuildBuffer) {
            rebuildBuffer = false;
            paintTileRange(bufferGraphics, tileX, tileY, endTileX, endTileY);
            cachedMinX = tileX;
            cachedMaxX = endTileX;
            cachedMinY = tileY;
            cachedMaxY = endTileY;
        }
        // only the newly exposed tile columns and rows are redrawn into the wrapping back buffer
        if (cachedMinX != tileX) {
            int fromX, toX;
            // Moving right paints only the columns past the old end: with cached 2 to 14 and a new
            // tileX of 3, column 15 is painted.
            if (cachedMinX < tileX) {
                fromX = cachedMaxX + 1;
                toX = endTileX;
            } else {
                fromX = tileX;
                toX = cachedMinX - 1;
            }
            // New columns are painted over the full new row range; because of the wrap they reuse
            // the buffer cells of columns that scrolled out, so column 15 lands where column 2 was
            // (240 % 208 = 32).
            paintTileRange(bufferGraphics, fromX, tileY, toX, endTileY);
            cachedMinX = tileX;
            cachedMaxX = endTileX;
        }
        if (cachedMinY != tileY) {
            int fromY, toY;
            if (cachedMinY < tileY) {
                fromY = cachedMaxY + 1;
                toY = endTileY;
            } else {
                fromY = tileY;
                toY = cachedMinY - 1;
            }
            paintTileRange(bufferGraphics, tileX, fromY, endTileX, toY);
            cachedMinY = tileY;
            cachedMaxY = endTileY;
        }
        // clipX and clipY are where the view's corner falls in the buffer, clipX2 and clipY2 where
        // the far corner falls. For x 40, clipX is 40 and clipX2 is 216 % 208 = 8, and since 8 is
        // not above 40 the view wraps horizontally.
        int clipX = x % bufferWidth;
        int clipY = y % bufferHeight;
        int clipX2 = (x + bounds[4]) % bufferWidth;
        int clipY2 = (y + bounds[5]) % bufferHeight;
        // copy the buffer to the screen in up to four pieces where it wraps around
        if (clipX2 > clipX) {
            if (clipY2 > clipY) {
                paintImageAt(graphics, 0, 0, bounds[4], bounds[5], clipX, clipY);
            } else {
                paintImageAt(graphics, 0, 0, bounds[4], bounds[5] - clipY2, clipX, clipY);
                paintImageAt(graphics, 0, bounds[5] - clipY2, bounds[4], clipY2, clipX, 0);
            }
        } else if (clipY2 > clipY) {
            // Horizontal wrap only: 176 - 8 = 168 columns come from buffer x 40 to 207 and the
            // last 8 from buffer x 0 to 7.
            paintImageAt(graphics, 0, 0, bounds[4] - clipX2, bounds[5], clipX, clipY);
            paintImageAt(graphics, bounds[4] - clipX2, 0, clipX2, bounds[5], 0, clipY);
        } else {
            // Both axes wrap, so each corner region of the buffer supplies one part of the screen.
            paintImageAt(graphics, 0, 0, bounds[4] - clipX2, bounds[5] - clipY2, clipX, clipY);
            paintImageAt(graphics, 0, bounds[5] - clipY2, bounds[4] - clipX2, clipY2, clipX, 0);
            paintImageAt(graphics, bounds[4] - clipX2, 0, clipX2, bounds[5] - clipY2, 0, clipY);
            paintImageAt(graphics, bounds[4] - clipX2, bounds[5] - clipY2, clipX2, clipY2, 0, 0);
        }
    }

    /**
     * Paints tiles from (startX, startY) to (endX, endY) inclusive into the wrapping buffer. Each
     * cell is clipped to 16x16, so only one frame of a tile strip lands in it.
     */
    void paintTileRange(Graphics graphics, int startX, int startY, int endX, int endY) {
        // Start positions are taken modulo the buffer size, so column 12 lands at x 192 and column
        // 13 wraps to x 0.
        int y = startY * TILE_SIZE % bufferHeight;
        for (int row = startY; row <= endY; row++) {
            int x = startX * TILE_SIZE % bufferWidth;
            for (int col = startX; col <= endX; col++) {
                int tile = tileGrid[row][col] & 255;
                graphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
                if (tile > 0) {
                    // Values 1 to 5 pick columns 0 to 4 of the images[18] strip; 6 to 30 pick
                    // columns 0 to 24 of images[19].
                    if (tile < 6) {
                        graphics.drawImage(images[18], x - (tile - 1) * TILE_SIZE, y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (tile < 31) {
                            graphics.drawImage(images[19], x - (tile - 6) * TILE_SIZE, y, Graphics.LEFT | Graphics.TOP);
                        } else if (tile >= 34) {
                            if (tile < 37) {
                                graphics.drawImage(images[18], x, y, Graphics.LEFT | Graphics.TOP);
                            } else if (tile == 37) {
                                graphics.drawImage(images[19], x, y, Graphics.LEFT | Graphics.TOP);
                            } else if (tile == 38 || tile == 40 || tile == 42 || tile == 44 || tile == 46 || tile == 99 || tile == 101) {
                                graphics.drawImage(images[18], x, y, Graphics.LEFT | Graphics.TOP);
                            } else if (tile == 31 || tile == 37 || tile == 39 || tile == 41 || tile == 43 || tile == 45 || tile == 47 || tile == 100 || tile == 102) {
                                graphics.drawImage(images[19], x, y, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
                x += TILE_SIZE;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += TILE_SIZE;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Draws backImage shifted so that buffer point (srcX, srcY) lands on screen point (clipX,
     * clipY), clipped to width by height.
     */
    void paintImageAt(Graphics graphics, int clipX, int clipY, int width, int height, int srcX, int srcY) {
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(backImage, clipX - srcX, clipY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Layer order, bottom to top: map objects, actors, hero, sprites, then the panel below the
     * play area.
     */
    void paintAll(Graphics graphics) {
        paintObjects(graphics);
        drawActors(graphics);
        drawPlayer(graphics);
        drawEffects(graphics);
        drawHud(graphics);
        if (gameState[levelSlot] == 0) {
            // The prompt shows in 4 of every 50 frames, while blinkTimer is 4 down to 1; at 0 it
            // is reset to 50.
            blinkTimer = Math.max(0, blinkTimer - 1);
            if (blinkTimer == 0) {
                blinkTimer = 50;
            } else if (blinkTimer < 5) {
                drawOutlinedChars(graphics, hintText, bounds[8], bounds[5] - 15, Graphics.TOP | Graphics.HCENTER, 16711680, 65280);
            }
        }
    }

    /**
     * Draws each map object. Cases narrow the clip, so it is reset to the full screen before
     * every entry and again at the end, keeping later layers from being cut off.
     */
    void paintObjects(Graphics graphics) {
        currentObject = objectRoot.next;
        while (currentObject != null) {
            graphics.setClip(0, 0, bounds[4], bounds[5]);
            switch (currentObject.type) {
                case 30:
                    if (currentObject.status == 1) {
                        // The 32 by 32 clip is centred on the object.
                        graphics.setClip(currentObject.x - 16, currentObject.y - 16, 32, 32);
                        // Cell number frame of a strip of 32-pixel frames, drawn centred on the entry.
                        graphics.drawImage(images[16], currentObject.x - 16 - currentObject.frame * 32, currentObject.y - 16, Graphics.LEFT | Graphics.TOP);
                        if (currentObject.countdown == 0) {
                            // The frame advances here, during painting, whenever updateObjects has
                            // run countdown down to 0.
                            currentObject.frame++;
                            currentObject.countdown = 20;
                        }
                    }
                    break;
                case 31:
                    if (currentObject.status == 1) {
                        // Column 25 of images[19] (offset 400) is the picture paintTileRange would
                        // use for value 31 (31 - 6).
                        graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                        graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2 - 400, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    } else if (currentObject.status == 5) {
                        graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                        // The struck block shows column 1, the tile value 7 that updateObjects
                        // writes into the grid.
                        graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2 - 16, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                        // frame rises once per paint. updateObjects drops the entry once frame
                        // passes 2.
                        drawHitEffect(graphics, 2, currentObject.x, currentObject.y, currentObject.frame);
                        currentObject.frame++;
                    } else {
                        graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                        graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2 - 16, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 32:
                    graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                    // Offset 416 is column 26, value 32's picture; kind 33 below uses 432, column
                    // 27, for value 33.
                    graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2 - 416, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    if (currentObject.beamOn) {
                        graphics.setClip(0, 0, bounds[4], bounds[5]);
                        // Draws a beam of length (beamLength + 1) * 16 in the direction given by
                        // direction: 0 up, 1 right, 2 down, 3 left. Only the right and down beams test
                        // against the hero.
                        switch (currentObject.direction) {
                            case 0:
                                graphics.setColor(65535);
                                graphics.drawLine(currentObject.x, currentObject.y, currentObject.x, currentObject.y - (currentObject.beamLength + 1) * 16);
                                break;
                            case 1:
                                graphics.setColor(65535);
                                graphics.drawLine(currentObject.x, currentObject.y, currentObject.x + (currentObject.beamLength + 1) * 16, currentObject.y);
                                // The overlap box is centred on the beam midpoint. Because * binds
                                // before /, beamLength 2 gives a length of 48 and a centre offset of
                                // 24.
                                if (isOverlapping(currentObject.x + (currentObject.beamLength + 1) * 16 / 2, currentObject.y, (currentObject.beamLength + 1) * 16, 2, hero.posX, hero.posY, hero.hitboxW, hero.hitboxH) && !hero.hurt) {
                                    // hero.hurt blocks another hit until it is cleared. Each
                                    // hit takes 10 from health, clamped at 0, and reaching 0
                                    // sets hero state 5.
                                    hero.hurt = true;
                                    hero.hurtTimer = 6;
                                    hero.health = Math.max(0, hero.health - 10);
                                    if (hero.health == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                break;
                            case 2:
                                graphics.setColor(65535);
                                graphics.drawLine(currentObject.x, currentObject.y, currentObject.x, currentObject.y + (currentObject.beamLength + 1) * 16);
                                if (isOverlapping(currentObject.x, currentObject.y + (currentObject.beamLength + 1) * 16 / 2, 2, (currentObject.beamLength + 1) * 16, hero.posX, hero.posY, hero.hitboxW, hero.hitboxH) && !hero.hurt) {
                                    hero.hurt = true;
                                    hero.hurtTimer = 6;
                                    hero.health = Math.max(0, hero.health - 10);
                                    if (hero.health == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                break;
                            case 3:
                                graphics.setColor(65535);
                                graphics.drawLine(currentObject.x, currentObject.y, currentObject.x - (currentObject.beamLength + 1) * 16, currentObject.y);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 33:
                    graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                    graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2 - 432, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 34:
                    if (currentObject.status == 1) {
                        // Kinds 34, 36 and 37 draw their whole image unclipped, since the clip was
                        // reset to the screen for this entry.
                        graphics.drawImage(images[20], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 35:
                    if (currentObject.status == 1) {
                        graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                        graphics.drawImage(images[17], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 36:
                    if (currentObject.status == 1) {
                        graphics.drawImage(images[21], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 37:
                    if (currentObject.status == 1) {
                        graphics.drawImage(images[15], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 99:
                case 101:
                    graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                    graphics.drawImage(images[18], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case 100:
                case 102:
                    graphics.setClip(currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, 16, 16);
                    graphics.drawImage(images[19], currentObject.x - currentObject.boxWidth / 2, currentObject.y - currentObject.boxHeight / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
            currentObject = currentObject.next;
        }
        graphics.setClip(0, 0, bounds[4], bounds[5]);
    }

	void drawActors(Graphics g)
	{
		// actorRoot is a sentinel whose own fields are never drawn. The activeNode field is reused as
		// the cursor and is null when the loop finishes.
		activeNode=actorRoot.linked;
		while(activeNode!=null)
		{
			g.setClip(0, 0, bounds[4], bounds[5]) ;
			switch(activeNode.type)
			{
				case 2:
					switch(activeNode.state)
					{
						case 1:
							if(activeNode.hurt){
								g.setClip(activeNode.x - activeNode.halfWidth,activeNode.y - activeNode.halfHeight, activeNode.width ,activeNode.height);
								// Frames are chosen by shifting the sheet left under a one-frame
								// clip. For example, width 16, facing 1 and frame 1 shift it 48
								// px and show the fourth frame.
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.facing*2*activeNode.width-activeNode.frame*activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(activeNode.x - activeNode.halfWidth,activeNode.y - activeNode.halfHeight, activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.facing*2*activeNode.width-activeNode.frame*activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							break;
						case 5:
							drawHitEffect(g,3,activeNode.x,activeNode.y, activeNode.frame) ;
							activeNode.frame++ ;
							break;
					}
					break ;
				case 3:
					switch(activeNode.state)
					{
						case 1:
						case 20:
							if(activeNode.hurt){
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.frame*activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.frame*activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,3,activeNode.x,activeNode.y, activeNode.frame) ;
							activeNode.frame++ ;
							break;
					}
					break ;
				case 4:
					switch(activeNode.state)
					{
						case 1:
							if(activeNode.hurt){
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,3,activeNode.x,activeNode.y, activeNode.frame) ;
							activeNode.frame++ ;
							break;
					}
					break ;
				case 5:
					switch (activeNode.state){
						case 1:
							if (activeNode.hurt){
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							}
							else {
								// shadow below, sprite lifted by frame
								g.setColor(0x000000);
								g.fillArc(activeNode.x-activeNode.halfWidth/2,activeNode.y+activeNode.halfHeight-4+activeNode.frame,activeNode.halfWidth,activeNode.frame,0,360);
								g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight-activeNode.frame,  activeNode.width ,activeNode.height);
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.width, activeNode.y-activeNode.halfHeight-activeNode.frame, Graphics.LEFT | Graphics.TOP) ;
							}
							break ;
						case 5:
							drawHitEffect(g,4,activeNode.x,activeNode.y, activeNode.frame) ;
							activeNode.frame++ ;
							break;
					}
					break ;
				case 6:
				case 7:
					switch(activeNode.state)
					{
						case 1:
							g.setClip(activeNode.x-activeNode.halfWidth-7,activeNode.y-activeNode.halfHeight+5,  activeNode.width ,activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-7, activeNode.y-activeNode.halfHeight+5, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(activeNode.x-activeNode.halfWidth,activeNode.y-activeNode.halfHeight,  activeNode.width ,activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth-activeNode.width, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 5:
							drawHitEffect(g,4,activeNode.x,activeNode.y, activeNode.frame) ;
							activeNode.frame++ ;
							break;
					}
					break ;
				case 8:
					switch (activeNode.state)
					{
						case 1:
							// This sprite is built from three slices of one image drawn at x-27.
							// The left slice shows columns 0 to spread, the middle slice shows
							// columns 19 to 35 across x-8..x+8, and the right slice shows the last
							// spread columns ending at column 54. For example, spread 19
							// gives one continuous 54-pixel picture, and spread 10 gives a
							// 36-pixel one with the same outer edges.
							g.setClip(activeNode.x-8-activeNode.spread,activeNode.y-activeNode.halfHeight, activeNode.spread, activeNode.height);
							g.drawImage(images[activeNode.image], activeNode.x-8-activeNode.spread, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(activeNode.x+8,activeNode.y-activeNode.halfHeight, activeNode.spread, activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-27 - (19-activeNode.spread),activeNode.y-activeNode.halfHeight, 0);
							g.setClip(activeNode.x-8,activeNode.y-activeNode.halfHeight,  16, activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-27,activeNode.y-activeNode.halfHeight, 0);
							g.setClip(0,0,bounds[4],bounds[5]);
							if ((activeNode.step==2))
							{
								g.setColor(0xffff);
								g.drawLine(activeNode.beamX,activeNode.beamY,activeNode.beamX, bounds[5]);
								g.drawLine(activeNode.beamX2,activeNode.beamY,activeNode.beamX2, bounds[5]);
							}
							break ;
						case 5:
							g.setClip(activeNode.x-8-activeNode.spread,activeNode.y-activeNode.halfHeight, activeNode.spread, activeNode.height);
							g.drawImage(images[activeNode.image], activeNode.x-8-activeNode.spread, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							g.setClip(activeNode.x+8,activeNode.y-activeNode.halfHeight, activeNode.spread, activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-27 - (19-activeNode.spread),activeNode.y-activeNode.halfHeight, 0);
							g.setClip(activeNode.x-8,activeNode.y-activeNode.halfHeight, 16, activeNode.height);
							g.drawImage(images[activeNode.image],activeNode.x-27,activeNode.y-activeNode.halfHeight, 0);
							break;
					}
					break;
				case 9:
					switch (activeNode.state)
					{
						case 1:
							if (activeNode.hurt)
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							else
								g.drawImage(images[activeNode.image],activeNode.x-activeNode.halfWidth, activeNode.y-activeNode.halfHeight, Graphics.LEFT | Graphics.TOP) ;
							if ((activeNode.step==2))
							{
								g.setColor(0xFFFF);
								g.drawLine(activeNode.beamX,activeNode.beamY,0,activeNode.beamY);
								g.drawLine(activeNode.beamX,activeNode.beamY2,0,activeNode.beamY2);
							}
							break ;
						case 5:
							activeNode.frame++ ;
							break;
					}
					break;
			}
			g.setClip(0, 0, bounds[4], bounds[5]) ;
			activeNode=activeNode.linked;
		}
		g.setClip(0, 0, bounds[4], bounds[5]) ;
	}

	void drawPlayer(Graphics g)
	{
		switch(hero.state)
		{
			case 1:
				// while hurt, odd hurtTimer ticks draw the frames from column 8 on
				if (!hero.hurt || (hero.hurtTimer&0x01)==0)
				{
					if (hero.direction==0)
					{
						if (hero.shotFired)
						{
							g.drawImage(images[1],hero.shotStartX-3,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
							hero.shotFired=false;
						}
						g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
						g.drawImage(images[0],hero.posX-hero.halfWidth-hero.direction*2*hero.bodyWidth-hero.phase*16,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, bounds[4], bounds[5]) ;
					}
					else
					{
						g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
						g.drawImage(images[0],hero.posX-hero.halfWidth-hero.direction*2*hero.bodyWidth-hero.phase*16,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, bounds[4], bounds[5]) ;
						if (hero.shotFired)
						{
							g.drawImage(images[1],hero.shotStartX-4,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
							hero.shotFired=false;
						}
					}
				}
				else
				{
					if (hero.direction==0)
					{
						if (hero.shotFired)
						{
							g.drawImage(images[1],hero.shotStartX-3,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
							hero.shotFired=false;
						}
						g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
						g.drawImage(images[0],hero.posX-hero.halfWidth-hero.bodyWidth*8-hero.direction*hero.bodyWidth,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
						g.drawImage(images[0],hero.posX-hero.halfWidth-hero.bodyWidth*8-hero.direction*hero.bodyWidth,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, bounds[4], bounds[5]) ;
						if (hero.shotFired)
						{
							g.drawImage(images[1],hero.shotStartX-4,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
							hero.shotFired=false;
						}
					}
				}
				break ;
			case 2:
				g.setClip(hero.posX-hero.halfWidth,hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
				g.drawImage(images[17],hero.posX-hero.halfWidth-hero.bodyWidth, hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP) ;
				break ;
			case 4:
				if (hero.direction==0)
				{
					if (hero.shotFired)
					{
						g.drawImage(images[1],hero.shotStartX-3,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
						hero.shotFired=false;
					}
					g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
					g.drawImage(images[0],hero.posX-hero.halfWidth-hero.direction*2*hero.bodyWidth-hero.phase*16,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.setClip(hero.posX-hero.halfWidth, hero.posY-hero.halfHeight,  hero.bodyWidth ,hero.bodyHeight);
					g.drawImage(images[0],hero.posX-hero.halfWidth-hero.direction*2*hero.bodyWidth-hero.phase*16,hero.posY-hero.halfHeight, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, bounds[4], bounds[5]) ;
					if (hero.shotFired)
					{
						g.drawImage(images[1],hero.shotStartX-4,hero.shotStartY-3, Graphics.LEFT | Graphics.TOP);
						hero.shotFired=false;
					}
				}
				break ;
			case 5:
				g.drawImage(images[14],hero.posX, hero.posY, Graphics.LEFT | Graphics.TOP) ;
				break ;
		}
		g.setClip(0, 0, bounds[4], bounds[5]) ;
	}

	void drawEffects(Graphics g)
	{
		// effectRoot is a sentinel; drawing starts at the node after it.
		currentEffect=effectRoot.linked;
		while (currentEffect!=null)
		{
			g.setClip(0, 0, bounds[4], bounds[5]) ;
			switch (currentEffect.kind)
			{
				case 1:
					switch(currentEffect.state)
					{
						case 1:
							drawCircle(g,currentEffect.x, currentEffect.y, 2, 0xFF0000,1);
							break ;
						case 2:
							drawHitEffect(g,1,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break ;
				case 2:
					if (currentEffect.state==1)
					{
						drawChain(g,currentEffect) ;
						currentEffect.frame++ ;
						// When none of the 0x40020 bits of bounds[0] are set, frame jumps to 12
						// after the first frame. The piece is then drawn only 4 times (frames 0,
						// 12, 13, 14) instead of 15 before state drops to 0.
						if ((bounds[0]&SELECT)==0)
							currentEffect.frame=(byte)Math.max(12,currentEffect.frame);
						if (currentEffect.frame>14)
						{
							currentEffect.state=0 ;
						}
					}
					break ;
				case 3 :
					switch (currentEffect.state)
					{
						case 1:
							g.setClip(currentEffect.x-5,currentEffect.y-5,10,10) ;
							g.drawImage(images[11],currentEffect.x-5-currentEffect.frame*10,currentEffect.y-5,Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 2:
							drawHitEffect(g,2,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break;
				case 4:
				case 5:
					switch (currentEffect.state)
					{
						case 1:
							drawCircle(g,currentEffect.x, currentEffect.y, 2, 0xFFFF00,1);
							break ;
						case 2:
							drawHitEffect(g,1,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break ;
				case 6:
					switch(currentEffect.state)
					{
						case 1:
							g.drawImage(images[23],currentEffect.x-3,currentEffect.y-6,Graphics.LEFT | Graphics.TOP) ;
							break ;
						case 2:
							drawHitEffect(g,2,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break ;
				case 7:
					switch(currentEffect.state)
					{
						case 1:
							switch(currentEffect.mode)
							{
								case 0:
									// The clip covers only rows 3 to 9 of the 12-pixel-tall image
									// drawn at y-6. Mode 1 shows all 12 rows.
									g.setClip(currentEffect.x-4,currentEffect.y-3,8,6);
									g.drawImage(images[24],currentEffect.x-4,currentEffect.y-6,Graphics.LEFT | Graphics.TOP) ;
									break ;
								case 1:
									g.setClip(currentEffect.x-4,currentEffect.y-6,8,12);
									g.drawImage(images[24],currentEffect.x-4,currentEffect.y-6,Graphics.LEFT | Graphics.TOP) ;
									g.setClip(currentEffect.aimX-6,currentEffect.aimY-5,13,10);
									g.drawImage(images[25],currentEffect.aimX-6-currentEffect.flags*13,currentEffect.aimY-5,Graphics.LEFT | Graphics.TOP) ;
									break ;
								case 2:
									if(currentEffect.flags==0)
										g.setColor(0xFF0000);
									else
										g.setColor(0xFFFF00);
									// cross-hair lines through the point
									g.drawLine(0,currentEffect.y,bounds[4],currentEffect.y);
									g.drawLine(currentEffect.x,0,currentEffect.x,bounds[5]);
									break ;
							}
							break ;
						case 2:
							drawHitEffect(g,2,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break ;
				case 8:
					switch (currentEffect.state)
					{
						case 1:
							drawCircle(g,currentEffect.x, currentEffect.y, 2, 0xFFFF,1);
							break ;
						case 2:
							drawHitEffect(g,1,currentEffect.x,currentEffect.y, currentEffect.frame) ;
							break ;
					}
					break ;
				case 9:
					if (currentEffect.state==1)
					{
						g.setColor(0xFFFF) ;
						g.drawLine(currentEffect.x,currentEffect.y,currentEffect.aimX,currentEffect.aimY);
					}
					break ;
				case 10:
					if (currentEffect.state==1)
					{
						g.setClip(currentEffect.x-currentEffect.drawWidth/2,currentEffect.y-currentEffect.drawHeight/2,
								currentEffect.drawWidth,currentEffect.drawHeight) ;
						g.drawImage(images[12],currentEffect.x-currentEffect.drawWidth/2-currentEffect.drawWidth*2,
								currentEffect.y-currentEffect.drawHeight/2-currentEffect.frame*currentEffect.drawHeight, Graphics.LEFT | Graphics.TOP) ;
					}
					break ;
				case 11:
					if (currentEffect.state==1)
					{
						drawChain(g,currentEffect) ;
						// The piece is drawn at frames 0 to 14, 15 paints in all, before state
						// drops to 0.
						currentEffect.frame++ ;
						if (currentEffect.frame>14)
						{
							currentEffect.state=0 ;
						}
					}
					break ;
				case 20:
				case 21:
					if (currentEffect.state==1)
					{
						drawAltChain(g,currentEffect) ;
						// The piece is drawn at frames 0 to 6, 7 paints in all, before state
						// drops to 0.
						currentEffect.frame++ ;
						if (currentEffect.frame>6)
						{
							currentEffect.state=0 ;
						}
					}
					break ;
				case 55:
					// These types advance frame each paint and are never ended here.
					drawHitEffect(g,1,currentEffect.x,currentEffect.y, currentEffect.frame) ;
					currentEffect.frame++ ;
					break ;
				case 56:
					drawHitEffect(g,2,currentEffect.x,currentEffect.y, currentEffect.frame) ;
					currentEffect.frame++ ;
					break ;
			}
			currentEffect=currentEffect.linked;
		}
		g.setClip(0, 0, bounds[4], bounds[5]) ;
	}

	void drawHud(Graphics g)
	{
		g.setClip(0,bounds[5],bounds[4],bounds[19]-bounds[5]) ;
		g.setColor(0x80) ;
		g.fillRect(0,bounds[5],bounds[4],bounds[19]-bounds[5]) ;
		g.setColor(0x8080) ;
		g.drawRect(1,bounds[5]+1,bounds[4]-2,bounds[19]-bounds[5]-2) ;

		// loopIndex is a field, so this loop leaves it at 5.
		for(loopIndex=0;loopIndex<5;loopIndex++)
		{
			barColor	= 0;
			// The green part falls by 60 and the blue part by 32 per ring, from 0xFFFF at loopIndex=0 to
			// 0x0F7F at loopIndex=4. Each ring is 1 px further in.
			barColor	|= ((255 - (loopIndex*60))<<8)+(255 - (loopIndex*32));
			g.setColor(barColor) ;
			g.drawRect(loopIndex,bounds[5]+loopIndex,bounds[4]-1-2*loopIndex,bounds[19]-bounds[5]-1-2*loopIndex) ;
		}

		g.setColor(0xFF0000) ;
		// The bar width is scaled by multiplying before dividing, so integer division loses as
		// little as possible. For example, health 100 gives 29 px and health 50 gives 14
		// px.
		g.fillRect(16,bounds[19]-25+5,hero.health*29/100,4) ;

		g.setClip(17,bounds[19]-25+15,22,4) ;

		g.setColor(0) ;
		g.fillRect(17,bounds[19]-25+15,22,4) ;

		switch (hero.weaponType)
		{
			case 1:
				// The weapon icon shows through a 22x4 window. Each weaponType moves images[12] 22
				// px further left (offsets 0, 22 and 44), and each frameParity moves it 5 px up.
				g.drawImage(images[12],17,bounds[19]-25+15-hero.frameParity*5,Graphics.LEFT | Graphics.TOP) ;
				break ;

			case 2:
				if (hero.fired2)
				{
					g.setColor(0xFF0000) ;
					// The fill shrinks as cooldown2 grows and is held at zero width instead of going
					// negative.
					g.fillRect(17,bounds[19]-25+15,Math.max(0,22-hero.cooldown2),4) ;
				}
				else
					g.drawImage(images[12],-5,bounds[19]-25+15-hero.frameParity*5,Graphics.LEFT | Graphics.TOP) ;
				break ;

			case 3:
				if (hero.fired3)
				{
					g.setColor(0xFFFF) ;
					g.fillRect(17,bounds[19]-25+15,Math.max(0,22-hero.cooldown3),4) ;
				}
				else
					g.drawImage(images[12],-27,bounds[19]-25+15-hero.frameParity*5,Graphics.LEFT | Graphics.TOP) ;
				break ;
		}

		g.setClip(0,bounds[5],bounds[4],bounds[19]-bounds[5]) ;
		g.drawImage(images[13],5,bounds[19]-25,Graphics.LEFT | Graphics.TOP) ;

		// weapon name
		g.setColor(0xFFFF00) ;
		g.setFont(smallFont) ;
		g.drawString(bulletLabel.toString(),60,bounds[5]+9,Graphics.LEFT | Graphics.TOP) ;
		g.setClip(0,0,bounds[4],bounds[5]) ;
	}

	// Check point is in a box centred on (centerX, centerY)
	boolean isPointInBox(int px,int py,int centerX,int centerY,int width,int height)
	{
		// The comparisons are strict, so points on the edge are outside, and width/2 rounds down. For
		// example, centerX 50 and width 10 accept px 46 to 54 only.
		if (px>(centerX-width/2) && px<(centerX+width/2) && py>(centerY-height/2) && py<(centerY+height/2))
			return true ;
		return false ;
	}

	// Check whether two centred boxes overlap
	boolean isOverlapping(int x1,int y1,int width1,int height1,int x2,int y2,int width2,int height2)
	{
		if (x1+width1/2>=x2-width2/2 && x2+width2/2>=x1-width1/2 && y1+height1/2>=y2-height2/2 && y2+height2/2>=y1-height1/2)
			return true ;
		return false ;
	}

	// Draws a circle, outlined when filled is 0, filled otherwise
	void drawCircle(Graphics g,int x,int y,int radius,int color,int filled)
	{
		g.setColor(color) ;
		if(filled==0)
			g.drawArc(x-radius,y-radius,radius*2,radius*2,0,360) ;
		else
			g.fillArc(x-radius,y-radius,radius*2,radius*2,0,360) ;
	}

    /**
     * frame advances for type 2 (toggling 0/1) and type 3 (cycling 0, 1, 2) on every call, even
     * when tryMove refuses. Position changes by speed only on success: directions 0 and 2 lower
     * and raise y, 1 and 3 raise and lower x.
     */
    boolean moveUnit(SpriteState unit, int direction) {
        boolean moved = false;
        if (unit.type == 2) {
            // + binds tighter than &, so this is (frame + 1) & 1: 0 becomes 1 and 1 becomes 0.
            unit.frame = (byte)(unit.frame + 1 & 1);
        } else if (unit.type == 3) {
            unit.frame = (byte)((unit.frame + 1) % 3);
        }

        if (this.tryMove(unit, direction)) {
            switch(direction) {
                case 0:
                    unit.y -= unit.speed;
                    break;
                case 1:
                    unit.x += unit.speed;
                    break;
                case 2:
                    unit.y += unit.speed;
                    break;
                case 3:
                    unit.x -= unit.speed;
            }

            moved = true;
        }

        return moved;
    }

    /**
     * Rebuilds the board for block. It prunes map objects outside the view before any block is
     * reloaded, then loads the centre block and up to four neighbours. flags[6] is true only while
     * this runs, and blocksLoaded rises by one per call.
     */
    void loadBlock(int block, boolean spawnCentre) {
        rebuildBuffer = true;
        flags[6] = true;
        currentBlock = block;
        int packed = blockCodes[block];
        blockRight = 0;
        blockLeft = 0;
        blockBelow = 0;
        blockAbove = 0;
        // objectRoot is a sentinel that is never tested or removed. previousObject trails one node
        // behind currentObject so a rejected node can be unlinked in place. After the loop it
        // points at the last kept object, or at objectRoot if none remain.
        previousObject = objectRoot;

        // drop map objects that lie outside the visible area
        for(currentObject = this.previousObject.next; currentObject != null; currentObject = previousObject.next) {
            if (this.isOverlapping(currentObject.x, currentObject.y, currentObject.hitWidth, currentObject.hitHeight, this.bounds[8], this.bounds[11], this.bounds[4], this.bounds[5])) {
                previousObject = currentObject;
                currentObject = currentObject.next;
            } else {
                this.previousObject.next = currentObject.next;
                currentObject = previousObject.next;
                this.objectCount = Math.max(this.objectCount - 1, 0);
            }
        }

        // canScroll[k] records which neighbour blocks were loaded. The four index fields were zeroed
        // above and 0 is also a valid stage, so only canScroll tells a missing neighbour apart.
        for(int k = 0; k < 4; ++k) {
            canScroll[k] = false;
        }

        // low byte is the stage's own tile block; then four 6-bit neighbour indices, 63 meaning none
        this.placeBlock(packed & 255, 4, spawnCentre);
        // Each neighbour index picks another blockCodes entry whose low byte fills that side's
        // block, so it must be below blockCodes.length. For example, bits 8 to 13 holding 5 set
        // blockAbove to 5 and fill region 0 from blockCodes[5] & 255.
        int neighbor = packed >> 8 & 63;
        if (neighbor != 63) {
            canScroll[0] = true;
            blockAbove = neighbor;
            this.placeBlock(blockCodes[blockAbove] & 255, 0, spawnCentre);
        }

        neighbor = packed >> 14 & 63;
        if (neighbor != 63) {
            canScroll[1] = true;
            blockRight = neighbor;
            this.placeBlock(blockCodes[blockRight] & 255, 1, spawnCentre);
        }

        neighbor = packed >> 20 & 63;
        if (neighbor != 63) {
            canScroll[2] = true;
            blockBelow = neighbor;
            this.placeBlock(blockCodes[blockBelow] & 255, 2, spawnCentre);
        }

        neighbor = packed >> 26 & 63;
        if (neighbor != 63) {
            canScroll[3] = true;
            blockLeft = neighbor;
            this.placeBlock(blockCodes[blockLeft] & 255, 3, spawnCentre);
        }

        axisPending = true;
        viewX = 176;
        viewY = 176;
        flags[6] = false;
        ++blocksLoaded;
    }

    /**
     * Copies one block of blocks[block], read row-major (121 bytes), into an 11 by 11 part of
     * tileGrid and spawns objects for marked cells. Region 4 is the centre (rows and columns 11 to
     * 21), 0 lies above it, 1 to the right, 2 below and 3 to the left.
     */
    void placeBlock(int block, int region, boolean spawnCentre) {
        int index = 0;
        switch(region) {
            case 0:
                for(int row = 0; row < 11; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        tileGrid[row][col] = blocks[block][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnObject(33, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 127) {
                            this.spawnObject(32, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 30) {
                            this.spawnObject(cell, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        }

                        ++index;
                    }
                }
                break;
            case 1:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 22; col < 33; ++col) {
                        tileGrid[row][col] = blocks[block][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnObject(33, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 127) {
                            this.spawnObject(32, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 30) {
                            this.spawnObject(cell, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        }

                        ++index;
                    }
                }
                break;
            case 2:
                for(int row = 22; row < 33; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        tileGrid[row][col] = blocks[block][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnObject(33, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 127) {
                            this.spawnObject(32, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 30) {
                            this.spawnObject(cell, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        }

                        ++index;
                    }
                }
                break;
            case 3:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 0; col < 11; ++col) {
                        tileGrid[row][col] = blocks[block][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnObject(33, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 127) {
                            this.spawnObject(32, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        } else if (cell > 30) {
                            this.spawnObject(cell, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                        }

                        ++index;
                    }
                }
                break;
            case 4:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        this.tileGrid[row][col] = blocks[block][index];
                        int cell = this.tileGrid[row][col] & 255;
                        // Only the centre block honours spawnCentre; neighbour blocks always spawn
                        // their objects.
                        if (spawnCentre) {
                            if (cell > 191) {
                                this.spawnObject(33, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                            } else if (cell > 127) {
                                this.spawnObject(32, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                            } else if (cell > 30) {
                                this.spawnObject(cell, 8 + (col - 11) * TILE_SIZE, 8 + (row - 11) * TILE_SIZE, cell, block, index % MAP_COLS, index / MAP_COLS);
                            }
                        }

                        ++index;
                    }
                }
        }

    }

    /**
     * Resolves one shot against the targets its kind selects and returns true only when an actor
     * or the hero was hit. Striking a map object (type 31) leaves the result false. At most one
     * actor and one map object are affected per call, the first in list order.
     */
    boolean applyHit(Sprite shot) {
        boolean hit = false;
        switch(shot.kind) {
            case 1:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.activeNode.x, this.activeNode.y, this.activeNode.hitWidth, this.activeNode.hitHeight)) {
                        // State 2 with frame 0 consumes the shot. Kinds 2, 7, 10, 11, 20 and 21
                        // never do this, so those shots stay in play after hitting.
                        shot.state = 2;
                        shot.frame = 0;
                        // hurtTimer is set to 6 only on the first hit, so repeated hits leave it
                        // unchanged.
                        if (!this.activeNode.hurt) {
                            this.activeNode.hurt = true;
                            this.activeNode.hurtTimer = 6;
                        }

                        // Damage comes from the actor's own field, not from the shot: bulletDamage
                        // here, flameDamage for kinds 2 and 21, homingDamage for kind 3. health is
                        // clamped at 0. Reaching 0 sets state 5 and frame 0, and type 8 actors also
                        // get countdown 50.
                        this.activeNode.health = Math.max(0, this.activeNode.health - this.activeNode.bulletDamage);
                        if (this.activeNode.health == 0) {
                            this.activeNode.state = 5;
                            this.activeNode.frame = 0;
                            if (this.activeNode.type == 8) {
                                this.activeNode.countdown = 50;
                            }
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentObject = this.objectRoot.next; this.currentObject != null; this.currentObject = this.currentObject.next) {
                        if (this.currentObject.type == 31 && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.currentObject.x, this.currentObject.y, this.currentObject.hitWidth, this.currentObject.hitHeight)) {
                            shot.state = 2;
                            shot.frame = 0;
                            this.currentObject.status = 5;
                            this.currentObject.frame = 0;
                            this.spawnRing(this.currentObject.x, this.currentObject.y);
                            break;
                        }
                    }
                }
                break;
            case 2:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    // Kind 2 tests actors at shot.aimX and shot.aimY, but map objects at
                    // shot.x and shot.y.
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.aimX, shot.aimY, shot.hitWidth, shot.hitHeight, this.activeNode.x, this.activeNode.y, this.activeNode.hitWidth, this.activeNode.hitHeight)) {
                        this.activeNode.health = Math.max(0, this.activeNode.health - this.activeNode.flameDamage);
                        if (this.activeNode.health == 0) {
                            this.activeNode.state = 5;
                            if (this.activeNode.type == 8) {
                                this.activeNode.countdown = 50;
                            }

                            this.activeNode.frame = 0;
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentObject = this.objectRoot.next; this.currentObject != null; this.currentObject = this.currentObject.next) {
                        if (this.currentObject.type == 31 && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.currentObject.x, this.currentObject.y, this.currentObject.hitWidth, this.currentObject.hitHeight)) {
                            this.currentObject.status = 5;
                            this.currentObject.frame = 0;
                            this.spawnRing(this.currentObject.x, this.currentObject.y);
                            break;
                        }
                    }
                }
                break;
            case 3:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.activeNode.x, this.activeNode.y, this.activeNode.hitWidth, this.activeNode.hitHeight)) {
                        shot.state = 2;
                        shot.frame = 0;
                        if (!this.activeNode.hurt) {
                            this.activeNode.hurt = true;
                            this.activeNode.hurtTimer = 6;
                        }

                        this.activeNode.health = Math.max(0, this.activeNode.health - this.activeNode.homingDamage);
                        if (this.activeNode.health == 0) {
                            this.activeNode.state = 5;
                            this.activeNode.frame = 0;
                            if (this.activeNode.type == 8) {
                                this.activeNode.countdown = 50;
                            }
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentObject = this.objectRoot.next; this.currentObject != null; this.currentObject = this.currentObject.next) {
                        if (this.currentObject.type == 31 && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.currentObject.x, this.currentObject.y, this.currentObject.hitWidth, this.currentObject.hitHeight)) {
                            shot.state = 2;
                            shot.frame = 0;
                            this.currentObject.status = 5;
                            this.currentObject.frame = 0;
                            this.spawnRing(this.currentObject.x, this.currentObject.y);
                            break;
                        }
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                // Kinds 4, 5, 6 and 8 damage the hero even while hurt; only the timer start is
                // skipped. For example, health 12 and power 3 give max(0, 12 - 15) = 0, so
                // the hero goes to state 5, phase 0.
                if (this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    shot.state = 2;
                    shot.frame = 0;
                    if (!this.hero.hurt) {
                        this.hero.hurt = true;
                        this.hero.hurtTimer = 6;
                    }

                    this.hero.health = Math.max(0, this.hero.health - 5 * shot.power);
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                    // This break leaves the switch, so map objects are checked only when the hero was
                    // missed.
                    break;
                }

                for(this.currentObject = this.objectRoot.next; this.currentObject != null; this.currentObject = this.currentObject.next) {
                    if (this.currentObject.type == 31 && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.currentObject.x, this.currentObject.y, this.currentObject.hitWidth, this.currentObject.hitHeight)) {
                        shot.state = 2;
                        shot.frame = 0;
                        this.currentObject.status = 5;
                        this.currentObject.frame = 0;
                        this.spawnRing(this.currentObject.x, this.currentObject.y);
                        break;
                    }
                }
                break;
            case 7:
                // Counts only for a state 1, mode 2 shot. It tests two strips through the shot:
                // one the screen's width and 2 high at its y, and one 2 wide and the
                // screen's height at its x.
                if (shot.state == 1 && shot.mode == 2 && (this.isOverlapping(this.bounds[4] / 2, shot.y, this.bounds[4], 2, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH) || this.isOverlapping(shot.x, this.bounds[5] / 2, 2, this.bounds[5], this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH))) {
                    if (!this.hero.hurt) {
                        this.hero.hurt = true;
                        this.hero.hurtTimer = 6;
                    }

                    this.hero.health = Math.max(0, this.hero.health - 5 * shot.power);
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 9:
                // Kinds 9, 10, 11, 20 and 21 ignore a hero that is already hurt. Damage is 4
                // × power for kind 9, 5 × for kind 10 and 3 × for kinds 11, 20 and 21. Kind 9
                // alone reads its position from originX and originY.
                if (!this.hero.hurt && this.isOverlapping(shot.originX, shot.originY, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    shot.state = 2;
                    shot.frame = 0;
                    this.hero.hurt = true;
                    this.hero.hurtTimer = 6;
                    this.hero.health = Math.max(0, this.hero.health - 4 * shot.power);
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 10:
                if (!this.hero.hurt && this.isOverlapping(shot.x, shot.y, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    this.hero.hurt = true;
                    this.hero.hurtTimer = 6;
                    this.hero.health = Math.max(0, this.hero.health - 5 * shot.power);
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 11:
                if (!this.hero.hurt && this.isOverlapping(shot.aimX, shot.aimY, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    this.hero.hurt = true;
                    this.hero.hurtTimer = 6;
                    this.hero.health = Math.max(0, this.hero.health - 3 * shot.power);
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 20:
                if (!this.hero.hurt && this.isOverlapping(shot.aimX, shot.aimY, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    this.hero.health = Math.max(0, this.hero.health - 3 * shot.power);
                    this.hero.hurt = true;
                    this.hero.hurtTimer = 6;
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 21:
                if (!this.hero.hurt && this.isOverlapping(shot.aimX, shot.aimY, shot.hitWidth, shot.hitHeight, this.hero.posX, this.hero.posY, this.hero.hitboxW, this.hero.hitboxH)) {
                    this.hero.health = Math.max(0, this.hero.health - 3 * shot.power);
                    this.hero.hurt = true;
                    this.hero.hurtTimer = 6;
                    if (this.hero.health == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }
                }

                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.aimX, shot.aimY, shot.hitWidth, shot.hitHeight, this.activeNode.x, this.activeNode.y, this.activeNode.hitWidth, this.activeNode.hitHeight)) {
                        this.activeNode.health = Math.max(0, this.activeNode.health - this.activeNode.flameDamage);
                        if (this.activeNode.health == 0) {
                            this.activeNode.state = 5;
                            if (this.activeNode.type == 8) {
                                this.activeNode.countdown = 50;
                            }

                            this.activeNode.frame = 0;
                        }

                        hit = true;
                        break;
                    }
                }
        }

        return hit;
    }

    private void drawHitEffect(Graphics g, int kind, int x, int y, int frame) {
        switch(kind) {
            case 1:
                g.setClip(x - 5, y - 5, 10, 10);
                g.drawImage(this.images[2], x - 5 - frame * 10, y - 5, 0);
                break;
            case 2:
                g.setClip(x - 9, y - 9, 18, 18);
                g.drawImage(this.images[3], x - 9 - frame * 18, y - 9, 0);
                break;
            case 3:
                g.setClip(x - 12, y - 15, 24, 24);
                g.drawImage(this.images[22], x - 12 - frame * 24, y - 15, 0);
                break;
            case 4:
                g.setClip(x - 9, y - 9, 18, 18);
                g.drawImage(this.images[3], x - 9 - frame * 18, y - 9, 0);
                break;
            default:
                break;
        }

        g.setClip(0, 0, this.bounds[4], this.bounds[5]);
    }

    /**
     * Draws a chain of pieces outward from the sprite in its direction (0 up, 1 right, 2
     * down, 3 left). The frameTable row chosen by animFrames[sprite.frame] holds a starting gap
     * at [0] and piece indices from [2] on; [1] is not read here. Each piece uses images[5 +
     * piece] and size pieceSizes[piece].
     */
    private void drawChain(Graphics g, Sprite sprite) {
        int shiftX = 0;
        int shiftY = 0;
        int count = this.frameTable[this.animFrames[sprite.frame]].length - 2;
        switch(sprite.direction) {
            case 0:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.frame]][2 + k];
                    // Going up, the size is subtracted so the piece ends
                    // at the chain position, and half the size centres it across the chain.
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] / 2, sprite.y - this.pieceSizes[piece] - this.frameTable[this.animFrames[sprite.frame]][0] - shiftY, Graphics.LEFT | Graphics.TOP);
                    shiftY += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 1:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.frame]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x + this.frameTable[this.animFrames[sprite.frame]][0] + shiftX, sprite.y - this.pieceSizes[piece] / 2, Graphics.LEFT | Graphics.TOP);
                    shiftX += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 2:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.frame]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] / 2, sprite.y + this.frameTable[this.animFrames[sprite.frame]][0] + shiftY, Graphics.LEFT | Graphics.TOP);
                    shiftY += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 3:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.frame]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] - this.frameTable[this.animFrames[sprite.frame]][0] - shiftX, sprite.y - this.pieceSizes[piece] / 2, Graphics.LEFT | Graphics.TOP);
                    shiftX += this.pieceSizes[piece] * 2 / 3;
                }
        }

    }

    /**
     * Same layout as drawChain, but the row is pathTable[sprite.frame] directly, without
     * the animFrames lookup.
     */
    private void drawAltChain(Graphics g, Sprite sprite) {
        int shiftX = 0;
        int shiftY = 0;
        int count = this.pathTable[sprite.frame].length - 2;
        switch(sprite.direction) {
            case 0:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.frame][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] / 2, sprite.y - this.pieceSizes[piece] - this.pathTable[sprite.frame][0] - shiftY, Graphics.LEFT | Graphics.TOP);
                    shiftY += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 1:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.frame][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x + this.pathTable[sprite.frame][0] + shiftX, sprite.y - this.pieceSizes[piece] / 2, Graphics.LEFT | Graphics.TOP);
                    shiftX += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 2:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.frame][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] / 2, sprite.y + this.pathTable[sprite.frame][0] + shiftY, Graphics.LEFT | Graphics.TOP);
                    shiftY += this.pieceSizes[piece] * 2 / 3;
                }
                break;
            case 3:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.frame][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.x - this.pieceSizes[piece] - this.pathTable[sprite.frame][0] - shiftX, sprite.y - this.pieceSizes[piece] / 2, Graphics.LEFT | Graphics.TOP);
                    shiftX += this.pieceSizes[piece] * 2 / 3;
                }
        }

    }

    boolean tryMove(SpriteState actor, int direction) {
        // Actors of type 5 to 9 skip every check below and always move.
        if (actor.type > 4 && actor.type < 10) return true;
        if (isOverlapping(actor.x, actor.y, actor.hitWidth, actor.hitHeight, hero.posX, hero.posY, hero.hitboxW, hero.hitboxH)) return false;
        for (SpriteState other = actorRoot.linked; other != null; other = other.linked) {
            if (!other.equals(actor)) if (isOverlapping(actor.x, actor.y, actor.hitWidth, actor.hitHeight, other.x, other.y, other.hitWidth, other.hitHeight)) return false;
        }
        // Each direction probes the leading edge one speed step ahead in map coordinates (view
        // offset plus actor position). A step that would pass halfHeight from the top or bottom map
        // edge, or halfWidth from the left or right one, is refused. nextX, nextY, probeX and probeY
        // stay in the fields after the call.
        switch (direction) {
            case 0:
                nextY = actor.y - actor.speed;
                probeY = viewY + nextY;
                probeX = actor.x + viewX;
                if (probeY < actor.halfHeight) return false;
                switch (tileType(probeX, probeY, actor.hitWidth, actor.hitHeight, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(probeX + actor.speed, actor.y + viewY, actor.hitWidth, actor.hitHeight, 1) == 7) actor.x += actor.speed;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(probeX - actor.speed, actor.y + viewY, actor.hitWidth, actor.hitHeight, 1) == 7) actor.x -= actor.speed;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 1:
                nextX = actor.x + actor.speed;
                probeX = viewX + nextX;
                probeY = viewY + actor.y;
                if (probeX > 528 - actor.halfWidth) return false;
                switch (tileType(probeX, probeY, actor.hitWidth, actor.hitHeight, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(viewX + actor.x, probeY + actor.speed, actor.hitWidth, actor.hitHeight, 1) == 7) actor.y += actor.speed;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(viewX + actor.x, probeY - actor.speed, actor.hitWidth, actor.hitHeight, 1) == 7) actor.y -= actor.speed;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 2:
                nextY = actor.y + actor.speed;
                probeY = viewY + nextY;
                probeX = actor.x + viewX;
                if (probeY > 528 - actor.halfHeight) return false;
                switch (tileType(probeX, probeY, actor.hitWidth, actor.hitHeight, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(probeX - actor.speed, actor.y + viewY, actor.hitWidth, actor.hitHeight, 1) == 7) actor.x -= actor.speed;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(probeX + actor.speed, actor.y + viewY, actor.hitWidth, actor.hitHeight, 1) == 7) actor.x += actor.speed;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 3:
                nextX = actor.x - actor.speed;
                probeX = viewX + nextX;
                probeY = viewY + actor.y;
                if (probeX < actor.halfWidth) return false;
                switch (tileType(probeX, probeY, actor.hitWidth, actor.hitHeight, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(actor.x + viewX, probeY - actor.speed, actor.hitWidth, actor.hitHeight, 1) == 7) actor.y -= actor.speed;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(actor.x + viewX, probeY + actor.speed, actor.hitWidth, actor.hitHeight, 1) == 7) actor.y += actor.speed;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    // Marks the blocked tiles on the side facing dir and packs them into three bits.
    int tileType(int x, int y, int width, int height, int dir) {
        int result = 0;
        clearProbeGrid();
        int tile;
        switch (dir) {
            case 0:
                tile = tileAt(x - width / 2, y - height / 2);
                if (tile < 21 && tile != 0) probeGrid[0][0] = 1;
                tile = tileAt(x, y - height / 2);
                if (tile < 21 && tile != 0) probeGrid[0][1] = 1;
                tile = tileAt(x + width / 2, y - height / 2);
                if (tile < 21 && tile != 0) probeGrid[0][2] = 1;
                result = result | probeGrid[0][0] << 2 | probeGrid[0][1] << 1 | probeGrid[0][2];
                break;
            case 1:
                tile = tileAt(x + width / 2, y - height / 2);
                if (tile < 21 && tile != 0) probeGrid[0][2] = 1;
                tile = tileAt(x + width / 2, y);
                if (tile < 21 && tile != 0) probeGrid[1][2] = 1;
                tile = tileAt(x + width / 2, y + height / 2);
                if (tile < 21 && tile != 0) probeGrid[2][2] = 1;
                result = result | probeGrid[0][2] << 2 | probeGrid[1][2] << 1 | probeGrid[2][2];
                break;
            case 2:
                tile = tileAt(x - width / 2, y + height / 2);
                if (tile < 21 && tile != 0) probeGrid[2][0] = 1;
                tile = tileAt(x, y + height / 2);
                if (tile < 21 && tile != 0) probeGrid[2][1] = 1;
                tile = tileAt(x + width / 2, y + height / 2);
                if (tile < 21 && tile != 0) probeGrid[2][2] = 1;
                result = result | probeGrid[2][2] << 2 | probeGrid[2][1] << 1 | probeGrid[2][0];
                break;
            case 3:
                tile = tileAt(x - width / 2, y - height / 2);
                if (tile < 21 && tile != 0) probeGrid[0][0] = 1;
                tile = tileAt(x - width / 2, y);
                if (tile < 21 && tile != 0) probeGrid[1][0] = 1;
                tile = tileAt(x - width / 2, y + height / 2);
                if (tile < 21 && tile != 0) probeGrid[2][0] = 1;
                result = result | probeGrid[2][0] << 2 | probeGrid[1][0] << 1 | probeGrid[0][0];
                break;
            default:
                break;
        }
        return result;
    }

    int tileAt(int x, int y) {
        if (!isPointInBox(x, y, 264, 264, 528, 528)) return 0; else return tileGrid[y / TILE_SIZE][x / TILE_SIZE] & 0xFF;
    }

    boolean setBlockCell(int block, int cell, int tile) {
        // Takes a block and cell index directly, not pixels as setTile does, and does no range check.
        blocks[block][cell] = (byte) tile;
        return true;
    }

    boolean setTile(int x, int y, int tile) {
        if (isPointInBox(x, y, 264, 264, 528, 528)) {
            tileGrid[y / TILE_SIZE][x / TILE_SIZE] = (byte) tile;
            return true;
        } else
            return false;
    }

    void clearProbeGrid() {
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
            probeGrid[i][j] = 0;

    }

    void shiftAll(int direction, int amount) {
        activeNode = actorRoot.linked;
        currentObject = objectRoot.next;
        currentEffect = effectRoot.linked;
        switch (direction) {
            case 0:
            case 2:
                for (; activeNode != null; activeNode = activeNode.linked)
                    activeNode.y += direction != 0 ? -amount : amount;

                for (; currentObject != null; currentObject = currentObject.next) {
                    currentObject.y += direction != 0 ? -amount : amount;
                    currentObject.mode += direction != 0 ? -amount : amount;
                    currentObject.lifetime += direction != 0 ? -amount : amount;
                }

                // For a Sprite, y, originY and aimY carry y while x, originX and
                // aimX carry x, matching how spawnSprite fills them; a position field added
                // there needs shifting here too.
                for (; currentEffect != null; currentEffect = currentEffect.linked) {
                    currentEffect.y += direction != 0 ? -amount : amount;
                    currentEffect.originY += direction != 0 ? -amount : amount;
                    currentEffect.aimY += direction != 0 ? -amount : amount;
                }

                break;

            case 1:
            case 3:
                for (; activeNode != null; activeNode = activeNode.linked)
                    activeNode.x += direction != 3 ? -amount : amount;

                for (; currentObject != null; currentObject = currentObject.next) {
                    currentObject.x += direction != 3 ? -amount : amount;
                    currentObject.timeLeft += direction != 3 ? -amount : amount;
                    currentObject.maxX += direction != 3 ? -amount : amount;
                }

                for (; currentEffect != null; currentEffect = currentEffect.linked) {
                    currentEffect.x += direction != 3 ? -amount : amount;
                    currentEffect.originX += direction != 3 ? -amount : amount;
                    currentEffect.aimX += direction != 3 ? -amount : amount;
                }

                break;
        }
    }

    boolean spawnSprite(SpriteState shooter, int kind, int direction) {
        // The new Sprite stays in newEffect only when linkEffect accepts it; otherwise
        // newEffect is set to null and effectCount is unchanged.
        newEffect = new Sprite(kind);
        newEffect.owner = shooter;
        newEffect.direction = (byte) direction;
        switch (kind) {
            default:
                break;

            case 20:
                newEffect.power = 1;
                break;

            case 4:
                newEffect.step = 5;
                newEffect.hitWidth = 4;
                newEffect.hitHeight = 4;
                newEffect.frame = 0;
                // direction 0 to 3 fire up, right, down, left. dx and dy are the x
                // and y signs, axis 0 means vertical and 1 horizontal, and step is the signed
                // step on that axis. Any other value keeps step 5 with no dx or dy set.
                switch (newEffect.direction) {
                    case 0:
                        newEffect.originX = newEffect.x = shooter.x;
                        newEffect.originY = newEffect.y = shooter.y - shooter.halfHeight;
                        newEffect.dx = 0;
                        newEffect.dy = -1;
                        newEffect.axis = 0;
                        newEffect.step = -6;
                        break;

                    case 1:
                        newEffect.originX = newEffect.x = shooter.x + shooter.halfWidth;
                        newEffect.originY = newEffect.y = shooter.y + 2;
                        newEffect.dx = 1;
                        newEffect.dy = 0;
                        newEffect.axis = 1;
                        newEffect.step = 6;
                        break;

                    case 2:
                        newEffect.originX = newEffect.x = shooter.x - 5;
                        newEffect.originY = newEffect.y = shooter.y + shooter.halfHeight;
                        newEffect.dx = 0;
                        newEffect.dy = 1;
                        newEffect.axis = 0;
                        newEffect.step = 6;
                        break;

                    case 3:
                        newEffect.originX = newEffect.x = shooter.x - shooter.halfWidth;
                        newEffect.originY = newEffect.y = shooter.y + 2;
                        newEffect.dx = -1;
                        newEffect.dy = 0;
                        newEffect.axis = 1;
                        newEffect.step = -6;
                        break;
                }
                break;

            case 5:
                newEffect.hitWidth = 4;
                newEffect.hitHeight = 4;
                newEffect.frame = 0;
                newEffect.x = newEffect.originX = shooter.x;
                newEffect.y = newEffect.originY = shooter.y;
                newEffect.dx = hero.posX - newEffect.x;
                newEffect.dy = hero.posY - newEffect.y;
                // The larger offset picks the axis, with ties going vertical. For example, the
                // player 30 right and 10 down gives axis 1 and step 4; an offset of zero on the
                // chosen axis gives -4.
                newEffect.axis = (byte) (Math.abs(newEffect.dx) <= Math.abs(newEffect.dy) ? 0 : 1);
                if (newEffect.axis == 0) newEffect.step = (byte) (newEffect.dy <= 0 ? -4 : 4); else
                    newEffect.step = (byte) (newEffect.dx <= 0 ? -4 : 4);
                break;

            case 6:
                newEffect.hitWidth = 6;
                newEffect.hitHeight = 12;
                newEffect.frame = 0;
                newEffect.x = newEffect.originX = shooter.x;
                newEffect.y = newEffect.originY = shooter.y;
                if (randomBelow(2) == 0) {
                    // The target is clamped to stay at least hitWidth (or hitHeight, on the y branch)
                    // inside the bounds, e.g. hero.posX 2 with a -30 offset gives max(6, -28) = 6.
                    newEffect.aimX = Math.min(bounds[4] - newEffect.hitWidth, Math.max(newEffect.hitWidth, hero.posX + (randomBelow(2) != 0 ? -1 : 1) * (randomBelow(3) + 1) * 10));
                    newEffect.aimY = hero.posY;
                } else {
                    newEffect.aimY = Math.min(bounds[5] - newEffect.hitHeight, Math.max(newEffect.hitHeight, hero.posY + (randomBelow(2) != 0 ? -1 : 1) * (randomBelow(3) + 1) * 10));
                    newEffect.aimX = hero.posX;
                }
                newEffect.dx = newEffect.aimX - newEffect.x;
                newEffect.dy = newEffect.aimY - newEffect.y;
                newEffect.axis = (byte) (Math.abs(newEffect.dx) <= Math.abs(newEffect.dy) ? 0 : 1);
                if (newEffect.axis == 0) newEffect.step = (byte) (newEffect.dy <= 0 ? -4 : 4); else
                    newEffect.step = (byte) (newEffect.dx <= 0 ? -4 : 4);
                break;

            case 7:
                newEffect.mode = 0;
                newEffect.flags = (byte) randomBelow(2);
                newEffect.direction = 0;
                newEffect.hitWidth = 4;
                newEffect.hitHeight = 4;
                newEffect.frame = 0;
                newEffect.step = 8;
                newEffect.x = newEffect.originX = shooter.x;
                newEffect.y = newEffect.originY = shooter.y - shooter.halfHeight;
                newEffect.power = 1;
                break;

            case 8:
                newEffect.hitWidth = 4;
                newEffect.hitHeight = 4;
                // subType 1 to 8 run clockwise from up; on diagonals axis picks which axis step
                // moves along. Other values leave position and direction unset.
                switch (direction) {
                    case 1:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = 0;
                        newEffect.dy = -1;
                        newEffect.axis = 0;
                        newEffect.step = -6;
                        break;

                    case 2:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = 1;
                        newEffect.dy = -1;
                        newEffect.axis = 0;
                        newEffect.step = -6;
                        break;

                    case 3:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = 1;
                        newEffect.dy = 0;
                        newEffect.axis = 1;
                        newEffect.step = 6;
                        break;

                    case 4:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = 1;
                        newEffect.dy = 1;
                        newEffect.axis = 1;
                        newEffect.step = 6;
                        break;

                    case 5:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = 0;
                        newEffect.dy = 1;
                        newEffect.axis = 0;
                        newEffect.step = 6;
                        break;

                    case 6:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = -1;
                        newEffect.dy = 1;
                        newEffect.axis = 0;
                        newEffect.step = 6;
                        break;

                    case 7:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = -1;
                        newEffect.dy = 0;
                        newEffect.axis = 1;
                        newEffect.step = -6;
                        break;

                    case 8:
                        newEffect.x = newEffect.originX = shooter.x;
                        newEffect.y = newEffect.originY = shooter.y;
                        newEffect.dx = -1;
                        newEffect.dy = -1;
                        newEffect.axis = 0;
                        newEffect.step = -6;
                        break;
                }
                break;

            case 9:
                newEffect.life = 6;
                newEffect.x = shooter.x;
                newEffect.y = shooter.y;
                newEffect.power = 2;
                switch (newEffect.direction) {
                    case 0:
                        newEffect.aimX = newEffect.x;
                        newEffect.aimY = newEffect.y - bounds[5];
                        newEffect.hitWidth = 2;
                        newEffect.hitHeight = bounds[5];
                        newEffect.originX = newEffect.aimX;
                        newEffect.originY = newEffect.y - bounds[11];
                        break;

                    case 1:
                        newEffect.aimY = newEffect.y;
                        newEffect.aimX = newEffect.x + bounds[4];
                        newEffect.hitWidth = bounds[4];
                        newEffect.hitHeight = 2;
                        newEffect.originX = newEffect.aimX + bounds[8];
                        newEffect.originY = newEffect.y;
                        break;

                    case 2:
                        newEffect.aimX = newEffect.x;
                        newEffect.aimY = newEffect.y + bounds[5];
                        newEffect.hitWidth = 2;
                        newEffect.hitHeight = bounds[5];
                        newEffect.originX = newEffect.aimX;
                        newEffect.originY = newEffect.y + bounds[11];
                        break;

                    case 3:
                        newEffect.aimY = newEffect.y;
                        newEffect.aimX = newEffect.x - bounds[4];
                        newEffect.hitWidth = bounds[4];
                        newEffect.hitHeight = 2;
                        newEffect.originX = newEffect.aimX - bounds[8];
                        newEffect.originY = newEffect.y;
                        break;
                }
                break;

            case 10:
                newEffect.hitWidth = 20;
                newEffect.hitHeight = 4;
                newEffect.drawWidth = 22;
                newEffect.drawHeight = 5;
                newEffect.step = 4;
                newEffect.x = shooter.x;
                newEffect.y = shooter.y;
                newEffect.mode = 0;
                newEffect.power = 2;
                break;
        }
        if (linkEffect(newEffect)) {
            effectCount++;
            return true;
        } else {
            newEffect = null;
            return false;
        }
    }

    void resetAll() {
        for (previousObject = objectRoot, currentObject = previousObject.next; currentObject != null; currentObject = previousObject.next) {
            previousObject.next = currentObject.next;
        }

        objectCount = 0;
        for (previousActor = actorRoot, activeNode = previousActor.linked; activeNode != null; activeNode = previousActor.linked) {
            previousActor.linked = activeNode.linked;
        }

        actorCount = 0;
        for (previousEffect = effectRoot, currentEffect = previousEffect.linked; currentEffect != null; currentEffect = previousEffect.linked) {
            previousEffect.linked = currentEffect.linked;
        }

        // effectCount counts the Sprite list, the one spawnSprite increments.
        effectCount = 0;
    }

    // Images in /p.dat are stored without their first 8 and last 12 bytes, which are added back here.
    Image loadImage(int i) {
        try {
            reader = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            imageCount = reader.readInt();
            reader.skipBytes(i * 4);
            int offset = reader.readInt();
            reader.skipBytes((imageCount - i - 1) * 4);
            reader.skipBytes(offset);
            int length = reader.readInt();
            byte data[] = new byte[length + 20];
            System.arraycopy(pngSignature, 0, data, 0, 8);
            reader.readFully(data, 8, length);
            System.arraycopy(pngTrailer, 0, data, length + 8, 12);
            reader.close();
            reader = null;
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    void loadImages() {
        try {
            reader = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            imageCount = reader.readInt();
            // Skips the offset table and reads entries back to back, so this relies on them being
            // stored in index order. images must hold at least imageCount slots. On a failure the
            // loop stops silently and later slots keep whatever they held.
            reader.skipBytes(imageCount * 4);
            for (loopIndex = 0; loopIndex < imageCount; loopIndex++) {
                int length = reader.readInt();
                byte data[] = new byte[length + 20];
                System.arraycopy(pngSignature, 0, data, 0, 8);
                reader.readFully(data, 8, length);
                System.arraycopy(pngTrailer, 0, data, length + 8, 12);
                images[loopIndex] = Image.createImage(data, 0, data.length);
                advanceLoading();
            }

            reader.close();
            reader = null;
        } catch (Exception exception) {
        }
    }

    void advanceLoading() {
        loadPercent += randomBelow(3) + 1;
        repaint();
        serviceRepaints();
    }
}
