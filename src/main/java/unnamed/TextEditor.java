/*
 * Runs a single-line text editor drawn over the focused field of a page. `beginEdit` scrolls the
 * field into view and records its screen rectangle. It then saves the tab's soft keys and menu and
 * sets the active flag. `handleInput` turns keys into multi-tap or direct characters inserted at
 * `cursor` in `text`, and `paint`/`paintCursor` draw the box and the tap helper. A worker thread
 * running `cursorLoop` blinks the caret and closes pending taps. `finish` writes the text into the
 * page and restores the saved soft keys. `commandAction` also drives a native TextBox and a list
 * of stored entries, using `history` to return between screens.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class TextEditor implements CommandListener {
  /**
   * Bit 1 marks the editor active. `beginEdit` sets it, and `finish` clears all bits.
   */
  private byte flags = 0;
  /**
   * A value of 1 means the character before the cursor came from multi-tap and pressing the same
   * key again replaces it. A value of 0 means it is committed.
   */
  private byte tapState = 0;
  /**
   * Insertion index into `text`, kept between 0 and `text.length()`.
   */
  private int cursor = 0;
  /**
   * Horizontal text offset in pixels, 0 or negative, recomputed on each paint so the caret stays
   * visible.
   */
  private int scrollX = 0;
  /**
   * Started on the first `beginEdit`. Later edits wake it with `notify` instead of starting
   * another thread.
   */
  private Thread worker = null;
  private StringBuffer text = null;
  private Buffer menu = null;
  private Action deleteButton = null;
  private Action doneButton = null;
  private Action menuButton = null;
  /**
   * x, y, width and height of the edit box in screen coordinates, set by `beginEdit`.
   */
  private short[] bounds;
  private int fontId;
  private int lastKey = 0;
  /**
   * Tap counter for the current key, held in a one-element array and masked to 0..127 after each
   * tap.
   */
  private short[] tapIndex = {0};
  /**
   * Reset to 0 on every key. `cursorLoop` raises it on quiet ticks and closes an open tap when it
   * reaches 2.
   */
  private byte idleTicks = 0;
  /**
   * Toggles between -1 and 1. The caret is drawn only at 1.
   */
  private int cursorBlink = -1;
  private boolean enabled = true;
  /**
   * True when the latest key differs from the one before. Cleared once a character is inserted.
   */
  private boolean newKey = false;
  // Multi-tap character tables, indexed by digit key.
  private static final char[][] lowerTaps = {{' ', '0'}, {'.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1'},
      {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
      {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
  /**
   * Same layout as `lowerTaps` with capital letters. Row n is used for the key whose code is '0' +
   * n.
   */
  private static final char[][] upperTaps = {{' ', '0'}, {'.', '?', '!', ',', ':', '-', '\'', '(', ')', '"', '@', '1'},
      {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'},
      {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
  /**
   * Maximum number of characters `text` may hold.
   */
  private int maxLength;
  /**
   * A value of 65536 (the MIDP PASSWORD flag) makes `paint` draw '*' for each character.
   */
  private int constraints;
  /**
   * 0 selects `lowerTaps` and "abc", and 1 selects `upperTaps` and "ABC".
   */
  private byte caseMode = 0;
  private Command submitCommand;
  private Command optionsCommand;
  private Command clearCommand;
  private Command cancelCommand;
  private Command insertCommand;
  /**
   * Displayables to return to when the entry list or the entry edit box is closed.
   */
  private Stack history = new Stack();
  private BrowserScreen screen = BrowserScreen.getInstance();
  /**
   * The tab's soft keys and menu as they were before editing. `finish` puts them back.
   */
  private Action savedLeft;
  private Action savedRight;
  private Buffer savedMenu;
  private static TextEditor instance = new TextEditor();

  private TextEditor() {
    this.savedLeft = null;
    this.savedRight = null;
    this.savedMenu = null;
  }

  public static TextEditor getInstance() {
    return instance;
  }

  public final boolean isActive() {
    return Flags.isSet(this.flags, 1);
  }

  public final void paint(Painter g) {
    if (!this.isActive()) {
      return;
    }

    // The clip is narrowed to the box. The catch below swallows everything, so `restoreClip`
    // always runs.
    g.saveClip();
    g.graphics.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    try {
      g.setColor(0xFEFFA1);
      g.graphics.fillRect(this.bounds[0] + 1, this.bounds[1] + 1, this.bounds[2] - 2, this.bounds[3] - 2);
      g.setColor(Config.palette[148]);
      g.drawFrame(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, false);
      short left = this.bounds[0];
      int visibleWidth = this.bounds[2] - 10;
      int cursorOffset = 0;
      // Pixel width of the text before the caret.
      if(this.cursor > 0) {
        cursorOffset = ByteUtil.stringWidth(this.fontId, this.text.toString().substring(0, this.cursor));
      }

      // Keeps the caret inside the box. For example, a visible width of 90 with the caret at 120
      // px sets `scrollX` to -30, putting the caret at the right edge. Once the caret offset fits
      // within the width, the text is left-aligned again.
      if(this.scrollX + cursorOffset >= visibleWidth || cursorOffset >= visibleWidth) {
        this.scrollX = visibleWidth - cursorOffset;
      }
      else if(this.scrollX + cursorOffset < 0) {
        this.scrollX = -cursorOffset;
      }
      else if(cursorOffset < visibleWidth) {
        this.scrollX = 0;
      }

      int x = this.bounds[0] + this.scrollX + 5;
      int fontHeight = ByteUtil.fontHeight(this.fontId);
      // Centres the font vertically. For example, a height of 20 with a 13 px font gives an offset
      // of (20 - 13 + 1) >> 1 = 4.
      int textY = this.bounds[1] + ((this.bounds[3] - fontHeight + 1 >> 1));
      int caretX = 5;
      int length = this.text == null ? 0 : this.text.length();
      g.setFont(this.fontId);
      int index = 0;
      while(index < length) {
        // Password fields mask each character, but the open multi-tap character is still shown so
        // the user can see which letter is selected.
        char ch = this.constraints == 65536 ? '*' : this.text.charAt(index);
        if(index == this.cursor - 1 && this.tapState == 1) {
          ch = this.text.charAt(index);
        }

        int thisCharWidth = ByteUtil.charWidth(this.fontId, ch);
        // Characters that lie wholly left of the box only advance x and are not drawn.
        if(x + thisCharWidth < left) {
          x += thisCharWidth;
        }
        else {
          g.setColor(Config.palette[170]);
          // The open multi-tap character is drawn over a highlight in different colours.
          if(index == this.cursor - 1 && this.tapState == 1) {
            g.setColor(Config.palette[173]);
            g.graphics.fillRect(x, textY, thisCharWidth, fontHeight);
            g.setColor(Config.palette[171]);
            ch = this.text.charAt(index);
          }

          // Anchor 20 is TOP|LEFT in MIDP Graphics.
          g.graphics.drawChar(ch, x, textY + ByteUtil.baselineOffsets[this.fontId], 20);
          x += thisCharWidth;
          if(index == this.cursor - 1) {
            caretX = x - 1;
          }
        }

        ++index;
      }

      // With nothing before the caret, it sits at the left padding of the box.
      if(this.cursor == 0) {
        caretX = this.bounds[0] + 5;
      }

      ++caretX;
      // The caret is hidden while a tap is open and during the off half of the blink.
      if(this.tapState != 1 && this.cursorBlink == 1) {
        g.setColor(Config.palette[186]);
        g.graphics.fillRect(caretX, textY, 2, fontHeight);
      }

    } catch(Throwable ignored) {
    }
    g.restoreClip();
  }

  /**
   * Each item id (1..5) is passed to `handleAction`. Item 4's label shows the case that is not
   * currently active.
   */
  private void rebuildMenu() {
    if(this.menu != null) {
      this.menu.clear();
    }

    this.menu = new Buffer(5, -128, this.screen);
    this.menu.addItem(Strings.get(522), (byte) 1, null);
    this.menu.addItem(Strings.get(523), (byte) 2, null);
    this.menu.addItem(Strings.get(524), (byte) 3, null);
    this.menu.addItem(this.caseMode == 1 ? Strings.get(0x20E) : Strings.get(0x20D), (byte) 4, null);
    this.menu.addItem(Strings.get(527), (byte) 5, null);
    // The soft-key actions are created once per edit and compared by identity in `handleInput` and
    // `onSoftKey`.
    if (this.menuButton == null) {
      this.menuButton = new Action(Strings.get(416), (short) -1);
    }

    if(this.deleteButton == null) {
      this.deleteButton = new Action(Strings.get(224), (short) -1);
    }

    this.screen.getCurrentTab().setMenu(this.menu);
    if(this.doneButton == null) {
      this.doneButton = new Action(Strings.get(223), (short) -1);
    }

    // Picks Done or Delete for the right soft key, depending on whether text exists.
    this.refreshCommands();
  }

  private void clearCommands() {
    this.submitCommand = null;
    this.optionsCommand = null;
    this.clearCommand = null;
    this.cancelCommand = null;
    this.insertCommand = null;
  }

  /**
   * Ids 1–5 come from the menu and 6 from deletion. Any other id is ignored.
   */
  public final void handleAction(int action) {
    switch(action) {
      case 1:
        finish();
        return;

      case 2:
        this.showOptions();
        return;

      case 3:
        this.showTextBox(this.text.toString(), this.maxLength, this.constraints);
        return;

      // Toggling the case rebuilds the menu so item 4's label follows `caseMode`.
      case 4:
        if(this.caseMode == 0) {
          this.caseMode = 1;
          this.rebuildMenu();
          return;
        }

        this.caseMode = 0;
        this.rebuildMenu();
        return;

      case 5:
        this.setText("");
        return;

      case 6:
        this.deleteChar();
        return;
    }
  }

  /**
   * Replacing the text puts the cursor at its end and closes any open tap.
   */
  private void setText(String str) {
    this.text.setLength(0);
    this.text.append(str);
    this.cursor = this.text.length();
    this.tapState = 0;
    this.refreshCommands();
    this.screen.repaintAll();
  }

  /**
   * When a native TextBox is showing while the inline editor is active, its text goes back into
   * the inline buffer. Otherwise the text is inserted into the active page.
   */
  private void commitText(String text) {
    if(this.screen.display.getCurrent() instanceof TextBox && this.isActive()) {
      this.setText(text);
    }
    else {
      this.screen.getCurrentTab().getActivePage().insertText(text.toCharArray());
    }

    this.screen.resetToCurrent();
  }

  private boolean handleSpecialKey(int keycode) {
    // Returns false for other codes, so `handleInput` can treat them as characters.
    if(!KeyUtil.isNavigationKey(keycode) && keycode != 8 && keycode != 10 && keycode != 13 && keycode != 42) {
      return false;
    }

    switch(keycode) {
      case 1:
      case 6:
        this.finish();
        break;

      // Moving left from position 0 wraps the cursor to the end.
      case 2:
        --this.cursor;
        if(this.cursor < 0) {
          this.cursor = this.text.length();
        }

        this.tapState = 0;
        break;

      // Moving right past the end wraps the cursor to 0.
      case 5:
        ++this.cursor;
        if(this.cursor > this.text.length()) {
          this.cursor = 0;
        }

        this.tapState = 0;
        break;

      case 8:
      case 10:
      case 13:
        this.handleAction(1);
        this.tapState = 0;
        break;

      // Opens the native TextBox with the current text.
      case 42:
        this.handleAction(3);
        break;
    }

    // Any special key closes an open tap.
    this.tapState = 0;
    this.screen.repaintAll();
    return true;
  }

  public final void handleInput(int keyCode, int type) {
    // `keyChanged` stays fixed for this call, while `newKey` is cleared once a character is
    // inserted.
    boolean keyChanged = this.lastKey != keyCode;
    // Restarts the idle count so `cursorLoop` does not close a tap during typing.
    this.idleTicks = 0;
    this.newKey = this.lastKey != keyCode;
    this.lastKey = keyCode;
    int command = this.screen.mapCommandCode(keyCode);
    // When the right soft key is showing Delete, its code is remapped to -8 so it acts as a clear
    // key.
    if(command == -7 && this.screen.getCurrentTab().getRightCommand() == this.deleteButton) {
      command = -8;
    }

    switch(type) {
      case 1:
      case 2: {
        // A repeat of the right soft key is ignored while it shows Done.
        if(type == 2 && command == -7 && this.screen.getCurrentTab().getRightCommand() == this.doneButton) {
          return;
        }

        if(KeyUtil.isClearKey(command)) {
          this.deleteChar();
          break;
        }

        boolean handled;
        // Command keys, and any key while the tab menu is in state 1, go to the screen instead of
        // the text.
        if(!KeyUtil.isCommandKey(command) && this.screen.getCurrentTab().getMenu().state != 1) {
          handled = false;
        }
        else {
          this.screen.onKeyPressHold(command);
          handled = true;
        }

        if(!handled && !this.handleSpecialKey(command)) {
          // Below `maxLength` a key is always accepted. At the limit it is accepted only to cycle
          // the open tap of the same key. For example, with max 10 and 10 characters, pressing '2'
          // again changes 'a' to 'b', while a different key falls through to close the tap.
          if(this.text.length() <= this.maxLength
              && (this.text.length() != this.maxLength || this.tapState != 0)
              && (this.text.length() != this.maxLength || !this.newKey)) {
            boolean printable = false;
            // Keys that are neither digits nor printable ASCII (32..126) are ignored.
            if(!KeyUtil.isDigitKey(command) && !(printable = command >= 32 && command <= 126)) {
              break;
            }

            // Printable keys and digits in direct mode insert the key itself instead of cycling.
            boolean direct = printable || KeyUtil.isDigitKey(command) && KeyMapping.isQwerty();
            char[][] taps = this.caseMode == 0 ? TextEditor.lowerTaps : TextEditor.upperTaps;
            if(type != 1 && !direct) {
              // A held key selects the last character of its group.
              if(type == 2 && this.tapState == 1) {
                // Key codes '0'..'9' are 48..57, so `command - 48` selects the row. For example,
                // holding '7' replaces the open character with '7', the last of p, q, r, s, 7.
                char last = taps[command - 48][taps[command - 48].length - 1];
                char previous = this.text.charAt(this.cursor - 1);
                this.text.setCharAt(this.cursor - 1, last);
                this.refreshCommands();
                if(previous != last) {
                  this.screen.invalidate(516);
                }

                this.tapState = 1;
              }
            }
            else {
              // A different key restarts its cycle at the first character.
              if(keyChanged) {
                this.tapIndex[0] = 0;
              }

              // Repeated taps cycle through the row. For example, pressing '2' four times gives a,
              // b, c, 2, and a fifth press wraps back to 'a'.
              char ch = direct ? ((char)command) : taps[command - 48][this.tapIndex[0]++ % taps[command - 48].length];
              this.tapIndex[0] &= 0x7f;
              // The same key while its tap is open replaces the previous character instead of
              // inserting a new one.
              if(this.tapState == 1 && !keyChanged && !direct) {
                this.text.setCharAt(this.cursor - 1, ch);
              }
              else if(this.text.length() < this.maxLength) {
                this.text.insert(this.cursor, ch);
                ++this.cursor;
                this.newKey = false;
              }

              // Direct input is committed at once. Multi-tap input stays open for further taps.
              this.tapState = direct ? (byte) 0 : (byte) 1;
              this.refreshCommands();
              this.screen.invalidate(516);
            }

            this.screen.repaintAll();
            break;
          }

          // The key was rejected at the length limit, so the open tap is closed.
          this.tapState = 0;
        }
        break;
      }

      default:
        break;
    }

    this.screen.repaintAll();
  }

  private void refreshCommands() {
    // The right soft key is Done when the text is empty and Delete otherwise.
    if(this.text == null || this.text.length() <= 0) {
      this.screen.getCurrentTab().setCommands(this.menuButton, this.doneButton);
      this.screen.invalidate(8);
    }
    else {
      this.screen.getCurrentTab().setCommands(this.menuButton, this.deleteButton);
      this.screen.invalidate(8);
    }

    this.screen.repaintAll();
  }

  /**
   * Removes the character before the cursor. At cursor 0 nothing is deleted and the cursor stays
   * at 0.
   */
  private void deleteChar() {
    if(this.tapState == 0 || this.tapState == 1) {
      if(this.cursor - 1 >= 0) {
        this.text.deleteCharAt(this.cursor - 1);
      }

      --this.cursor;
      if(this.cursor < 0) {
        this.cursor = 0;
      }

      this.screen.invalidate(512);
    }

    this.tapState = 0;
    this.refreshCommands();
    this.screen.repaintAll();
  }

  /**
   * Actions 600–606 drive the stored-entry list and its edit box and return early. The remaining
   * commands come from the native TextBox. After a failure in the first part, the code goes back
   * to the current screen and still runs the second part.
   */
  public final void commandAction(Command c, Displayable d) {
    String value;
    try {
      // A command with an empty label and type 1 on a `ChoiceList` whose `listType` is not 2 is
      // treated as that list's own select command.
      if(c.getLabel().length() == 0 && (c.getCommandType() == 1) && d instanceof ChoiceList && ((ChoiceList)d).listType != 2) {
        c = ((ChoiceList)d).selectCommand;
      }

      if(c instanceof Action) {
        Action action = (Action)c;
        switch(action.id) {
          // Inserts the selected entry at the cursor, either into the inline buffer or into the
          // TextBox that opened the list. If the entry does not fit, a note is shown and the
          // TextBox is pushed back so the list stays usable.
          case 600: {
            int selected = ((List)d).getSelectedIndex();
            if(selected == -1) {
              this.screen.display.setCurrent((Displayable)this.history.pop());
              return;
            }

            String entry = (String)Bookmarks.entries.elementAt(selected);
            Displayable previous = (Displayable)this.history.pop();
            try {
              if(!(previous instanceof TextBox)) {
                int remaining = this.maxLength - this.text.length();
                if(entry.length() <= remaining) {
                  this.text.insert(this.cursor, entry);
                  this.cursor += entry.length();
                  this.tapState = 0;
                }
                else {
                  this.screen.showNote(Strings.get(142));
                  this.history.push(previous);
                  return;
                }
              }
              else {
                TextBox box = (TextBox)previous;
                try {
                  int remaining = box.getMaxSize() - box.size();
                  if(entry.length() <= remaining) {
                    box.insert(entry, box.getCaretPosition());
                  }
                  else {
                    this.screen.showNote(Strings.get(142));
                    this.history.push(previous);
                    return;
                  }
                }
                catch(Exception e) {
                  // If inserting at the caret throws, the entry is appended at the end of the box
                  // instead.
                  box.setString(new StringBuffer().append(box.getString()).append(entry).toString());
                }
              }
            }
            catch(Exception e) {
              this.screen.showError();
              return;
            }

            this.screen.display.setCurrent(previous);
            return;
          }

          case 601: {
            int selected = ((List)d).getSelectedIndex();
            if(selected != -1) {
              // Store and list indices match because `showOptions` appends entries in store order.
              Bookmarks.entries.removeElementAt(selected);
              ((List)d).delete(selected);
            }

            return;
          }

          case 602:
            if(!Bookmarks.entries.isEmpty()) {
              // The list is pushed so the alert's command can return to it.
              this.history.push((List)d);
              ByteUtil.showAlert(this.screen.display, Strings.get(158), d, 0, 0, this.screen.clearClipboardCommand);
            }

            return;

          case 603:
            this.screen.display.setCurrent((Displayable)this.history.pop());
            return;

          case 604: {
            int selected = ((List)d).getSelectedIndex();
            if(selected != -1) {
              this.history.push(d);
              String entry = (String)Bookmarks.entries.elementAt(selected);
              // The box capacity is the entry length plus 512, as clamped by `Device`.
              int size = Device.getInstance().clampToLimit(entry.length() + 512);
              // The title "[index]" carries the entry index that action 605 parses back.
              TextBox box = new TextBox(new StringBuffer().append("[").append(selected).append("]").toString(), entry, size, 0);
              box.addCommand(new Action(Strings.get(82), (short) 605));
              box.addCommand(new Action(Strings.get(86), (short) 606, 3, 3));
              box.setCommandListener(this);
              this.screen.display.setCurrent(box);
              return;
            }

            this.screen.showNote(Strings.get(80));
            return;
          }

          case 605: {
            TextBox box = (TextBox)d;
            String title = box.getTitle();
            value = box.getString();
            // The entry index is stored in the title as "[index]".
            int index = Integer.parseInt(title.substring(1, title.length() - 1));
            List list = (List)this.history.pop();
            // Saving an empty value deletes the entry. Otherwise the entry is replaced and its
            // list label is cut to 100 characters, matching `showOptions`.
            if(HtmlLexer.isEmpty(value)) {
              Bookmarks.entries.removeElementAt(index);
              list.delete(index);
            }
            else {
              Bookmarks.entries.setElementAt(value, index);
              if(value.length() > 100) {
                value = value.substring(0, 100);
              }

              list.set(index, value, null);
            }

            this.screen.display.setCurrent(list);
            return;
          }

          case 606:
            this.screen.display.setCurrent((List)this.history.pop());
            break;
        }

        return;

      }
    }
    catch(Exception e) {
      this.screen.resetToCurrent();
    }

    try {
      if(d instanceof TextBox) {
        TextBox box = (TextBox)d;
        value = box.getString();
        // After a submit from a page field with no inline edit active, the commands are dropped so
        // the next `showTextBox` creates fresh ones.
        if(c == this.submitCommand) {
          this.commitText(value);
          if(!this.isActive()) {
            this.clearCommands();
          }
        }
        else if(c == this.cancelCommand) {
          this.screen.resetToCurrent();
        }
        else if(c == this.clearCommand) {
          box.setString("");
        }
        else if(c == this.optionsCommand) {
          this.showOptions();
        }
        else if(c == this.insertCommand) {
          this.screen.addToClipboard(value, null);
        }
        this.screen.repaintAll();
        return;

      }

      if(c == this.cancelCommand) {
        this.screen.resetToCurrent();
      }
      return;
    }
    catch(Exception e) {
      this.screen.resetToCurrent();
      return;
    }
  }

  public static boolean isInputAllowed() {
    if(Device.isNativeInputSupported() && !Device.isNativeInputBlocked()) {
      return true;
    }

    return false;
  }

  private void showOptions() {
    // The current screen is pushed first so actions 600 and 603 can return to it.
    this.history.push(this.screen.display.getCurrent());
    if(Bookmarks.entries.size() == 0) {
      this.screen.showNote(Strings.get(80));
      return;
    }

    ChoiceList list = new ChoiceList(Strings.get(81));
    int i;
    for(i = 0; i < Bookmarks.entries.size(); ++i) {
      // Null entries show as empty, and long ones are cut to 100 characters for display only.
      String entry = HtmlLexer.nullToEmpty((String)Bookmarks.entries.elementAt(i));
      if(entry.length() > 100) {
        entry = entry.substring(0, 100);
      }

      list.append(entry, null);
    }

    list.setSelectedIndex(0, true);
    list.addCommand(new Action(Strings.get(82), (short) 600, 4, 1));
    list.addCommand(new Action(Strings.get(115), (short) 604, 4, 1));
    list.addCommand(new Action(Strings.get(84), (short) 601, 4, 1));
    list.addCommand(new Action(Strings.get(85), (short) 602, 4, 1));
    list.addCommand(new Action(Strings.get(86), (short) 603, 3, 1));
    list.setCommandListener(this);
    this.screen.display.setCurrent(list);
  }

  public final void showTextBox(String text, int maxLen, int constraints) {
    // The five commands are created once and shared by every TextBox this method opens.
    if(this.submitCommand == null) {
      this.submitCommand = new Command(Strings.get(421), 4, 1);
      this.optionsCommand = new Command(Strings.get(434), 4, 3);
      this.clearCommand = new Command(Strings.get(433), 4, 3);
      this.cancelCommand = new Command(Strings.get(417), 3, 99);
      this.insertCommand = new Command(Strings.get(375), 4, 3);
    }

    TextBox box = null;
    try {
      // The MIDP TextBox constructor throws `IllegalArgumentException` when the text exceeds
      // `maxLen` or breaks the constraints. The retry below repairs both.
      box = new TextBox(Strings.get(143), text, maxLen, constraints);
    }
    catch(IllegalArgumentException e) {
      e.printStackTrace();
      // Constraint bit 2 is MIDP NUMERIC, so every non-digit is removed. For example, "12a3"
      // becomes "123".
      if((constraints & 2) != 0) {
        // Numeric box: keep only digits.
        StringBuffer digits = new StringBuffer(text);
        int i;
        for(i = 0; i < digits.length(); ++i) {
          if(digits.charAt(i) < '0' || digits.charAt(i) > '9') {
            digits.deleteCharAt(i);
            // Steps back so the character that shifted into slot i is checked too.
            --i;
          }
        }

        text = digits.toString();
        if(this.isActive()) {
          this.setText(digits.toString());
        }
      }

      // Any box: keep the text it can hold.
      text = text.length() > maxLen ? text.substring(0, maxLen) : text;
      box = new TextBox(Strings.get(143), text, maxLen, constraints);
    }

    box.addCommand(this.submitCommand);
    box.addCommand(this.optionsCommand);
    box.addCommand(this.clearCommand);
    box.addCommand(this.cancelCommand);
    // The clipboard command is not offered for password boxes.
    if((constraints & 65536) == 0) {
      box.addCommand(this.insertCommand);
    }

    box.setCommandListener(this);
    this.screen.display.setCurrent(box);
  }

  public final void beginEdit(String text, int maxLen, int inputConstraints, byte[] data) {
    // A second call while editing is ignored.
    if(this.isActive()) {
      return;
    }

    boolean scrolled = true;
    Page page = this.screen.getCurrentTab().getActivePage();
    int[] position = page.getElementPosition(page.selectedNode, page.focusIndex);
    short width = ((short)LayoutBox.getWidth(page, page.selectedNode, page.focusIndex));
    short height = ((short)LayoutBox.getHeight(page, page.selectedNode, page.focusIndex));
    this.fontId = LayoutBox.getFont(page, LayoutBox.getStyleIndex(data));
    int lineHeight = ByteUtil.fontHeight(this.fontId) + 6;
    // Scroll the page so the edited field is fully visible.
    if(position[1] < page.scrollY + lineHeight) {
      scrolled = page.scrollBy(0, -(page.scrollY - position[1] + lineHeight + 4));
      // The scroll target is applied at once, so the position read next reflects it.
      page.scrollY = page.targetScrollY;
    }
    else if(position[1] + lineHeight > page.scrollY + page.viewHeight) {
      scrolled = page.scrollBy(0, position[1] - (page.scrollY + page.viewHeight) + lineHeight + 4);
      page.scrollY = page.targetScrollY;
    }

    // `isEnabled` reports whether the scroll succeeded. When no scroll was needed, this stays
    // true.
    TextEditor.instance.enabled = scrolled;
    // The field position is read again after scrolling.
    position = page.getElementPosition(page.selectedNode, page.focusIndex);
    this.screen.freeMemoryIfBelow(262144);
    PageWindow tab = this.screen.getCurrentTab();
    // The tab's current soft keys and menu are saved before `rebuildMenu` replaces them. `finish`
    // restores them.
    this.savedLeft = tab.getBaseLeft();
    this.savedRight = tab.getBaseRight();
    this.savedMenu = tab.getMenu();
    this.flags |= 1;
    this.maxLength = maxLen;
    this.constraints = inputConstraints;
    // A field font of -1 falls back to the bar font.
    this.fontId = this.fontId != -1 ? this.fontId : ((int)BrowserScreen.barFont);
    this.text = new StringBuffer(text);
    this.cursor = this.text.length();
    page = this.screen.getCurrentTab().getActivePage();
    Page currentPage = this.screen.getCurrentTab().getCurrentPage();
    // Converts page coordinates to screen coordinates by subtracting the scroll and adding the
    // page top, plus the tab bar offset when one is shown.
    int x = position[0] - page.scrollX;
    int y = position[1] - page.scrollY + page.top;
    if(currentPage.hasTabBar()) {
      y += currentPage.top;
    }

    position = new int[]{x, y};
    this.bounds = new short[]{((short)position[0]), ((short)position[1]), width, height};
    this.rebuildMenu();
    if(this.worker == null) {
      this.worker = new WorkerThread(24, this);
      this.worker.start();
    }
    else {
      // The worker waits in `cursorLoop` while the editor is inactive. The active flag is already
      // set above, so this `notify` resumes it.
      synchronized(this) {
        this.notify();
      }
    }

    this.screen.invalidate(62);
    this.screen.repaintAll();
  }

  private void finish() {
    // The text is committed before the buffer is cleared and released.
    this.commitText(this.text.toString());
    WebClient.localeLoader.clearEditorRepaint();
    this.text.setLength(0);
    this.text = null;
    this.menu = null;
    this.deleteButton = null;
    this.doneButton = null;
    this.bounds = null;
    this.clearCommands();
    PageWindow currentTab = this.screen.getCurrentTab();
    // Puts back the menu and soft keys saved by `beginEdit`.
    currentTab.setMenu(this.savedMenu);
    currentTab.setCommands(this.savedLeft, this.savedRight);
    // Clearing the flags makes `cursorLoop` wait and makes `paint` draw nothing.
    this.flags = 0;
    this.tapState = 0;
    this.cursor = 0;
    this.scrollX = 0;
    this.screen.state = 0;
    this.lastKey = 0;
    this.tapIndex[0] = ((short)0);
    this.idleTicks = 0;
    this.screen.repaintAll();
  }

  // Blinks the caret and ends a pending multi-tap after idle ticks; waits while the editor is inactive.
  public final void cursorLoop() {
    int count = this.screen.actionCount;
    while(true) {
      try {
        while(true) {
          // A tick in which the screen handled an action only records the new count, so activity
          // never advances the idle count.
          if(count != this.screen.actionCount) {
            count = this.screen.actionCount;
          }
          else if(this.idleTicks >= 2) {
            this.idleTicks = -1;
            this.tapIndex[0] = 0;
            if(this.tapState == 1) {
              this.tapState = 0;
              this.screen.invalidate(4);
            }

            this.cursorBlink = -this.cursorBlink;
          }
          else if(this.screen.state == 0) {
            ++this.idleTicks;
          }

          this.screen.invalidate(512);
          this.screen.repaintAll();
          if(this.isActive()) {
            Thread.sleep(200L);
            continue;
          }

          // The active flag is rechecked under the lock before waiting.
          synchronized(this) {
            if(!this.isActive()) {
              this.wait();
            }
          }
        }
      }
      catch(Throwable ignored) {
      }
    }
  }

  /**
   * Draws the case label in the bar. On devices without a full keyboard, while a tap is open, it
   * also draws a box at the right listing the last key's characters with the current one
   * highlighted.
   */
  public final void paintCursor(Painter g, int barHeight) {
    if(barHeight == 0 || this.text.length() > this.maxLength) {
      return;
    }

    char[][] taps;
    String label;
    if(this.caseMode == 0) {
      taps = TextEditor.lowerTaps;
      label = "abc";
    }
    else {
      taps = TextEditor.upperTaps;
      label = "ABC";
    }

    byte font = BrowserScreen.barFont;
    // Digit key codes 48..57 map to rows 0..9 of the tap tables.
    int keyIndex = this.lastKey - 48;
    int padding = ByteUtil.fontPadding(font);
    int boxHeight = ByteUtil.fontHeight(font) + 2;
    int labelX = padding + 6;
    // `barHeight` is reused as the top y that centres the helper box in the bar.
    barHeight = barHeight - boxHeight >> 1;
    g.setColor(Config.palette[188]);
    g.setFont(BrowserScreen.barFont);
    g.graphics.drawString(label, labelX, barHeight + 1, 20);
    if(!Device.isFullKeyboard() && this.tapState == 1) {
      int boxWidth = ByteUtil.charsWidth(font, taps[keyIndex]) + 6;
      char current = this.text.charAt(this.cursor - 1);
      int x = BrowserScreen.screenWidth - boxWidth - (padding << 1);
      g.setColor(Config.palette[187]);
      g.drawFrame(x, barHeight, boxWidth, boxHeight, 0, false);
      g.graphics.fillRect(x + 1, barHeight + 1, boxWidth - 2, boxHeight - 2);
      x += 3;
      int i;
      for(i = 0; i < taps[keyIndex].length; ++i) {
        g.setColor(Config.palette[188]);
        if(current == taps[keyIndex][i]) {
          g.setColor(Config.palette[189]);
          g.graphics.fillRect(x, barHeight + 1, ByteUtil.charWidth(font, taps[keyIndex][i]), boxHeight - 2);
          g.setColor(Config.palette[188]);
        }

        g.graphics.drawChar(taps[keyIndex][i], x, barHeight + 1 + ByteUtil.baselineOffsets[BrowserScreen.barFont], 20);
        x += ByteUtil.charWidth(font, taps[keyIndex][i]);
      }
    }
  }

  public final void onSoftKey(Action cmd) {
    if(cmd == this.doneButton) {
      this.finish();
    }
    else if(cmd == this.deleteButton) {
      this.deleteChar();
    }
    else if(cmd == this.menuButton) {
      this.menu.open(this.screen.getCurrentTab());
      this.screen.repaintAll();
    }
    else {
      // Soft-key actions that are not the editor's own go to the tab.
      this.screen.getCurrentTab().executeCommand(cmd);
    }
  }

  public final boolean isEnabled() {
    return this.enabled;
  }
}
