/*
 * Integration tests that drive the built plug-in through scripted players and check both what
 * players see and the YAML files left in its data folder. They cover default files and kept edits,
 * players.yml upkeep, channel choice on join and server switch, the /chat command, chat routing
 * and refusals, /acc list, and muting. A test may call run more than once on the same temporary
 * folder, so files written by one run, or edited between runs, are what the next run starts from.
 */
package net.Meldaro.AdvancedChatChannels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each run starts the stand-in proxy of stubs/ in a JVM of its own, with the built plug-in jar in a
 * fresh plugins folder, feeds it the given lines and returns what it printed.
 */
public class ChannelsIT {

	private static final String PREFIX = "§eAdvancedChatChannels §1> §f";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Temporary folder passed to the proxy as its plugins folder; the plug-in keeps its YAML files
	 * in the AdvancedChatChannels folder beneath it.
	 */
	private Path plugins;

	@Before
	public void copyJar() throws IOException {
		plugins = folder.getRoot().toPath();
		// Needs the jar already built under target/plugins, and the relative path only resolves
		// when tests run from the project root.
		Files.copy(Paths.get("target/plugins/AdvancedChatChannels.jar"), plugins.resolve("AdvancedChatChannels.jar"));
	}

	private String run(String... lines) throws Exception {
		// The error stream is merged into standard output, so logger lines land in the returned
		// text next to player messages; one test counts such a log line.
		Process proxy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/AdvancedChatChannels-proxy.jar" + File.pathSeparator + "target/lib/*",
				"net.md_5.bungee.BungeeCord", plugins.toString()).redirectErrorStream(true).start();
		try (OutputStream in = proxy.getOutputStream()) {
			// "stop" is appended so the proxy ends its loop and calls onDisable. Closing the
			// stream afterwards also ends the input if stop were missed.
			in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
		}
		// Output is read to the end before waiting, so a full pipe cannot stall the child process.
		String out = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	private static int count(String out, String part) {
		// A limit of -1 keeps trailing empty pieces, so the piece count is always one more than
		// the number of matches: "x] Alice\ny] Alice\n" split on "] Alice\n" gives ["x", "y", ""],
		// 3 - 1 = 2. The quote is needed because the parts contain "[".
		return out.split(Pattern.quote(part), -1).length - 1;
	}

	private String read(String name) throws IOException {
		return Files.readString(plugins.resolve("AdvancedChatChannels").resolve(name));
	}

	private void write(String name, String text) throws IOException {
		// Tests may write a file before the first run, when the plug-in has not yet made its
		// folder.
		Files.createDirectories(plugins.resolve("AdvancedChatChannels"));
		Files.writeString(plugins.resolve("AdvancedChatChannels").resolve(name), text);
	}

	@Test
	public void startWritesDefaultsAndKeepsEdits() throws Exception {
		// A run with no lines only starts and stops the proxy, which leaves the default files
		// behind.
		run();
		assertTrue(read("channels.yml").contains("  global:\n    servers:\n    - global\n"));
		assertTrue(read("channels.yml").contains("display-name: '&6Lobby'"));
		assertTrue(read("messages.yml").contains("usage: '&cUsage: %usage.'"));
		assertTrue(read("config.yml").contains("try-to-connect-to-proper-channel: true"));
		assertTrue(read("config.yml").contains("  admin:\n    prefix: '&cAdmin'"));
		assertTrue(read("players.yml").contains("Notch:\n    muted: false"));

		write("channels.yml", read("channels.yml").replace("&6Lobby", "&6Hall"));
		write("config.yml", read("config.yml").replace("channel: true", "channel: false"));
		// The usage message is blanked and the wrong-server message changed to check how the
		// plug-in treats each on the next start.
		write("messages.yml", read("messages.yml").replace("'&cUsage: %usage.'", "''").replace("'&cWrong server.'", "Nope"));
		String out = run("perm Alice channels.lobby.send", "join Alice lobby", "join Dave lobby");

		// Alice has lobby send permission, so she gets the lobby channel under its edited display
		// name, with & turned into §.
		assertTrue(out.contains("[Alice] " + PREFIX + "§eCurrent channel: §6Hall."));
		// Refused by the lobby channel, Dave still falls back to the global one.
		assertTrue(out.endsWith("[Dave] " + PREFIX + "§eCurrent channel: Global.\n"));
		assertTrue(read("channels.yml").contains("&6Hall"));
		assertTrue(read("config.yml").contains("try-to-connect-to-proper-channel: false"));
		// The blanked usage message comes back as the default, while the non-empty edit "Nope" is
		// kept.
		assertTrue(read("messages.yml").contains("usage: '&cUsage: %usage.'"));
		assertTrue(read("messages.yml").contains("wrong-server: Nope"));
	}

	@Test
	public void joinRegistersPlayerAndLeaveDropsIt() throws Exception {
		String out = run("join Alice lobby", "quit Alice", "join Bob lobby");

		// Alice's entry stays in players.yml after she quits; only the log of registered players
		// loses her.
		assertTrue(read("players.yml").contains("Alice:\n    muted: false"));
		assertTrue(read("players.yml").contains("Bob:\n    muted: false"));
		// PlayerData logs every registered player when one is made: Alice is gone by Bob's join.
		assertEquals(1, count(out, "] Alice\n"));
		assertFalse(out.contains("You are muted"));
	}

	@Test
	public void serverSwitchPicksServerChannelElseGlobal() throws Exception {
		// Alice may send in lobby and Bob may not; Alice then moves to survival.
		String out = run("perm Alice channels.lobby.send", "join Alice lobby", "join Bob lobby", "move Alice survival");

		assertTrue(out.contains("[Alice] " + PREFIX + "§eCurrent channel: §6Lobby.\n"));
		// Across her join and her move, Alice sees exactly one "Trying" line.
		assertEquals(1, count(out, "[Alice] " + PREFIX + "§eTrying"));
		assertTrue(out.contains("[Bob] " + PREFIX + "§eTrying to connect you to channel: Global.\n"
				+ "[Bob] " + PREFIX + "§eCurrent channel: Global.\n"));
		// Survival has no channel of its own, so the move leaves her in Global.
		assertTrue(out.endsWith("[Alice] " + PREFIX + "§eCurrent channel: Global.\n"));
	}

	@Test
	public void chatCommandJoinsChannelOrExplains() throws Exception {
		// Alice is on survival with lobby send permission, Bob is on lobby with none, and Carl is
		// on survival with only the bypass node.
		String out = run("perm Alice channels.lobby.send", "perm Carl channels.bypass.*",
				"join Alice survival", "join Bob lobby", "join Carl survival",
				"say Alice /chat", "say Alice /chat lobby global", "say Alice /chat nowhere",
				"say Alice /chat lobby", "say Bob /chat lobby", "say Carl /chat lobby", "say Carl hi");

		// Both the bare "/chat" and the two-argument form give the usage message, hence two.
		assertEquals(2, count(out, "[Alice] " + PREFIX + "§cUsage: /chat <channel>.\n"));
		assertTrue(out.contains("[Alice] " + PREFIX + "§cUnknown channel.\n"));
		// Alice may send in lobby but is on the wrong server.
		assertTrue(out.contains("[Alice] " + PREFIX + "§eTrying to connect you to channel: §6Lobby.\n[Alice] " + PREFIX + "§cWrong server.\n"));
		// Bob is on the right server but lacks the send permission.
		assertTrue(out.contains("[Bob] " + PREFIX + "§eTrying to connect you to channel: §6Lobby.\n[Bob] " + PREFIX + "§cNo permissions.\n"));
		// Carl's bypass put him in the lobby channel from survival, where he may not send.
		assertTrue(out.endsWith("[Carl] " + PREFIX + "§eTrying to connect you to channel: §6Lobby.\n[Carl] " + PREFIX + "§cNo permissions.\n"));
	}

	@Test
	public void chatGoesToPlayersOfTheChannel() throws Exception {
		String out = run("perm Alice channels.lobby.send", "join Alice lobby", "join Bob survival",
				"say Alice hello", "say Bob hi");

		// Alice's lobby message reaches only Alice: her next line is Bob's global message, so Bob
		// on survival never got it.
		assertTrue(out.contains("[Alice] [§cLobby§f]  §eAlice: §fhello\n[Alice] [Global]"));
		// Bob's global message reaches Alice first and then Bob himself.
		assertTrue(out.endsWith("[Alice] [Global]  §eBob: §7hi\n[Bob] [Global]  §eBob: §7hi\n"));

		// A receiver matching both "global" and its own server gets the message once.
		write("channels.yml", read("channels.yml").replace("- global\n", "- global\n    - lobby\n"));
		// Second run in the same folder, after channels.yml has global also list lobby, so Alice
		// matches the global entry twice.
		out = run("join Alice lobby", "join Bob lobby", "say Bob hi");
		assertEquals(1, count(out, "[Alice] [Global]  §eBob: §7hi\n"));
	}

	@Test
	public void chatRefusesAndFilters() throws Exception {
		// No global channel, so a player who leaves the lobby server keeps the lobby channel.
		write("channels.yml", "channels:\n  lobby:\n    servers: [lobby]\n    display-name: Lobby\n    message: none\n"
				+ "    permission-to-send: true\n    permission-to-receive: true\n");
		// Alice has every lobby node, the admin prefix and mute; Bob may only send; Carl may send
		// and receive.
		String out = run("perm Alice channels.lobby.*", "perm Alice channels.prefix.admin", "perm Alice channels.mute", "perm Bob channels.lobby.send",
				"perm Carl channels.lobby.send", "perm Carl channels.lobby.receive",
				"join Alice lobby", "join Bob lobby", "join Carl lobby",
				"say Alice hello", "say Alice /foo", "say Bob /acc list",
				"say Alice /acc mute Bob", "say Bob hi", "move Carl survival", "say Carl hi");

		String line = "[Lobby&g] §cAdmin §6Alice: §7hello.\n";
		// Alice and Carl, who may receive, get the line. The unknown "/foo" is not taken by the
		// plug-in, so the proxy passes it on to the lobby server.
		assertTrue(out.contains("[Alice] " + line + "[Carl] " + line + "(to lobby) <Alice> /foo\n"));
		assertFalse(out.contains("[Bob] " + line));
		// Bob has no receive permission, so the channel list has no entries before the mute
		// notice.
		assertTrue(out.contains("[Bob] " + PREFIX + "§eChannels list:\n[Bob] " + PREFIX + "§c§lYou have been muted."));
		assertTrue(out.contains("[Bob] " + PREFIX + "§c§lYou are muted.\n"));
		// With no global channel, Carl keeps the lobby channel on survival, where sending is
		// refused.
		assertTrue(out.endsWith("[Carl] " + PREFIX + "§eCurrent channel: Lobby.\n[Carl] " + PREFIX + "§cWrong server.\n"));
	}

	@Test
	public void accListShowsReceivableChannels() throws Exception {
		// With the default channels and no permissions at all, the list still shows both Global
		// and Lobby.
		String out = run("join Alice survival", "say Alice /acc", "say Alice /acc list");

		assertTrue(out.endsWith("[Alice] " + PREFIX + "§cUsage: /acc list, /acc mute..\n"
				+ "[Alice] " + PREFIX + "§eChannels list:\n[Alice] - Global\n[Alice] - §6Lobby\n"));
	}

	@Test
	public void muteTogglesOnlineAndOfflinePlayers() throws Exception {
		// Bob, who lacks channels.mute, tries to mute Alice. Alice then mutes Bob while he is
		// offline, so he rejoins muted, and she unmutes him once he is online. Last come a mute
		// with no name and one for a player who never joined.
		String out = run("perm Alice channels.mute", "join Alice lobby", "join Bob lobby", "say Bob /acc mute Alice", "quit Bob", "say Alice /acc mute Bob",
				"join Bob lobby", "say Bob hi", "say Alice /acc mute Bob", "say Alice /acc mute", "say Alice /acc mute Zed");

		// The muted notice on rejoin comes before the channel connection messages.
		assertTrue(out.contains("[Bob] " + PREFIX + "§c§lYou are muted.\n[Bob] " + PREFIX + "§eTrying"));
		assertTrue(out.contains("[Bob] " + PREFIX + "§eCurrent channel: Global.\n[Bob] " + PREFIX + "§c§lYou are muted.\n"));
		assertTrue(out.endsWith("[Bob] " + PREFIX + "§aYou have been unmuted.\n[Alice] " + PREFIX + "§aThe player has been unmuted.\n"
				+ "[Alice] " + PREFIX + "§cUsage: /acc mute <player>.\n[Alice] " + PREFIX + "§cThis player never logged in the server.\n"));
		assertTrue(read("players.yml").contains("Bob:\n    muted: false"));
		assertTrue(out.contains("[Bob] " + PREFIX + "§cNo permissions.\n"));
		// Bob's attempt to mute Alice was refused, so her record stays unmuted.
		assertTrue(read("players.yml").contains("Alice:\n    muted: false"));
	}
}
