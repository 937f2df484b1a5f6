// Stand-in for the Bukkit API: a player on the stand-in server, with its permissions, potion effects and flight.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final List<String> permissions;
	private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
	private boolean online = true;
	private boolean flying;
	private boolean allowFlight;

	public Player(Server server, String name, List<String> permissions) {
		this.server = server;
		this.name = name;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only the names given at join count; Bukkit also applies operator status and permission
	 * defaults.
	 */
	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public void kickPlayer(String message) {
		online = false;
		server.print(name + " was kicked: " + message);
	}

	public boolean isOnline() {
		return online;
	}

	public boolean performCommand(String command) {
		return server.dispatch(this, command);
	}

	public boolean teleport(Player destination) {
		server.print(name + " was teleported to " + destination.getName());
		return true;
	}

	public boolean addPotionEffect(PotionEffect effect, boolean force) {
		if (!force && effects.containsKey(effect.getType())) {
			return false;
		}
		effects.put(effect.getType(), effect);
		return true;
	}

	public void removePotionEffect(PotionEffectType type) {
		effects.remove(type);
	}

	public boolean isFlying() {
		return flying;
	}

	public void setFlying(boolean value) {
		if (value && !allowFlight) {
			throw new IllegalArgumentException("Cannot make " + name + " fly: flight is not allowed");
		}
		flying = value;
	}

	public boolean getAllowFlight() {
		return allowFlight;
	}

	/**
	 * Leaves flying as it was; Bukkit's player also stops flying when flight is disallowed.
	 */
	public void setAllowFlight(boolean flight) {
		allowFlight = flight;
	}

	@Override
	public String toString() {
		return name + ": online " + online + ", flying " + flying + ", allowed to fly " + allowFlight + ", effects " + effects.values();
	}
}
