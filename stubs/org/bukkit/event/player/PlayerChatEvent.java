// Stand-in for the Bukkit API: a player chats (the synchronous event).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerChatEvent extends Event {
	public PlayerChatEvent(Player player) {
		super(player);
	}
}
