/*
 * Loads the plug-in jars of a folder through BungeeCord's own PluginManager and turns typed lines
 * into players joining, switching server, quitting and typing commands, printing what they are
 * sent as "[Name] text".
 */
package proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, which no registry serves: it loads the plug-in jars of a folder
 * through the API's own PluginManager, as the proxy does, and lets typed lines act as players. It
 * answers only what the plug-in and the PluginManager call; every other member throws
 * UnsupportedOperationException. A player's messages are printed as "[Name] text".
 */
public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("StandInProxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<String, ProxiedPlayer>();
	private final Map<String, ServerInfo> servers = new HashMap<String, ServerInfo>();

	public static StandInProxy start(File folder) {
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(folder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		return proxy;
	}

	/** Loads the plug-ins of the folder args[0], then carries out each line of standard input. */
	public static void main(String[] args) throws IOException {
		StandInProxy proxy = start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			proxy.run(line);
		}
	}

	/** One typed line: "join NAME SERVER", "NAME /command", "switch NAME SERVER" or "quit NAME". */
	public void run(String line) {
		String[] w = line.trim().split(" +");
		if (w[0].equals("join")) {
			Player h = new Player(w[1]);
			ProxiedPlayer p = make(ProxiedPlayer.class, h);
			players.put(w[1].toLowerCase(), p);
			h.connect(p, server(w[2]));
		} else if (w[0].equals("switch")) {
			getPlayer(w[1]).connect(server(w[2]));
		} else if (w[0].equals("quit")) {
			pluginManager.callEvent(new PlayerDisconnectEvent(getPlayer(w[1])));
			players.remove(w[1].toLowerCase());
		} else if (w.length > 1 && w[1].startsWith("/")) {
			pluginManager.dispatchCommand(getPlayer(w[0]), line.substring(line.indexOf('/') + 1));
		}
	}

	private ServerInfo server(String name) {
		return servers.computeIfAbsent(name, n -> answering(ServerInfo.class, "getName", n));
	}

	/** A connected player: its name, the server it is on, and the messages it is sent. */
	private final class Player implements InvocationHandler {

		private final String name;
		private ServerInfo server;

		Player(String name) {
			this.name = name;
		}

		void connect(ProxiedPlayer self, ServerInfo to) {
			ServerInfo from = server;
			if (from != to) {
				server = to;
				// ServerSwitchEvent fires at once, with no ServerConnectEvent or
				// ServerConnectedEvent before it, unlike BungeeCord, whose connect fires those
				// first.
				pluginManager.callEvent(new ServerSwitchEvent(self, from));
			}
		}

		public Object invoke(Object self, Method m, Object[] a) {
			Class<?>[] types = m.getParameterTypes();
			switch (m.getName() + types.length) {
			case "getName0":
			case "getDisplayName0":
			case "toString0":
				return name;
			case "getServer0":
				return answering(Server.class, "getInfo", server);
			case "sendMessage1":
				String text = a[0] instanceof String ? (String) a[0]
						: a[0] instanceof BaseComponent ? ((BaseComponent) a[0]).toLegacyText()
								: TextComponent.toLegacyText((BaseComponent[]) a[0]);
				System.out.println("[" + name + "] " + text);
				return null;
			case "connect1":
				if (types[0] == ServerInfo.class) {
					connect((ProxiedPlayer) self, (ServerInfo) a[0]);
					return null;
				}
				break;
			case "equals1":
				return self == a[0];
			case "hashCode0":
				return System.identityHashCode(self);
			}
			throw new UnsupportedOperationException(m.toString());
		}
	}

	private static <T> T make(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** An instance of type whose one answered member returns value. */
	private static <T> T answering(Class<T> type, String member, Object value) {
		return make(type, (self, m, a) -> {
			if (m.getName().equals(member)) {
				return value;
			}
			throw new UnsupportedOperationException(m.toString());
		});
	}

	private static <T> T no() {
		throw new UnsupportedOperationException();
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	/** Like the proxy, matches the name without regard to case. */
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public ProxyConfig getConfig() {
		// Only isLogCommands is answered, with false, and any other setting throws, unlike the
		// proxy, which reads them from its configuration.
		return answering(ProxyConfig.class, "isLogCommands", false);
	}

	public Collection<String> getDisabledCommands() {
		return Collections.emptyList();
	}

	public String getName() {
		return "StandInProxy";
	}

	public String getVersion() {
		return "stand-in";
	}

	/**
	 * This member and all the ones after it that call no() throw here, where BungeeCord gives real
	 * answers, for example the console sender from getConsole.
	 */
	public String getTranslation(String name, Object... args) { return no(); }
	public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
	public Map<String, ServerInfo> getServers() { return no(); }
	public ServerInfo getServerInfo(String name) { return no(); }
	public ConfigurationAdapter getConfigurationAdapter() { return no(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
	public ReconnectHandler getReconnectHandler() { return no(); }
	public void setReconnectHandler(ReconnectHandler handler) { no(); }
	public void stop() { no(); }
	public void stop(String reason) { no(); }
	public void registerChannel(String channel) { no(); }
	public void unregisterChannel(String channel) { no(); }
	public Collection<String> getChannels() { return no(); }
	public String getGameVersion() { return no(); }
	public int getProtocolVersion() { return no(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
	public CommandSender getConsole() { return no(); }
	public File getPluginsFolder() { return no(); }
	public TaskScheduler getScheduler() { return no(); }
	public int getOnlineCount() { return no(); }
	public void broadcast(String message) { no(); }
	public void broadcast(BaseComponent... message) { no(); }
	public void broadcast(BaseComponent message) { no(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
	public Title createTitle() { return no(); }
	public Unsafe unsafe() { return no(); }
}
