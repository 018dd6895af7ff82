import org.junit.Test;

/** Exit from the pause menu ends the MIDlet, so the game of this JVM is over. */
public class ExitFromPauseTest {
    @Test
    public void exitFromThePauseMenuEndsTheMidlet() {
        PauseTest.pause(MenuTest.level(), 5);
        ExitTest.ended();
    }
}
