// Stand-in for Paper's API: the base of all events.
package org.bukkit.event;

public abstract class Event {
}
