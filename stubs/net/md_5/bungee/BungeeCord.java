/*
 * Stand-in for the BungeeCord proxy program (net.md_5.bungee.BungeeCord), which no registry serves.
 * It is not the proxy: it loads the plug-in jars of a plugins folder through the API's own
 * PluginManager and reads lines from standard input, each acting as a connected player would.
 * Members that nothing here calls throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private static final String USAGE = "Usage: join <player> <server> | move <player> <server> | say <player> <text> | perm <player> <node> | quit <player> | stop";

	private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final File pluginsFolder;
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Map<String, String> servers = new HashMap<>();
	private final Map<String, Set<String>> permissions = new HashMap<>();

	public BungeeCord(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		BungeeCord proxy = new BungeeCord(new File(args[0]));
		proxy.pluginsFolder.mkdirs();
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			proxy.handle(line.trim().split(" ", 3));
		}
		proxy.stop();
	}

	private void handle(String[] words) {
		ProxiedPlayer player = words.length > 1 ? players.get(words[1]) : null;
		boolean three = words.length == 3;
		if (three && words[0].equals("join") && player == null) {
			player = createPlayer(words[1]);
			servers.put(words[1], words[2]);
			players.put(words[1], player);
			pluginManager.callEvent(new PostLoginEvent(player, player.getServer().getInfo(), (result, error) -> { }));
			pluginManager.callEvent(new ServerSwitchEvent(player, null));
		} else if (three && words[0].equals("perm")) {
			permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
		} else if (three && words[0].equals("move") && player != null) {
			ServerInfo from = player.getServer().getInfo();
			servers.put(words[1], words[2]);
			pluginManager.callEvent(new ServerSwitchEvent(player, from));
		} else if (three && words[0].equals("say") && player != null) {
			ChatEvent chat = pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[2]));
			if (!chat.isCancelled() && !(words[2].startsWith("/") && pluginManager.dispatchCommand(player, words[2].substring(1)))) {
				out.println("(to " + servers.get(words[1]) + ") <" + words[1] + "> " + words[2]);
			}
		} else if (words.length == 2 && words[0].equals("quit") && player != null) {
			pluginManager.callEvent(new PlayerDisconnectEvent(player));
			players.remove(words[1]);
		} else {
			out.println(USAGE);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type, String name, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return name;
				default: return handler.invoke(proxy, method, args);
			}
		});
	}

	/** A stand-in that answers the one named method with the value, and throws for the others. */
	private static <T> T answering(Class<T> type, String methodName, Object value) {
		return standIn(type, String.valueOf(value), (proxy, method, args) -> {
			if (method.getName().equals(methodName)) {
				return value;
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	private ProxiedPlayer createPlayer(String name) {
		return standIn(ProxiedPlayer.class, name, (player, method, args) -> {
			switch (method.getName()) {
				case "getName":
				case "getDisplayName":
					return name;
				case "hasPermission":
					return permissions.getOrDefault(name, Collections.emptySet()).contains(args[0]);
				case "sendMessage":
					if (args.length == 1 && args[0] instanceof String) {
						// Only the single-String overload prints; any other sendMessage form
						// throws, while a real player accepts component messages too.
						out.println("[" + name + "] " + args[0]);
						return null;
					}
					break;
				case "getServer":
					return answering(Server.class, "getInfo", answering(ServerInfo.class, "getName", servers.get(name)));
			}
			throw new UnsupportedOperationException(method.getName());
		});
	}

	@Override
	public String getName() {
		return "BungeeCord";
	}

	@Override
	public String getVersion() {
		// A fixed string; the real proxy reports the version of its build.
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// No translation file here: the key itself is the message.
		return MessageFormat.format(name, args);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, while the real proxy takes disabled commands from its configuration.
		return Collections.emptySet();
	}

	@Override
	public ProxyConfig getConfig() {
		// Only isLogCommands is answered, with false; any other call on this config throws, while
		// the real proxy returns its loaded configuration.
		return answering(ProxyConfig.class, "isLogCommands", false);
	}

	@Override
	public void stop() {
		// Only each plug-in's onDisable is called; the real proxy also disconnects players and
		// shuts the proxy down.
		for (Plugin plugin : pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	@Override
	public void stop(String reason) {
		// The reason is ignored here; the real proxy uses it as the disconnect message for players
		// still online.
		stop();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CommandSender getConsole() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
