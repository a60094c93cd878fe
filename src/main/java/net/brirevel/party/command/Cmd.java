/*
 * Registers the proxy command "party" and turns its first argument, matched without regard to
 * case, into a call on the static Party methods, which read and change the shared party
 * collections. Only player senders get any reply; any other sender, such as the console, is
 * ignored. With no argument, or with "help", the usage list is sent; an unknown subcommand gets no
 * reply.
 */
package net.brirevel.party.command;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.brirevel.party.main.Main;

public class Cmd extends Command {

	/**
	 * Sets the command name; the words typed after /party arrive in args, so args[0] is the
	 * subcommand.
	 */
	public Cmd() {
		super("party");
	}

	public void execute(CommandSender cs, String[] args) {
		if ((cs instanceof ProxiedPlayer)) {
			ProxiedPlayer p = (ProxiedPlayer) cs;
			if (args.length < 1) {
				p.sendMessage(Main.prefix + "§6Party Verwaltung");
				p.sendMessage("§e/party invite <Name> §7lädt Spieler in die Party ein");
				p.sendMessage("§e/party accept <Name> §7Nimmt eine Anfrage an");
				p.sendMessage("§e/party list §7Listet alle Party Mitglieder auf");
				p.sendMessage("§e/party leave §7Verlässt die Party");
				p.sendMessage("§e/party kick <Spieler> §7Kickt einen Spiele aus der Party");
				p.sendMessage("§e/party chat <Nachricht> §7Sendet eine Party Nachricht");
			} else if (args[0].equalsIgnoreCase("create")) {
				Party.neueParty(p);
			} else if (args[0].equalsIgnoreCase("list")) {
				Party.List(p);
			} else if (args[0].equalsIgnoreCase("leave")) {
				Party.leave(p);
			} else if (args[0].equalsIgnoreCase("chat")) {
				if (args.length > 1) {
					// Joins every word after "chat", each followed by one space, so "/party chat
					// hi all" gives "hi all " with a trailing space.
					String msg = "";
					for (int i = 1; i < args.length; i++) {
						msg = msg + args[i] + " ";
					}
					Party.chat(p, msg);
				} else {
					p.sendMessage("§cUsage: /party chat <Nachricht>");
				}
			} else if (args[0].equalsIgnoreCase("invite")) {
				if (args.length > 1) {
					// Checks that the target is online by a name scan that ignores case; the match
					// is then fetched again by the typed name and passed on as the invitee.
					for (ProxiedPlayer x : ProxyServer.getInstance().getPlayers()) {
						if (x.getName().equalsIgnoreCase(args[1])) {
							ProxiedPlayer z = ProxyServer.getInstance().getPlayer(args[1]);
							Party.invite(p, z);
							return;
						}
					}
					p.sendMessage(Main.prefix + "§c" + args[1] + " §cist nicht online");
				} else {
					p.sendMessage("§cUsage: /party invite <Name>");
				}
			} else if (args[0].equalsIgnoreCase("accept")) {
				Party.accept(p);
			} else if (args[0].equalsIgnoreCase("kick")) {
				if (args.length > 1) {
					for (ProxiedPlayer x : ProxyServer.getInstance().getPlayers()) {
						if (x.getName().equalsIgnoreCase(args[1])) {
							// The scanned player itself is passed here, so the case of the typed
							// name does not matter.
							Party.kick(p, x);
							return;
						}
					}
					p.sendMessage(Main.prefix + "§c" + args[1] + " §cist nicht online");
				} else {
					p.sendMessage("§cUsage: /party kick <Name>");
				}
			} else if (args[0].equalsIgnoreCase("help")) {
				p.sendMessage(Main.prefix + "§6Party Verwaltung");
				p.sendMessage("§e/party invite <Name> §7lädt Spieler in die Party ein");
				p.sendMessage("§e/party accept <Name> §7Nimmt eine Anfrage an");
				p.sendMessage("§e/party list §7Listet alle Party Mitglieder auf");
				p.sendMessage("§e/party leave §7Verlässt die Party");
				p.sendMessage("§e/party kick <Spieler> §7Kickt einen Spiele aus der Party");
				p.sendMessage("§e/party chat <Nachricht> §7Sendet eine Party Nachricht");
			}
		}
	}

}
