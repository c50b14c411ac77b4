/*
 * Process-wide static map from integer keys to command lists, shared by all its users.
 */
package ru.prinoto.stickman.editor2.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandsHeap {

    public static Map<Integer, List<BaseCommand>> sCommands = new HashMap<Integer, List<BaseCommand>>();
}
