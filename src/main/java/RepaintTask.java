/*
 * On each timer run, waits until Game.repainting is false, then calls renderFrame on its screen
 * cast to GameHandler.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public class RepaintTask extends TimerTask {
    public RepaintTask(Displayable displayable) {
        screen = displayable;
    }

    public void run() {
        // wait while a screen is repainting
        while (Game.repainting) {
        }
        ((GameHandler) screen).renderFrame();
    }

    Displayable screen;
}
