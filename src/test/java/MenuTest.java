/*
 * Drives the main menu through the emulated keypad and checks the game's static fields and record
 * stores after each step: the cursor order, the continue, help, about, settings and high-score
 * items, exit, and the menu music. Each test starts with toMenu, so the splash and the sound
 * prompt have been answered with music on. Screens are reached by choose, which presses DOWN until
 * menuSelection holds the wanted item and then presses FIRE.
 */
import java.lang.reflect.Array;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTest {

    /**
     * Read from the live canvas on each call, so it shows the effect of the last key the game loop
     * has handled.
     */
    int selection() {
        return num(canvas(), "menuSelection");
    }

    /**
     * The loop has no limit of its own and only moves down, relying on the wrap; the item must be
     * one the cursor stops on, so not 3, which the first test shows is passed over.
     */
    void choose(int item) throws InterruptedException {
        while (selection() != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    Player player(int index) {
        // Slot 0 of GameCanvas's static players array is the one these tests watch while the menu
        // is up.
        return (Player) Array.get(stat("GameCanvas", "players"), index);
    }

    @Test
    public void upAndDownWrapAndSkipMoreGames() throws Exception {
        toMenu();
        int[] seen = new int[5];
        // Starting from item 0, five DOWN presses visit 1, 2, 4, 5 and 6: item 3 is never
        // selected.
        for (int i = 0; i < 5; i++) {
            key(DOWN);
            seen[i] = selection();
        }
        assertArrayEquals(new int[] {1, 2, 4, 5, 6}, seen);
        // Two UP presses from 6 land on 4, and the next on 2, so item 3 is skipped going up as
        // well.
        key(UP);
        key(UP);
        assertEquals(4, selection());
        key(UP);
        assertEquals(2, selection());
        // From 2, three UP presses go to 1, then 0, then wrap to 7, the last item.
        keys(UP, UP, UP);
        assertEquals(7, selection());
    }

    @Test
    public void continueWithoutASaveLeavesTheMenuAsItIs() throws Exception {
        toMenu();
        choose(1);
        // The pause gives the game loop time to act on FIRE; with no save, continue leaves state
        // 4, the menu, and starts neither a transition nor a load.
        Thread.sleep(300);
        assertEquals(4, state());
        assertFalse((Boolean) get(canvas(), "inTransition"));
        assertFalse((Boolean) get(canvas(), "loadRequested"));
    }

    @Test
    public void helpScrollsTurnsPagesAndReturns() throws Exception {
        toMenu();
        choose(2);
        // State 6 is the help screen.
        awaitState(6);
        key(DOWN);
        await("the help text scrolls", () -> num(canvas(), "textScroll") > 0, 2000);
        // RIGHT turns the page, which lays the text out again and sets textScroll back to 0.
        key(RIGHT);
        await("the page is laid out anew", () -> num(canvas(), "textScroll") == 0, 2000);
        key(SOFT_RIGHT);
        awaitState(4);
    }

    @Test
    public void aboutShowsThePublisherAndReturns() throws Exception {
        toMenu();
        choose(4);
        awaitState(5);
        String[] lines = (String[]) get(canvas(), "textLines");
        // Only the fixed opening of the first line is checked; the line itself is the failure
        // message.
        assertTrue(lines[0], lines[0].startsWith("\u672c\u6e38\u620f"));
        key(SOFT_RIGHT);
        awaitState(4);
    }

    @Test
    public void settingsAreStoredReadBackAndApplied() throws Exception {
        toMenu();
        // Seeded before the settings screen opens, so the screen reads record 1 of HJDAoption
        // instead of its defaults.
        RecordStore.openRecordStore("HJDAoption", true).addRecord(new byte[] {2, 1}, 0, 2);
        choose(5);
        awaitState(7);
        assertArrayEquals("read back", new byte[] {2, 1}, (byte[]) stat("GameCanvas", "settingValues"));
        // RIGHT raises the first value from 2 to 3, DOWN moves to the second, LEFT lowers it from
        // 1 to 0; leaving with the right soft key writes both bytes back.
        keys(RIGHT, DOWN, LEFT);
        key(SOFT_RIGHT);
        awaitState(4);
        assertArrayEquals(new byte[] {3, 0}, record("HJDAoption"));
        assertFalse("volume off turns the music off", (Boolean) stat("GameCanvas", "soundOn"));
        choose(5);
        awaitState(7);
        keys(RIGHT, RIGHT);
        key(SOFT_RIGHT);
        awaitState(4);
        assertEquals(50, num("GameCanvas", "volume"));
        assertTrue((Boolean) stat("GameCanvas", "soundOn"));
    }

    @Test
    public void highScoresAreReadFromTheirRecordStore() throws Exception {
        toMenu();
        // Until the high-score screen opens the table is the built-in one; the seeded store is
        // read only when item 6 is chosen.
        assertArrayEquals("the built-in table", new int[] {5000, 4000, 3000, 2000, 1000}, (int[]) stat("GameCanvas", "highScores"));
        seedHighScores(new int[] {900, 800, 700, 600, 500}, new String[] {"ABC", "DEF", "GHI", "JKL", "MNO"});
        choose(6);
        awaitState(8);
        assertArrayEquals(new int[] {900, 800, 700, 600, 500}, (int[]) stat("GameCanvas", "highScores"));
        assertEquals("DEF", ((String[]) stat("GameCanvas", "highNames"))[1]);
        // Viewed from the menu, no row is being entered, so highRank is -1.
        assertEquals(-1, num(canvas(), "highRank"));
        key(FIRE);
        awaitState(4);
    }

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() throws Exception {
        toMenu();
        // One UP from item 0 wraps straight to 7, exit.
        key(UP);
        assertEquals(7, selection());
        key(FIRE);
        // The game clears XConnection.screen when its loop ends, so null means the quit path ran.
        await("XConnection.quit ran", () -> stat("XConnection", "screen") == null, 3000);
    }

    @Test
    public void menuMusicStopsForAScreenAndResumesWithTheMenu() throws Exception {
        toMenu();
        assertTrue((Boolean) stat("GameCanvas", "soundOn"));
        assertEquals(Player.STARTED, player(0).getState());
        // A loop count of -1 is the MMAPI value for playing without end.
        assertEquals(-1, num("GameCanvas", "soundLoops"));
        choose(4);
        awaitState(5);
        // Opening another screen stops the player, which leaves it PREFETCHED rather than closed,
        // so returning to the menu can start it again.
        assertEquals(Player.PREFETCHED, player(0).getState());
        key(SOFT_RIGHT);
        awaitState(4);
        assertEquals(Player.STARTED, player(0).getState());
    }
}
