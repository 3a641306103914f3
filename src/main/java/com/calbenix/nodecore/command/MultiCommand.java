/*
 * Groups several commands into one undoable step. Run and redo call each subcommand in the order
 * it was added. Undo calls them in reverse. A group with no subcommands marks itself as a no-op
 * when run.
 */
package com.calbenix.nodecore.command;

import java.util.ArrayList;

public class MultiCommand extends Command {

  ArrayList<Command> subcommands;

  public void undo() {
    if (subcommands != null) {
      // Reverse order means the last command to run is the first one undone, so each undo sees the
      // state its own run left behind.
      for (int i = subcommands.size()-1; i >= 0; --i)
        subcommands.get(i).undo();
    }
  }

  public void redo() {
    if (subcommands != null) {
      for (int i = 0; i < subcommands.size(); ++i)
        subcommands.get(i).redo();
    }
  }

  public void run() {
    if (subcommands.size() < 1) {
      noOp = true;
    } else {
      for (int i = 0; i < subcommands.size(); ++i)
        subcommands.get(i).run();
    }
  }

  public MultiCommand() {
    super("MultiCommand");
    subcommands = new ArrayList<Command>();
  }

  public MultiCommand(Command first) {
    this();
    subcommands.add(first);
  }

  public MultiCommand(Command first, Command second) {
    this();
    subcommands.add(first);
    subcommands.add(second);
  }

  public MultiCommand(Command first, Command second, Command third) {
    this();
    subcommands.add(first);
    subcommands.add(second);
    subcommands.add(third);
  }

  public void append(Command cmd) {
    subcommands.add(cmd);
  }

}
