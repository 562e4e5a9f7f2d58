// Stand-in for Paper's API: the game modes that the plug-in and the console use.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
