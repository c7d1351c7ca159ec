/*
 * Follows stage 0's script through its screens, telling them apart by the class of the widget on
 * top of the canvas's widget stack, or by a Form being current for name entry. advanceTo answers
 * each screen with its plainest key until the wanted one is on top, so each test reaches its
 * screen through every screen before it. The shop test begins from a seeded HJDA0 save instead of
 * a new game, so that coins are there to spend.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stage 0's script opens each scripted screen in turn: name entry, paged text, scrolling text, confirm,
 *  tutorial, upgrade shop, two sprite screens, score screen, camera, letterbox, fades, cinematic. */
public class ScreensTest extends GameTest {

    /**
     * The screens are told apart only by these class names, numbered inner classes of MenuScreens.
     */
    static final String PAGED = "MenuScreens$4", SCROLLING = "MenuScreens$7", CONFIRM = "MenuScreens$5",
            TUTORIAL = "MenuScreens$1", SHOP = "MenuScreens$3", SPRITE = "MenuScreens$2", SCORE = "MenuScreens$6";

    boolean nameEntry() {
        // Name entry is recognised by a Form being current instead of the game canvas.
        return display.getCurrent() instanceof Form;
    }

    /** OK on the name-entry Form, as the right soft key on the phone. */
    void enterName(String name) {
        // The first item is taken to be the name TextField; okCommand is read from the MIDlet and
        // sent through the display's commandAction, as the soft key would.
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString(name);
        display.commandAction((Command) get(midlet, "okCommand"), form);
    }

    /** Plays through the script's screens in their plainest way until the wanted one is on top. */
    void advanceTo(String wanted) throws InterruptedException {
        // One 60 s deadline for the whole walk, since the script's own waits come between screens.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            assertTrue("timed out on the way to " + wanted, System.currentTimeMillis() < end);
            // "name" stands for the Form; otherwise the top widget's class name, or null when no
            // widget is open.
            String top = nameEntry() ? "name" : topWidget();
            if (wanted.equals(top)) {
                return;
            }
            if ("name".equals(top)) {
                enterName("Bob");
                await("back to the game", () -> !nameEntry(), 3000);
            } else if (SCROLLING.equals(top)) {
                // The scrolling text is left with the left soft key, the tutorial and the shop
                // with the right one.
                key(SOFT_LEFT);
            } else if (TUTORIAL.equals(top) || SHOP.equals(top)) {
                key(SOFT_RIGHT);
            } else if (PAGED.equals(top) || CONFIRM.equals(top) || SCORE.equals(top)) {
                // Paged text, the confirm dialog and the score screen each move on with FIRE; a
                // confirm answered this way is yes.
                key(FIRE);
            } else {
                // Sprite screens, no widget at all, or anything else: wait for the script to move
                // on by itself.
                Thread.sleep(50);
            }
        }
    }

    Object widget() {
        // Only valid while widgetCount is above 0, as the top widget sits at widgetCount - 1.
        int n = num(canvas(), "widgetCount");
        return java.lang.reflect.Array.get(get(canvas(), "widgets"), n - 1);
    }

    @Test
    public void nameEntryNeedsANameAndTheNameReplacesTheHerosInTexts() throws Exception {
        newGame();
        advanceTo("name");
        // The field starts with the default hero name.
        assertEquals("\u827e\u4e9a", ((TextField) ((Form) display.getCurrent()).get(0)).getString());
        enterName("");
        // The pause gives the MIDlet time to act on the empty name, which must leave the Form
        // current.
        Thread.sleep(300);
        assertTrue("an empty name is not taken", nameEntry());
        enterName("Bob");
        await("back to the game", () -> !nameEntry() && PAGED.equals(topWidget()), 3000);
        assertEquals("Bob", stat("GameCanvas", "playerName"));
        // The next text's first line begins with the entered name, so the name is put into the
        // script's texts.
        assertTrue(((String[]) stat("MenuScreens", "lines"))[0].startsWith("Bob\uff1a"));
    }

    @Test
    public void pagedTextTypesShowsWholePagesAndCloses() throws Exception {
        newGame();
        advanceTo(PAGED);
        String[] lines = (String[]) stat("MenuScreens", "lines");
        assertEquals(3, lines.length);
        Object panel = widget();
        // FIRE while a page types out completes it at once, so typed then holds lines[1] in full.
        key(FIRE);
        assertEquals("the whole page at once", lines[1], get(panel, "typed").toString());
        // A second FIRE turns to page 1; two more close the text, and the script opens the
        // scrolling screen.
        key(FIRE);
        assertEquals(1, num("MenuScreens", "pageIndex"));
        keys(FIRE, FIRE);
        await("closed, the script goes on", () -> SCROLLING.equals(topWidget()), 3000);
    }

    @Test
    public void scrollingTextRunsToItsEndAndConfirmStoresTheAnswer() throws Exception {
        newGame();
        advanceTo(SCROLLING);
        Object scroller = widget();
        assertTrue((Boolean) stat("MenuScreens", "scrollingTextOpen"));
        // The condition presses FIRE whenever the scroller pauses between pages, and ends when the
        // confirm dialog takes its place.
        await("the pages fade through to the end", () -> {
            if ((Boolean) get(scroller, "pausing")) {
                display.keyPressed(FIRE);
                display.keyReleased(FIRE);
            }
            return CONFIRM.equals(topWidget());
        }, 20000);
        assertTrue((Boolean) get(scroller, "finished"));
        // Script variable 10 is 0 before the answer; FIRE, yes, sets it to 1.
        assertEquals(0, ((short[]) stat("GameCanvas", "scriptVars"))[10]);
        key(FIRE);
        await("yes lands in the script variable", () -> ((short[]) stat("GameCanvas", "scriptVars"))[10] == 1, 2000);
        await("and the script goes on", () -> TUTORIAL.equals(topWidget()), 2000);
    }

    @Test
    public void tutorialMovesTheHeroByItsKeysAndSkips() throws Exception {
        newGame();
        advanceTo(TUTORIAL);
        Object hero = hero();
        Object tutorial = widget();
        int x = num(hero, "posX");
        int ground = num(hero, "groundY");
        key('2');
        // '2' moves the hero 20 px up in groundY, and the tutorial stops waiting once the step is
        // done.
        await("2 walks the hero up", () -> num(hero, "groundY") == ground - 20 && !(Boolean) get(tutorial, "waiting"), 3000);
        key('4');
        await("4 walks the hero left", () -> num(hero, "posX") < x && !(Boolean) get(tutorial, "waiting"), 3000);
        key(SOFT_RIGHT);
        await("the right soft key ends it", () -> SHOP.equals(topWidget()), 3000);
        // Skipping hands the hero back: input unlocked and flag bit 8 clear.
        assertTrue("op 20 gives the hero back", !(Boolean) stat("GameCanvas", "inputLocked") && (num(hero, "flags") & 8) == 0);
    }

    @Test
    public void upgradeShopBuysWhatTheCoinsPayForAndTheLevelChangesTheAttack() throws Exception {
        // A save in the layout the game writes: the name, five shorts, eight ints, five bytes and
        // a short; continue must give 100 coins from it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream save = new DataOutputStream(bytes);
        save.writeUTF("Bob");
        for (int s : new int[] {8, 0, 0, -1, -1}) {
            save.writeShort(s);
        }
        for (int i : new int[] {1, 200, 0, 200, 1, 100, 0, 0}) {
            save.writeInt(i);
        }
        save.write(new byte[] {0, 0, 0, 2, 0});
        save.writeShort(0);
        // Stored while the splash is up, before the sound prompt leads to the menu, so the menu
        // finds it and opens on continue.
        awaitState(2);
        RecordStore.openRecordStore("HJDA0", true).addRecord(bytes.toByteArray(), 0, bytes.size());
        key(SOFT_LEFT);
        awaitState(4);
        assertEquals("continue is chosen for the save", 1, num(canvas(), "menuSelection"));
        key(FIRE);
        awaitState(10);
        assertEquals("continue", 100, num("GameCanvas", "coins"));
        advanceTo(SHOP);
        // FIRE buys the first item, the turbo, for 50 coins: 100 leaves 50, and a notice follows.
        key(FIRE);
        await("the turbo bought", () -> num("GameCanvas", "turboLevel") == 1 && num("GameCanvas", "coins") == 50, 2000);
        await("its notice", () -> CONFIRM.equals(topWidget()), 2000);
        key(FIRE);
        // Two DOWNs reach an upgrade costing 800, more than the 50 left, so only a notice appears
        // and energyLevel stays 0.
        keys(DOWN, DOWN, FIRE);
        await("its notice", () -> CONFIRM.equals(topWidget()), 2000);
        assertEquals("800 coins are not there: nothing bought", 0, num("GameCanvas", "energyLevel"));
        assertEquals(50, num("GameCanvas", "coins"));
        key(FIRE);
        key(SOFT_RIGHT);
        await("the shop is left", () -> SPRITE.equals(topWidget()), 3000);
        // With turbo level 1 the lift key '3' enters state 15 instead of 14.
        key('3');
        await("turbo level 1 lifts with state 15", () -> num(hero(), "state") == 15, 2000);
    }

    @Test
    public void spriteAndScoreScreensThenACinematicLeadIntoStage1() throws Exception {
        newGame();
        advanceTo(SPRITE);
        await("the sprite screens close by themselves", () -> SCORE.equals(topWidget()), 5000);
        int score = num("GameCanvas", "score");
        int hp = num(hero(), "hp");
        // Two FIREs run the score screen, which adds 20000 plus 100 per HP: with 180 HP the score
        // rises by 38000.
        keys(FIRE, FIRE);
        await("the score screen adds its rows", () -> num("GameCanvas", "score") == score + 20000 + hp * 100, 2000);
        await("letterbox and fades", () -> (Boolean) stat("GameCanvas", "letterbox") && !(Boolean) stat("GameCanvas", "fadeHidden"), 3000);
        // Slot 2 of the actor table is the driver whose step is followed.
        Object hero = hero(), driver = actor(2);
        await("the cinematic brings the hero in at its first key, frame 5", () -> (Boolean) stat("GameCanvas", "cinematicActive") && num(hero, "posX") > 120, 3000);
        // Running minima over the cinematic: leastX starts at 130, so any posX below it is
        // recorded, and leastStep starts at 0, so only a leftward velX counts.
        int[] leastX = {130}, leastStep = {0};
        await("stage 1, after the music is resumed", () -> {
            leastX[0] = Math.min(leastX[0], num(hero, "posX"));
            leastStep[0] = Math.min(leastStep[0], num(driver, "velX"));
            return num("GameCanvas", "stageNumber") == 1;
        }, 5000);
        assertEquals("the hero walks left, never past its last key", 82, leastX[0]);
        // Integer division truncates toward zero: -40 / 29 is about -1.38 and gives -1.
        assertEquals("the driver's step, 40 px left in 29 frames, rounds to -1", -1, leastStep[0]);
        assertEquals("the hero left at its last key", 82, num(hero, "posX"));
        awaitState(10);
        // The save made on reaching stage 1 carries the name entered earlier.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("HJDA0")));
        assertEquals("the name is saved with the game", "Bob", in.readUTF());
    }
}
