// Stand-in for the Bukkit API: the base of a plugin, with its config.yml in the plugin's folder.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private final Server server = Bukkit.getServer();
	private final File configFile = new File(server.getPluginFolder(), "config.yml");
	private FileConfiguration config;

	/**
	 * Reads only the file; Bukkit's getConfig also takes defaults from the config.yml in the
	 * plugin jar.
	 */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration();
			if (configFile.exists()) {
				config.load(configFile);
			}
		}
		return config;
	}

	public void saveConfig() {
		getConfig().save(configFile);
	}

	public Server getServer() {
		return server;
	}

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
