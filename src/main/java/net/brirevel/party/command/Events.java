/*
 * Keeps parties together by listening to proxy events. When a party leader changes server, the
 * leader and every online member are told the server name and the current time, and each member is
 * sent to that same server. When a leader disconnects, the party is deleted through Party.leave.
 * The constructor registers the listener itself, so building one instance with the plugin is
 * enough.
 */
package net.brirevel.party.command;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.brirevel.party.main.Main;

public class Events implements Listener {

	public Events(Main plugin) {
		ProxyServer.getInstance().getPluginManager().registerListener(plugin, this);
	}

	@EventHandler
	public void onSwitch(ServerSwitchEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (Party.partyführer.contains(p.getName())) {
			ServerInfo si = p.getServer().getInfo();
			Date today1 = Calendar.getInstance().getTime();
			// Time of day only, in 24-hour form, such as 14:05:09.
			DateFormat tm = new SimpleDateFormat("HH:mm:ss");
			String reportTime = tm.format(today1);
			p.sendMessage(Main.prefix + "§cDie Party hat den Server §e" + si.getName() + " §cbetreten!");
			p.sendMessage(Main.prefix + "§cEs ist §e" + reportTime + " Uhr§c!");
			for (ProxiedPlayer x : ProxyServer.getInstance().getPlayers()) {
				if (Party.inparty.containsKey(x.getName())
						&& Party.inparty.get(x.getName()) == p.getName()) {
					x.sendMessage(Main.prefix + "§cDie Party hat den Server §e" + si.getName()
							+ " §cbetreten!");
					x.sendMessage(Main.prefix + "§cEs ist §e" + reportTime + " Uhr§c!");
					// Members follow the leader; the leader's own move is the event that started
					// this.
					x.connect(si);
				}
			}
		}
	}

	@EventHandler
	public void leave(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// Only leaders are handled here; a member who disconnects keeps its entry in inparty.
		if (Party.partyführer.contains(p.getName())) {
			Party.leave(p);
		}
	}

}
