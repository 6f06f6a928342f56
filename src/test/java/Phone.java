import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the suite in MicroEmulator without a window, on a 360x640 touch phone, the way a player
 * would: keys and taps go through the emulator's display, and the test reads Game's fields.
 * The MIDlet's classes come from the emulator's own class loader, so fields are read by name.
 */
final class Phone {
    /** What the emulator reported, such as the URL handed to platformRequest. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    interface Check {
        boolean holds() throws Exception;
    }

    private static boolean running;

    /**
     * Opens the main menu on a fresh start of the suite: the first call in a JVM starts the
     * emulator with the JAD's lines, later calls restart the suite in it, keeping the records.
     */
    static void mainMenu(String... jadLines) throws Exception {
        if (running) {
            restart();
        } else {
            start(jadLines);
        }
        toMainMenu();
    }

    /** Starts the suite with the JAD's properties, each "Name: value" line overriding it. */
    static void start(String... jadLines) throws Exception {
        running = true;
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/Arrows.jad"))) {
            put(props, line);
        }
        for (String line : jadLines) {
            put(props, line);
        }
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (Map.Entry<String, String> e : props.entrySet()) {
            out.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        out.close();
        System.setProperty("java.awt.headless", "true");
        Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
        Headless.main(new String[] {"--quiet", "--rms", "memory", "--resizableDevice", "360", "640", "--propertiesjad",
                jad.getPath(), "--appclasspath", "target/classes", "BaseApp"});
        // The emulator ends the JVM when the MIDlet is destroyed; a test outlives the MIDlet.
        Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
        await("the game to start", () -> game() != null);
    }

    private static void put(Map<String, String> props, String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /** Starts the suite again in the same emulator, as a player reopens it; the records stay. */
    static void restart() throws Exception {
        Object old = game();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the game to start again", () -> game() != null && game() != old);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object game() throws Exception {
        MIDlet midlet = midlet();
        // Once the suite ends, the emulator's own launcher is the current MIDlet.
        return midlet == null || !midlet.getClass().getName().equals("BaseApp") ? null : get(midlet, "game");
    }

    static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** A field of Game, or of one of its parts named before a dot, as "hud.screenId". */
    static Object game(String path) throws Exception {
        Object o = game();
        for (String name : path.split("\\.")) {
            o = get(o, name);
        }
        return o;
    }

    static int num(String path) throws Exception {
        return ((Number) game(path)).intValue();
    }

    static boolean flag(String path) throws Exception {
        return (Boolean) game(path);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    /** Presses and releases a key, slowly enough for the game's 40 ms tick to see it. */
    static void key(int code) throws Exception {
        DisplayAccess display = display(); // the key may end the suite, and its display with it
        display.keyPressed(code);
        Thread.sleep(100);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    static void tap(int x, int y) throws Exception {
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        Thread.sleep(100);
        display.pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Picks English on the first screen and waits for the main menu to settle. */
    static void toMainMenu() throws Exception {
        await("the language screen", () -> num("state") == 7);
        key(FIRE);
        await("the main menu", () -> num("state") == 2);
        key(UP); // the first key ends the title's slide
        await("the menu to settle", () -> !flag("hud.slideIn"));
    }

    /** Moves the menu's selection down to the row and fires it. */
    static void choose(int row) throws Exception {
        for (int i = 0; i < 10 && num("hud.selectedIndex") != row; i++) {
            key(DOWN);
        }
        if (num("hud.selectedIndex") != row) {
            throw new AssertionError("row " + row + " cannot be selected");
        }
        key(FIRE);
    }

    /** Main menu > New game > the speed row (1 slow, 2 normal, 3 fast), then waits for play. */
    static void newGame(int speedRow) throws Exception {
        choose(0);
        await("the speed screen", () -> num("hud.screenId") == 8);
        choose(speedRow);
        await("the level", () -> num("state") == 3);
    }

    /** Main menu > Options > Sound, turning effects off, then back to the main menu. */
    static void soundOff() throws Exception {
        if (!flag("soundOn")) {
            return;
        }
        choose(3);
        choose(2);
        choose(6);
        await("the main menu", () -> num("hud.screenId") == 1);
    }

    /** Waits for the get-ready banner to end, after which keys and taps turn arrows. */
    static void awaitPlay() throws Exception {
        await("play", () -> num("state") == 3 && ((Number) game("readyTimer")).longValue() == 0L);
    }

    static final int UP = 50;
    static final int DOWN = 56;
    static final int FIRE = 53;

    /** Waits up to 20 s for the check to hold. */
    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
