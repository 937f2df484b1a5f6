/*
 * Tests the plugin's Main end to end by feeding action lines to the stub server and checking the
 * printed text and the saved config.yml. A server is built on the first run call of each test, or
 * again after a test sets server to null, which enables a fresh Main that rereads config.yml from
 * the same temporary folder. Each run call clears the captured bytes first, so it returns only
 * what its own lines printed. Most tests call registerBob first and then check the replies,
 * cancellations, kicks and status lines that follow.
 */
package mc.bukkit.MSWS.Authenticate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives Main through the stand-in server in stubs/, which loads it from plugin.yml, one input line at a time.
class MainTest {
	/**
	 * Expected prefix as players see it: the configured &9Security prefix after & codes are turned
	 * into the § colour character.
	 */
	private static final String P = "§9Security> ";
	@TempDir
	File folder;
	/**
	 * Holds everything the server prints; run resets it, so earlier output never leaks into a
	 * later assertion.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Server server;

	/**
	 * Passes each line to the server in order and returns what they printed, decoded as UTF-8 so
	 * the § in prefixes survives. With no lines it only starts the server, which enables Main and
	 * writes config.yml.
	 */
	private String run(String... lines) {
		// Created lazily, so a test can null the field to simulate a restart that reloads
		// config.yml.
		if (server == null) {
			server = new Server(folder, new PrintStream(bytes, true, UTF_8));
		}
		bytes.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return bytes.toString(UTF_8);
	}

	private Path config() {
		return folder.toPath().resolve("plugins/Security/config.yml");
	}

	private String registerBob() {
		// Joins Bob with rank.trainee, registers s3cretpw and prints his status, leaving him
		// logged in.
		return run("join Bob rank.trainee", "chat Bob /register s3cretpw s3cretpw", "status Bob");
	}

	@Test
	void enableWritesEveryDefaultAndTheNextStartUsesEditedValues() throws IOException {
		run();
		String written = Files.readString(config());
		// A key counts only at the start of a YAML line, either the first line or after a newline,
		// so a key that appears inside some value does not pass.
		for (String key : "Prefix NecessaryPerm AdminPerm LoggedIn KickReason NoPerm NoMatch Login Register Success TooCommon TooShort MustLogin NoPassword SetPass BlockedPhrases OnLoginCommands MinimumSize".split(" ")) {
			assertTrue(written.contains("\n" + key + ":") || written.startsWith(key + ":"), key);
		}
		// Edits the file to a new prefix and a minimum length of 10, so the next start must read
		// these instead of the defaults.
		Files.writeString(config(), written.replace("&9Security", "&cGuard").replace("MinimumSize: 7", "MinimumSize: 10"));
		server = null;
		// The split with limit 3 drops the enable line and the join prompt and keeps the register
		// reply; s3cretpw has 8 characters, which passes a minimum of 7 but fails 10.
		assertEquals("[Bob] §cGuard> Password must be longer than 10 chararcters\n", run("join Bob rank.trainee", "chat Bob /register s3cretpw s3cretpw").split("\n", 3)[2]);
	}

	@Test
	void joiningWithNecessaryPermLocksAndBlinds() {
		// Joining with rank.trainee prompts for registration and holds the player: flight is
		// forced on and blindness has amplifier 255.
		assertEquals("[Bob] " + P + "Please register!\nBob: online true, flying true, allowed to fly true, effects [BLINDNESS 255 for 999999999 ticks]\n",
				run("join Bob rank.trainee", "status Bob"));
	}

	@Test
	void registerStoresAHashAndReleases() throws IOException {
		assertTrue(registerBob().endsWith("[Bob] " + P + "Succesfully registered, remember your password!\nBob: online true, flying false, allowed to fly false, effects []\n"));
		// The stored value is a record starting pbkdf2$65536$, not the password itself.
		assertTrue(Files.readString(config()).contains("Bob: pbkdf2$65536$"));
	}

	@Test
	void registerRefusals() throws IOException {
		registerBob();
		// Cat can register but has not yet; Amy joins with no permissions at all.
		run("join Cat rank.trainee", "join Amy");
		assertTrue(run("chat Cat /register s3cretpw S3cretpx").contains(P + "Passwords do not match!"));
		assertTrue(run("chat Cat /register s3cret s3cret").contains(P + "Password must be longer than 7 chararcters"));
		// password123 matches and is long enough, so the refusal must come from the
		// common-password check.
		assertTrue(run("chat Cat /register password123 password123").contains(P + "Password is too common"));
		assertTrue(run("chat Cat /register s3cretpw").contains(P + "/register [password] [repeat password]"));
		assertTrue(run("chat Bob /register s3cretpw s3cretpw").contains(P + "You already have a password!"));
		assertTrue(run("chat Amy /register s3cretpw s3cretpw").contains(P + "Invalid perms!"));
		// A line starting with / is sent from the console, not from a player.
		assertTrue(run("/register s3cretpw s3cretpw").contains("[CONSOLE] You must be a player to run this command!"));
		// None of Cat's refused attempts may have stored anything.
		assertFalse(Files.readString(config()).contains("Cat:"));
	}

	@Test
	void loginPerformsOnLoginCommandsAndReleases() {
		registerBob();
		// Once a password is stored, joining asks for login instead of registration.
		assertTrue(run("join Bob rank.trainee").contains(P + "Please login!"));
		String out = run("chat Bob /login s3cretpw", "status Bob");
		// The default OnLoginCommands are performed as Bob, and the server echoes each player
		// command before dispatching it.
		assertTrue(out.contains("Bob issued server command: /say hello world!\n"), out);
		assertTrue(out.contains("Bob issued server command: /tell Bob I have logged in!\n"), out);
		assertTrue(out.contains("Bob issued server command: /mv tp Bob Hub\n"), out);
		assertTrue(out.endsWith("[Bob] " + P + "Succesfully logged in\nBob: online true, flying false, allowed to fly false, effects []\n"), out);
	}

	@Test
	void loginRefusals() {
		registerBob();
		run("join Bob rank.trainee", "join Cat rank.trainee", "join Amy");
		assertTrue(run("chat Cat /login s3cretpw").contains(P + "Please register!"));
		assertTrue(run("chat Bob /login").contains(P + "/login [password]"));
		assertTrue(run("chat Amy /login s3cretpw").contains(P + "Invalid perms!"));
		assertTrue(run("/login s3cretpw").contains("[CONSOLE] You must be a player to run this command!"));
		// A wrong password kicks the player instead of replying, so the kick is the last line
		// printed.
		assertTrue(run("chat Bob /login wrongpass").endsWith("Bob was kicked: Incorrect Password\n"));
	}

	@Test
	void legacyPasswordLogsInAndIsRewrittenAsHash() throws IOException {
		run();
		// A second Main made here reaches the running server through Bukkit's static field, so it
		// writes the same config.yml; Bob's value is whatever encode produces, and after a login
		// the file must hold a pbkdf2$ record for him.
		Main old = new Main();
		old.getConfig().set("Bob", old.encode("Bob", "s3cretpw"));
		old.saveConfig();
		// reload builds a fresh Main, so it reads the value that old saved.
		assertTrue(run("reload", "join Bob rank.trainee", "chat Bob /login s3cretpw").endsWith(P + "Succesfully logged in\n"));
		assertTrue(Files.readString(config()).contains("Bob: pbkdf2$"));
	}

	@Test
	void setpassChangesThePasswordAndRefusesBadOnes() {
		registerBob();
		assertTrue(run("chat Bob /setpass wrongpass n3wpass99 n3wpass99").contains(P + "Incorrect Password"));
		assertTrue(run("chat Bob /setpass s3cretpw n3wpass99 n3wpass98").contains(P + "Passwords do not match!"));
		assertTrue(run("chat Bob /setpass s3cretpw n3w n3w").contains(P + "Password must be longer than 7"));
		assertTrue(run("chat Bob /setpass s3cretpw minecraft1 minecraft1").contains(P + "Password is too common"));
		assertTrue(run("chat Bob /setpass s3cretpw n3wpass99 n3wpass99").contains(P + "Succesfully registered"));
		// Joining again locks Bob, so the new password is tested at login.
		assertTrue(run("join Bob rank.trainee", "chat Bob /login n3wpass99").endsWith(P + "Succesfully logged in\n"));
	}

	@Test
	void logoutLocksAgain() {
		registerBob();
		// After logout, blindness has amplifier 7 and flight is not forced, unlike the 255 set on
		// join.
		assertTrue(run("chat Bob /logout", "status Bob").endsWith(P + "Succesfully Logged out!\nBob: online true, flying false, allowed to fly false, effects [BLINDNESS 7 for 999999999 ticks]\n"));
		// Once locked, even /logout is cancelled with a login prompt.
		assertEquals("[Bob] " + P + "Please login!\nchat by Bob was cancelled\n", run("chat Bob /logout"));
	}

	@Test
	void overridepassSetsAPasswordThatOutlivesAReload() {
		registerBob();
		run("join Ada rank.admin", "join Amy");
		assertTrue(run("chat Amy /overridepass Bob n3wpass99 n3wpass99").contains(P + "Invalid perms!"));
		assertTrue(run("chat Ada /overridepass Nobody n3wpass99 n3wpass99").contains(P + "Player has not set a password"));
		assertTrue(run("chat Ada /overridepass Bob n3wpass99 n3wpass98").contains(P + "Passwords do not match!"));
		assertTrue(run("chat Ada /overridepass Bob").contains(P + "Invalid use!"));
		// The doubled space is part of the expected reply text.
		assertTrue(run("chat Ada /overridepass Bob n3wpass99 n3wpass99").contains(P + "Succesfully set Bob's  password to n3wpass99"));
		// The new password must have been saved, since reload creates a Main that reads
		// config.yml.
		assertTrue(run("reload", "join Bob rank.trainee", "chat Bob /login n3wpass99").endsWith(P + "Succesfully logged in\n"));
	}

	@Test
	void aLockedPlayerIsHeldAndKickedForTabOrDrop() {
		run("join Bob rank.trainee", "join Cat rank.trainee");
		String moves = run(Collections.nCopies(11, "move Bob").toArray(String[]::new));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence; eleven moves teleport Bob back each time but repeat the prompt only twice.
		assertEquals(2, moves.split("Please register!", -1).length - 1);
		assertEquals(11, moves.split("Bob was teleported to Bob", -1).length - 1);
		for (String action : new String[] {"chat Bob /setpass a b c", "chat Bob /say login", "chat Bob hello", "place Bob", "break Bob"}) {
			// The printed event name is the first word of the action; even /say login, whose text
			// contains login, is cancelled.
			assertEquals("[Bob] " + P + "Please register!\n" + action.split(" ")[0] + " by Bob was cancelled\n", run(action));
		}
		// Tab completion and dropping kick instead of only cancelling; the drop is cancelled as
		// well.
		assertEquals("Bob was kicked: You are not allowed to tabcomplete until you log in!\n", run("tab Bob"));
		assertEquals("Cat was kicked: You are not allowed to drop items until you log in!\ndrop by Cat was cancelled\n", run("drop Cat"));
	}

	@Test
	void chatSkipsLockedPlayersAndTellsTheSenderEachOneNamed() {
		// The split drops the two join prompts; Amy is told about each locked player in join
		// order, and her message still reaches her.
		assertEquals("[Amy] " + P + "Bob must login before they can receive chat messages!\n[Amy] " + P + "Cat must login before they can receive chat messages!\n[Amy] <Amy> hi Bob and Cat\n",
				run("join Amy", "join Bob rank.trainee", "join Cat rank.trainee", "chat Amy hi Bob and Cat").split("\n", 3)[2]);
	}

	@Test
	void playersWithoutNecessaryPermActFreely() {
		// Without rank.trainee nothing is cancelled or kicked; /spawn is not a plugin command, so
		// the server replies Unknown command.
		assertEquals("Amy issued server command: /spawn\n[Amy] Unknown command\n[Amy] <Amy> hello\n",
				run("join Amy", "move Amy", "chat Amy /spawn", "chat Amy hello", "place Amy", "break Amy", "tab Amy", "drop Amy"));
	}

	@Test
	void reloadLocksPlayersOnlineAgain() {
		registerBob();
		// reload enables a new Main that locks players already online, so Bob is blinded and
		// prompted again although he had logged in.
		assertEquals("Enabled Security 1.0\nBob: online true, flying false, allowed to fly false, effects [BLINDNESS 255 for 999999999 ticks]\n[Bob] " + P + "Please login!\nchat by Bob was cancelled\n",
				run("reload", "status Bob", "chat Bob hello"));
	}
}
