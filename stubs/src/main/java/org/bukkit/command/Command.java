// Stand-in for Paper's API: a command, as handed to a command executor.
package org.bukkit.command;

public class Command {
}
