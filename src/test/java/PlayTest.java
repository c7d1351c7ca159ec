/*
 * Plays the game through the emulator's keypad and checks the hero, the boss and other actors, the
 * HUD, the score and the HJDA0 save by reading fields of the loaded classes. fight and play steer
 * the hero with one loop: first match the foe's ground line, then close in along x and turn to
 * face it, then press the attack key, testing the done condition before every press. ofKind scans
 * the actor table for actors of one kind still in play, which is how the tests find a dropped
 * item. Most tests begin with newGame and then skip to the map they need.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTest {

    boolean dead(Object a) {
        // Flag bit 4 is what these tests take as dead; removal from play shows in bits 64 or 16
        // instead.
        return (num(a, "flags") & 4) != 0;
    }

    /** Plays the hero against an actor: lines up in depth, walks within reach, faces it and attacks, until done. */
    void fight(Object foe, int reach, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Facing is required and FIRE is the attack.
        play(foe, reach, true, FIRE, done);
    }

    /** Lines the hero up with an actor, facing it if asked, and presses the attack key until done. */
    void play(Object foe, int reach, boolean face, int attack, java.util.function.BooleanSupplier done) throws InterruptedException {
        // One 40 s deadline for the whole fight, checked before each move, so a fight that stalls
        // fails instead of hanging the test.
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
            Object hero = hero();
            int dx = num(foe, "posX") - num(hero, "posX");
            // Depth is compared by groundY, not posY, so an actor raised off the ground is still
            // lined up by the line it stands on.
            int dy = num(foe, "groundY") - num(hero, "groundY");
            // Depth comes first: more than 6 px apart presses UP when the foe's line is higher (dy
            // < 0) and DOWN otherwise; dy = -10 presses UP.
            if (Math.abs(dy) > 6) {
                key(dy < 0 ? UP : DOWN);
            } else if (Math.abs(dx) > reach || face && ((num(hero, "flags") & 1) != 0) != dx < 0) {
                key(dx < 0 ? LEFT : RIGHT);
            } else {
                // Lined up, in reach and facing: one press of the attack, which may be FIRE or a
                // digit key such as '3'.
                key(attack);
            }
        }
    }

    /** The actors of a kind that are still in play (not removed, flag 64). */
    java.util.List<Object> ofKind(int kind) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        // actorTotal is read again on each pass, and each actor is fetched by slot from the static
        // table each time it is tested.
        for (int i = 0; i < num("GameCanvas", "actorTotal"); i++) {
            // Flag bit 64 clear means the actor is still in play.
            if (num(actor(i), "kind") == kind && (num(actor(i), "flags") & 64) == 0) {
                found.add(actor(i));
            }
        }
        return found;
    }

    @Test
    public void newGameStartsAtStageZeroWithAFreshHero() throws Exception {
        // A fresh game: map 0, stage 0, a hero of kind 8 with 200 HP, 2 bomb charges and no coins.
        newGame();
        assertEquals(0, num("GameCanvas", "mapIndex"));
        assertEquals(0, num("GameCanvas", "stageNumber"));
        assertEquals(8, num(hero(), "kind"));
        assertEquals(200, num(hero(), "hp"));
        assertEquals(2, num("GameCanvas", "ammoCount"));
        assertEquals(0, num("GameCanvas", "coins"));
    }

    @Test
    public void heroWalksLiftsDashesAndBombsAtACost() throws Exception {
        newGame();
        Object hero = hero();
        int x = num(hero, "posX");
        // Held for 200 ms, longer than key's 70 ms, so the walk lasts several frames.
        display.keyPressed(RIGHT);
        Thread.sleep(200);
        display.keyReleased(RIGHT);
        await("the hero walks right", () -> num(hero, "posX") > x, 1000);
        int ground = num(hero, "groundY");
        key(UP);
        await("the hero walks up", () -> num(hero, "groundY") < ground, 1000);
        // '3' is the lift: state 14 with posY above groundY while airborne, then state 0 on
        // landing.
        key('3');
        await("the lift leaves the ground", () -> num(hero, "state") == 14 && num(hero, "posY") < num(hero, "groundY"), 1000);
        await("and lands", () -> num(hero, "state") == 0, 3000);
        int start = num(hero, "posX");
        // '9' dashes the hero at least 50 px along x before it settles in state 0.
        key('9');
        await("the dash pushes the hero on", () -> num(hero, "state") == 0 && num(hero, "posX") >= start + 50, 2000);
        // Two charges: each '0' takes ammoCount from 2 to 1, then to 0, without touching HP; each
        // bomb must end in state 0 before the next press.
        for (int charges = 1; charges >= 0; charges--) {
            key('0');
            int left = charges;
            await("a bomb takes a charge", () -> num("GameCanvas", "ammoCount") == left, 1000);
            await("the bomb ends", () -> num(hero, "state") == 0, 3000);
        }
        assertEquals(200, num(hero, "hp"));
        // A third bomb with no charge left is paid in HP instead: 200 drops to 190, and ammoCount
        // stays 0.
        key('0');
        await("with no charge left a bomb costs 10 HP", () -> num(hero, "hp") == 190, 1000);
        assertEquals(0, num("GameCanvas", "ammoCount"));
    }

    @Test
    public void theBossTakesHitsDiesAndDropsAnItemThatHeals() throws Exception {
        newGame();
        // skip moves to map 1, where slot 1 of the actor table is the boss with 30 HP.
        skip();
        Object boss = actor(1);
        assertEquals(30, num(boss, "hp"));
        // The first fight stops after one hit, so the boss bar and the score can be checked before
        // the kill.
        fight(boss, 28, () -> num(boss, "hp") < 30);
        assertTrue("the boss bar shows", ((Number) get(stat("GameCanvas", "hudList"), "size")).intValue() > 0);
        assertTrue(num("GameCanvas", "score") > 0);
        fight(boss, 28, () -> dead(boss));
        // Kind 31 is the dropped item; exactly one must be in play.
        await("the boss falls, goes up in a puff and drops an item", () -> ofKind(31).size() == 1, 5000);
        assertTrue("the boss is removed", (num(boss, "flags") & 64) != 0 || (num(boss, "flags") & 16) != 0);
        Object drop = ofKind(31).get(0);
        await("the item lands", () -> num(drop, "state") == 2, 3000);
        int hp = num(hero(), "hp");
        // The item is walked onto with FIRE, facing not needed and reach 8, until its state leaves
        // 2, the landed state.
        play(drop, 8, false, FIRE, () -> num(drop, "state") != 2);
        // The item heals 50, capped at 200: 170 HP becomes 200, 120 becomes 170.
        assertEquals(Math.min(200, hp + 50), num(hero(), "hp"));
    }

    @Test
    public void aBossFoughtWithTheLiftComesBackToItsGroundLineAndDies() throws Exception {
        newGame();
        skip();
        Object boss = actor(1);
        while (!dead(boss)) {
            // Each round lifts the boss with '3' until it leaves its ground line (posY < groundY)
            // or dies.
            play(boss, 28, true, '3', () -> dead(boss) || num(boss, "posY") < num(boss, "groundY"));
            // The next lift waits for the hero back in state 0 and the boss at posY == groundY, so
            // every round starts from the ground.
            await("the lifted boss comes back to its ground line",
                    () -> dead(boss) || num(hero(), "state") == 0 && num(boss, "posY") == num(boss, "groundY"), 5000);
        }
        await("the boss drops its item", () -> ofKind(31).size() == 1, 5000);
    }

    @Test
    public void leavingAStageSavesAndContinueLoadsTheSave() throws Exception {
        newGame();
        skip();
        Object boss = actor(1);
        fight(boss, 28, () -> dead(boss));
        // The hero that fought is kept so its HP can be compared with the saved one after the
        // stage changes.
        Object leaving = hero();
        await("the script moves on to stage 2", () -> num("GameCanvas", "stageNumber") == 2, 15000);
        awaitState(10);
        int score = num("GameCanvas", "score");
        // Record 1 of HJDA0 in write order: the name as UTF, five shorts (8, 2, 2, -1, -1), eight
        // ints, five bytes and one short.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("HJDA0")));
        assertEquals("\u827e\u4e9a", in.readUTF());
        assertEquals(8, in.readShort());
        assertEquals(2, in.readShort());
        assertEquals(2, in.readShort());
        assertEquals(-1, in.readShort());
        assertEquals(-1, in.readShort());
        assertEquals(1, in.readInt());
        // The second int is the hero's HP when it left the stage.
        int hp = in.readInt();
        assertEquals(num(leaving, "hp"), hp);
        assertEquals(0, in.readInt());
        assertEquals(200, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        // The seventh int is not checked; the eighth is the score.
        in.readInt();
        assertEquals(score, in.readInt());
        // Only the sum of the five bytes, 2, is checked, not which bytes hold it.
        assertEquals(2, in.readByte() + in.readByte() + in.readByte() + in.readByte() + in.readByte());
        assertEquals(100, in.readShort());

        // The left soft key opens the pause menu, state 20; DOWN, DOWN, FIRE leaves it for the
        // main menu.
        key(SOFT_LEFT);
        awaitState(20);
        keys(DOWN, DOWN, FIRE);
        awaitState(4);
        // With a save in HJDA0 the menu opens on continue, item 1, so FIRE loads it.
        assertEquals("continue is chosen for a save", 1, num(canvas(), "menuSelection"));
        key(FIRE);
        awaitState(10);
        // Continue restores map 2, stage 2, the score and maxHp 200.
        assertEquals(2, num("GameCanvas", "mapIndex"));
        assertEquals(2, num("GameCanvas", "stageNumber"));
        assertEquals(score, num("GameCanvas", "score"));
        assertEquals(200, num(hero(), "maxHp"));
    }

    @Test
    public void anEnemyWithNoDropChanceDiesAndTheLastMapEndsInTheHighScores() throws Exception {
        newGame();
        // Two skips reach map 2; the enemy in slot 1 is fought to death, and after its removal the
        // game goes to state 8, the high scores.
        skip();
        skip();
        Object foe = actor(1);
        fight(foe, 28, () -> dead(foe));
        await("the dead enemy is removed", () -> (num(foe, "flags") & (64 | 16)) != 0, 5000);
        awaitState(8);
    }

    @Test
    public void startingOverASaveAsksFirst() throws Exception {
        newGame();
        skip();
        // Leaving through the pause menu makes a save, so start, one UP from continue, has
        // something to overwrite.
        key(SOFT_LEFT);
        awaitState(20);
        keys(DOWN, DOWN, FIRE);
        awaitState(4);
        key(UP);
        key(FIRE);
        // MenuScreens$5 is the confirm dialog; the right soft key answers no, closing it and
        // leaving state 4.
        await("the confirm dialog", () -> "MenuScreens$5".equals(topWidget()), 2000);
        key(SOFT_RIGHT);
        await("no keeps the menu", () -> topWidget() == null, 2000);
        assertEquals(4, state());
        key(FIRE);
        await("the confirm dialog", () -> "MenuScreens$5".equals(topWidget()), 2000);
        // FIRE answers yes, and a new game starts at map 0 despite the save.
        key(FIRE);
        awaitState(10);
        assertEquals(0, num("GameCanvas", "mapIndex"));
    }

    @Test
    public void skipOnTheFirstMapsThenPauseOnTheLast() throws Exception {
        newGame();
        skip();
        // Map 1 still belongs to stage 0: skip changes mapIndex, not stageNumber.
        assertEquals(0, num("GameCanvas", "stageNumber"));
        skip();
        // On map 2 the right soft key pauses instead of skipping, and a second press resumes.
        key(SOFT_RIGHT);
        await("paused", () -> (Boolean) get(canvas(), "paused"), 2000);
        assertEquals(2, num("GameCanvas", "mapIndex"));
        key(SOFT_RIGHT);
        await("resumed", () -> !(Boolean) get(canvas(), "paused"), 2000);
        // pauseApp, as when the MIDlet is hidden, sets paused as well.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        await("hidden, the game pauses", () -> (Boolean) get(canvas(), "paused"), 2000);
        key(SOFT_RIGHT);
        await("resumed", () -> !(Boolean) get(canvas(), "paused"), 2000);
    }

    @Test
    public void pauseMenuStopsTheMusicOpensSettingsAndResumes() throws Exception {
        newGame();
        skip();
        // currentSound 5 is the stage music, and its player is slot 5 of the players array.
        await("the stage music", () -> num("GameCanvas", "currentSound") == 5, 3000);
        Player music = (Player) Array.get(stat("GameCanvas", "players"), 5);
        assertEquals(Player.STARTED, music.getState());
        key(SOFT_LEFT);
        awaitState(20);
        // The pause menu stops the music, leaving the player PREFETCHED.
        assertEquals(Player.PREFETCHED, music.getState());
        // DOWN, FIRE opens settings; the right soft key returns to the pause menu, and UP, FIRE
        // there resumes play and starts the music again.
        keys(DOWN, FIRE);
        awaitState(7);
        key(SOFT_RIGHT);
        awaitState(20);
        keys(UP, FIRE);
        awaitState(10);
        assertEquals(Player.STARTED, music.getState());
        key(SOFT_LEFT);
        awaitState(20);
        // The same UP, FIRE now ends the MIDlet, because the freshly opened pause menu's cursor
        // starts on a different item than after settings.
        keys(UP, FIRE);
        await("quit ends the MIDlet", () -> stat("XConnection", "screen") == null, 3000);
    }

    @Test
    public void gameOverBannerThenARankingScoreEntersItsLetters() throws Exception {
        newGame();
        // Seeded after the new game starts, with scores 5 to 1, so any score above 5 takes rank 0.
        seedHighScores(new int[] {5, 4, 3, 2, 1}, new String[] {"AAA", "AAA", "AAA", "AAA", "AAA"});
        skip();
        Object boss = actor(1);
        // One hit earns some score; after that the hero stops attacking and waits up to 60 s for
        // the boss to win, state 34 being game over.
        fight(boss, 28, () -> num("GameCanvas", "score") > 0);
        await("the boss beats the hero", () -> state() == 34, 60000);
        // FIRE is pressed only once subTimer has reached 88, when the banner has settled.
        await("the banner settles", () -> num("GameCanvas", "subTimer") == 88, 3000);
        int score = num("GameCanvas", "score");
        key(FIRE);
        awaitState(8);
        assertTrue((Boolean) get(canvas(), "newHighScore"));
        assertEquals(0, num(canvas(), "highRank"));
        // UP wraps the first letter from A to Z, RIGHT moves on, two DOWNs turn A into C, and the
        // third letter stays A: "ZCA".
        keys(UP, RIGHT, DOWN, DOWN, FIRE);
        awaitState(4);
        // Five ints and then five names: the new score heads the table, the old top score of 5
        // moves to second, and the first name is the one entered.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("HJDATop")));
        assertEquals(score, in.readInt());
        assertEquals(5, in.readInt());
        for (int i = 0; i < 3; i++) {
            in.readInt();
        }
        assertEquals("ZCA", in.readUTF());
    }
}
