// Stand-in for a Bukkit game server, not a real one: it loads the plugin that plugin.yml names, as a server
// does, and takes players' actions as lines on standard input (README.md lists them). It prints what players see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A class that also reads action lines, whereas Bukkit's Server is an interface the game server
 * implements.
 */
public class Server {
	private static final Map<String, Function<Player, Event>> ACTIONS = Map.of("move", PlayerMoveEvent::new,
			"place", BlockPlaceEvent::new, "break", BlockBreakEvent::new, "drop", PlayerDropItemEvent::new,
			"tab", PlayerChatTabCompleteEvent::new);
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final File root;
	private final PrintStream out;
	private final CommandSender console;
	private Map<String, Map<String, Object>> commands;
	private File pluginFolder;
	private PluginManager pluginManager;
	private JavaPlugin plugin;

	public Server(File root, PrintStream out) {
		this.root = root;
		this.out = out;
		console = message -> out.println("[CONSOLE] " + message);
		Bukkit.server = this;
		load();
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			server.handle(line);
		}
	}

	@SuppressWarnings("unchecked")
	private void load() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			Map<String, Object> description = new Yaml().load(in);
			commands = (Map<String, Map<String, Object>>) description.get("commands");
			pluginFolder = new File(root, "plugins/" + description.get("name"));
			pluginManager = new PluginManager();
			plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
			plugin.onEnable();
			out.println("Enabled " + description.get("name") + " " + description.get("version"));
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Could not load the plugin that plugin.yml names", e);
		}
	}

	public void handle(String line) {
		String[] words = line.trim().split("\\s+");
		String[] head = line.trim().split("\\s+", 3);
		Player player = words.length > 1 ? players.get(words[1]) : null;
		try {
			if (words[0].startsWith("/")) {
				dispatch(console, line.trim().substring(1));
			} else if (words[0].equals("reload")) {
				// Reload here only builds a new PluginManager and enables a new plugin; Bukkit's
				// reload also disables the old plugins first.
				load();
			} else if (words[0].equals("join") && words.length > 1) {
				player = new Player(this, words[1], Arrays.asList(words).subList(2, words.length));
				players.put(words[1], player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			} else if (words[0].equals("status") && player != null) {
				out.println(player);
			} else if (player != null && player.isOnline()) {
				act(words[0], player, head.length > 2 ? head[2] : "");
			} else if (!line.isBlank()) {
				out.println("No such action or online player: " + line);
			}
		} catch (RuntimeException e) {
			out.println("Error: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
		}
	}

	private void act(String action, Player player, String text) {
		Event event;
		if (action.equals("chat") && text.startsWith("/")) {
			event = new PlayerCommandPreprocessEvent(player, text);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				dispatch(player, text.substring(1));
			}
		} else if (action.equals("chat")) {
			AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(getOnlinePlayers()));
			pluginManager.callEvent(chat);
			event = new PlayerChatEvent(player);
			event.setCancelled(chat.isCancelled());
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				chat.getRecipients().forEach(recipient -> recipient.sendMessage("<" + player.getName() + "> " + text));
			}
		} else if (ACTIONS.containsKey(action)) {
			event = ACTIONS.get(action).apply(player);
			pluginManager.callEvent(event);
		} else {
			out.println("No such action: " + action);
			return;
		}
		if (event.isCancelled()) {
			out.println(action + " by " + player.getName() + " was cancelled");
		}
	}

	public boolean dispatch(CommandSender sender, String commandLine) {
		if (sender instanceof Player) {
			out.println(((Player) sender).getName() + " issued server command: /" + commandLine);
		}
		String[] words = commandLine.trim().split("\\s+");
		String name = words[0].toLowerCase(Locale.ROOT);
		if (!commands.containsKey(name)) {
			sender.sendMessage("Unknown command");
			return false;
		}
		if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// Sends the usage as written in plugin.yml, and null when there is none; Bukkit
			// replaces <command> with the label and sends nothing for an empty usage.
			sender.sendMessage(String.valueOf(commands.get(name).get("usage")));
		}
		return true;
	}

	public void print(String line) {
		out.println(line);
	}

	public File getPluginFolder() {
		return pluginFolder;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
	}
}
