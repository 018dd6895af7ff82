import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The sound setting and each screen's music. MicroEmulator closes a MIDI player at the end of its
 * track (these are 3 s long), after which the game can neither restart nor stop it, so each step
 * here comes within 3 s of the music it checks.
 */
public class SoundTest {
    @Test
    public void soundOnPlaysEachScreensMusicAndOffStopsIt() {
        final GameCanvas game = MenuTest.menu();
        MenuTest.choose(game, 2);
        GameHost.waitForScreen(7, 2000);
        GameHost.press(GameHost.RIGHT);
        assertTrue("right turns the sound on", game.flags[4]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
        playing(game, 0, "the menu");
        GameHost.waitFor("the music to play on", 2000, () -> game.player.getMediaTime() > 0);

        MenuTest.choose(game, 0);
        GameHost.waitForScreen(6, 5000);
        playing(game, 1, "a level");

        game.hero.state = 5; // the hero's health ran out
        GameHost.waitForScreen(12, 2000);
        playing(game, 2, "the failed level");
        GameHost.waitFor("the fail screen", 3000, () -> game.bounds[18] == game.bounds[19] / 2);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(3, 2000);
        playing(game, 0, "the menu again");

        MenuTest.choose(game, 2);
        GameHost.waitForScreen(7, 2000);
        game.keyPressed(GameHost.LEFT);
        // the frame that turns it off clears the key bits after stopping the music
        GameHost.waitFor("the sound off", 1000, () -> !game.flags[4] && game.bounds[0] == 0);
        assertNotEquals("off stops the music at once", Player.STARTED, game.player.getState());
        game.keyReleased(GameHost.LEFT);
    }

    @Test
    public void endOfMediaRestartsTheMusicWhileLoopsRemain() throws Exception {
        GameCanvas game = MenuTest.menu();
        Player player = game.player;
        game.loopCount = -1;
        game.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals("a track that loops for ever restarts", Player.STARTED, player.getState());
        player.stop();
        game.loopCount = 1;
        game.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals("a loop left restarts it", Player.STARTED, player.getState());
        assertEquals("and is used up", 0, game.loopCount);
        player.stop();
        game.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals("with no loop left it stays stopped", Player.PREFETCHED, player.getState());
        game.loopCount = -1;
        game.playerUpdate(player, PlayerListener.STOPPED, null);
        assertEquals("other events start nothing", Player.PREFETCHED, player.getState());
    }

    private static void playing(GameCanvas game, int track, String screen) {
        assertEquals(screen + "'s track", track, game.currentTrack);
        assertEquals(track, game.lastTrack);
        assertEquals(screen + "'s music plays", Player.STARTED, game.player.getState());
    }
}
