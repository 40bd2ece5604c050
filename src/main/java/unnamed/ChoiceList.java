package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * An implicit list whose select key stands for the first command added
 * (the "select" command of the list), see BrowserScreen.resolveCommand.
 */
public class ChoiceList extends List {
    public int listType;
    public Command selectCommand;

    public ChoiceList(String title) {
        super(title, List.IMPLICIT);
        this.listType = List.IMPLICIT;
        this.selectCommand = null;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        if (this.selectCommand == null && command.getCommandType() != Command.BACK && command.getCommandType() != Command.CANCEL
                && command.getCommandType() != Command.EXIT && command.getCommandType() != Command.STOP) {
            this.selectCommand = command;
        }
    }
}
