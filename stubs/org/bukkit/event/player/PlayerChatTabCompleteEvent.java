// Stand-in for the Bukkit API: a player presses tab in chat.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerChatTabCompleteEvent extends Event {
	public PlayerChatTabCompleteEvent(Player player) {
		super(player);
	}
}
