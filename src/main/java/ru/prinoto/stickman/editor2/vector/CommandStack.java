/*
 * An ordered list of commands, bottom first; copy() builds a new stack from each command's own
 * copy().
 */
package ru.prinoto.stickman.editor2.vector;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.commands.BaseCommand;

public class CommandStack extends LinkedList<BaseCommand> {

    public CommandStack copy() {
        CommandStack copy = new CommandStack();
        for (BaseCommand command : this) {
            copy.add(command.copy());
        }
        return copy;
    }
}
