/*
 * Locks players who hold the configured permission behind a password until they run /login or
 * /register. On join, and for players already online at enable, they are marked not logged in,
 * blinded and set flying. Event handlers then cancel or kick on their moves, chat, commands,
 * building, item drops and tab completion. Passwords live in the plugin config under each player's
 * name as PBKDF2 strings built by hashPassword and checked by checkPassword, which also accepts
 * entries in the shifted form made by encode and rewrites them as PBKDF2. Every handler reads the
 * shared loggedIn map, while canFly and isFly keep the flight state seen at join so a login can
 * restore it.
 */
package mc.bukkit.MSWS.Authenticate;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Main extends JavaPlugin implements Listener{
	/**
	 * Maps each locked-in player to whether they have logged in. Handlers read it with
	 * getOrDefault(..., true), so players never put here, such as those without NecessaryPerm, are
	 * treated as logged in. It is a ConcurrentHashMap because onOtherChat reads it from the async
	 * chat event.
	 */
	ConcurrentHashMap<Player, Boolean> loggedIn =  new ConcurrentHashMap<Player, Boolean>();
	/**
	 * Only the default for the BlockedPhrases key; register and setpass check the list read back
	 * from config.
	 */
	String[] blockedWords = {"password", "123", "minecraft", "0000"};
	/**
	 * Default OnLoginCommands, each run as the player after a correct /login with %player%
	 * replaced by their name.
	 */
	String[] defaultCommands = {"say hello world!", "tell %player% I have logged in!", "mv tp %player% Hub"};
	FileConfiguration config = this.getConfig();
	/**
	 * One counter for all locked players, so the every-tenth-move reminder in onMove is spread
	 * across everyone rather than kept per player.
	 */
	int moveTicks = 0;
	/**
	 * Filled in onJoin with each player's flight state before it is forced on, and read back on
	 * login or register.
	 */
	HashMap<Player, Boolean> canFly = new HashMap<Player, Boolean>();
	HashMap<Player, Boolean> isFly = new HashMap<Player, Boolean>();
	public void onEnable() {
				// addDefault only fills keys the file lacks, and copyDefaults(true) followed by
				// saveConfig writes those missing keys out without changing values already set.
				config.addDefault("Prefix", "&9Security> ");
				config.addDefault("NecessaryPerm", "rank.trainee");
				config.addDefault("AdminPerm", "rank.admin");
				config.addDefault("LoggedIn", "Succesfully logged in");
				config.addDefault("KickReason", "Incorrect Password");
				config.addDefault("NoPerm", "Invalid perms!");
				config.addDefault("NoMatch", "Passwords do not match!");
				config.addDefault("Login", "Please login!");
				config.addDefault("Register", "Please register!");
				config.addDefault("Success", "Succesfully registered, remember your password!");
				config.addDefault("TooCommon", "Password is too common, please create a strong password");
				config.addDefault("TooShort", "Password must be longer than %size% chararcters");
				config.addDefault("MustLogin", "%player% must login before they can receive chat messages!");
				config.addDefault("NoPassword", "Player has not set a password");
				config.addDefault("SetPass", "Succesfully set %player%'s  password to %pass%");
				config.addDefault("BlockedPhrases", Arrays.asList(blockedWords));
				config.addDefault("OnLoginCommands", Arrays.asList(defaultCommands));
				config.addDefault("MinimumSize", 7);
				getServer().getPluginManager().registerEvents(this, this);
				config.options().copyDefaults(true);
				this.saveConfig();
				String perm = ChatColor.translateAlternateColorCodes('&', config.getString("NecessaryPerm"));
				// Locks anyone already online when the plugin is enabled. These players get no
				// canFly or isFly entry, so a later login sets both flight flags to false.
				for(Player target : Bukkit.getOnlinePlayers()) {
				if(target.hasPermission(perm)) {
					loggedIn.put(target, false);
					// createEffect takes a duration in ticks and an amplifier.
					PotionEffect blind = PotionEffectType.BLINDNESS.createEffect(999999999, 255);
					target.addPotionEffect(blind, true);
				}
				}
						
	}
	/**
	 * Reads every message from config on each call, then branches on the command name. A console
	 * sender gets a message in the first four branches and ends at the final return false.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
		String perm = config.getString("NecessaryPerm");
		String adminperm = config.getString("AdminPerm");
		String loggedin = ChatColor.translateAlternateColorCodes('&',config.getString("LoggedIn"));
		String kickreason = ChatColor.translateAlternateColorCodes('&',config.getString("KickReason"));
		String noperm = ChatColor.translateAlternateColorCodes('&',config.getString("NoPerm"));
		String nomatch = ChatColor.translateAlternateColorCodes('&',config.getString("NoMatch"));
		String register = ChatColor.translateAlternateColorCodes('&',config.getString("Register"));
		String successregister = ChatColor.translateAlternateColorCodes('&',config.getString("Success"));
		String common = ChatColor.translateAlternateColorCodes('&',config.getString("TooCommon"));
		String tooshort = ChatColor.translateAlternateColorCodes('&',config.getString("TooShort"));
		String nopass = ChatColor.translateAlternateColorCodes('&',config.getString("NoPassword"));
		String setpass = ChatColor.translateAlternateColorCodes('&',config.getString("SetPass"));
		int minsize = config.getInt("MinimumSize");
		// With MinimumSize 7 the message becomes "Password must be longer than 7 chararcters",
		// while the checks below accept lengths of 7 or more.
		tooshort = tooshort.replaceAll("%size%", minsize + "");
		List<String> blocked = config.getStringList("BlockedPhrases");
		List<String> commands = config.getStringList("OnLoginCommands");
		if(cmd.getName().equalsIgnoreCase("login")) {
			if(sender instanceof Player) {
				Player player = (Player) sender;
				if(player.hasPermission(perm)) {
					if(args.length == 1) {
						// A player counts as registered when the config has a top-level key equal
						// to their name.
						if(config.contains(player.getName())) {
							// A wrong password kicks the player instead of allowing another try in
							// the same session.
							if(checkPassword(player.getName(), args[0])) {
								for(String command : commands) {
								player.performCommand(command.replaceAll("%player%", player.getName()));
								}
								player.sendMessage(prefix + loggedin);
								// The player is flagged logged in only after the login commands
								// have run.
								loggedIn.put(player, true);
								player.removePotionEffect(PotionEffectType.BLINDNESS);
								// setFlying runs while flight is still allowed from onJoin.
								// setAllowFlight(false) afterwards also ends flight, so this order
								// leaves the state that was saved at join.
								player.setFlying(isFly.getOrDefault(player, false));
								player.setAllowFlight(canFly.getOrDefault(player, false));
								return true;
							} else {
								player.kickPlayer(kickreason);
								return true;
							}
						} else {
							player.sendMessage(prefix + register);
							return true;
						}
					} else {
						player.sendMessage(prefix + "/login [password]");
						return true;
					}
					
				} else {
					player.sendMessage(prefix + noperm);
					return true;
				}
			} else {
				sender.sendMessage("You must be a player to run this command!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("register")) {
			if(sender instanceof Player) {
				Player player = (Player) sender;
				if(player.hasPermission(perm)) {
					// Registering is refused once a key exists; changing the password goes through
					// /setpass instead.
					if(!config.contains(player.getName())) {
						if(args.length == 2) {
							if(args[0].equals(args[1])) {
								if(args[0].length() >= minsize) {
									boolean isvalid = true;
									for(String phrase : blocked) {
										// The match works both ways. "hunter123x" contains "123",
										// and "passwor" is contained in "password", so both are
										// rejected.
										if(args[0].contains(phrase) || phrase.contains(args[0])) {
											isvalid = false;
										}
									}
									if(isvalid) {
										// Registering counts as logging in at once, but
										// OnLoginCommands are not run here.
										loggedIn.put(player, true);
										config.set(player.getName(), hashPassword(args[0]));
										this.saveConfig();
										player.sendMessage(prefix + successregister);
										player.removePotionEffect(PotionEffectType.BLINDNESS);
										player.setFlying(isFly.getOrDefault(player, false));
										player.setAllowFlight(canFly.getOrDefault(player, false));
										return true;
									} else {
										player.sendMessage(prefix + common);
										return true;
									}
								} else {
									player.sendMessage(prefix + tooshort);
									return true;
								}
							} else {
								player.sendMessage(prefix + nomatch);
								return true;
							}
						} else {
							player.sendMessage(prefix+ "/register [password] [repeat password]");
							player.sendMessage(prefix + "Please note that spaces are not allowed!");
							player.sendMessage(prefix + "" + ChatColor.RED + "Your password is securly encrypted");
							return true;
						}
					} else {
						player.sendMessage(prefix + "You already have a password! Do /setpass to change it!");
						return true;
					}
				} else {
					player.sendMessage(prefix + noperm);
					return true;
				}
			} else {
				sender.sendMessage("You must be a player to run this command!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("setpass")) {
			if(sender instanceof Player) {
				Player player = (Player) sender;
				if(player.hasPermission(perm)) {
					if(config.contains(player.getName())) {
						if(args.length == 3) {
							// Verifies the old password first; when the stored entry is in the
							// shifted form, this call also rewrites it as PBKDF2 before it is
							// replaced.
							if(checkPassword(player.getName(), args[0])) {
								if(args[1].equals(args[2])) {
									if(args[1].length() >= minsize) {
										boolean isvalid = true;
										for(String phrase : blocked) {
											if(args[1].contains(phrase) || phrase.contains(args[1])) {
												isvalid = false;
											}
										}
										if(isvalid) {
											config.set(player.getName(), hashPassword(args[1]));
											this.saveConfig();
											player.sendMessage(prefix + successregister);
											return true;
										} else {
											player.sendMessage(prefix + common);
											return true;
										}
									} else {
										player.sendMessage(prefix + tooshort);
										return true;
									}
								} else {
									player.sendMessage(prefix + nomatch);
									return true;
								}
							} else {
								// A wrong old password only sends the kick message; the player
								// stays connected.
								player.sendMessage(prefix + kickreason);
								return true;
							}
							
						} else {
							player.sendMessage(prefix + "/setpass [oldpassword] [new password] [repeat new password]");
							player.sendMessage("Please note that spaces are not allowed!");
							return true;
						}
					} else {
						player.sendMessage(prefix + "You do not have a password set!");
						return true;
					}
				} else {
					player.sendMessage(prefix + noperm);
					return true;
				}
			} else {
				sender.sendMessage("You must be a player to run this command!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("logout")) {
			if(sender instanceof Player) {
				Player player = (Player) sender;
				if(player.hasPermission(perm)) {
					if(loggedIn.get(player)) {
						// The flight flags are left as they are; only the lock flag and blindness
						// come back.
						loggedIn.put(player, false);
						player.sendMessage(prefix + "Succesfully Logged out!");
						PotionEffect blind = PotionEffectType.BLINDNESS.createEffect(999999999, 7);
						player.addPotionEffect(blind, true);
						return true;
					} else {
						player.sendMessage(prefix + "You are not logged in!");
						return true;
					}
				} else {
					player.sendMessage(prefix + noperm);
					return true;
				}
			} else {
				sender.sendMessage("You must be a player to do this!");
			}
		}
		if(cmd.getName().equalsIgnoreCase("overridepass")) {
			if(sender instanceof Player) {
				Player player = (Player) sender;
				// Needs AdminPerm rather than NecessaryPerm, and the target does not have to be
				// online.
				if(!player.hasPermission(adminperm)) {
					player.sendMessage(prefix + noperm);
					return true;
				}
				if(args.length == 3) {
					if(args[1].equals(args[2])) {
						// Only an existing entry can be overwritten, and the new password skips
						// the length and blocked-phrase checks.
						if(config.contains(args[0])) {
							setpass = setpass.replaceAll("%player%", args[0]); 
							// The plain new password appears in the admin's confirmation message;
							// only its hash is saved.
							setpass = setpass.replace("%pass%", args[1]);
							config.set(args[0], hashPassword(args[1]));
							this.saveConfig();
							player.sendMessage(prefix + setpass);
						} else {
							player.sendMessage(prefix + nopass);
						}
						return true;
					} else {
						player.sendMessage(prefix + nomatch);
						return true;
					}
				} else {
					player.sendMessage(prefix + "Invalid use! /overridepass [username] [password] [confirm password]");
					return true;
				}
			}
		}
		return false;
	}
	// Shifts every character by an offset derived from the player's name
	public String encode(String playerName, String start) {
		// The offset adds each name character integer-divided by the name length. For "Ab" it is
		// 65/2 + 98/2 = 32 + 49 = 81, so 'x' (120) becomes char 201.
		int totascii = 0;
		String password = "";
		for(int i = 0; i < playerName.length(); i++) {
			totascii += (playerName.charAt(i)) / playerName.length();
		}
		for(int i = 0; i < start.length(); i++) {
			password = password + (char)(start.charAt(i) + totascii);
		}
		return password;
	}
	/**
	 * Subtracts the same name-based offset, so decode(name, encode(name, s)) returns s.
	 */
	public String decode(String playerName, String start) {
		int totascii = 0;
		String password = "";
		for(int i = 0; i < playerName.length(); i++) {
			totascii += (playerName.charAt(i)) / playerName.length();
		}
		for(int i = 0; i < start.length(); i++) {
			password = password + (char)(start.charAt(i) - totascii);
		}
		return password;
	}
	/**
	 * Marks entries in the PBKDF2 format; checkPassword uses it to choose how to verify an entry.
	 */
	private static final String HASH_PREFIX = "pbkdf2$";
	/**
	 * The count is written into each stored string, so entries made under an older count still
	 * verify with their own.
	 */
	private static final int HASH_ITERATIONS = 65536;
	private String hashPassword(String password) {
		// A fresh 16-byte salt on each call means the same password gives a different stored
		// string each time.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		byte[] hash = derive(password, salt, HASH_ITERATIONS);
		// Produces "pbkdf2$65536$<salt>$<hash>", where the 16-byte salt takes 24 Base64 characters
		// and the 32-byte hash takes 44.
		return HASH_PREFIX + HASH_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
	}
	private byte[] derive(String password, byte[] salt, int iterations) {
		try {
			// The 256-bit key length makes getEncoded return 32 bytes.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			// Turns missing-algorithm and key-spec errors into an unchecked exception, so callers
			// need no throws clause.
			throw new IllegalStateException(e);
		}
	}
	private boolean checkPassword(String playerName, String password) {
		// Returns null when the player has no key, which is treated as a failed check.
		String stored = config.getString(playerName);
		if(stored == null) {
			return false;
		}
		if(stored.startsWith(HASH_PREFIX)) {
			// The dollar sign is escaped because split takes a regex. Base64 never outputs '$', so
			// a valid entry splits into exactly four parts.
			String[] parts = stored.split("\\$");
			if(parts.length != 4) {
				return false;
			}
			try {
				int iterations = Integer.parseInt(parts[1]);
				byte[] salt = Base64.getDecoder().decode(parts[2]);
				byte[] expected = Base64.getDecoder().decode(parts[3]);
				// Re-derives with the stored salt and iteration count. MessageDigest.isEqual
				// returns false when the lengths differ.
				return MessageDigest.isEqual(expected, derive(password, salt, iterations));
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		// An entry without the prefix is compared with encode's output. On a match it is replaced
		// by a PBKDF2 hash and saved, so it uses the new form from then on.
		if(encode(playerName, password).equals(stored)) {
			config.set(playerName, hashPassword(password));
			this.saveConfig();
			return true;
		}
		return false;
	}
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
		String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
		String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
		String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
		Player player = event.getPlayer();
		String perm = ChatColor.translateAlternateColorCodes('&', config.getString("NecessaryPerm"));
		if(player.hasPermission(perm)) {
		// Flight state has to be captured before it is forced on below, or a login would restore
		// the forced values.
		canFly.put(player, player.getAllowFlight());
		isFly.put(player, player.isFlying());
    	if(config.contains(player.getName())) {
    		player.sendMessage(prefix + login);
    	} else {
    		player.sendMessage(prefix + register);
    	}
    		loggedIn.put(player, false);
    		PotionEffect blind = PotionEffectType.BLINDNESS.createEffect(999999999, 255);
    		player.addPotionEffect(blind, true);
			// Bukkit refuses setFlying(true) unless flight is allowed, so allowing it must come
			// first.
			player.setAllowFlight(true);
    		player.setFlying(true);
		}
    }

	@EventHandler
    public void onMove(PlayerMoveEvent event) {
		if(event.getPlayer() == null) {
			return;
		}
	String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
	String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
    	// A null loggedIn entry means the player was never locked, so the default of true skips
    	// them.
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
    			if(moveTicks % 10 == 0) {
		    	if(config.contains(event.getPlayer().getName())) {
		    		event.getPlayer().sendMessage(prefix + login);
		    	} else {
		    		event.getPlayer().sendMessage(prefix + register);
		    	}
    	}
    		// Teleporting to the player's own position keeps them in place
    		event.getPlayer().teleport(event.getPlayer());
    		moveTicks++;
    	}
    }
    
    @EventHandler
    public void sendCommand(PlayerCommandPreprocessEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
    	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
    	String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
    	// Only the first word is compared, and the match is exact and case-sensitive, so "/LOGIN
    	// pw" is blocked while "/login pw" passes.
    	String msg = event.getMessage().split(" ")[0];
    	if(!msg.equals("/login") && !msg.equals("/register")) {
    		if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
	        	if(config.contains(event.getPlayer().getName())) {
	        		event.getPlayer().sendMessage(prefix + login);
	        	} else {
	        		event.getPlayer().sendMessage(prefix + register);
	        	}
	        	event.setCancelled(true);
        }
    	} else {
    		return;
    	}
    }
    
    @EventHandler
    public void onChat(PlayerChatEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
    	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
    	String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
        	if(config.contains(event.getPlayer().getName())) {
        		event.getPlayer().sendMessage(prefix + login);
        	} else {
        		event.getPlayer().sendMessage(prefix + register);
        	}
    		
    		event.setCancelled(true);
    	}
    }
    
    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
    	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
    	String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
        	if(config.contains(event.getPlayer().getName())) {
        		event.getPlayer().sendMessage(prefix + login);
        	} else {
        		event.getPlayer().sendMessage(prefix + register);
        	}
    		event.setCancelled(true);
    	}
    }

    
    @EventHandler
    public void onBreak(BlockBreakEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	String login = ChatColor.translateAlternateColorCodes('&',config.getString("Login"));
    	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
    	String register = ChatColor.translateAlternateColorCodes('&' ,config.getString("Register"));
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
        	if(config.contains(event.getPlayer().getName())) {
        		event.getPlayer().sendMessage(prefix + login);
        	} else {
        		event.getPlayer().sendMessage(prefix + register);
        	}
    		event.setCancelled(true);
    	}
    }
    
    @EventHandler
    public void onTab(PlayerChatTabCompleteEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
    		event.getPlayer().kickPlayer("You are not allowed to tabcomplete until you log in!");
    	}
    }
    
    
    @EventHandler
    public void onDropItem(PlayerDropItemEvent event) {
    	if(event.getPlayer() == null) {
    		return;
    	}
    	if(!loggedIn.getOrDefault(event.getPlayer(), true)) {
    	event.getPlayer().kickPlayer("You are not allowed to drop items until you log in!");
    	// The drop is cancelled as well as kicking, so the item stays in the inventory rather than
    	// landing in the world.
    	event.setCancelled(true);
    	}
    }


    @EventHandler
    public void onOtherChat(AsyncPlayerChatEvent event) {
    	String mustlogin = ChatColor.translateAlternateColorCodes('&', config.getString("MustLogin"));
    	String prefix = ChatColor.translateAlternateColorCodes('&', config.getString("Prefix"));
    	for(Player target : Bukkit.getOnlinePlayers()) {
    		// Players never locked have no entry; checking for null first keeps the unboxing below
    		// from failing on them.
    		if(loggedIn.get(target) != null) {
    		if(!loggedIn.get(target)) {
    			event.getRecipients().remove(target);
    			if(event.getMessage().contains(target.getName())) {
	    			event.getPlayer().sendMessage(prefix + mustlogin.replaceAll("%player%", target.getName()));
    			}
    		}
    	}
    	}
    }
}
