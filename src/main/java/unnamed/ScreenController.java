/*
 * Holds the ten host switches in options, loading them from the record store uc_handler when the
 * controller is built and writing them back when the user saves the edit form. update shows a form
 * with three checkboxes and a folder field over options 2, 4, 5 and 3. commandAction copies the
 * form back on Save, and on both Save and Back drops the form and hands control to the client
 * through onReady and switchScreen. toPlatformUrl is a separate static helper.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The MIDlet's controller: WebClient.startApp() makes it, it reads the host switches and sets the MIDlet going. The
 * main menu's "Handler" item (111) runs update(), a form that edits the switches. options: [2] 1 = screenshots on
 * (key -10, and key 9 when [4] is 1), [3] the folder URL they are saved in, [4] 1 = key 9 takes one, [5] 1 = save them
 * in a background thread, [9] 0 = menu event 126 becomes -104 (Buffer.addNode); the other entries are kept as read.
 */
public final class ScreenController implements CommandListener {
    public static ScreenController instance;
    public static String[] options = { "0", "0", "0", "", "0", "0", "0", "0", "0", "1" };
    private static final String storeName = "uc_handler";
    private HandlerUIIFace handler;
    private Display display;
    private Form form;
    private ChoiceGroup switches;
    private TextField folder;
    private Command saveCommand;
    private Command backCommand;

    public ScreenController(WebClient client) {
        instance = this;
        this.handler = client;
        this.display = client.display;
        // The stored switches are read before switchScreen shows the client's first screen.
        load();
        this.handler.switchScreen();
    }

    /** The url as platformRequest takes it: spaces, controls, quotes, angle brackets and non-ASCII as UTF-8 %XX. */
    public static String toPlatformUrl(String url) {
        StringBuffer buffer = new StringBuffer();
        try {
            byte[] bytes = url.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; ++i) {
                int b = bytes[i] & 0xff;
                // Bytes of 32 or less, of 127 and above, the quote and the angle brackets become
                // %XX: a space gives %20, and é (UTF-8 C3 A9) gives %C3%A9.
                if (b <= 32 || b >= 127 || b == '"' || b == '<' || b == '>') {
                    buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                } else {
                    buffer.append((char) b);
                }
            }
        } catch (Exception e) {
            // If the UTF-8 encoding fails, the url comes back unchanged.
            return url;
        }
        return buffer.toString();
    }

    public final void update() {
        this.form = new Form("Handler");
        this.switches = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "Screenshots", "Key 9 takes a screenshot", "Save in the background" }, null);
        // Screenshots show as on for any value but "0", and background saving only for "1"; saving
        // writes back only "1" or "0".
        this.switches.setSelectedIndex(0, !"0".equals(options[2]));
        this.switches.setSelectedIndex(1, !"0".equals(options[4]));
        this.switches.setSelectedIndex(2, "1".equals(options[5]));
        this.folder = new TextField("Folder", options[3], 256, TextField.URL);
        this.form.append(this.switches);
        this.form.append(this.folder);
        this.saveCommand = new Command("Save", Command.OK, 1);
        this.backCommand = new Command("Back", Command.BACK, 2);
        this.form.addCommand(this.saveCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.display.setCurrent(this.form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            options[2] = this.switches.isSelected(0) ? "1" : "0";
            options[4] = this.switches.isSelected(1) ? "1" : "0";
            options[5] = this.switches.isSelected(2) ? "1" : "0";
            options[3] = this.folder.getString();
            save();
        }
        // Both Save and Back release the form fields and return to the client's screen; Back
        // leaves options untouched.
        this.form = null;
        this.switches = null;
        this.folder = null;
        this.handler.onReady();
        this.handler.switchScreen();
    }

    private static void load() {
        byte[] data = Config.readStore(storeName);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The leading byte gives how many strings follow, and any beyond ten are ignored. A
            // short or corrupt record keeps the entries read before the failure, and the rest keep
            // their defaults.
            int count = in.readByte();
            for (int i = 0; i < count && i < options.length; ++i) {
                options[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Written as a count byte and one UTF string per option, the format load reads; any
            // failure skips the write and keeps the old record.
            out.writeByte(options.length);
            for (int i = 0; i < options.length; ++i) {
                out.writeUTF(options[i]);
            }
            Config.writeStore(storeName, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
