import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in a headless MicroEmulator, as the README's headless command does, against a
 * server stand-in on a free port, and acts as its user: commands by their label key, menu rows,
 * and keys. One phone per test JVM (surefire forks a JVM for each test class).
 */
class Phone {

    static final long WAIT = 30000;

    final SyncServer server;
    final File home;
    final File files;
    private Common emulator;

    /** A phone with a copy of samples/ as its file system, talking to a new server stand-in. */
    Phone() throws IOException {
        this(newServer());
    }

    Phone(SyncServer server) throws IOException {
        this.server = server;
        home = newFolder("phone");
        files = new File(home, ".microemulator/filesystem");
        copy(new File("samples"), files);
    }

    static SyncServer newServer() throws IOException {
        SyncServer server = new SyncServer(0, newFolder("server"));
        server.setVerbose(false);
        server.start();
        return server;
    }

    static File newFolder(String prefix) throws IOException {
        File dir = File.createTempFile(prefix, "", new File("target"));
        dir.delete();
        dir.mkdirs();
        return dir;
    }

    /** Starts the MIDlet with the file-system extension and waits for its first screen. */
    Phone start() throws Exception {
        return start(true);
    }

    Phone start(boolean fileSystem) throws Exception {
        File jad = new File(home, "suite.jad");
        String settings = new String(read(new File("target/suite-settings.jad")), "UTF-8");
        settings = settings.replaceAll("127\\.0\\.0\\.1:8080", "127.0.0.1:" + server.getPort());
        write(jad, settings.getBytes("UTF-8"));
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("pim.contacts", new File("stubs/contacts.txt").getAbsolutePath());
        List args = new ArrayList();
        args.add("--usesystemclassloader");
        if (fileSystem) {
            args.add("--impl");
            args.add("PhoneFileSystem");
        }
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        args.add("ShoZu");
        if (emulator == null) {
            emulator = (Common) field(new Headless(), "emulator");
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        waitUntil("the first screen", new Check() {
            public boolean done() {
                return ShoZu.instance != null && screen() != null && !(screen() instanceof SplashScreen);
            }
        });
        return this;
    }

    /** Waits for the MIDlet to end, then starts it again on the same phone (same record stores and files). */
    Phone restart() throws Exception {
        waitUntil("the MIDlet to end", new Check() {
            public boolean done() {
                return !running();
            }
        });
        ShoZu.instance = null;
        return start();
    }

    /** Starts the MIDlet and signs up as a new user, as far as the main menu. */
    Phone signUp() throws Exception {
        start().waitFor(MainForm.class);
        command("continue");
        waitForText(ShoZu.localizer.getString("atext1"));
        command("ok");
        final MainMenuScreen menu = (MainMenuScreen) waitFor(MainMenuScreen.class);
        waitUntil("the main menu's rows", new Check() {
            public boolean done() {
                return menu.getItemCount() > 0;
            }
        });
        return this;
    }

    /** Waits until the sync service has sent everything it had queued. */
    Phone idle() throws Exception {
        waitUntil("an empty sync queue", new Check() {
            public boolean done() throws Exception {
                return session().getQueueSize() == 0;
            }
        });
        return this;
    }

    /** Queues the upload of a photo in the phone's folder Images/ as the file browser's save does; the item's id. */
    long queueUpload(String name) throws Exception {
        CogSyncService s = session();
        s.mergeObject(new ItemRecord(SyncProtocol.serviceId).getRecord());
        ItemRecord item = new ItemRecord(s.nextId(), SyncProtocol.serviceId);
        item.setFile(name, new File(files, "Images/" + name).length(), 0L, "file:///Images/");
        item.setTitle(name);
        s.enqueue(new DataEvent(3, item.getRecord()));
        return item.getRecord().getObjectId();
    }

    /**
     * Adds a destination as the destination form saves one for a service: flags 1 takes photos in
     * one click (the service's bit 1, acceptsPhotos), 2 videos (bit 2, acceptsVideos).
     */
    DestinationRecord destination(String name, long flags) throws Exception {
        CogSyncService session = session();
        DestinationRecord entry = new DestinationRecord(session.nextId(), SyncProtocol.serviceId);
        entry.setName(name);
        entry.setAcceptsPhotos((flags & 1) != 0);
        entry.setAcceptsVideos((flags & 2) != 0);
        entry.setFlags(flags);
        session.enqueue(new DataEvent(3, entry.getRecord()));
        return entry;
    }

    // ---- what is on the screen

    /** Whether the MIDlet is still running. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof ShoZu;
    }

    /** The MIDlet's sync service. */
    CogSyncService session() throws Exception {
        return (CogSyncService) field(ShoZu.instance, "session");
    }

    Displayable screen() {
        return ShoZu.instance == null ? null : Display.getDisplay(ShoZu.instance).getCurrent();
    }

    Object waitFor(final Class type) throws Exception {
        waitUntil("a " + type.getName(), new Check() {
            public boolean done() {
                return type.isInstance(screen());
            }
        });
        return screen();
    }

    /** The texts of a Form's string items, or of a ScrollPanel's text lines, joined by new lines. */
    String text() {
        StringBuffer b = new StringBuffer();
        if (screen() instanceof ScrollPanel) {
            Vector items = (Vector) ((ScrollPanel) screen()).items.clone();
            for (int i = 0; i < items.size(); i++) {
                b.append(((LayoutItem) items.elementAt(i)).content).append('\n');
            }
        }
        if (screen() instanceof Form) {
            Form f = (Form) screen();
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) {
                    b.append(item.getLabel()).append('\n');
                }
                if (item instanceof StringItem && ((StringItem) item).getText() != null) {
                    b.append(((StringItem) item).getText()).append('\n');
                }
            }
        }
        return b.toString();
    }

    void waitForText(final String text) throws Exception {
        try {
            waitUntil("\"" + text + "\" on the screen", new Check() {
                public boolean done() {
                    return text().contains(text);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + screen() + " shows: " + text());
        }
    }

    /** The row names of a list screen. */
    List rows() {
        List names = new ArrayList();
        PagedListCanvas list = (PagedListCanvas) screen();
        for (int i = 0; i < list.getItemCount(); i++) {
            names.add(list.getItem(i).getName());
        }
        return names;
    }

    // ---- acting as the user

    /** Presses the command whose label is the bundle's text for key. */
    Phone command(String key) throws Exception {
        String label = ShoZu.localizer.getString(key);
        Displayable d = screen();
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                CommandListener l = (CommandListener) call(d, Displayable.class, "getCommandListener");
                l.commandAction(c, d);
                return this;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + d + ", only " + labels(commands));
    }

    /** Presses the command of a form's item (as on the item in focus) whose label is the bundle's text for key. */
    Phone command(Item item, String key) throws Exception {
        String label = ShoZu.localizer.getString(key);
        Vector commands = (Vector) field(item, "commands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((ItemCommandListener) field(item, "commandListener")).commandAction(c, item);
                return this;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on " + item + ", only " + labels(commands));
    }

    /** Dismisses the alert on the screen. */
    Phone dismiss() throws Exception {
        Displayable alert = (Displayable) waitFor(Alert.class);
        Vector commands = (Vector) call(alert, Displayable.class, "getCommands");
        CommandListener l = (CommandListener) call(alert, Displayable.class, "getCommandListener");
        l.commandAction((Command) commands.elementAt(0), alert);
        return settle();
    }

    private static String labels(Vector commands) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            b.append('"').append(((Command) commands.elementAt(i)).getLabel()).append("\" ");
        }
        return b.toString();
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on a canvas. */
    Phone key(int gameAction) throws Exception {
        Canvas c = (Canvas) screen();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(gameAction));
        return settle();
    }

    /** Waits until the display has handled the events queued so far. */
    Phone settle() throws Exception {
        if (!running()) {
            return this;
        }
        final boolean[] ran = new boolean[1];
        try {
            Display.getDisplay(ShoZu.instance).callSerially(new Runnable() {
                public void run() {
                    ran[0] = true;
                }
            });
        } catch (NullPointerException ended) {
            // the key just handled may end the MIDlet (Exit) between the check above and here
            if (running()) {
                throw ended;
            }
            return this;
        }
        waitUntil("the display's events", new Check() {
            public boolean done() {
                return ran[0] || !running();
            }
        });
        return this;
    }

    /** Moves a list's cursor down to the row named by the bundle's text for key, and fires it. */
    Phone choose(String key) throws Exception {
        return chooseRow(ShoZu.localizer.getString(key));
    }

    Phone chooseRow(final String name) throws Exception {
        return moveTo(name).key(Canvas.FIRE);
    }

    /** Moves a list's cursor down (round) to the row named name. */
    Phone moveTo(final String name) throws Exception {
        waitUntil("a row \"" + name + "\"", new Check() {
            public boolean done() {
                return screen() instanceof PagedListCanvas && rows().contains(name);
            }
        });
        PagedListCanvas list = (PagedListCanvas) screen();
        int row = rows().indexOf(name);
        for (int i = 0; list.getSelectedIndex() != row && i <= list.getItemCount(); i++) {
            key(Canvas.DOWN);
        }
        return this;
    }

    /** Opens the screen's options menu and chooses the rows of the path, one menu after another. */
    Phone menu(String... path) throws Exception {
        command("options");
        for (int i = 0; i < path.length; i++) {
            waitFor(MenuScreen.class);
            choose(path[i]);
        }
        return this;
    }

    // ---- waiting

    interface Check {
        boolean done() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    // ---- helpers

    static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, Class type, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            return data;
        } finally {
            in.close();
        }
    }

    static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++) {
                copy(new File(from, names[i]), new File(to, names[i]));
            }
        } else {
            write(to, read(from));
        }
    }
}
