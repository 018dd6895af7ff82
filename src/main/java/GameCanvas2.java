/*
 * Runs an intro sequence on a fixed 176 by 208 canvas, driven entirely by paint. Phase 0 shows sp0
 * for 15 frames, and phase 1 shows sp1 and sp2 for 15 frames. Phase 2 loads sp3 and derives the
 * scene geometry. Phase 3 draws an animated scene with a sweeping bar, star markers and a progress
 * bar until tick ends it. Phase 4 draws a line of text, and phase 5 hands over to GameCanvas. Each
 * step happens inside paint, so the sequence advances once per renderFrame call from the
 * RepaintTask timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements GameHandler {
    private int ticks;
    private int sceneX;
    private int scrollRange;
    private int sceneWidth;
    private int sceneHalfHeight;
    private int countdown;
    private int scrollOffset;
    private int barY;
    private int padding;
    private int index;
    private int screenW;
    private int screenH;
    private int phase;
    final int spriteLimit = 15;

    private int[] markerX;
    private int[] markerY;
    int[] counts;
    Image[] images;
    Random random;

    public GameCanvas2() {
        images = new Image[4];
        this.ticks = 0;
        this.markerX = new int[16];
        this.markerY = new int[16];
        this.counts = new int[12];
        this.scrollOffset = 0;
        this.barY = 15;
        this.padding = 10;
        this.countdown = 15;

        this.setFullScreenMode(true);
        loadImage(0);
        this.phase = 0;
        this.screenW = 176;
        this.screenH = 208;
        // Seeded from the clock so the marker layout differs between runs.
        random = new Random(System.currentTimeMillis());
        // The first 12 markers land in the top third, with y in 0 to 68 because 208 / 3 is 69.
        for (index = 0; index < 12; index++) {
            markerX[index] = randomInt(screenW);
            markerY[index] = randomInt(screenH / 3);
        }
        // the last markers are redrawn until they fall into the lower half
        for (index = 12; index < 16; index++) {
            markerX[index] = randomInt(screenW);
            markerY[index] = randomInt(screenH * 2 / 3);
            if (markerY[index] < screenH / 2) {
                // y is drawn from 0 to 137. Values below 104 are rejected and the same slot is
                // retried by stepping index back, so accepted y lies in 104 to 137.
                index--;
            }
        }
        this.setFullScreenMode(true);
    }

    void loadImage(int i) {
        try {
            // Loads /sp0.png to /sp3.png. A failed load leaves the slot null without any report.
            images[i] = Image.createImage("/sp" + i + ".png");
        } catch (Exception e) {
        }

    }

    void releaseImages() {
        for (index = 0; index < 4; index++) {
            if (this.images[index] != null) {
                this.images[index] = null;
            }
        }
    }

    private int randomInt(int bound) {
        // Shifting left then unsigned right clears the sign bit, so the remainder falls in 0 to
        // bound - 1 for a positive bound.
        return (this.random.nextInt() << 1 >>> 1) % bound;
    }

    private void tick() {
        // ticks counts from 0 up to 33. The call after it reaches 33 resets it, drops the images
        // and moves phase from 3 to 4, so phase 3 lasts 34 frames.
        if (this.ticks > 32) {
            this.ticks = 0;
            releaseImages();
            this.images = null;
            ++this.phase;
            this.countdown = 0;
        } else {
            ++this.ticks;
        }
    }

    private void drawScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenW, this.screenH);

        // Each step paints two rows from row 104 downward. Only steps below 52 land on screen, and
        // blue rises by 5 per step up to 255.
        for (int i = 0; i < this.screenH / 2; ++i) {
            g.setColor(i, i, Math.min(255, i * 5));
            g.drawLine(0, i * 2 + this.screenH / 2, this.screenW, i * 2 + this.screenH / 2);
            g.drawLine(0, i * 2 + this.screenH / 2 + 1, this.screenW, i * 2 + this.screenH / 2 + 1);
        }

        // The clip limits both image draws and the sweep lines to one band of sceneHalfHeight
        // rows starting at screenH / 3.
        g.setClip(this.sceneX, this.screenH / 3, this.sceneWidth, this.sceneHalfHeight);
        // The image top sits at the band top, so only its upper half shows inside the clip.
        g.drawImage(this.images[3], this.sceneX, this.screenH / 3, 0);

        for (int i = 0; i < 3; ++i) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
            // Offsets -2 to +2 give a five-column bar that fades outward. It stops 5 rows short of
            // the band bottom.
            g.drawLine(this.scrollOffset + i + this.sceneX, this.screenH / 3, this.scrollOffset + i + this.sceneX, this.screenH / 3 + this.sceneHalfHeight - 5);
            g.drawLine(this.scrollOffset - i + this.sceneX, this.screenH / 3, this.scrollOffset - i + this.sceneX, this.screenH / 3 + this.sceneHalfHeight - 5);
        }

        // Shifted up by half its height, the image shows its lower half in the band. Because it is
        // drawn after the bar, it covers the bar wherever it is opaque.
        g.drawImage(this.images[3], this.sceneX, this.screenH / 3 - this.sceneHalfHeight, 0);
        g.setClip(0, 0, this.screenW, this.screenH);
        // Moves 7 px per frame and wraps at scrollRange. For width 100 the range is 96, so the
        // offsets run 0, 7, ..., 91, 2, 9 and so on.
        this.scrollOffset = (this.scrollOffset + 7) % this.scrollRange;

        g.setColor(16777215);

        for (int i = 0; i < 16; ++i) {
            drawMarker(g, this.markerX[i], this.markerY[i], 1);
        }

        // One random marker per frame is redrawn as a cross, giving a twinkle.
        int i = randomInt(16);
        drawMarker(g, this.markerX[i], this.markerY[i], 2);
        g.setColor(14998532);
        // The 101 px bar is centred at x = (176 - 101) / 2 = 37, which is 15 px above the bottom.
        g.drawRoundRect((this.screenW - 101) / 2, this.screenH - this.barY, 101, 6, 2, 2);

        for (int j = 0; j < this.ticks; ++j) {
            g.setColor(250 - j * 7, 150 + j * 3, j * 3);
            // Segment j starts at 39 + 3j with a 1 px gap. At ticks 33 the last one ends at 136,
            // inside the frame.
            g.fillRect((this.screenW - 101) / 2 + 3 * j + 2, this.screenH - this.barY + 2, 2, 3);
        }

        g.setClip(0, 0, this.screenW, this.screenH);
    }

    private void drawMarker(Graphics g, int x, int y, int type) {
        if (type == 1) {
            g.drawLine(x, y, x, y);
        } else if (type == 2) {
            // Type 2 draws arms of length 2 plus a small box around the centre.
            g.drawLine(x - type, y, x + type, y);
            g.drawLine(x, y - type, x, y + type);
            g.drawRect(x - 1, y - 1, type, type);
        }

    }

    protected void paint(Graphics g) {
        switch (this.phase) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenW, this.screenH);
                g.drawImage(this.images[0], this.screenW / 2, this.screenH / 2, Graphics.VCENTER | Graphics.HCENTER);
                // With countdown starting at 15, the logo stays for 15 frames.
                this.countdown = Math.max(0, this.countdown - 1);
                if (this.countdown == 0) {
                    releaseImages();
                    // The next phase's images load here, and countdown is reset for it.
                    loadImage(1);
                    loadImage(2);
                    this.countdown = 15;
                    ++this.phase;
                }
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenW, this.screenH);
                g.drawImage(this.images[1], 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.images[2], this.screenW / 2, this.screenH / 2, Graphics.TOP | Graphics.HCENTER);
                this.countdown = Math.max(0, this.countdown - 1);
                if (this.countdown == 0) {
                    releaseImages();
                    // No image is loaded here, because phase 2 loads sp3 itself.
                    ++this.phase;
                }
                break;
            case 2:
                // This frame draws nothing. It sizes the scene from sp3 and zeroes ticks so the
                // progress bar starts empty.
                loadImage(3);
                this.sceneWidth = this.images[3].getWidth();
                this.sceneHalfHeight = this.images[3].getHeight() / 2;
                this.sceneX = (this.screenW - this.sceneWidth) / 2;
                this.scrollRange = this.sceneWidth - 4;
                this.countdown = 15;
                this.ticks = 0;
                ++this.phase;
                break;
            case 3:
                drawScene(g);
                tick();
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, this.screenW, this.screenH);
                g.setColor(65280);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("数据载入", this.screenW / 2, this.screenH - 20, Graphics.TOP | Graphics.HCENTER);
                // The text is drawn once, and the next frame replaces this screen.
                ++this.phase;
                break;
            case 5:
                // setScreen cancels this canvas's timer and starts one for the new screen.
                Game.currentScreen = new GameCanvas();
                Game.setScreen(Game.currentScreen);
        }

    }

    public void renderFrame() {
        // The flag is held through repaint and serviceRepaints, so a timer run that comes in
        // meanwhile spins instead of rendering again.
        Game.repainting = true;
        repaint();
        serviceRepaints(); // force immediate repainting
        Game.repainting = false;
    }

}
