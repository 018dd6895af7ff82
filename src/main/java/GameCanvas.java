import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
   final byte stateLoad = 2;
   final byte flagA = 3;
   final byte stateGame = 4;
   final byte stateOver = 6;
   final byte stateHelp = 7;
   final byte colCount = 8;
   final byte statePause = 9;
   final byte stateScore = 10;
   final byte stateRecord = 11;
   final byte stateNext = 12;
   final byte levelIndex = 13;
   final byte cellSize = 14;
   final byte stateExit = 15;
   private final byte hudRows = 20;
   private final byte stateHidden = 50;
   private final byte stage = 100;
   private final byte screenLast = 22;
   private final byte stateSetup = 21;
   private final byte stateIntro = 20;
   private final byte stateBoot = 1;
   private final byte stateDone = 6;
   private final byte stateTitle = 2;
   private final byte keyRepeatLimit = 5;
   /**
    * These equal the masks produced for mapped codes 22, 21 and 20.
    */
   private final int flagLow = 65536;
   private final int flagMid = 131072;
   private final int flagHigh = 262144;
   // Key masks combining a digit key bit with soft-key bits
   static final int UP = 4100;
   /**
    * Worked values: UP = 4096|4 (mapped code 1 plus digit '2'), DOWN = 16384|256 (code 6 plus
    * '8'), RIGHT = 8192|64 (code 5 plus '6'), LEFT = 32768|16 (code 2 plus '4').
    */
   static final int DOWN = 16640;
   static final int RIGHT = 8256;
   static final int LEFT = 32784;
   /**
    * SELECT is 262144|32 (code 20 plus '5'); SELECT_ALL adds 65536 from code 22.
    */
   static final int SELECT_ALL = 327712;
   static final int SELECT = 262176;
   static final int STAR = 1024;
   private final byte mode = 1;
   private final byte lastKind = 5;
   private final byte boardLimit = 20;
   private int phase = 100;
   private int frameTimer = 176;
   static final int TILE_SIZE = 16;
   static final int retryLimit = 16;
   static final int MAX_WIDTH = 176;
   static final int MAX_HEIGHT = 176;
   static final int MAP_ROWS = 11;
   static final int MAP_COLS = 11;
   static final int MAX_ACTORS = 20;
   StringBuffer textBuffer = new StringBuffer();
   StringBuffer logBuffer = new StringBuffer();
   StringBuffer dialogText = new StringBuffer();
   StringBuffer bulletLabel = new StringBuffer();
   int blinkTimer = 10;
   int scrollY;
   int selectedRow;
   int lastKey;
   int barColor;
   byte[] animFrames = new byte[]{0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 3, 5, 6, 7};
   byte[] animFrames2 = new byte[]{8, 10, 12, 13, 14, 15};
   byte[][] frameTable = new byte[][]{{0, 10, 0}, {0, 20, 1, 2}, {0, 30, 0, 2, 4}, {0, 30, 1, 3, 4}, {0, 36, 0, 2, 4, 5},
         {0, 36, 2, 4, 5}, {16, 40, 3, 4}, {30, 40, 4}};
   byte[][] pathTable = new byte[][]{{0, 16, 5}, {0, 32, 4, 3}, {0, 32, 4, 3, 2}, {0, 32, 3, 2, 1}, {6, 32, 2, 1}, {12, 32, 1, 0},
         {16, 32, 0}};
   /**
    * Index order is up, right, down, left; screen y grows downward, so up is dy -1.
    */
   int[] dirDx = new int[]{0, 1, 0, -1};
   int[] dirDy = new int[]{-1, 0, 1, 0};
   int frameIndex;
   int ammo;
   int coins;
   int lives;
   int stageCount;
   int bestScore;
   int keyMask;
   int pressCount;
   long startTime;
   long lastTick;
   long elapsedMs;
   long lastTime;
   Font smallFont;
   Font largeFont;
   int[] bounds = new int[20];
   byte[] flags2 = new byte[10];
   boolean[] flags = new boolean[10];
   char[] hintText = new char[]{'\u8bf7', '\u6309', '\u5de6', '\u8f6f', '\u952e', '\u7ee7', '\u7eed'};
   boolean running;
   boolean dialogOpen;
   RecordStore recordStore;
   byte[] recordBuffer = new byte[10];
   DataInputStream reader;
   DataOutputStream writer;
   ByteArrayOutputStream outBuffer;
   ByteArrayInputStream dataStream;
   public Sprite effects;
   public Sprite currentEffect;
   public Sprite helpMenu;
   public Sprite pauseMenu;
   public SpriteState actorRoot;
   public SpriteState activeNode;
   public SpriteState actorHead;
   public SpriteState itemSprite;
   public Projectile effectRoot;
   public Projectile currentSprite;
   public Projectile effectHead;
   public Projectile currentShot;
   int actorCount;
   int actorCount2;
   int effectCount;
   int minDistSq;
   int turnCount;
   PlayerController hero;
   byte[][] bigTiles;
   byte[][] tileGrid = new byte[33][33];
   int[] packedCodes;
   byte[][] doorGrid = new byte[3][3];
   int bulletKind;
   int score;
   boolean isWon;
   boolean isLoaded;
   boolean isDirty;
   boolean isFlashing;
   boolean isSelected;
   boolean[] keyDown = new boolean[4];
   int widthCache;
   int heightCache;
   int comboCount;
   int shakeTimer;
   int slot1Value;
   int slot3Value;
   int spawnLimit;
   byte[][] tileData;
   byte mainFrame;
   byte subFrame;
   int[] frameIndex2;
   int viewWidth;
   int viewHeight;
   int cursorX;
   int cursorY;
   int targetX;
   int targetY;
   int moveCount;
   int maxMoves;
   int nextX;
   int nextY;
   int animStep;
   int animDelay;
   int frameCount;
   Image[] images = new Image[33];
   int animTime;
   int hoverIndex = -1;
   int pressedIndex = -1;
   int loopCount = 0;
   Player player;
   int[] scoreTable = new int[15];
   int[] lineWidths = new int[20];
   char currentChar;
   char[] charTable;
   short[] charOffsets;
   char[] glyphChars;
   int glyphCount;
   int counter;
   Random random;
   long seed;
   StringBuffer byteBuffer = new StringBuffer();
   int[] levelScores = new int[11];
   Image backImage;
   boolean isReady = true;
   int boardWidth;
   int boardHeight;
   int cachedMinY;
   int cachedMaxY;
   int bufferWidth;
   int bufferHeight;
   // PNG file signature
   byte[] headerBytes = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   // PNG IEND chunk
   byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   public GameCanvas() {
      this.setFullScreenMode(true);
      this.initialize();
      this.setScreen(14);
      this.setFullScreenMode(true);
   }

   protected void hideNotify() {
      // The already-hidden and intro screens are not redirected, so repeated hide notices never
      // switch screens again.
      if(this.flags2[0] != this.stateHidden && this.flags2[0] != this.stateIntro) {
         this.hoverIndex = -1;
         this.stopMusic();
         this.setScreen(this.stateHidden);
      }
   }

   protected void showNotify() {
      ;
   }

   protected void keyPressed(int keyCode) {
      int converted = Game.minisoyoKeyConvert(keyCode);
      if(this.flags2[this.colCount] == 0 && this.flags2[0] == this.stateOver) {
         this.bounds[0] |= this.mapKeyToMask(converted);
         // In the over state with flags2[8] at zero, only the 131072 bit is kept, so every other
         // key pressed there is dropped.
         this.bounds[0] &= 131072;
      } else {
         this.bounds[0] |= this.mapKeyToMask(converted);
      }

   }

   protected void keyReleased(int keyCode) {
      Game.minisoyoKeyConvert(keyCode);
      // Under that same condition a release leaves the mask set, so the 131072 bit persists after
      // the key is let go; in all other states any release clears every held bit at once.
      if(this.flags2[this.colCount] != 0 || this.flags2[0] != this.stateOver) {
         this.bounds[0] = 0;
      }

   }

   // Maps a converted key code to its bit in the key mask
   private int mapKeyToMask(int key) {
      // Negative codes also land here, and Math.abs folds them onto the same bits as their
      // positive values, e.g. -5 and 5 both give 8192.
      if(key < 35) {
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
            this.keyMask = 262144;
            break;
         case 21:
            this.keyMask = 131072;
            break;
         case 22:
            this.keyMask = 65536;
         }
      } else if(key < 48) {
         switch(key) {
         case 9:
            this.keyMask = 131072;
            break;
         case 35:
            this.keyMask = 2048;
            break;
         case 42:
            this.keyMask = 1024;
         }
      } else if(key <= 57) {
         // Digit keys take the low bits: '0' (48) gives 1 and '9' (57) gives 512.
         this.keyMask = 1 << key - 48;
      }

      // A code matching no case returns whatever keyMask held from the previous call.
      return this.keyMask;
   }

   public void repaintNow() {
      // serviceRepaints blocks until the pending paint has run, so Game.repainting stays true for
      // that whole paint call.
      Game.repainting = true;
      this.repaint();
      this.serviceRepaints();
      Game.repainting = false;
   }
}
