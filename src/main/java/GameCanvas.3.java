import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
	final byte flagByte;
	final byte modeByte;
	final byte levelByte;
	private final byte typeByte;
	private final byte kindByte;
	private final int baseOffset;
	private final int limitOffset;
	private int status;
	static final int UNIT_SIZE = 16;
	StringBuffer textBuffer;
	StringBuffer titleText;
	StringBuffer dialogText;
	StringBuffer weaponName;
	byte[] rawData;
	int loopIndex;
	int innerIndex;
	int tempIndex;
	int itemCount;
	int storedValue;
	long timestamp;
	Font font;
	int[] screenInfo;
	byte[] gameState;
	boolean[] options;
	boolean active;
	boolean dialogShown;
	RecordStore rms;
	byte[] recordData;
	DataInputStream input;
	public Enemy enemyHead;
	public Enemy newEnemy;
	int enemyCount;
	Hero hero;
	byte[][] maps;
	int[] stageValues;
	byte[][] tileData;
	int lastSpawnTime;
	int stageTime;
	boolean stageWon;
	boolean stageLost;
	int nextMap;
	int pendingCount;
	int currentTrack;
	int lastTrack;
	int loopsLeft;
	Player player;
	int[] textState;
	int[] textOffsets;
	char currentChar;
	char[] textChars;
	short[] textStarts;
	char[] lineChars;
	int textCount;
	int charCount;
	Random random;
	int[] textBox;
	boolean stageLoaded;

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

	private final void rmsWrite(int recordId, int value) {
		try {
			if (rms == null) {
				rms = RecordStore.openRecordStore("shenfa", true);
				while (rms.getNumRecords() == 0)
					rmsInit();
			}
			// Only the low 8 bits are kept: 300 is stored as 44.
			recordData[0] = (byte) value;
			rms.setRecord(recordId, recordData, 0, recordData.length);
		} catch (Exception e) {
			System.out.println("rmsWrite() Error " + e.getMessage());
		} finally {
			try {
				rms.closeRecordStore();
				rms = null;
				Thread.yield();
			} catch (Exception e) {
				System.out.println("rms close Error " + e.getMessage());
			}
		}
	}

	/**
	 * Opens the store fresh on every call and closes it in finally. Any failure yields 1, the same
	 * value rmsInit stores by default.
	 */
	private final int rmsRead(int recordId) {
		try {
			rms = RecordStore.openRecordStore("shenfa", true);
			tempIndex = rms.getNumRecords();
			while (rms.getNumRecords() == 0)
				rmsInit();
			recordData = rms.getRecord(recordId);
			// Only the first byte is read and it is signed, so the range is -128 to 127.
			storedValue = recordData[0];
		} catch (Exception e) {
			System.out.println("rmsread() Error " + e.getMessage());
			storedValue = 1;
		} finally {
			try {
				rms.closeRecordStore();
				rms = null;
				Thread.yield();
			} catch (Exception e) {
				System.out.println("rms close Error " + e.getMessage());
			}
		}
		return storedValue;
	}

	private final void rmsInit() {
		try {
			loopIndex = 0;
			while (loopIndex < 8) {
				recordData[loopIndex] = 0;
				loopIndex++;
			}
			// The default record starts with 1 and is the first one added, so it gets id 1.
			recordData[0] = 1;
			rms.addRecord(recordData, 0, recordData.length);
		} catch (Exception e) {
			System.out.println("rmsInit() addRecord error! " + e.getMessage());
		}

	}

	public void playMusic(int track, int loops) {
		try {
			if ((player == null) || (currentTrack != track)) {
				if (player != null) {
					player.stop();
					player.close();
					player = null;
					// A short pause after closing the old player, before the next one is created.
					Thread.sleep(20L);
				}
				player = Manager.createPlayer(
						getClass().getResourceAsStream(
								"/" + track + ".mid"),
						"audio/midi");
				player.addPlayerListener(this);
			}
			// The first play counts as one loop: loops = 3 gives loopsLeft = 2, so the track plays
			// three times. A negative count loops forever, and 0 keeps the previous count.
			if (loops < 0)
				loopsLeft = -1;
			else if (loops > 0)
				loopsLeft = (loops - 1);
			currentTrack = track;
			lastTrack = track;
			if ((options[4]) && (loopsLeft != 0)) {
				// 400 is Player.STARTED; this skips a start call on a player that is already
				// playing.
				if (player.getState() != 400)
					player.start();
			} else
				stopMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playerUpdate(Player source, String event,
			Object eventData) {
		try {
			// Each end of media restarts the track while loops remain and decrements the count; a
			// negative count never runs out.
			if (event == "endOfMedia")
				if (loopsLeft > 0) {
					source.start();
					loopsLeft -= 1;
				} else if (loopsLeft < 0) {
					source.start();
				}
		} catch (Exception e) {
		}
	}

	private void stopMusic() {
		if (player != null)
			try {
				player.stop();
			} catch (Exception e) {
			}
	}

	private void restartMusic() {
		playMusic(lastTrack, loopsLeft);
	}

	public void onCommand(Command command, Displayable displayable) {
	}

	/**
	 * Side 1 places the label at the bottom left and side 2 at the bottom right; any other value
	 * draws nothing. The box is label length + 1 cells wide, and the text starts half a cell in.
	 */
	private void drawLabel(Graphics g, int side,
			String label, boolean focused) {
		int j = label.length() + 1;
		switch (side) {
		case 1:
			drawBox(g, 0, screenInfo[19] - screenInfo[7] - 4, screenInfo[6] * j,
					screenInfo[7] + 4, focused);
			g.setColor(0);
			drawOutlinedText(g, label, screenInfo[6] / 2,
					screenInfo[19] - screenInfo[7] - 2, 0, 16711680, 16776960);
			break;
		case 2:
			drawBox(g, screenInfo[4] - screenInfo[6] * j, screenInfo[19] - screenInfo[7] - 4,
					screenInfo[6] * j, screenInfo[7] + 4, focused);
			g.setColor(0);
			drawOutlinedText(g, label, screenInfo[4] - screenInfo[6] * j
					+ screenInfo[6] / 2, screenInfo[19] - screenInfo[7] - 2, 0, 16711680, 16776960);
			break;
		}
	}

	private void drawBox(Graphics g, int x, int y, int width, int height,
			boolean focused) {
		// The two states swap their edge colors.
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

	private void drawOutlinedText(Graphics g, String text, int x, int y,
			int align, int color, int outlineColor) {
		// The eight offset copies are drawn first so the text drawn last sits on top of the
		// outline.
		g.setColor(outlineColor);
		g.setFont(font);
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

	private void drawOutlinedChars(Graphics g, char[] data, int x, int y,
			int align, int color, int outlineColor) {
		g.setFont(font);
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
		if (outlineColor != -1) {
			g.setColor(outlineColor);

			g.fillRoundRect(x, y, width, height, 10, 10);
		}
		g.setColor(textColor);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setFont(font);
		textState[2] = 0;
		// The leftover width is split evenly: width 100 with 12-px cells leaves 4, so the margin
		// is 2.
		textState[3] = ((width % screenInfo[6]) / 2);
		textState[4] = ((height % screenInfo[7]) / 2);
		textState[5] = (x + textState[3]);
		textState[6] = (y + textState[4]);
		loopIndex = textState[1];
		while (loopIndex < buffer.length()) {
			currentChar = buffer.charAt(loopIndex);
			textState[8] = font.charWidth(currentChar);
			if ((textState[5] <= x + width - textState[8]) && (currentChar != '^')) {
				if (currentChar != '_') {
					// Punctuation that lands at the start of a line is not drawn but is still
					// counted as consumed.
					if ((textState[5] != x + textState[3])
							|| ((currentChar != ',') && (currentChar != '。')
									&& (currentChar != '!') && (currentChar != '！') && (currentChar != '，'))) {
						g.drawChar(currentChar, textState[5], textState[6], 20);
						textState[5] += textState[8];
					}
				} else {
					textState[5] += screenInfo[6];
				}
				textState[2] += 1;
			} else if ((currentChar != ',') && (currentChar != '，')
					&& (currentChar != '!') && (currentChar != '！')
					&& (currentChar != '.') && (currentChar != '。')
					&& (currentChar != ')')) {
				if ((currentChar == '^')
						&& (textState[5] == x + textState[3])) {
					textState[2] += 1;
				} else {
					// Stops when another line would cross the bottom edge; the rest of the buffer
					// is left for a later page.
					if (textState[6] + screenInfo[7] * 2 > y + height) {
						break;
					}
					textState[5] = (x + textState[3]);
					textState[6] += screenInfo[7];
					if ((currentChar != '^') && (currentChar != '_')) {
						g.drawChar(currentChar, textState[5], textState[6], 20);
						textState[5] += textState[8];
						textState[2] += 1;
					} else {
						textState[2] += 1;
					}
				}
			} else {
				g.drawChar(currentChar, textState[5], textState[6], 20);
				textState[5] += textState[8];
				textState[2] += 1;
			}
			loopIndex += 1;
		}
		// Stores how many chars were consumed so the caller can resume from there.
		textOffsets[textState[7]] = textState[2];
	}

	private void loadText() {
		try {
			input = new DataInputStream(getClass()
					.getResourceAsStream("/t.dat"));
			titleText.append(input.readUTF());
			textCount = input.readInt();
			charCount = input.readInt();
			// One extra entry holds the end offset of the last line, so line i spans textStarts[i]
			// to textStarts[i + 1]. Offsets are shorts, so the total must stay within 32767 chars.
			textStarts = new short[textCount + 1];
			textChars = new char[charCount];

			for (loopIndex = 0; loopIndex < textCount; loopIndex += 1) {
				lineChars = input.readUTF().toCharArray();
				System.arraycopy(lineChars, 0, textChars, textStarts[loopIndex], lineChars.length);

				textStarts[loopIndex + 1] = (short) (textStarts[loopIndex] + lineChars.length);
			}
			input.close();
			input = null;
		} catch (Exception e) {
		}
	}

	private StringBuffer getText(int index) {
		// Returns the shared textBuffer, so the next call overwrites it; copy the result if it
		// must persist.
		textBuffer.delete(0, textBuffer.length());
		for (int k = textStarts[index]; k < textStarts[(index + 1)]; k++) {
			textBuffer.append(textChars[k]);
		}
		return textBuffer;
	}

	private void setText(StringBuffer target, String text) {
		target.delete(0, target.length());
		target.append(text);
	}

	private int randomBelow(int max) {
		// Shifting left then unsigned right clears the sign bit, so the result is in [0, max); max
		// must be positive. Example: nextInt() = -5 gives 2147483643, and % 5 gives 3.
		return (random.nextInt() << 1 >>> 1) % max;
	}

	private void showDialog(int index, int textId) {
		// Copied because the buffer from getText is reused.
		setText(dialogText, getText(textId).toString());
		textState[1] = 0;
		textState[0] = 1;
		dialogShown = true;
	}

	private void clearTextBox(StringBuffer resultText) {
		textBox[0] = 0;
		resultText.delete(0, resultText.length());
		textBox[3] = (textBox[2] = textBox[4] = textBox[5] = 0);
	}

	private void drawTextBox(Graphics g, StringBuffer text) {
		g.setColor(13619119);

		// The box grows 8 px per frame until it reaches full height: with a height of 40 it is
		// open after 5 frames.
		textBox[8] = Math.min(textBox[7], textBox[8] + 8);
		g.fillRect(textBox[4] - textBox[6] / 2, textBox[5] - textBox[7] / 2,
				textBox[6], textBox[8]);
		g.setFont(font);
		g.setColor(0);
		g.drawRect(textBox[4] - textBox[6] / 2, textBox[5] - textBox[7] / 2,
				textBox[6], textBox[8]);

		// Text is drawn only once the box is fully open, textBox[1] chars per row.
		if (textBox[8] == textBox[7]) {
			for (tempIndex = 0; tempIndex < text.length(); tempIndex += 1) {
				g.drawChar(text.charAt(tempIndex),
						textBox[9] + tempIndex % textBox[1] * screenInfo[6],
						textBox[10] + tempIndex / textBox[1] * screenInfo[7], 0);
			}
		}
	}

	void loadStage(byte number) {
		try {
			// The flag is set, and setupWeapon runs and the win/lose flags are cleared, even if
			// reading the file fails.
			stageLoaded = true;
			resetAll();
			stageTime = 0;
			lastSpawnTime = 0;

			input = new DataInputStream(getClass()
					.getResourceAsStream("/stage" + number + ".dat"));

			// File layout: an int count followed by that many ints, then an int map count followed
			// by that many maps of 121 bytes each.
			itemCount = input.readInt();
			stageValues = new int[itemCount];
			for (loopIndex = 0; loopIndex < itemCount; loopIndex += 1) {
				stageValues[loopIndex] = input.readInt();
			}

			itemCount = input.readInt();
			maps = new byte[itemCount][121];
			for (loopIndex = 0; loopIndex < itemCount; loopIndex += 1) {
				for (innerIndex = 0; innerIndex < 121; innerIndex += 1)
					maps[loopIndex][innerIndex] = input.readByte();
			}
			input.close();
			input = null;
			loadMap(0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setupWeapon();
		stageWon = false;
		stageLost = false;
	}

	void setupWeapon() {
		hero.resetDelay = 100;
		hero.weaponType = 1;

		weaponName.delete(0, weaponName.length());
		weaponName
				.append(hero.weaponType == 1 ? "普通子弹"
						: hero.weaponType == 2 ? "火焰喷射"
								: "跟踪弹");

		hero.reloading = true;
		hero.reloadTimer = 10;

		// gameState[8] selects the hero's starting state, position and facing.
		switch (gameState[8]) {
		case 0:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 1:
			hero.setState(1);
			hero.posX = 25;
			hero.posY = (screenInfo[5] - 25);
			hero.direction = (hero.extra5 = 0);
			break;
		case 2:
			hero.setState(2);
			hero.posX = (screenInfo[4] / 2);
			hero.posY = (screenInfo[5] + hero.bodyHeight);
			hero.descending = false;
			break;
		case 3:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 4:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 5:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
			break;
		case 6:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (32 + hero.bodyHeight);
			hero.direction = (hero.extra5 = 2);
			break;
		case 7:
			hero.setState(1);
			hero.posX = hero.bodyWidth;
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 1);
			break;
		case 8:
			hero.setState(1);
			hero.posX = screenInfo[8];
			hero.posY = (screenInfo[5] - hero.bodyHeight);
			hero.direction = (hero.extra5 = 0);
		}
	}

	void updateTrigger() {
		switch (gameState[8]) {
		case 2:
			// Spawns at most one drop per stageTime value while 1 < stageTime < 20, at x = 20, 40,
			// 60, 80 or 100 and starting 100 px above.
			if ((stageTime > 1) && (stageTime > lastSpawnTime) && (stageTime < 20)) {
				spawnBullet(7, randomBelow(5) * 20 + 20, -100);
				lastSpawnTime = stageTime;
			}
			// When pendingCount reaches 0, the next map is nextMap before time 20, map 3 at
			// exactly 20, and map 4 after that.
			if (pendingCount == 0) {
				if (stageTime < 20) {
					loadMap(nextMap, false);
					break;
				}
				if (stageTime == 20) {
					loadMap(3, false);
					break;
				}
				loadMap(4, false);
			}
			break;
		case 8:
			if (enemyCount == 0)
				showDialog(1, 24);
			break;
		}
	}

	void clearFrame() {
	}

	void spawnBullet(int type, int x, int y) {
		newEnemy = new Enemy(type);
		// A type with no case keeps the Enemy defaults, but it is still linked and counted.
		switch (type) {
		case 2:
			newEnemy.tick = (newEnemy.xOffset = 16);
			newEnemy.mirror = (newEnemy.gravity = 8);
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = (newEnemy.owner = 12);
			newEnemy.variant = 2;
			newEnemy.alpha = 26;
			newEnemy.priority = 10;
			newEnemy.health = 30;
			newEnemy.gauge = 50;
			break;
		case 3:
			newEnemy.tick = 20;
			newEnemy.xOffset = 12;
			newEnemy.mirror = 10;
			newEnemy.gravity = 6;
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = 18;
			newEnemy.owner = 10;
			newEnemy.variant = 3;
			newEnemy.alpha = 27;
			newEnemy.priority = 100;
			newEnemy.health = 20;
			newEnemy.gauge = 35;
			if (gameState[8] == 8)
				newEnemy.state = 20;
			break;
		case 4:
		case 5:
			newEnemy.tick = (newEnemy.xOffset = 18);
			newEnemy.mirror = (newEnemy.gravity = 9);
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = (newEnemy.owner = 16);
			newEnemy.variant = (byte) (type == 4 ? 1 : 3);
			newEnemy.alpha = 28;
			newEnemy.maxHealth = 100;
			newEnemy.priority = 5;
			newEnemy.health = 20;
			newEnemy.gauge = 100;
			break;
		case 6:
		case 7:
			newEnemy.tick = 27;
			newEnemy.xOffset = 31;
			newEnemy.mirror = 13;
			newEnemy.gravity = 15;
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = 24;
			newEnemy.owner = 28;
			newEnemy.cooldown = 2;
			newEnemy.variant = 5;
			newEnemy.alpha = 29;
			break;
		case 8:
			newEnemy.tick = 54;
			newEnemy.xOffset = 40;
			newEnemy.mirror = 27;
			newEnemy.gravity = 20;
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = 50;
			newEnemy.owner = 36;
			newEnemy.variant = 1;
			newEnemy.alpha = 31;
			newEnemy.score = 11;
			newEnemy.scoreBonus = 1;
			newEnemy.cooldown = (newEnemy.flag = 2);
			newEnemy.maxHealth = 120;
			newEnemy.priority = 2;
			newEnemy.health = 4;
			newEnemy.gauge = 10;
			break;
		case 9:
			newEnemy.tick = (newEnemy.xOffset = 29);
			newEnemy.mirror = (newEnemy.gravity = 14);
			newEnemy.radius = x;
			newEnemy.pivotX = y;
			newEnemy.anchor = (newEnemy.owner = 27);
			newEnemy.variant = 2;
			newEnemy.alpha = 30;
			newEnemy.cooldown = (newEnemy.flag = 3);
			newEnemy.maxHealth = 150;
			newEnemy.priority = 2;
			newEnemy.health = 3;
			newEnemy.gauge = 8;
		}
		// linkBullet always returns true, so enemyCount tracks every spawn.
		if (linkBullet(newEnemy)) {
			enemyCount += 1;
		} else
			newEnemy = null;
	}

	// inserts the new enemy right after the list head
	boolean linkBullet(Enemy value) {
		// enemyHead must be a non-null sentinel; new entries come out in reverse order of
		// creation.
		value.linked = enemyHead.linked;
		enemyHead.linked = value;
		return true;
	}
}
