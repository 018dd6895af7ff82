import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runs the whole game as a screen state machine driven from paint. flags2[0] picks the screen and
 * flags2[8] is the current level, with 0 as the self-playing demo. bounds[0] collects key bits,
 * which each screen clears once it has acted on them.
 */
public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
    final byte levelIndex;
    final byte sceneKind;
    final byte tileKind;
    private final byte stage;
    private final byte keyRepeatLimit;
    private final int flagLow;
    private final int flagMid;
    private final byte lastKind;
    private int phase;
    static final int retryLimit = 16;
    StringBuffer logBuffer;
    StringBuffer dialogText;
    StringBuffer bulletLabel;
    int scrollY;
    int barColor;
    byte[] animFrames;
    byte[] animFrames2;
    int frameIndex;
    int ammo;
    long elapsedMs;
    long lastTime;
    Font smallFont;
    Font largeFont;
    int[] bounds;
    byte[] flags2;
    boolean[] flags;
    char[] hintText;
    boolean running;
    boolean dialogOpen;
    ByteArrayInputStream dataStream;
    public Sprite effects;
    public SpriteState actorRoot;
    public SpriteState activeNode;
    public Projectile effectRoot;
    int actorCount;
    int actorCount2;
    int effectCount;
    PlayerController hero;
    byte[][] levelData;
    int stepCount;
    boolean bossAlive;
    boolean isDirty;
    int viewWidth;
    int viewHeight;
    int cursorX;
    int cursorY;
    Image[] images;
    int animTime;
    Player player;
    int[] hudState;
    int[] lineWidths;
    Random random;
    long seed;
    StringBuffer byteBuffer;
    int[] levelScores;
    Image backImage;
    int bufferWidth;
    int bufferHeight;

    /**
     * Every path out of this method clears Game.repainting; case 4 returns early, so it repeats
     * the clear itself.
     */
    protected void paint(Graphics gg) {
        Graphics graphics = gg;
        // flags2[0] holds the current screen, bounds[0] the pending key mask
        switch (flags2[0]) {
            case 4: {
                // Stage loading is spread over three paint calls via flags2[1]: 0 advances, 1
                // loads level flags2[8], 2 enters gameplay. setScreen resets flags2[1] to 0, so
                // each entry to screen 4 starts over.
                switch (flags2[1]) {
                    case 1: {
                        loadStage(flags2[8]);
                        flags2[1]++;
                        Game.repainting = false;
                        return;
                    }
                    case 2: {
                        setScreen(6);
                        Game.repainting = false;
                        return;
                    }
                    case 0: {
                        flags2[1]++;
                        Game.repainting = false;
                        return;
                    }
                }
                Game.repainting = false;
                return;
            }
            case 100: {
                Game.exit();
                break;
            }
            case 3: {
                // bounds[19] (204) is the full canvas height, taller than the 176-pixel play area,
                // so full-screen fills use it rather than bounds[5].
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                frameIndex = 0;
                // Draws bounds[11] three-pixel bands whose blue rises by 5 per band and saturates
                // at 255 from band 51 on; 88 bands cover 264 rows, past the bottom edge.
                while (frameIndex < this.bounds[11]) {
                    graphics.setColor(frameIndex, frameIndex, Math.min(0xFF, frameIndex * 5));
                    graphics.drawLine(0, frameIndex * 3, this.bounds[4], frameIndex * 3);
                    graphics.drawLine(0, frameIndex * 3 + 1, this.bounds[4], frameIndex * 3 + 1);
                    graphics.drawLine(0, frameIndex * 3 + 2, this.bounds[4], frameIndex * 3 + 2);
                    frameIndex++;
                }
                graphics.drawImage(images[32], bounds[8], 20, 17);
                frameIndex = 0;
                // Five spawn attempts per frame, with the count checked before each one.
                while (frameIndex < 5) {
                    if (actorCount < 20) {
                        spawnActor(randomBelow(3) > 0 ? 55 : 56, randomBelow(this.bounds[4]), randomBelow(this.bounds[13]), -1);
                    }
                    frameIndex++;
                }
                drawOutlinedText(graphics, getText(flags2[5]).toString(), this.bounds[8], this.bounds[19] - 25, 17, 0xFFFFFF, 0x606060);
                if ((this.bounds[0] & 0x8010) != 0) {
                    // Adding 5 modulo 6 steps back one item without going negative: item 0 wraps
                    // to 5.
                    flags2[5] = (byte) ((flags2[5] + 5) % 6);
                    spawnActor(20, this.bounds[8] - this.bounds[6], this.bounds[19] - 20, 3);
                    spawnActor(20, this.bounds[8] + this.bounds[6], this.bounds[19] - 20, 1);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x2040) != 0) {
                    flags2[5] = (byte) ((flags2[5] + 1) % 6);
                    spawnActor(20, this.bounds[8] - this.bounds[6], this.bounds[19] - 20, 3);
                    spawnActor(20, this.bounds[8] + this.bounds[6], this.bounds[19] - 20, 1);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x10000) != 0) {
                    resetAll();
                    switch (flags2[5]) {
                        case 0: {
                            flags2[8] = 1;
                            setScreen(4);
                            break;
                        }
                        case 1: {
                            flags2[8] = (byte) readSaveSlotOrDefault();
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
                updateActors2();
                drawEffects(graphics);
                break;
            }
            case 6: {
                // Select only opens screen 50 in a real level; in the demo it is ignored here.
                if ((this.bounds[0] & 0x10000) != 0 && flags2[8] != 0) {
                    this.bounds[1] = 0;
                    this.bounds[0] = 0;
                    setScreen(50);
                    break;
                }
                // Back from the demo goes straight to the menu; from a real level it opens the
                // pause menu, which records this screen in flags2[7].
                if ((this.bounds[0] & 0x20000) != 0) {
                    if (flags2[8] == 0) {
                        resetAll();
                        setScreen(3);
                    } else {
                        setScreen(20);
                    }
                    this.bounds[1] = 0;
                    this.bounds[0] = 0;
                    break;
                }
                // Gameplay only advances while no timed message, no dialog and no cleared level is
                // pending.
                if (levelScores[0] == 0 && hudState[0] == 0 && !isDirty) {
                    if (flags2[8] == 0) {
                        // demo level: the hero is steered automatically
                        if (bossAlive) {
                            setScreen(4);
                            break;
                        }
                        if (hero.state == 5) {
                            setScreen(4);
                            break;
                        }
                        // shootDelay is counted down before the fire check and set to 3 after a
                        // shot, so the demo fires at most every third frame.
                        hero.shootDelay = Math.max(0, hero.shootDelay - 1);
                        if (actorCount2 == 0) {
                            // With no actors left, the hero is kept within minX of the horizontal
                            // center. The values written are the key masks the menus test: 32784
                            // is 0x8010, 8256 is 0x2040, 4100 is 0x1004, 16640 is 0x4100.
                            if (hero.posX > this.bounds[8] + hero.minX) {
                                this.bounds[0] = 32784;
                            } else if (hero.posX < this.bounds[8] - hero.minX) {
                                this.bounds[0] = 8256;
                            } else {
                                this.bounds[0] = 4100;
                            }
                        } else {
                            // The first actor's radius and pivotX fields act as its x and y here.
                            // The axis with the larger gap picks the direction: 1 or 3 for x, 0 or
                            // 2 for y.
                            if (Math.abs(hero.posX - actorRoot.linked.radius) > Math.abs(hero.posY - actorRoot.linked.pivotX)) {
                                hero.direction = hero.extra5 = (byte) (hero.posX - actorRoot.linked.radius > 0 ? 3 : 1);
                            } else {
                                hero.direction = hero.extra5 = (byte) (hero.posY - actorRoot.linked.pivotX > 0 ? 0 : 2);
                            }
                            // Squared distance, avoiding a square root. A gap of 40 by 20 gives
                            // 1600 + 400 = 2000, which is not over the limit, so the hero stops
                            // chasing and only lines up within minX on x.
                            if ((hero.posX - actorRoot.linked.radius) * (hero.posX - actorRoot.linked.radius) + (hero.posY - actorRoot.linked.pivotX) * (hero.posY - actorRoot.linked.pivotX) > 2000) {
                                switch (hero.direction) {
                                    case 0: {
                                        this.bounds[0] = 4100;
                                        break;
                                    }
                                    case 1: {
                                        this.bounds[0] = 8256;
                                        break;
                                    }
                                    case 2: {
                                        this.bounds[0] = 16640;
                                        break;
                                    }
                                    case 3: {
                                        this.bounds[0] = 32784;
                                        break;
                                    }
                                }
                            } else if (Math.abs(hero.posX - actorRoot.linked.radius) > hero.minX) {
                                if (hero.posX > actorRoot.linked.radius) {
                                    this.bounds[0] = 32784;
                                } else {
                                    this.bounds[0] = 8256;
                                }
                            } else {
                                this.bounds[0] = 0;
                            }
                            // The target's posX selects which weapons the demo may use; any other
                            // value keeps the current weapon.
                            switch (actorRoot.linked.posX) {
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
                            // Rebuilt every frame so the label always matches weaponType.
                            this.bulletLabel.delete(0, this.bulletLabel.length());
                            this.bulletLabel.append(hero.weaponType == 1 ? "\u666e\u901a\u5b50\u5f39" : (hero.weaponType == 2 ? "\u706b\u7130\u55b7\u5c04" : "\u8ddf\u8e2a\u5f39"));
                            // Fires only while the target lies inside the box built from the
                            // screen center and the screen size less 32.
                            if (hero.shootDelay == 0 && isPointInBox(actorRoot.linked.radius, actorRoot.linked.pivotX, this.bounds[8], this.bounds[11], this.bounds[4] - 32, this.bounds[5] - 32)) {
                                switch (hero.weaponType) {
                                    case 1: {
                                        // fired1, fired2 and fired3 each block their own weapon
                                        // while set.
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
                        // State 5 in a real level leads to screen 12 instead of a reload.
                        if (hero.state == 5) {
                            setScreen(12);
                            break;
                        }
                        if (bossAlive) {
                            // the level is cleared once no blocking actor is left on screen
                            activeNode = actorRoot.linked;
                            isDirty = true;
                            while (activeNode != null) {
                                // Actors with posX 8 or 9 keep the level open wherever they are.
                                if (activeNode.posX == 8 || activeNode.posX == 9) {
                                    isDirty = false;
                                    break;
                                }
                                if (isOverlapping(activeNode.radius, activeNode.pivotX, activeNode.tick, activeNode.xOffset, this.bounds[8], this.bounds[11], this.bounds[4] - 10, this.bounds[5] - 10)) {
                                    isDirty = false;
                                    break;
                                }
                                activeNode = activeNode.linked;
                            }
                        }
                    }
                    // All updates run before drawing, and the map is drawn before the sprites so
                    // they land on top of it.
                    updateTrigger();
                    updateSprites();
                    updateActors();
                    hero.update();
                    updateActors2();
                    paintMap(graphics);
                    paintAll(graphics);
                }
                // Timed message box: levelScores[3] is the whole seconds since seed. The box
                // closes once that passes levelScores[2] or key bit 0x20 is seen.
                if (levelScores[0] == 1) {
                    // running asks for one full redraw; after it only the box is drawn over the
                    // last frame.
                    if (this.running) {
                        paintMap(graphics);
                        paintAll(graphics);
                        this.running = false;
                    }
                    this.levelScores[3] = (int)((System.currentTimeMillis() - this.seed) / 1000L);
                    if ((this.bounds[0] & 0x20) != 0) {
                        clearTextBox(this.byteBuffer);
                        this.bounds[0] = 0;
                    } else {
                        if (this.levelScores[3] > this.levelScores[2]) {
                            clearTextBox(this.byteBuffer);
                            break;
                        }
                        drawTextBox(graphics, this.byteBuffer);
                    }
                    break;
                }
                if (hudState[0] == 1) {
                    if (this.running) {
                        paintMap(graphics);
                        paintAll(graphics);
                        this.running = false;
                    }
                    if ((this.bounds[0] & 0x20) != 0) {
                        // hudState[1] is the character offset into the text and hudState[7] the
                        // page, whose length lineWidths holds. A page only advances if text
                        // remains past it; otherwise the dialog closes.
                        if (hudState[1] + this.lineWidths[hudState[7]] < this.dialogText.length()) {
                            hudState[1] += this.lineWidths[hudState[7]];
                            hudState[7]++;
                            this.dialogOpen = true;
                        } else {
                            hudState[0] = 0;
                            // Closing the last dialog of level 8 with no actors left opens screen
                            // 11.
                            if (flags2[8] == 8 && actorCount2 == 0) {
                                setScreen(11);
                            }
                        }
                        this.bounds[0] = 0;
                    }
                    if (this.dialogOpen) {
                        graphics.setFont(this.smallFont);
                        graphics.setClip(0, 0, this.bounds[4], this.bounds[5]);
                        // The dialog goes to the half of the screen the hero is not in.
                        if (hero.posY > this.bounds[11]) {
                            drawWrappedText(graphics, this.dialogText, 2, 10, this.bounds[4] - 4, 60, 0xFFFFFF, 128);
                        } else {
                            drawWrappedText(graphics, this.dialogText, 2, this.bounds[11] + 10, this.bounds[4] - 4, 60, 0xFFFFFF, 128);
                        }
                        this.dialogOpen = false;
                    }
                    break;
                }
                // The level number is saved before the clear screen is shown.
                if (isDirty) {
                    writeSetting(flags2[8]);
                    setScreen(13);
                }
                break;
            }
            case 7: {
                // Either step direction just toggles the setting; turning it off stops the music
                // at once.
                if ((this.bounds[0] & 0x8010) != 0 || (this.bounds[0] & 0x2040) != 0) {
                    this.flags[4] = !this.flags[4];
                    if (!this.flags[4]) {
                        stopMusic();
                    }
                    this.bounds[0] = 0;
                }
                if ((this.bounds[0] & 0x20000) != 0) {
                    // Returns by assignment, not setScreen, so the stored return screens stay as
                    // they are.
                    flags2[0] = flags2[4];
                    this.bounds[0] = 0;
                    // Opening the pause menu stops music, so returning to it must not start it
                    // again.
                    if (flags2[4] != 20) {
                        restartMusic();
                    }
                    break;
                }
                graphics.setColor(0x303030);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setFont(this.smallFont);
                graphics.setColor(0xFFFFFF);
                drawOutlinedText(graphics, getText(10).toString(), this.bounds[4] / 2, 10, 17, 0xFF0000, 0xFFFF00);
                drawOutlinedText(graphics, this.flags[4] ? "\u5f00" : "\u5173", this.bounds[4] / 2, 50, 17, 0xFF0000, 0xFF00);
                drawLabel(graphics, 1, getText(9).toString(), false);
                break;
            }
            case 8: {
                if ((this.bounds[0] & 0x1004) != 0) {
                    // The page index is decreased before its width is subtracted, undoing the
                    // forward step exactly. With pages of 30 and 25, forward gives offset 30 on
                    // page 1; back gives page 0 and offset 0.
                    hudState[7] = Math.max(hudState[7] - 1, 0);
                    hudState[1] = Math.max(hudState[1] - this.lineWidths[hudState[7]], 0);
                    dialogOpen = true;
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x4100) != 0) {
                    if (hudState[1] + this.lineWidths[hudState[7]] < this.logBuffer.length()) {
                        hudState[1] += this.lineWidths[hudState[7]];
                        hudState[7]++;
                    }
                    this.dialogOpen = true;
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x20000) != 0) {
                    flags2[0] = flags2[4];
                    this.bounds[0] = 0;
                    // Leaving also closes any in-game dialog and forces a full redraw.
                    hudState[0] = 0;
                    this.dialogOpen = true;
                    this.running = true;
                    break;
                }
                if (this.dialogOpen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                    graphics.setFont(this.smallFont);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(getText(3).toString(), this.bounds[8], 1, 17);
                    drawWrappedText(graphics, this.logBuffer, 2, this.bounds[7] + 4, this.bounds[4] - 4, this.bounds[19] - this.bounds[7] * 2 - 10, 0xFFFFFF, 128);
                    drawLabel(graphics, 1, getText(9).toString(), false);
                    this.dialogOpen = false;
                    break;
                }
                break;
            }
            case 9: {
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setFont(this.smallFont);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(this.smallFont);
                graphics.drawString("www.studio.example", this.bounds[4] / 2, 5, 17);
                graphics.drawString("\u7248\u672c:1.0.0", this.bounds[4] / 2, 25, 17);
                graphics.drawString("\u661f\u8fb0\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 10, 50, 20);
                graphics.drawString("\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 10, 70, 20);
                graphics.drawString("http://mbox.publisher.example", 10, 90, 20);
                graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 10, 110, 0);
                graphics.drawString("010-55501234", 10, 130, 0);
                drawLabel(graphics, 1, getText(9).toString(), false);
                if ((this.bounds[0] & 0x20000) != 0) {
                    flags2[0] = flags2[4];
                    this.bounds[0] = 0;
                }
                break;
            }
            case 20: {
                graphics.setFont(this.smallFont);
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                // The bands move down 2 pixels a frame and wrap from 214 to -10.
                this.scrollY = Math.min(this.bounds[19] + 10, this.scrollY + 2);
                if (this.scrollY == this.bounds[19] + 10) {
                    this.scrollY = -10;
                }
                frameIndex = 0;
                while (frameIndex < 6) {
                    barColor = 0;
                    // Shift binds looser than minus, so this is (255 - 50i) << 8 plus 255 - 25i:
                    // band 0 gives 0xFFFF, band 5 gives 0x0582.
                    barColor |= (0xFF - frameIndex * 50 << 8) + (0xFF - frameIndex * 25);
                    graphics.setColor(barColor);
                    ammo = 0;
                    while (ammo < 4) {
                        graphics.drawLine(0, this.scrollY + frameIndex * 4 + ammo, this.bounds[4], this.scrollY + frameIndex * 4 + ammo);
                        graphics.drawLine(0, this.scrollY - frameIndex * 4 - ammo, this.bounds[4], this.scrollY - frameIndex * 4 - ammo);
                        ammo++;
                    }
                    frameIndex++;
                }
                frameIndex = 0;
                while (frameIndex < 6) {
                    // Six boxes are drawn. Items 2 to 5 take their label from getText at their own
                    // index, while items 0 and 1 use texts 6 and 7 below.
                    drawBox(graphics, this.bounds[8] - this.bounds[6] * 5 / 2, 20 + frameIndex * (this.bounds[7] + 4), this.bounds[6] * 5, this.bounds[7] + 4, frameIndex == flags2[6]);
                    if (frameIndex > 1) {
                        graphics.setFont(this.smallFont);
                        graphics.setColor(frameIndex == flags2[6] ? 0xFF0000 : 0);
                        graphics.drawString(getText(frameIndex).toString(), this.bounds[8], 20 + frameIndex * (this.bounds[7] + 4) + 2, 17);
                    }
                    ++frameIndex;
                }
                graphics.setFont(this.smallFont);
                graphics.setColor(0 == flags2[6] ? 0xFF0000 : 0);
                graphics.drawString(getText(6).toString(), this.bounds[8], 22, 17);
                graphics.setColor(1 == flags2[6] ? 0xFF0000 : 0);
                graphics.drawString(getText(7).toString(), this.bounds[8], 20 + (this.bounds[7] + 4) + 2, 17);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & 0x1004) != 0) {
                    flags2[6] = (byte) ((flags2[6] + 5) % 6);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x4100) != 0) {
                    flags2[6] = (byte) ((flags2[6] + 1) % 6);
                    this.bounds[0] = 0;
                } else if ((this.bounds[0] & 0x10000) != 0) {
                    // Music stopped on entering this menu is restarted before any choice, and
                    // running forces the next screen to redraw fully.
                    restartMusic();
                    this.running = true;
                    switch (flags2[6]) {
                        case 0: {
                            // Resume goes back to the screen recorded in flags2[7] when this menu
                            // opened.
                            flags2[0] = flags2[7];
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
                } else if ((this.bounds[0] & 0x20000) != 0) {
                    flags2[0] = flags2[7];
                    this.bounds[0] = 0;
                }
                break;
            }
            case 50: {
                graphics.setFont(this.smallFont);
                graphics.setColor(0x80);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                drawOutlinedText(graphics, getText(13).toString(), this.bounds[8], this.bounds[12], 17, 0xFFFFFF, 0x808080);
                drawLabel(graphics, 2, getText(9).toString(), false);
                if ((this.bounds[0] & 0x10000) != 0) {
                    restartMusic();
                    this.dialogOpen = true;
                    this.running = true;
                    flags2[0] = flags2[7];
                    this.bounds[0] = 0;
                }
                break;
            }
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.bounds[4], this.bounds[19]);
                graphics.setColor(65280);
                graphics.setFont(this.smallFont);
                graphics.drawString("\u6570\u636e\u8f7d\u5165" + animTime + "%", this.bounds[8], this.bounds[19] - 20, 17);
                // setScreen(15) loads synchronously and leaves animTime at 100, so the next frame
                // moves on to stage loading.
                if (animTime == 100) {
                    setScreen(4);
                    break;
                }
                break;
            }
            case 11: {
                // Black bars close from top and bottom 8 pixels a frame until each covers half of
                // bounds[19]. From 0 that takes 13 frames: 96, then capped at 102.
                if (this.bounds[18] != this.bounds[19] / 2) {
                    paintMap(graphics);
                    paintAll(graphics);
                    this.bounds[18] = Math.min(this.bounds[18] + 8, this.bounds[19] / 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.bounds[4], this.bounds[18]);
                    graphics.fillRect(0, this.bounds[19] - this.bounds[18], this.bounds[4], this.bounds[18]);
                } else {
                    drawOutlinedText(graphics, "\u4efb\u52a1\u5b8c\u6210", this.bounds[8], 40, 17, 0xFF0000, 0xFFFF00);
                    drawOutlinedText(graphics, "\u606d\u559c\u4f60\uff01", this.bounds[8], 60, 17, 0xFF0000, 0xFFFF00);
                    drawLabel(graphics, 2, getText(8).toString(), false);
                    // 0x10020 accepts either select or key bit 0x20.
                    if ((this.bounds[0] & 0x10020) != 0) {
                        resetAll();
                        setScreen(3);
                    }
                }
                break;
            }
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
                drawOutlinedText(graphics, "\u5931\u8d25", this.bounds[4] / 2, 40, 17, 0xFF0000, 0xFFFF00);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & 0x10020) == 0) break;
                resetAll();
                writeSetting(flags2[8]);
                setScreen(3);
                break;
            }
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
                drawOutlinedText(graphics, "\u987a\u5229\u8fc7\u5173", this.bounds[4] / 2, 40, 17, 0xFF0000, 0xFFFF00);
                drawLabel(graphics, 2, getText(8).toString(), false);
                if ((this.bounds[0] & 0x10020) == 0) break;
                // Advances to the next level and saves it before loading it through screen 4.
                flags2[8]++;
                writeSetting(flags2[8]);
                setScreen(4);
                break;
            }
            case 14: {
                setScreen(15);
                break;
            }
        }
        Game.repainting = false;
    }

    protected void initialize() {
        // Font constants: face 32 is monospace, style 0 plain, size 8 small and 16 large.
        this.smallFont = Font.getFont(32, 0, 8);
        this.largeFont = Font.getFont(32, 0, 16);
        this.random = new Random(System.currentTimeMillis());
        this.frameIndex = 0;
        // bounds needs at least 20 entries, flags2 and flags at least 10.
        while (this.frameIndex < 20) {
            this.bounds[this.frameIndex] = 0;
            ++this.frameIndex;
        }
        this.frameIndex = 0;
        while (this.frameIndex < 10) {
            this.flags2[this.frameIndex] = 0;
            ++this.frameIndex;
        }
        this.frameIndex = 0;
        while (this.frameIndex < 10) {
            this.flags[this.frameIndex] = false;
            ++this.frameIndex;
        }
        // Layout at 176 by 176: centers at 88, thirds at 58 and 117 on each axis. bounds[6] is the
        // width of hintText[0] and serves as the unit for menu widths.
        this.bounds[4] = 176;
        this.bounds[5] = 176;
        this.bounds[6] = this.smallFont.charWidth(this.hintText[0]);
        this.bounds[7] = this.smallFont.getHeight();
        this.bounds[8] = this.bounds[4] / 2;
        this.bounds[9] = this.bounds[4] / 3;
        this.bounds[10] = this.bounds[4] * 2 / 3;
        this.bounds[11] = this.bounds[5] / 2;
        this.bounds[12] = this.bounds[5] / 3;
        this.bounds[13] = this.bounds[5] * 2 / 3;
        this.bounds[19] = 204;
        this.flags[4] = false;
        this.scrollY = this.bounds[5] - 10;
        this.bulletLabel.append("\u666e\u901a\u5b50\u5f39");
        this.viewWidth = 176;
        this.viewHeight = 176;
        this.cursorY = 0;
        this.cursorX = 0;
        elapsedMs = lastTime = System.currentTimeMillis();
    }

    /**
     * Records the screen being left: in flags2[7] when opening the pause menu (20) or screen 50,
     * in flags2[4] otherwise. With two slots, a page opened from the pause menu returns to it,
     * while the pause menu still returns to the game.
     */
    void setScreen(final int screen) {
        if (screen != 50 && screen != 20) {
            this.flags2[4] = this.flags2[0];
        } else {
            this.flags2[7] = this.flags2[0];
        }
        // Every new screen starts with a full redraw and with its text page drawn.
        this.running = true;
        this.dialogOpen = true;
        this.flags2[1] = 0;
        switch (screen) {
            case 8: {
                hudState[1] = 0;
                this.dialogOpen = true;
                break;
            }
            case 7: {
                this.flags2[1] = 0;
                break;
            }
            case 50:
            case 20: {
                stopMusic();
                break;
            }
            case 3: {
                playMusic(0, -1);
                this.flags2[5] = 0;
                break;
            }
            case 6: {
                playMusic(1, -1);
                break;
            }
            case 12: {
                playMusic(2, 1);
                this.bounds[18] = 0;
                break;
            }
            case 100: {
                stopMusic();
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
                // The state already reads 15 during the load below.
                this.flags2[0] = (byte) screen;
                bufferHeight = 208;
                bufferWidth = 208;
                backImage = Image.createImage(bufferWidth, bufferHeight);
                loadFrames();
                advanceAnimation();
                effects = new Sprite(0);
                advanceAnimation();
                actorRoot = new SpriteState(0);
                advanceAnimation();
                effectRoot = new Projectile(0);
                advanceAnimation();
                hero = new PlayerController(this);
                advanceAnimation();
                loadText();
                advanceAnimation();
                animTime = 100;
                actorCount = 0;
                actorCount2 = 0;
                effectCount = 0;
                // A fresh load starts at level 0, the demo.
                this.flags2[8] = 0;
                break;
            }
        }
        // Cleared last so the key that caused the switch is not seen by the new screen.
        this.bounds[3] = 0;
        this.bounds[2] = 0;
        this.bounds[1] = 0;
        this.bounds[0] = 0;
        this.flags2[0] = (byte) screen;
    }
}
