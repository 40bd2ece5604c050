package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft-key or lcdui command with a label and the dispatch id it stands for
 * (-1 = handled by identity, other ids reach BrowserScreen.scheduleAction).
 */
public class Action extends Command {
    public short id;

    public Action(String label, short id) {
        this(label, id, Command.SCREEN, 1);
    }

    public Action(String label, short id, int type, int priority) {
        super(label, type, priority);
        this.id = id;
    }
}
