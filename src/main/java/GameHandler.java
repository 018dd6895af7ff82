/**
 * A screen that Game.setScreen shows: RepaintTask calls renderFrame on it once a frame.
 */
public interface GameHandler {
    void renderFrame();
}
